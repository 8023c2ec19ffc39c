/*
 * Reuses HomeFragment's grid, subscriptions and refresh cycle. The getLayoutId and loadFunctions
 * hooks swap in another layout and another function list. updateTabBadge is extended, so each
 * refreshFunctions also updates the extra rows below the grid. onCreateView lets the parent build
 * the view and run its first refresh, then finds the rows, wires their clicks, adds two more
 * refresh triggers and refreshes again. Row visibility and dots are worked out anew on each
 * refresh from MainActivity, the skin model and the user model; none of it is stored here.
 */
package com.obsalin.watch2.Iflytek.UI.Home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.WatchSkin.FunctionInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.AfterSale.RepairOrderActivity;
import com.obsalin.watch2.Iflytek.UI.Setting.AppSetActivity;
import com.obsalin.watch2.Iflytek.UI.Setting.H5HelpAndFeedBackActivity;

import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

/**
 * 我的页签 (MainActivity tab 3): the same grid as HomeFragment, showing MainActivity's mine
 * functions (the message-notification entry, then every function past the home tab's three).
 * Below the grid: repair orders (while MainActivity.hasPendingRepairOrders), help and feedback
 * (while the skin shows it) and the app settings, each with the unread dot the tab's badge counts
 * for it.
 */
public class HomeFragment2 extends HomeFragment {
    private View repairOrderRow;
    private View repairOrderDot;
    private View helpAndFeedbackRow;
    private View helpAndFeedbackDot;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent inflates the layout named by getLayoutId, so the row ids looked up below have
        // to exist in fragment_mine.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        repairOrderRow = view.findViewById(R.id.ll_repair_order);
        repairOrderDot = view.findViewById(R.id.iv_repair_order_dot);
        helpAndFeedbackRow = view.findViewById(R.id.ll_help_and_feedback);
        helpAndFeedbackDot = view.findViewById(R.id.iv_help_and_feedback_dot);
        repairOrderRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row only starts its own activity, and the intent carries no extras.
                startActivity(new Intent(getActivity(), RepairOrderActivity.class));
            }
        });
        helpAndFeedbackRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), H5HelpAndFeedBackActivity.class));
            }
        });
        view.findViewById(R.id.ll_app_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AppSetActivity.class));
            }
        });

        // The loaded repair orders and the feedback flag change the rows and their dots.
        Action1<Integer> refresh = new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                refreshFunctions();
            }
        };
        // Any emission, whatever its value, just reruns refreshFunctions, which reaches
        // updateTabBadge below.
        Subscription ordersSub = AppManager.getInstance().getAfterSaleModel()
                .ordersObservable.subscribe(refresh);
        // Same key as the parent's subscriptions, so the single remove in
        // HomeFragment.onDestroyView also ends these two.
        SubscriptionManager.add(this.toString(), ordersSub);
        Subscription feedbackSub = AppManager.getInstance().getUserModel()
                .unreadChanged.subscribe(refresh);
        SubscriptionManager.add(this.toString(), feedbackSub);

        // With the rows now found, this refresh is the first to set their visibility and dots.
        refreshFunctions();
        return view;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mine;
    }

    @Override
    protected List<FunctionInfo> loadFunctions(MainActivity mainActivity) {
        return mainActivity.getMineFunctions();
    }

    @Override
    protected void updateTabBadge(MainActivity mainActivity) {
        mainActivity.updateMineTabBadge();
        // HomeFragment.onCreateView refreshes once before the rows are looked up.
        if (repairOrderRow == null) {
            return;
        }
        // GONE rather than INVISIBLE takes a hidden row out of the layout, so it uses no space.
        repairOrderRow.setVisibility(mainActivity.hasPendingRepairOrders() ? View.VISIBLE : View.GONE);
        // The dot is set apart from its row, so it can be VISIBLE inside a GONE row and still not
        // show.
        repairOrderDot.setVisibility(mainActivity.hasUnreadRepairOrder() ? View.VISIBLE : View.GONE);
        // The skin model decides for the host activity whether help and feedback is offered.
        helpAndFeedbackRow.setVisibility(AppManager.getInstance().getWatchSkinModel()
                .isShowHelpAndFeedback(mainActivity) ? View.VISIBLE : View.GONE);
        helpAndFeedbackDot.setVisibility(AppManager.getInstance().getUserModel()
                .hasFeedbackUnread() ? View.VISIBLE : View.GONE);
    }
}
