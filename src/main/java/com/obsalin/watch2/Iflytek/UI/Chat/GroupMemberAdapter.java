/*
 * Supplies the rows of a group member list. Real members show an avatar through Glide, a name and
 * an action icon. Members of type -1 and -2 are placeholder rows that draw the add and delete
 * entries. setMembers replaces the data and appends those placeholder rows when the current user
 * created the group. The constructor copies the list without adding them. Clicks are reported by
 * adapter position through the OnItemClickListener.
 */
package com.obsalin.watch2.Iflytek.UI.Chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.defaults.DefaultHeadImages;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupInfo;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupMemberInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.CustomView.RoundImageView;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberAdapter extends RecyclerView.Adapter<GroupMemberAdapter.MemberViewHolder>{

    private Context context;
    private List<GroupMemberInfo> members;
    private OnItemClickListener itemClickListener;
    private GroupInfo groupInfo;

    private int selectedIndex = -1;

    public  GroupMemberAdapter(Context context, List<GroupMemberInfo> list, GroupInfo groupInfo) {
        this.context = context;
        // A copy, so later changes to the caller's list do not change the rows until setMembers is
        // called.
        this.members = new ArrayList<>(list);
        this.groupInfo = groupInfo;
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MemberViewHolder(LayoutInflater.from(context).inflate(R.layout.item_group_member, parent, false));
    }

    @Override
    public void onBindViewHolder(MemberViewHolder holder, int position) {
        GroupMemberInfo member = members.get(position);
        if (member.getType() == -1) {
            // Clearing Glide first stops a load still running for a recycled holder from later
            // replacing the add or delete icon.
            Glide.clear(holder.avatar);
            holder.avatar.setImageResource(R.drawable.group_add_member);
            holder.actionIcon.setVisibility(View.GONE);
            holder.nameText.setText(context.getString(R.string.add));
        } else if (member.getType() == -2) {
            Glide.clear(holder.avatar);
            holder.avatar.setImageResource(R.drawable.group_del_member);
            holder.actionIcon.setVisibility(View.GONE);
            holder.nameText.setText(context.getString(R.string.title_group_member_delete));
        } else {
            if (!TextUtils.isEmpty(member.getHeadImageUrl())) {
                Glide.with(context)
                     .load(member.getHeadImageUrl())
                     .placeholder(R.drawable.head_image_placeholder)
                     .error(R.drawable.head_image_error)
                     .into(holder.avatar);
            } else {
                // A member without a head image URL gets the first default head image.
                Glide.with(context)
                     .load(DefaultHeadImages.HEAD_IMAGE_URLS[0])
                     .placeholder(R.drawable.head_image_placeholder)
                     .error(R.drawable.head_image_error)
                     .into(holder.avatar);
            }
            holder.actionIcon.setVisibility(View.VISIBLE);
            // The action icon stays visible for type 0 but has no image, so the row keeps its
            // layout.
            if (member.getType() == 0) {
                holder.actionIcon.setImageDrawable(null);
            } else {
                holder.actionIcon.setImageResource(R.drawable.emergency_member_icon);
            }
            // An empty nickname clears the name text.
            if (!TextUtils.isEmpty(member.getNickName())) {
                holder.nameText.setText(member.getNickName());
            } else {
                holder.nameText.setText("");
            }
        }
    }

    @Override
    public int getItemCount() {
        return members == null ? 0 : members.size();
    }

    public GroupMemberInfo getMember(int pos) {
        if (members != null && !members.isEmpty()) {
            // Returns null only when the list is empty; a position out of range still throws.
            return members.get(pos);
        }
        return null;
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public class MemberViewHolder extends RecyclerView.ViewHolder {

        RoundImageView avatar;
        ImageView actionIcon;
        TextView nameText;

        public MemberViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avtar);
            actionIcon = itemView.findViewById(R.id.iv_action);
            nameText = itemView.findViewById(R.id.tv_name);
            // The listener is read once when the holder is created, so it must be set before the
            // first holder is built, or those rows never report clicks.
            if (itemClickListener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition can be RecyclerView.NO_POSITION (-1) if the row is
                        // being removed, so the listener must check the position.
                        itemClickListener.onItemClick(v, getAdapterPosition());
                    }
                });
            }
        }
    }

    /**
     * Does not notify the adapter; the caller must call notifyDataSetChanged afterwards. For a
     * creator of a type 0 group with 3 members, the list becomes 3 members plus an add row and a
     * delete row, 5 in all. With 1 member it gets only the add row. A type 1 group gets only a
     * delete row, and only when it has members. Any other type, or a user who is not the creator,
     * gets no extra rows.
     */
    public void setMembers(List<GroupMemberInfo> newMembers) {
        members = new ArrayList<>(newMembers);
        String userId = AppManager.getInstance().getUserModel().getUser().getId();
        if (groupInfo.getCreator().equals(userId)) {
            int count = members.size();
            switch (groupInfo.getType()) {
                case 1:
                    if (count > 0) {
                        GroupMemberInfo m1 = new GroupMemberInfo();
                        m1.setType(-2);
                        members.add(m1);
                    }
                    break;
                case 0:
                    GroupMemberInfo m1 = new GroupMemberInfo();
                    m1.setType(-1);
                    members.add(m1);
                    if (count > 1) {
                        m1 = new GroupMemberInfo();
                        m1.setType(-2);
                        members.add(m1);
                    }
                    break;
            }
        }
    }
}
