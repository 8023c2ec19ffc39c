/*
 * Adapts plan templates into grid tiles, plus one extra tile beyond the templates. In the system
 * list the extra tile sits last and does nothing when tapped. In the custom list it sits first and
 * opens PlanSetActivity with no plan, so custom templates are shifted by one position. Tapping a
 * template opens PlanSetActivity with a plan: a system tile passes a copy with its icon cleared,
 * and a custom tile passes the listed object after calling reuse on it.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obsalin.watch2.Iflytek.Model.GrowthPlan.TaskGroupInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.CustomView.RoundImageView;

import java.util.List;

public class PlanTemplateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public enum TemplateType {
        System,
        Custom
    }

    /**
     * Covers for custom templates, chosen by template index modulo 5: index 0 gets cover1, index 4
     * cover5, and index 5 cover1 again.
     */
    private static final int[] imageResIds = {
            R.drawable.img_plan_cover1, R.drawable.img_plan_cover2, R.drawable.img_plan_cover3,
            R.drawable.img_plan_cover4, R.drawable.img_plan_cover5};

    private PlanSetCreateNewPlanActivity activity;
    private TemplateType templateType;

    private List<TaskGroupInfo> templates;

    public PlanTemplateAdapter(PlanSetCreateNewPlanActivity activity, List<TaskGroupInfo> templates, TemplateType templateType) {
        this.activity = activity;
        this.templates = templates;
        this.templateType = templateType;
    }

    /**
     * Only swaps the reference; the caller then refreshes with notifyDataSetChanged.
     */
    public void setTemplates(List<TaskGroupInfo> templates) {
        this.templates = templates;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_plan_template, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final ItemViewHolder itemHolder = (ItemViewHolder)holder;
        if (templateType == TemplateType.System) {
            // With a null list the count is 1, so only position 0 exists and it becomes the extra
            // tile. Otherwise the position equal to the size is the last tile. Example: 4
            // templates give 5 items, so positions 0 to 3 bind templates and 4 binds the tile.
            if ((position == 0 && templates == null)
                || position == templates.size()) {
                Glide.with(itemHolder.itemView.getContext())
                        .load(R.drawable.img_plan_cover)
                        .dontAnimate()
                        .into(itemHolder.imageView);
                itemHolder.titleView.setText(R.string.custom);
                // Holders are recycled, so a holder that last showed a template would otherwise
                // keep that template's click action.
                itemHolder.itemView.setOnClickListener(null);
            } else {
                final TaskGroupInfo info = templates.get(position);

                Glide.with(itemHolder.itemView.getContext())
                        .load(info.getIcon())
                        .dontAnimate()
                        .into(itemHolder.imageView);

                itemHolder.titleView.setText(info.getTitle());

                itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The icon is cleared on a copy before the template is passed on, so a
                        // plan made from a system template starts with an empty icon and the
                        // listed template keeps its own.
                        TaskGroupInfo plan = new TaskGroupInfo(info.toJSONObject());
                        plan.setIcon("");

                        Intent intent = new Intent(activity, PlanSetActivity.class);
                        intent.putExtra("INTENT_KEY_TASK_GROUP_INFO", plan);
                        activity.startActivity(intent);
                    }
                });
            }
        }

        if (templateType == TemplateType.Custom) {
            // Position 0 is always the add-new-plan tile, even when the list is null or empty.
            if (position == 0) {
                itemHolder.imageView.setImageResource(R.drawable.img_plan_new);
                itemHolder.titleView.setText(R.string.add_new_plan);

                itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, PlanSetActivity.class);
                        activity.startActivity(intent);
                    }
                });
            } else {
                // Example: position 2 binds template 1 with cover img_plan_cover2.
                final TaskGroupInfo info = templates.get(position - 1);

                int index = position - 1;
                itemHolder.imageView.setImageResource(imageResIds[index % imageResIds.length]);

                itemHolder.titleView.setText(info.getTitle());

                itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // reuse is called on the listed instance itself, not a copy, and that same
                        // instance is passed to PlanSetActivity.
                        info.reuse();

                        // 跳转到计划设置界面
                        Intent intent = new Intent(activity, PlanSetActivity.class);
                        intent.putExtra("INTENT_KEY_TASK_GROUP_INFO", info);
                        activity.startActivity(intent);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count adds one for the system list's last tile or the custom list's first tile. A
        // null list still yields that one tile.
        return templates == null ? 1 : templates.size() + 1; // 多加一个自定义
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private RoundImageView imageView;
        private TextView titleView;

        private ItemViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
            titleView = itemView.findViewById(R.id.title);

            // Set once when the holder is created, so every tile bound to it keeps the rounded
            // corners.
            imageView.setBorderRadius(5);
        }
    }
}
