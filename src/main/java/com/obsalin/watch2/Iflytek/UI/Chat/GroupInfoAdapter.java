package com.obsalin.watch2.Iflytek.UI.Chat;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupInfo;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupMemberInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;

import java.util.List;

/**
 * Shows one row per group, with a composite avatar chosen by member count: one, two, three, or
 * four or more members.
 */
public class GroupInfoAdapter extends RecyclerView.Adapter<GroupInfoAdapter.GroupInfoViewHolder> {
    private Context context;
    private List<GroupInfo> groupList;

    private int layoutResId;
    private int selectedPosition = -1;
    private OnItemClickListener itemClickListener;

    public class GroupInfoViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout oneMemberLayout;
        RelativeLayout twoMemberLayout;
        RelativeLayout threeMemberLayout;
        RelativeLayout fourMemberLayout;

        ImageView singleAvatar;
        ImageView twoAvatarLeft;
        ImageView twoAvatarRight;
        ImageView threeAvatarFirst;
        ImageView threeAvatarSecond;
        ImageView threeAvatarThird;
        ImageView fourAvatarFirst;
        ImageView fourAvatarSecond;
        ImageView fourAvatarThird;
        ImageView fourAvatarFourth;

        ImageView unreadBadge;

        TextView groupNameText;
        TextView creatorText;

