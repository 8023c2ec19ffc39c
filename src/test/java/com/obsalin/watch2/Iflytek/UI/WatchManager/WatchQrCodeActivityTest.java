/*
 * Checks that the QR code screen, opened with no extras, shows the current watch's id in two
 * forms: as text ending in :w2001, and as a QR image that ZXing's QRCodeReader decodes back to
 * w2001.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WatchQrCodeActivityTest {
    /**
     * Returned by AppHarness.startApp and stopped after each test.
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

    @Test
    public void showsTheCurrentWatchsIdAsAReadableQrCode() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WatchQrCodeActivity.class);
        WatchQrCodeActivity activity = Robolectric.buildActivity(WatchQrCodeActivity.class, intent).setup().get();

        // Only the end of the label is checked, so any text before the colon passes.
        assertTrue(((TextView) activity.findViewById(R.id.id_text_view)).getText().toString().endsWith(":w2001"));
        // The ImageView must hold a BitmapDrawable, whose bitmap is then read back pixel by pixel.
        Bitmap code = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.qr_code_image)).getDrawable()).getBitmap();
        int width = code.getWidth();
        int height = code.getHeight();
        // getPixels fills a row-major ARGB array with a stride of width, which is the layout
        // RGBLuminanceSource expects.
        int[] pixels = new int[width * height];
        code.getPixels(pixels, 0, width, 0, 0, width, height);
        // HybridBinarizer turns the luminance into black and white before QRCodeReader decodes it.
        // decode throws if no code is found, and that fails the test.
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(width, height, pixels)))).getText();
        assertEquals("w2001", read);
    }
}
