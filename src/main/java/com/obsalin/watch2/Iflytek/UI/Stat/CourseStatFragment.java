/*
 * Shows the sport figures held by the stat model and asks the model to fetch a fresh report. The
 * view first shows whatever the model already has. It then follows the model's sport subject, so
 * each later change redraws the three texts. The fetch handles nothing itself except an error
 * dialog. The subscription is stored under the fragment's toString() and dropped under the same
 * key in onDestroyView.
 */
package com.obsalin.watch2.Iflytek.UI.Stat;

import ZallaTix.OurRequestManager.RequestStep;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Stat.SportInfo;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseFragment;

import rx.Subscription;
import rx.functions.Action1;

/**
 * 课程统计页签: the current watch's sport report (steps, sport minutes, calories), fetched when
 * the page is made and shown whenever the stat model's sport info changes.
 */
public class CourseStatFragment extends BaseFragment {
    private TextView stepsText;
    private TextView sportTimeText;
    private TextView calorieText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stat_course, container, false);
        stepsText = view.findViewById(R.id.tv_course_steps);
        sportTimeText = view.findViewById(R.id.tv_course_sport_time);
        calorieText = view.findViewById(R.id.tv_course_calorie);

        // The event's value is ignored; any emission just rereads the model.
        Subscription subscription = AppManager.getInstance().getStatModel().getSportSubject()
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer event) {
                        showSportInfo();
                    }
                });
        SubscriptionManager.add(toString(), subscription);

        // Shows the figures the model already holds, before the request below has answered.
        showSportInfo();
        requestReport();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unsubscribing here keeps later emissions from writing into the text views of a destroyed
        // view.
        SubscriptionManager.unsubscribe(toString());
        super.onDestroyView();
    }

    private void showSportInfo() {
        SportInfo sportInfo = AppManager.getInstance().getStatModel().getSportInfo();
        // Nothing is shown while the model has no report, and getString needs an attached
        // fragment, hence the activity check.
        if (sportInfo == null || getActivity() == null) {
            return;
        }
        stepsText.setText(getString(R.string.course_stat_steps, sportInfo.getSteps()));
        sportTimeText.setText(getString(R.string.course_stat_sport_time, sportInfo.getSportTime()));
        calorieText.setText(getString(R.string.course_stat_calorie, sportInfo.getCalorie()));
    }

    private void requestReport() {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                // The isDone check limits the dialog to a finished request. Any code other than
                // 10000 shows it, and only while the fragment is still attached.
                if (request.isDone() && request.resultCode != 10000 && getActivity() != null) {
                    ErrorDialogHelper.showError(getActivity(), R.string.failed_to_get_course_info, request.resultCode);
                }
            }
        });
        AppManager.getInstance().getStatModel().fetchReport(request);
    }
}
