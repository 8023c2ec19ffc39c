/*
 * Drives ChatCaptureActivity with synthetic touches on its shutter view. A press held past the
 * record threshold must give a video, and a quick tap must give a photo. The confirm button then
 * finishes the screen with a result Intent naming the capture type, the file path and, for video,
 * its length in seconds. Each test must build its own controller into the shared field, because
 * tearDown walks that field through pause, stop and destroy.
 */
package com.obsalin.watch2.Iflytek.UI.Chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/**
 * The chat's camera screen: a tap takes a photo, a hold records a video; confirm hands the file
 * back to the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatCaptureActivityTest {
    /**
     * Returned by AppHarness.startApp before each test and stopped in tearDown.
     */
    private StandInServer server;
    private ActivityController<ChatCaptureActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        AppHarness.logIn();
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
    }

    @After
    public void tearDown() {
        // leaving the screen lets the camera go
        controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * Sends one MotionEvent at (10, 10) in the view's own coordinates, with down time and event
     * time both set to now; a DOWN then UP with no clock advance between them therefore reads as
     * an instant tap.
     */
    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    @Test
    public void heldShutterRecordsAVideoUpToTheCap() throws Exception {
        // setup() runs create, start and resume, so the layout and the shutter's touch listener
        // exist before the first touch.
        controller = Robolectric.buildActivity(ChatCaptureActivity.class).setup();
        ChatCaptureActivity activity = controller.get();
        View shutter = activity.findViewById(R.id.video_capture_record_iv);
        // Before any capture the hint shows and confirm is hidden; confirm appears only once
        // something has been captured.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_capture_hint_tv).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.video_capture_confirm_iv).getVisibility());

        // held: after 200 ms the shutter records; Robolectric runs the recording's clock on to
        // the 15.5 s cap, where it stops by itself
        touch(shutter, MotionEvent.ACTION_DOWN);
        // Idling 400 ms with the finger still down passes the 200 ms hold threshold, so the
        // release below ends a recording rather than taking a photo.
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        touch(shutter, MotionEvent.ACTION_UP);
        // Draining the looper runs the stop and preview steps the release queued, before
        // visibility is checked.
        ShadowLooper.idleMainLooper();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_capture_confirm_iv).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_capture_video_preview_vv).getVisibility());
        activity.findViewById(R.id.video_capture_confirm_iv).performClick();

        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, result.getIntExtra("INTENT_KEY_CAPTURE_TYPE", -1));
        int seconds = result.getIntExtra("INTENT_KEY_VIDEO_DURATION", 0);
        // Accepting 15 to 17 leaves room for how the 15.5 s cap is turned into whole seconds.
        assertTrue(String.valueOf(seconds), seconds >= 15 && seconds <= 17);
        String path = result.getStringExtra("INTENT_KEY_FILE_PATH");
        assertTrue(path, path.endsWith(".mp4") && new File(path).getParentFile().isDirectory());
    }

    @Test
    public void tappedShutterTakesAPhoto() throws Exception {
        controller = Robolectric.buildActivity(ChatCaptureActivity.class).setup();
        ChatCaptureActivity activity = controller.get();
        View shutter = activity.findViewById(R.id.video_capture_record_iv);
        // DOWN and UP arrive with no time between them, so the hold threshold is never reached;
        // the 400 ms idle afterwards lets the photo capture finish.
        touch(shutter, MotionEvent.ACTION_DOWN);
        touch(shutter, MotionEvent.ACTION_UP);
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_capture_photo_preview_iv).getVisibility());
        activity.findViewById(R.id.video_capture_confirm_iv).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        // Type 0 marks a photo, against 1 for the video in the test above.
        assertEquals(0, result.getIntExtra("INTENT_KEY_CAPTURE_TYPE", -1));
        String path = result.getStringExtra("INTENT_KEY_FILE_PATH");
        assertTrue(path, new File(path).isFile() && Files.size(new File(path).toPath()) > 0);
    }
}
