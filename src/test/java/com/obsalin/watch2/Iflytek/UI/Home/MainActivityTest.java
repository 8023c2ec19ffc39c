/*
 * Drives MainActivity once AppHarness has started the app and logged in. The tests cover the top
 * bar's watch name and battery icon, the watch switch dialog, the contacts, class-time and call
 * buttons, the server notice and the agreement dialog. Each test opens the activity through open
 * or openAgreedOnTheNewestVersion, then idles the main looper, often through AppHarness.idleUntil,
 * until server answers reach the views. Dialogs are found by text through shownText, which
 * searches each recorded dialog that is still showing with findText. Started activities are read
 * back in the order they were queued on the shadow activity.
 */
package com.obsalin.watch2.Iflytek.UI.Home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfoManager;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Contacts.ContactsActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.H5Activity;
import com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus.ClassTimeActivity;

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

/** The home screen after login: the current watch in the top bar and its buttons, notices, agreement. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StandInServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // startApp comes before logIn, and every test begins logged in on a fresh app.
        server = AppHarness.startApp();
        AppHarness.logIn();
    }

    private void open() {
        // setup runs the activity through create, start and resume, and idling the main looper
        // then runs work posted meanwhile, so views are filled before a test reads them.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /** Agreed before and on the newest app version: no agreement or update dialog stands in front. */
    private void openAgreedOnTheNewestVersion() {
        // Both stored agreement versions equal the "1.0" that acceptedAgreementIsNotAskedAgain
        // waits for from the app config. versionCode is written into the package info that
        // Robolectric reports for this app, so neither the agreement nor the update dialog opens
        // in front.
        PreferenceUtil.putString("APP_SP_KEY_SERVICE_AGREEMENT_VERSION", "1.0");
        PreferenceUtil.putString("APP_SP_KEY_PRIVACY_POLICY_VERSION", "1.0");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 1000;
        open();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String watchName() {
        return ((TextView) activity.findViewById(R.id.tvWatchName)).getText().toString();
    }

    /** The first text view starting with this text (or holding a clickable span, for null). */
    private static TextView findText(View view, String text) {
        // For null, a text view matches when its text is Spanned and holds at least one
        // ClickableSpan. Otherwise it matches when its text starts with the given text, so "OK"
        // also matches "OK, got it". The search is depth-first in child order, a group's own text
        // comes before its children, and the first match wins.
        if (view instanceof TextView) {
            CharSequence shown = ((TextView) view).getText();
            if (text == null ? shown instanceof Spanned
                    && ((Spanned) shown).getSpans(0, shown.length(), ClickableSpan.class).length > 0
                    : shown.toString().startsWith(text)) {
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
        // The shown-dialog list can hold dialogs that were dismissed since, so only those still
        // showing are searched, in list order.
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
        // batteryIcons[3] is the icon expected for Tom and batteryIcons[1] the one expected after
        // switching to Amy. getCreatedFromResId reads back the drawable resource the ImageView
        // holds.
        assertEquals("Tom", watchName());
        ImageView battery = activity.findViewById(R.id.ivWatchBattery);
        assertEquals(MainActivity.batteryIcons[3], shadowOf(battery.getDrawable()).getCreatedFromResId());

        // Called directly with a null view. The dialog fragment is added by a transaction, so it
        // only appears among the manager's fragments after executePendingTransactions.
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
        // Measuring the list at exactly 480 wide and at most 800 tall and laying it out makes the
        // RecyclerView bind its rows, so getChildAt can return them; row 0 is Tom and row 1 is
        // Amy.
        watches.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        watches.layout(0, 0, 480, 800);
        View amy = watches.getChildAt(1);
        assertEquals("Amy", ((TextView) amy.findViewById(R.id.tv_watch_name)).getText().toString());
        amy.performClick();
        // The top bar changes only after the switch has been handled, so the looper is idled until
        // the name reads Amy before the battery icon is checked.
        AppHarness.idleUntil(() -> "Amy".equals(watchName()));
        assertEquals(MainActivity.batteryIcons[1], shadowOf(battery.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void topBarOpensContactsAndClassTimes() throws Exception {
        open();
        activity.findViewById(R.id.tv_action_contacts).performClick();
        assertEquals(ContactsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.tv_action_class_time).performClick();
        assertEquals(ClassTimeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void callButtonDialsTheOneNumberOrListsSeveral() throws Exception {
        open();
        activity.findViewById(R.id.tv_action_call).performClick();
        // With a single number known for the watch, the button starts ACTION_DIAL with that number
        // directly, with no chooser.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13900139001", dial.getDataString());

        // the watch's short number is entered on its profile
        WatchInfo watch = AppManager.getInstance().getWatchManagerModel().getCurrentWatch();
        watch.setShortPhoneNum("6601");
        TokenRequest edit = new TokenRequest();
        // editWatchInfo sends the changed watch to the server, and the TokenRequest is done once
        // the answer is handled, so the next click sees two numbers.
        AppManager.getInstance().getWatchManagerModel().editWatchInfo(edit, watch);
        AppHarness.idleUntil(edit::isDone);
        activity.findViewById(R.id.tv_action_call).performClick();
        // With a short number as well, the call button opens a ListDialog instead. Its rows appear
        // later, hence the wait, and clicking one dials that number and closes the dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ListDialog);
        AppHarness.idleUntil(() -> shownText("6601") != null);
        shownText("6601").performClick();
        assertEquals("tel:6601", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void callButtonWithoutANumberBindsTheWatchSimNumber() throws Exception {
        openAgreedOnTheNewestVersion();
        // the notice and the friend requests stand in front of the bind prompt: closed as they come
        int[] closed = {0};
        AppHarness.idleUntil(() -> {
            TextView close = shownText("OK") != null ? shownText("OK") : shownText("Cancel");
            if (close != null) {
                close.performClick();
                closed[0]++;
            }
            return closed[0] == 2;
        });
        WatchInfoManager watches = AppManager.getInstance().getWatchManagerModel();
        // w2002 is the watch with no phone number, and idling lets the screen pick up the change
        // of current watch before the button is clicked.
        watches.setCurrentWatchId("w2002");
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.tv_action_call).performClick();
        // No dial intent is started; a prompt with "Bind now" is shown instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        shownText("Bind now").performClick();

        // the watch list answers carry the number once the server has stored it
        AppHarness.idleUntil(() -> {
            // The list is requested again on every pass because the stored watch only changes when
            // a list answer arrives, and the wait ends once w2002 carries the bound number.
            watches.requestWatchList(new TokenRequest());
            return "13900139002".equals(watches.getWatch("w2002").getWatchPhoneNum());
        });
    }

    @Test
    public void serverNoticeIsShown() throws Exception {
        openAgreedOnTheNewestVersion();
        // Passes as soon as a showing dialog holds text starting with the notice.
        AppHarness.idleUntil(() -> shownText("Your watches are ready") != null);
    }

    @Test
    public void acceptedAgreementIsNotAskedAgain() throws Exception {
        open();
        // Plain open leaves the agreement versions unset, so the agreement dialog shows; it is
        // found by its clickable span.
        AppHarness.idleUntil(() -> shownText(null) != null);
        // the app config with the versions arrives while the agreement is shown
        AppHarness.idleUntil(() -> "1.0".equals(AppManager.getInstance().getWatchSkinModel()
                .getServiceAgreementVersion(activity)));
        // Accept is clicked only once the service agreement version is known, so the acceptance is
        // recorded against "1.0".
        shownText("Accept").performClick();

        // A second MainActivity, sharing the same preferences, must show no agreement.
        open();
        assertNull(shownText(null));
    }

    @Test
    public void agreementLinkOpensTheWebPage() throws Exception {
        open();
        AppHarness.idleUntil(() -> shownText(null) != null);
        TextView agreement = shownText(null);
        Spanned text = (Spanned) agreement.getText();
        // Calls the first clickable span's onClick directly, as a tap on the link would.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(agreement);

        Intent next = shadowOf(activity).getNextStartedActivity();
        // Other activities may have been started earlier, so the queue is drained until the
        // H5Activity start turns up; null means none was started.
        while (next != null && !H5Activity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(next);
        assertTrue(next.getStringExtra("INTENT_KEY_URL").endsWith("service_agreement.html"));
    }
}
