/*
 * Shows the chat groups of the current user and opens a group's chat or settings screen on a tap.
 * The list comes from the chat model through loadGroups, which removes some watch groups in place.
 * requestGroups asks the server for fresh groups, and on success it checks for pending bind
 * requests. Several model subjects are subscribed in onCreateView under the key this.toString(),
 * and all of them are dropped in onDestroyView. When the product config of the current watch is
 * not available, an error page with a retry button replaces the list.
 */
package com.obsalin.watch2.Iflytek.UI.Chat;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupInfo;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupMemberInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseFragment;
import com.obsalin.watch2.Iflytek.UI.CustomView.ResRequestErrorPage;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Msg.MsgNotificationCategoryActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog.AlertDialogBuilder;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;

import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class GroupListFragment extends BaseFragment {

    /**
     * The list held by the adapter and read by the click handler. It is still null when the
     * adapter is built; loadGroups fills it and hands it over with setGroupList.
     */
    private List<GroupInfo> groups;

    private TextView addButton;
    private GroupInfoAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private ResRequestErrorPage errorPage;
    /**
     * Last vertical scroll position. It is saved so setUserVisibleHint can set the top bar alpha
     * again when this page comes back into view.
     */
    private float scrollOffset;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_list, container, false);
        NestedScrollView scrollView = view.findViewById(R.id.scroll_view);
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                scrollOffset = scrollY;
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).updateTopBarAlpha(scrollOffset);
                }
            }
        });
        RecyclerView recyclerView = view.findViewById(R.id.group_recycler_view);
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.addItemDecoration(new DividerItemDecoration(
                    getActivity(),
                    1,
                    getResources().getDimensionPixelOffset(R.dimen.divideline_dp_0_5),
                    0,
                    R.color.divide_line_gray,
                    false));
            // Built before groups is loaded; the data reaches the adapter later through
            // setGroupList in loadGroups.
            adapter = new GroupInfoAdapter(getActivity(), groups, R.layout.item_group);
            adapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View v, int pos) {
                    // Guards against positions outside the current list. A group of type 1 opens
                    // its settings screen, and any other type opens the chat screen, both keyed by
                    // the group id.
                    if (pos >= 0 && pos < groups.size()) {
                        if (groups.get(pos).getType() == 1) {
                            Intent intent = new Intent(getActivity(), GroupSetActivity.class);
                            intent.putExtra("INTENT_KEY_GROUP_ID", groups.get(pos).getId());
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(getActivity(), ChatActivity.class);
                            intent.putExtra("INTENT_KEY_GROUP_ID", groups.get(pos).getId());
                            startActivity(intent);
                        }
                    }
                }
            });
            recyclerView.setAdapter(adapter);
            recyclerView.setHasFixedSize(true);
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setFocusable(false);
        }

        addButton = view.findViewById(R.id.tv_add_contact);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), GroupChooseWatchActivity.class);
                startActivity(intent);
            }
        });
        // Sets the add button's bottom margin in proportion to the screen width. With a width of
        // 1080 px, a margin dimension of 20 and an item width dimension of 360, the margin is 1080
        // * 20 / 360 = 60 px. The listener removes itself, so this runs only on the first layout
        // pass.
        addButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Point point = new Point();
                getActivity().getWindowManager().getDefaultDisplay().getSize(point);
                float bottomMargin = point.x * getResources().getDimension(R.dimen.tab_bar_bottom_add_contact_margin) / getResources().getDimension(R.dimen.tab_bar_ding_item_width);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) addButton.getLayoutParams();
                lp.bottomMargin = (int)(bottomMargin);
                addButton.setLayoutParams(lp);
                addButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        swipeRefresh = view.findViewById(R.id.group_list_swp_refresh);
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull to refresh never shows the bind-request dialog; the spinner is stopped in
                // the request step once the request is done.
                requestGroups(false);
            }
        });
        errorPage = view.findViewById(R.id.group_list_error);
        errorPage.setBtnRetryOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry only asks for the product config again. The page then updates through the
                // product config and request subjects subscribed below. Nothing is requested when
                // there is no current watch.
                WatchInfo currentWatch = AppManager.getInstance().getWatchManagerModel().getCurrentWatch();
                if (currentWatch != null) {
                    AppManager.getInstance().getWatchSkinModel()
                           .requestProductConfig(getActivity(), currentWatch.getProductType());
                }
            }
        });

        // The top bar height becomes the top margin of both the list and the error page, so they
        // line up below MainActivity's bar.
        int offset = getActivity() instanceof MainActivity ? (int) ((MainActivity)getActivity()).getTopBarHeight() : 0;
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) swipeRefresh.getLayoutParams();
        flp.topMargin = offset;
        swipeRefresh.setLayoutParams(flp);
        flp = (FrameLayout.LayoutParams) errorPage.getLayoutParams();
        flp.topMargin = offset;
        errorPage.setLayoutParams(flp);

        // Each subscription below is added under this.toString(), so the single unsubscribe call
        // in onDestroyView removes all of them together.
        Subscription groupChanged = AppManager.getInstance().getChatModel().groupsChanged
            .subscribe(new Action1<Integer>() {
                @Override
                public void call(Integer integer) {
                        loadGroups();
                }
            });
        SubscriptionManager.add(this.toString(), groupChanged);

        Subscription sharedListChanged = AppManager.getInstance().getSharedListModel().unreadSubject
            .subscribe(new Action1<Integer>() {
                @Override
                public void call(Integer listEvent) {
                    // An unread change only rebinds the rows and updates the chat tab badge; the
                    // group list itself is not reloaded.
                    refreshAdapter();
                }
            });
        SubscriptionManager.add(this.toString(), sharedListChanged);

        Subscription currentWatchChanged = AppManager.getInstance().getWatchManagerModel().getCurrentWatchIdChangedSubject()
            .subscribe(new Action1<Integer>() {
                @Override
                public void call(Integer watch) {
                    refreshWatchState();
                }
            });
        SubscriptionManager.add(this.toString(), currentWatchChanged);

        Subscription skinChanged = AppManager.getInstance().getWatchSkinModel().getProductConfigSubject()
            .subscribe(new Action1<Integer>() {
                @Override
                public void call(Integer skin) {
                    refreshWatchState();
                }
            });
        SubscriptionManager.add(this.toString(), skinChanged);

        Subscription skinStateChanged = AppManager.getInstance().getWatchSkinModel().getRequestSubject()
            .subscribe(new Action1<Integer>() {
                @Override
                public void call(Integer skinState) {
                    updateErrorView();
                }
            });
        SubscriptionManager.add(this.toString(), skinStateChanged);
        Subscription onBindSubscription = AppManager.getInstance().getWatchManagerModel().getWatchAddedSubject()
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer currentUser) {
                        // Adding or removing a watch fetches the groups again, without the
                        // bind-request dialog.
                        requestGroups(false);
                    }
                });
        SubscriptionManager.add(this.toString(), onBindSubscription);
        Subscription onUnbindSubscription = AppManager.getInstance().getWatchManagerModel().getWatchRemovedSubject()
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer currentUser) {
                        requestGroups(false);
                    }
                });
        SubscriptionManager.add(this.toString(), onUnbindSubscription);
        // Only the first fetch may show the bind-request dialog. loadGroups then shows the groups
        // the model already holds, before the server answers, and the two refresh calls set which
        // page is visible and what the error page shows.
        requestGroups(true);
        loadGroups();
        refreshWatchState();
        updateErrorView();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt on each resume, so it reflects changes made in the chat or settings
        // screens opened from here.
        loadGroups();
        refreshAdapter();
    }

    @Override
    public void onDestroyView() {
        // Must run before super so that no subscription calls back into views that are being torn
        // down.
        SubscriptionManager.unsubscribe(this.toString());
        super.onDestroyView();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When this page becomes visible, MainActivity's swipe is disabled and the top bar alpha
        // is set again from this page's own scroll position.
        if (isVisibleToUser && getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).setSwipeEnabled(false);
            ((MainActivity)getActivity()).updateTopBarAlpha(scrollOffset);
        }
    }

    private void refreshWatchState() {
        WatchInfo currentWatch = AppManager.getInstance().getWatchManagerModel().getCurrentWatch();
        // The current watch can be null here and is passed to the skin model as it is. The list
        // and the error page are always shown one at a time.
        if (!AppManager.getInstance().getWatchSkinModel().isProductConfigAvailable(getActivity(), currentWatch)) {
            swipeRefresh.setVisibility(View.GONE);
            errorPage.setVisibility(View.VISIBLE);
        } else {
            swipeRefresh.setVisibility(View.VISIBLE);
            errorPage.setVisibility(View.GONE);
        }
    }

    private void updateErrorView() {
        if (AppManager.getInstance().getWatchSkinModel().isProductConfigLoading()) {
            // State 0 shows the loading text and state 1 shows the refresh tip with the retry
            // button.
            errorPage.showState(0, getString(R.string.loading));
        } else {
            errorPage.showState(1, getString(R.string.refresh_tips));
        }
    }

    // Drops type-1 groups whose watch member has an unsupported product type
    private void loadGroups() {
        // Removal is done on the list returned by the chat model. For a group of type 1, the
        // member whose id equals the group's watchId decides whether the group is kept, based on
        // that member's product type.
        groups = AppManager.getInstance().getChatModel().getGroups();
        if (groups != null) {
            for (int i = 0; i < groups.size(); ++i) {
                GroupInfo group = groups.get(i);
                if (group.getType() == 1) {
                    String watchId = groups.get(i).getWatchId();
                    for (GroupMemberInfo info : group.getGroupMemberInfoList()) {
                        if (watchId.equals(info.getId())) {
                            if (!AppManager.getInstance().getWatchSkinModel()
                              .isShowChatGroupFriendWatch(getActivity(), info.getProductType())) {
                                // i-- pulls the index back, so the element that moved into slot i
                                // is checked next. Removing at i = 2 makes the old element 3 the
                                // new element 2, and ++i returns to 2.
                                groups.remove(i--);
                            }
                        }
                    }
                }
            }
            // When the model has no groups, the adapter keeps its previous list and is not
            // notified.
            adapter.setGroupList(groups);
            adapter.notifyDataSetChanged();
        }
    }

    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).updateChatTabBadge();
        }
    }

    /**
     * The step is called as the request changes state. It returns while the request is still
     * Getting, and once the request is done it stops the refresh spinner. Result code 10000 leads
     * on to the bind-request check; any other code shows an error dialog under the friends title.
     */
    private void requestGroups(final boolean showBindDialog) {
        TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    return;
                }
                if (request.isDone()) {
                    swipeRefresh.setRefreshing(false);
                    if (request.resultCode == 10000) {
                        showBindRequestDialog(showBindDialog);
                    } else {
                        ErrorDialogHelper.showErrorCode(GroupListFragment.this.getActivity(),
                            R.string.title_friends, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getChatModel().fetchGroups(request);
    }

    /**
     * The bind requests are fetched even when showDialog is false; that flag only decides whether
     * the dialog is shown.
     */
    private void showBindRequestDialog(final boolean showDialog) {
        TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    return;
                }
                if (!request.isDone() || request.resultCode != 10000) {
                    return;
                }
                // The reply can arrive after the fragment has been detached, when getActivity and
                // getString can no longer be used, so the dialog is skipped then.
                if (!GroupListFragment.this.isAdded() || !showDialog) {
                    return;
                }
                // The key is checked first because a missing entry would make the Boolean cast
                // unbox null.
                if (request.extras.containsKey("is_have_unhandled_bind_request") &&
                        (Boolean) request.extras.get("is_have_unhandled_bind_request")) {
                    new AlertDialogBuilder(GroupListFragment.this.getActivity())
                            .setTitle(R.string.title_friends)
                            .setMessage(GroupListFragment.this.getString(R.string.has_no_disposed_friends_request))
                            .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                        dialog.dismiss();
                                    }
                                })
                            .setPositiveButton(R.string.friend_request,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                        // Opens the message notification screen with the extras
                                        // that pick the category and message type to list.
                                        Intent intent = new Intent(GroupListFragment.this.getActivity(), MsgNotificationCategoryActivity.class);
                                        intent.putExtra("INTENT_KEY_MSG_NOTIFICATION_CATEGORY", 100);
                                        intent.putExtra("INTENT_KEY_SHOW_MSG_TYPE", 1);
                                        dialog.dismiss();
                                        GroupListFragment.this.startActivity(intent);
                                    }
                                })
                            .show();
                }
            }
        });
        AppManager.getInstance().getSharedModel().fetchBindRequests(request);
    }
}
