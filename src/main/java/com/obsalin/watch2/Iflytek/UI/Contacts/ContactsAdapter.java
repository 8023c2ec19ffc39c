/*
 * Binds a list of ContactsInfo entries to rows of the listitem_contact layout in a RecyclerView.
 * The caller supplies the list with setContacts and the creator's user id with setAdminUserId, and
 * the constructor fixes whether guard tags may appear. onBindViewHolder reads those values, the
 * signed-in user and the watch skin settings from AppManager. Row clicks go to the listener from
 * setOnItemClickListener, which can look up the entry with getContact. Neither setter refreshes
 * the list, so the caller has to notify the adapter after changing data.
 */
package com.obsalin.watch2.Iflytek.UI.Contacts;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Contacts.ContactsInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.CustomView.RoundImageView;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;

import java.util.List;

public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactsViewHolder> {
    /**
     * Read when a click happens rather than captured when the holder is built, so a listener set
     * or replaced later still gets clicks from rows that already exist.
     */
    private OnItemClickListener itemClickListener;
    /**
     * Compared with each type 1 contact's user id to tell the creator apart from other managers;
     * when it is null or empty, every type 1 contact shows as manager.
     */
    private String adminUserId;
    private boolean showGuardTag;
    /**
     * Held by reference, not copied; getItemCount and onBindViewHolder read it directly, so
     * changes to the caller's list appear only after the adapter is notified.
     */
    private List<ContactsInfo> contacts;

    // 设置listener后，将监听子view的点击事件
    protected class ContactsViewHolder extends RecyclerView.ViewHolder {
        RoundImageView avatar;
        TextView nameView;
        TextView phoneView;
        TextView phone2View;
        TextView typeView;
        TextView guardView;
        TextView myTagView;

        /**
         * Looks up each child view once per inflated row so binding never searches the view tree
         * again; the click handler passes getAdapterPosition, which is RecyclerView.NO_POSITION
         * while the row has no current adapter position.
         */
        public ContactsViewHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.avatar);
            nameView = view.findViewById(R.id.name);
            phoneView = view.findViewById(R.id.phone);
            phone2View = view.findViewById(R.id.phone2);
            typeView = view.findViewById(R.id.type);
            guardView = view.findViewById(R.id.guard_tips);
            myTagView = view.findViewById(R.id.my_tag);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(v, getAdapterPosition());
                    }
                }
            });
        }
    }

    /**
     * Fixed for the adapter's life; when false, the guard tag stays hidden whatever permissions a
     * contact has.
     */
    public ContactsAdapter(boolean showGuardTag) {
        this.showGuardTag = showGuardTag;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setContacts(List<ContactsInfo> contacts) {
        this.contacts = contacts;
    }

    public void setAdminUserId(String adminUserId) {
        this.adminUserId = adminUserId;
    }

    /**
     * Returns null for a null or empty list; otherwise the index goes straight to List.get, so a
     * position outside 0..size-1 throws.
     */
    public ContactsInfo getContact(int position) {
        if (contacts == null || contacts.isEmpty()) {
            return null;
        }
        return contacts.get(position);
    }

    @Override
    @NonNull
    public ContactsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false so RecyclerView adds the row itself, while the parent
        // still supplies the layout params that onBindViewHolder later casts to
        // RecyclerView.LayoutParams.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_contact, parent, false);
        return new ContactsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ContactsViewHolder holder, int position) {
        // Every view is set or hidden on every bind because holders are recycled and would
        // otherwise keep another contact's text, tags or margins.
        ContactsInfo contact = contacts.get(position);
        // Cancels any load still pending for this view and shows the default head image first, so
        // a recycled row never gets the previous contact's avatar; a contact without a URL keeps
        // the default.
        Glide.clear(holder.avatar);
        holder.avatar.setImageResource(R.drawable.home_login_info);
        if (!TextUtils.isEmpty(contact.getHeadImageUrl())) {
            Glide.with(holder.itemView.getContext())
                    .load(contact.getHeadImageUrl())
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)//缓存的是原始图片，而不是转换之后的图片
                    .placeholder(R.drawable.home_login_info)
                    .into(holder.avatar);
        }

        // 昵称
        if (contact.getName() != null) {
            holder.nameView.setText(contact.getName());
        } else {
            holder.nameView.setText("");
        }
        // 电话号码，包含手表短号
        String phoneShow = contact.getPhone() + " " + holder.itemView.getContext().getString(R.string.short_number_watch) + ":";
        if (!TextUtils.isEmpty(contact.getShortNumber())) {
            phoneShow += contact.getShortNumber();
        } else {
            phoneShow += holder.itemView.getContext().getString(R.string.set_null);
        }
        holder.phoneView.setText(phoneShow);
        // The second number line is shown only when getPhone2 is non-empty; otherwise it is
        // cleared and set to GONE so it takes no space.
        if (!TextUtils.isEmpty(contact.getPhone2())) {
            String phone2Show = contact.getPhone2() + " " + holder.itemView.getContext().getString(R.string.short_number_watch) + ":";
            if (!TextUtils.isEmpty(contact.getShortNumber2())) {
                phone2Show += contact.getShortNumber2();
            } else {
                phone2Show += holder.itemView.getContext().getString(R.string.set_null);
            }
            holder.phone2View.setText(phone2Show);
            holder.phone2View.setVisibility(View.VISIBLE);
        } else {
            holder.phone2View.setText("");
            holder.phone2View.setVisibility(View.GONE);
        }
        // 成员关系标签
        switch (contact.getContactsType()) {
            case 1:
                // Type 1 splits on adminUserId: the matching user gets the creater text and any
                // other type 1 contact gets manager; type 2 shows watcher, and any other value
                // hides the label.
                if (!TextUtils.isEmpty(adminUserId) && adminUserId.equals(contact.getUserId())) {
                    holder.typeView.setText(R.string.creater);
                } else {
                    holder.typeView.setText(R.string.manager);
                }
                holder.typeView.setVisibility(View.VISIBLE);
                break;
            case 2:
                holder.typeView.setText(R.string.watcher);
                holder.typeView.setVisibility(View.VISIBLE);
                break;
            default:
                holder.typeView.setVisibility(View.GONE);
                break;
        }
        // 守护标签
        if (showGuardTag) {
            // Shown if the contact has the emergency or monitor permission, or has a remote shoot,
            // remote record or auto-answer setting that the current watch skin also enables; an
            // auto-answer time of 0 counts, and only negative values do not.
            if (contact.isHaveAuthorityEmergency()
                    || contact.isHaveAuthorityMonitor()
                    || (AppManager.getInstance().getWatchSkinModel().isShowRemoteCamera(holder.itemView.getContext()) && contact.isHaveAuthorityRemoteShoot())
                    || (AppManager.getInstance().getWatchSkinModel().isShowRemoteRecord(holder.itemView.getContext()) && contact.isHaveAuthorityRemoteRecord())
                    || (AppManager.getInstance().getWatchSkinModel().isShowAutoAnswerPersonally(holder.itemView.getContext()) && contact.getAutoAnswerTime() >= 0)) {
                holder.guardView.setVisibility(View.VISIBLE);
            } else {
                holder.guardView.setVisibility(View.GONE);
            }
        } else {
            holder.guardView.setVisibility(View.GONE);
        }
        // “我的”标签
        if (!TextUtils.isEmpty(contact.getUserId())
                && contact.getUserId().equals(AppManager.getInstance()
                .getUserModel().getUser().getId())) {
            // Only the row whose user id equals the signed-in user's id gets this tag; a contact
            // with no user id never does.
            holder.myTagView.setVisibility(View.VISIBLE);
        } else {
            holder.myTagView.setVisibility(View.GONE);
        }

        // Only the first row gets the padding_top top margin; other rows reset all margins to 0 so
        // that a holder reused from position 0 loses the extra space.
        if (position == 0) {
            RecyclerView.LayoutParams params =
                    (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            params.setMargins(0,
                    holder.itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.padding_top),
                    0, 0);
            holder.itemView.setLayoutParams(params);
        } else {
            RecyclerView.LayoutParams params =
                    (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            holder.itemView.setLayoutParams(params);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before setContacts is
        // called.
        return contacts == null ? 0 : contacts.size();
    }


}
