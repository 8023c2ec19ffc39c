package com.obsalin.watch2.Iflytek.UI.Remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Remote.RemoteResInfo;
import com.obsalin.watch2.Iflytek.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteRecordActivityTest {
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
        TokenRequest request = new TokenRequest();
        AppManager.getInstance().getRemoteModel().requestResList(request, "w2001",
                RemoteResInfo.RemoteResCategory.REMOTE_VOICE, -2L, -100);
        AppHarness.idleUntil(request::isDone);
        assertEquals(10000, request.resultCode);

        List<RemoteResInfo> records = AppManager.getInstance().getRemoteModel().getLocalResList("w2001",
                RemoteResInfo.RemoteResCategory.REMOTE_VOICE, -2L, 100);
        assertEquals(3, records.size());
        assertEquals(7003, records.get(0).getId());
        assertEquals(12, records.get(1).getDuration());
        assertEquals("fid-rec-7001", records.get(2).getUri());
        assertEquals(RemoteResInfo.REMOTE_RECORD_DOWNLOAD_STATE_READY, records.get(2).getDownloadState());
    }

    @Test
    public void recordListShowsSeededRecordings() throws Exception {
        RemoteRecordActivity activity = Robolectric.buildActivity(RemoteRecordActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_remote_record);
        // 3 recordings under 2 month headers
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 5);

        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> durations = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView duration = (TextView) list.getChildAt(i).findViewById(R.id.tv_record_duration);
            if (duration != null) {
                durations.add(duration.getText().toString());
            }
        }
        assertEquals(3, durations.size());
        assertTrue(durations.contains("12s"));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_record_empty).getVisibility());
        assertEquals("w2001", activity.syncWatchState().getId());
    }
}
