/*
 * Lets the user reorder a watch's contacts by dragging and sends the new order to the server.
 * onCreate loads the cached contacts for the current watch, sorts them by orderNum and snapshots
 * that order in initialContacts. Drags reorder the live contacts list through the ItemTouchHelper
 * callback, and SortAdapter renders that list. Leaving by the save button or by back calls
 * isOrderChanged, and when the order differs the user is asked before saveContactOrder runs. That
 * request's step shows progress and closes the screen with RESULT_OK on result code 10000.
 */
package com.obsalin.watch2.Iflytek.UI.Contacts;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Contacts.ContactsInfo;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.CustomView.RoundImageView;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactsSortActivity extends BaseActivity {
    /**
     * Read from the intent extra; matched against each type 1 contact's user id to choose the
     * creator label over the manager label.
     */
    private String adminUserId;
    /**
     * When false, no row shows the guard tag; when true, the tag depends only on the contact's own
     * settings, without the watch skin checks that ContactsAdapter applies.
     */
    private boolean showGuardTag;
    /**
     * The order shown on screen; onMove reorders it in place, and saveContactOrder writes each
     * index into orderNum before sending it.
     */
    private List<ContactsInfo> contacts;
    private List<ContactsInfo> initialContacts = new ArrayList<>();
    private SortAdapter adapter;
    /**
     * Holds whatever LoadingDialogHelper.showLoading returned, so dismissLoading gets that dialog
     * when the request finishes.
     */
    private LoadingDialog loadingDialog;

    /**
     * Renders contacts with the same row layout and bindings as ContactsAdapter, but with a drag
     * icon and without click handling or the first-row margin.
     */
    private class SortAdapter extends RecyclerView.Adapter<SortAdapter.SortViewHolder> {

        protected class SortViewHolder extends RecyclerView.ViewHolder {
            RoundImageView avatar;
            TextView nameView;
            TextView phoneView;
            TextView phone2View;
            TextView typeView;
            TextView guardView;
            TextView myTagView;
            ImageView dragIcon;

            /**
             * Looks up the row's child views once; the drag icon is set here because its image is
             * the same for every contact.
             */
            public SortViewHolder(View view) {
                super(view);
                avatar = view.findViewById(R.id.avatar);
                nameView = view.findViewById(R.id.name);
                phoneView = view.findViewById(R.id.phone);
                phone2View = view.findViewById(R.id.phone2);
                typeView = view.findViewById(R.id.type);
                guardView = view.findViewById(R.id.guard_tips);
                myTagView = view.findViewById(R.id.my_tag);
                dragIcon = view.findViewById(R.id.drag_icon);
                dragIcon.setImageResource(R.drawable.icon_drag);
            }
        }

        @Override
        @NonNull
        public SortViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_contact, parent, false);
            return new SortViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull SortViewHolder holder, int position) {
            // Every view is reset on each bind because holders are recycled during drags as well
            // as scrolling; the pending avatar load is cancelled and the default image is set
            // before any new URL loads.
            ContactsInfo contact = contacts.get(position);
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
                // Any one of the five conditions shows the tag; an auto-answer time of 0 or more
                // counts, and a negative one does not.
                if (contact.isHaveAuthorityEmergency()
                        || contact.isHaveAuthorityMonitor()
                        || contact.isHaveAuthorityRemoteShoot()
                        || contact.isHaveAuthorityRemoteRecord()
                        || contact.getAutoAnswerTime() >= 0) {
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
                // Marks the signed-in user's own row; a contact with a null or empty user id never
                // matches.
                holder.myTagView.setVisibility(View.VISIBLE);
            } else {
                holder.myTagView.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return contacts == null ? 0 : contacts.size();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_sort);
        // Both extras are optional: without the admin id every type 1 contact is labelled manager,
        // and without the guard flag every guard tag is hidden.
        adminUserId = getIntent().getStringExtra("INTENT_KEY_ADMIN_USER_ID");
        showGuardTag = getIntent().getBooleanExtra("INTENT_KEY_IS_SHOW_GUARD_TAG", false);
        // Sorted by orderNum so the screen starts in the saved order; because Collections.sort is
        // stable, contacts with equal orderNum keep their loaded order.
        contacts = AppManager.getInstance().getContactsModel()
                .loadCachedContacts(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        Collections.sort(contacts, orderComparator);
        // This is a snapshot of the starting order holding the same objects, so isOrderChanged can
        // tell a reordering apart from no change.
        initialContacts.addAll(contacts);

        setTitleRes(R.string.sort);
        TextView statusView = findViewById(R.id.right_button);
        statusView.setVisibility(View.VISIBLE);
        statusView.setText(R.string.save);
        // Asks only when the order changed, and cancel here just closes the dialog and stays on
        // the screen; an unchanged order finishes at once without any request.
        statusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOrderChanged()) {
                    (new CommonDialog.AlertDialogBuilder(ContactsSortActivity.this))
                            .setTitle(R.string.error_dialog_title_normal)
                            .setMessage(R.string.contacts_save_before_quit)
                            .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    saveContactOrder();
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setCancelable(true)
                            .show();
                } else {
                    finish();
                }
            }
        });

        RecyclerView rv_list = findViewById(R.id.rv_favourite_watch_list);
        rv_list.setLayoutManager(new LinearLayoutManager(this));
        rv_list.addItemDecoration(new DividerItemDecoration(
                this,
                1,
                getResources().getDimensionPixelOffset(R.dimen.divider_padding_start_pure_list),
                0,
                R.color.divider_pure_list,
                true));
        adapter = new SortAdapter();
        rv_list.setAdapter(adapter);

        // Drag-only reordering: swiping is disabled and the movement flags allow only up and down,
        // so onSwiped has nothing to handle.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView,
                                        @NonNull RecyclerView.ViewHolder viewHolder) {
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView,
                                  @NonNull RecyclerView.ViewHolder fromViewHolder,
                                  @NonNull RecyclerView.ViewHolder toViewHolder) {
                // Either holder can lack a position while the adapter is updating; returning false
                // refuses the move and leaves contacts untouched.
                if (fromViewHolder.getAdapterPosition() == RecyclerView.NO_POSITION ||
                        toViewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return false;
                }
                // The entry is removed and reinserted at the target, matching notifyItemMoved, so
                // contacts stays in step with what is shown even when the target is not adjacent.
                contacts.add(toViewHolder.getAdapterPosition(),
                        contacts.remove(fromViewHolder.getAdapterPosition()));
                // For example, dragging index 1 onto index 3 in [A,B,C,D] removes B to give
                // [A,C,D], then inserts it at 3 to give [A,C,D,B], the same move that
                // notifyItemMoved(1, 3) animates.
                adapter.notifyItemMoved(fromViewHolder.getAdapterPosition(),
                        toViewHolder.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                // Raises the picked-up row while a drag is active so it draws above its
                // neighbours; translationZ exists only from Lollipop on, hence the version check.
                if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                    if (viewHolder instanceof SortAdapter.SortViewHolder) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            viewHolder.itemView.setTranslationZ(20);
                        }
                    }
                }
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    viewHolder.itemView.setTranslationZ(0);
                }
            }
        });
        itemTouchHelper.attachToRecyclerView(rv_list);
    }

    @Override
    public void onBackPressed() {
        // Unlike the save button, cancel here drops the new order and leaves; save sends the
        // request and leaves only after it succeeds.
        if (isOrderChanged()) {
            (new CommonDialog.AlertDialogBuilder(ContactsSortActivity.this))
                    .setTitle(R.string.error_dialog_title_normal)
                    .setMessage(R.string.contacts_save_before_quit)
                    .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            saveContactOrder();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .setCancelable(true)
                    .show();
        } else {
            finish();
        }
    }

    // Returns true when the current order differs from the order on entry
    private boolean isOrderChanged() {
        // Compares index by index with equals and returns at the first mismatch. For example,
        // after B moves from index 1 to 3, index 1 holds C instead of B, so the result is true;
        // dragging B back makes it false again. Drags only move entries, so both lists keep the
        // same size.
        for (int i = 0; i < contacts.size(); i++) {
            if (!initialContacts.get(i).equals(contacts.get(i))) {
                return true;
            }
        }
        return false;
    }

    private void saveContactOrder() {
        // Each time the step runs it checks the request state: Getting shows the loading dialog,
        // and a done request dismisses it. Then code 10000 finishes with RESULT_OK, and any other
        // code shows an error dialog and keeps the screen open for another attempt.
        TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper
                            .showLoading(ContactsSortActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        setResult(Activity.RESULT_OK);
                        finish();
                    } else {
                        ErrorDialogHelper.showErrorCode(ContactsSortActivity.this,
                                R.string.error_dialog_title_normal,
                                request.resultCode);
                    }
                }
            }
        });
        // Rewrites orderNum to each contact's current index, 0 to size-1. These are the same
        // objects initialContacts holds, so the new numbers show there too.
        for (int i = 0; i < contacts.size(); i++) {
            contacts.get(i).setOrderNum(i);
        }
        AppManager.getInstance().getContactsModel().saveContactOrder(request, contacts);
    }

    /**
     * Sorts ascending by orderNum: for example, first 3 and second 1 returns 1, which places the
     * first after the second; equal numbers return 0.
     */
    private Comparator<ContactsInfo> orderComparator = new Comparator<ContactsInfo>() {
        @Override
        public int compare(ContactsInfo fisrt, ContactsInfo sencond) {
            return sencond.getOrderNum() == fisrt.getOrderNum() ?
                    0 : (sencond.getOrderNum() < fisrt.getOrderNum() ? 1 : -1);
        }
    };
}
