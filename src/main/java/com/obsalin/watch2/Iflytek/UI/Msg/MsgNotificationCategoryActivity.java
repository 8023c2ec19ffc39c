/*
 * Shows one category of the current watch's notifications, or its bind requests, in a RecyclerView
 * and lets the user open, accept, reject, mark read or delete them. buildItems rebuilds the items
 * list from the app models for the chosen category, and refreshViews hands that new list to the
 * adapter. Both model change streams and the local edits made here call refreshViews. Row
 * listeners look items up by adapter position, so they depend on the adapter holding the same
 * list. Bind request decisions and bulk deletion go through TokenRequest objects whose step shows
 * a loading dialog while the request is in the Getting state and handles the result once it is
 * done.
 */
package com.obsalin.watch2.Iflytek.UI.Msg;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Msg.BindRequestInfo;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.ListDividerDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemActionListener;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

/**
 * 按分类显示的消息列表页面
 */
public class MsgNotificationCategoryActivity extends BaseActivity {

    /**
     * Reused across requests: each showLoading call receives the previous dialog, and its return
     * value is stored back here.
     */
    private LoadingDialog loadingDialog;
    /**
     * Replaced by a new list on every refresh. It holds MsgInfo for the message categories and
     * BindRequestInfo for category 100, and every row listener indexes it by position.
     */
    private List<Object> items;
    private MsgListAdapter2 adapter;
    private TextView actionView;
    private TextView emptyView;

