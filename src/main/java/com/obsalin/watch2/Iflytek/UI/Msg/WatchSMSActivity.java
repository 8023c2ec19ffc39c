/*
 * Lists a watch's SMS messages from the local message model, with paging, live updates, server
 * pulls and multi-select deletion. The messages field is the list the adapter draws; the
 * new-message subscription prepends to it, load-more appends to it and deletion removes from it.
 * getFirstMsgId and getLastMsgId read the two ends of that list as anchors for those queries.
 * setEditMode rewires the header listeners and switches MessageAdapter into select mode. The
 * adapter in turn calls updateDeleteButton and updateSelectAllText on the activity.
 */
package com.obsalin.watch2.Iflytek.UI.Msg;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStateListener;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.CustomView.LoadMoreRecyclerView;
import com.obsalin.watch2.Iflytek.UI.Shared.CustomBottomDialog;
import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Utility.Tips.ErrorToast;

import java.text.ParseException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Subscription;
import rx.functions.Action1;

public class WatchSMSActivity extends BaseActivity {

    private TextView selectToggleText, headerActionText, deleteButton;
    private ImageView backButton;
    private LoadMoreRecyclerView messageList;
    private SwipeRefreshLayout refreshLayout;
    private List<MsgInfo> messages;
    private MessageAdapter adapter;
    /**
     * The watch whose messages are marked read and deleted, and whose contacts are used to name
     * senders; it is chosen in onCreate.
     */
    private String watchId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms);

        initViews();

        // 设置手表
        watchId = getIntent().getStringExtra("INTENT_KEY_WATCH_ID");
        // An id from the intent becomes the current watch only if it matches one in the watch
        // list, but an unmatched id is still kept in watchId.
        if (!TextUtils.isEmpty(watchId)) {
            for (WatchInfo info : AppManager.getInstance().getWatchManagerModel().getWatchList()) {
                if (watchId.equals(info.getId())) {
                    AppManager.getInstance().getWatchManagerModel().setCurrentWatchId(watchId);
                    break;
                }
            }
        } else {
            watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        }

        // This runs before messages is loaded; it works because getItemCount treats a null list as
        // empty when setSelectMode refreshes the list.
        setEditMode(false);    // 初始化编辑状态
        // The first page uses anchor -2, the same value getFirstMsgId and getLastMsgId return for
        // an empty list, with a count of -800.
        messages = AppManager.getInstance().getMsgModel().querySmsList(-2, -800);    // 读取数据
        normalizeTitles(messages);
        // Fewer than 800 results means the first page already held everything, so load-more is
        // turned off and the no-more footer is shown. A full page of 800 leaves auto load-more on.
        if (messages.size() < Math.abs(-800)) { // 如果已经读取完所有数据
            messageList.setIsShowLoadMoreHint(false);
            messageList.setAutoLoadMoreEnable(false);
            messageList.setIsShowNoMore(true);
        } else {
            messageList.setIsShowLoadMoreHint(true);
            messageList.setAutoLoadMoreEnable(true);
        }
        messageList.refresh();
        if (messages.size() <= 0) {
            messageList.setVisibility(View.INVISIBLE);
        }
        AppManager.getInstance().getMsgModel().markSmsRead(watchId);

        // 订阅消息更新
        Subscription subscription = AppManager.getInstance().getMsgModel().newMsgObservable.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer broadcastType) {
                // 获取新短信并更新
                List<MsgInfo> newMsgInfos = AppManager.getInstance().getMsgModel()
                        .querySmsList(getFirstMsgId(), Integer.MAX_VALUE);
                // Each notification queries everything newer than the top message (anchor from
                // getFirstMsgId, count Integer.MAX_VALUE) and inserts it at index 0. The broadcast
                // type is ignored, and messages are marked read again only when something new
                // arrived.
                if (newMsgInfos.size() > 0) {
                    normalizeTitles(newMsgInfos);
                    messages.addAll(0, newMsgInfos);
                    messageList.refresh();
                    if (messages.size() > 0) {
                        messageList.setVisibility(View.VISIBLE);
                    }

                    AppManager.getInstance().getMsgModel().markSmsRead(watchId);
                }
            }
        });
        // The subscription is filed under this activity's toString key so that onDestroy can
        // unsubscribe it with the same key.
        SubscriptionManager.add(this.toString(), subscription);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshMessages();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SubscriptionManager.unsubscribe(this.toString());
    }

    private void initViews() {
        selectToggleText = findViewById(R.id.txt_select_toggle);
        headerActionText = findViewById(R.id.txt_header_action);
        backButton = findViewById(R.id.img_back);
        deleteButton = findViewById(R.id.txt_item_delete);
        messageList = findViewById(R.id.msg_list_sms);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        headerActionText.setOnClickListener(enterEditListener);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty selection does nothing here; updateDeleteButton also disables the
                // button at zero.
                if (adapter.getSelectedMsgs().size() <= 0) {
                    return;
                }
                new CustomBottomDialog.Builder(WatchSMSActivity.this)
                        .setTitle(R.string.tip).setMessage(R.string.delete_msg_confirm)
                        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The loop walks the adapter's selection set and removes items
                                // only from messages, so the set being iterated is never modified.
                                // Each message is deleted from the model under watchId.
                                for (MsgInfo info : adapter.getSelectedMsgs()) {
                                    AppManager.getInstance().getMsgModel()
                                            .deleteMsg(watchId, info.getId());
                                    messages.remove(info);
                                }
                                // reloadMessages leaves edit mode, which clears the selection and
                                // redraws the list.
                                reloadMessages();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });

        messageList.setLayoutManager(new LinearLayoutManager(this));
        messageList.setAdapter(adapter = new MessageAdapter());
        messageList.setLoadMoreListener(new LoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The next page holds 50 messages past the bottom message's id and is appended at
                // the end. finishLoadMore is called before the result check, so the loading footer
                // ends either way; an empty page switches load-more off.
                List<MsgInfo> dbMessages = AppManager.getInstance().getMsgModel()
                        .querySmsList(getLastMsgId(), -50);
                messageList.finishLoadMore(true);

                if (dbMessages.size() > 0) {
                    normalizeTitles(dbMessages);
                    messageList.setIsShowLoadMoreHint(true);
                    messageList.setAutoLoadMoreEnable(true);
                    messages.addAll(dbMessages);
                    messageList.refresh();
                } else {
                    messageList.setIsShowLoadMoreHint(false);
                    messageList.setAutoLoadMoreEnable(false);
                    messageList.setIsShowNoMore(true);
                }
            }
        });

        refreshLayout = findViewById(R.id.sf_call_records);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshMessages();
            }
        });
    }

    //region Message

    private long getFirstMsgId() {
        // -2 is the empty-list anchor and matches the first-page query. Otherwise the top
        // message's id string is parsed as a long.
        long firstMsgId = -2;
        if (messages.size() > 0) {
            firstMsgId = Long.parseLong(messages.get(0).getId());
        }
        return firstMsgId;
    }

    private long getLastMsgId() {
        long lastMsgId = -2;
        if (messages.size() > 0) {
            lastMsgId = Long.parseLong(messages.get(messages.size() - 1).getId());
        }
        return lastMsgId;
    }

    /**
     * Rewrites each message's title in place; it is applied to every batch before the batch joins
     * messages.
     */
    private void normalizeTitles(List<MsgInfo> messages) {
        for (MsgInfo info : messages) {
            String phone, title, info2 = info.getData2();
            // When data2 is present, it is parsed as JSON with a phone field. The title becomes
            // the contact name found for watchId, or the full phone number if no contact matches.
            if (!TextUtils.isEmpty(info2)) {
                JSONObject jsonObject = JSONObject.parseObject(info2);
                phone = jsonObject.getString("phone");
                // 联系人按号码末尾11位查询
                String lookupPhone = phone;
                // Contacts are looked up by the last 11 characters only; for example, a
                // 13-character number is cut to substring(2).
                if (phone.length() > 11) {
                    lookupPhone = phone.substring(phone.length() - 11);
                }

                String contactName = AppManager
                        .getInstance().getContactsModel().getContactName(watchId, lookupPhone);
                if (TextUtils.isEmpty(contactName)) {
                    title = phone;
                } else {
                    title = contactName;
                }
            } else {
                // Without data2, the sender is cut out of the title text. For "收到来自ABC的短信：hi",
                // fromIndex is 0 and nameEndIndex is 7, so substring(4, 7) gives "ABC". If "收到来自"
                // is missing, or nothing lies between it and "的短信：", the shorter markers "收到" and
                // "的短信" are tried. If those fail too, the title is kept as it was.
                String originalTitle = info.getTitle();
                String sms = "收到来自";
                int fromIndex = originalTitle.indexOf(sms);
                int nameEndIndex = originalTitle.indexOf("的短信：");
                if (fromIndex < 0 || fromIndex + 4 >= nameEndIndex) {
                    sms = "收到";
                    fromIndex = originalTitle.indexOf(sms);
                    nameEndIndex = originalTitle.indexOf("的短信");
                }
                if (fromIndex >= 0 && fromIndex + sms.length() < nameEndIndex) {
                    title = originalTitle.substring(fromIndex + sms.length(),
                            nameEndIndex);
                } else {
                    title = originalTitle;
                }
            }
            info.setTitle(title);
        }
    }

    /**
     * Edit mode hides the back button, turns the header action into cancel, and shows the
     * select-all toggle and a disabled delete button. Both directions go through
     * adapter.setSelectMode, which clears the selection.
     */
    private void setEditMode(boolean isEdit) {
        if (isEdit) { // 进入编辑模式
            backButton.setVisibility(View.GONE);
            headerActionText.setText(R.string.cancel);
            headerActionText.setOnClickListener(exitEditListener);
            selectToggleText.setVisibility(View.VISIBLE);
            selectToggleText.setText(R.string.select_all);
            selectToggleText.setOnClickListener(selectAllListener);
            deleteButton.setVisibility(View.VISIBLE);
            updateDeleteButton(0);
            adapter.setSelectMode(true);
        } else {
            backButton.setVisibility(View.VISIBLE);
            selectToggleText.setVisibility(View.GONE);
            headerActionText.setText(R.string.edit);
            headerActionText.setOnClickListener(enterEditListener);
            deleteButton.setVisibility(View.GONE);
            adapter.setSelectMode(false);
        }
    }

    private View.OnClickListener enterEditListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setEditMode(true);
        }
    };

    /**
     * The select-all and deselect-all listeners swap each other in, so one view alternates between
     * the two actions.
     */
    private View.OnClickListener selectAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            adapter.selectAll(true);
            selectToggleText.setText(R.string.deselect_all);
            selectToggleText.setOnClickListener(deselectAllListener);
        }
    };

    private View.OnClickListener deselectAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            adapter.selectAll(false);
            selectToggleText.setText(R.string.select_all);
            selectToggleText.setOnClickListener(selectAllListener);
        }
    };

    private View.OnClickListener exitEditListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setEditMode(false);
        }
    };

    /**
     * This only acts while the delete button is visible, that is, in edit mode, so binds outside
     * edit mode never change the toggle text.
     */
    public void updateSelectAllText(boolean isAll) {
        if (deleteButton.getVisibility() == View.VISIBLE) {
            if (isAll) {
                selectToggleText.setText(R.string.deselect_all);
                selectToggleText.setOnClickListener(deselectAllListener);
            } else {
                selectToggleText.setText(R.string.select_all);
                selectToggleText.setOnClickListener(selectAllListener);
            }
        }
    }

    /**
     * With nothing selected, the button shows the bare label at 0.4 alpha and is disabled. With
     * three selected, it shows the delete label followed by "(3)".
     */
    public void updateDeleteButton(int count) {
        String deleteString;
        if (count > 0) {
            deleteString = getString(R.string.delete) + "(" + count + ")";
            deleteButton.setAlpha(1.0f);
            deleteButton.setEnabled(true);
        } else {
            deleteString = getString(R.string.delete);
            deleteButton.setAlpha(0.4f);
            deleteButton.setEnabled(false);
        }
        deleteButton.setText(deleteString);
    }

    /**
     * Pulls from the server in a chain: each finished request with code 10000 and has_more_data
     * true starts another pull, until the server reports no more. Any other code shows ErrorToast
     * and stops the chain. Getting states are ignored, and this method never touches messages.
     */
    private void refreshMessages() {
        final TokenRequest request = new TokenRequest();
        request.requestListeners.add(new RequestStateListener() {
            @Override
            public void onStateChanged() {
                if (request.requestState == OurRequest.ResRequestState.Getting) {
                    return;
                }
                if (request.isFinished()) {
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                    if (request.resultCode == 10000) {
                        // 有更多数据，继续拉
                        if ((Boolean) request.resultData.get("has_more_data")) {
                            refreshMessages();
                        }
                    } else {
                        ErrorToast.show(WatchSMSActivity.this,
                                R.string.tip, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getMsgModel().pullSmsList(request);
    }

    /**
     * Called after a deletion. The first page is queried again only when the deletion emptied
     * messages, using the same 800 check as onCreate; otherwise the trimmed list is kept.
     */
    private void reloadMessages() {
        if (messages.size() <= 0) {
            messages = AppManager.getInstance().getMsgModel().querySmsList(-2, -800);
            if (messages.size() < Math.abs(-800)) {
                messageList.setIsShowLoadMoreHint(false);
                messageList.setAutoLoadMoreEnable(false);
                messageList.setIsShowNoMore(true);
            } else {
                messageList.setIsShowLoadMoreHint(true);
                messageList.setAutoLoadMoreEnable(true);
            }
        }
        setEditMode(false);
        if (messages.size() <= 0) {
            messageList.setVisibility(View.INVISIBLE);
        }
    }

    //region Adapter

    private class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

        /**
         * Cleared whenever select mode changes or selectAll runs; membership depends on MsgInfo's
         * equals and hashCode.
         */
        private Set<MsgInfo> selectedMsgs = new HashSet<>();
        private boolean selectMode = false;

        void setSelectMode(boolean selectMode) {
            this.selectMode = selectMode;
            selectedMsgs.clear();
            messageList.refresh();
        }

        void selectAll(boolean isAll) {
            selectedMsgs.clear();
            if (isAll) {
                selectedMsgs.addAll(messages);
            }
            messageList.refresh();
            updateDeleteButton(selectedMsgs.size());
        }

        Set<MsgInfo> getSelectedMsgs() {
            return selectedMsgs;
        }

        @NonNull
        @Override
        public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MessageViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_message, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
            // Holders are recycled, so each bind sets or removes the row's click listener
            // according to select mode.
            final MsgInfo msg = messages.get(position);
            if (selectMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (selectedMsgs.contains(msg)) {
                            selectedMsgs.remove(msg);
                        } else {
                            selectedMsgs.add(msg);
                        }
                        messageList.refresh();
                        updateDeleteButton(selectedMsgs.size());
                    }
                });
                if (selectedMsgs.contains(msg)) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
            } else {
                holder.checkBox.setVisibility(View.GONE);
                holder.itemView.setOnClickListener(null);
            }

            holder.titleView.setText(msg.getTitle());
            try {
                holder.timeView.setText(DateUtil
                        .formatTime(WatchSMSActivity.this, MsgInfo.TIME_SDF.parse(msg.getTime()).getTime()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            holder.contentView.setText(msg.getData());

            // 设置全选和反选文本
            updateSelectAllText(selectedMsgs.size() == messages.size());

            // Only row 0 gets a top margin of spacing_m; other rows are reset to zero because a
            // recycled holder may earlier have been row 0.
            if (position == 0) {
                RecyclerView.LayoutParams layoutParams =
                        (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                layoutParams.setMargins(0, holder.itemView.getContext()
                        .getResources().getDimensionPixelOffset(R.dimen.spacing_m), 0, 0);
                holder.itemView.setLayoutParams(layoutParams);
            } else {
                RecyclerView.LayoutParams layoutParams =
                        (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, 0);
                holder.itemView.setLayoutParams(layoutParams);
            }
        }

        @Override
        public int getItemCount() {
            return messages == null ? 0 : messages.size();
        }

        private class MessageViewHolder extends RecyclerView.ViewHolder {

            TextView titleView, timeView, contentView;
            CheckBox checkBox;

            MessageViewHolder(@NonNull View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.txt_msg_title);
                timeView = itemView.findViewById(R.id.txt_msg_time);
                contentView = itemView.findViewById(R.id.txt_sms_content);
                checkBox = itemView.findViewById(R.id.cb_msg_item);

                // The content text is selectable. The long-click handler only requests focus and
                // returns false, so the long click is not consumed and the default selection still
                // happens.
                contentView.setTextIsSelectable(true);
                contentView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        contentView.requestFocus();
                        return false;
                    }
                });
            }
        }
    }

    //endregion

    //endregion

}
