/*
 * Shows the growth-plan rewards as a two-column grid under a header card, and shows a red dot on
 * the review entry while any exchange application has status 0. The data lives in the growth-plan
 * model reached through AppManager. The activity sends requests through that model, and three
 * model observables call refreshViews, which rereads the reward list and the application list and
 * redraws both. The inner adapter reads rewardList and integral straight from the activity, so
 * refreshViews must replace the list before it notifies the adapter. Tapping a reward opens
 * RewardSetActivity in edit mode with that reward.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.GrowthPlan.RewardApplyInfo;
import com.obsalin.watch2.Iflytek.Model.GrowthPlan.RewardInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class RewardListActivity extends BaseActivity
{
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private TextView reviewEntry;
    private ImageView redDot;

    /**
     * Points total copied from the model, read by the adapter for every reward's progress bar; it
     * is held as a long but cast to int when given to the bar.
     */
    private long integral;
    /**
     * Starts empty and is replaced by refreshViews with whatever list the model returns; the
     * adapter maps grid position p to index p - 1 of this list.
     */
    private List<RewardInfo> rewardList = new ArrayList<RewardInfo>();

    private RewardAdapter adapter;
    /**
     * Only loadRewardList uses this field: its step passes the current dialog to showLoading and
     * stores what comes back, so dismissLoading later gets that same object.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reward_list);

        // Set before initViews so the first refreshViews already sees the current integral.
        this.integral = AppManager.getInstance().getGrowthPlanModel().getIntegral();

        this.initViews();

        // All three subscriptions end in refreshViews, which rereads the whole model, so the
        // emitted value is only a trigger. They share this activity's toString() key so onDestroy
        // removes them in one call.
        Subscription subscription = AppManager.getInstance().getGrowthPlanModel().getIntegralObservable().subscribe(new Action1<Integer>()
        {
            @Override
            public void call(Integer integral)
            {
                // Reads the model rather than the emitted value, and runs before refreshViews so
                // the rebound progress bars use the new total.
                RewardListActivity.this.integral = AppManager.getInstance().getGrowthPlanModel().getIntegral();
                RewardListActivity.this.refreshViews();
            }
        });
        SubscriptionManager.add(toString(), subscription);

        subscription = AppManager.getInstance().getGrowthPlanModel().getRewardApplyObservable().subscribe(new Action1<Integer>()
        {
            @Override
            public void call(Integer status)
            {
                RewardListActivity.this.refreshViews();
            }
        });
        SubscriptionManager.add(toString(), subscription);

        subscription = AppManager.getInstance().getGrowthPlanModel().getRewardListObservable().subscribe(new Action1<Integer>()
        {
            @Override
            public void call(Integer status)
            {
                RewardListActivity.this.refreshViews();
            }
        });
        SubscriptionManager.add(toString(), subscription);

        // Only today's records and the exchange applications are requested here; the reward list
        // itself is first requested from onResume.
        this.loadRewards();

        this.loadRewardApplyList();
    }

    @Override
    protected void onResume()
    {
        // Runs after onCreate and again each time the screen comes back to the front, so rewards
        // added or edited in RewardSetActivity appear when that screen closes.
        this.loadRewardList();

        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        // Drops every subscription added under this key; left in place, model updates would keep
        // calling refreshViews on the finished activity.
        SubscriptionManager.remove(toString());

        super.onDestroy();
    }

    private void initViews()
    {
        this.setTitleRes(R.string.reward_list_title);

        this.reviewEntry = this.findViewById(R.id.tv_reward_review_entry);
        // Opens the exchange review screen; the red dot next to this entry is set by refreshViews.
        this.reviewEntry.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(RewardListActivity.this, RewardExchangeReviewActivity.class);
                RewardListActivity.this.startActivity(intent);
            }
        });
        this.redDot = this.findViewById(R.id.iv_reward_review_reddot);

        this.recyclerView = this.findViewById(R.id.rv_rewards);
        // Two columns with no span size lookup set, so the header takes one cell like any reward.
        this.recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        this.adapter = new RewardAdapter();
        this.recyclerView.setAdapter(this.adapter);

        this.refreshLayout = this.findViewById(R.id.srl_main);
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Pull-to-refresh reloads the reward list and the applications, but not the
                // today's-records request made in onCreate.
                RewardListActivity.this.loadRewardList();
                RewardListActivity.this.loadRewardApplyList();

                // Called in the same callback as the two loads, so the pull spinner stops at once
                // and does not track the requests; only loadRewardList shows a loading dialog.
                RewardListActivity.this.refreshLayout.setRefreshing(false);
            }
        });

        // Needs adapter and redDot assigned above; refreshViews uses redDot without a null
        // check.
        this.refreshViews();
    }

    private void refreshViews()
    {
        // Takes the model's list object as it is, then notifies the adapter so getItemCount and
        // every bound cell see the new contents.
        this.rewardList = AppManager.getInstance().getGrowthPlanModel().getRewardList();
        if (this.adapter != null)
        {
            this.adapter.notifyDataSetChanged();
        }

        boolean hasPendingRequests = false;

        // 有状态为 0 的兑换申请时显示红点
        if (AppManager.getInstance().getGrowthPlanModel().getRewardApplyList().size() > 0)
        {
            // An empty application list skips the loop and leaves the dot GONE; the loop stops at
            // the first item with status 0.
            for (RewardApplyInfo item : AppManager.getInstance().getGrowthPlanModel().getRewardApplyList())
            {
                if (item.getStatus() == 0)
                {
                    hasPendingRequests = true;
                    break;
                }
            }
        }

        if (hasPendingRequests)
        {
            this.redDot.setVisibility(View.VISIBLE);
        }
        else
        {
            this.redDot.setVisibility(View.GONE);
        }
    }

    private void loadRewardList()
    {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep()
        {
            @Override
            public void execute()
            {
                // Branches on the request state: Getting shows the loading dialog, and a finished
                // request hides it before its result code is checked.
                if (request.state == OurRequest.ResRequestState.Getting)
                {
                    loadingDialog = LoadingDialogHelper.showLoading(RewardListActivity.this, loadingDialog);
                }
                else if (request.isDone())
                {
                    LoadingDialogHelper.dismissLoading(loadingDialog);

                    // 10000 is the only code taken as success; any other code opens an error
                    // dialog that shows the code, and the response data is not read here.
                    if (request.resultCode != 10000)
                    {
                        ErrorDialogHelper.showErrorCode(RewardListActivity.this,

                                R.string.error_message_failed_to_obtain_reward_list, request.resultCode);
                    }
                }
            }
        });

        AppManager.getInstance().getGrowthPlanModel().requestRewardList(request);
    }

    private void loadRewardApplyList()
    {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep()
        {
            @Override
            public void execute()
            {
                if (request.state == OurRequest.ResRequestState.Getting)
                {
                }
                else if (request.isDone())
                {
                    if (request.resultCode != 10000)
                    {
                    }
                }
            }
        });

        AppManager.getInstance().getGrowthPlanModel().requestRewardApplyList(request);
    }

    private void loadRewards()
    {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep()
        {
            @Override
            public void execute()
            {
                if (request.state == OurRequest.ResRequestState.Getting)
                {
                }
                else if (request.isDone())
                {
                    if (request.resultCode != 10000)
                    {
                    }
                }
            }
        });

        // 起止日期都取今天
        AppManager.getInstance().getGrowthPlanModel().requestRewardRecords(request, DateUtil.getTodayDate(), DateUtil.getTodayDate());
    }

    /**
     * Position 0 is the header and positions 1 to n map to rewardList indices 0 to n-1; for
     * example, three rewards give a count of 4, and position 3 binds rewardList.get(2).
     */
    protected class RewardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_DATA = 1;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Any view type other than TYPE_HEADER gets a reward cell.
            switch (viewType)
            {
            case TYPE_HEADER:
                View header = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_reward_list, parent, false);
                return new HeaderViewHolder(header);

            default:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reward, parent, false);
                return new RewardViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            if (holder instanceof HeaderViewHolder)
            {
                HeaderViewHolder viewHolder = (HeaderViewHolder)holder;
                viewHolder.headerIcon.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Information dialog only; the single button, the back key and taps
                        // outside all close it.
                        new CommonDialog.AlertDialogBuilder(RewardListActivity.this)
                                .setTitle(R.string.reward_dialog_titleinfo)
                                .setMessage(R.string.reward_dialog_messageinfo)
                                .setPositiveButton(R.string.dialog_button_label_got_it, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                    }
                                })
                                .setCancelable(true).setCanceledOnTouchOutside(true)
                                .show();
                    }
                });

                viewHolder.addButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Intent intent = new Intent(RewardListActivity.this, RewardSetActivity.class);
                        // 传入的flag 为 0 代表添加奖励 ,1则代表编辑
                        intent.putExtra("INTENT_KEY_REWARD_SET_FLAG", 0);
                        RewardListActivity.this.startActivity(intent);
                    }
                });
            }
            else if (holder instanceof RewardViewHolder)
            {
                RewardViewHolder viewHolder = (RewardViewHolder)holder;
                // 第 0 项是头部，奖励从第 1 项开始
                final RewardInfo info = RewardListActivity.this.rewardList.get(position - 1);

                // Glide shows ic_plans_default in the cell until the icon has loaded.
                Glide.with(viewHolder.itemView.getContext()).load(info.getIcon()).placeholder(R.drawable.ic_plans_default).into(viewHolder.rewardIcon);
                viewHolder.titleView.setText(info.getTitle());
                // Limit type 0 shows the no-limit label; any other type puts getCountRemains into
                // the reward_in_stock format string.
                if (info.getCountLimitType() == 0)
                {
                    viewHolder.countLabel.setText(R.string.reward_no_limit);
                }
                else
                {
                    viewHolder.countLabel.setText(String.format(RewardListActivity.this.getString(R.string.reward_in_stock),
                            info.getCountRemains()));
                }
                viewHolder.costView.setText(String.valueOf(info.getIntegralCost()));

                // A zero cost would give the bar a maximum of 0, so the bar uses the current
                // points as both max and progress and shows as full. For example, 30 points with
                // cost 50 show 30/50, and with cost 0 they show 30/30.
                if (info.getIntegralCost() == 0)
                {
                    viewHolder.progressBar.setMax((int) RewardListActivity.this.integral);
                    viewHolder.progressBar.setProgress((int) RewardListActivity.this.integral);
                }
                else
                {
                    viewHolder.progressBar.setMax(info.getIntegralCost());
                    viewHolder.progressBar.setProgress((int) RewardListActivity.this.integral);
                }


                // Every bound reward cell gets the disabled background, and a tap on the button
                // opens the error_message_apply_equal_integral_ll dialog whatever the cost or the
                // points.
                viewHolder.exchangeButton.setBackgroundResource(R.drawable.btn_rewardlist_disabled);
                viewHolder.exchangeButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        ErrorDialogHelper.showErrorResId(RewardListActivity.this, R.string.error_message_apply_equal_integral_ll);
                    }
                });

                // Each bind replaces the cell's click listener, so a recycled cell always opens
                // the reward it shows now.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Intent intent = new Intent(RewardListActivity.this, RewardSetActivity.class);
                        // 传入的flag 为 0 代表添加奖励 ,1则代表编辑
                        intent.putExtra("INTENT_KEY_REWARD_SET_FLAG", 1);
                        // putExtra accepts the RewardInfo only as Serializable or Parcelable; the
                        // edit screen reads it under this key together with flag 1.
                        intent.putExtra("INTENT_KEY_REWARD_INFO", info);
                        RewardListActivity.this.startActivity(intent);
                    }
                });
            }
        }

        @Override
        public int getItemCount()
        {
            // Header plus one cell per reward; a null list from the model counts as empty and
            // leaves only the header.
            return (RewardListActivity.this.rewardList != null ? RewardListActivity.this.rewardList.size() : 0) + 1;
        }

        @Override
        public int getItemViewType(int position)
        {
            return position == 0 ? TYPE_HEADER : TYPE_DATA;
        }

        private class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private ImageView headerIcon;
            private Button addButton;

            public HeaderViewHolder(View itemView)
            {
                super(itemView);
                this.headerIcon = itemView.findViewById(R.id.iv_rewardlist_header_icon);
                this.addButton = itemView.findViewById(R.id.btn_reward_add);
            }
        }

        private class RewardViewHolder extends RecyclerView.ViewHolder
        {
            private ImageView rewardIcon;
            private TextView titleView;
            private TextView costView;
            private ProgressBar progressBar;
            private TextView countLabel;
            private Button exchangeButton;

            public RewardViewHolder(View itemView)
            {
                super(itemView);

                this.rewardIcon = itemView.findViewById(R.id.iv_reward_icon);
                this.countLabel = itemView.findViewById(R.id.tv_reward_count_label);
                this.progressBar = itemView.findViewById(R.id.pb_reward_progress);
                this.titleView = itemView.findViewById(R.id.tv_reward_title);
                this.costView = itemView.findViewById(R.id.tv_reward_cost);
                this.exchangeButton = itemView.findViewById(R.id.btn_reward_exchange);
            }
        }
    }
}
