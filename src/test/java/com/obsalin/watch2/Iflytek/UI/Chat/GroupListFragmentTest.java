/*
 * Tests the chat tab's group list fragment inside a plain FragmentActivity, after setUp has logged
 * in and waited for the current watch's product config. One test checks the group row's texts and
 * that tapping the first row opens ChatActivity for g5001. The other follows the new-group flow
 * from the add button through the watch chooser and the member screen to a fresh chat. Each next
 * screen is taken from Robolectric's record of started activities and built by hand to go on.
 * clickRow and names lay the list out first so its rows exist.
 */
package com.obsalin.watch2.Iflytek.UI.Chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupInfo;
import com.obsalin.watch2.Iflytek.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
        // Requests config for product "W1", then waits until the model reports it available for
        // the current watch.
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
        // commitNow attaches the fragment at once, so getView is non-null on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        final RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.group_recycler_view);
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 3);

        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.group_list_swp_refresh).getVisibility());
        assertTrue(ChatTestViews.visibleTexts(list).contains("Tom's family"));
        assertTrue(ChatTestViews.visibleTexts(list).contains("Created by Parent Lee"));

        // Child 0 is the g5001 group, as the Intent extra checked below confirms.
        list.getChildAt(0).performClick();
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("g5001", next.getStringExtra("INTENT_KEY_GROUP_ID"));
    }

    /**
     * Lays the list out so rows exist, then taps the first child whose own visible texts include
     * the text. If no row matches, it fails and lists every visible text.
     */
    private static void clickRow(RecyclerView list, String text) {
        ChatTestViews.visibleTexts(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ChatTestViews.visibleTexts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError(text + " not in " + ChatTestViews.visibleTexts(list));
    }

    @Test
    public void newGroupStartsFromAChosenWatch() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        GroupListFragment fragment = new GroupListFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.getView().findViewById(R.id.tv_add_contact).performClick();
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(GroupChooseWatchActivity.class.getName(), next.getComponent().getClassName());

        GroupChooseWatchActivity choose = Robolectric.buildActivity(GroupChooseWatchActivity.class, next).setup().get();
        RecyclerView watches = (RecyclerView) choose.findViewById(R.id.rv_group_choose_watch);
        List<String> shown = ChatTestViews.visibleTexts(watches);
        assertTrue(shown.toString(), shown.contains("Tom") && shown.contains("Amy"));
        clickRow(watches, "Tom");
        next = shadowOf(choose).getNextStartedActivity();
        assertEquals(GroupAddMemberActivity.class.getName(), next.getComponent().getClassName());
        // A new group reaches the member screen with group id "0" and the chosen watch's id.
        assertEquals("0", next.getStringExtra("INTENT_KEY_GROUP_ID"));
        assertEquals("w2001", next.getStringExtra("INTENT_KEY_WATCH_ID"));

        GroupAddMemberActivity add = Robolectric.buildActivity(GroupAddMemberActivity.class, next).setup().get();
        RecyclerView candidates = (RecyclerView) add.findViewById(R.id.rv_group_add_member);
        // the chosen watch is in the group already
        assertEquals(Collections.singletonList("Amy"), names(candidates));
        clickRow(candidates, "Amy");
        // The title bar's right button confirms. The screen finishes and starts the new group's
        // chat.
        add.findViewById(R.id.bar_tv_right).performClick();

        AppHarness.idleUntil(add::isFinishing);
        Intent chat = shadowOf(add).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        String groupId = chat.getStringExtra("INTENT_KEY_GROUP_ID");
        // The new group's id comes from the chat Intent; the wait lasts until the chat model knows
        // the group.
        AppHarness.idleUntil(() -> AppManager.getInstance().getChatModel().getGroup(groupId) != null);
        GroupInfo made = AppManager.getInstance().getChatModel().getGroup(groupId);
        // The name joins the two watches' names, Tom then Amy, and the group holds three members.
        assertEquals("Tom, Amy", made.getName());
        assertEquals(3, made.getGroupMemberInfoList().size());
        // the chat tab lists it too
        final RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.group_recycler_view);
        // The fragment still attached to the host grows from three rows to four.
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 4);
    }

    /**
     * Lays the list out, then reads the nickname TextView of each child row in order; a child
     * without that view would throw.
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        ChatTestViews.visibleTexts(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.nickname_text_View)).getText().toString());
        }
        return names;
    }
}
