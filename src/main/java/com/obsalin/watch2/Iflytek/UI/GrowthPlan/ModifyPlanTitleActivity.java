/*
 * Edits a plan title and returns the trimmed text to the caller under the same INTENT_KEY_TITLE
 * extra it was given. The save button is dimmed and made unclickable while the field holds only
 * whitespace. The click handler repeats the empty check before finishing with RESULT_OK.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

public class ModifyPlanTitleActivity extends BaseActivity {

    private EditText titleEdit;
    private TextView saveButton;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_growth_plan_modify_title);

        title = getIntent().getStringExtra("INTENT_KEY_TITLE");

        setTitleRes(R.string.growth_plan_modify_title);

        saveButton = findViewById(R.id.bt_right);
        saveButton.setText(R.string.save);
        saveButton.setVisibility(View.VISIBLE);

        titleEdit = findViewById(R.id.et_title);
        if(!TextUtils.isEmpty(title)){
            titleEdit.setText(title);
            // Places the cursor after the prefilled text.
            titleEdit.setSelection(title.length());
            updateSaveButton(true);
        } else {
            updateSaveButton(false);
        }
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Whitespace-only text counts as empty, matching the trim done on save.
                boolean isEnabled = editable.toString().trim().length() != 0;
                updateSaveButton(isEnabled);
            }
        });

        // View.setOnClickListener makes the button clickable again, so after an empty start it can
        // still receive clicks until the text changes. The empty check in the handler covers that
        // case.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stored in the title field as well, so the value returned is the trimmed text.
                ModifyPlanTitleActivity.this.title = ModifyPlanTitleActivity.this
                        .titleEdit.getText().toString().trim();
                if(TextUtils.isEmpty(title)){
                    ErrorDialogHelper.showErrorResId(ModifyPlanTitleActivity.this,
                            R.string.grow_plan_input_title_tips);
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("INTENT_KEY_TITLE", title);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Changes colour and clickability together, so the button's look matches whether it reacts to
     * clicks.
     */
    private void updateSaveButton(boolean enabled) {
        if(enabled){
            saveButton.setTextColor(getResources().getColor(R.color.main_color));
            saveButton.setClickable(true);
        } else {
            saveButton.setTextColor(getResources().getColor(R.color.ui_gray_2));
            saveButton.setClickable(false);
        }
    }
}
