/*
 * Opens RepairOrderActivity for the logged-in user's default watch and checks the two orders the
 * server holds. They must be listed newest first, each row with its status text and colour, and
 * with the empty label hidden. Tapping a row starts RepairOrderDetailH5Activity with a URL ending
 * in that order's bill_no. Building that activity from the intent shows its WebView loaded with
 * the same URL.
 */
package com.obsalin.watch2.Iflytek.UI.AfterSale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RepairOrderActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        AppHarness.logIn();
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listsTheOrdersNewestFirstAndOpensOne() throws Exception {
        RepairOrderActivity activity = Robolectric.buildActivity(RepairOrderActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The adapter fills only after the server reply, so the test polls for two rows and lays
        // the list out only then, so that view holders exist.
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 2);
        AfterSaleViews.laidOut(list);

        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("RO20261210002", ((TextView) first.findViewById(R.id.order_no)).getText().toString());
        TextView status = first.findViewById(R.id.status);
        assertEquals("Awaiting payment", status.getText().toString());
        // Comparing with getColor of status_flow ties the check to the colour resource rather than
        // to a literal value.
        assertEquals(activity.getResources().getColor(R.color.status_flow), status.getCurrentTextColor());
        View second = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Completed", ((TextView) second.findViewById(R.id.status)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_text).getVisibility());

        first.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(RepairOrderDetailH5Activity.class.getName(), detail.getComponent().getClassName());
        String url = detail.getStringExtra("INTENT_KEY_URL");
        // Only the end of the URL is checked, so the host and path of the detail page can change
        // without breaking this test.
        assertTrue(url, url.endsWith("bill_no=RO20261210002"));

        RepairOrderDetailH5Activity page = Robolectric.buildActivity(RepairOrderDetailH5Activity.class, detail).setup().get();
        // The detail screen must load exactly the URL it received in INTENT_KEY_URL.
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
