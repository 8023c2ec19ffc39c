/*
 * Shows a QR code for one watch and lets the user share an image of it through WeChat or QQ.
 * onCreate reads the WatchInfo and title from the intent and encodes a URL carrying the watch id
 * into qrBitmap, which is kept until onDestroy recycles it. Picking a share target in
 * onClickTvShare calls createShareImage, which fills an offscreen template with the watch name,
 * qrBitmap and id. renderViewToFile then draws that template into a JPEG in a Temp directory, and
 * the file path goes to ShareHelper. Each SDK client is created on its first share and reused
 * after that.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CustomShareDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.CustomToast;
import com.obsalin.watch2.Iflytek.Utility.Tips.ErrorToast;
import com.obsalin.watch2.Iflytek.Utility.Share.ShareHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 邀请绑定。显示手表二维码，可分享到微信或QQ
 */
public class InviteBindActivity extends BaseActivity {

    /**
     * onCreate dereferences this without a null check, so the starting intent must carry
     * INTENT_KEY_WATCH_INFO.
     */
    private WatchInfo watchInfo;
    private IWXAPI wxApi;
    private Tencent tencentAuth;
    /**
     * Shared by the on-screen ImageView and every share image. It stays null if encoding fails,
     * and the share template then shows no QR code.
     */
    private Bitmap qrBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_bind_activity);

        watchInfo = (WatchInfo) getIntent().getSerializableExtra("INTENT_KEY_WATCH_INFO");

        String title = getIntent().getStringExtra("INTENT_KEY_TITLE");
        setTitle(title);

        ImageView qrCodeIv = findViewById(R.id.iv_qr_code);
        TextView snTv = findViewById(R.id.tv_watch_sn);

        snTv.setText(watchInfo.getId());
        String content = "https://service.example/watch/watchQRCode/index.html?watchid=" + watchInfo.getId();

        try {
            // Width and height both use the sn_qr_code_size pixel size, so the bitmap is square.
            int qrSize = getResources().getDimensionPixelOffset(R.dimen.sn_qr_code_size);
            qrBitmap = QrCodeEncoder.encodeAsBitmap(content, qrSize, qrSize);
            qrCodeIv.setImageBitmap(qrBitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This is the only place it is recycled; createShareImage needs it intact, which holds
        // while the activity is alive.
        if (qrBitmap != null) {
            qrBitmap.recycle();
            qrBitmap = null;
        }
    }

    public void onClickTvShare(View shareButton) {
        // Two items, WeChat first and QQ second, laid out in a four-column grid; each one
        // dismisses the dialog before building its image.
        List<CustomShareDialog.ShareItem> shareItemList = new ArrayList();
        shareItemList.add(new CustomShareDialog.ShareItem(R.drawable.ic_share_wx, getString(R.string.share_wechat_friend), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // A null file means the image could not be written, and both share handlers then
                // show share_fail.
                File picFile = createShareImage();
                if (picFile != null) {
                    // Created and registered on the first WeChat share, then kept for later
                    // shares.
                    if (wxApi == null) {
                        wxApi = WXAPIFactory.createWXAPI(InviteBindActivity.this, "YOUR_WECHAT_APP_ID", true);
                        wxApi.registerApp("YOUR_WECHAT_APP_ID");
                    }
                    if (!wxApi.isWXAppInstalled()) {
                        CustomToast.create(InviteBindActivity.this, R.string.toast_there_is_no_weixin).show();
                    } else {
                        // WXSceneSession sends the image to a chat rather than to the timeline.
                        ShareHelper.shareImageToWeChat(InviteBindActivity.this, wxApi, picFile.getAbsolutePath(), SendMessageToWX.Req.WXSceneSession);
                    }
                } else {
                    CustomToast.create(InviteBindActivity.this, R.string.share_fail).show();
                }
            }
        }));
        shareItemList.add(new CustomShareDialog.ShareItem(R.drawable.ic_share_qq, getString(R.string.share_qq), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                File picFile = createShareImage();
                if (picFile != null) {
                    if (tencentAuth == null) {
                        // The third argument is the FileProvider authority built from the package
                        // name, which the QQ SDK uses to expose the image file.
                        tencentAuth = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext(), getPackageName() + ".fileprovider");
                    }
                    if (!tencentAuth.isQQInstalled(InviteBindActivity.this)) {
                        CustomToast.create(InviteBindActivity.this, R.string.toast_there_is_no_qq).show();
                    } else {
                        // Only onError is reported to the user; cancel, warning and completion
                        // produce no feedback.
                        ShareHelper.shareImageToQQ(InviteBindActivity.this, tencentAuth, picFile.getAbsolutePath(), new IUiListener() {
                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onError(UiError uiError) {
                                CustomToast.create(InviteBindActivity.this, R.string.share_fail).show();
                            }

                            @Override
                            public void onWarning(int i) {

                            }

                            @Override
                            public void onComplete(Object o) {

                            }
                        }, 2);
                    }
                } else {
                    CustomToast.create(InviteBindActivity.this, R.string.share_fail).show();
                }
            }
        }));
        new CustomShareDialog.ShareDialogBuilder(this)
                .setLayoutManager(new GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false))
                .setAdapter(new CustomShareDialog.ShareAdapter(shareItemList))
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .show();
    }

    private File createShareImage() {
        // Inflated with no parent, so the template is never attached to a window and has to be
        // measured and laid out by hand in renderViewToFile.
        View shareTemplate = getLayoutInflater().inflate(R.layout.watch_share_template, null);
        TextView nameTv = shareTemplate.findViewById(R.id.name_tv);
        ImageView qrCodeIv = shareTemplate.findViewById(R.id.iv_qr_code);
        TextView snTv = shareTemplate.findViewById(R.id.tv_watch_sn);

        nameTv.setText(getString(R.string.msg_invite_bind_friend_2, watchInfo.getName()));
        qrCodeIv.setImageBitmap(qrBitmap);
        snTv.setText(watchInfo.getId());

        return renderViewToFile(shareTemplate);
    }

    private File renderViewToFile(View view) {
        // qrCodeSize holds watch_share_template_width. EXACTLY fixes the width to it, and
        // UNSPECIFIED lets the height grow to fit the content.
        int qrCodeSize = getResources().getDimensionPixelOffset(R.dimen.watch_share_template_width);

        view.measure(View.MeasureSpec.makeMeasureSpec(qrCodeSize, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Layout at the origin must come before draw; without it the children have no bounds to
        // draw into.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        // ARGB_8888 takes four bytes per pixel, so a 720x1200 template needs about 3.5 MB until it
        // is recycled.
        Bitmap viewBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(viewBitmap);
        view.draw(canvas);
        // May return null. FileOutputStream then throws NullPointerException, which the catch
        // below turns into a null return.
        File imageFile = createTempImageFile();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imageFile);
            // Quality 100 is the highest JPEG setting. The bitmap is recycled on both the error
            // path and the success path once it has been written.
            viewBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            viewBitmap.recycle();
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
        viewBitmap.recycle();
        return imageFile;
    }

    /**
     * Returns null only when the directory is missing and cannot be created, after a toast;
     * whether a file with the same name already exists is not checked.
     */
    private File createTempImageFile() {
        // 创建图片文件存放目录
        File imageDir = AppManager.getInstance().getSharedModel().getDirectory(this, "Temp");
        if (!imageDir.exists()) {
            if (!imageDir.mkdirs()) {
                ErrorToast.showToast(this, R.string.msg_create_file_failure);
                return null;
            }
        }
        return new File(imageDir, buildImageFileName());
    }

    private String buildImageFileName () {
        Date cur = new Date(System.currentTimeMillis());
        // The quoted IMG is literal text followed by a timestamp to the second, so two images
        // built in the same second get the same name and the later one overwrites the earlier.
        String timeStr = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss", Locale.getDefault()).format(cur);
        return timeStr + ".jpg";
    }
}
