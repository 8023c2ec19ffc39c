/*
 * Shows task groups as cards in a RecyclerView and opens PlanSetActivity for the tapped group.
 * onCreateViewHolder inflates item_plan into a TaskGroupViewHolder, which looks up the card's
 * views once. onBindViewHolder then fills those views from the TaskGroupInfo at that position. The
 * host activity, the list and the mode are held from construction, and the mode decides which flag
 * the opened screen receives.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obsalin.watch2.R;
import com.obsalin.watch2.Iflytek.Model.GrowthPlan.TaskGroupInfo;
import com.obsalin.watch2.Iflytek.UI.CustomView.CircleArcProgressView;

import java.util.List;

public class TaskGroupAdapter extends RecyclerView.Adapter {

    private AllPlanActivity activity;
    private List<TaskGroupInfo> taskGroups;
    /**
     * Set by the creator and read only in the click handler, where 0 and 1 each map to a plan-set
     * flag and any other value sends no flag.
     */
    private int mode;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return TaskGroupAdapter.this.createTaskGroupViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TaskGroupAdapter.this.bindTaskGroup((TaskGroupViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return taskGroups.size();
    }

    /**
     * Only swaps the reference and notifies nothing, so the caller must call notifyDataSetChanged
     * or a finer notify before the list redraws with the new groups.
     */
    public void setTaskGroups(List<TaskGroupInfo> taskGroups) {
        this.taskGroups = taskGroups;
    }

    public TaskGroupAdapter(@NonNull AllPlanActivity activity, @NonNull List<TaskGroupInfo> taskGroups, int mode) {

        this.activity = activity;
        this.taskGroups = taskGroups;
        this.mode = mode;
    }

    public TaskGroupViewHolder createTaskGroupViewHolder(ViewGroup parent, int viewType) {
        return new TaskGroupViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_plan, parent, false));
    }

    /**
     * Fills one card from the group at position; the cover, every text and a new click listener
     * are overwritten on each bind, so a recycled holder keeps nothing from its earlier group.
     */
    public void bindTaskGroup(TaskGroupViewHolder holder, int position) {
        final TaskGroupInfo info = taskGroups.get(position);

        Glide.with(holder.itemView.getContext())
                .load(info.getIcon())
                .placeholder(R.drawable.manage_plan_defalt).into(holder.coverImage);

        holder.titleText.setText(info.getTitle());

        // Dashes in both dates become dots, and the two dates are then joined by a single dash, so
        // the range's separator stays distinct from the dates' own.
        holder.dateText.setText(info.getBeginDate().replace("-", ".") + "-" + info.getEndDate().replace("-", "."));
        // x_score is a format string resource that receives the total score as its argument.
        holder.scoreText.setText(String.format(holder.itemView.getContext().getString(R.string.x_score), info.getTotalScore()));
        // The arc gets the same completed and total counts that the two texts below show as
        // numbers.
        holder.progressView.updateProgress(info.getCompleteCount(), info.getTotalCount());
        holder.completedCountText.setText(String.valueOf(info.getCompleteCount()));
        holder.totalCountText.setText(String.valueOf(info.getTotalCount()));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, PlanSetActivity.class);
                // info is final, so the listener sends the group of this binding under
                // INTENT_KEY_TASK_GROUP_INFO.
                intent.putExtra("INTENT_KEY_TASK_GROUP_INFO", info);
                // mode 0 sends flag 1 and mode 1 sends flag 2; for any other mode the extra is
                // absent.
                if (mode == 0)
                    intent.putExtra("INTENT_KEY_PLAN_SET_FLAG", 1);
                else if (mode == 1)
                    intent.putExtra("INTENT_KEY_PLAN_SET_FLAG", 2);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Holds the card's views, found once when the item is inflated so that each bind only sets
     * values.
     */
    public class TaskGroupViewHolder extends RecyclerView.ViewHolder {
        ImageView coverImage;
        TextView titleText;
        TextView dateText;
        TextView scoreText;
        CircleArcProgressView progressView;
        TextView completedCountText;
        TextView totalCountText;

        TaskGroupViewHolder(View itemView) {
            super(itemView);
            this.coverImage = itemView.findViewById(R.id.b_cover_image);
            this.titleText = itemView.findViewById(R.id.b_title);
            this.dateText = itemView.findViewById(R.id.b_date);
            this.scoreText = itemView.findViewById(R.id.b_reward);
            this.progressView = itemView.findViewById(R.id.b_progress);
            this.completedCountText = itemView.findViewById(R.id.b_completed_task);
            this.totalCountText = itemView.findViewById(R.id.b_all_task);
        }
    }
}
