/*
 * Collects free-text feedback and sends it through the shared model. The header check icon is made
 * visible and reads the edit text on each tap. submitFeedback rejects blank input, then builds a
 * token request whose step shows a loading dialog while Getting and, once done, shows either a
 * success dialog that closes the screen or an error carrying the result code.
 */
package com.obsalin.watch2.Iflytek.UI.Setting;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;

public class FeedBackActivity extends BaseActivity{
    private EditText feedbackEditText;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back);
        setTitleRes(R.string.page_feedback_opinion);
        feedbackEditText = findViewById(R.id.et_content);
        ImageView checkImage = findViewById(R.id.iv_feedback_check);
        checkImage.setVisibility(View.VISIBLE);
        checkImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = feedbackEditText.getText().toString();
                submitFeedback(str);
            }
        });
    }

    private void submitFeedback(final String content) {
        // Because of trim, text made only of spaces counts as empty; for example "   " shows the
        // empty-content error and nothing is sent.
        if(TextUtils.isEmpty(content.trim())) {
            ErrorDialogHelper.showErrorResId(this,R.string.feedback_content_is_empty);
            return;
        }
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if(request.state == OurRequest.ResRequestState.Getting){
                    loadingDialog = LoadingDialogHelper.showLoading(FeedBackActivity.this,loadingDialog);
                    return;
                } else if(request.isDone()){
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    // Only code 10000 leads to the success dialog; any other code goes to the
                    // error dialog along with that code.
                    if(request.resultCode == 10000) {
                        new CommonDialog.Builder(FeedBackActivity.this).setTitle(R.string.update_notify).setMessage(R.string.feedback_success).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // Confirming closes the whole screen, whereas the user-service
                                // page's success dialog only dismisses itself.
                                finish();
                            }
                        }).show();
                    } else {
                        ErrorDialogHelper.showErrorCode(FeedBackActivity.this, R.string.feedback_failed,request.resultCode);
                    }
                }
            }
        });
       // The content string travels with the request; the step above handles all user-facing
       // results.
       AppManager.getInstance().getSharedModel().sendRequest(this,request,content);

    }
}
