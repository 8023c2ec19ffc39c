/*
 * Shows an editable name from the caller and returns the trimmed text as the result when save is
 * tapped.
 */
package com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

/**
 * Edits the name of a class time period. The name comes and goes back, trimmed, under
 * INTENT_KEY_CLASSTIME_TITLE; ClassTimeSetActivity checks it when the period is saved.
 */
public class ClassTimeSetTitleActivity extends BaseActivity {

    private EditText titleEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_time_set_title);
        setTitleRes(R.string.class_time_set_title_label);

        titleEdit = findViewById(R.id.et_classtime_title);
        String title = getIntent().getStringExtra("INTENT_KEY_CLASSTIME_TITLE");
        // Without a name the box starts empty; with one the cursor is placed after its last
        // character.
        if (title != null) {
            titleEdit.setText(title);
            titleEdit.setSelection(title.length());
        }

        TextView saveText = findViewById(R.id.tv_classtime_title_save);
        saveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent data = new Intent();
                // Text of only spaces goes back as an empty string; leaving without tapping save
                // sets no result, so the caller gets RESULT_CANCELED.
                data.putExtra("INTENT_KEY_CLASSTIME_TITLE", titleEdit.getText().toString().trim());
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
