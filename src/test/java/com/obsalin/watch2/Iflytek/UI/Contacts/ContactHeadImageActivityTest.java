/*
 * Runs the contact head image flow: the right title button opens a sheet of choices, a gallery
 * pick and then a crop are started for results, and the test answers both by hand through the
 * shadow activity. The crop result carries no data, so the activity has to read the image from the
 * file named in the crop request's "output" extra, upload it, and return the uploaded URL under
 * INTENT_KEY_CONTACT_HEAD_IMAGE_URL with RESULT_OK. setUp starts the server, logs in and marks the
 * app as in the foreground.
 */
package com.obsalin.watch2.Iflytek.UI.Contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ContactHeadImageActivityTest {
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

    /** The admin picks a photo, crops it and uploads it; the screen hands back its address. */
    @Test
    public void pickedPhotoIsUploadedAndReturned() throws Exception {
        // An empty URL means the contact has no head image yet.
        Intent open = new Intent().putExtra("INTENT_KEY_CONTACT_HEAD_IMAGE_URL", "");
        ContactHeadImageActivity activity = Robolectric.buildActivity(ContactHeadImageActivity.class, open)
                .setup().get();

        activity.findViewById(R.id.activity_title_btn_right).performClick();
        // The sheet has to be showing as soon as the click returns.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        RecyclerView choices = (RecyclerView) ContactsTestViews.firstOf(sheet, RecyclerView.class);
        // The sheet's list is measured and laid out by hand at 1080 by 1920, so it has child views
        // before one is clicked.
        choices.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        choices.layout(0, 0, 1080, 1920);
        ContactsTestViews.clickText(choices, 1);

        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The first request has to be a gallery pick; it is answered with a media content URI.
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));

        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The file path is taken from the crop request's "output" extra, so the test writes the
        // cropped image where the activity will read it.
        File cropped = new File(((Uri) crop.intent.getParcelableExtra("output")).getPath());
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            // A fixed Base64 payload is decoded and written to that file as the cropped image.
            out.write(android.util.Base64.decode(
                    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==",
                    android.util.Base64.DEFAULT));
        }
        // Answered with an empty Intent: the image reaches the activity only through the output
        // file.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

        // The upload is asynchronous, so the test waits for RESULT_OK. The expected URL is the
        // server's base URL plus /files/upload/img1.jpg.
        AppHarness.idleUntil(() -> shadowOf(activity).getResultCode() == Activity.RESULT_OK);
        assertEquals(server.baseUrl() + "/files/upload/img1.jpg",
                shadowOf(activity).getResultIntent().getStringExtra("INTENT_KEY_CONTACT_HEAD_IMAGE_URL"));
    }
}
