/*
 * Checks the account screens after login: renaming, choosing a preset head image, and destroying
 * the account. The rename and head-image tests log in a second time after the change, which proves
 * the server kept it and not only the local model. The destroy tests show that bound watches block
 * deletion both in the dialog and at the server. With both seeded watches unbound, deletion ends
 * on the login screen and both account screens finish.
 */
package com.obsalin.watch2.Iflytek.UI.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Framework.defaults.DefaultHeadImages;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Setting.SettingTestViews;
import com.obsalin.watch2.Iflytek.UI.Shared.CustomBottomDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.ModifyHeadImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {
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
    public void changedNameShowsAndIsInTheNextLogin() throws Exception {
        UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        TextView name = activity.findViewById(R.id.tv_user_name);
        assertEquals("Parent Lee", name.getText().toString());
        assertEquals("13800138000", ((TextView) activity.findViewById(R.id.tv_user_phone)).getText().toString());

        // Calling the click handler directly with a null view opens the rename dialog, and the
        // latest dialog is then the one to fill in.
        activity.onClickLlUserName(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_field)).setText("Mum Wang");
        dialog.findViewById(R.id.confirm_text).performClick();
        // The label changes only after the request completes, so the test waits on it.
        AppHarness.idleUntil(() -> "Mum Wang".equals(name.getText().toString()));

        // A fresh login reloads the user from the server, so the name read next reflects what the
        // server stored.
        AppHarness.logIn();
        assertEquals("Mum Wang", AppManager.getInstance().getUserModel().getUser().getName());
    }

    @Test
    public void headImageChangeIsInTheNextLogin() throws Exception {
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        info.onClickLlHeadImage(null);
        Intent intent = shadowOf(info).getNextStartedActivity();
        // The modify type is expected to be 0 here. The grid then shows the parent presets, which
        // is why the expected URL comes from parentFaceUrls.
        assertEquals(0, intent.getIntExtra("INTENT_KEY_MODIFY_TYPE", -1));
        ModifyHeadImageActivity activity = Robolectric.buildActivity(ModifyHeadImageActivity.class, intent).setup().visible().get();
        RecyclerView tiles = activity.findViewById(R.id.rv_head_image_grid);
        // A MeasureSpec of 0 means UNSPECIFIED mode with size 0, so the grid is measured without
        // limits before being laid out full-screen.
        tiles.measure(0, 0);
        tiles.layout(0, 0, 1080, 1920);
        // Child 2 is the third tile, and the test expects parentFaceUrls[2]. The grid order must
        // therefore match that array from the first tile onward.
        tiles.getChildAt(2).performClick();
        // "Done" in the title bar
        activity.findViewById(R.id.tv_right).performClick();
        // Finishing follows the save, so the test waits for it before reading the model.
        AppHarness.idleUntil(activity::isFinishing);
        String chosen = DefaultHeadImages.parentFaceUrls[2];
        assertEquals(chosen, AppManager.getInstance().getUserModel().getUser().getHeadImage());

        AppHarness.logIn();
        assertEquals(chosen, AppManager.getInstance().getUserModel().getUser().getHeadImage());
    }

    @Test
    public void accountCannotBeDestroyedWhileWatchesAreBound() throws Exception {
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        info.onClickLlDestroyAccount(null);
        assertEquals(UserDestroyAccountActivity.class.getName(),
                shadowOf(info).getNextStartedActivity().getComponent().getClassName());

        UserDestroyAccountActivity activity = Robolectric.buildActivity(UserDestroyAccountActivity.class).setup().get();
        // The warning depends on the watch list, which loads after the screen opens. The click
        // therefore waits until the list is non-empty.
        AppHarness.idleUntil(() -> !AppManager.getInstance().getWatchManagerModel().getWatchList().isEmpty());
        activity.onClickDestroyAccount(null);

        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomBottomDialog);
        // With watches bound, the dialog shows the warning and no destroy-confirm button. Tapping
        // done only closes it, and the screen stays open.
        assertTrue(SettingTestViews.dialogShows(activity.getString(R.string.destroy_warning)));
        assertFalse(SettingTestViews.dialogShows(activity.getString(R.string.text_destroy_ok)));
        SettingTestViews.tap(activity.getString(R.string.text_button_done));
        assertFalse(activity.isFinishing());

        // the server refuses it too, and the account still logs in
        TokenRequest destroy = new TokenRequest();
        AppManager.getInstance().getUserModel().requestDestroyAccount(destroy);
        AppHarness.idleUntil(destroy::isDone);
        assertEquals(19001, destroy.resultCode);
        AppHarness.logIn();
    }

    @Test
    public void deletedAccountLeavesOnlyTheLoginScreen() throws Exception {
        // Each watch is unbound in turn, waiting for each request to finish, so the destroy screen
        // later sees an empty watch list.
        for (String watchId : new String[]{"w2001", "w2002"}) {
            TokenRequest unbind = new TokenRequest();
            AppManager.getInstance().getWatchManagerModel().unbindWatch(unbind, watchId, 2, "");
            AppHarness.idleUntil(unbind::isDone);
        }
        // The info screen is built too, so the test can check that a successful deletion finishes
        // it along with the destroy screen.
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        UserDestroyAccountActivity activity = Robolectric.buildActivity(UserDestroyAccountActivity.class).setup().get();
        AppHarness.idleUntil(() -> AppManager.getInstance().getWatchManagerModel().getWatchList().isEmpty());
        activity.onClickDestroyAccount(null);
        SettingTestViews.tap(activity.getString(R.string.text_destroy_ok));

        // The login screen is started only after the server replies. peek waits without consuming
        // the intent, which the get below then reads.
        AppHarness.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(UserLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(info.isFinishing());
        assertTrue(activity.isFinishing());
    }
}
