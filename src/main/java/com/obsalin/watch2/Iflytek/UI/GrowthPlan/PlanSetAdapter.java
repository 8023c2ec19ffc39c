/*
 * Lays out a growth plan as a flat list of typed rows: spacers, a title row, a period row, one row
 * per task, an add-task row and an abort row. buildItems fixes the row order for the current group
 * and mode, and getItemViewType, onCreateViewHolder and onBindViewHolder all read that same list,
 * so a row type added there needs a matching case in both of the other two. Nothing is edited in
 * place here: taps start other screens for a result through the owning activity, and a new group
 * can be swapped in through setTaskGroup. In preview mode the rows lose their edit affordances and
 * the add row is left out, while the abort row appears in every mode except create.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Model.GrowthPlan.TaskGroupInfo;
import com.obsalin.watch2.Iflytek.Model.GrowthPlan.TaskInfo;
import com.obsalin.watch2.Iflytek.R;

import java.util.ArrayList;
import java.util.List;

public class PlanSetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The owning screen, used as the Context for every intent and as the receiver of
     * startActivityForResult, so results arrive in its onActivityResult keyed by the request code
     * passed here.
     */
    private PlanSetActivity activity;

    private TaskGroupInfo taskGroup;
    /**
     * One view type per row, indexed by adapter position: 0 spacer, 1 title, 2 period, 3 task, 4
     * add task, 5 abort. It is replaced wholesale by buildItems and never edited in place.
     */
    private List<Integer> itemTypes = new ArrayList<>();
    // 0: create, 2: preview, other: edit
    private int mode;

    public PlanSetAdapter(PlanSetActivity activity, TaskGroupInfo taskGroup, int mode) {
        this.activity = activity;
        this.taskGroup = taskGroup;
        this.mode = mode;
        buildItems();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 1 and 2 share the info layout and types 4 and 5 share the action layout, so
        // binding reads itemTypes again to tell them apart; any unknown type falls through to a
        // spacer.
        switch (viewType) {
            case 1:
            case 2:
                return new InfoViewHolder(LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.item_plan_set_info, parent, false));
            case 3:
                return new TaskViewHolder(LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.item_plan_set_task, parent, false));
            case 4:
            case 5:
                return new ActionViewHolder(LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.item_plan_set_action, parent, false));
            case 6:
                return new EmptyViewHolder(LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.item_empty, parent, false));
            case 0:
            default:
                return new SpaceViewHolder(LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.item_space, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders are told apart by class first, then by the stored type wherever one holder class
        // serves two types.
        if (holder instanceof InfoViewHolder) {
            InfoViewHolder infoViewHolder = (InfoViewHolder) holder;
            if (itemTypes.get(position) == 1) {
                infoViewHolder.labelText.setText(R.string.plan_set_label_title);
                infoViewHolder.valueText.setText(taskGroup.getTitle());
                // In preview mode the row only displays; otherwise tapping anywhere on it opens
                // the title editor with the current title under request code 36.
                if (mode == 2) {
                    infoViewHolder.editIcon.setVisibility(View.GONE);
                    infoViewHolder.itemView.setClickable(false);
                } else {
                    infoViewHolder.editIcon.setVisibility(View.VISIBLE);
                    infoViewHolder.itemView.setClickable(true);
                    infoViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activity, ModifyPlanTitleActivity.class);
                            intent.putExtra("INTENT_KEY_TITLE", taskGroup.getTitle());
                            activity.startActivityForResult(intent, 36);
                        }
                    });
                }
            } else if (itemTypes.get(position) == 2) {
                infoViewHolder.labelText.setText(R.string.plan_set_label_period);
                StringBuilder sb = new StringBuilder();
                // Dashes in the stored dates become dots so the single dash appended between start
                // and end reads as the range separator; with an empty end date only the start is
                // shown. The begin date must be non-null here.
                sb.append(taskGroup.getBeginDate().replace("-", "."));
                if (!TextUtils.isEmpty(taskGroup.getEndDate())) {
                    sb.append("-");
                    sb.append(taskGroup.getEndDate().replace("-", "."));
                }
                infoViewHolder.valueText.setText(sb.toString());
                if (mode == 2) {
                    infoViewHolder.editIcon.setVisibility(View.GONE);
                    infoViewHolder.itemView.setClickable(false);
                } else {
                    infoViewHolder.editIcon.setVisibility(View.VISIBLE);
                    infoViewHolder.itemView.setClickable(true);
                    infoViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activity, GrowthPlanModifyPeriodActivity.class);
                            // Create mode sends flag 0 and edit mode sends 1; preview never
                            // reaches this listener, because in that mode the row is never given
                            // one.
                            if (mode == 0) {
                                intent.putExtra("INTENT_KEY_PLAN_SET_FLAG", 0);
                            } else {
                                intent.putExtra("INTENT_KEY_PLAN_SET_FLAG", 1);
                            }
                            intent.putExtra("INTENT_KEY_PLAN_START_DATE", taskGroup.getBeginDate());
                            intent.putExtra("INTENT_KEY_PLAN_END_DATE", taskGroup.getEndDate());
                            activity.startActivityForResult(intent, 34);
                        }
                    });
                }
            }
        } else if (holder instanceof TaskViewHolder) {
            TaskViewHolder taskViewHolder = (TaskViewHolder) holder;
            // Tasks follow the four fixed rows (spacer, title, period, spacer), so position 4 is
            // task 0; with two tasks, positions 4 and 5 map to indexes 0 and 1.
            final TaskInfo task = taskGroup.getTaskInfoList().get(position - 4);
            Glide.with(taskViewHolder.itemView.getContext())
                    .load(task.getIcon())
                    .placeholder(R.drawable.shape_task_icon_default)
                    .into(taskViewHolder.icon);
            // Only the first period's begin time is shown, so each task needs at least one period
            // or get(0) throws.
            taskViewHolder.startTimeText.setText(task.getTaskPeriods().get(0).getBeginTime());
            taskViewHolder.titleText.setText(task.getTitle());
            taskViewHolder.repeatText.setText(task.getRepeatWeekString(activity));
            // A reward of 3 per progress shows as "X3".
            taskViewHolder.rewardText.setText("X" + task.getRewardPerProgress());
            if (mode == 2) {
                taskViewHolder.deleteButton.setVisibility(View.GONE);
                taskViewHolder.itemView.setClickable(false);
            } else {
                taskViewHolder.deleteButton.setVisibility(View.VISIBLE);
                taskViewHolder.itemView.setClickable(true);
                // Tapping an existing task passes its index and the TaskInfo itself along with the
                // plan dates, unlike the add row, which sends only the plan dates.
                taskViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, TaskSetActivity.class);
                        intent.putExtra("INTENT_KEY_PLAN_START_DATE", taskGroup.getBeginDate());
                        intent.putExtra("INTENT_KEY_PLAN_END_DATE", taskGroup.getEndDate());
                        intent.putExtra("INTENT_KEY_TASK_SET_POSITION", position - 4);
                        intent.putExtra("INTENT_KEY_TASK_INFO", task);
                        activity.startActivityForResult(intent, 37);
                    }
                });
            }
        } else if (holder instanceof ActionViewHolder) {
            ActionViewHolder actionViewHolder = (ActionViewHolder) holder;
            if (itemTypes.get(position) == 4) {
                actionViewHolder.iconView.setVisibility(View.VISIBLE);
                actionViewHolder.iconView.setImageResource(R.drawable.icon_task_add);
                actionViewHolder.titleText.setText(R.string.plan_set_action_add_task);
                actionViewHolder.titleText.setTextColor(actionViewHolder.itemView.getContext()
                        .getResources().getColor(R.color.common_blue_70b));
                actionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A plan holds at most 20 tasks: with 20 or more already listed, the
                        // editor is not opened and an error dialog is shown instead.
                        if(taskGroup.getTaskInfoList().size() < 20){
                            Intent intent = new Intent(activity, TaskSetActivity.class);
                            intent.putExtra("INTENT_KEY_PLAN_START_DATE", taskGroup.getBeginDate());
                            intent.putExtra("INTENT_KEY_PLAN_END_DATE", taskGroup.getEndDate());
                            activity.startActivityForResult(intent, 37);
                        }else{
                            ErrorDialogHelper.showErrorResId(activity,R.string.plan_set_tasknum_error);

                        }

                    }
                });
            } else if (itemTypes.get(position) == 5) {
                actionViewHolder.iconView.setVisibility(View.GONE);
                actionViewHolder.titleText.setText(R.string.plan_set_action_abort);
                actionViewHolder.titleText.setTextColor(actionViewHolder.itemView.getContext()
                        .getResources().getColor(R.color.common_red_fd4));
                actionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deleting the plan is delegated entirely to the activity's
                        // showDeletePlanDialog.
                        activity.showDeletePlanDialog();
                    }
                });
            }
        }
    }

    /**
     * Swaps the group and rebuilds the row types but does not notify the view, so a
     * notifyDataSetChanged or similar call must follow before the list reflects the change.
     */
    public void setTaskGroup(TaskGroupInfo taskGroup) {
        this.taskGroup = taskGroup;
        buildItems();
    }

    /**
     * Builds the row order from the group and mode. Edit mode with two tasks gives
     * 0,1,2,0,3,3,4,0,5 (nine rows), create mode with no tasks gives 0,1,2,0,4, and preview mode
     * with one task gives 0,1,2,0,3,0,5. A null group or a null or empty task list adds no task
     * rows, though binding the title and period rows still reads from the group.
     */
    private void buildItems() {
        itemTypes = new ArrayList<>();
        itemTypes.add(0);
        itemTypes.add(1);
        itemTypes.add(2);
        itemTypes.add(0);
        if (taskGroup != null && taskGroup.getTaskInfoList() != null && !taskGroup.getTaskInfoList().isEmpty()) {
            for (int i = 0; i < taskGroup.getTaskInfoList().size(); i++)
                itemTypes.add(3);
        }
        if (mode != 2)
            itemTypes.add(4);
        if (mode != 0) {
            itemTypes.add(0);
            itemTypes.add(5);
        }
    }

    @Override
    public int getItemCount() {
        return itemTypes.size();
    }

    @Override
    public int getItemViewType(int position) {
        return itemTypes.get(position);
    }

    private class SpaceViewHolder extends RecyclerView.ViewHolder {
        Space spacer;

        SpaceViewHolder(View itemView) {
            super(itemView);
            spacer = itemView.findViewById(R.id.vew_item_space);
            // The cast holds only while the spacer is the root of its layout, since only the root
            // gets RecyclerView.LayoutParams from the parent on inflation; the height is then
            // forced to the default margin.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) spacer.getLayoutParams();
            layoutParams.height = (int) itemView.getResources().getDimension(R.dimen.margin_default);
            spacer.setLayoutParams(layoutParams);
        }
    }

    private class InfoViewHolder extends RecyclerView.ViewHolder {
        TextView labelText;
        TextView valueText;
        ImageView editIcon;

        InfoViewHolder(View itemView) {
            super(itemView);
            labelText = itemView.findViewById(R.id.txt_info_label);
            valueText = itemView.findViewById(R.id.txt_info_value);
            editIcon = itemView.findViewById(R.id.ic_info_mod);
        }
    }

    private class TaskViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView startTimeText;
        TextView titleText;
        TextView repeatText;
        TextView rewardText;
        TextView detailText;
        ImageView badgeIcon;
        ImageView deleteButton;

        TaskViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.img_task_icon);
            startTimeText = itemView.findViewById(R.id.txt_task_time_range);
            titleText = itemView.findViewById(R.id.txt_task_title);
            badgeIcon = itemView.findViewById(R.id.icon_task_reward);
            rewardText = itemView.findViewById(R.id.txt_task_reward_icon);
            // The delete icon is looked up by the same id the info layout uses for its edit icon,
            // and binding only shows or hides it.
            deleteButton = itemView.findViewById(R.id.ic_info_mod);
            repeatText = itemView.findViewById(R.id.txt_task_repeat);
            detailText = itemView.findViewById(R.id.txt_task_duration);

        }
    }

    private class ActionViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView titleText;

        public ActionViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.txt_plan_action_title);
            // Binding shows this icon for the add-task row and hides it for the abort row.
            iconView = itemView.findViewById(R.id.img_task_icon);
        }
    }

    private class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }
}
