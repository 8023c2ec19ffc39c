/*
 * Drives the group settings screens under Robolectric against the server that AppHarness starts,
 * and checks that each UI action changes the group in the chat model, often confirmed again by
 * refetching from the server. Each test builds an activity from an Intent that carries
 * INTENT_KEY_GROUP_ID, clicks views, then waits with AppHarness.idleUntil for asynchronous
 * replies. The helpers find dialogs, buttons and rows by their exact visible text. setUp has to
 * log in and load the groups before any screen opens, because the screens and memberIds read
 * groups from AppManager's chat model.
 */
package com.obsalin.watch2.Iflytek.UI.Chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupInfo;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupMemberInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * Group settings: rename (the creator), add and remove members, clear the history, exit and
 * dissolve; g5002 is the account's own group of Tom, g5003 somebody else's with Amy.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupSetActivityTest {
    /**
     * Returned by AppHarness.startApp; held only so tearDown can stop it after every test.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // The server has to be running before logIn, which talks to it.
        server = AppHarness.startApp();
        AppHarness.logIn();
        // Marks the app as being in the foreground, as it is when these screens are reached from
        // the home screen.
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
        // Runs last, so the chat model already holds g5002 and g5003 when a test opens a screen
        // for them.
        refreshGroups();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The groups as the server has them now. */
    private static void refreshGroups() throws InterruptedException {
        // A fresh TokenRequest for each fetch, so isDone and resultCode reflect this call only.
        TokenRequest groups = new TokenRequest();
        AppManager.getInstance().getChatModel().fetchGroups(groups);
        // Keeps running the main looper until the reply is handled; a blocking wait would never
        // see it arrive.
        AppHarness.idleUntil(groups::isDone);
        // Requires result code 10000, so a failed fetch fails here rather than later as a null
        // group.
        assertEquals(10000, groups.resultCode);
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Sets the component on the caller's Intent, so an Intent captured from
        // getNextStartedActivity can be passed straight back in.
        intent.setClass(RuntimeEnvironment.getApplication(), screen);
        // setup() takes the activity through create, start and resume, so its views exist and are
        // bound before the test clicks them.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Intent group(String groupId) {
        return new Intent().putExtra("INTENT_KEY_GROUP_ID", groupId);
    }

    /**
     * Reads the cached group in the chat model, not the server. Callers either poll it with
     * idleUntil or refresh first, and a missing group throws NullPointerException.
     */
    private static List<String> memberIds(String groupId) {
        List<String> ids = new ArrayList<>();
        for (GroupMemberInfo member : AppManager.getInstance().getChatModel().getGroup(groupId).getGroupMemberInfoList()) {
            ids.add(member.getId());
        }
        return ids;
    }

    /**
     * Depth-first search: the view itself is checked before its children, matching is on the whole
     * text, the first hit in child order wins, and the result is null when nothing matches.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void confirm(String button) throws InterruptedException {
        // Waits because the dialog may appear only after a server reply; the instanceof check
        // skips any older, unrelated dialog.
        AppHarness.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // Throws NullPointerException if no view in the dialog shows exactly this label.
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button).performClick();
    }

    private static boolean dialogShowing() {
        // Checks without waiting, so it is only useful right after a click that opens the dialog
        // synchronously.
        return ShadowDialog.getLatestDialog() instanceof CommonDialog && ShadowDialog.getLatestDialog().isShowing();
    }

    /** Taps the row of a list that shows this text. */
    private static void clickRow(RecyclerView list, String text) {
        ChatTestViews.visibleTexts(list);
        // Only children attached to the RecyclerView are searched. The whole row is clicked, not
        // the matching TextView, so the row's own click listener fires.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), text) != null) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        // The failure message lists what was visible, to show why the text was not found.
        throw new AssertionError(text + " not in " + ChatTestViews.visibleTexts(list));
    }

    private static Intent started(Activity activity) throws InterruptedException {
        // A one-element array, because the lambda cannot assign to a local variable.
        final Intent[] next = new Intent[1];
        // Polls, because exit and dissolve start MainActivity only after the server answers;
        // getNextStartedActivity consumes the Intent it returns.
        AppHarness.idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void chatOpensItsGroupSettings() throws Exception {
        ChatActivity chat = open(ChatActivity.class, group("g5002"));
        // The Intent is read without waiting, so the settings button must start the screen
        // synchronously.
        chat.findViewById(R.id.btn_chat_settings).performClick();
        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals(GroupSetActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("g5002", next.getStringExtra("INTENT_KEY_GROUP_ID"));
    }

    @Test
    public void creatorRenamesTheGroup() throws Exception {
        GroupSetActivity settings = open(GroupSetActivity.class, group("g5002"));
        // g5002 is the account's own group, so rename and dissolve are shown and exit is hidden.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.iv_us_modify_group_name).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.bt_us_dissolve_group).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.bt_us_exit_group).getVisibility());
        settings.findViewById(R.id.ll_us_group_name).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(ModifyGroupNameActivity.class.getName(), next.getComponent().getClassName());

        // Reuses the started Intent, which must carry the current name, since the field opens
        // pre-filled with "Playmates".
        ModifyGroupNameActivity rename = open(ModifyGroupNameActivity.class, next);
        EditText name = (EditText) rename.findViewById(R.id.et_us_group_name);
        assertEquals("Playmates", name.getText().toString());
        // Padded with spaces: both the screen and the server are expected to hold the trimmed
        // "Best friends".
        name.setText(" Best friends ");
        rename.findViewById(R.id.bar_tv_right).performClick();

        // Waits first for the rename screen to close and then for the settings label to change.
        // The refetch then proves the server stored the name, not only the cache.
        AppHarness.idleUntil(rename::isFinishing);
        AppHarness.idleUntil(() -> "Best friends".equals(
                ((TextView) settings.findViewById(R.id.tv_us_group_name)).getText().toString()));
        refreshGroups();
        assertEquals("Best friends", AppManager.getInstance().getChatModel().getGroup("g5002").getName());
    }

    @Test
    public void emptyNameIsRefused() throws Exception {
        // Opened directly with the name extra, skipping the settings screen that would normally
        // supply it.
        ModifyGroupNameActivity rename = open(ModifyGroupNameActivity.class,
                group("g5002").putExtra("INTENT_KEY_GROUP_NAME", "Playmates"));
        ((EditText) rename.findViewById(R.id.et_us_group_name)).setText("   ");
        rename.findViewById(R.id.bar_tv_right).performClick();

        assertTrue(dialogShowing());
        assertFalse(rename.isFinishing());
        refreshGroups();
        assertEquals("Playmates", AppManager.getInstance().getChatModel().getGroup("g5002").getName());
    }

    @Test
    public void memberOfAnothersGroupMayOnlyExit() throws Exception {
        GroupSetActivity settings = open(GroupSetActivity.class, group("g5003"));
        // g5003 is somebody else's group: the name row is neither marked nor clickable, and only
        // exit is offered.
        assertEquals(View.GONE, settings.findViewById(R.id.iv_us_modify_group_name).getVisibility());
        assertFalse(settings.findViewById(R.id.ll_us_group_name).isClickable());
        assertEquals(View.GONE, settings.findViewById(R.id.bt_us_dissolve_group).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.bt_us_exit_group).getVisibility());
        // no add or remove cells: the two members only
        RecyclerView grid = (RecyclerView) settings.findViewById(R.id.rv_us_group_member);
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    @Test
    public void creatorAddsAWatch() throws Exception {
        GroupSetActivity settings = open(GroupSetActivity.class, group("g5002"));
        RecyclerView grid = (RecyclerView) settings.findViewById(R.id.rv_us_group_member);
        // The add cell is found by its localised label, not by its position in the grid.
        clickRow(grid, settings.getString(R.string.add));
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(GroupAddMemberActivity.class.getName(), next.getComponent().getClassName());

        GroupAddMemberActivity add = open(GroupAddMemberActivity.class, next);
        RecyclerView candidates = (RecyclerView) add.findViewById(R.id.rv_group_add_member);
        // Only one watch is offered to add.
        assertEquals(1, candidates.getAdapter().getItemCount());
        // nothing ticked: refused
        add.findViewById(R.id.bar_tv_right).performClick();
        assertTrue(dialogShowing());
        // Dismissed so the later wait on the add screen does not depend on this refusal dialog.
        ShadowDialog.getLatestDialog().dismiss();

        clickRow(candidates, "Amy");
        add.findViewById(R.id.bar_tv_right).performClick();
        AppHarness.idleUntil(add::isFinishing);
        // The test expects ticking Amy to add member w2002 to g5002 in the cached model.
        AppHarness.idleUntil(() -> memberIds("g5002").contains("w2002"));
        // the grid follows the new member list
        AppHarness.idleUntil(() -> ChatTestViews.visibleTexts(grid).contains("Amy"));
    }

    @Test
    public void creatorRemovesAWatch() throws Exception {
        GroupSetActivity settings = open(GroupSetActivity.class, group("g5002"));
        RecyclerView grid = (RecyclerView) settings.findViewById(R.id.rv_us_group_member);
        // The remove cell is also found by its localised label.
        clickRow(grid, settings.getString(R.string.title_group_member_delete));
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(GroupDeleteMemberActivity.class.getName(), next.getComponent().getClassName());

        GroupDeleteMemberActivity delete = open(GroupDeleteMemberActivity.class, next);
        RecyclerView members = (RecyclerView) delete.findViewById(R.id.rv_us_remove_member_list);
        // the account itself is not offered
        assertEquals(1, members.getAdapter().getItemCount());
        // Tom is w2001; after the delete screen closes, only that id may leave, and u1001 has to
        // stay.
        clickRow(members, "Tom");
        delete.findViewById(R.id.bar_tv_right).performClick();

        AppHarness.idleUntil(delete::isFinishing);
        AppHarness.idleUntil(() -> !memberIds("g5002").contains("w2001"));
        assertTrue(memberIds("g5002").contains("u1001"));
    }

    @Test
    public void removingNobodyIsRefused() throws Exception {
        // Opened directly, so no row is ticked when the confirm button is pressed.
        GroupDeleteMemberActivity delete = open(GroupDeleteMemberActivity.class, group("g5002"));
        delete.findViewById(R.id.bar_tv_right).performClick();

        assertTrue(dialogShowing());
        assertFalse(delete.isFinishing());
        // Refetches so that the check on w2001 reflects the server, not just an unchanged cache.
        refreshGroups();
        assertTrue(memberIds("g5002").contains("w2001"));
    }

    @Test
    public void clearingTheHistoryEmptiesTheChatHere() throws Exception {
        ChatActivity chat = open(ChatActivity.class, group("g5002"));
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.rv_chat_messages);
        // The chat is left open with its single seeded message loaded, so clearing from another
        // screen can be seen in its live adapter.
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 1);

        GroupSetActivity settings = open(GroupSetActivity.class, group("g5002"));
        settings.findViewById(R.id.iv_us_delete_chat_msg).performClick();
        confirm(settings.getString(R.string.QX_Delete));

        // Checked without waiting: once the confirm click returns, the open chat's adapter must
        // already be empty.
        assertEquals(0, list.getAdapter().getItemCount());
        // The local store is cleared too: asking for up to 10 recent messages of g5002 returns
        // none.
        assertTrue(AppManager.getInstance().getSharedListModel().getRecentChatMessages("g5002", 10).isEmpty());
        // Clearing the history leaves the settings screen open, unlike exit and dissolve.
        assertFalse(settings.isFinishing());
    }

    @Test
    public void memberExitsTheGroup() throws Exception {
        GroupSetActivity settings = open(GroupSetActivity.class, group("g5003"));
        settings.findViewById(R.id.bt_us_exit_group).performClick();
        // The confirm button is matched by the localised Exit label.
        confirm(settings.getString(R.string.Exit));

        Intent home = started(settings);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Waits for the cache to drop g5003, then refetches so both the server's removal and the
        // untouched g5002 are checked.
        AppHarness.idleUntil(() -> AppManager.getInstance().getChatModel().getGroup("g5003") == null);
        refreshGroups();
        assertNull(AppManager.getInstance().getChatModel().getGroup("g5003"));
        assertNotNull(AppManager.getInstance().getChatModel().getGroup("g5002"));
    }

    @Test
    public void creatorDissolvesTheGroup() throws Exception {
        GroupSetActivity settings = open(GroupSetActivity.class, group("g5002"));
        settings.findViewById(R.id.bt_us_dissolve_group).performClick();
        // The confirm button is matched by the localised Dissolve label.
        confirm(settings.getString(R.string.Dissolve));

        Intent home = started(settings);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        refreshGroups();
        assertNull(AppManager.getInstance().getChatModel().getGroup("g5002"));
        // After refetching, g5002 is gone and 2 groups are left in the list.
        assertEquals(2, AppManager.getInstance().getChatModel().getGroupList().size());
    }
}
