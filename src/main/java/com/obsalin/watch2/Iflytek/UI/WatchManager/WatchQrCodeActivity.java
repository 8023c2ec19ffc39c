/*
 * Shows the current watch's ID as text and as a QR code, and splits the watch's IMEI field, a JSON
 * array of strings, into two labelled lists. onCreate binds the views and calls refreshViews once.
 * refreshViews stores the encoded bitmap in qrBitmap so that onDestroy can recycle it.
 * isHighByteCode decides which list each string joins by comparing its first two hex digits with
 * A0.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.google.zxing.WriterException;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

/**
 * 手表二维码页面
 */
public class WatchQrCodeActivity extends BaseActivity {

    private ImageView qrCodeImage;
    private TextView idText;
    private TextView imeiText;
    private TextView otherIdText;
    /**
     * This activity owns the bitmap from encoding until onDestroy recycles it.
     */
    private Bitmap qrBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_qr_code);
        setTitleRes(R.string.qr_code_dialog_watch_id);

        qrCodeImage = findViewById(R.id.qr_code_image);
        idText = findViewById(R.id.id_text_view);
        imeiText = findViewById(R.id.imei_text_view);
        otherIdText = findViewById(R.id.other_id_text_view);

        refreshViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After recycling, the field is set to null so that no later code reaches the freed
        // bitmap.
        if (qrBitmap != null) {
            qrBitmap.recycle();
            qrBitmap = null;
        }
    }

    /**
     * Fills the QR code, ID, IMEI and other-ID views from the current
     * watch. watchInfo is used without a null check, so a current watch must exist.
     */
    private void refreshViews() {
        WatchInfo watchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatch();
        // When the ID is empty, the ID text and the QR image keep whatever the layout gives them.
        if (!TextUtils.isEmpty(watchInfo.getId())) {
            String id = getString(R.string.qr_code_dialog_watch_id) + ":" + watchInfo.getId();
            idText.setText(id);
            try {
                // The same pixel size is used for width and height, which makes the code square.
                int qrSize = (int) getResources().getDimension(R.dimen.dialog_qr_code_size);

                qrBitmap = QrCodeEncoder.encodeAsBitmap(watchInfo.getId(), qrSize, qrSize);
                qrCodeImage.setImageBitmap(qrBitmap);
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }

        try {
            // A null result is replaced by an empty array, which leaves both lists empty and hides
            // both text views. A parse exception instead goes to the catch at the end.
            JSONArray jsonArray = JSONArray.parseArray(watchInfo.getImei());
            if (jsonArray == null) {
                jsonArray = new JSONArray();
            }
            JSONArray imeiJsonArray = new JSONArray();
            JSONArray otherIdJsonArray = new JSONArray();
            for (Object o : jsonArray) {
                // Every element must be a string of at least two hex digits. Anything else throws,
                // the catch below ends the method, and neither text view is updated.
                if (isHighByteCode((String) o)) {
                    otherIdJsonArray.add(o);
                } else {
                    imeiJsonArray.add(o);
                }
            }

            StringBuilder stringBuilder = new StringBuilder();
            int i = 0;

            // With two or more entries, each line is numbered from 1 and the lines are joined by
            // newlines: three entries a, b, c give "<label>1:a\n<label>2:b\n<label>3:c". A single
            // entry gets the label with no number, and no entries hides the view.
            if (imeiJsonArray.size() > 1) {
                while (i < imeiJsonArray.size()) {
                    if (i > 0) {
                        stringBuilder.append("\n");
                        stringBuilder.append(getString(R.string.qr_code_dialog_imei));
                        stringBuilder.append(i + 1);
                        stringBuilder.append(":");
                        stringBuilder.append(imeiJsonArray.get(i));
                    } else {
                        stringBuilder.append(getString(R.string.qr_code_dialog_imei));
                        stringBuilder.append(i + 1);
                        stringBuilder.append(":");
                        stringBuilder.append(imeiJsonArray.get(i));
                    }
                    i++;
                }
                imeiText.setText(stringBuilder.toString());
            } else if (imeiJsonArray.size() > 0) {
                stringBuilder.append(getString(R.string.qr_code_dialog_imei)).append(":").append(imeiJsonArray.get(0));
                imeiText.setText(stringBuilder.toString());
            } else {
                imeiText.setVisibility(View.GONE);
            }

            // The other-ID list follows the same numbering rules, with the counter reset and a
            // fresh builder.
            i = 0;
            stringBuilder = new StringBuilder();
            if (otherIdJsonArray.size() > 1) {
                while (i < otherIdJsonArray.size()) {
                    if (i > 0) {
                        stringBuilder.append("\n");
                        stringBuilder.append(getString(R.string.qr_code_dialog_other_id));
                        stringBuilder.append(i + 1);
                        stringBuilder.append(":");
                        stringBuilder.append(otherIdJsonArray.get(i));
                    } else {
                        stringBuilder.append(getString(R.string.qr_code_dialog_other_id));
                        stringBuilder.append(i + 1);
                        stringBuilder.append(":");
                        stringBuilder.append(otherIdJsonArray.get(i));
                    }
                    i++;
                }
                otherIdText.setText(stringBuilder.toString());
            } else if (otherIdJsonArray.size() > 0) {
                stringBuilder.append(getString(R.string.qr_code_dialog_other_id)).append(":").append(otherIdJsonArray.get(0));
                otherIdText.setText(stringBuilder.toString());
            } else {
                otherIdText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 通过前两位十六进制值的比较 判断是否是高字节的字符串 A0之后
     *
     * @return true 高字节 false 低字节
     */
    private boolean isHighByteCode(String s) {
        // Hex A0 is 160. A string starting with 9F (159) is therefore low, and one starting with
        // A0 (160) is high.
        int tempInt = Integer.parseInt("A0", 16);
        // Only the first two characters are read, in either letter case. For example, "86..."
        // gives 134, which is below 160, so that entry goes to the IMEI list.
        int tempInt2 = Integer.parseInt(s.substring(0, 2), 16);
        return tempInt2 >= tempInt;
    }
}
