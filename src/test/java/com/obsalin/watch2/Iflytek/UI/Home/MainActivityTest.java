package com.obsalin.watch2.Iflytek.UI.Home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.H5Activity;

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

/** The home screen after login: the current watch in the top bar, calling it, notices, agreement. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StandInServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        AppHarness.logIn();
    }

    private void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String watchName() {
        return ((TextView) activity.findViewById(R.id.tvWatchName)).getText().toString();
    }

    /** The first shown dialog holding a text view with this text (or a clickable span, for null). */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView) {
            CharSequence shown = ((TextView) view).getText();
            if (text == null ? shown instanceof Spanned
                    && ((Spanned) shown).getSpans(0, shown.length(), ClickableSpan.class).length > 0
                    : shown.toString().contains(text)) {
                return (TextView) view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static TextView shownText(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView found = dialog.isShowing() ? findText(dialog.getWindow().getDecorView(), text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void topBarShowsCurrentWatchAndSwitchingChangesIt() throws Exception {
        open();
        assertEquals("Tom", watchName());
        ImageView battery = activity.findViewById(R.id.ivWatchBattery);
        assertEquals(MainActivity.batteryIcons[3], shadowOf(battery.getDrawable()).getCreatedFromResId());

        activity.onClickRlCurrentDevice(null);
        activity.getSupportFragmentManager().executePendingTransactions();
        WatchSwitchDialog dialog = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof WatchSwitchDialog) {
                dialog = (WatchSwitchDialog) fragment;
            }
        }
        assertNotNull(dialog);
        RecyclerView watches = dialog.getDialog().findViewById(R.id.rv_watch_list);
        watches.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        watches.layout(0, 0, 480, 800);
        View amy = watches.getChildAt(1);
        assertEquals("Amy", ((TextView) amy.findViewById(R.id.tv_watch_name)).getText().toString());
        amy.performClick();
        AppHarness.idleUntil(() -> "Amy".equals(watchName()));
        assertEquals(MainActivity.batteryIcons[1], shadowOf(battery.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void callingDialsTheOneNumberOrAsksToBindOne() throws Exception {
        open();
        activity.onCallClicked(null);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13900139001", dial.getDataString());

        AppManager.getInstance().getWatchManagerModel().setCurrentWatchId("w2002");
        ShadowLooper.idleMainLooper();
        activity.onCallClicked(null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog() instanceof CommonDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void serverNoticeIsShown() throws Exception {
        // agreed before and on the newest app version, so no agreement or update dialog stands in
        // front of the notice
        PreferenceUtil.putString("APP_SP_KEY_SERVICE_AGREEMENT_VERSION", "1.0");
        PreferenceUtil.putString("APP_SP_KEY_PRIVACY_POLICY_VERSION", "1.0");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 1000;
        open();
        AppHarness.idleUntil(() -> shownText("Your watches are ready") != null);
    }

    @Test
    public void agreementLinkOpensTheWebPage() throws Exception {
        open();
        AppHarness.idleUntil(() -> shownText(null) != null);
        TextView agreement = shownText(null);
        Spanned text = (Spanned) agreement.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(agreement);

        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && !H5Activity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(next);
        assertTrue(next.getStringExtra("INTENT_KEY_URL").endsWith("service_agreement.html"));
    }
}
