/*
 * Shows the points balance, any pending points and a history of point records loaded backwards in
 * ten-day windows. lastRecordDate is the paging cursor: loadEarlierRecords asks for the ten days
 * before it, then moves it to the date the response names, or to null when none is given.
 * onRecordsLoaded appends each page and keeps loading until ten records are held or the cursor is
 * null. Scrolling to the bottom loads another older page. Pull-to-refresh loads from the first
 * held record's day to today and puts only records that are not already held at the front.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.GrowthPlan.RewardRecordInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class RewardScoreDetailActivity extends BaseActivity
{
    private LinearLayout emptyLayout;
    private LinearLayout pendingLayout;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private NestedScrollView scrollView;
    private TextView scoreView;
    private TextView pendingScoreView;

    /**
     * Held by the activity alongside the adapter's data: both are updated on append and on
     * prepend, and loadNewerRecords uses this list for its start date and to drop duplicates.
     */
    private List<RewardRecordInfo> records = new ArrayList<RewardRecordInfo>();
    private RewardScoreDetailAdapter adapter;
    private LoadingDialog loadingDialog;

    /**
     * Paging cursor; null means no older records remain, which stops loadEarlierRecords and, when
     * nothing is held, shows the empty view.
     */
    private Date lastRecordDate;
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reward_score_detail);

        initViews();

        // Only the header numbers depend on the points total, so a change just runs showScore
        // again.
        Subscription subscription = AppManager.getInstance().getGrowthPlanModel().getIntegralObservable().subscribe(new Action1<Integer>()
        {
            @Override
            public void call(Integer integral)
            {
                RewardScoreDetailActivity.this.showScore();
            }
        });
        SubscriptionManager.add(toString(), subscription);

        // Paging starts from now; this has to come before loadEarlierRecords, which returns early
        // while the date is null.
        this.lastRecordDate = new Date();
        this.loadEarlierRecords();
    }

    @Override
    protected void onDestroy()
    {
        SubscriptionManager.remove(toString());

        super.onDestroy();
    }

    private void initViews()
    {
        this.setTitleRes(R.string.reward_detail_label_title);
        this.pendingLayout = this.findViewById(R.id.ll_reward_pending);
        this.scoreView = this.findViewById(R.id.tv_reward_score);
        this.pendingScoreView = this.findViewById(R.id.tv_reward_pending);

        this.recyclerView = this.findViewById(R.id.rv_reward_score);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.adapter = new RewardScoreDetailAdapter(this, records);
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.addItemDecoration(new SpaceItemDecoration((int)this.getResources().getDimension(R.dimen.padding_item_divider)));
        // Lets the outer NestedScrollView do the scrolling, so its listener below sees the list's
        // full height and can detect the bottom.
        this.recyclerView.setNestedScrollingEnabled(false);

        this.scrollView = this.findViewById(R.id.sv_reward_detail);
        this.scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener()
        {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
            {
                // 滚动到底部时加载更早的记录
                if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()))
                {
                    // Bottom means the scroll offset equals the content height minus the viewport
                    // height exactly; with a null cursor this call returns at once.
                    RewardScoreDetailActivity.this.loadEarlierRecords();
                }
            }
        });

        this.refreshLayout = this.findViewById(R.id.srl_main);
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                RewardScoreDetailActivity.this.loadNewerRecords();

                // The spinner is stopped in the same callback, so it does not follow the request;
                // the loading dialog shows progress instead.
                RewardScoreDetailActivity.this.refreshLayout.setRefreshing(false);
            }
        });
        this.refreshLayout.setEnabled(true);

        this.emptyLayout = this.findViewById(R.id.ll_no_data);
    }

    /**
     * Receives each sorted page of older records and also redraws the header numbers.
     */
    private void onRecordsLoaded(List<RewardRecordInfo> list)
    {
        this.showScore();

        if (list != null && list.size() > 0)
        {
            this.adapter.appendRecords(list);
            this.records.addAll(list);
        }

        // Loads another page while fewer than 10 records are held. For example, a first page of 4
        // records starts another load, and a second page of 7 makes 11 and stops. A null cursor
        // ends this however few records there are.
        if (this.records.size() < 10 && this.lastRecordDate != null)
        {
            this.loadEarlierRecords();
        }

        // The empty view replaces the refresh layout only when paging has ended with nothing
        // found, so an empty window with older data still to come does not show it.
        if (this.records.size() == 0 && this.lastRecordDate == null)
        {
            this.emptyLayout.setVisibility(View.VISIBLE);
            this.refreshLayout.setVisibility(View.GONE);
        }
        else
        {
            this.emptyLayout.setVisibility(View.GONE);
            this.refreshLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showScore()
    {
        this.scoreView.setText(String.valueOf(AppManager.getInstance().getGrowthPlanModel().getIntegral()));
        // The pending row shows only when pending points are above 0; zero or less hides it.
        if (AppManager.getInstance().getGrowthPlanModel().getPendingIntegral() > 0)
        {
            this.pendingLayout.setVisibility(View.VISIBLE);
            this.pendingScoreView.setText(String.valueOf(AppManager.getInstance().getGrowthPlanModel().getPendingIntegral()));
        }
        else
        {
            this.pendingLayout.setVisibility(View.GONE);
        }
    }

    private void loadEarlierRecords()
    {
        if (this.lastRecordDate == null) return;
        final TokenRequest request = new TokenRequest();

        // 每次向前查询 10 天
        Calendar c = Calendar.getInstance();
        // The request covers the day ten days before the cursor up to the cursor itself; for
        // example, a cursor on the 20th asks for the 10th to the 20th.
        c.setTime(lastRecordDate);
        c.add(Calendar.DAY_OF_MONTH, -10);

        request.steps.add(new RequestStep()
        {
            @Override
            public void execute()
            {
                if (request.state == OurRequest.ResRequestState.Getting)
                {
                    loadingDialog = LoadingDialogHelper.showLoading(RewardScoreDetailActivity.this, loadingDialog);
                }
                else if (request.isDone())
                {
                    LoadingDialogHelper.dismissLoading(loadingDialog);

                    if (request.resultCode == 10000)
                    {
                        // The next cursor comes from the response rather than from c, so the
                        // server sets where the next window ends; a null or empty value ends
                        // paging.
                        String lastBeforeRecordDate = (String) request.extras.get("last_before_record_date");
                        if (TextUtils.isEmpty(lastBeforeRecordDate))
                        {
                            lastRecordDate = null;
                        }
                        else
                        {
                            lastRecordDate = DateUtil.parseDate(lastBeforeRecordDate);
                        }

                        ArrayList<RewardRecordInfo> list = (ArrayList<RewardRecordInfo>) request.extras.get("list");
                        // Sorted by RewardRecordInfo's natural order before it is appended.
                        Collections.sort(list);
                        onRecordsLoaded(list);
                    }
                    else
                    {
                        ErrorDialogHelper.showErrorCode(RewardScoreDetailActivity.this, R.string.error_message_failed_to_obtain_data, request.resultCode);
                    }
                }
            }
        });

        AppManager.getInstance().getGrowthPlanModel().requestRewardRecords(request, DateUtil.dateFormat.format(c.getTime()), DateUtil.dateFormat.format(lastRecordDate));
    }

    /**
     * Uses the same model request as older pages with its own date range and leaves the cursor
     * unchanged.
     */
    private void loadNewerRecords()
    {
        String startdate;
        // todayDate and endDate both hold today's date; the start is the day of records.get(0), or
        // today when nothing is held yet.
        String todayDate = DateUtil.dateFormat.format(new Date());
        String endDate = DateUtil.dateFormat.format(new Date());

        if (this.records != null && this.records.size() > 0)
        {
            // Parsing and then formatting turns the createTime string into the plain date form
            // that the request takes.
            startdate = DateUtil.dateFormat.format(DateUtil.parseDate(this.records.get(0).getCreateTime()));
        }
        else
        {
            startdate = todayDate;
        }

        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep()
        {
            @Override
            public void execute()
            {
                if (request.state == OurRequest.ResRequestState.Getting)
                {
                    loadingDialog = LoadingDialogHelper.showLoading(RewardScoreDetailActivity.this, loadingDialog);
                }
                else if (request.isDone())
                {
                    LoadingDialogHelper.dismissLoading(loadingDialog);

                    if (request.resultCode == 10000)
                    {
                        ArrayList<RewardRecordInfo> list = (ArrayList<RewardRecordInfo>) request.extras.get("list");
                        if (list.size() > 0)
                        {
                            // 去掉已经显示过的记录
                            Iterator it = list.iterator();
                            while (it.hasNext())
                            {
                                RewardRecordInfo record = (RewardRecordInfo)it.next();
                                // contains uses RewardRecordInfo's equals, so records from the
                                // start day that are already held are dropped here.
                                if (records.contains(record))
                                {
                                    it.remove();
                                }
                            }

                            if (list.size() > 0)
                            {
                                Collections.sort(list);

                                // New records go in front of the held ones and the whole list is
                                // handed to the adapter again; when every fetched record was
                                // already held, nothing changes.
                                records.addAll(0, list);
                                adapter.setRecords(records);
                            }
                        }
                    }
                    else
                    {
                        ErrorDialogHelper.showErrorCode(RewardScoreDetailActivity.this, R.string.error_message_failed_to_obtain_data, request.resultCode);
                    }

                }
            }
        });

        AppManager.getInstance().getGrowthPlanModel().requestRewardRecords(request, startdate, endDate);
    }
}
