/*
 * Shows group members in a RecyclerView with a checkbox on each row, and tracks which rows are
 * ticked in two linked structures. checkedStates holds one Boolean per member position.
 * selectedIndexes holds the ticked positions in the order they were ticked. The constructor seeds
 * both structures from the caller's index list. Tapping a row flips its flag, adds or removes its
 * position in selectedIndexes, and rebinds that row. getSelectedMembers sorts the positions first,
 * so members come back in list order rather than tap order.
 */
package com.obsalin.watch2.Iflytek.UI.Chat;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obsalin.watch2.Iflytek.Framework.defaults.DefaultHeadImages;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupMemberInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.CustomView.RoundImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GroupMemberCheckAdapter extends RecyclerView.Adapter<GroupMemberCheckAdapter.CheckableMemberViewHolder> {
    private Context context;
    private List<GroupMemberInfo> members;
    /**
     * Holds one flag per member, in the same order as members, and is filled in the constructor;
     * bindMember reads it to set each checkbox.
     */
    private List<Boolean> checkedStates;
    /**
     * When the caller passes a list, that same list object is stored, so later taps and the sort
     * in getSelectedMembers change the caller's list too.
     */
    private List<Integer> selectedIndexes;

    public GroupMemberCheckAdapter(Context context, List<GroupMemberInfo> members, List<Integer> selectedIndexes) {
        this.context = context;
        this.members = members;
        if (selectedIndexes == null) {
            this.selectedIndexes = new ArrayList<>();
        }
        else {
            this.selectedIndexes = selectedIndexes;
        }

        // Every member starts unticked before the given indexes are applied, so an index below 0
        // or at least members.size() makes set throw IndexOutOfBoundsException.
        this.checkedStates = new ArrayList<>();
        for (GroupMemberInfo member : members) {
            this.checkedStates.add(false);
        }

        // For example, with three members and selectedIndexes [2], checkedStates ends as [false,
        // false, true].
        for (Integer index : this.selectedIndexes) {
            this.checkedStates.set(index, true);
        }
    }

    public class CheckableMemberViewHolder extends RecyclerView.ViewHolder {
        RoundImageView avatarImage;
        ImageView badgeImage;

        TextView nickNameText;
        TextView phoneText;

        CheckBox checkBox;

        public CheckableMemberViewHolder(@NonNull View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns -1 (NO_POSITION) while the row is being removed
                    // or the layout is pending, and the range check ignores the tap in that case.
                    int pos = getAdapterPosition();
                    if (pos >= 0 && pos < getItemCount()) {
                        if (checkedStates.get(pos)) {
                            checkedStates.set(pos, false);

                            // The int i selects the remove(int) overload, which removes by list
                            // slot rather than by value. For example, with [4, 1] and a tap on row
                            // 1, indexOf gives 1 and remove(1) leaves [4].
                            int i = selectedIndexes.indexOf(pos);
                            selectedIndexes.remove(i);
                        } else {
                            checkedStates.set(pos, true);

                            selectedIndexes.add(pos);
                        }

                        // Rebinding the row makes bindMember redraw the checkbox from the flag
                        // that was just changed.
                        notifyItemChanged(pos);
                    }
                }
            });

            this.avatarImage = itemView.findViewById(R.id.avatar_imageview_selectable_member);
            this.badgeImage = itemView.findViewById(R.id.avatar_badge_imageview_selectable_member);
            this.nickNameText = itemView.findViewById(R.id.nickname_textView_selectable_member);
            this.phoneText = itemView.findViewById(R.id.phone_textview_selectable_member);
            this.checkBox = itemView.findViewById(R.id.checkbox_selected_for_leave);
        }
    }

    @NonNull
    @Override
    public CheckableMemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull CheckableMemberViewHolder holder, int position) {
        bindMember(holder, position);
    }

    @Override
    public int getItemCount() {
        return this.members.size();
    }

    public List<GroupMemberInfo> getSelectedMembers() {
        // Sorts the stored list in place. If row 4 was ticked and then row 1, the list becomes [1,
        // 4] and the result holds member 1 before member 4.
        Collections.sort(this.selectedIndexes);

        List<GroupMemberInfo> selectedList = new ArrayList<>();
        for (Integer idx : this.selectedIndexes) {
            selectedList.add(this.members.get(idx));
        }

        return selectedList;
    }

    public CheckableMemberViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return new CheckableMemberViewHolder(LayoutInflater.from(this.context).inflate(R.layout.item_remove_member, parent, false));
    }

    /**
     * Every branch below writes each view, because a recycled holder would otherwise keep values
     * left over from a different member.
     */
    public void bindMember(CheckableMemberViewHolder holder, int position) {
        GroupMemberInfo groupMemberInfo = this.members.get(position);

        // An empty or null URL falls back to the first default avatar. Glide shows the first
        // drawable while loading and the second one if the load fails.
        if(!TextUtils.isEmpty(groupMemberInfo.getHeadImageUrl())) {
            Glide.with(this.context)
                    .load(groupMemberInfo.getHeadImageUrl())
                    .placeholder(R.drawable.default_child_face_man)
                    .error(R.drawable.default_child_face_woman)
                    .into(holder.avatarImage);
        } else {
            Glide.with(this.context)
                    .load(DefaultHeadImages.childFaceUrls[0])
                    .placeholder(R.drawable.default_child_face_man)
                    .error(R.drawable.default_child_face_woman)
                    .into(holder.avatarImage);
        }

        // Only members of type 1 get the badge. All other members have it cleared, so a recycled
        // row does not keep a badge it should not show.
        if (groupMemberInfo.getType() == 1) {
            holder.badgeImage.setImageResource(R.drawable.rongtuan_status);
        } else {
            holder.badgeImage.setImageDrawable(null);
        }

        if (!TextUtils.isEmpty(groupMemberInfo.getNickName())) {
            holder.nickNameText.setText(groupMemberInfo.getNickName());
        } else {
            holder.nickNameText.setText("");
        }

        if (!TextUtils.isEmpty(groupMemberInfo.getPhone())) {
            holder.phoneText.setText(groupMemberInfo.getPhone());
        } else {
            holder.phoneText.setText("");
        }

        holder.checkBox.setChecked(this.checkedStates.get(position));

        // The first row gets a px20 top margin. Every other row is reset to 0, because a view
        // recycled from position 0 would otherwise keep the gap.
        if (position == 0) {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams)holder.itemView.getLayoutParams();
            layoutParams.setMargins(0, this.context.getResources().getDimensionPixelOffset(R.dimen.px20), 0, 0);
            holder.itemView.setLayoutParams(layoutParams);
        } else {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams)holder.itemView.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            holder.itemView.setLayoutParams(layoutParams);
        }
    }
}
