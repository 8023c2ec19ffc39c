/*
 * Shows one watch's message list, which mixes plain messages and bind requests, lets the user
 * select and delete entries, and can start an outgoing video call. Rows come only from the local
 * message store: an 800-row first page in onCreate, 50-row pages on scroll, and newer rows
 * whenever the store's msgChanged stream fires. Server polls on resume or swipe fill the store but
 * never the list itself. The messages list is shared by the adapter, the load-more and change
 * handlers, and the delete flow. Server calls share one pattern: a TokenRequest whose listener
 * shows the shared loading dialog while it runs and treats result code 10000 as success.
 */
package com.obsalin.watch2.Iflytek.UI.Msg;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.OurRequestListener;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Chat.ChatMsgInfo;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupInfo;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupMemberInfo;
import com.obsalin.watch2.Iflytek.Model.Msg.BindRequestInfo;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgInfo;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgNotificationSettingInfo;
import com.obsalin.watch2.Iflytek.Model.VideoChat.ChatItemInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.CustomView.LoadMoreRecyclerView;
import com.obsalin.watch2.Iflytek.UI.Setting.H5HelpAndFeedBackActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CustomBottomDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Shared.ToolbarEndMoreDialog;
import com.obsalin.watch2.Iflytek.UI.VideoChat.VideoChatActivity;
import com.obsalin.watch2.Iflytek.UI.VideoChat.VideoChatManager.LoginCallback;
import com.obsalin.watch2.Iflytek.Utility.Tips.ErrorToast;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class MsgActivity extends BaseActivity
{
    private ImageView backButton;
    private TextView editButton;
    private ImageView moreButton;
    private TextView selectAllButton;
    private TextView deleteButton;
    private LoadMoreRecyclerView messageList;
    private SwipeRefreshLayout refreshLayout;

    private MsgAdapter messageAdapter;

    /**
     * Mixed list of MsgInfo and BindRequestInfo objects, newest at the head. The first/last id
     * helpers scan it by type to find the anchors for fetching newer or older rows.
     */
    private List<Object> messages;

    /**
     * Watch whose messages are marked read and deleted. It comes from the launching intent, or
     * from the current watch when the intent has none.
     */
    private String watchId;

    /**
     * One dialog shared by every request listener here; each showLoading call is given the
     * previous instance and its result is stored back.
     */
    private LoadingDialog loadingDialog;

    /**
     * Set only while loadGroupList's success handler re-runs checkPendingVideoCall, so a second
     * miss does not start another group-list request and loop.
     */
    private boolean groupListJustLoaded = false;
    /**
     * Read once in onCreate, so a change made on the notification-settings screen affects the
     * toolbar only after this activity is recreated.
     */
    private boolean notificationEnabled = false;

    private View.OnClickListener enterEditListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            setEditMode(true);
        }
    };

    private View.OnClickListener selectAllListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Switches this button to the deselect state so the next tap reverses the selection;
            // updateSelectAllButton keeps the same pairing when selection changes another way.
            messageAdapter.setSelectAll(true);
            selectAllButton.setText(R.string.msg_deselect_all);
            selectAllButton.setOnClickListener(deselectAllListener);
        }
    };

    private View.OnClickListener deselectAllListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            messageAdapter.setSelectAll(false);
            selectAllButton.setText(R.string.msg_select_all);
            selectAllButton.setOnClickListener(selectAllListener);
        }
    };

    private View.OnClickListener exitEditListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            setEditMode(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, which looks up every view by id.
        setContentView(R.layout.activity_msg);

        initViews();

        watchId = getIntent().getStringExtra("INTENT_KEY_WATCH_ID");
        // An empty or missing extra falls back to the current watch. A given id becomes the
        // current watch only if it matches one in the watch list; an unknown id is still used for
        // marking read and deleting, but the current watch stays unchanged.
        if (TextUtils.isEmpty(watchId))
        {
            watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        } else
        {
            for (WatchInfo watch : AppManager.getInstance().getWatchManagerModel().getWatchList())
            {
                if (watchId.equals(watch.getId()))
                {
                    AppManager.getInstance().getWatchManagerModel().setCurrentWatchId(watchId);
                    break;
                }
            }
        }

        MsgNotificationSettingInfo notificationSetting = AppManager.getInstance().getWatchSkinModel().getMsgNotificationSetting(this);
        notificationEnabled = notificationSetting != null && notificationSetting.isEnable();

        // Must run after the notification setting is read, because leaving edit mode picks between
        // the edit button and the more button based on notificationEnabled.
        setEditMode(false);

        // The -2 anchors match what the id helpers return when the list holds no item of that
        // type, so this fetches the first page from the top. The code treats 800, the absolute
        // value of the count, as the page size.
        messages = AppManager.getInstance().getMsgModel().getLocalMsgList(-2L, -2L, -800);
        // A short first page means the store has nothing older. For example, 120 rows is under
        // 800, so load-more is turned off and the no-more footer is shown; exactly 800 rows leaves
        // load-more on.
        if (messages.size() < Math.abs(-800))
        {
            messageList.setIsShowLoadMoreHint(false);
            messageList.setAutoLoadMoreEnable(false);
            messageList.setIsShowNoMore(true);
        } else
        {
            messageList.setIsShowLoadMoreHint(true);
            messageList.setAutoLoadMoreEnable(true);
        }
        messageAdapter.setMsgList(messages);
        notifyListChanged();

        if (messages.size() <= 0)
        {
            messageList.setVisibility(View.INVISIBLE);
        }

        //标记为已读消息
        AppManager.getInstance().getMsgModel().markMsgRead(watchId);

        // Each store change fetches every row newer than the current head ids (count
        // Integer.MAX_VALUE) and puts them before the existing rows. The list is made visible
        // again, since it may have been hidden while empty.
        Subscription subscription = AppManager.getInstance().getMsgModel().msgChanged.subscribe(new Action1<Integer>()
        {
            @Override
            public void call(Integer value)
            {
                List<Object> cacheMsgs = AppManager.getInstance().getMsgModel().getLocalMsgList(getFirstMsgId(), getFirstBindRequestId(), Integer.MAX_VALUE);
                if (cacheMsgs.size() > 0)
                {
                    messages.addAll(0, cacheMsgs);
                    messageAdapter.setMsgList(messages);
                    notifyListChanged();

                    if (messages.size() > 0)
                    {
                        messageList.setVisibility(View.VISIBLE);
                    }

                    //标记为已读消息
                    AppManager.getInstance().getMsgModel().markMsgRead(watchId);
                }
            }
        });
        // Keyed by this activity's toString so onDestroy can remove exactly this subscription;
        // without that, the store would keep calling into a destroyed activity.
        SubscriptionManager.addSubscription(this.toString(), subscription);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Polls the server every time the screen comes to the front. This request adds no rows
        // itself; new rows reach the list only through the msgChanged subscription.
        refreshMessages();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        SubscriptionManager.removeSubscriptions(this.toString());
    }

    private void initViews()
    {
        selectAllButton = findViewById(R.id.text_select_all);
        editButton = findViewById(R.id.text_edit);
        backButton = findViewById(R.id.image_toolbar_back);
        deleteButton = findViewById(R.id.text_delete);
        moreButton = findViewById(R.id.image_toolbar_end_0);
        messageList = findViewById(R.id.list_msg);

        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The overflow menu always holds two items: edit, which reuses enterEditListener,
                // and notification settings.
                ArrayList<ToolbarEndMoreDialog.MenuAdapter.MenuItem> menuItems = new ArrayList<>();
                menuItems.add(new ToolbarEndMoreDialog.MenuAdapter.MenuItem(R.drawable.menu_icon_edit,
                        getString(R.string.msg_menu_edit), enterEditListener));
                menuItems.add(new ToolbarEndMoreDialog.MenuAdapter.MenuItem(R.drawable.menu_icon_notification_settings,
                        getString(R.string.msg_menu_notification_settings), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(MsgActivity.this, MsgNotificationSettingActivity.class);
                        startActivity(intent);
                    }
                }));
                new ToolbarEndMoreDialog.ToolbarDialogBuilder(view.getContext())
                        .setLayoutManager(new LinearLayoutManager(view.getContext()))
                        .setAdapter(new ToolbarEndMoreDialog.MenuAdapter(menuItems))
                        .show();
            }
        });

        editButton.setOnClickListener(enterEditListener);

        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Nothing is selected, so there is no confirmation dialog and nothing is deleted.
                int selectCount = messageAdapter.getSelectedList().size();
                if (selectCount <= 0)
                {
                    return;
                }

                new CustomBottomDialog.Builder(MsgActivity.this)
                        .setTitle(R.string.msg_tip_title)
                        .setMessage(R.string.msg_delete_confirm)
                        .setPositiveButton(R.string.msg_action_delete, new
                                DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int
                                            which)
                                    {
                                        dialog.dismiss();

                                        // Plain messages are deleted from the local store and from
                                        // the list right away. Bind requests are collected and
                                        // deleted in one server call, and are removed from the
                                        // list only after that call succeeds.
                                        List<BindRequestInfo> selectedBindRequests = new ArrayList<BindRequestInfo>();
                                        for (Object msgInfo : messageAdapter.getSelectedList())
                                        {
                                            if (msgInfo instanceof MsgInfo)
                                            {
                                                //删掉所有选中的消息
                                                AppManager.getInstance().getMsgModel().deleteMsg(watchId, ((MsgInfo) msgInfo).getId());
                                                messages.remove(msgInfo);
                                            } else if (msgInfo instanceof BindRequestInfo)
                                            {
                                                selectedBindRequests.add((BindRequestInfo) msgInfo);
                                            }
                                        }

                                        // Both branches end in reloadList, directly or after the
                                        // server reply, so edit mode is always left and an emptied
                                        // list is refilled.
                                        if (selectedBindRequests.size() > 0)
                                        {
                                            deleteBindRequests(selectedBindRequests);
                                        } else
                                        {
                                            reloadList();
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.msg_action_cancel, new
                                DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int
                                            which)
                                    {
                                        dialog.dismiss();
                                    }
                                })
                        .show();
            }
        });

        messageList.setLayoutManager(new LinearLayoutManager(this));
        messageAdapter = new MsgAdapter(this);
        messageList.setAdapter(messageAdapter);
        // Stable ids together with the null item animator keep rows from flashing when refresh
        // rebinds the whole list.
        messageAdapter.setHasStableIds(true);
        messageList.setItemAnimator(null);
        messageList.setLoadMoreListener(new LoadMoreRecyclerView.OnLoadMoreListener()
        {
            @Override
            public void onLoadMore()
            {
                // Fetches up to 50 rows older than the last message id and last bind-request id
                // now in the list. finishLoadMore is called first so the footer stops spinning
                // whatever the outcome. An empty result ends paging for good, because nothing
                // re-enables it.
                List<Object> cacheMsgs = AppManager.getInstance().getMsgModel().getLocalMsgList(getLastMsgId(), getLastBindRequestId(), -50);
                messageList.finishLoadMore(true);
                if (cacheMsgs.size() > 0)
                {
                    messageList.setIsShowLoadMoreHint(true);
                    messageList.setAutoLoadMoreEnable(true);
                    messages.addAll(cacheMsgs);
                    messageAdapter.setMsgList(messages);
                    notifyListChanged();
                } else
                {
                    messageList.setIsShowLoadMoreHint(false);
                    messageList.setAutoLoadMoreEnable(false);
                    messageList.setIsShowNoMore(true);
                }
            }
        });

        refreshLayout = findViewById(R.id.swl_list);
        // A swipe polls the server; refreshMessages checks isRefreshing to tell this path from the
        // onResume poll.
        refreshLayout.setOnRefreshListener(new android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                refreshMessages();
            }
        });

        //消息延迟提示
        final LinearLayout delayHintLayout = findViewById(R.id.ll_msg_delay);
        // The hint appears once the stored delay counter reaches 2. Both of its actions reset the
        // counter to 0, so it stays hidden until the counter climbs again. The close icon also
        // sets the never-remind flag, which the help link does not.
        if (PreferenceUtil.getLong("APP_SP_KEY_MSG_DELAY_COUNT", 0L) >= 2L)
        {
            delayHintLayout.setVisibility(View.VISIBLE);
            delayHintLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    delayHintLayout.setVisibility(View.GONE);
                    PreferenceUtil.putLong("APP_SP_KEY_MSG_DELAY_COUNT", 0L);

                    Intent intent = new Intent(MsgActivity.this, H5HelpAndFeedBackActivity.class);
                    // Passed unchanged as the page fragment that the help screen opens.
                    intent.putExtra("INTENT_KEY_DETAIL_PAGE", "#!/help_feedback/question_detial/1977/");
                    MsgActivity.this.startActivity(intent);
                }
            });
            findViewById(R.id.img_delay_close).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    delayHintLayout.setVisibility(View.GONE);
                    PreferenceUtil.putLong("APP_SP_KEY_MSG_DELAY_COUNT", 0L);
                    PreferenceUtil.putBoolean("APP_SP_KEY_NEVER_REMIND_MSG_DELAY", true);
                }
            });
        } else
        {
            delayHintLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the id of the topmost plain message, or -2 when there is none. MsgInfo ids are
     * strings and are parsed here, so a non-numeric id throws NumberFormatException. Example: with
     * [BindRequest 7, Msg "512", Msg "498"], this returns 512 and getFirstBindRequestId returns 7.
     */
    private long getFirstMsgId()
    {
        for (int i = 0; i < messages.size(); i++)
        {
            if (messages.get(i) instanceof MsgInfo)
            {
                return Long.parseLong(((MsgInfo) messages.get(i)).getId());
            }
        }

        return -2;
    }

    /**
     * Scans from the tail for the oldest plain message, which anchors the next older page. Returns
     * -2 when the list holds no MsgInfo.
     */
    private long getLastMsgId()
    {
        for (int i = messages.size() - 1; i >= 0; i--)
        {
            if (messages.get(i) instanceof MsgInfo)
            {
                return Long.parseLong(((MsgInfo) messages.get(i)).getId());
            }
        }

        return -2;
    }

    /**
     * Bind-request ids are already long and need no parsing. Returns -2, the same "no anchor"
     * value, when the list holds no bind request.
     */
    private long getFirstBindRequestId()
    {
        for (int i = 0; i < messages.size(); i++)
        {
            if (messages.get(i) instanceof BindRequestInfo)
            {
                return ((BindRequestInfo) messages.get(i)).getId();
            }
        }

        return -2;
    }

    private long getLastBindRequestId()
    {
        for (int i = messages.size() - 1; i >= 0; i--)
        {
            if (messages.get(i) instanceof BindRequestInfo)
            {
                return ((BindRequestInfo) messages.get(i)).getId();
            }
        }

        return -2;
    }

    /**
     * Edit mode hides back and more, turns the edit button into cancel, shows select-all in its
     * select state, and shows the delete button disabled at count 0. Leaving restores back and
     * rebinds edit, then shows either the edit button or the more button (whose menu holds edit)
     * based on notificationEnabled. The adapter is told last so its selection UI matches the
     * toolbar.
     */
    private void setEditMode(boolean isEditMode)
    {
        if (isEditMode)
        {
            backButton.setVisibility(View.GONE);
            editButton.setVisibility(View.VISIBLE);
            editButton.setText(R.string.msg_action_cancel);
            editButton.setOnClickListener(exitEditListener);
            selectAllButton.setVisibility(View.VISIBLE);
            selectAllButton.setText(R.string.msg_select_all);
            selectAllButton.setOnClickListener(selectAllListener);
            moreButton.setVisibility(View.GONE);

            deleteButton.setVisibility(View.VISIBLE);
            updateDeleteButton(0);

            messageAdapter.setEditMode(true);
        } else
        {
            backButton.setVisibility(View.VISIBLE);
            selectAllButton.setVisibility(View.GONE);
            editButton.setText(R.string.msg_action_edit);
            editButton.setOnClickListener(enterEditListener);
            deleteButton.setVisibility(View.GONE);

            if (notificationEnabled)
            {
                editButton.setVisibility(View.GONE);
                moreButton.setVisibility(View.VISIBLE);
            } else
            {
                editButton.setVisibility(View.VISIBLE);
                moreButton.setVisibility(View.GONE);
            }

            messageAdapter.setEditMode(false);
        }
    }

    public void updateSelectAllButton(boolean isSelectAll)
    {
        // The delete button is visible only in edit mode, so calls made outside edit mode change
        // nothing.
        if (deleteButton.getVisibility() != View.VISIBLE)
        {
            return;
        }

        if (isSelectAll)
        {
            selectAllButton.setText(R.string.msg_deselect_all);
            selectAllButton.setOnClickListener(deselectAllListener);
        } else
        {
            selectAllButton.setText(R.string.msg_select_all);
            selectAllButton.setOnClickListener(selectAllListener);
        }
    }

    public void updateDeleteButton(int count)
    {
        String buttonText;
        // With 3 selected, the label becomes the delete string followed by "(3)" and the button is
        // fully opaque and enabled. At 0 or below it shows the plain label at 40% opacity and is
        // disabled.
        if (count > 0)
        {
            buttonText = getString(R.string.msg_action_delete) + "(" + count + ")";

            deleteButton.setAlpha(1.0f);
            deleteButton.setEnabled(true);
        } else
        {
            buttonText = getString(R.string.msg_action_delete);

            deleteButton.setAlpha(0.4f);
            deleteButton.setEnabled(false);
        }

        deleteButton.setText(buttonText);
    }

    public void notifyListChanged()
    {
        messageList.refresh();
    }

    /**
     * Sends the new state for one bind request. Only after the server accepts it is the local
     * object changed and the list redrawn, so a failed call leaves the row as it was and shows an
     * error toast.
     */
    public void updateBindRequestState(final BindRequestInfo bindRequest, final int state)
    {
        final TokenRequest request = new TokenRequest();
        request.listeners.add(new OurRequestListener()
        {
            @Override
            public void onRequestStateChanged()
            {
                //正在请求服务器
                if (request.state == OurRequest.ResRequestState.Getting)
                {
                    loadingDialog = LoadingDialogHelper.showLoading(MsgActivity.this, loadingDialog);
                } else if (request.isFinished())
                {
                    LoadingDialogHelper.dismissLoading(loadingDialog);

                    if (request.resultCode == 10000)
                    {
                        bindRequest.setBindState(state);
                        notifyListChanged();
                    } else
                    {
                        ErrorToast.showError(MsgActivity.this, R.string.msg_tip_title, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getMsgModel().requestHandleBind(request, bindRequest.getId(), state);
    }

    private void refreshMessages()
    {
        // The snapshot is taken only for a swipe refresh; for the onResume poll it stays empty, so
        // no row states change then.
        final List<Object> snapshot = new ArrayList<Object>();
        if (refreshLayout.isRefreshing())
        {
            snapshot.addAll(messages);
        }

        final TokenRequest request = new TokenRequest();
        request.listeners.add(new OurRequestListener()
        {
            @Override
            public void onRequestStateChanged()
            {
                if (request.state == OurRequest.ResRequestState.Getting)
                {
                    //正在请求服务器
                } else if (request.isFinished())
                {
                    // The spinner is stopped as soon as the request finishes, before the result
                    // code is checked, so it also stops on failure. Every row that was in the list
                    // when the swipe began is then given state 1 and the list is redrawn.
                    if (refreshLayout.isRefreshing())
                    {
                        refreshLayout.setRefreshing(false);
                        for (Object msg : snapshot)
                        {
                            if (msg instanceof MsgInfo)
                            {
                                ((MsgInfo) msg).setState(1);
                            }
                            if (msg instanceof BindRequestInfo)
                            {
                                ((BindRequestInfo) msg).setState(1);
                            }
                        }

                        messageAdapter.setMsgList(messages);
                        notifyListChanged();
                    }

                    if (request.resultCode == 10000)
                    {
                        // While the server reports more data, each reply starts a new, independent
                        // request. This chains polls until has_more_data is false, and each fresh
                        // batch reaches the list through msgChanged.
                        boolean hasMoreData = (Boolean) request.responseData.getValue("has_more_data");
                        if (hasMoreData)
                        {
                            refreshMessages();
                        }
                    } else
                    {
                        ErrorToast.showError(MsgActivity.this, R.string.msg_tip_title, request.resultCode);
                    }
                }
            }
        });

        AppManager.getInstance().getMsgModel().requestUnreadMsg(request);
    }

    private void deleteBindRequests(final List<BindRequestInfo> bindRequests)
    {
        final TokenRequest request = new TokenRequest();
        request.listeners.add(new OurRequestListener()
        {
            @Override
            public void onRequestStateChanged()
            {
                //正在请求服务器
                if (request.state == OurRequest.ResRequestState.Getting)
                {
                    loadingDialog = LoadingDialogHelper.showLoading(MsgActivity.this, loadingDialog);
                } else if (request.isFinished())
                {
                    LoadingDialogHelper.dismissLoading(loadingDialog);

                    // On failure the rows stay in the list, but reloadList still runs, so edit
                    // mode is left either way.
                    if (request.resultCode == 10000)
                    {
                        messages.removeAll(bindRequests);
                    } else
                    {
                        ErrorToast.showError(MsgActivity.this, R.string.msg_tip_title,
                                request.resultCode);
                    }
                    reloadList();
                }
            }
        });
        StringBuilder ids = new StringBuilder();
        for (BindRequestInfo bindRequest : bindRequests)
        {
            // Joins ids with commas and no trailing separator. For example, ids 4 and 9 produce
            // "4,9".
            ids.append(ids.length() > 0 ? "," : "").append(bindRequest.getId());
        }
        AppManager.getInstance().getMsgModel().requestDeleteBindRequests(request, ids.toString());
    }

    //列表为空时重新加载一次
    private void reloadList()
    {
        // Only a list emptied by deletion is refetched, using the same 800-row first page and
        // load-more rules as onCreate. A non-empty list is handed back to the adapter as it is.
        if (messages.size() <= 0)
        {
            messages = AppManager.getInstance().getMsgModel().getLocalMsgList(-2L, -2L, -800);
            if (messages.size() < Math.abs(-800))
            {
                messageList.setIsShowLoadMoreHint(false);
                messageList.setAutoLoadMoreEnable(false);
                messageList.setIsShowNoMore(true);
            } else
            {
                messageList.setIsShowLoadMoreHint(true);
                messageList.setAutoLoadMoreEnable(true);
            }
        }
        messageAdapter.setMsgList(messages);
        setEditMode(false);

        if (messages.size() <= 0)
        {
            messageList.setVisibility(View.INVISIBLE);
        }
    }

    public void checkMobileDataAndLoad()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Asks for confirmation only when the active network is mobile data. Wi-Fi, no active
        // network or a null manager all go straight to the call check.
        if (connectivityManager != null)
        {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null)
            {
                if (info.getType() == ConnectivityManager.TYPE_MOBILE)
                {
                    new CustomBottomDialog.Builder(this)
                            .setTitle(R.string.msg_tip_title)
                            .setMessage(R.string.video_call_mobile_data_warning)
                            .setPositiveButton(R.string.action_continue, new
                                    DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int
                                                which)
                                        {
                                            dialog.dismiss();
                                            checkPendingVideoCall();
                                        }
                                    })
                            .setNegativeButton(R.string.msg_action_cancel, new
                                    DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int
                                                which)
                                        {
                                            dialog.dismiss();
                                        }
                                    })
                            .show();
                    return;
                }
            }
        }

        checkPendingVideoCall();
    }

    /**
     * Looks for a group of type 2 that has a type 1 member whose id equals the current watch id
     * and whose video client id is non-empty. The first match starts the call, logging in to NIM
     * first if needed. A null group list or no match requests the group list, unless it was just
     * loaded, and that request calls this method again on success.
     */
    private void checkPendingVideoCall()
    {
        // The current watch id is compared with each member's id, which ties the call to the watch
        // chosen in onCreate.
        String userId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        List<GroupInfo> groups = AppManager.getInstance().getChatModel().getGroupList();
        if (groups == null)
        {
            loadGroupList();
            return;
        }
        for (GroupInfo group : groups)
        {
            if (group.getType() != 2)
            {
                continue;
            }
            for (GroupMemberInfo member : group.getGroupMemberInfoList())
            {
                if (member.getType() != 1)
                {
                    continue;
                }

                if (!userId.equals(member.getId()))
                {
                    continue;
                }

                final String videoClientId = member.getVideoClientId();
                if (TextUtils.isEmpty(videoClientId))
                {
                    continue;
                }

                final String groupId = group.getId();
                // When the NIM SDK is not logged in, the call is deferred until the token request
                // and login have both succeeded.
                if (NIMClient.getStatus() != StatusCode.LOGINED)
                {
                    loginAndStartVideoChat(videoClientId, groupId);
                } else
                {
                    startVideoCall(videoClientId, groupId);
                }
                return;
            }
        }

        loadGroupList();
    }

    private void loginAndStartVideoChat(final String videoClientId, final String groupId)
    {
        // Login needs a fresh video-chat token first, so login2 is called only from this request's
        // success branch, and the call starts only from login2's success callback.
        final TokenRequest request = new TokenRequest();
        request.listeners.add(new OurRequestListener()
        {
            @Override
            public void onRequestStateChanged()
            {
                //正在请求服务器
                if (request.state == OurRequest.ResRequestState.Getting)
                {
                    loadingDialog = LoadingDialogHelper.showLoading(MsgActivity.this, loadingDialog);
                } else if (request.isFinished())
                {
                    LoadingDialogHelper.dismissLoading(loadingDialog);

                    if (request.resultCode == 10000)
                    {
                        AppManager.getInstance().getVideoChatPresenter().login2(new LoginCallback()
                        {
                            @Override
                            public void onSuccess2(LoginInfo loginInfo)
                            {
                                startVideoCall(videoClientId, groupId);
                            }

                            @Override
                            public void onFailed2(int code)
                            {
                                Toast.makeText(MsgActivity.this, getString(R.string.video_call_login_failed, code),
                                        Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onException2()
                            {
                                Toast.makeText(MsgActivity.this, getString(R.string.video_call_error),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else
                    {
                        ErrorToast.showError(MsgActivity.this, R.string.msg_tip_title,
                                request.resultCode);
                    }
                }
            }
        });

        // The token request runs before login2 because login2 is reached only from this request's
        // success branch.
        AppManager.getInstance().getVideoChatModel().requestVideoChatToken(request, 0);
    }

    private void startVideoCall(String calleeVideoAccountId, String groupId)
    {
        // A type-11 chat message naming the provider is posted to the group before the call screen
        // opens. Its TokenRequest has no listeners, so a failed send is not reported.
        ChatMsgInfo videoChatMsg = new ChatMsgInfo();
        videoChatMsg.setGroupId(groupId);
        videoChatMsg.setType(11);
        videoChatMsg.setContent("{\"provider\" : \"netease\"}");
        videoChatMsg.setDuration(24);
        videoChatMsg.setFileSize(0L);
        AppManager.getInstance().getChatModel().sendMessage(new TokenRequest(), videoChatMsg);

        ChatItemInfo callInfo = new ChatItemInfo();
        // Describes an outgoing video call in its initial state: the caller is the signed-in
        // user's video client id and the callee is the matched watch member. It is stored on the
        // presenter before VideoChatActivity is started.
        callInfo.setCallID(-1L);
        callInfo.setCallDirection(ChatItemInfo.CallDirection.CallDirection_Out);
        callInfo.setCaller(AppManager.getInstance().getUserModel().getUser().getVideoClientId());
        callInfo.setCallee(calleeVideoAccountId);
        callInfo.setCallState(ChatItemInfo.CallState.CallState_Init);
        callInfo.setCallType(AVChatType.VIDEO);

        AppManager.getInstance().getVideoChatPresenter().setChatItemInfo(callInfo);

        Intent intent = new Intent(this, VideoChatActivity.class);
        startActivity(intent);
    }

    private void loadGroupList()
    {
        // Blocks the nested request while the success handler below re-runs the call check on the
        // just-loaded list.
        if (groupListJustLoaded)
        {
            return;
        }
        final TokenRequest request = new TokenRequest();
        request.listeners.add(new OurRequestListener()
        {
            @Override
            public void onRequestStateChanged()
            {
                //正在请求服务器
                if (request.state == OurRequest.ResRequestState.Getting)
                {
                    loadingDialog = LoadingDialogHelper.showLoading(MsgActivity.this, loadingDialog);
                } else if (request.isFinished())
                {
                    LoadingDialogHelper.dismissLoading(loadingDialog);

                    if (request.resultCode == 10000)
                    {
                        // The flag is set only for the length of the synchronous re-check and
                        // cleared right after, so a later tap can load the group list again.
                        groupListJustLoaded = true;
                        checkPendingVideoCall();
                        groupListJustLoaded = false;
                    } else
                    {
                        ErrorToast.showError(MsgActivity.this, R.string.msg_tip_title,
                                request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getChatModel().requestGroupList(request);
    }
}
