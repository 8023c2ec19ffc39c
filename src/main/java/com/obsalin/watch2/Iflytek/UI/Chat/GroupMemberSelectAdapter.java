/*
 * Shows group members in a RecyclerView with a checkbox on each row, keeping the selection only as
 * one Boolean flag per position. Members arrive through setMembers, which replaces the list and
 * resets every flag to unticked. Tapping a row flips its flag and rebinds that row.
 * getSelectedMembers walks the members in list order and returns the ticked ones. Until setMembers
 * is called, getItemCount reports zero.
 */
package com.obsalin.watch2.Iflytek.UI.Chat;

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
import java.util.List;

public class GroupMemberSelectAdapter extends RecyclerView.Adapter<GroupMemberSelectAdapter.SelectableMemberViewHolder> {
    private List<GroupMemberInfo> members;
    /**
     * Holds one flag per member, kept the same length as members by setMembers. It starts empty,
     * which matches the zero item count before any members are set.
     */
    private List<Boolean> checkedStates = new ArrayList<>();

    public GroupMemberSelectAdapter() {}

    @NonNull
    @Override
    public SelectableMemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull SelectableMemberViewHolder holder, int position) {
        bindMember(holder, position);
    }

    @Override
    public int getItemCount() {
        // The null check allows the list to be attached to a RecyclerView before setMembers has
        // supplied data.
        return this.members == null ? 0 : this.members.size();
    }

    /**
     * Expects setMembers to have run first, because members is read here without a null check. For
     * example, with flags [true, false, true], this returns members 0 and 2.
     */
    public List<GroupMemberInfo> getSelectedMembers() {
        List<GroupMemberInfo> resultList = new ArrayList<>();

        for (int i = 0; i < this.members.size(); i++) {
            if (this.checkedStates.get(i)) {
                resultList.add(this.members.get(i));
            }
        }

        return resultList;
    }

    /**
     * Any ticks from the previous list are discarded. For example, three members give [false,
     * false, false]. Rows redraw only once the adapter is notified, and this method does not do
     * that.
     */
    public void setMembers(List<GroupMemberInfo> memberList) {
        this.members = memberList;

        this.checkedStates.clear();
        for(int i = 0; i < memberList.size(); ++i) {
            this.checkedStates.add(false);
        }
    }

    public GroupMemberSelectAdapter.SelectableMemberViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Uses the parent's Context because this adapter keeps no Context of its own.
        return new GroupMemberSelectAdapter.SelectableMemberViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_group_member, parent, false));
    }

    public void bindMember(GroupMemberSelectAdapter.SelectableMemberViewHolder holder, int position) {
        GroupMemberInfo groupMemberInfo = this.members.get(position);

        // An empty or null URL falls back to the first default avatar. Glide shows the first
        // drawable while loading and the second one if the load fails.
        if(!TextUtils.isEmpty(groupMemberInfo.getHeadImageUrl())) {
            Glide.with(holder.itemView.getContext())
                    .load(groupMemberInfo.getHeadImageUrl())
                    .placeholder(R.drawable.default_child_face_man)
                    .error(R.drawable.default_child_face_woman)
                    .into(holder.avatarImage);
        } else {
            Glide.with(holder.itemView.getContext())
                    .load(DefaultHeadImages.childFaceUrls[0])
                    .placeholder(R.drawable.default_child_face_man)
                    .error(R.drawable.default_child_face_woman)
                    .into(holder.avatarImage);
        }

        // Both branches set the badge so a recycled holder never keeps the badge from a previous
        // member.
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

        // Sets the checkbox from the stored flag rather than from the view, because holders are
        // reused across positions.
        holder.checkBox.setChecked(this.checkedStates.get(position));
    }

    public class SelectableMemberViewHolder extends RecyclerView.ViewHolder {
        RoundImageView avatarImage;
        ImageView badgeImage;

        TextView nickNameText;
        TextView phoneText;

        CheckBox checkBox;

        public SelectableMemberViewHolder(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A position of -1 (NO_POSITION) or one beyond the current list is ignored, so
                    // a tap on a row that is being removed changes no flag.
                    int pos = getAdapterPosition();
                    if (pos >= 0 && pos < getItemCount()) {
                        if (checkedStates.get(pos)) {
                            checkedStates.set(pos, false);
                        } else {
                            checkedStates.set(pos, true);
                        }

                        // Rebinding the row makes bindMember redraw the checkbox from the flag
                        // that was just flipped.
                        notifyItemChanged(pos);
                    }
                }
            });

            this.avatarImage = itemView.findViewById(R.id.avatar_image_View);
            this.badgeImage = itemView.findViewById(R.id.avatar_badge_image);
            this.nickNameText = itemView.findViewById(R.id.nickname_text_View);
            this.phoneText = itemView.findViewById(R.id.phone_text_view);
            this.checkBox = itemView.findViewById(R.id.checkbox_selected);
        }
    }
}
