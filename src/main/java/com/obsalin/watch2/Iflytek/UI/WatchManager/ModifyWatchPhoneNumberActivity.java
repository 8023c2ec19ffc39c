/*
 * Lets the user edit the watch's own phone number, its short number and a second phone number, and
 * saves all three through the watch manager model. onCreate takes the WatchInfo from saved state
 * when there is some, which holds unsaved edits written by onSaveInstanceState; otherwise it takes
 * it from the intent. Text watchers normalize the two full phone numbers as the user types. On
 * confirm, each non-empty field is validated, all three values are copied into watchInfo and sent.
 * A result code of 10000 returns the edited WatchInfo as RESULT_OK and finishes.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Helper.RegexUtil;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Shared.ShortNumberExplainActivity;

public class ModifyWatchPhoneNumberActivity extends BaseActivity{
    private EditText shortPhoneInput,secondPhoneInput,watchPhoneInput;
    private WatchInfo watchInfo;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_watch_phone_number);
        setTitleRes(R.string.watch_info_watch_phone);
        TextView tvRight = findViewById(R.id.tv_right);
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setText(R.string.action_confirm);
        watchPhoneInput = findViewById(R.id.et_watch_number);
        shortPhoneInput = findViewById(R.id.et_short_watch_number);
        secondPhoneInput = findViewById(R.id.et_second_watch_number);
        // Saved state is preferred so that edits made before the activity was recreated are not
        // replaced by the intent's original values.
        if(savedInstanceState!=null){
            watchInfo=(WatchInfo)savedInstanceState.getSerializable("INTENT_KEY_WATCH_INFO");
        }else {
            watchInfo = (WatchInfo) getIntent().getSerializableExtra("INTENT_KEY_WATCH_INFO");
        }
        // Without a WatchInfo the method returns before any listener is attached, so confirm does
        // nothing.
        if(watchInfo==null)return;
        watchPhoneInput.setText(watchInfo.getWatchPhoneNum());
        shortPhoneInput.setText(watchInfo.getShortPhoneNum());
        secondPhoneInput.setText(watchInfo.getSecondPhoneNum());

        //光标移动到末尾
        CharSequence watchPhoneText = watchPhoneInput.getText();
        // Each of the three fields gets its cursor moved to the end of the prefilled text.
        if (watchPhoneText instanceof Spannable) {
            Spannable spanText = (Spannable) watchPhoneText;
            Selection.setSelection(spanText, watchPhoneText.length());
        }
        CharSequence shortPhoneText = shortPhoneInput.getText();
        if (shortPhoneText instanceof Spannable) {
            Spannable spanText = (Spannable) shortPhoneText;
            Selection.setSelection(spanText, shortPhoneText.length());
        }
        CharSequence secondPhoneText = secondPhoneInput.getText();
        if (secondPhoneText instanceof Spannable) {
            Spannable spanText = (Spannable) secondPhoneText;
            Selection.setSelection(spanText, secondPhoneText.length());
        }

        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveWatchPhone(watchInfo);
            }
        });

        watchPhoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String phone = s.toString();
                phone = RegexUtil.normalizePhone(phone);
                // setText is called only when normalizing changed the text. Because setText runs
                // afterTextChanged again, the second pass finds the text already normalized and
                // stops there.
                if(!phone.equals(s.toString())) {
                    // setText puts the cursor back at the start, so it is moved to the end on the
                    // next line.
                    watchPhoneInput.setText(phone);
                    //refresh the cursor
                    watchPhoneInput.setSelection(watchPhoneInput.length());
                }
            }
        });

        // Same normalization as the watch number; the short number has no watcher and is only
        // checked on confirm.
        secondPhoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String phone = s.toString();
                phone = RegexUtil.normalizePhone(phone);
                if(!phone.equals(s.toString())) {
                    secondPhoneInput.setText(phone);
                    //refresh the cursor
                    secondPhoneInput.setSelection(secondPhoneInput.length());
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current field texts are written into watchInfo before saving, so onCreate can
        // restore the user's edits after recreation.
        if(watchInfo==null)return;
        watchInfo.setWatchPhoneNum(watchPhoneInput.getText().toString());
        watchInfo.setShortPhoneNum(shortPhoneInput.getText().toString());
        watchInfo.setSecondPhoneNum(secondPhoneInput.getText().toString());

        outState.putSerializable("INTENT_KEY_WATCH_INFO",watchInfo);
    }

    public void onClickIvExplain(View view) {
        startActivity(new Intent(this, ShortNumberExplainActivity.class));
    }

    private void saveWatchPhone(WatchInfo watchInfo){
        //prepare request
        final TokenRequest tokenRequest = new TokenRequest();

        String words = watchPhoneInput.getText().toString();
        // An empty field is allowed. A non-empty one needs at least 2 characters and must pass
        // RegexUtil.isPhoneNumber; "5", for example, is rejected.
        if(!TextUtils.isEmpty(words)&&(words.length() < 2 || !RegexUtil.isPhoneNumber(words))){
            ErrorDialogHelper.showErrorResId(this,R.string.phone_number_invalid);
            return;
        }
        words = shortPhoneInput.getText().toString();
        // A short number, if given, must be 2 to 6 characters and pass RegexUtil.isDigits: "12"
        // and "123456" pass, while "1" and "1234567" fail on length.
        if(!TextUtils.isEmpty(words)&&(words.length() < 2 || words.length() > 6 || !RegexUtil.isDigits(words))){
            ErrorDialogHelper.showErrorResId(this,R.string.short_number_invalid);
            return;
        }
        words = secondPhoneInput.getText().toString();
        if(!TextUtils.isEmpty(words)&&(words.length() < 2 || !RegexUtil.isPhoneNumber(words))){
            ErrorDialogHelper.showErrorResId(this,R.string.phone_number_invalid);
            return;
        }

        // The values are copied only after all three checks pass, so a rejected input leaves
        // watchInfo unchanged.
        watchInfo.setWatchPhoneNum(watchPhoneInput.getText().toString());
        watchInfo.setShortPhoneNum(shortPhoneInput.getText().toString());
        watchInfo.setSecondPhoneNum(secondPhoneInput.getText().toString());

        tokenRequest.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (tokenRequest.state == OurRequest.ResRequestState.Getting){
                    loadingDialog = LoadingDialogHelper.showLoading(ModifyWatchPhoneNumberActivity.this,loadingDialog);
                }else if (tokenRequest.isDone()){
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    // Only code 10000 ends the page; any other code keeps the entered numbers so
                    // the user can retry.
                    if(tokenRequest.resultCode == 10000){
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_KEY_WATCH_INFO", ModifyWatchPhoneNumberActivity.this.watchInfo);
                        setResult(Activity.RESULT_OK,intent);
                        finish();
                    }else {
                        ErrorDialogHelper.showErrorCode(ModifyWatchPhoneNumberActivity.this,R.string.dialog_title_notice,tokenRequest.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchManagerModel().editWatchInfo(tokenRequest,watchInfo);
    }

}
