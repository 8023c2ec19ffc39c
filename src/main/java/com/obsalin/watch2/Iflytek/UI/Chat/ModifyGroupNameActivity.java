/*
 * Edits a group's name and submits it to the chat model. onCreate fills the field from saved state
 * or from the intent, keeps the field sanitized while the user types, and on Save trims the text.
 * Empty input gets an error prompt; anything else goes to saveGroupName, and a successful request
 * closes the screen. onSaveInstanceState stores the current text under the same key, so a
 * recreated screen restores what the user typed instead of the original name.
 */
package com.obsalin.watch2.Iflytek.UI.Chat;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Helper.RegexUtil;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;

public class ModifyGroupNameActivity extends BaseActivity {
    private EditText nameInput;

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.us_activity_modify_group_name);

        setTitleRes(R.string.GroupName);

        // Declared final so the Save listener can capture it.
        final String groupId = getIntent().getStringExtra("INTENT_KEY_GROUP_ID");
        String oldGroupName;
        // Saved state takes priority, so after the activity is recreated the field shows the
        // edited text instead of the name the caller passed.
        if (savedInstanceState != null) {
            oldGroupName = savedInstanceState.getString("INTENT_KEY_GROUP_NAME");
        } else {
            oldGroupName = getIntent().getStringExtra("INTENT_KEY_GROUP_NAME");
        }

        nameInput = findViewById(R.id.et_us_group_name);
        // Added before the initial setText below, so the starting name is sanitized as well.
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String sanitizedName = RegexUtil.sanitizeName(s.toString());
                if (!sanitizedName.equals(s.toString())) {
                    // setText runs this watcher again, so the cycle stops only once sanitizeName
                    // returns the text unchanged. The selection call then moves the cursor to the
                    // end.
                    nameInput.setText(sanitizedName);
                    nameInput.setSelection(nameInput.length());
                }
            }
        });
        // An empty or null starting name leaves the field blank.
        if (!TextUtils.isEmpty(oldGroupName)) {
            nameInput.setText(oldGroupName);
            nameInput.setSelection(nameInput.length());
        }

        TextView tv = findViewById(R.id.bar_tv_right);
        if (tv != null) {
            tv.setText(R.string.Save);
            tv.setVisibility(View.VISIBLE);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Trimmed before the emptiness check, so a name of only spaces such as "   "
                    // counts as empty and brings up the prompt; the trimmed text is what gets
                    // saved.
                    String input = nameInput.getText().toString().trim();
                    if (TextUtils.isEmpty(input)) {
                        ErrorDialogHelper.showErrorResId(ModifyGroupNameActivity.this, R.string.QX_GroupInputNamePrompt);
                    } else {
                        saveGroupName(groupId, input);
                    }
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as a String under the key that onCreate reads back with getString.
        outState.putSerializable("INTENT_KEY_GROUP_NAME", nameInput.getText().toString());
    }

    private void saveGroupName(String groupId, String name) {
        TokenRequest request = new TokenRequest();
        // While the request is Getting, the step shows the loading dialog. Once the request is
        // done it dismisses the dialog and closes the screen on result code 10000; any other code
        // is shown and the input stays for another try.
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(ModifyGroupNameActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);

                    if (request.resultCode == 10000) {
                        finish();
                    } else {
                        ErrorDialogHelper.showErrorCode(ModifyGroupNameActivity.this, R.string.QX_waring, request.resultCode);
                    }
                }
            }
        });

        AppManager.getInstance().getChatModel().renameGroup(request, groupId, name);
    }
}
