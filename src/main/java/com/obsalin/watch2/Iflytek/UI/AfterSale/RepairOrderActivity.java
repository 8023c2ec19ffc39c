/*
 * Shows the after-sale repair orders held by the after-sale model as a list sorted newest first,
 * with an empty-state image and text when there are none. Two paths feed the screen.
 * requestRepairOrders asks the model to sync with the server on every resume and on
 * pull-to-refresh, and it only drives the spinner and the error dialogs. loadRepairOrders re-reads
 * the model's list; it runs at creation and whenever the model's ordersObservable emits. The
 * bottom button opens the apply screen when the skin model allows it, and tapping a row opens that
 * order's detail page in RepairOrderDetailH5Activity.
 */
package com.obsalin.watch2.Iflytek.UI.AfterSale;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.AfterSale.RepairOrderInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

/**
 * 维修单列表页
 */
public class RepairOrderActivity extends BaseActivity {
    /**
     * 维修单列表为空时显示的图片
     */
    private ImageView emptyImage;
    /**
     * 维修单列表为空时显示的文本
     */
    private TextView emptyView;
    /**
     * 刷新的loading视图
     */
    private SwipeRefreshLayout swipeRefresh;

    /**
     * 维修单列表视图适配器
     */
    private RepairOrderAdapter adapter;
    /**
     * 维修单列表数据
     */
    private List<RepairOrderInfo> repairOrders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plain_recycler_view);
        setTitleRes(R.string.repair_order_activity_title);

        emptyImage = findViewById(R.id.empty_image);
        emptyImage.setImageDrawable(getResources().getDrawable(R.drawable.no_polysemous_cry_link_connecting_big));
        emptyView = findViewById(R.id.empty_text);
        emptyView.setText(R.string.link_connect_failed_hint);
        swipeRefresh = findViewById(R.id.swipe_refresh);
        // 设置下拉颜色
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.theme_light_blue));
        // 设置下拉监听
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh only starts a server sync; the rows themselves change later,
                // when the orders subscription fires.
                requestRepairOrders();
            }
        });

        final Button applyButton = findViewById(R.id.bottom_button);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RepairOrderActivity.this, ApplyForAfterSaleActivity.class);
                RepairOrderActivity.this.startActivity(intent);
            }
        });
        // The apply button's visibility is decided once here from the skin model and is not
        // re-checked on resume.
        if (AppManager.getInstance().getWatchSkinModel().isShowAftersaleRepair(this)) {
            applyButton.setVisibility(View.VISIBLE);
        } else {
            applyButton.setVisibility(View.GONE);
        }

        RecyclerView billListView = findViewById(R.id.recycler_view);
        billListView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, RecyclerView.VERTICAL, false, R.dimen.divider_height, R.color.divider_alpha_12);
        billListView.addItemDecoration(dividerItemDecoration);
        adapter = new RepairOrderAdapter();
        billListView.setAdapter(adapter);

        // Fills the list from whatever the model already holds, before any server sync has
        // finished.
        loadRepairOrders();

        // 订阅维修单变化通知
        Subscription ordersChangedSubs = AppManager.getInstance().getAfterSaleModel().
                ordersObservable.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer id) {
                // The emitted id is ignored; any change reloads and re-sorts the whole list.
                loadRepairOrders();
            }
        });
        // Stored under this activity's toString() key so onDestroy can drop it with the same key;
        // without that, later emissions would keep calling into a destroyed activity.
        SubscriptionManager.add(this.toString(), ordersChangedSubs);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every return to this screen, including the first one right after onCreate, starts a
        // server sync.
        requestRepairOrders();
    }

    @Override
    protected void onDestroy() {
        // Uses the same toString() key as onCreate and runs before super.onDestroy.
        SubscriptionManager.remove(this.toString());
        super.onDestroy();
    }

    /**
     * 加载维修单列表
     */
    private void loadRepairOrders() {
        // The field is what the adapter indexes, so it must be replaced before
        // notifyDataSetChanged below.
        repairOrders = AppManager.getInstance().getAfterSaleModel().getRepairOrderList();

        if (repairOrders == null || repairOrders.isEmpty()) {
            emptyImage.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            // Sorts the list in place with createTimeComparator, newest first; a null or empty
            // list is never sorted.
            Collections.sort(repairOrders, createTimeComparator);
            emptyImage.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }

        // Runs in both branches, so a list that has become empty also clears the old rows.
        adapter.notifyDataSetChanged();
    }

    /**
     * 同步维修单列表
     */
    private void requestRepairOrders() {
        // The single step added below acts as the request's callback: it reads request.state,
        // isDone and resultCode to update the spinner and show errors, and never touches the list.
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                // While the request is Getting, the spinner is turned on, which also covers syncs
                // started from onResume rather than by a pull.
                if (request.state == OurRequest.ResRequestState.Getting) {
                    swipeRefresh.setRefreshing(true);
                    return;
                }

                if (request.isDone()) {
                    swipeRefresh.setRefreshing(false);

                    // Result code 18 carries a server message in extras and is shown as
                    // errorMsg[errorCode]; code 10 shows nothing; any other code is passed by
                    // number to ErrorDialogHelper.
                    if (request.resultCode == 18) {
                        String errorCode = (String) request.extras.get("errorCode");
                        String errorMsg = (String) request.extras.get("errorMsg");
                        new CommonDialog.AlertDialogBuilder(RepairOrderActivity.this)
                                .setTitle(R.string.prompt)
                                .setMessage(errorMsg + "[" + errorCode + "]")
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    } else if (request.resultCode != 10) {
                        ErrorDialogHelper.showErrorCode(RepairOrderActivity.this, R.string.prompt, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getAfterSaleModel().requestRepairOrders(request);
    }

    /**
     * Binds repairOrders by position; getItemCount treats a null list as zero rows.
     */
    private class RepairOrderAdapter extends RecyclerView.Adapter<RepairOrderAdapter.RepairOrderViewHolder> {
        @Override
        public RepairOrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        public RepairOrderViewHolder inflateHolder(ViewGroup parent, int viewType) {
            return new RepairOrderViewHolder(LayoutInflater.from(RepairOrderActivity.this).
                    inflate(R.layout.item_repair_order, parent, false));
        }

        @Override
        public void onBindViewHolder(RepairOrderViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        public void bindHolder(RepairOrderViewHolder holder, int position) {
            final RepairOrderInfo info = repairOrders.get(position);
            holder.orderNoView.setText(info.getBillNo());
            // Display parses the time with DateUtil.parseDate and shows it as year, month, day and
            // hour:minute, while the comparator parses the same field with an explicit pattern.
            holder.createTimeView.setText(DateUtil.formatDate(DateUtil.parseDate(info.getBillCreateTime()), "yyyy年M月d日 HH:mm"));
            // An empty fault memo or cost falls back to a fixed string, so a recycled view never
            // keeps the previous row's text.
            if (!TextUtils.isEmpty(info.getFaultMemo())) {
                holder.faultMemoView.setText(info.getFaultMemo());
            } else {
                holder.faultMemoView.setText(getString(R.string.many));
            }
            if (!TextUtils.isEmpty(info.getCost())) {
                holder.costView.setText(info.getCost());
            } else {
                holder.costView.setText(getString(R.string.nothing));
            }
            holder.statusView.setText(info.getStatusName());
            holder.statusView.setTextColor(getStatusColor(info.getStatusCode()));

            // Only the first row gets a top margin. The else branch resets it because holders are
            // recycled, and a view first bound at position 0 would otherwise keep that margin at
            // other positions.
            if (position == 0) {
                RecyclerView.LayoutParams paramFirst = (RecyclerView.LayoutParams)holder.itemView.getLayoutParams();
                paramFirst.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.spacing_medium), 0, 0);
                holder.itemView.setLayoutParams(paramFirst);
            } else {
                RecyclerView.LayoutParams paramFirst = (RecyclerView.LayoutParams)holder.itemView.getLayoutParams();
                paramFirst.setMargins(0, 0, 0, 0);
                holder.itemView.setLayoutParams(paramFirst);
            }

            // info is captured on each bind, so the listener opens the order this row currently
            // shows; the detail page gets a URL the model builds from the bill number, under
            // INTENT_KEY_URL.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 进入维修单详情
                    Intent intent = new Intent(RepairOrderActivity.this, RepairOrderDetailH5Activity.class);
                    intent.putExtra("INTENT_KEY_URL",
                            AppManager.getInstance().getAfterSaleModel().buildDetailUrl(info.getBillNo()));
                    RepairOrderActivity.this.startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return repairOrders == null ? 0 : repairOrders.size();
        }

        private class RepairOrderViewHolder extends RecyclerView.ViewHolder {
            /**
             * 单号
             */
            private TextView orderNoView;
            /**
             * 提交时间
             */
            private TextView createTimeView;
            /**
             * 故障描述
             */
            private TextView faultMemoView;
            /**
             * 维修费用
             */
            private TextView costView;
            /**
             * 维修状态
             */
            private TextView statusView;

            public RepairOrderViewHolder(View itemView) {
                super(itemView);

                orderNoView = itemView.findViewById(R.id.order_no);
                createTimeView = itemView.findViewById(R.id.create_time);
                faultMemoView = itemView.findViewById(R.id.fault_memo);
                costView = itemView.findViewById(R.id.cost);
                statusView = itemView.findViewById(R.id.status);
            }
        }
    }

    /**
     * 获取维修状态显示颜色
     */
    private int getStatusColor(int status) {
        // Status 2 maps to the flow color, 7 and 9 to the finish color, and every other code,
        // unknown ones included, to the done color; for example status 9 gives status_finish.
        int statusColor;
        if (status == 2) {
            statusColor = getResources().getColor(R.color.status_flow);
        } else if (status == 7 || status == 9) {
            statusColor = getResources().getColor(R.color.status_finish);
        } else {
            statusColor = getResources().getColor(R.color.status_done);
        }

        return statusColor;
    }

    /**
     * Orders by bill create time parsed as yyyy-MM-dd HH:mm:ss, newest first.
     */
    private Comparator<RepairOrderInfo> createTimeComparator = new Comparator<RepairOrderInfo>() {
        @Override
        public int compare(RepairOrderInfo info1, RepairOrderInfo info2) {
            return compareByCreateTime(info1, info2);
        }

        /**
         * 按提单时间排序，新的在前
         */
        public int compareByCreateTime(RepairOrderInfo info1, RepairOrderInfo info2) {
            Date d1 = DateUtil.parseDateWithPattern(info1.getBillCreateTime(), "yyyy-MM-dd HH:mm:ss");
            Date d2 = DateUtil.parseDateWithPattern(info2.getBillCreateTime(), "yyyy-MM-dd HH:mm:ss");
            // The order is reversed: when d1 is earlier the result is 1, so info1 sorts after
            // info2. Equal times give 0 and keep their order, since Collections.sort is stable.
            if (d1.before(d2)) {
                return 1;
            } else if (d1.after(d2)) {
                return -1;
            } else {
                return 0;
            }
        }
    };
}
