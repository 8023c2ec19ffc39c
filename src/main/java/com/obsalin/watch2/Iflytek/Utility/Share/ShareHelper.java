/*
 * Builds image share requests for the two Tencent SDKs. The WeChat path wraps the file in a
 * WXImageObject with a JPEG thumbnail, sends it to the chosen scene and returns what
 * IWXAPI.sendReq returns. The QQ path puts the local file path and flags in a Bundle and hands it
 * to Tencent.shareToQQ, whose outcome arrives on the given listener.
 */
package com.obsalin.watch2.Iflytek.Utility.Share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.io.ByteArrayOutputStream;

/**
 * Shares an image file to WeChat (a chat or the moments, by scene) or to QQ.
 */
public final class ShareHelper {
    private static final int THUMB_SIZE = 120;

    private ShareHelper() {
    }

    public static boolean shareImageToWeChat(Activity activity, IWXAPI api, String imagePath, int scene) {
        WXImageObject imageObject = new WXImageObject();
        imageObject.setImagePath(imagePath);
        WXMediaMessage message = new WXMediaMessage();
        message.mediaObject = imageObject;
        // When the file cannot be decoded, the message is sent without thumbData rather than
        // failing.
        Bitmap image = BitmapFactory.decodeFile(imagePath);
        if (image != null) {
            // Scaled to 120 by 120 whatever the source's aspect ratio, then compressed as JPEG at
            // quality 80.
            Bitmap thumb = Bitmap.createScaledBitmap(image, THUMB_SIZE, THUMB_SIZE, true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
            message.thumbData = out.toByteArray();
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Adding the current time in milliseconds after "img" gives each request its own
        // transaction string.
        req.transaction = "img" + System.currentTimeMillis();
        req.message = message;
        req.scene = scene;
        return api.sendReq(req);
    }

    /**
     * @param extFlag QQ's "cflag" (2 hides the share-to-QZone choice)
     */
    public static void shareImageToQQ(Activity activity, Tencent tencent, String imagePath, IUiListener listener, int extFlag) {
        Bundle params = new Bundle();
        params.putString("imageLocalUrl", imagePath);
        params.putInt("req_type", 5);
        params.putInt("cflag", extFlag);
        tencent.shareToQQ(activity, params, listener);
    }
}
