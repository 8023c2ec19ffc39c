/*
 * Collects a bean cost for a reward and returns it as INTENT_KEY_REWARD_BEAN_NUMBER with
 * RESULT_OK. The confirm button is clickable only while the trimmed text is non-empty. A click
 * checks the value: empty text or a number that won't parse shows an error, 0 needs an extra
 * confirmation, above 30000 is rejected, and anything else is returned at once.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;

public class SetRewardBeanNumberActivity extends BaseActivity {
    /**
     * Defaults to -1 when the caller passes nothing, which leaves the field empty and confirm
     * disabled.
     */
    private int initialBeanNumber;

    private TextView confirmButton;
    private EditText beanNumberEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_reward_bean_number);
        initialBeanNumber = getIntent().getIntExtra("INTENT_KEY_REWARD_BEAN_NUMBER", -1);
        initViews();
    }

    //////////////////////////////////////////////////
    // UI显示状态刷新
    //////////////////////////////////////////////////
    private void initViews() {
        setTitleRes(R.string.set_bean_number);
        confirmButton = findViewById(R.id.tv_title_confirm);
        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setText(R.string.confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs on click rather than while typing, so the field may hold any
                // text until confirm is pressed.
                String beanNumberString = beanNumberEdit.getText().toString();
                if(TextUtils.isEmpty(beanNumberString)) {
                    ErrorDialogHelper.showErrorResId(SetRewardBeanNumberActivity.this, R.string.bean_number_can_not_be_empty);
                    return;
                }

                try {
                    // Integer.valueOf throws NumberFormatException both for non-numeric text and
                    // for values beyond int range. For example "99999999999" is caught below and
                    // shown as the exceed-limit error.
                    final int beanNumber = Integer.valueOf(beanNumberString);
                    // A cost of 0 needs a second confirmation before it is returned. beanNumber is
                    // final so the dialog's listener can capture it.
                    if(beanNumber == 0) {
                        new CommonDialog.AlertDialogBuilder(SetRewardBeanNumberActivity.this)
                                .setTitle(R.string.permission_dialog_title)
                                .setMessage(R.string.create_bean_0_reward_hint)
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        Intent intent = new Intent();
                                        intent.putExtra("INTENT_KEY_REWARD_BEAN_NUMBER", beanNumber);
                                        setResult(Activity.RESULT_OK, intent);
                                        finish();
                                    }
                                })
                                .setCancelable(true)
                                .setCanceledOnTouchOutside(true)
                                .show();
                    }
                    else if(beanNumber > 30000) {
                        ErrorDialogHelper.showErrorResId(SetRewardBeanNumberActivity.this, R.string.bean_number_exceed_limit);
                    }
                    else {
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_KEY_REWARD_BEAN_NUMBER", beanNumber);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }
                catch (NumberFormatException ex) {
                    ErrorDialogHelper.showErrorResId(SetRewardBeanNumberActivity.this, R.string.bean_number_exceed_limit);
                }
            }
        });

        beanNumberEdit = findViewById(R.id.edt_reward_bean_number);
        beanNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only text counts as empty, so confirm stays disabled for it.
                updateConfirmState(s.toString().trim().length() != 0);
            }
        });
        // Prefills a caller value of 0 or more, moves the cursor to its end and enables confirm. A
        // negative value leaves the field empty.
        if(initialBeanNumber >=0 ) {
            beanNumberEdit.setText(String.valueOf(initialBeanNumber));
            beanNumberEdit.setSelection(beanNumberEdit.getText().length());
            updateConfirmState(true);
        }
        else {
            updateConfirmState(false);
        }

        showKeyboard();
    }

    // 根据信号确定确认按钮的状态
    private void updateConfirmState(boolean validFlag) {
        // Enabling is done by clickability and color only; the click listener set in initViews
        // stays attached.
        if (validFlag) {
            confirmButton.setTextColor(getResources().getColor(R.color.colorPrimary));
            confirmButton.setClickable(true);
        } else {
            confirmButton.setTextColor(getResources().getColor(R.color.colorBtnDisable));
            confirmButton.setClickable(false);
        }
    }

    private void showKeyboard() {
        beanNumberEdit.requestFocus();
        // The 200 ms delay gives the view time to take focus before the keyboard is requested,
        // since showSoftInput can be ignored until then.
        beanNumberEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(beanNumberEdit, 0);
            }
        }, 200);
    }
}