    /**
     * Selects the title and the data source in buildItems and picks the mark-read and delete
     * paths; 0, 10, 20, 30 and 50 are message categories, and 100 is bind requests.
     */
    private int category;
    /**
     * Read from the launching intent on each creation and not written to the saved state. With 1,
     * category 100 gathers pending requests across all watches and the title button stays hidden.
     */
    private int showType = 0;  //1：显示所有手表中待处理的绑定请求

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_notification_category_list);
        // Saved state takes priority over the intent, so after recreation the category is the one
        // written by onSaveInstanceState.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("INTENT_KEY_MSG_NOTIFICATION_CATEGORY")) {
                category = (int) savedInstanceState.getSerializable("INTENT_KEY_MSG_NOTIFICATION_CATEGORY");
            }
        } else {
            category = (int) getIntent().getSerializableExtra("INTENT_KEY_MSG_NOTIFICATION_CATEGORY");
        }
        showType = getIntent().getIntExtra("INTENT_KEY_SHOW_MSG_TYPE", 0);
        actionView = findViewById(R.id.title_action_button);
        actionView.setText(R.string.confirm);
        actionView.setVisibility(View.VISIBLE);
        // The confirm dialog's outcomes are handled by actionListener: confirm marks the category
        // read, and cancel leads to a delete-all prompt.
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfirmDialog dlg = new ConfirmDialog(MsgNotificationCategoryActivity.this, actionListener);
                dlg.setCanceledOnTouchOutside(true);
                dlg.show();
            }
        });
        emptyView = findViewById(R.id.empty_view);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        if (recyclerView != null) {
            final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setHasFixedSize(true);
            recyclerView.addItemDecoration(new ListDividerDecoration(this, 1, false));

            // items is still null at this point. The real list reaches the adapter through
            // refreshViews at the end of onCreate.
            adapter = new MsgListAdapter2(this, items, 1);
            //设置点击事件
            adapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(final View view, int position) {
                    // A position of -1 is screened out before items is indexed, so such clicks do
                    // nothing.
                    if (position == -1) {
                        return;
                    }
                    // Only message rows open a detail page; bind request rows in the same list
                    // fall through.
                    if (items.get(position) instanceof MsgInfo) {
                        //标记为已读
                        AppManager.getInstance().getSharedListModel().markMsgReadById(((MsgInfo) items.get(position)).getId());
                        // The unread dot is hidden directly on the clicked row instead of
                        // rebuilding the whole list.
                        view.findViewById(R.id.unread_view).setVisibility(View.INVISIBLE);
                        //判断是文本还是位置消息并打开相应页面
                        if (((MsgInfo) items.get(position)).getMsgLocationInfo() == null) {
                            Intent intent = new Intent(MsgNotificationCategoryActivity.this, MsgNotificationTextDetailActivity.class);
                            intent.putExtra("INTENT_KEY_MSG_INFO", (MsgInfo) items.get(position));
                            startActivity(intent);
                        } else if (((MsgInfo) items.get(position)).getMsgLocationInfo() != null) {
                            Intent intent = new Intent(MsgNotificationCategoryActivity.this, MsgNotificationPositionDetailActivity.class);
                            intent.putExtra("INTENT_KEY_MSG_INFO", (MsgInfo) items.get(position));
                            startActivity(intent);
                        }
                    }
                }
            });

            //设置同意和拒绝点击事件，更新列表状态
            adapter.setFirstListener(new OnItemActionListener() {
                @Override
                public void onItemAction(View view, int position) {
                    if (position == -1) {
                        return;
                    }
                    // Agree path: state 1, the same value the dialog's agree button sends below.
                    updateBindState(((BindRequestInfo) items.get(position)).getId(), 1);
                }
            });
            adapter.setSecondListener(new OnItemActionListener() {
                @Override
                public void onItemAction(View view, int position) {
                    if (position == -1) {
                        return;
                    }
                    // Reject path: state 2, the same value the dialog's reject button sends.
                    updateBindState(((BindRequestInfo) items.get(position)).getId(), 2);
                }
            });
            adapter.setButtonListener(new OnItemActionListener() {
                @Override
                public void onItemAction(View view, int position) {
                    if (position == -1) {
                        return;
                    }
                    final BindRequestInfo bindInfo = (BindRequestInfo) items.get(position);
                    // bind_tip takes four arguments, with the watch name passed both first and
                    // last.
                    String message = String.format(getString(R.string.bind_tip), bindInfo.getWatchName(),
                            bindInfo.getRelation(), bindInfo.getUserName(), bindInfo.getWatchName());
                    // The user decides from a dialog: reject sends state 2, agree sends state 1,
                    // and cancelling it sends nothing.
                    new CommonDialog.AlertDialogBuilder(MsgNotificationCategoryActivity.this)
                            .setTitle(R.string.warn_title).setMessage(message)
                            .setNegativeButton(R.string.reject, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    updateBindState(bindInfo.getId(), 2);
                                }
                            }).setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    updateBindState(bindInfo.getId(), 1);
                                }
                            }).setCancelable(true).show();
                }
            });
            recyclerView.setAdapter(adapter);
        }

        //监听绑定请求变化
        Subscription sub = AppManager.getInstance().getMsgModel().requestChanged.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer state) {
                refreshViews();
            }
        });
        SubscriptionManager.register(toString(), sub);

        //监听消息变化
        sub = AppManager.getInstance().getMsgModel().msgChanged.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer state) {
                refreshViews();
            }
        });
        SubscriptionManager.register(toString(), sub);

        // First fill of the list; until here the adapter was built with a null list.
        refreshViews();
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing before super.onDestroy stops model events from reaching refreshViews once
        // the activity is torn down.
        SubscriptionManager.unsubscribe(toString());
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only category is saved; the items are rebuilt from the models after recreation.
        savedInstanceState.putSerializable("INTENT_KEY_MSG_NOTIFICATION_CATEGORY", category);
    }

    /**
     * 标题栏按钮弹出的对话框的监听器
     */
    private ConfirmDialog.ConfirmListener actionListener = new ConfirmDialog.ConfirmListener() {
        // Runs when the user confirms the title-bar dialog.
        @Override
        public void onConfirm() {
            //将当前分类的消息标记为已读
            String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
            // The message categories share one path because MsgInfo.getTypeListByCategory turns
            // the category into the message types it covers.
            switch (category) {
                case 0:
                case 10:
                case 20:
                case 30:
                case 50: {
                    AppManager.getInstance().getSharedListModel().markMsgsReadByType(watchId, MsgInfo.getTypeListByCategory(category));
                    break;
                }
                case 100: {
                    //以最新一条绑定请求为界标记已读
                    List<BindRequestInfo> requestList = AppManager.getInstance().getMsgModel().getBindRequestList(watchId);
                    if (requestList != null && requestList.size() > 0) {
                        // The last element is treated as the newest request. buildItems hides,
                        // with showType 1, every request whose id is at or below this one. For
                        // example, marking 42 hides 40 to 42 and keeps 43.
                        AppManager.getInstance().getMsgModel().markRequestsRead(watchId, requestList.get(requestList.size() - 1).getId());
                    }
                    break;
                }
                // Any other category changes nothing, but refreshViews still runs below.
                default:
                    // do nothing
                    break;
            }
            refreshViews();
        }

        // Reached from the dialog's cancel side; it asks for a second confirmation and then
        // deletes every message of the category.
        @Override
        public void onCancel() {
            new CommonDialog.AlertDialogBuilder(MsgNotificationCategoryActivity.this)
                    .setTitle(R.string.prompt).setMessage(R.string.all_delete_alarm)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            //删除当前分类的全部消息
                            switch (category) {
                                case 0:
                                case 10:
                                case 20:
                                case 30:
                                case 50: {
                                    // Message deletions are local, so the list is refreshed
                                    // immediately.
                                    String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
                                    AppManager.getInstance().getSharedListModel().deleteMsgNotificationsByType(watchId, MsgInfo.getTypeListByCategory(category));
                                    refreshViews();
                                    break;
                                }
                                // Bind requests are deleted through a server request, and this
                                // path calls no refreshViews itself.
                                case 100: {
                                    //删除当前手表的所有绑定请求消息
                                    deleteAllBindRequests();
                                    break;
                                }
                                default:
                                    // do nothing
                                    break;
                            }
                        }
                    }).show();
        }
    };

    /**
     * 重新加载数据并刷新列表
     */
    private void refreshViews() {
        // buildItems replaces items with a new list. The adapter must be handed that new
        // reference, or it keeps showing the old list while the click listeners index the new one.
        buildItems();
        if (adapter != null) {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 根据分类设置标题并加载列表数据
     */
    private void buildItems() {
        // A new list is built each time rather than clearing the old one, which is why
        // refreshViews passes it to the adapter again.
        items = new ArrayList<>();
        String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        switch (category) {
            case 0: {
                setTitleRes(R.string.health_alarm);
                items.addAll(AppManager.getInstance().getSharedListModel().getMsgNotifications(watchId,
                        MsgInfo.getTypeListByCategory(category)));
                break;
            }
            case 10: {
                setTitleRes(R.string.battery_alarm);
                items.addAll(AppManager.getInstance().getSharedListModel().getMsgNotifications(watchId,
                        MsgInfo.getTypeListByCategory(category)));
                break;
            }
            case 20: {
                setTitleRes(R.string.sos_task_alarm);
                items.addAll(AppManager.getInstance().getSharedListModel().getMsgNotifications(watchId,
                        MsgInfo.getTypeListByCategory(category)));
                break;
            }
            case 30: {
                setTitleRes(R.string.activity_msg_list_system_msg_type_robat_family_circle_msg);
                items.addAll(AppManager.getInstance().getSharedListModel().getMsgNotifications(watchId,
                        MsgInfo.getTypeListByCategory(category)));
                break;
            }
            case 50: {
                setTitleRes(R.string.sys_notice_alarm);
                items.addAll(AppManager.getInstance().getSharedListModel().getMsgNotifications(watchId,
                        MsgInfo.getTypeListByCategory(category)));
                break;
            }
            case 100: {
                setTitleRes(R.string.member_alarm);
                List<BindRequestInfo> requestList = new ArrayList<>();
                if (showType == 1) {
                    //只保留未处理且未被标记为已读的请求
                    List<BindRequestInfo> bindRequestInfoList = AppManager.getInstance().getMsgModel().getAllBindRequestList();
                    // A request is kept when its bind state is 0 and its id is above the read mark
                    // stored for its own watch. With a mark of 42, ids 43 and up stay while 42 and
                    // below drop, and a watch with no mark keeps all its pending requests.
                    for (BindRequestInfo info : bindRequestInfoList) {
                        if (info.getBindState() == 0) {
                            // The read map is indexed by watch id, and its value is cast to Long
                            // before it is compared with the request id.
                            Long readId = (Long) AppManager.getInstance().getMsgModel().getReadRequestIdMap().get(info.getWatchId());
                            if (readId == null || info.getId() > readId) {
                                requestList.add(info);
                            }
                        }
                    }
                } else {
                    // Otherwise only the current watch's stored list is shown, whatever the bind
                    // states are.
                    requestList = AppManager.getInstance().getMsgModel().getBindRequestList(watchId);
                }
                // The model may return null here, which leaves the list empty.
                if (requestList != null && requestList.size() > 0) {
                    items.addAll(requestList);
                    // Reversed so the last stored request, which onConfirm treats as the newest,
                    // is shown first; message categories keep the model's order.
                    Collections.reverse(items);
                }
                break;
            }
            default:
                // do nothing
                break;
        }

        // An empty list hides the title button and shows the empty view. A non-empty list shows
        // the button, except when showType is 1.
        if (items.size() == 0) {
            actionView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            if (showType == 1) {
                actionView.setVisibility(View.GONE);
            } else {
                actionView.setVisibility(View.VISIBLE);
            }
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * 操作同意或拒绝后的处理
     * @param bindId 绑定请求的ID
     * @param state 处理的状态
     */
    private void updateBindState(final long bindId, final int state) {
        // The added RequestStep runs as the request changes state, so one step covers both the
        // loading display and the final result.
        TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(
                            MsgNotificationCategoryActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    // 10000 is the only result code treated as success here; any other code shows
                    // an error dialog and leaves local data unchanged.
                    if (request.resultCode == 10000) {
                        List<BindRequestInfo> bindList = AppManager.getInstance().getMsgModel().getAllBindRequestList();
                        // Only the first record with this id is updated, and then the whole list
                        // is saved back so the new state persists.
                        for (BindRequestInfo info : bindList) {
                            if (info.getId() == bindId) {
                                info.setBindState(state);
                                break;
                            }
                        }
                        AppManager.getInstance().getMsgModel().saveBindRequestList(bindList);
                    } else {
                        ErrorDialogHelper.showErrorCode(MsgNotificationCategoryActivity.this,
                                R.string.prompt, request.resultCode);
                    }
                }
            }
        });
        // Sends the decision; the step above reacts as the request progresses.
        AppManager.getInstance().getMsgModel().requestHandleBind(request, bindId, state);
    }

    /**
     * 删除当前手表的所有绑定请求消息
     */
    private void deleteAllBindRequests() {
        // Captured once as final, so the success step clears the list of the watch that was
        // current when the delete started.
        final String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        List<BindRequestInfo> list = AppManager.getInstance().getMsgModel().getBindRequestList(watchId);
        // A null or empty list sends no request at all.
        if (list != null && list.size() != 0) {
            String ids = "";
            // Joins the ids with commas; for example, 5, 7 and 9 give "5,7,9" once the trailing
            // comma is trimmed below.
            for (BindRequestInfo info : list) {
                ids += (info.getId() + ",");
            }

            if (ids.endsWith(",")) {
                ids = ids.substring(0, ids.length() - 1);
            }
            TokenRequest request = new TokenRequest();
            request.steps.add(new RequestStep() {
                @Override
                public void execute() {
                    if (request.state == OurRequest.ResRequestState.Getting) {
                        loadingDialog = LoadingDialogHelper.showLoading(MsgNotificationCategoryActivity.this,
                                loadingDialog);
                    } else if (request.isDone()) {
                        LoadingDialogHelper.dismissLoading(loadingDialog);
                        if (request.resultCode == 10000) {
                            // The local requests for the watch are cleared only after the server
                            // reports success.
                            AppManager.getInstance().getMsgModel().clearBindRequestList(watchId);
                        } else {
                            ErrorDialogHelper.showErrorCode(MsgNotificationCategoryActivity.this,
                                    R.string.prompt, request.resultCode);
                        }
                    }
                }
            });
            AppManager.getInstance().getMsgModel().requestDeleteBindRequests(request, ids);
        }
    }
}
