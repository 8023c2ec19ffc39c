/*
 * Lets the user pick the weekdays something repeats on, with days numbered 1 for Monday through 7
 * for Sunday. The caller's list arrives in the intent and decides which of four rows starts
 * checked: every day, weekend, weekdays or custom. The first three rows replace the selection and
 * close at once; the custom row opens SelectActivity for multi-select and, when it returns OK,
 * turns its zero-based positions back into day numbers and closes. Every call to finish() returns
 * the current day list with RESULT_OK.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import com.obsalin.watch2.Iflytek.R;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.ListDividerDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectWeekRepeatActivity extends BaseActivity {

    /**
     * Day numbers use 1 for Monday, matching the custom list built in OptionViewHolder, where
     * position 0 is Monday.
     */
    private static final List<Integer> everyDay = Arrays.asList(1, 2, 3, 4, 5, 6, 7);
    private static final List<Integer> weekdays = Arrays.asList(1, 2, 3, 4, 5);
    private static final List<Integer> weekend = Arrays.asList(6, 7);

    private ArrayList<Integer> selectedDays = new ArrayList<>();
    private RecyclerView weekList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_week_repeat);
        setTitleRes(R.string.week_repeat_title);

        // The caller must supply this list: the adapter constructor reads it right away, and the
        // row handlers clear and refill this same object.
        selectedDays = getIntent().getIntegerArrayListExtra("INTENT_KEY_SELECTED_WEEK_LIST");

        weekList = findViewById(R.id.rv_week_repeat);
        weekList.setHasFixedSize(true);
        weekList.setLayoutManager(new LinearLayoutManager(this));
        weekList.addItemDecoration(new ListDividerDecoration(this, 1, false));
        weekList.setAdapter(new WeekRepeatAdapter());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the one used for the custom picker. Example: positions [0, 2] come
        // back as days [1, 3]. A cancelled picker leaves this screen open with the old selection.
        if (resultCode == RESULT_OK && requestCode == 0) {
            ArrayList<Integer> position = data.getIntegerArrayListExtra("INTENT_KEY_SELECTED_POSITION_LIST");
            selectedDays.clear();

            for (Integer p : position) {
                selectedDays.add(p + 1);
            }

            finish();
        }
    }


    @Override
    public void finish() {
        Intent data = new Intent();
        data.putIntegerArrayListExtra("INTENT_KEY_SELECTED_POSITION_LIST", selectedDays);
        setResult(RESULT_OK, data);
        super.finish();
    }


    protected class WeekRepeatAdapter extends RecyclerView.Adapter{

        /**
         * Row drawn as checked: 0 every day, 1 weekend, 2 weekdays, 3 custom.
         */
        private int selectedIndex;

        /**
         * Every day is tested first because a full week also contains the weekend and weekday
         * sets; the size checks demand an exact match. Example: [6, 7] checks weekend, while [1,
         * 2, 3, 4, 5, 6] holds all weekdays but has six entries, so custom is checked.
         */
        public WeekRepeatAdapter() {
            //  设置默认项
            if (selectedDays.containsAll(everyDay)) {
                setSelectedIndex(0);
            } else if (selectedDays.containsAll(weekend) && selectedDays.size() == 2) {
                setSelectedIndex(1);
            } else if (selectedDays.containsAll(weekdays) && selectedDays.size() == 5) {
                setSelectedIndex(2);
            } else{
                setSelectedIndex(3);
            }
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createOptionHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindOptionHolder((OptionViewHolder) holder, position);
        }

        public class OptionViewHolder extends RecyclerView.ViewHolder{

            TextView titleView;
            CheckBox checkBox;

            public OptionViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition is read at click time, so the row's current place
                        // picks the option; the first three cases replace the list in place and
                        // close through finish().
                        switch (getAdapterPosition()){
                            case 0:     // 每天
                                selectedDays.clear();
                                selectedDays.addAll(everyDay);
                                finish();
                                break;
                            case 1:     // 周末
                                selectedDays.clear();
                                selectedDays.addAll(weekend);
                                finish();
                                break;
                            case 2:     // 工作日
                                selectedDays.clear();
                                selectedDays.addAll(weekdays);
                                finish();
                                break;
                            case 3:     // 定制
                                Intent intent = new Intent(SelectWeekRepeatActivity.this, SelectActivity.class);
                                intent.putExtra("INTENT_KEY_TITLE_RES_ID", R.string.week_repeat_custom);
                                intent.putExtra("INTENT_KEY_IS_SINGLE_SELECT", false);
                                // Labels must stay in Monday to Sunday order, since the picker's
                                // positions become day numbers by adding one.
                                ArrayList<String> list = new ArrayList<>();
                                list.add(getString(R.string.week_repeat_every_prefix) + getString(R.string.weekday_monday));
                                list.add(getString(R.string.week_repeat_every_prefix) + getString(R.string.weekday_tuesday));
                                list.add(getString(R.string.week_repeat_every_prefix) + getString(R.string.weekday_wednesday));
                                list.add(getString(R.string.week_repeat_every_prefix) + getString(R.string.weekday_thursday));
                                list.add(getString(R.string.week_repeat_every_prefix) + getString(R.string.weekday_friday));
                                list.add(getString(R.string.week_repeat_every_prefix) + getString(R.string.weekday_saturday));
                                list.add(getString(R.string.week_repeat_every_prefix) + getString(R.string.weekday_sunday));
                                intent.putStringArrayListExtra("INTENT_KEY_SELECTABLE_CONTENT_LIST", list);
                                ArrayList<Integer> selectedWeeks = new ArrayList<>();
                                // Current days go in as zero-based positions, so day 7 becomes
                                // position 6; an empty selection sends no preselected list.
                                if (selectedDays != null && !selectedDays.isEmpty()) {
                                    for (int i = 0; i < selectedDays.size(); i++) {
                                        selectedWeeks.add(selectedDays.get(i) - 1);
                                    }
                                    intent.putIntegerArrayListExtra("INTENT_KEY_SELECTED_POSITION_LIST", selectedWeeks);
                                }
                                startActivityForResult(intent, 0);
                            default: break;
                        }
                    }
                });

                this.titleView = itemView.findViewById(R.id.item_choice_label);
                this.checkBox = itemView.findViewById(R.id.item_choice_check_box);
                // Each row gets the single-choice look, since only one of the four rows is
                // checked.
                this.checkBox.setBackground(getResources().getDrawable(R.drawable.checkbox_single_choice_bg));

            }
        }

        public OptionViewHolder createOptionHolder(ViewGroup parent, int viewType) {

            return new OptionViewHolder(LayoutInflater.from(SelectWeekRepeatActivity.this)
                    .inflate(R.layout.item_choice, parent, false));
        }

        public void bindOptionHolder(OptionViewHolder viewHolder, int position) {
            // Only the row at selectedIndex is checked; labels follow the same 0 to 3 order as the
            // click handler.
            viewHolder.checkBox.setChecked(position == selectedIndex);
            switch(position){
                case 0:
                    viewHolder.titleView.setText(R.string.week_repeat_every_day);
                    break;
                case 1:
                    viewHolder.titleView.setText(R.string.week_repeat_weekend);
                    break;
                case 2:
                    viewHolder.titleView.setText(R.string.week_repeat_weekdays);
                    break;
                case 3:
                    viewHolder.titleView.setText(R.string.week_repeat_custom);
            }
        }

        @Override
        public int getItemCount() {
            // Fixed count that matches the four cases in the click and bind switches.
            return 4;
        }
    }
}
