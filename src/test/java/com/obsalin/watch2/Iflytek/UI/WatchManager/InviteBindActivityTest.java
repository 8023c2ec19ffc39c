/*
 * Opens the invite screen the way the bound-users list does, then checks that its QR image decodes
 * to a link ending in the current watch's id, and that sharing to WeChat or to QQ shows a custom
 * toast saying the app is missing. share opens the share sheet, lays out its grid by hand so the
 * item views exist, taps the item whose text matches and returns all the text of the dialog that
 * follows. findRecycler and texts walk view trees depth-first.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Shared.CustomShareDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.CustomToast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** Inviting family: the watch's bind QR code, shared as an image to WeChat or QQ. */
@RunWith(RobolectricTestRunner.class)
public class InviteBindActivityTest {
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
     * The users screen is built with no extras, so the invite screen must take the watch from the
     * current selection.
     */
    private static InviteBindActivity openFromBoundUsers() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WatchBindAndUnbindActivity.class);
        WatchBindAndUnbindActivity users = Robolectric.buildActivity(WatchBindAndUnbindActivity.class, intent).setup().get();
        users.findViewById(R.id.btn_invite_bind).performClick();
        Intent invite = shadowOf(users).getNextStartedActivity();
        assertEquals(InviteBindActivity.class.getName(), invite.getComponent().getClassName());
        return Robolectric.buildActivity(InviteBindActivity.class, invite).setup().get();
    }

    /** Taps a target of the share sheet and returns the message the app then shows. */
    private static String share(InviteBindActivity activity, String target) {
        activity.findViewById(R.id.tv_share).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof CustomShareDialog);
        RecyclerView grid = findRecycler(sheet.getWindow().getDecorView());
        // The grid inside the dialog has no child views until it is measured and laid out; a 1080
        // by 800 area is used for this, and without it the search below finds nothing.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 800);
        View item = null;
        // No break: if several items match, the last one is tapped.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (WatchUnbindTest.findText(grid.getChildAt(i), target) != null) {
                item = grid.getChildAt(i);
            }
        }
        assertNotNull(item);
        item.performClick();
        // CustomToast is shown as a dialog, so it is read through ShadowDialog rather than
        // ShadowToast.
        Dialog toast = ShadowDialog.getLatestDialog();
        assertTrue(toast instanceof CustomToast);
        return texts(toast.getWindow().getDecorView());
    }

    /**
     * Returns the first RecyclerView in depth-first order, or null if the tree holds none.
     */
    private static RecyclerView findRecycler(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecycler(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Joins every TextView's text under the view, depth-first, one per line; other leaf views add
     * nothing.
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

    @Test
    public void showsTheWatchsBindCodeAsAReadableQrCode() throws Exception {
        InviteBindActivity activity = openFromBoundUsers();

        assertEquals("w2001", ((TextView) activity.findViewById(R.id.tv_watch_sn)).getText().toString());
        // The cast assumes the image view holds a BitmapDrawable and throws otherwise.
        Bitmap code = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_qr_code)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        // Copies the pixels row by row with a stride equal to the width, which is the layout
        // RGBLuminanceSource expects.
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // ZXing decodes the image back to text; if no QR code is found, decode throws and the test
        // errors.
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
        // Only the suffix is checked, so the link's base may change without breaking this test.
        assertTrue(read.endsWith("?watchid=w2001"));
    }

    @Test
    public void sharingToAnAppThePhoneDoesNotHaveSaysSo() {
        InviteBindActivity activity = openFromBoundUsers();

        // Each call opens a new share sheet; the test expects a missing-app message for both
        // targets.
        assertTrue(share(activity, activity.getString(R.string.share_wechat_friend))
                .contains(activity.getString(R.string.toast_there_is_no_weixin)));
        assertTrue(share(activity, activity.getString(R.string.share_qq))
                .contains(activity.getString(R.string.toast_there_is_no_qq)));
    }
}
