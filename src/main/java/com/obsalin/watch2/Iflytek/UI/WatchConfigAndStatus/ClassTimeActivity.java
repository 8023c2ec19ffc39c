/*
 * Shows the watch's class time periods in a list and lets the user open, add, or switch each one
 * on and off. onCreate wires up the title button, the header icon and the RecyclerView adapter,
 * then subscribes to the model's class time change stream, and only then requests the list. Each
 * emission reloads the list from the model in refreshViews. Item clicks open ClassTimeSetActivity
 * with the item's id, and the add action passes "-1". The toggle flips the item's status and saves
 * it through updateClassTime. Both requests share the loadingDialog field for their progress
 * display.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.ClassTimeInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemToggleListener;

import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class ClassTimeActivity extends BaseActivity{

    /**
     * Set only in refreshViews, from the model's list, so it stays null until refreshViews first
     * runs.
     */
    private List<ClassTimeInfo> classTimes;

    private TextView emptyView;

    private ClassTimeAdapter adapter;

    /**
     * Kept across calls so showLoading is handed the current dialog and dismissLoading closes the
     * one it returned; loadClassTimes and updateClassTime both write it.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_time);
        setTitleRes(R.string.labeltimemanagedetail);
        // On this screen the title text view opens the option screen, and it is shown only when at
        // least one of that screen's options is enabled.
        TextView tvSet = findViewById(R.id.tv_title);
        tvSet.setText(R.string.label_timing_period_option);
        tvSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ClassTimeActivity.this, ClassTimeOptionSetActivity.class);
                startActivity(intent);
            }
        });
        ImageView imTitleView = findViewById(R.id.iv_title);
        //修改图片
        int skinModelId = AppManager.getInstance().getWatchSkinModel().getClasstimeUseFunctionType(this);
        // Picks the header icon from the skin model's value: 1 and 2 select their own drawables,
        // and any other value falls back to classtime_icon.
        switch (skinModelId){
            case 1:
                imTitleView.setImageResource(R.drawable.kidwatch);
                break;
            case 2:
                imTitleView.setImageResource(R.drawable.icon_wifi);
                break;
            default:
                imTitleView.setImageResource(R.drawable.classtime_icon);
                break;
        }

        //是否显示 上课禁用时间选项
        boolean isEnterPeriodEnable = AppManager.getInstance().getWatchSkinModel().isEmergencyCallOptionEnabled(this);
        // ClassTimeOptionSetActivity shows an emergency call row and a holiday row gated by these
        // same two skin checks, so this entry point is hidden when neither row would be visible.
        if(isEnterPeriodEnable||AppManager.getInstance().getWatchSkinModel().isHolidayOptionEnabled(this)){
            tvSet.setVisibility(View.VISIBLE);
        }else{
            tvSet.setVisibility(View.GONE);
        }
        emptyView = findViewById(R.id.tv_empty);

        RecyclerView recyclerView = findViewById(R.id.rc_list);
        // All list setup, including both item listeners, happens only when rc_list exists in the
        // layout.
        if (recyclerView != null){
            //设置LayoutManager
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            //列表尺寸固定
            recyclerView.setHasFixedSize(true);
            //设置分割线
            recyclerView.addItemDecoration(new DividerItemDecoration(this, 1, false));

            // classTimes has not been assigned yet at this point; the adapter receives its list
            // later through setClassTimes in refreshViews.
            adapter = new ClassTimeAdapter(this, classTimes, R.layout.item_class_time);
            adapter.setItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // NO_POSITION has no matching list entry, so the click is ignored rather than
                    // indexing the list with -1.
                    if (position == RecyclerView.NO_POSITION){
                        return;
                    }
                    Intent intent = new Intent(ClassTimeActivity.this, ClassTimeSetActivity.class);
                    // Passes the item's id under the key ClassTimeSetActivity reads in onCreate to
                    // look the entry up in the model.
                    intent.putExtra("INTENT_KEY_CLASSTIME_ID", classTimes.get(position).getId());
                    startActivity(intent);
                }
            });
            adapter.setButtonClickListener(new OnItemToggleListener() {
                @Override
                public void onItemToggle(View view, int position) {
                    if (position == RecyclerView.NO_POSITION){
                        return;
                    }
                    ClassTimeInfo classTimeInfo = adapter.getItem(position);
                    // Flips the status in place: 1 becomes 0, and 0 or any other value becomes 1.
                    // The change is made on the item object before the save request is sent.
                    if (classTimeInfo.getStatus() == 1){
                        classTimeInfo.setStatus(0);
                    } else {
                        classTimeInfo.setStatus(1);
                    }
                    updateClassTime(classTimeInfo);
                }
            });
            recyclerView.setAdapter(adapter);
        }

        // The list and the empty view are refreshed only from this subscription; nothing else in
        // this class calls refreshViews.
        Subscription classTimeChanged = AppManager.getInstance().getWatchConfigModel().getClassTimeChanged().subscribe(
                new Action1<Integer>() {
            @Override
            public void call(Integer value) {
                refreshViews();
            }
        });

        // Registered under this activity's toString key; onDestroy removes everything under the
        // same key, so both calls must use the same value.
        SubscriptionManager.addSubscription(this.toString(), classTimeChanged);

        // Runs after the subscription is registered, so a change emitted while the list request
        // runs still reaches refreshViews.
        loadClassTimes();
    }

    @Override
    protected void onDestroy() {
        SubscriptionManager.unsubscribeAll(this.toString());
        super.onDestroy();
    }

    /**
     * Reloads the whole list from the model rather than patching single rows. A list of size 0
     * shows emptyView, and any larger size hides it.
     */
    private void refreshViews(){
        classTimes = AppManager.getInstance().getWatchConfigModel().getClassTimeList();
        adapter.setClassTimes(classTimes);
        adapter.notifyDataSetChanged();
        if (classTimes.size() > 0){
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 添加时段
     * @param view
     */
    public void onClickTvAddClassTime(View view) {
        Intent intent = new Intent(this, ClassTimeSetActivity.class);
        // "-1" is the id ClassTimeSetActivity checks to enter add mode instead of edit mode.
        intent.putExtra("INTENT_KEY_CLASSTIME_ID", "-1");
        startActivity(intent);
    }

    /**
     * Requests the class time list. This listener only drives the loading dialog and error
     * display; the list itself is read in refreshViews.
     */
    public void loadClassTimes(){

        TokenRequest request = new TokenRequest();
        request.listeners.add(new RequestStep() {
            @Override
            public void execute() {
                // Handles two states. While the request is Getting, it shows the loading dialog.
                // Once isDone is true, it dismisses the dialog and shows an error for any result
                // code other than 10000. Other states are ignored.
                if(request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(ClassTimeActivity.this, loadingDialog);
                }else if(request.isDone()){
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if(request.resultCode != 10000) {
                        ErrorDialogHelper.showErrorCode(ClassTimeActivity.this,
                                R.string.error_get_classtime, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchConfigModel().fetchClassTimes(request);
    }

    /**
     * 更新时段信息
     * @param classTimeInfo
     */
    public void updateClassTime(ClassTimeInfo classTimeInfo) {
        TokenRequest request = new TokenRequest();
        request.listeners.add(new RequestStep() {
            @Override
            public void execute() {
                // Same state handling as in loadClassTimes, but with the update error text.
                if(request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(ClassTimeActivity.this, loadingDialog);
                }else if(request.isDone()){
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if(request.resultCode != 10000) {
                        ErrorDialogHelper.showErrorCode(ClassTimeActivity.this,
                                R.string.error_update_classtime, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchConfigModel().saveClassTime(request, classTimeInfo);
    }
}
