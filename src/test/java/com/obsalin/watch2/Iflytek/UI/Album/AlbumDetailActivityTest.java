/*
 * Exercises the album and remote camera screens end to end. Tests build AlbumDetailActivity
 * through MainActivity's album function or directly with a category extra, wait with
 * AppHarness.idleUntil for server-driven changes, and use reflection to read private state.
 * Preview tests tap a row, take the for-result intent it started and build PhotoPreviewActivity
 * from it; previewIntent keeps that intent for receiveResult. A download counts as done once
 * getResCachePath returns a non-empty path, and dialogs are found as ShadowDialog's latest. setUp
 * reports Wi-Fi and grants storage writing; one test switches to a mobile network.
 */
package com.obsalin.watch2.Iflytek.UI.Album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Contacts.ContactsInfo;
import com.obsalin.watch2.Iflytek.Model.Remote.RemoteOperationInfo;
import com.obsalin.watch2.Iflytek.Model.Remote.RemoteResInfo;
import com.obsalin.watch2.Iflytek.Model.WatchSkin.FunctionInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.CustomView.LoadMoreRecyclerView;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.BottomListDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/**
 * The watch album and the remote camera (AlbumDetailActivity, AlbumAdapter) and the preview
 * (PhotoPreviewActivity) against the stand-in server: w2001 has 40 album items (ids 8001-8040,
 * videos 8006, 8014, 8022, 8030, 8038) and 2 camera photos; w2002 is offline.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumDetailActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        AppHarness.logIn();
        // reached from the main screen: the app is already in front
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
        // Wi-Fi, so originals and videos download without asking
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Granting storage writing lets the save and export tests create the DCIM files that
        // galleryFile later checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** As MainActivity ('album') and the remote control hub open it. */
    private static AlbumDetailActivity open(RemoteResInfo.RemoteResCategory category) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumDetailActivity.class);
        // The category extra chooses between the watch album and the remote camera's photos.
        intent.putExtra("INTENT_KEY_REMOTE_RES_CATEGORY", category);
        return Robolectric.buildActivity(AlbumDetailActivity.class, intent).setup().get();
    }

    private static AlbumAdapter adapter(AlbumDetailActivity activity) throws Exception {
        // photoAdapter is private, so reflection reads the adapter instance the activity actually
        // uses.
        Field field = AlbumDetailActivity.class.getDeclaredField("photoAdapter");
        field.setAccessible(true);
        return (AlbumAdapter) field.get(activity);
    }

    /** The resource rows the album shows, in order (month headers left out). */
    private static List<Long> shownIds(AlbumDetailActivity activity) throws Exception {
        // items mixes month header objects with RemoteResInfo rows and only the rows are kept, so
        // the headers number getItemCount minus this size; for example 35 minus 32 gives 3.
        Field field = AlbumAdapter.class.getDeclaredField("items");
        field.setAccessible(true);
        List<Long> ids = new ArrayList<>();
        for (Object item : (List<?>) field.get(adapter(activity))) {
            if (item instanceof RemoteResInfo) {
                ids.add(((RemoteResInfo) item).getId());
            }
        }
        return ids;
    }

    private static int shownCount(AlbumDetailActivity activity) {
        // The checked reflection exceptions are wrapped as AssertionError, so this can run inside
        // the idleUntil lambdas.
        try {
            return shownIds(activity).size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void layout(View view) {
        // The same exact 1080 by 1920 pass as AfterSaleViews.laidOut; without it, getChildCount
        // sees no rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** The list's row bound to this resource (its thumbnail carries the id). */
    private static View row(RecyclerView list, long id) {
        // Only children currently laid out in the 1920-pixel window are searched, so an id outside
        // it ends in the AssertionError below.
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View thumbnail = list.getChildAt(i).findViewById(R.id.thumbnailView);
            // Long.valueOf(id).equals compares against the boxed tag, so a missing tag or one
            // stored as an Integer does not match.
            if (thumbnail != null && Long.valueOf(id).equals(thumbnail.getTag(2131230749))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + id);
    }

    static View findText(View view, String text) {
        // Unlike AfterSaleViews.withText this ignores visibility, so it can also return a hidden
        // label.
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

    private static boolean commonDialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The instanceof test also gives false when no dialog has been shown at all.
        return dialog instanceof CommonDialog && dialog.isShowing();
    }

    private static void confirm(String button) throws InterruptedException {
        AppHarness.idleUntil(AlbumDetailActivityTest::commonDialogShowing);
        // If the button text is absent, findText returns null and the click throws, failing the
        // test at this line.
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button).performClick();
    }

    private static boolean toastIs(String text) {
        // Only the most recent toast counts, so a matching toast that has since been followed by
        // another no longer matches.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    private static String cachePath(long id, int type) {
        // Only id and type are filled, as getResCachePath is asked about just those; the tests
        // treat a non-empty answer as the finished download. Elsewhere the video 8038 is queried
        // with type 4 and pictures with type 2.
        RemoteResInfo info = new RemoteResInfo();
        info.setId(id);
        info.setResType(type);
        return AppManager.getInstance().getRemoteModel().getResCachePath("w2001", info);
    }

    private static File galleryFile(String album, long id, String extension) {
        // Saved files are named w2001_ plus the id and extension, inside an album folder under
        // DCIM. Export uses app_name_l as that folder and bulk save uses album.
        return new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), album),
                "w2001_" + id + extension);
    }

    /**
     * Static so that preview can keep the started intent for the test body, which later passes it
     * to receiveResult; each call to preview replaces it.
     */
    private static Intent previewIntent;

    /** Opens the preview as a tap on the row does, and builds it from the started intent. */
    private static PhotoPreviewActivity preview(AlbumDetailActivity album, long id) {
        row(album.findViewById(R.id.rv_photos), id).performClick();
        // The row opens the preview for a result, so the intent comes from the for-result queue.
        Intent started = previewIntent = shadowOf(album).getNextStartedActivityForResult().intent;
        assertEquals(PhotoPreviewActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(PhotoPreviewActivity.class, started).setup().get();
    }

    /** The preview page bound to this resource. */
    private static View page(PhotoPreviewActivity preview, long id) {
        ViewPager pager = preview.findViewById(R.id.vp_content);
        // Like row, this searches only the pages the ViewPager has created, by default the current
        // page and its neighbours.
        layout(pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View thumbnail = pager.getChildAt(i).findViewById(R.id.iv_thumbnail);
            if (Long.valueOf(id).equals(thumbnail.getTag(2131230749))) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page for " + id);
    }

    @Test
    public void albumListsNewestMonthsFirstAndLoadsOlder() throws Exception {
        // reached from the main screen's 'album' function
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main screen's posted work so the function lists are filled before they are
        // read.
        ShadowLooper.idleMainLooper();
        List<FunctionInfo> functions = new ArrayList<>(main.getHomeFunctions());
        functions.addAll(main.getMineFunctions());
        FunctionInfo albumFunction = null;
        // There is no break, so if both lists hold an album function the last one found is used.
        for (FunctionInfo info : functions) {
            if ("album".equals(info.getKey())) {
                albumFunction = info;
            }
        }
        // bindFunctionListener supplies the home screen's own click handler, so the intent comes
        // from the real navigation path.
        main.bindFunctionListener(albumFunction).getListener().onClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AlbumDetailActivity.class.getName(), started.getComponent().getClassName());
        AlbumDetailActivity activity = Robolectric.buildActivity(AlbumDetailActivity.class, started).setup().get();
        assertEquals(activity.getString(R.string.watch_album),
                ((TextView) activity.findViewById(R.id.tv_header)).getText().toString());
        // 32 rows form the first page, 8040 down to 8009, newest first.
        AppHarness.idleUntil(() -> shownCount(activity) == 32);
        List<Long> ids = shownIds(activity);
        assertEquals(8040L, (long) ids.get(0));
        assertEquals(8009L, (long) ids.get(31));
        // 32 items from October to December under 3 month headers, the newest month first
        assertEquals(35, adapter(activity).getItemCount());
        LoadMoreRecyclerView list = activity.findViewById(R.id.rv_photos);
        layout(list);
        // Child 0 is the newest month's header, because a header precedes its items.
        assertEquals("2026-12", ((TextView) list.getChildAt(0).findViewById(R.id.dateText)).getText().toString());
        // a video row shows its play icon and duration
        View video = row(list, 8038);
        assertEquals(View.VISIBLE, video.findViewById(R.id.playIconView).getVisibility());
        // The 15-second video is shown as minutes and seconds, two digits each.
        assertEquals("00:15", ((TextView) video.findViewById(R.id.durationText)).getText().toString());

        // scrolled to the end: nothing older is stored, so the server's older page is fetched
        list.getLoadMoreListener().onLoadMore();
        // The older page adds 8008 down to 8001 under one more month header: 40 rows plus 4
        // headers gives 44.
        AppHarness.idleUntil(() -> shownCount(activity) == 40);
        assertEquals(8001L, (long) shownIds(activity).get(39));
        assertEquals(44, adapter(activity).getItemCount());
    }

    @Test
    public void previewSwipesDownloadsTheOriginalAndSavesItToTheGallery() throws Exception {
        AlbumDetailActivity album = open(RemoteResInfo.RemoteResCategory.WATCH_ALBUM);
        AppHarness.idleUntil(() -> shownCount(album) == 32);
        PhotoPreviewActivity preview = preview(album, 8040);
        TextView date = preview.findViewById(R.id.tv_date);
        String firstDate = date.getText().toString();
        // Only the time of day is checked, which keeps the assertion free of the date format.
        assertTrue(firstDate.endsWith("13:00"));
        // the shown picture's original is downloaded from the server into the app's files
        AppHarness.idleUntil(() -> !cachePath(8040, 2).isEmpty());

        ViewPager pager = preview.findViewById(R.id.vp_content);
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        // Page 1 shows 8039, whose different date replaces the first one.
        assertFalse(firstDate.equals(date.getText().toString()));
        // Each page's original is fetched when that page is shown, so 8039 reaches the cache only
        // after the swipe.
        AppHarness.idleUntil(() -> !cachePath(8039, 2).isEmpty());

        preview.findViewById(R.id.ll_export_to_album).performClick();
        AppHarness.idleUntil(() -> toastIs(preview.getString(R.string.export_to_album_toast)));
        // Export writes into the DCIM folder named by app_name_l, with the .jpg name galleryFile
        // builds.
        assertTrue(galleryFile(preview.getString(R.string.app_name_l), 8039, ".jpg").isFile());
    }

    @Test
    public void videoIsDownloadedAndPlayed() throws Exception {
        AlbumDetailActivity album = open(RemoteResInfo.RemoteResCategory.WATCH_ALBUM);
        AppHarness.idleUntil(() -> shownCount(album) == 32);
        PhotoPreviewActivity preview = preview(album, 8038);
        View page = page(preview, 8038);
        // tv_video_tag marks the page as a video before any download.
        assertEquals(View.VISIBLE, page.findViewById(R.id.tv_video_tag).getVisibility());
        // on Wi-Fi the shown video downloads by itself; then its button plays it
        AppHarness.idleUntil(() -> !cachePath(8038, 4).isEmpty());
        ShadowLooper.idleMainLooper();
        // The two conditions together wait for the end of the download: the action button gets a
        // click listener and the progress view stops being visible.
        AppHarness.idleUntil(() -> page(preview, 8038).findViewById(R.id.iv_action_button).hasOnClickListeners()
                && page(preview, 8038).findViewById(R.id.view_progress).getVisibility() != View.VISIBLE);
        page(preview, 8038).findViewById(R.id.iv_action_button).performClick();
        Intent play = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        // The played URI ends in 4_8038, the type and id joined by an underscore.
        assertTrue(play.getData().toString().endsWith("4_8038"));
    }

    @Test
    public void deletedInThePreviewIsGoneFromTheList() throws Exception {
        AlbumDetailActivity album = open(RemoteResInfo.RemoteResCategory.WATCH_ALBUM);
        AppHarness.idleUntil(() -> shownCount(album) == 32);
        PhotoPreviewActivity preview = preview(album, 8040);
        preview.findViewById(R.id.ll_delete).performClick();
        // ok is the confirm button's text in the CommonDialog.
        confirm(preview.getString(R.string.ok));
        AppHarness.idleUntil(() -> toastIs(preview.getString(R.string.delete_album_photo_success)));

        // back hands the deleted ids to the album
        preview.onBackPressed();
        assertTrue(preview.isFinishing());
        // receiveResult hands the preview's result to the album as onActivityResult would, with
        // previewIntent as the original request.
        shadowOf(album).receiveResult(previewIntent,
                Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        assertFalse(shownIds(album).contains(8040L));
        // 32 rows less the one deleted.
        assertEquals(31, shownCount(album));

        // and the server no longer has it
        TokenRequest request = new TokenRequest();
        AppManager.getInstance().getRemoteModel().requestResList(request, "w2001",
                RemoteResInfo.RemoteResCategory.WATCH_ALBUM, -2L, -32);
        // The list is read from request.extras under list once isDone is true; 8039 now leads.
        AppHarness.idleUntil(request::isDone);
        List<RemoteResInfo> newest = request.extras.get("list");
        assertEquals(8039L, newest.get(0).getId());
    }

    @Test
    public void editModeSelectsAllSavesAndDeletesTheSelected() throws Exception {
        AlbumDetailActivity activity = open(RemoteResInfo.RemoteResCategory.WATCH_ALBUM);
        AppHarness.idleUntil(() -> shownCount(activity) == 32);
        RecyclerView list = activity.findViewById(R.id.rv_photos);
        // the pictures shown download by themselves
        layout(list);
        // The two pictures saved later are first waited for in the cache.
        AppHarness.idleUntil(() -> !cachePath(8040, 2).isEmpty() && !cachePath(8039, 2).isEmpty());

        // the album's edit mode is in the more menu
        activity.findViewById(R.id.iv_more).performClick();
        // clickMenuItem waits for the BottomListDialog the more button opens.
        clickMenuItem(activity.getString(R.string.menu_edit));
        TextView selectAll = activity.findViewById(R.id.tv_select_all);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_edit_bar).getVisibility());
        selectAll.performClick();
        // Select all covers all 32 loaded rows and flips its label to deselect_all; the second tap
        // clears the selection.
        assertEquals(32, adapter(activity).getSelectedIds().size());
        assertEquals(activity.getString(R.string.deselect_all), selectAll.getText().toString());
        selectAll.performClick();
        assertEquals(0, adapter(activity).getSelectedIds().size());

        // save two pictures to the phone
        row(list, 8040).performClick();
        row(list, 8039).performClick();
        activity.findViewById(R.id.ll_save_to_local).performClick();
        AppHarness.idleUntil(() -> toastIs(activity.getString(R.string.all_photos_saved)));
        assertTrue(galleryFile(activity.getString(R.string.album), 8040, ".jpg").isFile());
        assertTrue(galleryFile(activity.getString(R.string.album), 8039, ".jpg").isFile());
        // Saving leaves edit mode and hides the bar, so the menu is opened again before deleting.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_edit_bar).getVisibility());

        // delete two
        activity.findViewById(R.id.iv_more).performClick();
        clickMenuItem(activity.getString(R.string.menu_edit));
        row(list, 8040).performClick();
        // 8038 is a video, so one picture and one video are deleted together.
        row(list, 8038).performClick();
        activity.findViewById(R.id.ll_delete).performClick();
        confirm(activity.getString(R.string.delete));
        AppHarness.idleUntil(() -> toastIs(activity.getString(R.string.photos_deleted)));
        List<Long> ids = shownIds(activity);
        // 32 rows less the 2 deleted.
        assertEquals(30, ids.size());
        assertFalse(ids.contains(8040L));
        assertFalse(ids.contains(8038L));
    }

    private static void clickMenuItem(String text) throws InterruptedException {
        // Polls until the latest dialog is a BottomListDialog that is showing.
        AppHarness.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof BottomListDialog
                && ShadowDialog.getLatestDialog().isShowing());
        RecyclerView items = ShadowDialog.getLatestDialog().findViewById(R.id.list_list_items);
        layout(items);
        View item = findText(items, text);
        // the row holds the label
        while (item.getParent() != items) {
            item = (View) item.getParent();
        }
        item.performClick();
    }

    @Test
    public void syncCommandStartsTheUploadAndItsPictureArrives() throws Exception {
        AlbumDetailActivity activity = open(RemoteResInfo.RemoteResCategory.WATCH_ALBUM);
        AppHarness.idleUntil(() -> shownCount(activity) == 32);
        View statusBar = activity.findViewById(R.id.ll_status_bar);
        TextView status = activity.findViewById(R.id.tv_status);
        assertEquals(View.GONE, statusBar.getVisibility());

        activity.findViewById(R.id.iv_more).performClick();
        // This menu item sends the sync command for the current watch, w2001.
        clickMenuItem(activity.getString(R.string.menu_sync_continue));
        // the watch reports the upload running
        AppHarness.idleUntil(() -> AppManager.getInstance().getRemoteModel().getSyncStatus("w2001") != null
                && AppManager.getInstance().getRemoteModel().getSyncStatus("w2001").getUploadStatus() == 4);
        // Once the upload is reported running, the status bar appears with the sync_no_task text.
        assertEquals(View.VISIBLE, statusBar.getVisibility());
        assertEquals(activity.getString(R.string.sync_no_task), status.getText().toString());

        // pulled down: the album and the sync status are asked again; the upload has finished
        SwipeRefreshLayout refresh = activity.findViewById(R.id.srl_photos);
        // The refresh listener is a private field of SwipeRefreshLayout, so reflection calls it
        // instead of simulating a drag.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        AppHarness.idleUntil(() -> toastIs(activity.getString(R.string.sync_finish)));
        // The finished upload adds one item, 8041, at the top, giving 33 rows.
        AppHarness.idleUntil(() -> shownCount(activity) == 33);
        assertEquals(8041L, (long) shownIds(activity).get(0));
        assertEquals(View.GONE, statusBar.getVisibility());
    }

    @Test
    public void syncCommandToAnOfflineWatchIsRefused() throws Exception {
        // w2002 is made current before the screen opens, so the screen and its sync status refer
        // to that watch.
        AppManager.getInstance().getWatchManagerModel().setCurrentWatchId("w2002");
        AlbumDetailActivity activity = open(RemoteResInfo.RemoteResCategory.WATCH_ALBUM);
        AppHarness.idleUntil(() -> AppManager.getInstance().getRemoteModel().getSyncStatus("w2002") != null);
        // The command is sent straight through the model rather than through the menu.
        AppManager.getInstance().getRemoteModel().sendSyncCommand("w2002", 1);
        AppHarness.idleUntil(AlbumDetailActivityTest::commonDialogShowing);
        assertTrue(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                activity.getString(R.string.dialog_message_sync_command_not_online)) != null);
        // The request the model keeps for w2002 holds result code 10022.
        assertEquals(10022, AppManager.getInstance().getRemoteModel().getSyncCommandRequest("w2002").resultCode);
    }

    @Test
    public void remoteShootAsksTheWatchAndThePhotoArrives() throws Exception {
        AlbumDetailActivity activity = open(RemoteResInfo.RemoteResCategory.REMOTE_CAMERA);
        // w2001's contacts are awaited too, because the shoot right checked in a later test is
        // stored on them.
        AppHarness.idleUntil(() -> shownCount(activity) == 2
                && !AppManager.getInstance().getContactsModel().loadCachedContacts("w2001").isEmpty());
        TextView shoot = activity.findViewById(R.id.btn_remote_shoot);
        assertEquals(View.VISIBLE, shoot.getVisibility());

        shoot.performClick();
        // the watch has taken it; the screen waits for it
        AppHarness.idleUntil(() -> activity.getString(R.string.getting_remote_shoot_result).equals(shoot.getText().toString()));
        // While waiting for the result the button shows getting_remote_shoot_result and is
        // disabled.
        assertFalse(shoot.isEnabled());

        // the next refresh, 8 s later, brings the photo
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        // Advancing 9 s passes the 8-second refresh; the new photo 8041 then leads the 3 rows.
        AppHarness.idleUntil(() -> shownCount(activity) == 3);
        assertEquals(8041L, (long) shownIds(activity).get(0));
        AppHarness.idleUntil(() -> activity.getString(R.string.remote_shoot).equals(shoot.getText().toString()));
        assertTrue(shoot.isEnabled());
    }

    @Test
    public void remoteShootOnAnOfflineWatchShowsTheError() throws Exception {
        AppManager.getInstance().getWatchManagerModel().setCurrentWatchId("w2002");
        AlbumDetailActivity activity = open(RemoteResInfo.RemoteResCategory.REMOTE_CAMERA);
        // Only the contacts are awaited here, since w2002 has no photos to show.
        AppHarness.idleUntil(() -> !AppManager.getInstance().getContactsModel().loadCachedContacts("w2002").isEmpty());
        TextView shoot = activity.findViewById(R.id.btn_remote_shoot);

        shoot.performClick();
        AppHarness.idleUntil(AlbumDetailActivityTest::commonDialogShowing);
        // After the error the button is enabled again and no photos are shown.
        assertTrue(shoot.isEnabled());
        assertEquals(0, shownCount(activity));
    }

    @Test
    public void remoteShootNeedsTheUsersShootRight() throws Exception {
        AlbumDetailActivity activity = open(RemoteResInfo.RemoteResCategory.REMOTE_CAMERA);
        AppHarness.idleUntil(() -> shownCount(activity) == 2
                && !AppManager.getInstance().getContactsModel().loadCachedContacts("w2001").isEmpty());
        // the watch's admin has taken the user's right to shoot
        List<ContactsInfo> contacts = AppManager.getInstance().getContactsModel().loadCachedContacts("w2001");
        for (ContactsInfo contact : contacts) {
            // Clearing the right on every cached contact and saving them back means the next tap
            // sees the changed list.
            contact.setIsHaveAuthorityRemoteShoot(false);
        }
        AppManager.getInstance().getSharedListModel().saveContacts("w2001", contacts);

        activity.findViewById(R.id.btn_remote_shoot).performClick();
        AppHarness.idleUntil(AlbumDetailActivityTest::commonDialogShowing);
        assertTrue(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                activity.getString(R.string.error_cannot_set_remote_shoot_by_user)) != null);
        // The refusal leaves the camera operation's state at SUCCESS, as this assertion requires.
        assertEquals(RemoteOperationInfo.RemoteOperationState.REMOTE_OPERATION_STATE_SUCCESS,
                AppManager.getInstance().getRemoteModel().getRemoteOperation("w2001",
                        RemoteOperationInfo.RemoteOperationType.REMOTE_OPERATION_TYPE_CAMERA).getState());
    }

    @Test
    public void videoOnAMobileNetworkIsDownloadedOnlyWhenConfirmed() throws Exception {
        // Replaces setUp's Wi-Fi with a mobile connection for this test only, since setUp runs
        // again before every test.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        AlbumDetailActivity album = open(RemoteResInfo.RemoteResCategory.WATCH_ALBUM);
        AppHarness.idleUntil(() -> shownCount(album) == 32);
        PhotoPreviewActivity preview = preview(album, 8038);
        ShadowLooper.idleMainLooper();
        // not by itself: its download button asks first, with the video's size
        assertTrue(AppManager.getInstance().getRemoteModel().pendingRequests.get(
                AppManager.getInstance().getRemoteModel().getResInfo("w2001", 4, 8038).getDownloadFileUrl()) == null);
        // No pending request keyed by the video's download URL means nothing started by itself;
        // the tap on the action button then asks first.
        page(preview, 8038).findViewById(R.id.iv_action_button).performClick();
        AppHarness.idleUntil(AlbumDetailActivityTest::commonDialogShowing);
        // The hint has the video's size, 2.3MB, formatted into download_video_hint.
        assertTrue(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                preview.getString(R.string.download_video_hint, "2.3MB")) != null);
        confirm(preview.getString(R.string.download_video));
        // Only after download_video is confirmed does the file reach the cache.
        AppHarness.idleUntil(() -> !cachePath(8038, 4).isEmpty());
    }
}
