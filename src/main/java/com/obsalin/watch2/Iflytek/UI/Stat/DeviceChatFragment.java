/*
 * Shows the chat history of the current watch as a list ordered oldest first and keeps it current
 * with three requests: a full reload of recent chats, older chats fetched by pull-to-refresh and
 * put in front, and newer chats polled every ten seconds between onResume and onPause and
 * appended. A tag in pendingRequests allows only one request of each kind at a time. Every result
 * passes through refreshChatList, which hides chats at or below the watch's stored last-chat id,
 * removes duplicates and updates the empty view and the activity's delete button. Deleting only
 * moves that stored id to the newest loaded chat.
 */
package com.obsalin.watch2.Iflytek.UI.Stat;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Model.Stat.DeviceChatInfo;
import com.obsalin.watch2.Iflytek.Model.Stat.StatModel;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Base.BaseFragment;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DeviceChatFragment extends BaseFragment implements StatActivity.DeleteClickListener
{
    /**
     * The three tags key pendingRequests, one per request kind.
     */
    private static String RECENT_TAG = "REQUEST_GET_RECENT_DEVICE_CHAT_INFO";
    private static String NEW_TAG = "REQUEST_GET_NEW_DEVICE_CHAT_INFO";
    private static String OLD_TAG = "REQUEST_GET_OLD_DEVICE_CHAT_INFO";
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private DeviceChatAdapter chatAdapter;
    private TextView emptyView;
    private TextView loadingView;
    private List<DeviceChatInfo> chats = new ArrayList<>();
    /**
     * A tag is added before its request is sent and removed when the request's step sees isDone.
     */
    private Set<String> pendingRequests = new HashSet<>();
    private Handler handler = new Handler();
    private RefreshTask autoRefreshTask;

    public DeviceChatFragment()
    {
        // A single instance is kept so removeCallbacks in stopAutoRefresh can find the posted
        // task.
        autoRefreshTask = new RefreshTask();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_stat_device_chat, container, false);

        refreshLayout = view.findViewById(R.id.refresh_layout);
        recyclerView = view.findViewById(R.id.recycler_view);
        emptyView = view.findViewById(R.id.empty_view);
        loadingView = view.findViewById(R.id.loading_view);

        initViews();

        ((StatActivity)getActivity()).setDeleteListener(this);
        // The first load counts as manual so the loading view appears; the host must be a
        // StatActivity, since this fragment registers as its delete listener just above.
        requestRecentChats(true);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Polling runs only between onResume and onPause.
        startAutoRefresh();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        stopAutoRefresh();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Drops subscriptions filed under this fragment's toString() value.
        SubscriptionManager.unsubscribe(toString());
    }

    private void initViews(){

        if(recyclerView != null )
        {
            chatAdapter = new DeviceChatAdapter(getActivity(),chats);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(chatAdapter);
        }

        refreshLayout.setColorSchemeColors(getActivity().getResources().getColor(R.color.color_theme));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Pull-to-refresh pages backwards from the oldest loaded chat; with nothing loaded
                // it does a full reload instead.
                if(chats.isEmpty())
                {
                    requestRecentChats(false);
                }
                else
                {
                    requestOldChats(chats.get(0).getChatId(), chats.get(0).getCreateTime());
                }
            }
        });


    }

    private void refreshChatList()
    {
        // 刷新内容、删键状态
        long lastChatId = AppManager.getInstance().getStatModel().getLastChatId(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        if(chats.size() > 0)
        {
            for (int i = 0; i < chats.size(); i++) {
                // Chats at or below the stored id count as deleted; the i-- after removal rechecks
                // the index the next element moved into, e.g. removing index 2 shifts index 3 to
                // 2.
                if (chats.get(i).getChatId() <= lastChatId) {
                    chats.remove(i);

                    i--;
                }
            }
        }

        // 更新删除按钮
        if (chats.size() > 0)
        {
            emptyView.setVisibility(View.GONE);
            // getActivity returns null once the fragment is detached, so the button update is
            // skipped then.
            if(getActivity()!=null)
            {
                ((StatActivity) getActivity()).setDeleteButtonVisible(true);
            }
        }
        else
        {
            emptyView.setVisibility(View.VISIBLE);
            if(getActivity()!=null)
            ((StatActivity)getActivity()).setDeleteButtonVisible(false);
        }

        // LinkedHashSet keeps the first occurrence of each chat in list order; what counts as a
        // duplicate depends on DeviceChatInfo's equals and hashCode.
        removeDuplicates();
        chatAdapter.notifyDataSetChanged();
    }

    private void removeDuplicates(){
        Set<DeviceChatInfo> set = new LinkedHashSet<>();
        set.addAll(chats);
        chats.clear();
        chats.addAll(set);
    }

    @Override
    public void onDeleteClick()
    {
        Log.d("StatDeviceChatFragment","onClickDelete");
        new CommonDialog.AlertDialogBuilder(getActivity())
                .setTitle(R.string.define_delete_chat_info)
                .setMessage(R.string.cant_recover_lost_chat)
                .setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.delete,new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();

                        deleteChats();
                    }
                })
                .show();
    }

    // 删除
    private void deleteChats()
    {
        // 更新lastChatId
        if(chats.size() > 0) {
            StatModel statModel = AppManager.getInstance().getStatModel();
            String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
            // Only the local marker moves: the last list entry is the newest chat, so
            // refreshChatList drops every loaded chat, and later fetches stay filtered by the same
            // id.
            statModel.setLastChatId(watchId, chats.get(chats.size() - 1).getChatId());

            // 刷新列表
            refreshChatList();
        }
    }

    private void requestRecentChats(final boolean bManual)
    {
        // Set.add returns false while the tag is present, so a second reload during one in flight
        // is dropped.
        if (!pendingRequests.add(RECENT_TAG))
            return;

        final TokenRequest request = new TokenRequest();

        request.steps.add(new RequestStep()
        {
            @Override
            public void execute()
            {
                // The loading view appears only for manual loads while the request is in the
                // Getting state.
                if (request.state== OurRequest.ResRequestState.Getting && bManual)
                    loadingView.setVisibility(View.VISIBLE);

                // The step is called as the request moves through its states; results are handled
                // once it is done.
                if (request.isDone())
                {
                    refreshLayout.setRefreshing(false);
                    loadingView.setVisibility(View.GONE);

                    if (request.resultCode == 10000)
                    {
                        // Measured before the list changes, so the view follows new rows only if
                        // the user was already at the end.
                        boolean isAtBottom = isAtBottom();
                        List<DeviceChatInfo> deviceChatList = (List<DeviceChatInfo>)request.extras.get("chat_list");

                        // A null list leaves the current chats as they are.
                        if (deviceChatList != null)
                        {
                            chats.clear();
                            chats.addAll(deviceChatList);

                           refreshChatList();
                        }

                        if (isAtBottom)
                            scrollToBottom();
                    }
                    else
                    {
                        // Automatic reloads stay quiet on result 10002; manual reloads report
                        // every failure code.
                        if (bManual || request.resultCode != 10002)
                            ErrorDialogHelper.showError(getActivity(), R.string.failed_to_get_course_info,request.resultCode);
                    }

                    // Released on success and failure alike so the next reload can start.
                    pendingRequests.remove(RECENT_TAG);
                }
            }
        });

        AppManager.getInstance().getStatModel().fetchLatestChat(request);
    }

    private void requestOldChats(final long deviceChatSn,long createTime)
    {
        if (!pendingRequests.add(OLD_TAG))
            return;

        final TokenRequest request = new TokenRequest();

        request.steps.add(new RequestStep()
        {
            @Override
            public void execute() {
                if (request.isDone()) {
                    refreshLayout.setRefreshing(false);

                    if (request.resultCode == 10000) {
                        List<DeviceChatInfo> deviceChatList = (List<DeviceChatInfo>) request.extras.get("chat_list");
                        int oldSize = chats.size();
                        // Older chats go to the front to keep the oldest-first order.
                        chats.addAll(0, deviceChatList);

                        refreshChatList();

                        int newSize = chats.size();

                        // The number of rows added in front, after filtering, is the index of the
                        // previous top row, e.g. 20 rows plus 15 older give 35 and position 15,
                        // keeping the previous first chat at the top.
                        int index = newSize-oldSize;
                        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                        layoutManager.scrollToPositionWithOffset(index, 0);
                    } else {
                        ErrorDialogHelper.showError(getActivity(), R.string.failed_to_get_course_info,request.resultCode);
                    }

                    pendingRequests.remove(OLD_TAG);
                }
            }
        });

        AppManager.getInstance().getStatModel().fetchOlderChat(request, deviceChatSn,createTime);
    }

    private void requestNewChats(final long deviceChatSn,long createTime)
    {
        if (!pendingRequests.add(NEW_TAG))
            return;

        final TokenRequest request = new TokenRequest();

        request.steps.add(new RequestStep()
        {
            @Override
            public void execute()
            {
                if (request.isDone())
                {
                    // Polling failures are silent; the tag is still released below so the next
                    // tick can retry.
                    if (request.resultCode == 10000)
                    {
                        boolean isAtBottom = isAtBottom();
                        List<DeviceChatInfo> deviceChatList = (List<DeviceChatInfo>)request.extras.get("chat_list");

                        chats.addAll(deviceChatList);

                        refreshChatList();

                        // Scrolls only when rows arrived and the user was already at the end.
                        if (isAtBottom && deviceChatList.size()>0)
                            scrollToBottom();
                    }

                    pendingRequests.remove(NEW_TAG);
                }
            }
        });

        AppManager.getInstance().getStatModel().fetchNewerChat(request, deviceChatSn,createTime);
    }

    private boolean isAtBottom()
    {
        LinearLayoutManager manager = (LinearLayoutManager)recyclerView.getLayoutManager();
        int last = manager.findLastVisibleItemPosition();

        // With nothing laid out yet, the list counts as being at the bottom, so the first load
        // scrolls to the end.
        if (last==RecyclerView.NO_POSITION)
            return true;
        else
            return (chatAdapter.getItemCount()-1)==last;
    }

    private void scrollToBottom()
    {
        // Skips an empty list, where there is no position to scroll to.
        int itemCount = recyclerView.getAdapter().getItemCount();

        if (itemCount==0)
            return;

        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        layoutManager.scrollToPositionWithOffset(itemCount-1, -recyclerView.getHeight());
    }

    /**
     * Polling task that reposts itself 10000 ms ahead each time it runs, so it repeats until
     * stopAutoRefresh removes it.
     */
    private class RefreshTask implements Runnable
    {
        @Override
        public void run()
        {
            // 重复执行
            handler.postDelayed(autoRefreshTask, 10000);

            // The next tick is queued first; with no chats it does a full reload, otherwise it
            // asks for chats newer than the last one.
            if(chats.size() < 1)
            {
                requestRecentChats(false);
            }
            else
            {
                requestNewChats(chats.get(chats.size() -1).getChatId(),chats.get(chats.size()-1).getCreateTime());
            }
        }
    }

    public void startAutoRefresh()
    {
        // Removing first keeps at most one copy of the task queued.
        stopAutoRefresh();

        handler.post(autoRefreshTask);
    }

    public void stopAutoRefresh()
    {
        handler.removeCallbacks(autoRefreshTask);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Re-applies the deletion filter and delete-button state when the tab becomes visible and
        // chats are loaded.
        if(getUserVisibleHint()){
            if(chats.size() > 0)
                refreshChatList();
        }
    }

}
