/*
 * Shows a fixed set of four message categories for the current watch, each with its latest message
 * and unread count from the shared list model. onCreate may switch the current watch from the
 * intent, then builds the adapter. It then asks the message model for unread messages, and the
 * request's step redraws the list when it is done. Every bind reads the current watch id and the
 * shared model afresh. A redraw is therefore all that is needed after new messages arrive or after
 * the category screen changes them, which is why onResume also redraws.
 */
package com.obsalin.watch2.Iflytek.UI.Msg;

import ZallaTix.OurRequestManager.RequestStep;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

/**
 * 消息通知中心: the message categories of the current watch, each with its latest message and
 * unread count; a tap opens MsgNotificationCategoryActivity for that category, and the toolbar's
 * settings entry opens MsgNotificationSettingActivity.
 */
public class MsgNotificationActivity extends BaseActivity {

    /**
     * The categories MsgNotificationCategoryActivity lists messages for, with their titles.
     */
    private static final int[] CATEGORIES = {MsgInfo.CATEGORY_HEALTH, MsgInfo.CATEGORY_BATTERY,
            MsgInfo.CATEGORY_SOS_TASK, MsgInfo.CATEGORY_SYSTEM};
    /**
     * Index i is the title of CATEGORIES[i]. Both arrays must keep the same length and order,
     * since rows are counted by CATEGORIES and titled by position.
     */
    private static final int[] CATEGORY_TITLES = {R.string.health_alarm, R.string.battery_alarm,
            R.string.sos_task_alarm, R.string.sys_notice_alarm};

    private CategoryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_notification);
        setTitleRes(R.string.msg_notification_title);
        findViewById(R.id.iv_msg_notification_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MsgNotificationActivity.this, MsgNotificationSettingActivity.class));
            }
        });

        // From a notification the watch it is about becomes the current watch, if it is bound,
        // since the category screen lists the current watch's messages.
        String watchId = getIntent().getStringExtra("INTENT_KEY_WATCH_ID");
        if (!TextUtils.isEmpty(watchId)) {
            // An id that matches no bound watch leaves the current watch unchanged.
            for (WatchInfo watch : AppManager.getInstance().getWatchManagerModel().getWatchList()) {
                if (watchId.equals(watch.getId())) {
                    AppManager.getInstance().getWatchManagerModel().setCurrentWatchId(watchId);
                    break;
                }
            }
        }

        RecyclerView recyclerView = findViewById(R.id.rv_msg_category);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CategoryAdapter();
        recyclerView.setAdapter(adapter);

        // Called after the adapter exists, since the request's step redraws it.
        requestMsgNotifications();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The category screen marks messages read or deletes them.
        adapter.notifyDataSetChanged();
    }

    /**
     * 拉取新的消息通知, then shows them
     */
    private void requestMsgNotifications() {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                // The step checks isDone, so it redraws only once the request has finished, and it
                // skips a screen that is already finishing.
                if (request.isDone() && !isFinishing()) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
        AppManager.getInstance().getMsgModel().requestUnreadMsg(request);
    }

    private void openCategory(int category) {
        Intent intent = new Intent(this, MsgNotificationCategoryActivity.class);
        // Only the category is passed; the watch is whichever one is current.
        intent.putExtra("INTENT_KEY_MSG_NOTIFICATION_CATEGORY", category);
        startActivity(intent);
    }

    private class CategoryAdapter extends RecyclerView.Adapter<CategoryHolder> {
        @Override
        public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CategoryHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_msg_notification_category, parent, false));
        }

        @Override
        public void onBindViewHolder(CategoryHolder holder, int position) {
            final int category = CATEGORIES[position];
            // Read at each bind, so rows follow a watch switch without rebuilding the adapter.
            String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
            holder.titleView.setText(CATEGORY_TITLES[position]);

            // The category becomes its list of message types, and both the latest message and the
            // unread count are looked up for those types only.
            MsgInfo latest = AppManager.getInstance().getSharedListModel().getLatestMsgNotification(
                    watchId, MsgInfo.getTypeListByCategory(category));
            if (latest != null) {
                holder.latestView.setText(latest.getTitle());
                holder.timeView.setText(latest.getTime());
            } else {
                holder.latestView.setText(R.string.msg_notification_none);
                // Cleared so that a recycled holder does not keep another category's time.
                holder.timeView.setText("");
            }

            int unread = AppManager.getInstance().getSharedListModel().getUnreadMsgCountByType(
                    watchId, MsgInfo.getTypeListByCategory(category));
            holder.unreadView.setText(String.valueOf(unread));
            // A zero count hides the badge instead of showing 0.
            holder.unreadView.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);

            // Captures the category, not the position, so a tap opens the category the row was
            // bound to.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCategory(category);
                }
            });
        }

        @Override
        public int getItemCount() {
            return CATEGORIES.length;
        }
    }

    private static class CategoryHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView latestView;
        private TextView timeView;
        private TextView unreadView;

        private CategoryHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.tv_category_title);
            latestView = view.findViewById(R.id.tv_category_latest);
            timeView = view.findViewById(R.id.tv_category_time);
            unreadView = view.findViewById(R.id.tv_category_unread);
        }
    }
}
