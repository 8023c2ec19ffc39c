/*
 * Builds MainActivity after logging in and checks its two tabs. HomeFragment's grid must list
 * getHomeFunctions in order, HomeFragment2's grid must list getMineFunctions, and the mine tab's
 * rows must start the right activities. The repair row depends on both the product skin and the
 * repair orders. The last test closes after-sale on the server, fetches both again and waits for
 * the row to hide. Helpers find a tab's fragment by its exact class, lay out its grid so rows
 * exist, and click a row to get the activity it started.
 */
package com.obsalin.watch2.Iflytek.UI.Home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.WatchSkin.FunctionInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.AfterSale.RepairOrderActivity;
import com.obsalin.watch2.Iflytek.UI.Setting.AppSetActivity;
import com.obsalin.watch2.Iflytek.UI.Setting.H5HelpAndFeedBackActivity;
import com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus.WatchQuickSwitchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import standin.AfterSaleRoutes;
import standin.StandInServer;

/** The home and mine tabs show MainActivity's function lists; a tap opens the function. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private StandInServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        AppHarness.logIn();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the posted work so the tabs' fragments are attached and have views before any test
        // looks them up.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Matches the exact class, so a subclass does not count, and fails the test when no fragment
     * of that type is attached.
     */
    private View tab(Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getClass() == type) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    private RecyclerView grid(Class<? extends Fragment> type) {
        // Measured at 480 wide and up to 2000 high and then laid out, so the RecyclerView binds
        // child views; only rows that fit in that height get one.
        RecyclerView grid = tab(type).findViewById(R.id.rv_functions);
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 480, 2000);
        return grid;
    }

    /**
     * Returns the class that the click started; getNextStartedActivity removes that start, so each
     * call sees only its own click.
     */
    private String openedBy(View mine, int row) {
        mine.findViewById(row).performClick();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static List<String> titles(RecyclerView grid) {
        List<String> titles = new ArrayList<>();
        // Reads only the child views present after layout, so it compares the laid-out rows in
        // order.
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.tv_item_text)).getText().toString());
        }
        return titles;
    }

    private static List<String> names(List<FunctionInfo> functions) {
        List<String> names = new ArrayList<>();
        for (FunctionInfo info : functions) {
            names.add(info.getName());
        }
        return names;
    }

    @Test
    public void homeTabShowsTheHomeFunctions() {
        List<String> expected = names(activity.getHomeFunctions());
        // An empty list would make the equality below pass with no rows at all, so non-empty is
        // checked first.
        assertFalse(expected.isEmpty());
        assertEquals(expected, titles(grid(HomeFragment.class)));
    }

    @Test
    public void mineTabShowsTheMineFunctionsAndQuickSettingOpens() {
        RecyclerView grid = grid(HomeFragment2.class);
        List<String> titles = titles(grid);
        assertEquals(names(activity.getMineFunctions()), titles);

        // quick_setting is always built; it lands on the mine tab unless fewer than four are built.
        List<FunctionInfo> mine = activity.getMineFunctions();
        // Child i is taken as list item i, which holds while every row is laid out; the test ends
        // at the first quick_setting item and passes without a click if there is none.
        for (int i = 0; i < mine.size(); i++) {
            if ("quick_setting".equals(mine.get(i).getKey())) {
                grid.getChildAt(i).performClick();
                Intent next = shadowOf(activity).getNextStartedActivity();
                assertNotNull(next);
                assertEquals(WatchQuickSwitchActivity.class.getName(), next.getComponent().getClassName());
                return;
            }
        }
    }

    @Test
    public void mineTabRowsOpenRepairOrdersHelpAndSettings() throws Exception {
        View mine = tab(HomeFragment2.class);
        // the W1 skin shows repair and help; Amy's order awaiting payment puts the dot on repair
        AppHarness.idleUntil(() -> mine.findViewById(R.id.ll_repair_order).getVisibility() == View.VISIBLE
                && mine.findViewById(R.id.iv_repair_order_dot).getVisibility() == View.VISIBLE
                && mine.findViewById(R.id.ll_help_and_feedback).getVisibility() == View.VISIBLE);

        assertEquals(RepairOrderActivity.class.getName(), openedBy(mine, R.id.ll_repair_order));
        assertEquals(H5HelpAndFeedBackActivity.class.getName(), openedBy(mine, R.id.ll_help_and_feedback));
        assertEquals(AppSetActivity.class.getName(), openedBy(mine, R.id.ll_app_set));
    }

    @Test
    public void repairRowIsHiddenWithoutTheSkinOrAnOrder() throws Exception {
        View mine = tab(HomeFragment2.class);
        // First waits until the orders are loaded and the skin shows repair, so the later hiding
        // comes from the change and not from a load still pending.
        AppHarness.idleUntil(() -> AppManager.getInstance().getAfterSaleModel().getRepairOrderList() != null
                && AppManager.getInstance().getWatchSkinModel().isShowAftersaleRepair(activity));

        // After-sale is closed on the server, then both the W1 product config and the repair
        // orders are fetched again to pick up the change.
        AfterSaleRoutes.closeAfterSale(server);
        AppManager.getInstance().getWatchSkinModel().requestProductConfig(activity, "W1");
        AppManager.getInstance().getAfterSaleModel().requestRepairOrders(new TokenRequest());
        // The row must be gone, the order list empty and the skin no longer showing repair, all at
        // the same time.
        AppHarness.idleUntil(() -> mine.findViewById(R.id.ll_repair_order).getVisibility() == View.GONE
                && AppManager.getInstance().getAfterSaleModel().getRepairOrderList().isEmpty()
                && !AppManager.getInstance().getWatchSkinModel().isShowAftersaleRepair(activity));
        // The settings row stays visible, so only the repair row reacts to the change.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.ll_app_set).getVisibility());
    }
}
