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
 * 分享图片到微信 / QQ
 */
public class ShareHelper {
    private static final int THUMB_SIZE = 150;

    /**
     * 分享本地图片到微信
     *
     * @param scene SendMessageToWX.Req.WXSceneSession (a chat) or WXSceneTimeline (moments)
     */
    public static void shareImageToWeChat(Activity activity, IWXAPI api, String imagePath, int scene) {
        WXImageObject imageObject = new WXImageObject();
        imageObject.setImagePath(imagePath);

        WXMediaMessage message = new WXMediaMessage();
        message.mediaObject = imageObject;
        Bitmap image = BitmapFactory.decodeFile(imagePath);
        if (image != null) {
            Bitmap thumb = Bitmap.createScaledBitmap(image, THUMB_SIZE, THUMB_SIZE, true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
            message.thumbData = out.toByteArray();
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "img" + System.currentTimeMillis();
        req.message = message;
        req.scene = scene;
        api.sendReq(req);
    }

    /**
     * 分享本地图片到QQ
     *
     * @param qzoneFlag 1 opens Qzone at once, 2 hides the Qzone choice (QQShare's cflag values)
     */
    public static void shareImageToQQ(Activity activity, Tencent tencent, String imagePath, IUiListener listener, int qzoneFlag) {
        Bundle params = new Bundle();
        // QQShare.SHARE_TO_QQ_KEY_TYPE = QQShare.SHARE_TO_QQ_TYPE_IMAGE
        params.putInt("req_type", 5);
        params.putString("imageLocalUrl", imagePath);
        params.putString("appName", activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString());
        params.putInt("cflag", qzoneFlag);
        tencent.shareToQQ(activity, params, listener);
    }
}
