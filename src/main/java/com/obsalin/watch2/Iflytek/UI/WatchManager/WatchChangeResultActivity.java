/*
 * Shows the outcome of a watch change for the result code in the intent. The switch maps specific
 * codes to a title, image and text; any other code gets a message from ErrorMessages. On success
 * (10000) the back button is disabled, and the screen refreshes the watch list and makes the watch
 * whose id came in the intent current if it is in that list. The finish button returns to
 * MainActivity's home page, clearing the activities above it.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import ZallaTix.OurRequestManager.OurRequest;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Framework.defaults.ErrorMessages;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;

import java.util.List;

public class WatchChangeResultActivity extends BaseActivity {
    /**
     * Kept as a field so onBackPressed can check it; -1 is also the default when the intent
     * carries no code.
     */
    int resultCode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watch_change_result_activity);
        resultCode = getIntent().getIntExtra("INTENT_KEY_RESULT_CODE", -1);
        ImageView resultImage = findViewById(R.id.ivResult);
        TextView resultText = findViewById(R.id.tvResult);
        TextView detailText = findViewById(R.id.tvDetail);
        Button finishButton = findViewById(R.id.btnFinish);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WatchChangeResultActivity.this, MainActivity.class);
                // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity instance, if there
                // is one, and finishes every activity above it, this screen included.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("INTENT_KEY_IS_HOME_PAGE", true);
                startActivity(intent);
            }
        });
        // The position of the default label does not matter in a Java switch: 18001–18013 still
        // reach their own cases, and only unlisted codes fall to default.
        switch (resultCode) {
            case 10000:
                setTitleRes(R.string.request_success);
                resultImage.setImageDrawable(getResources().getDrawable(R.drawable.watch_change_result_success));
                resultText.setText(R.string.watch_change_result_success);
                detailText.setVisibility(View.GONE);
                finishButton.setText(R.string.Done);
                findViewById(R.id.ivFrame).setVisibility(View.GONE);
                // Only the success path refreshes the watch list; the other cases only change the
                // layout.
                removeWatch(getIntent().getStringExtra("INTENT_KEY_WATCH_ID"));
                break;
            case 31801:
            // Both codes show the invite-sent page with a visible detail tip; the finish button
            // keeps its layout label here.
            case 31802:
                setTitleRes(R.string.watch_change_assistant_title_change);
                resultImage.setImageDrawable(getResources().getDrawable(R.drawable.bind_create_inner_page));
                resultText.setText(R.string.bind_invite_watch_send_result_text);
                detailText.setVisibility(View.VISIBLE);
                detailText.setText(R.string.bind_invite_watch_send_result_tip);
                break;
            case 31803:
                setTitleRes(R.string.request_error);
                resultImage.setImageDrawable(getResources().getDrawable(R.drawable.watch_change_result_fail));
                resultText.setText(R.string.bind_invite_watch_result_fail);
                detailText.setVisibility(View.GONE);
                break;
            case 10020:
                setTitleRes(R.string.request_error);
                resultImage.setImageDrawable(getResources().getDrawable(R.drawable.watch_change_result_fail));
                resultText.setText(R.string.watch_admin_request_admin);
                detailText.setVisibility(View.GONE);
                break;
            default:
                setTitleRes(R.string.request_error);
                resultImage.setImageDrawable(getResources().getDrawable(R.drawable.watch_change_result_fail));
                resultText.setText(ErrorMessages.getMessage(this, resultCode));
                detailText.setVisibility(View.GONE);
                break;
            case 18001:
            case 18011:
                setTitleRes(R.string.request_error);
                resultImage.setImageDrawable(getResources().getDrawable(R.drawable.watch_change_result_fail));
                resultText.setText(R.string.request_watch_change_device_already_bind_other_user);
                detailText.setVisibility(View.GONE);
                break;
            case 18012:
                setTitleRes(R.string.request_error);
                resultImage.setImageDrawable(getResources().getDrawable(R.drawable.watch_change_result_fail));
                resultText.setText(R.string.request_watch_change_device_already_delete);
                detailText.setVisibility(View.GONE);
                break;
            case 18013:
                setTitleRes(R.string.request_error);
                resultImage.setImageDrawable(getResources().getDrawable(R.drawable.watch_change_result_fail));
                resultText.setText(R.string.request_watch_change_has_urgent_task);
                detailText.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // After a success, back does nothing, so the finish button is the only way out of this
        // screen.
        if (resultCode == 10000) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Despite its name, this removes nothing: it requests a fresh watch list and, when that
     * finishes, selects watchId as the current watch.
     */
    private void removeWatch(final String watchId) {
        final TokenRequest request = new TokenRequest();
        request.requestListeners.add(new ZallaTix.OurRequestManager.OurRequestListener() {
            @Override
            public void onRequestStateChanged() {
                if (request.requestState == OurRequest.ResRequestState.Getting)
                    return;
                if (request.isFinished()) {
                    // With no id in the intent, the refreshed list is left as is and no watch is
                    // selected.
                    if (TextUtils.isEmpty(watchId)) {
                        return;
                    }
                    List<WatchInfo> watchInfos = AppManager.getInstance().getWatchManagerModel().getWatchList();
                    // The current watch changes only if the id appears in the refreshed list; the
                    // first match stops the loop.
                    for (WatchInfo info : watchInfos) {
                        if (watchId.equals(info.getId())) {
                            AppManager.getInstance().getWatchManagerModel().setCurrentWatchId(watchId);
                            break;
                        }
                    }
                }
            }
        });
        AppManager.getInstance().getWatchManagerModel().requestWatchList(request);
    }
}
