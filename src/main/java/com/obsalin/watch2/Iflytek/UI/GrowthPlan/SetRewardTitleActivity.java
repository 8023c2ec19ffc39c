/*
 * Lets the user type a reward title and hands it back to the activity that launched this screen.
 * onCreate reads any existing title from the intent under "INTENT_KEY_TITLE", and initViews
 * prefills the field with it. A text watcher keeps the save button's colour and clickability in
 * step with whether the trimmed text is empty. Saving trims the text again and shows an error
 * dialog if it is empty; otherwise it finishes with RESULT_OK and the title under the same key.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

public class SetRewardTitleActivity extends BaseActivity {

    private EditText titleEditText;
    private TextView confirmView;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_reward_title);
        // Null or empty when the caller passes no title; initViews then leaves the field blank and
        // the save button disabled.
        title = getIntent().getStringExtra("INTENT_KEY_TITLE");
        initViews();
    }

    private void initViews() {
        setTitleRes(R.string.growth_plan_reward_title);
        confirmView = findViewById(R.id.rightText);
        confirmView.setVisibility(View.VISIBLE);
        confirmView.setText(R.string.save);
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed again here so surrounding spaces are never returned; the empty check
                // backs up the disabled state of the button.
                title = titleEditText.getText().toString().trim();
                if (TextUtils.isEmpty(title)) {
                    ErrorDialogHelper.showErrorResId(SetRewardTitleActivity.this, R.string.growth_plan_reward_title_empty_hint);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_KEY_TITLE", title);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        titleEditText = findViewById(R.id.reward_title_set_et);
        titleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only input counts as empty: "  " trims to length 0 and disables save.
                updateConfirmState(s.toString().trim().length() != 0);
            }
        });
        // When there is no title, setText is never called and the watcher never fires, so the
        // state has to be set explicitly in both branches.
        if (!TextUtils.isEmpty(title)) {
            titleEditText.setText(title);
            // Puts the cursor after the prefilled text so typing continues at the end.
            titleEditText.setSelection(title.length());
            updateConfirmState(true);
        } else {
            updateConfirmState(false);
        }
        showKeyboard();
    }

    /**
     * Changes only the colour and clickability; the click listener stays attached, and
     * setClickable(false) is what stops taps.
     */
    private void updateConfirmState(boolean isEnable) {
        if (isEnable) {
            confirmView.setTextColor(getResources().getColor(R.color.common_text_enable_color));
            confirmView.setClickable(true);
        } else {
            confirmView.setTextColor(getResources().getColor(R.color.common_text_disable_color));
            confirmView.setClickable(false);
        }
    }

    /**
     * Copies the text of the tapped view into the field and ignores views that are not TextViews;
     * setText fires the watcher, which updates the save state.
     */
    public void onClickTvSuggestion(View v) {
        if (v instanceof TextView) {
            titleEditText.setText(((TextView) v).getText());
            titleEditText.setSelection(titleEditText.getText().length());
        }
    }

    private void showKeyboard() {
        titleEditText.requestFocus();
        // Show the soft keyboard once the input field has focus
        titleEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(titleEditText, 0);
            }
        }, 200);
    }
}
