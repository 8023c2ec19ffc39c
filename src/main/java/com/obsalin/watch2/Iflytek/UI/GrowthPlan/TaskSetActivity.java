/*
 * Edits a single growth plan task, either a new one or one passed in by the caller, and returns
 * it. onCreate reads the task, its list position (-1 when absent) and the plan's date range from
 * the intent, and builds a default TaskInfo when no task is given. A RecyclerView shows fixed
 * rows: a spacer, title, time, period, repeat weekdays, reward and, when a position was given, a
 * delete button. Each editable row opens another activity with a request code from 31 to 35, and
 * onActivityResult writes the returned values into taskInfo and calls refreshViews. Save and
 * delete both finish with RESULT_OK and are told apart by flag 0 or 1.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Model.GrowthPlan.TaskInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.SelectWeekRepeatActivity;

import java.util.ArrayList;

public class TaskSetActivity extends BaseActivity {

    private RecyclerView taskListView;
    private TextView saveView;

    /**
     * The caller's index for this task, or -1 if none was passed. It is sent back unchanged in the
     * save and delete results, and getItemCount uses it to decide whether the delete row exists.
     */
    private int position;
    private TaskInfo taskInfo;
    /**
     * The plan's date range, passed unchanged to the period editor together with the task's own
     * dates.
     */
    private String planStartDate;
    private String planEndDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_set);
        // A missing extra gives -1, which getItemCount reads as a new task.
        position = getIntent().getIntExtra("INTENT_KEY_TASK_SET_POSITION",
                -1);
        taskInfo = (TaskInfo) getIntent().getSerializableExtra(
                "INTENT_KEY_TASK_INFO");
        planStartDate = getIntent().getStringExtra("INTENT_KEY_PLAN_START_DATE");
        planEndDate = getIntent().getStringExtra("INTENT_KEY_PLAN_END_DATE");
        // No task in the intent means a new task. It gets a default date range taken from the
        // plan, and the screen title reads as a new task.
        if (taskInfo == null) {
            setTitleRes(R.string.growth_plan_new_task);
            taskInfo = new TaskInfo();
            String today = DateUtil.getTodayDate();
            // A new task never starts before today
            if (!TextUtils.isEmpty(planStartDate)
                    && planStartDate.compareTo(today) < 0) {
                // The dates are compared as strings, character by character. A null or empty plan
                // start skips this branch and is copied as it is, so the begin date is then null
                // or empty as well.
                taskInfo.setBeginDate(today);
            } else {
                taskInfo.setBeginDate(planStartDate);
            }
            // The end date always comes from the plan, even if that value is null.
            taskInfo.setEndDate(planEndDate);
        } else {
            setTitleRes(R.string.growth_plan_adjust);
        }
        initViews();
    }

    private void initViews() {
        saveView = findViewById(R.id.rightText);
        saveView.setText(R.string.save);
        saveView.setVisibility(View.VISIBLE);
        taskListView = findViewById(R.id.task_set_rv);
        taskListView.setLayoutManager(new LinearLayoutManager(this));
        taskListView.setAdapter(new TaskSetAdapter());
        taskListView.addItemDecoration(new DividerItemDecoration(this, 1, false));
        // Binds the rows and sets the first save state; without this the save button would keep
        // its layout defaults.
        refreshViews();
    }

    private void refreshViews() {
        // Rebinds every row, so each edit from a child screen shows at once.
        taskListView.getAdapter().notifyDataSetChanged();
        // Whether saving is allowed is decided by TaskInfo.isSaveAble from the fields set so far.
        if (taskInfo != null && taskInfo.isSaveAble()) {
            saveView.setTextColor(getResources().getColor(R.color.common_text_enable_color));
            saveView.setClickable(true);
            // Setting the listener again on each refresh replaces the previous one; in the other
            // branch, setClickable(false) is what blocks taps.
            saveView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // Flag 0: the task was saved
                    intent.putExtra("INTENT_KEY_TASK_SET_FLAG", 0);
                    intent.putExtra("INTENT_KEY_TASK_INFO", taskInfo);
                    // Echoes the caller's position so it can tell which list entry to replace; it
                    // is -1 for a new task.
                    intent.putExtra("INTENT_KEY_TASK_SET_POSITION", position);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        } else {
            saveView.setTextColor(getResources().getColor(R.color.common_text_disable_color));
            saveView.setClickable(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, so a child screen that is backed out of leaves taskInfo
        // unchanged; on success data is used without a null check.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 31:
                    // The selected weekday list comes back under a different key from the one it
                    // was sent under.
                    ArrayList<Integer> positions = data.getIntegerArrayListExtra("INTENT_KEY_SELECTED_POSITION_LIST");
                    StringBuilder builder = new StringBuilder();
                    // Joins the integers with commas only between items: [1, 3, 5] becomes
                    // "1,3,5", and an empty list becomes "".
                    for (int i = 0; i < positions.size(); i++) {
                        builder.append(positions.get(i));
                        if (i < positions.size() - 1) {
                            builder.append(",");
                        }
                    }
                    taskInfo.setRepeatWeek(builder.toString());
                    refreshViews();
                    break;
                case 32:
                    // Title and icon come back together from one editor screen and are always
                    // written as a pair.
                    taskInfo.setTitle(data.getStringExtra("INTENT_KEY_TITLE"));
                    taskInfo.setIcon(data.getStringExtra("INTENT_KEY_TASK_ICON"));
                    refreshViews();
                    break;
                case 33:
                    taskInfo.setBeginTime(data.getStringExtra("INTENT_KEY_TASK_START_TIME"));
                    taskInfo.setEndTime(data.getStringExtra("INTENT_KEY_TASK_END_TIME"));
                    refreshViews();
                    break;
                case 34:
                    // The period editor returns the task's dates under the plan date keys, and
                    // they become this task's dates.
                    taskInfo.setBeginDate(data.getStringExtra("INTENT_KEY_PLAN_START_DATE"));
                    taskInfo.setEndDate(data.getStringExtra("INTENT_KEY_PLAN_END_DATE"));
                    refreshViews();
                    break;
                case 35:
                    // Defaults to 0 if the extra is missing.
                    taskInfo.setRewardPerProgress(data.getIntExtra("INTENT_KEY_TASK_REWARD", 0));
                    refreshViews();
                    break;
            }
        }
    }

    /**
     * Lays out rows by fixed position, not by data: getItemViewType maps row 0 to the spacer, rows
     * 1 to 4 to item rows, row 5 to the reward row and row 6 to the delete button.
     */
    protected class TaskSetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The cases match the four types that getItemViewType returns, so the null default is
            // never reached for those values.
            switch (viewType) {
                case 0:
                    return new SpaceHolder(LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.item_storage_space, parent, false));
                case 1:
                    return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.item_setting_common_item, parent, false));
                case 2:
                    return new RewardHolder(LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.item_setting_common_reward_item, parent, false));
                case 3:
                    return new ButtonHolder(LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.item_set_button, parent, false));
                default:
                    return null;
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemHolder) {
                final ItemHolder itemHolder = (ItemHolder) holder;
                // Positions 1 to 4 are the only ones that get an ItemHolder; each case sets the
                // label, the current value and the editor to open.
                switch (position) {
                    case 1:
                        itemHolder.titleView.setText(R.string.growth_plan_task_title_title);
                        itemHolder.valueView.setText(taskInfo.getTitle());
                        itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(TaskSetActivity.this, ModifyTaskTitleIconActivity.class);
                                intent.putExtra("INTENT_KEY_TITLE",
                                        taskInfo.getTitle());
                                intent.putExtra("INTENT_KEY_TASK_ICON",
                                        taskInfo.getIcon());
                                // Request code 32 matches the title and icon case in
                                // onActivityResult.
                                startActivityForResult(intent,
                                        32);
                            }
                        });
                        break;
                    case 2:
                        itemHolder.titleView.setText(R.string.growth_plan_task_time_title);
                        // Shows the begin time alone, or "begin - end" when an end time is set.
                        StringBuilder timeBuilder = new StringBuilder();
                        timeBuilder.append(taskInfo.getBeginTime());
                        if (!TextUtils.isEmpty(taskInfo.getEndTime())) {
                            timeBuilder.append(" - ");
                            timeBuilder.append(taskInfo.getEndTime());
                        }
                        itemHolder.valueView.setText(timeBuilder.toString());
                        itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(TaskSetActivity.this, ModifyTaskTimeActivity.class);
                                intent.putExtra("INTENT_KEY_TASK_START_TIME",
                                        taskInfo.getBeginTime());
                                intent.putExtra("INTENT_KEY_TASK_END_TIME",
                                        taskInfo.getEndTime());
                                startActivityForResult(intent,
                                        33);
                            }
                        });
                        break;
                    case 3:
                        itemHolder.titleView.setText(R.string.growth_plan_exec_period_title);
                        StringBuilder periodBuilder = new StringBuilder();
                        // Hyphens inside each date become dots, so the plain "-" between begin and
                        // end stays distinct: "a-b-c" with no end shows as "a.b.c".
                        periodBuilder.append(taskInfo.getBeginDate().replace("-", "."));
                        if (!TextUtils.isEmpty(taskInfo.getEndDate())) {
                            periodBuilder.append("-");
                            periodBuilder.append(taskInfo.getEndDate().replace("-", "."));
                        }
                        itemHolder.valueView.setText(periodBuilder.toString());
                        itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(TaskSetActivity.this,
                                        GrowthPlanModifyPeriodActivity.class);
                                intent.putExtra("INTENT_KEY_PLAN_START_DATE",
                                        planStartDate);
                                intent.putExtra("INTENT_KEY_PLAN_END_DATE",
                                        planEndDate);
                                intent.putExtra("INTENT_KEY_TASK_START_DATE",
                                        taskInfo.getBeginDate());
                                intent.putExtra("INTENT_KEY_TASK_END_DATE",
                                        taskInfo.getEndDate());
                                // Marks this as a task period request; the editor also gets the
                                // plan range, and its reply is handled under code 34.
                                intent.putExtra("INTENT_KEY_IS_TASK_PERIOD", true);
                                startActivityForResult(intent,
                                        34);
                            }
                        });
                        break;
                    case 4:
                        itemHolder.titleView.setText(R.string.growth_plan_task_week_time_title);
                        itemHolder.valueView.setText(taskInfo.getRepeatWeekString(TaskSetActivity.this));
                        itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(TaskSetActivity.this,
                                        SelectWeekRepeatActivity.class);
                                // The current repeat days go out as an integer list, and the reply
                                // is joined back into a string under code 31.
                                intent.putIntegerArrayListExtra("INTENT_KEY_SELECTED_WEEK_LIST",
                                        taskInfo.getWeekIntList());
                                startActivityForResult(intent, 
                                        31);
                            }
                        });
                        break;
                }
            } else if (holder instanceof RewardHolder) {
                RewardHolder rewardHolder = (RewardHolder) holder;
                rewardHolder.titleView.setText(R.string.growth_plan_task_reward_title);
                // The reward is shown with an "X" prefix, so 3 displays as "X3".
                rewardHolder.valueView.setText("X" + taskInfo.getRewardPerProgress());
                rewardHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(TaskSetActivity.this, ModifyTaskRewardActivity.class);
                        intent.putExtra("INTENT_KEY_TASK_REWARD", taskInfo.getRewardPerProgress());
                        startActivityForResult(intent,
                                35);
                    }
                });
            } else if (holder instanceof ButtonHolder) {
                ButtonHolder buttonHolder = (ButtonHolder) holder;
                // The delete row returns flag 1 together with the current task and position, so
                // the caller can remove that entry.
                buttonHolder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        // Flag 1: the task was deleted
                        intent.putExtra("INTENT_KEY_TASK_SET_FLAG", 1);
                        intent.putExtra("INTENT_KEY_TASK_INFO", taskInfo);
                        // Qualified because the position parameter of onBindViewHolder hides the
                        // activity field.
                        intent.putExtra("INTENT_KEY_TASK_SET_POSITION", TaskSetActivity.this.position);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // A new task (no position) has no delete button row
            if (TaskSetActivity.this.position < 0) {
                // Six rows means positions 0 to 5, which leaves out row 6, where getItemViewType
                // would place the delete button.
                return 6;
            }
            return 7;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            } else if (position == 5) {
                return 2;
            } else if (position == 6) {
                return 3;
            }
            return 1;
        }

        private class SpaceHolder extends RecyclerView.ViewHolder {

            Space spacer;

            SpaceHolder(View v) {
                super(v);
                spacer = v.findViewById(R.id.storage_space_view);
                // The spacer's height is set in code from the common_space_size dimension;
                // getDimension returns pixels as a float, which is truncated to an int.
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) spacer.getLayoutParams();
                params.height = (int) v.getResources().getDimension(R.dimen.common_space_size);
                spacer.setLayoutParams(params);
            }
        }

        private class ItemHolder extends RecyclerView.ViewHolder {

            ImageView iconView;
            TextView titleView;
            TextView valueView;

            ItemHolder(View v) {
                super(v);
                titleView = v.findViewById(R.id.common_item_name_tv);
                valueView = v.findViewById(R.id.common_item_value_tv);
                iconView = v.findViewById(R.id.common_item_iv);
            }
        }

        private class RewardHolder extends RecyclerView.ViewHolder {

            ImageView iconView;
            ImageView arrowView;
            TextView titleView;
            TextView valueView;

            RewardHolder(View v) {
                super(v);
                titleView = v.findViewById(R.id.common_item_name_tv);
                valueView = v.findViewById(R.id.common_item_value_tv);
                iconView = v.findViewById(R.id.common_reward_item_icon_iv);
                arrowView = v.findViewById(R.id.common_item_iv);
            }
        }

        private class ButtonHolder extends RecyclerView.ViewHolder {

            Button button;

            ButtonHolder(View v) {
                super(v);
                button = v.findViewById(R.id.rounded_button);
            }
        }
    }
}
