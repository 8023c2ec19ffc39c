/*
 * Tests the recordings screen against the local server. It covers the remote model's list request
 * and local cache, list rendering with month headers, and tap-to-play, which downloads a recording
 * into the app's files folder and then plays it. MediaPlayer is shadowed by Robolectric:
 * phonePlaysAudio gives every source a 5 s length, addException makes one path fail, and a create
 * listener collects players. openList and newestRow build the screen, wait for its five adapter
 * items and lay the list out so row views exist. Assertions re-fetch the row each time, and
 * savedNewest reads the stored download state and cache path back from the model.
 */
package com.obsalin.watch2.Iflytek.UI.Remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Remote.RemoteResInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;

import ZallaTix.OurRequestManager.RequestClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteRecordActivityTest {
    /**
     * Returned by AppHarness.startApp and stopped in tearDown.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        AppHarness.logIn();
        // Reached from MainActivity: the app is already in the foreground, so BaseActivity's
        // return-to-foreground refresh does not run.
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The calls the screen makes for its list: the server's recordings of w2001, newest first. */
    @Test
    public void seededRecordingsReachTheScreensList() throws Exception {
        // The TokenRequest receives the result of the asynchronous call; isDone and resultCode are
        // only meaningful after the wait below.
        TokenRequest request = new TokenRequest();
        // Asks the server for w2001's voice recordings through the same model call the screen
        // uses; the two numeric arguments are passed exactly as the screen passes them.
        AppManager.getInstance().getRemoteModel().requestResList(request, "w2001",
                RemoteResInfo.RemoteResCategory.REMOTE_VOICE, -2L, -100);
        AppHarness.idleUntil(request::isDone);
        assertEquals(10000, request.resultCode);

        // Reading the local list after the request finishes shows what the server sent and the
        // model stored.
        List<RemoteResInfo> records = AppManager.getInstance().getRemoteModel().getLocalResList("w2001",
                RemoteResInfo.RemoteResCategory.REMOTE_VOICE, -2L, 100);
        // Element 0 is id 7003 and element 2 carries the uri fid-rec-7001, so the newest comes
        // first. Before any tap every record is in the READY download state.
        assertEquals(3, records.size());
        assertEquals(7003, records.get(0).getId());
        assertEquals(12, records.get(1).getDuration());
        assertEquals("fid-rec-7001", records.get(2).getUri());
        assertEquals(RemoteResInfo.REMOTE_RECORD_DOWNLOAD_STATE_READY, records.get(2).getDownloadState());
    }

    @Test
    public void recordListShowsSeededRecordings() throws Exception {
        // Built with no intent extras, so the screen falls back to the watch that is current after
        // login, which the last assertion confirms.
        RemoteRecordActivity activity = Robolectric.buildActivity(RemoteRecordActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_remote_record);
        // 3 recordings under 2 month headers
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 5);

        // A RecyclerView creates child views only after measure and layout; an exact 1080x1920
        // size leaves room for all five rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> durations = new ArrayList<>();
        // Header rows have no duration view, so the null check skips them and only the 3 recording
        // rows are collected.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView duration = (TextView) list.getChildAt(i).findViewById(R.id.tv_record_duration);
            if (duration != null) {
                durations.add(duration.getText().toString());
            }
        }
        assertEquals(3, durations.size());
        // Durations are shown in whole seconds with an "s" suffix; the 12 s recording at index 1
        // of the stored list appears as "12s".
        assertTrue(durations.contains("12s"));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_record_empty).getVisibility());
        assertEquals("w2001", activity.getWatchInfo().getId());
    }

    /** The newest recording (7003, 5 s) is the first row under the December header. */
    private static View newestRow(RecyclerView list) {
        // Measure and layout run again on every call, because a view holder exists only for
        // laid-out positions.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Position 0 is the month header, so the newest recording sits at adapter position 1.
        return list.findViewHolderForAdapterPosition(1).itemView;
    }

    private static int iconRes(View row) {
        // Reads the resource id the play/stop icon's drawable was created from, which is how these
        // tests tell the play icon from the pause icon.
        return shadowOf(((ImageView) row.findViewById(R.id.ic_play_stop)).getDrawable()).getCreatedFromResId();
    }

    private static RecyclerView openList() throws Exception {
        // Waits for 5 items, 3 recordings plus 2 headers, so that later row lookups find bound
        // rows.
        RemoteRecordActivity activity = Robolectric.buildActivity(RemoteRecordActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_remote_record);
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 5);
        return list;
    }

    private static File cacheFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "voice/w2001/fid-rec-7003");
    }

    /** The phone plays any audio file it is given for 5 s. */
    private static void phonePlaysAudio() {
        // MediaInfo(5000, 0) gives every data source a 5000 ms length and no preparation delay, so
        // prepare succeeds at once and completion fires after 5 s of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    private static RemoteResInfo savedNewest() {
        // Index 0 of the stored list is the newest recording, 7003, whose state and cache path the
        // tests follow.
        return AppManager.getInstance().getRemoteModel().getLocalResList("w2001",
                RemoteResInfo.RemoteResCategory.REMOTE_VOICE, -2L, 100).get(0);
    }

    @Test
    public void tapDownloadsThenPlaysToTheEnd() throws Exception {
        phonePlaysAudio();
        RecyclerView list = openList();
        assertEquals(R.drawable.ic_play_circle_fill, iconRes(newestRow(list)));

        // The first tap downloads the file, because the record is still in the READY state with no
        // cache file.
        newestRow(list).performClick();
        // fetched from the file service into the watch's voice folder, then played
        AppHarness.idleUntil(() -> iconRes(newestRow(list)) == R.drawable.ic_pause_circle_fill
                && savedNewest().getDownloadState() == RemoteResInfo.REMOTE_RECORD_DOWNLOAD_STATE_SUCCESS);
        // After the download a non-empty file sits at the expected path, and that absolute path is
        // stored on the record.
        assertTrue(cacheFile().length() > 44);
        assertEquals(cacheFile().getAbsolutePath(), savedNewest().getCacheFilePath());
        // The loading indicator is hidden once playback has started.
        assertEquals(View.GONE, newestRow(list).findViewById(R.id.ic_loading).getVisibility());

        // at the end of the recording the row shows play again; a second tap plays the stored file
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(R.drawable.ic_play_circle_fill, iconRes(newestRow(list)));
        // The modification time is kept to show that the second tap plays the stored file without
        // downloading it again.
        long downloaded = cacheFile().lastModified();
        newestRow(list).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.ic_pause_circle_fill, iconRes(newestRow(list)));
        assertEquals(downloaded, cacheFile().lastModified());
        // a tap while it plays stops it
        newestRow(list).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.ic_play_circle_fill, iconRes(newestRow(list)));
    }

    @Test
    public void unreachableFileServiceMarksTheDownloadFailed() throws Exception {
        phonePlaysAudio();
        RecyclerView list = openList();
        // The base URL is changed only after the list has loaded, so only the download request
        // goes to an address that cannot be reached.
        PreferenceUtil.putString(RequestClient.PREF_KEY_BASE_URL, "http://127.0.0.1:1");

        newestRow(list).performClick();
        AppHarness.idleUntil(() -> savedNewest().getDownloadState() == RemoteResInfo.REMOTE_RECORD_DOWNLOAD_STATE_FAILED);
        TextView status = (TextView) newestRow(list).findViewById(R.id.tv_download_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        // On failure the stored cache path is the empty string, the icon stays on play and no file
        // is left at the download path.
        assertEquals("", savedNewest().getCacheFilePath());
        assertEquals(R.drawable.ic_play_circle_fill, iconRes(newestRow(list)));
        assertFalse(cacheFile().exists());
    }

    @Test
    public void unplayableFileIsDroppedWithAMessage() throws Exception {
        // Registers an IOException for the exact path the download writes to, so the download
        // completes but setting that file as the player's source throws.
        ShadowMediaPlayer.addException(DataSource.toDataSource(cacheFile().getAbsolutePath()), new IOException("bad file"));
        RecyclerView list = openList();

        newestRow(list).performClick();
        AppHarness.idleUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof CommonDialog && dialog.isShowing();
        });
        // After the error the file is deleted and the record goes back to READY, the same state it
        // had before any tap.
        assertFalse(cacheFile().exists());
        assertEquals(RemoteResInfo.REMOTE_RECORD_DOWNLOAD_STATE_READY, savedNewest().getDownloadState());
        assertEquals(R.drawable.ic_play_circle_fill, iconRes(newestRow(list)));
    }

    @Test
    public void leavingWhileADownloadRunsFreesThePlayer() throws Exception {
        phonePlaysAudio();
        // Each MediaPlayer created during the test is collected, so the test can count the players
        // and check the state they end in.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The controller is kept so the screen can be taken through its lifecycle while the
        // download is still running.
        ActivityController<RemoteRecordActivity> screen = Robolectric.buildActivity(RemoteRecordActivity.class).setup();
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.rv_remote_record);
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 5);

        newestRow(list).performClick();
        // Pause, stop and destroy run right after the tap, before the download has had time to
        // finish.
        screen.pause().stop().destroy();
        // the download still lands and is kept, without playing on a freed player
        AppHarness.idleUntil(() -> savedNewest().getDownloadState() == RemoteResInfo.REMOTE_RECORD_DOWNLOAD_STATE_SUCCESS);
        // One more idle runs anything the finished download posted, so any attempt to play on the
        // released player would run before the checks.
        ShadowLooper.idleMainLooper();

        // A single player means the finished download created no new player, and END is the
        // shadow's state after release().
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }
}
