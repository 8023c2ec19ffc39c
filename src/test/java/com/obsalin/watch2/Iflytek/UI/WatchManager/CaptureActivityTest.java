/*
 * Covers binding a new watch: a generated QR code is delivered to the scanner's camera, the
 * server's check decides which bind screen and extras follow, and the bind screen completes or
 * refuses the bind. Bind type 0 carries the watch's phone for a watch without an admin; type 1
 * carries the admin's phone. Typing the code by hand takes the same route through
 * WatchBindCodeActivity. The texts and findText helpers walk a dialog's view tree to read its
 * messages and find its buttons.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.WatchManager.Camera.CameraManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** Binding a watch: its code scanned or typed, checked with the server, then bound. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    /**
     * One local server per test, stopped in tearDown.
     */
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

    /** The scanner as MainActivity opens it, its preview surface created as the system would. */
    private CaptureActivity openScanner() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class);
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        // Invokes the surface callback by hand with the preview view's holder; showCode relies on
        // this having run first.
        activity.surfaceCreated(((SurfaceView) activity.findViewById(R.id.preview_view)).getHolder());
        return activity;
    }

    /** The camera sees the QR code of this text. */
    private static void showCode(CaptureActivity activity, String text) throws Exception {
        // Encodes the text as a 300 by 300 QR bitmap and hands it to the camera as a frame; the
        // test fails at once if deliverFrame returns false.
        assertTrue(CameraManager.get(activity).deliverFrame(QrCodeEncoder.encodeAsBitmap(text, 300, 300)));
    }

    private static Intent waitForStarted(CaptureActivity activity) throws InterruptedException {
        // A one-element array lets the lambda keep the intent it polls, since
        // getNextStartedActivity removes each intent it returns and a second call would not see
        // it.
        final Intent[] started = new Intent[1];
        AppHarness.idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void scannedCodeOfAWatchWithoutAdminIsBoundWithItsPhone() throws Exception {
        CaptureActivity scanner = openScanner();
        showCode(scanner, "BIND-W3001");

        Intent bindIntent = waitForStarted(scanner);
        assertEquals(WatchBindActivity.class.getName(), bindIntent.getComponent().getClassName());
        // Type 0 means the watch has no admin yet; the scanner passes the watch's phone number on.
        assertEquals(0, bindIntent.getIntExtra("INTENT_KEY_BIND_TYPE", -1));
        assertEquals("13900139003", bindIntent.getStringExtra("INTENT_KEY_WATCH_PHONE"));

        WatchBindActivity bind = Robolectric.buildActivity(WatchBindActivity.class, bindIntent).setup().get();
        // The bind screen fills the phone field from the extra it received.
        assertEquals("13900139003", ((EditText) bind.findViewById(R.id.et_bind_watch_phone)).getText().toString());
        ((EditText) bind.findViewById(R.id.et_bind_relation)).setText("Dad");
        bind.findViewById(R.id.btn_bind).performClick();
        // The bind screen finishes only after the server accepts the bind.
        AppHarness.idleUntil(bind::isFinishing);

        Intent profile = shadowOf(bind).getNextStartedActivity();
        assertEquals(WatchInfoActivity.class.getName(), profile.getComponent().getClassName());
        // The profile screen is told to return to the main screen, and the new watch becomes
        // current with this user as admin and the typed relation.
        assertTrue(profile.getBooleanExtra("INTENT_KEY_IS_BACK_MAIN_ACTIVITY", false));
        WatchInfo bound = AppManager.getInstance().getWatchManagerModel().getCurrentWatch();
        assertEquals("w3001", bound.getId());
        assertTrue(bound.isAdmin());
        assertEquals("Dad", bound.getRelation());
    }

    @Test
    public void scannedCodeOfAWatchWithAnAdminShowsTheAdminsPhone() throws Exception {
        CaptureActivity scanner = openScanner();
        showCode(scanner, "BIND-W3002");

        Intent bindIntent = waitForStarted(scanner);
        // A watch that already has an admin gives type 1 and the admin's phone instead of the
        // watch's.
        assertEquals(1, bindIntent.getIntExtra("INTENT_KEY_BIND_TYPE", -1));
        assertEquals("13500135000", bindIntent.getStringExtra("INTENT_KEY_ADMIN_PHONE"));
        WatchBindActivity bind = Robolectric.buildActivity(WatchBindActivity.class, bindIntent).setup().get();
        assertTrue(((TextView) bind.findViewById(R.id.tv_bind_admin_phone)).getText().toString().contains("13500135000"));
    }

    @Test
    public void codeTheServerRefusesShowsTheErrorAndClosesTheScanner() throws Exception {
        CaptureActivity scanner = openScanner();
        showCode(scanner, "NOT-A-WATCH");

        AppHarness.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // The scanner stays open while the error is shown and closes only after OK is tapped.
        assertFalse(scanner.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog text must contain the code from the server's refusal.
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("31804"));
        findText(dialog.getWindow().getDecorView(), scanner.getString(R.string.ok)).performClick();
        AppHarness.idleUntil(scanner::isFinishing);
        // The refusal leaves the two watches from login as they were.
        assertEquals(2, AppManager.getInstance().getWatchManagerModel().getWatchList().size());
    }

    @Test
    public void bindCodeTypedByHandGoesOnToBinding() throws Exception {
        CaptureActivity scanner = openScanner();
        // The right-hand title button opens manual code entry instead of scanning.
        scanner.findViewById(R.id.tv_right).performClick();
        Intent typeIntent = shadowOf(scanner).getNextStartedActivity();
        assertEquals(WatchBindCodeActivity.class.getName(), typeIntent.getComponent().getClassName());

        WatchBindCodeActivity typing = Robolectric.buildActivity(WatchBindCodeActivity.class, typeIntent).setup().get();
        ((EditText) typing.findViewById(R.id.et_bind_code)).setText("BIND-W3001");
        typing.findViewById(R.id.tv_right).performClick();
        AppHarness.idleUntil(typing::isFinishing);

        Intent bindIntent = shadowOf(typing).getNextStartedActivity();
        assertEquals(WatchBindActivity.class.getName(), bindIntent.getComponent().getClassName());
        // The typed code is passed on unchanged for the bind screen to submit.
        assertEquals("BIND-W3001", bindIntent.getStringExtra("INTENT_KEY_BIND_CODE"));
    }

    @Test
    public void bindWithoutRelationIsRefused() {
        // The extras a type-0 scan would pass, with the relation field left empty.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WatchBindActivity.class);
        intent.putExtra("INTENT_KEY_BIND_CODE", "BIND-W3001");
        intent.putExtra("INTENT_KEY_BIND_TYPE", 0);
        intent.putExtra("INTENT_KEY_WATCH_PHONE", "13900139003");
        WatchBindActivity bind = Robolectric.buildActivity(WatchBindActivity.class, intent).setup().get();

        bind.findViewById(R.id.btn_bind).performClick();

        // No waiting here: the refusal dialog is expected during the click itself, and the screen
        // stays open.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertFalse(bind.isFinishing());
    }

    /**
     * Concatenates, depth-first, the text of every TextView under the view, each followed by a
     * newline; other leaf views add nothing and an empty group gives an empty string.
     */
    private static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) {
            all.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /**
     * Returns the first view in depth-first order whose text equals the given text exactly, or
     * null if none does.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
