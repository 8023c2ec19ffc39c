/*
 * Lists the current watch's reward exchange applications and lets the user answer the pending
 * ones. On create or on a new intent, a watch id extra that matches a known watch becomes the
 * current watch, and then the application list is requested. That request only shows loading and
 * errors; the rows are redrawn when the growth plan model's observable emits and refreshViews
 * reads the model's list. A pending row's button opens a bottom sheet whose choices call
 * handleRewardAction with action 1 or 2. On success, that method reloads the list and, for action
 * 1, shows a confirmation dialog.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.GrowthPlan.RewardApplyInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.SpaceItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.TextItemAdapter;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class RewardExchangeReviewActivity extends BaseActivity {
    private LoadingDialog loadingDialog;

    private LinearLayout emptyView;
    private NestedScrollView contentScroll;
    private RecyclerView recyclerView;
    private ExchangeRecordAdapter adapter;

    /**
     * refreshViews replaces this with the model's list, and the adapter reads it directly; it may
     * become null, which getItemCount counts as zero rows.
     */
    private List<RewardApplyInfo> rewardRecords = new ArrayList<RewardApplyInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_exchange_review);

        Intent intent = getIntent();
        String watchId = intent.getStringExtra("INTENT_KEY_WATCH_ID");
        // A missing id, or one not found in the watch list, leaves the current watch unchanged;
        // the list is then loaded for whichever watch is current.
        if (!TextUtils.isEmpty(watchId)) {
            List<WatchInfo> watchInfoList = AppManager.getInstance().getWatchManagerModel().getWatchList();
            for (WatchInfo info : watchInfoList) {
                if (watchId.equals(info.getId())) {
                    AppManager.getInstance().getWatchManagerModel().setCurrentWatchId(watchId);
                    break;
                }
            }
        }

        // initViews runs first so emptyView, contentScroll and adapter exist before anything calls
        // refreshViews; the subscription is set up only after the load request has been issued.
        initViews();
        loadRewardApplyList();

        Subscription s = AppManager.getInstance().getGrowthPlanModel().getRewardApplyListObservable().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                refreshViews();
            }
        });
        // Keyed by this instance's toString() so that onDestroy removes exactly these
        // subscriptions and refreshViews stops running for a destroyed activity.
        SubscriptionManager.addSubscription(toString(), s);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Same watch selection as onCreate, but here the list is reloaded in both branches; the
        // early return only avoids loading twice.
        String watchId = intent.getStringExtra("INTENT_KEY_WATCH_ID");
        if (!TextUtils.isEmpty(watchId)) {
            List<WatchInfo> watchInfoList = AppManager.getInstance().getWatchManagerModel().getWatchList();
            for (WatchInfo info : watchInfoList) {
                if (watchId.equals(info.getId())) {
                    AppManager.getInstance().getWatchManagerModel().setCurrentWatchId(watchId);
                    loadRewardApplyList();
                    super.onNewIntent(intent);
                    return;
                }
            }
        }

        loadRewardApplyList();
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        SubscriptionManager.removeSubscriptions(toString());
        super.onDestroy();
    }

    private void initViews() {
        setTitleRes(R.string.reward_exchange_review);

        emptyView = findViewById(R.id.emptyView);
        contentScroll = findViewById(R.id.contentContainer);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ExchangeRecordAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SpaceItemDecoration((int) getResources().getDimension(R.dimen.sep)));
        // The list sits inside a NestedScrollView that does the scrolling, so the RecyclerView's
        // own nested scrolling is turned off.
        recyclerView.setNestedScrollingEnabled(false);
    }

    private void refreshViews() {
        rewardRecords = AppManager.getInstance().getGrowthPlanModel().getRewardApplyList();

        // A null or empty list shows the empty view and hides the scroll container; the adapter is
        // notified only when there are records to show.
        if (rewardRecords == null || rewardRecords.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            contentScroll.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            contentScroll.setVisibility(View.VISIBLE);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * actionType 1 is sent from the "satisfied" entry and 2 from the "not satisfied" entry of the
     * bottom sheet. Each time the step runs, it checks the request state: while Getting it shows
     * the shared loading dialog, and once done it dismisses the dialog and branches on resultCode.
     */
    private void handleRewardAction(final RewardApplyInfo applyInfo, final int actionType) {
        TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(RewardExchangeReviewActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    // 10000 is the success code; reloading the list lets the answered row pick up
                    // its new status.
                    if (request.resultCode == 10000) {
                        loadRewardApplyList();
                        if (actionType == 1) {
                            RewardApplyDialog.Builder builder = new RewardApplyDialog.Builder(RewardExchangeReviewActivity.this);
                            builder.setApplyInfo(applyInfo)
                                    .setPositiveButton(R.string.growth_plan_got_it,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                    .setCancelable(true)
                                    .setCanceledOnTouchOutside(true)
                                    .show();
                        }
                    } else if (request.resultCode == -10007) {
                        // -10007 gets its own dialog with the contact-customer message instead of
                        // the generic error dialog.
                        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(RewardExchangeReviewActivity.this);
                        builder.setTitle(R.string.reward_exchange_record_0)
                                .setMessage(getString(R.string.growth_plan_contact_customer))
                                .setPositiveButton(R.string.growth_plan_got_it,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        })
                                .setCancelable(true)
                                .setCanceledOnTouchOutside(true)
                                .show();
                    } else {
                        // Any other code shows the error dialog with the code, using a different
                        // message for action 1 than for action 2.
                        if (actionType == 1) {
                            ErrorDialogHelper.showErrorCode(RewardExchangeReviewActivity.this, R.string.growth_plan_add_edit_reward_failed, request.resultCode);
                        } else {
                            ErrorDialogHelper.showErrorCode(RewardExchangeReviewActivity.this, R.string.reward_exchange_handle_failed, request.resultCode);
                        }
                    }
                }
            }
        });

        // The step is added before the request is handed to the model, together with the chosen
        // record and action type.
        AppManager.getInstance().getGrowthPlanModel().requestHandleRewardApply(request, applyInfo, actionType);
    }

    private void loadRewardApplyList() {
        TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(RewardExchangeReviewActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    // Only failure is reported here; on success the rows are updated through the
                    // model's observable, not through this step.
                    if (request.resultCode != 10000) {
                        ErrorDialogHelper.showErrorCode(RewardExchangeReviewActivity.this, R.string.growth_plan_cancel_review_failed, request.resultCode);
                    }
                }
            }
        });

        AppManager.getInstance().getGrowthPlanModel().requestRewardApplyList(request);
    }

    protected class ExchangeRecordAdapter extends RecyclerView.Adapter<ExchangeRecordAdapter.ExchangeRecordViewHolder> {
        @Override
        public ExchangeRecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reward_exchange_record, parent, false);
            ExchangeRecordViewHolder viewHolder = new ExchangeRecordViewHolder(itemView);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ExchangeRecordViewHolder holder, int position) {
            // position indexes rewardRecords directly, which matches the count getItemCount
            // returns.
            final RewardApplyInfo applyInfo = rewardRecords.get(position);

            holder.titleText.setText(applyInfo.getTitle());
            // The consumed integral is shown as a deduction; for example, 50 is displayed as
            // "-50".
            holder.integralText.setText("-" + String.valueOf(applyInfo.getIntegralConsume()));
            holder.dateText.setText(applyInfo.getFormattedTime(RewardExchangeReviewActivity.this));

            // Only status 0 shows the action button. Statuses 1, 2 and 3 hide it and show a status
            // label instead, and status 3 uses the same string as the title of the -10007 dialog.
            // Any other value leaves visibility as it was on the recycled holder.
            switch (applyInfo.getStatus()) {
                case 0: {
                    holder.actionButton.setVisibility(View.VISIBLE);
                    holder.statusText.setVisibility(View.GONE);
                    break;
                }
                case 1: {
                    holder.actionButton.setVisibility(View.GONE);
                    holder.statusText.setVisibility(View.VISIBLE);
                    holder.statusText.setText(R.string.reward_exchange_record_1);
                    break;
                }
                case 2: {
                    holder.actionButton.setVisibility(View.GONE);
                    holder.statusText.setVisibility(View.VISIBLE);
                    holder.statusText.setText(R.string.reward_exchange_record_2);
                    break;
                }
                case 3: {
                    holder.actionButton.setVisibility(View.GONE);
                    holder.statusText.setVisibility(View.VISIBLE);
                    holder.statusText.setText(R.string.reward_exchange_record_0);
                    break;
                }
                default:
                    break;
            }

            // Rebound on every bind so that the listener captures this row's applyInfo rather than
            // the one a recycled holder was last bound to.
            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new bottom sheet is built on each tap, with three entries: satisfied
                    // (action 1), not satisfied (action 2) and cancel. Each entry dismisses the
                    // sheet after its action.
                    final BottomSheetDialog dialog = new BottomSheetDialog(RewardExchangeReviewActivity.this);
                    ArrayList<TextItemAdapter.ItemData> list = new ArrayList<TextItemAdapter.ItemData>();
                    list.add(new TextItemAdapter.ItemData(getResources().getColor(R.color.ios_blue_color), getString(R.string.growth_plan_satisfied),
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    handleRewardAction(applyInfo, 1);
                                    dialog.dismiss();
                                }
                            }
                    ));
                    list.add(new TextItemAdapter.ItemData(getResources().getColor(R.color.ios_blue_color), getString(R.string.growth_plan_not_satisfied),
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    handleRewardAction(applyInfo, 2);
                                    dialog.dismiss();
                                }
                            }
                    ));
                    list.add(new TextItemAdapter.ItemData(getResources().getColor(R.color.ios_red_color), getString(R.string.global_cancel),
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    dialog.dismiss();
                                }
                            }
                    ));
                    TextItemAdapter tempAdapter = new TextItemAdapter(list);
                    RecyclerView bsRv = new RecyclerView(RewardExchangeReviewActivity.this);
                    bsRv.setLayoutManager(new LinearLayoutManager(RewardExchangeReviewActivity.this, LinearLayoutManager.VERTICAL, false));
                    bsRv.addItemDecoration(new DividerItemDecoration(RewardExchangeReviewActivity.this, 1, false));
                    bsRv.setHasFixedSize(true);
                    bsRv.setAdapter(tempAdapter);
                    dialog.setContentView(bsRv);
                    // The behavior is taken from the parent the dialog wrapped around bsRv, so
                    // this must come after setContentView.
                    final BottomSheetBehavior bb = BottomSheetBehavior.from((View) bsRv.getParent());
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            bb.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }
                    });
                    dialog.show();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Null-safe, because refreshViews may store a null list from the model.
            return rewardRecords == null ? 0 : rewardRecords.size();
        }

        protected class ExchangeRecordViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView dateText;
            TextView titleText;
            ImageView arrow;
            TextView integralText;
            Button actionButton;
            TextView statusText;

            ExchangeRecordViewHolder(View itemView) {
                super(itemView);

                icon = itemView.findViewById(R.id.icon);
                dateText = itemView.findViewById(R.id.date);
                titleText = itemView.findViewById(R.id.title);
                arrow = itemView.findViewById(R.id.arrow);
                integralText = itemView.findViewById(R.id.integral);
                actionButton = itemView.findViewById(R.id.button);
                statusText = itemView.findViewById(R.id.status);
            }
        }
    }
}
