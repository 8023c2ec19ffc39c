/*
 * Reads the list, the mode and any earlier choice from the launching intent, shows them in a
 * vertical list through one of two adapters, and hands the adapter's current choice back on
 * finish. Only the adapter that matches singleSelect is created, and finish reads that same one,
 * so the mode must not change after onCreate.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

import java.util.ArrayList;

/**
 * Picks one item (INTENT_KEY_IS_SINGLE_SELECT) or several from INTENT_KEY_SELECTABLE_CONTENT_LIST
 * under the title INTENT_KEY_TITLE_RES_ID. Leaving the screen returns the choice with RESULT_OK:
 * INTENT_KEY_SELECTED_POSITION for one item, INTENT_KEY_SELECTED_POSITION_LIST (0-based, in the
 * order they were checked) for several.
 */
public class SelectActivity extends BaseActivity {

    private boolean singleSelect;
    private SingleChoiceAdapter singleAdapter;
    private MultiChoiceAdapter multiAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);

        Intent intent = getIntent();
        setTitleRes(intent.getIntExtra("INTENT_KEY_TITLE_RES_ID", R.string.growth_select));
        // Without this extra the screen works as single select, and a missing start position is
        // passed as -1.
        singleSelect = intent.getBooleanExtra("INTENT_KEY_IS_SINGLE_SELECT", true);
        ArrayList<String> items = intent.getStringArrayListExtra("INTENT_KEY_SELECTABLE_CONTENT_LIST");
        // A missing list becomes an empty one, so the adapter never gets null.
        if (items == null) {
            items = new ArrayList<>();
        }

        RecyclerView list = findViewById(R.id.rv_select_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        if (singleSelect) {
            singleAdapter = new SingleChoiceAdapter(this, items, intent.getIntExtra("INTENT_KEY_SELECTED_POSITION", -1));
            list.setAdapter(singleAdapter);
        } else {
            ArrayList<Integer> selected = intent.getIntegerArrayListExtra("INTENT_KEY_SELECTED_POSITION_LIST");
            multiAdapter = new MultiChoiceAdapter(this, items, selected != null ? selected : new ArrayList<Integer>());
            list.setAdapter(multiAdapter);
        }
    }

    /**
     * Every way of leaving goes through finish, so pressing back also returns RESULT_OK with the
     * current choice instead of cancelling.
     */
    @Override
    public void finish() {
        Intent data = new Intent();
        if (singleSelect) {
            data.putExtra("INTENT_KEY_SELECTED_POSITION", singleAdapter.getCheckedPosition());
        } else {
            // The positions are copied into a new ArrayList because putIntegerArrayListExtra takes
            // only an ArrayList.
            data.putIntegerArrayListExtra("INTENT_KEY_SELECTED_POSITION_LIST", new ArrayList<>(multiAdapter.getSelectedPositions()));
        }
        setResult(RESULT_OK, data);
        super.finish();
    }
}
