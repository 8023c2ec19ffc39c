package com.obsalin.watch2.Iflytek.UI.Chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The chat tab (MainActivity tab 2), hosted in a plain FragmentActivity: the tab's fragment as
 * MainActivity adds it, after the start has fetched the current watch's product switches.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupListFragmentTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        AppHarness.logIn();
        final Context app = RuntimeEnvironment.getApplication();
        AppManager.getInstance().getWatchSkinModel().requestProductConfig(app, "W1");
        AppHarness.idleUntil(() -> AppManager.getInstance().getWatchSkinModel().isProductConfigAvailable(app,
                AppManager.getInstance().getWatchManagerModel().getCurrentWatch()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listsTheSeededGroupAndOpensItsChat() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        GroupListFragment fragment = new GroupListFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        final RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.group_recycler_view);
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 1);

        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.group_list_swp_refresh).getVisibility());
        assertTrue(ChatTestViews.visibleTexts(list).contains("Tom's family"));
        assertTrue(ChatTestViews.visibleTexts(list).contains("Created by Parent Lee"));

        list.getChildAt(0).performClick();
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("g5001", next.getStringExtra("INTENT_KEY_GROUP_ID"));
    }
}
