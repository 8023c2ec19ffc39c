/*
 * Checks the statistics screen: the chat history tab with paging and deletion, and the course tab
 * with the watch's sport figures. Each test logs in against the app's server. open waits for the
 * current watch's product config before building the screen, because the tabs depend on that
 * config. Chat rows are read by binding a fresh view holder instead of using laid-out children, so
 * any adapter position can be checked without scrolling. Deleting stores the id of the last chat
 * shown, so a later screen keeps hiding those chats even though the server still sends them.
 */
package com.obsalin.watch2.Iflytek.UI.Stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.WatchSkin.FunctionInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;

import java.lang.reflect.Field;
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
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StatActivityTest {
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

    /**
     * Waits for isShowExercise to become true before building the screen, so the activity is
     * created with the watch's config in place.
     */
    private static StatActivity open() throws InterruptedException {
        // the watch's product config (its tabs) comes in after the login first
        AppHarness.idleUntil(() -> AppManager.getInstance().getWatchSkinModel().isShowExercise(RuntimeEnvironment.getApplication()));
        return Robolectric.buildActivity(StatActivity.class).setup().get();
    }

    private static RecyclerView chatList(StatActivity activity) {
        return activity.findViewById(R.id.recycler_view);
    }

    /** The question shown in the chat row at this adapter position. */
    private static String question(RecyclerView list, int position) {
        // Creates a holder of view type 0 and binds it directly. This works for positions well
        // outside the laid-out rows, but it assumes every chat row uses type 0.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.chat_question_text)).getText().toString();
    }

    /**
     * Returns true only when the newest dialog is a CommonDialog that is still showing. A
     * dismissed dialog, or one of another type, gives false.
     */
    private static boolean dialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof CommonDialog && dialog.isShowing();
    }

    /**
     * Searches the view tree depth-first for the first TextView whose text equals the given
     * string, and returns null if there is none. A caller that clicks the result therefore gets a
     * NullPointerException when the label is absent.
     */
    private static View findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void statisticFromHomeShowsTheLatestChatsAndTheCourseTab() throws Exception {
        // This test waits for the smart-chat flag so that both the home screen and the statistics
        // screen are built from a config that includes the chat tab.
        AppHarness.idleUntil(() -> AppManager.getInstance().getWatchSkinModel().isShowSmartChat(RuntimeEnvironment.getApplication()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The statistic entry may sit in either the home list or the mine list, so both are
        // searched. If both held it, the last match would win.
        List<FunctionInfo> functions = new ArrayList<>(main.getHomeFunctions());
        functions.addAll(main.getMineFunctions());
        FunctionInfo statistic = null;
        for (FunctionInfo info : functions) {
            if ("statistic".equals(info.getKey())) {
                statistic = info;
            }
        }
        assertNotNull(statistic);
        // Clicking the entry's listener should start StatActivity, and the intent it starts is
        // reused to build that screen below.
        main.bindFunctionListener(statistic).getListener().onClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(StatActivity.class.getName(), started.getComponent().getClassName());

        StatActivity activity = Robolectric.buildActivity(StatActivity.class, started).setup().get();
        TabLayout tabs = activity.findViewById(R.id.stat_tab);
        // Two tabs: one for chats and one for the course figures.
        assertEquals(2, tabs.getTabCount());
        RecyclerView list = chatList(activity);
        // The first page holds 20 chats, and the count is only reached once the server replies.
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 20);
        // the newest twenty, oldest first: chats 6 to 25
        assertEquals("How far is the moon?", question(list, 0));
        // Position 19 is the newest of the twenty, chat 25.
        assertEquals("What is the weather today?", question(list, 19));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.watch_chat_delete).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());

        // the course tab shows the watch's sport figures
        TextView steps = activity.findViewById(R.id.tv_course_steps);
        // The sport figures load separately from the chats, so the test waits for the steps text.
        // The other two fields are then read without waiting.
        AppHarness.idleUntil(() -> "Steps today: 6420".equals(steps.getText().toString()));
        assertEquals("Exercise: 48 min", ((TextView) activity.findViewById(R.id.tv_course_sport_time)).getText().toString());
        assertEquals("Calories: 215 kcal", ((TextView) activity.findViewById(R.id.tv_course_calorie)).getText().toString());
    }

    @Test
    public void pullingDownLoadsOlderChats() throws Exception {
        StatActivity activity = open();
        RecyclerView list = chatList(activity);
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 20);

        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh_layout);
        // SwipeRefreshLayout has no public getter for its listener. The test reads the private
        // mListener field by reflection and calls onRefresh itself, as a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Setting the spinner on first puts it in the state a pull leaves it in, so the later
        // check that it is off proves the screen reset it.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // The older page adds 5 chats at the top: 20 + 5 = 25. The former first chat moves from
        // position 0 to 5, and the list now runs from chat 1 to chat 25.
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 25);
        assertEquals("What is the weather today?", question(list, 0));
        assertEquals("Good morning", question(list, 7));
        assertEquals("What is the weather today?", question(list, 24));
        assertTrue(!refresh.isRefreshing());
    }

    @Test
    public void deletingHidesTheShownChatsForGood() throws Exception {
        StatActivity activity = open();
        RecyclerView list = chatList(activity);
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 20);

        // Taps delete, waits for the confirm dialog, then clicks the button labelled with the
        // delete string.
        activity.findViewById(R.id.watch_chat_delete).performClick();
        AppHarness.idleUntil(StatActivityTest::dialogShowing);
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.delete)).performClick();
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.watch_chat_delete).getVisibility());
        // The delete records 25, the id of the newest chat shown, for watch w2001. Chats up to
        // that id are the ones kept hidden.
        assertEquals(25L, AppManager.getInstance().getStatModel().getLastChatId("w2001"));

        // opened again, the server still sends them and the screen still hides them
        StatActivity again = open();
        TextView empty = again.findViewById(R.id.empty_view);
        AppHarness.idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, chatList(again).getAdapter().getItemCount());
    }

    @Test
    public void watchWithoutAReportShowsTheCourseErrorAndNoChatTab() throws Exception {
        // the second watch's product has the course tab only, and the server has no report of it
        AppManager.getInstance().getWatchManagerModel().setCurrentWatchId("w2002");
        // the product config of the watch now shown comes in first
        AppHarness.idleUntil(() -> AppManager.getInstance().getWatchSkinModel().isShowExercise(RuntimeEnvironment.getApplication())
                && !AppManager.getInstance().getWatchSkinModel().isShowSmartChat(RuntimeEnvironment.getApplication()));
        // Both conditions are needed for the wait above. The exercise flag was already true for
        // the first watch, so only the chat flag turning false shows that the second watch's
        // config has taken over.
        StatActivity activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.stat_tab).getVisibility());
        // Without the chat tab, the chat list view is not in the layout at all, so findViewById
        // returns null.
        assertEquals(null, activity.findViewById(R.id.recycler_view));
        // With no report on the server, the screen shows an error dialog and leaves the steps text
        // empty.
        AppHarness.idleUntil(StatActivityTest::dialogShowing);
        assertEquals("", ((TextView) activity.findViewById(R.id.tv_course_steps)).getText().toString());
    }
}