        public GroupInfoViewHolder(@NonNull final View itemView) {
            super(itemView);
            this.oneMemberLayout = itemView.findViewById(R.id.avatarlayout0);
            this.twoMemberLayout = itemView.findViewById(R.id.avatarlayout1);
            this.threeMemberLayout = itemView.findViewById(R.id.avatarlayout2);
            this.fourMemberLayout = itemView.findViewById(R.id.avatarlayout3);

            this.singleAvatar = itemView.findViewById(R.id.iv_avatar_gallery);
            this.twoAvatarLeft = itemView.findViewById(R.id.iv_avatar_gallery1);
            this.twoAvatarRight = itemView.findViewById(R.id.iv_avatar_gallery2);
            this.threeAvatarFirst = itemView.findViewById(R.id.iv_avatar_gallery3);
            this.threeAvatarSecond = itemView.findViewById(R.id.iv_avatar_gallery5);
            this.threeAvatarThird = itemView.findViewById(R.id.iv_avatar_gallery4);

            this.fourAvatarFirst = itemView.findViewById(R.id.iv_avatar_gallery19);
            this.fourAvatarSecond = itemView.findViewById(R.id.iv_avatar_gallery11);
            this.fourAvatarThird = itemView.findViewById(R.id.iv_avatar_gallery20);
            this.fourAvatarFourth = itemView.findViewById(R.id.iv_avatar_gallery18);

            this.unreadBadge = itemView.findViewById(R.id.rongtuan_unread_poi);
            this.groupNameText = itemView.findViewById(R.id.rongtuan_name);
            this.creatorText = itemView.findViewById(R.id.rongtuan_creator_name);

            // The listener is checked only once, when the holder is created.
            // setOnItemClickListener therefore has to be called before the RecyclerView creates
            // rows, and holders created earlier get no click handler.
            if(itemClickListener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition returns NO_POSITION while the item is being removed
                        // or the data changed without a layout pass yet, so clicks in that window
                        // are dropped.
                        if (getAdapterPosition() != RecyclerView.NO_POSITION) {

                            itemClickListener.onItemClick(v, getAdapterPosition());
                        }
                    }
                });
            }
        }
    }

    /**
     * groupList is stored by reference, not copied. Later changes to it show only after the caller
     * notifies the adapter.
     */
    public GroupInfoAdapter(Context context, List<GroupInfo> groupList, int layoutResId) {
        this.context = context;
        this.groupList = groupList;
        this.layoutResId = layoutResId;
    }

    @NonNull
    @Override
    public GroupInfoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull GroupInfoViewHolder holder, int position) {
        bindGroupInfo(holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list shows as an empty list rather than throwing.
        return groupList == null ? 0 : groupList.size();
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * This only swaps the reference. The caller must call notifyDataSetChanged, or a narrower
     * notify, for the RecyclerView to rebind.
     */
    public void setGroupList(List<GroupInfo> groupList) {
        this.groupList = groupList;
    }

    public GroupInfoViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return new GroupInfoViewHolder(LayoutInflater.from(this.context).inflate(this.layoutResId, parent, false));
    }

    public void bindGroupInfo(GroupInfoViewHolder holder, int position) {
        // The order of getGroupMemberInfoList decides which avatar slot each member fills.
        final GroupInfo groupInfo = this.groupList.get(position);

        // Each branch sets the visibility of all four layouts, because a recycled row may still
        // show the layout of the group it displayed before.
        if(groupInfo.getGroupMemberInfoList().size() == 1) {
            holder.oneMemberLayout.setVisibility(View.VISIBLE); holder.twoMemberLayout.setVisibility(View.GONE);
            holder.threeMemberLayout.setVisibility(View.GONE); holder.fourMemberLayout.setVisibility(View.GONE);

            Glide.with(this.context)
                    .load(groupInfo.getGroupMemberInfoList().get(0).getHeadImageUrl())
                    .placeholder(R.drawable.default_child_face_man).error(R.drawable.default_child_face_man)
                    .into(holder.singleAvatar);
        } else if(groupInfo.getGroupMemberInfoList().size() == 2) {
            // Whether the one- or two-avatar layout is shown is decided below, so only the three-
            // and four-member layouts are hidden here.
            holder.threeMemberLayout.setVisibility(View.GONE); holder.fourMemberLayout.setVisibility(View.GONE);

            // for type 2, if the current user is one of the two members, only the other member's avatar is shown
            if(groupInfo.getType() == 2) {
                // The member id is compared with equals against the logged-in user's id from
                // AppManager, so getId must be non-null.
                if(groupInfo.getGroupMemberInfoList().get(0).getId().equals(AppManager.getInstance().getUserModel().getUser().getId())) {
                    holder.oneMemberLayout.setVisibility(View.VISIBLE); holder.twoMemberLayout.setVisibility(View.GONE);
                    Glide.with(this.context)
                            .load(groupInfo.getGroupMemberInfoList().get(1).getHeadImageUrl())
                            .placeholder(R.drawable.default_child_face_man).error(R.drawable.default_child_face_man)
                            .into(holder.singleAvatar);
                } else if(groupInfo.getGroupMemberInfoList().get(1).getId().equals(AppManager.getInstance().getUserModel().getUser().getId())) {
                    holder.oneMemberLayout.setVisibility(View.VISIBLE); holder.twoMemberLayout.setVisibility(View.GONE);
                    Glide.with(this.context)
                            .load(groupInfo.getGroupMemberInfoList().get(0).getHeadImageUrl())
                            .placeholder(R.drawable.default_child_face_man).error(R.drawable.default_child_face_man)
                            .into(holder.singleAvatar);
                } else {
                    // Neither member is the current user, so both avatars are shown side by side,
                    // as for a group that is not type 2.
                    holder.oneMemberLayout.setVisibility(View.GONE); holder.twoMemberLayout.setVisibility(View.VISIBLE);
                    Glide.with(this.context)
                            .load(groupInfo.getGroupMemberInfoList().get(0).getHeadImageUrl())
                            .placeholder(R.drawable.default_child_face_man).error(R.drawable.default_child_face_man)
                            .into(holder.twoAvatarLeft);
                    Glide.with(this.context)
                            .load(groupInfo.getGroupMemberInfoList().get(1).getHeadImageUrl())
                            .placeholder(R.drawable.default_child_face_man).error(R.drawable.default_child_face_man)
                            .into(holder.twoAvatarRight);
                }
            } else {
                holder.oneMemberLayout.setVisibility(View.GONE); holder.twoMemberLayout.setVisibility(View.VISIBLE);
                Glide.with(this.context)
                        .load(groupInfo.getGroupMemberInfoList().get(0).getHeadImageUrl())
                        .placeholder(R.drawable.default_child_face_man).error(R.drawable.default_child_face_man)
                        .into(holder.twoAvatarLeft);
                Glide.with(this.context)
                        .load(groupInfo.getGroupMemberInfoList().get(1).getHeadImageUrl())
                        .placeholder(R.drawable.default_child_face_man).error(R.drawable.default_child_face_man)
                        .into(holder.twoAvatarRight);
            }
        } else if(groupInfo.getGroupMemberInfoList().size() == 3) {
            holder.oneMemberLayout.setVisibility(View.GONE); holder.twoMemberLayout.setVisibility(View.GONE);
            holder.threeMemberLayout.setVisibility(View.VISIBLE); holder.fourMemberLayout.setVisibility(View.GONE);

            Glide.with(this.context)
                    .load(groupInfo.getGroupMemberInfoList().get(0).getHeadImageUrl())
                    .placeholder(R.drawable.default_child_face_man).error(R.drawable.default_child_face_man)
                    .into(holder.threeAvatarFirst);
            Glide.with(this.context)
                    .load(groupInfo.getGroupMemberInfoList().get(1).getHeadImageUrl())
                    .placeholder(R.drawable.default_child_face_man).error(R.drawable.default_child_face_man)
                    .into(holder.threeAvatarSecond);
            Glide.with(this.context)
                    .load(groupInfo.getGroupMemberInfoList().get(2).getHeadImageUrl())
                    .placeholder(R.drawable.default_child_face_man).error(R.drawable.default_child_face_man)
                    .into(holder.threeAvatarThird);
        } else if(groupInfo.getGroupMemberInfoList().size() >= 4) {
            // Groups larger than four show only the first four members. For example, seven members
            // fill the slots with indexes 0 to 3.
            holder.oneMemberLayout.setVisibility(View.GONE); holder.twoMemberLayout.setVisibility(View.GONE);
            holder.threeMemberLayout.setVisibility(View.GONE); holder.fourMemberLayout.setVisibility(View.VISIBLE);

            Glide.with(this.context)
                    .load(groupInfo.getGroupMemberInfoList().get(0).getHeadImageUrl())
                    .placeholder(R.drawable.default_child_face_man).error(R.drawable.default_child_face_man)
                    .into(holder.fourAvatarFirst);
            Glide.with(this.context)
                    .load(groupInfo.getGroupMemberInfoList().get(1).getHeadImageUrl())
                    .placeholder(R.drawable.default_child_face_man).error(R.drawable.default_child_face_man)
                    .into(holder.fourAvatarSecond);
            Glide.with(this.context)
                    .load(groupInfo.getGroupMemberInfoList().get(2).getHeadImageUrl())
                    .placeholder(R.drawable.default_child_face_man).error(R.drawable.default_child_face_man)
                    .into(holder.fourAvatarThird);
            Glide.with(this.context)
                    .load(groupInfo.getGroupMemberInfoList().get(3).getHeadImageUrl())
                    .placeholder(R.drawable.default_child_face_man).error(R.drawable.default_child_face_man)
                    .into(holder.fourAvatarFourth);
        }

        // A null or empty group name falls back to the watch name, because TextUtils.isEmpty
        // treats null as empty.
        if(! TextUtils.isEmpty(groupInfo.getName())) {
            holder.groupNameText.setText(groupInfo.getName());
        } else {
            holder.groupNameText.setText(groupInfo.getWatchName());
        }

        // Type 1 groups always show the localized system string as creator, whatever getCreator
        // holds. creatorID is a format string taking one argument.
        if(groupInfo.getType() == 1) {
            String creatorString = String.format(this.context.getString(R.string.creatorID),
                    this.context.getString(R.string.system_string));
            holder.creatorText.setText(creatorString);
        } else {
            // The check is on getCreator, but the text comes from getCreatorName. When getCreator
            // is empty, creatorText keeps whatever it already showed.
            if(! TextUtils.isEmpty(groupInfo.getCreator())) {
                String creatorString = String.format(this.context.getString(R.string.creatorID),
                        groupInfo.getCreatorName());

                holder.creatorText.setText(creatorString);
            }
        }

        // INVISIBLE rather than GONE keeps the badge's space in the layout when there is nothing
        // unread.
        if(AppManager.getInstance().getSharedListModel().getUnreadCount(groupInfo.getId()) > 0) {
            holder.unreadBadge.setVisibility(View.VISIBLE);
        } else {
            holder.unreadBadge.setVisibility(View.INVISIBLE);
        }
    }
}
