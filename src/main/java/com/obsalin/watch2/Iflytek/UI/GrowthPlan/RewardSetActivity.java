/*
 * Lets the user add a reward or view and edit one, holding every edit in one mutable RewardInfo
 * taken from the launching intent or created empty. Each field is edited on its own sub-screen or
 * dialog, and each result writes back into rewardInfo and calls refreshViews. refreshViews redraws
 * the fields and enables the confirm button only when title, icon and a non-negative cost are all
 * set. The icon goes from camera or gallery, through the system crop screen, is re-encoded as JPEG
 * and uploaded, and the returned url becomes the icon. Confirm sends rewardInfo through setReward
 * and delete through deleteReward; both close the screen only on result code 10000.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.GrowthPlan.RewardInfo;
import com.obsalin.watch2.Iflytek.Model.Shared.FileUriHelper;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.CustomView.RoundImageView;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.adapter.ArrayWheelAdapter;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Shared.TextItemAdapter;
import com.obsalin.watch2.Iflytek.UI.Shared.WheelDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.Utility.Helper.ConfirmDialogHelper;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RewardSetActivity extends BaseActivity {
    /**
     * Mode from the launching intent: 0 (also the default when the extra is missing) is add mode
     * with the delete button hidden, and 1 is detail mode with it shown. Any other value leaves
     * the title and delete button as the layout defines them.
     */
    private int rewardSetFlag;

    /**
     * The single model that every edit path writes into and that submitReward and deleteReward
     * send. It is never null after onCreate.
     */
    private RewardInfo rewardInfo;

    private TextView confirmButton;
    private Button deleteButton;
    private RoundImageView rewardIcon;
    private TextView rewardTitle;
    private TextView beanCostText;
    private TextView exchangeTimesText;
    private TextView exchangeLimitText;

    private LoadingDialog loadingDialog;
    /**
     * Target file for the camera app's full-size photo. It is saved in onSaveInstanceState and
     * restored in onCreate, so the 0x0F result can still find the photo if the activity is
     * recreated while the camera runs.
     */
    private File tempImageFile;
    /**
     * Output file of the crop screen, read back when request 0x11 returns. It is set by cropImage
     * and, unlike tempImageFile, is not kept across recreation.
     */
    private File cropImageFile;

    private BottomSheetDialog pickerDialog;
    private RecyclerView pickerList;
    private TextItemAdapter pickerAdapter;

    /**
     * Url of the last uploaded icon, also copied into rewardInfo so it is sent with the reward.
     */
    private String iconUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_set);
        rewardSetFlag = getIntent().getIntExtra("INTENT_KEY_REWARD_SET_FLAG", 0);
        rewardInfo = (RewardInfo) getIntent().getSerializableExtra("INTENT_KEY_REWARD_INFO");
        // With no reward passed in, an empty RewardInfo is used, and its default values decide
        // whether confirm starts enabled.
        if(rewardInfo == null) {
            rewardInfo = new RewardInfo();
        }
        // Restores the camera target path written by onSaveInstanceState, so a photo taken while
        // the activity was destroyed is still found.
        if (savedInstanceState != null && savedInstanceState.getString("STATE_KEY_TEMP_IMAGE_FILE") != null) {
            tempImageFile = new File(savedInstanceState.getString("STATE_KEY_TEMP_IMAGE_FILE"));
        }
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (tempImageFile != null) {
            outState.putString("STATE_KEY_TEMP_IMAGE_FILE", tempImageFile.getPath());
        }
    }

    private void initViews() {
        confirmButton = findViewById(R.id.tv_title_confirm);
        confirmButton.setText(R.string.confirm);
        confirmButton.setVisibility(View.VISIBLE);

        rewardIcon = findViewById(R.id.riv_reward_icon);
        rewardTitle = findViewById(R.id.tv_reward_name);
        beanCostText = findViewById(R.id.tv_beans_number);
        exchangeTimesText = findViewById(R.id.tv_exchange_times);
        exchangeLimitText = findViewById(R.id.tv_exchange_limit);
        deleteButton = findViewById(R.id.btn_delete);

        // Chooses the screen title and the delete button's visibility from the mode flag read in
        // onCreate.
        if(rewardSetFlag == 0) {
            setTitleRes(R.string.reward_add);
            deleteButton.setVisibility(View.GONE);
        }
        else if(rewardSetFlag == 1) {
            setTitleRes(R.string.reward_detail);
            deleteButton.setVisibility(View.VISIBLE);
        }

        // Builds the three picker rows: take photo, pick photo and cancel. The listener fields are
        // instance initializers, so they are already assigned before onCreate runs and are not
        // null here.
        ArrayList<TextItemAdapter.ItemData> pickerDataSet = new ArrayList<>();
        pickerDataSet.add(new TextItemAdapter.ItemData(getResources().getColor(R.color.colorPrimary), getString(R.string.take_photo), takePhotoListener));
        pickerDataSet.add(new TextItemAdapter.ItemData(getResources().getColor(R.color.colorPrimary), getString(R.string.pick_photo), pickPhotoListener));
        pickerDataSet.add(new TextItemAdapter.ItemData(getResources().getColor(R.color.color999999), getString(R.string.cancel), cancelPickerListener));
        pickerAdapter = new TextItemAdapter(pickerDataSet);
        // The list is built in code and only later placed into the BottomSheetDialog that
        // onClickTakePicture creates on first use.
        pickerList = new RecyclerView(this);
        pickerList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        pickerList.addItemDecoration(new DividerItemDecoration(this, 1, false));
        pickerList.setHasFixedSize(true);
        pickerList.setAdapter(pickerAdapter);

        refreshViews();
    }

    private void refreshViews() {
        // Confirm is enabled only if title and icon are non-empty and the cost is at least 0. For
        // example, title "Toy" with an uploaded icon and cost 0 enables it, while cost -1 disables
        // it and leaves the cost field blank.
        if(TextUtils.isEmpty(rewardInfo.getTitle()) || TextUtils.isEmpty(rewardInfo.getIcon()) || rewardInfo.getIntegralCost() < 0) {
            confirmButton.setTextColor(getResources().getColor(R.color.colorBtnDisable));
            confirmButton.setClickable(false);
        }
        else {
            confirmButton.setTextColor(getResources().getColor(R.color.colorPrimary));
            confirmButton.setClickable(true);
            // A new listener is set on every refresh that passes the check, replacing the previous
            // one.
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitReward();
                }
            });
        }

        // Glide shows the placeholder until an icon url is loaded, including when the icon is
        // still empty.
        Glide.with(this).load(rewardInfo.getIcon()).placeholder(R.drawable.aavaloncard_aavaloncard_add_icon_n).into(rewardIcon);
        if(!TextUtils.isEmpty(rewardInfo.getTitle())) {
            rewardTitle.setText(rewardInfo.getTitle());
        }
        beanCostText.setText(rewardInfo.getIntegralCost() >= 0 ? String.valueOf(rewardInfo.getIntegralCost()) : "");
        // Limit type 0 means unlimited; any other type shows the remaining count.
        if(rewardInfo.getCountLimitType() == 0)
            exchangeTimesText.setText(R.string.unlimited);
        else
            exchangeTimesText.setText(String.valueOf(rewardInfo.getCountRemains()));
        // Conditions 0 to 5 each map to their own string. Any other value keeps whatever text the
        // view already had.
        switch(rewardInfo.getExchangeCondition()) {
            case 0: {
                exchangeLimitText.setText(R.string.exchange_condition_0);
                break;
            }
            case 1: {
                exchangeLimitText.setText(R.string.exchange_condition_1);
                break;
            }
            case 2: {
                exchangeLimitText.setText(R.string.exchange_condition_2);
                break;
            }
            case 3: {
                exchangeLimitText.setText(R.string.exchange_condition_3);
                break;
            }
            case 4: {
                exchangeLimitText.setText(R.string.exchange_condition_4);
                break;
            }
            case 5: {
                exchangeLimitText.setText(R.string.exchange_condition_5);
                break;
            }
            default:
                break;
        }
    }

    /**
     * The bottom sheet is built on first use and reused afterwards.
     */
    public void onClickTakePicture(View sender) {
        if(pickerDialog == null) {
            pickerDialog = new BottomSheetDialog(this);
            pickerDialog.setContentView(pickerList);
            // Resets the sheet container to collapsed on dismiss, so the next show does not reopen
            // in whatever state the user dragged it to.
            final BottomSheetBehavior behavior = BottomSheetBehavior.from((View)pickerList.getParent());
            pickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            });
        }
        pickerDialog.show();
    }

    public void onClickLlRewardName(View sender) {
        Intent intent = new Intent(this, SetRewardTitleActivity.class);
        intent.putExtra("INTENT_KEY_TITLE", rewardInfo.getTitle());
        // The edited title comes back in onActivityResult under request 0x24.
        startActivityForResult(intent, 0x24);
    }

    public void onCLickLlBeanNumber(View sender) {
        Intent intent = new Intent(this, SetRewardBeanNumberActivity.class);
        intent.putExtra("INTENT_KEY_REWARD_BEAN_NUMBER", rewardInfo.getIntegralCost());
        // The current cost is passed in so the input screen can prefill it. The result comes back
        // under request 0x26.
        startActivityForResult(intent, 0x26);
    }

    public void onClickLlExchangeTimes(View sender) {
        // Builds 52 wheel entries: index 0 is "unlimited" and index i+1 holds the number i for i
        // from 0 to 50.
        String[] exchangeList = new String[52];
        String s1 = getString(R.string.unlimited);
        exchangeList[0] = s1;
        for (int i=0; i<=50; i++) {
            exchangeList[i+1] = String.valueOf(i);
        }
        // Maps the model to a wheel index with the same layout. Unlimited maps to 0, and a limited
        // reward with 3 remaining maps to index 4.
        int currentItem = rewardInfo.getCountLimitType() == 0 ? 0 : rewardInfo.getCountRemains() + 1;

        ArrayWheelAdapter<String> dataAdapter = new ArrayWheelAdapter<String>(RewardSetActivity.this, exchangeList);
        dataAdapter.setTextSize(getResources().getDimensionPixelSize(R.dimen.dimen_26));
        dataAdapter.setTextColor(getResources().getColor(R.color.textViewPrimaryTextColor));
        new WheelDialog.Builder(this)
                .setAdapter(dataAdapter)
                .setCurrentItem(currentItem)
                .setVisibleItems(3)
                .setCyclic(true)
                .setPositiveButton(R.string.confirm, new WheelDialog.WheelConfirmListener() {
                    @Override
                    public void confirm(DialogInterface dialog, int which) {
                        // Maps the chosen wheel index back to the model. Index 0 sets unlimited
                        // with 0 remaining; index 4 sets limit type 1 with 3 remaining.
                        if(which == 0) {
                            rewardInfo.setCountLimitType(0);
                            rewardInfo.setCountRemains(0);
                        }
                        else {
                            rewardInfo.setCountLimitType(1);
                            rewardInfo.setCountRemains(which - 1);
                        }
                        refreshViews();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .show();
    }

    public void onCLickLlExchangeLimit(View sender) {
        Intent intent = new Intent(this, RewardExchangeLimitActivity.class);
        intent.putExtra("INTENT_KEY_REWARD_EXCHANGE_CONDITION", rewardInfo.getExchangeCondition());
        // The chosen condition comes back under request 0x27.
        startActivityForResult(intent, 0x27);
    }

    public void onClickBtnDelete(View sender) {
        // Asks for confirmation with the reward title in the message. deleteReward runs only from
        // the positive button.
        new CommonDialog.AlertDialogBuilder(this)
                .setTitle(R.string.delete_reward)
                .setMessage(String.format(getString(R.string.delete_reward_hint), rewardInfo.getTitle()))
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteReward();
                    }
                })
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .show();
    }

    //////////////////////////////////
    // 弹窗动作响应
    //////////////////////////////////
    private View.OnClickListener takePhotoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The camera path goes through the permission check before the sheet is dismissed.
            if(pickerDialog != null) {
                checkCameraPermission();
                pickerDialog.dismiss();
            }
        }
    };

    private View.OnClickListener pickPhotoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(pickerDialog != null) {
                // 从相册图库获取图片
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(intent, 0x10);

                pickerDialog.dismiss();
            }
        }
    };

    private View.OnClickListener cancelPickerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(pickerDialog != null) {
                pickerDialog.dismiss();
            }
        }
    };

    /**
     * Runtime permission checks apply only from API 23 (M); below that the camera opens directly.
     * On M and above, a missing permission shows an explanation dialog first when the system asks
     * for a rationale, and otherwise is requested at once. A permission already granted opens the
     * camera.
     */
    private void checkCameraPermission() {
        // M权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    new CommonDialog.AlertDialogBuilder(this)
                            .setTitle(R.string.permission_dialog_title)
                            .setMessage(R.string.permission_camera_description)
                            .setPositiveButton(R.string.permission_dialog_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestCameraPermission();
                                    dialog.dismiss();
                                }
                            })
                            .show();

                } else {
                    requestCameraPermission();
                }
            } else {
                openCamera();
            }
        }
        else {
            openCamera();
        }
    }

    private void openCamera() {
        // Each capture gets a new timestamped file. If the directory can't be created, the error
        // dialog has already been shown and no capture starts.
        tempImageFile = createTempImageFile();     // 创建用于保存照片的文件
        if (tempImageFile == null)
            return;

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera writes the photo into tempImageFile, so the 0x0F result
        // reads the file rather than the returned intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUriHelper.getUriForFile(this, tempImageFile));
        startActivityForResult(intent, 0x0F);
    }

    public void requestCameraPermission() {
        // Request code 0xCF is matched in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0xCF);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0xCF) {
            // An empty grantResults, which happens when the request is interrupted, counts as
            // denied. Both buttons of the denial dialog only log; a grant opens the camera.
            if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                ConfirmDialogHelper.showConfirmDialog(this, getResources().getString(R.string.permission_camera), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("test", "!permissionAllGranted  return");
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("test", "!permissionAllGranted  return");
                    }
                });
            } else {
                openCamera();
            }
        }
    }

    private File createTempImageFile() {
        // The "Temp" directory comes from the shared model and is created if missing. A failed
        // mkdirs shows an error and returns null, which callers treat as "do not start".
        File tempDir = AppManager.getInstance().getSharedModel().getDirectory(this, "Temp");
        if (!tempDir.exists() && !tempDir.mkdirs()) {
            ErrorDialogHelper.showErrorResId(this, R.string.message_data_interact_failed);
            return null;
        }
        return new File(tempDir, createImageFileName());
    }

    private String createImageFileName() {
        Date cur = new Date(System.currentTimeMillis());
        // The name is the literal IMG followed by the date and time to the second, with a .png
        // suffix. Names therefore only differ when the files are created in different seconds.
        SimpleDateFormat sf = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss", Locale.getDefault());
        return sf.format(cur) + ".png";
    }

    //////////////////////////////////////////////////
    // 选择图片结果处理
    //////////////////////////////////////////////////
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as the user cancelling, is ignored for every
        // request code.
        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0x0F: {
                    // Camera result: the photo is read from the file the camera wrote. If it can't
                    // be decoded, nothing further happens.
                    final String filePath = tempImageFile.getPath();
                    final Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                    if (bitmap == null) {
                        return;
                    }

                    int rotation = getImageRotation(filePath);
                    // Only EXIF rotations of 90, 180 or 270 degrees are applied. The rotated
                    // bitmap is written back to the same file on a worker thread behind a loading
                    // dialog, and cropping starts only after the write, so the crop screen reads
                    // the upright image.
                    if (rotation == 90 || rotation == 180 || rotation == 270) {

                        final Matrix matrix = new Matrix();
                        matrix.postRotate(rotation);
                        final Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                        loadingDialog = LoadingDialogHelper.showLoading(RewardSetActivity.this, loadingDialog);

                        // 旋转后的图片写回原文件，完成后再裁剪
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    // The rotated image is written as lossless PNG. A write
                                    // failure is only printed, and cropping still runs on whatever
                                    // the file holds.
                                    FileOutputStream fos = new FileOutputStream(filePath);
                                    rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                    fos.flush();
                                    fos.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Switches back to the UI thread because dismissing the dialog and
                                // starting the crop activity are UI work.
                                RewardSetActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LoadingDialogHelper.dismissLoading(loadingDialog);

                                        cropImage(FileUriHelper.getUriForFile(RewardSetActivity.this, tempImageFile), 400, 400);
                                    }
                                });
                            }
                        }.start();
                    } else {
                        cropImage(FileUriHelper.getUriForFile(RewardSetActivity.this, tempImageFile), 400, 400);
                    }

                    break;
                }
                case 0x10: {
                    // A gallery pick hands its content uri straight to the crop screen, skipping
                    // the rotation step.
                    cropImage(data.getData(), 400, 400);

                    break;
                }
                case 0x11: {
                    // The crop output is re-encoded as JPEG at quality 60 and uploaded. If it can't
                    // be decoded, nothing is uploaded.
                    if(cropImageFile != null) {
                        Bitmap b = BitmapFactory.decodeFile(cropImageFile.getPath());
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        if (b != null) {
                            b.compress(Bitmap.CompressFormat.JPEG, 60, baos);
                            uploadImage(baos.toByteArray());
                        }
                    }

                    break;
                }
                case 0x24: {
                    String title = data.getStringExtra("INTENT_KEY_TITLE");
                    rewardInfo.setTitle(title);
                    refreshViews();

                    break;
                }
                case 0x26: {
                    // A missing extra falls back to 0.
                    int integralCost = data.getIntExtra("INTENT_KEY_REWARD_BEAN_NUMBER", 0);
                    rewardInfo.setIntegralCost(integralCost);
                    refreshViews();

                    break;
                }
                case 0x27: {
                    int exchangeLimit = data.getIntExtra("INTENT_KEY_REWARD_EXCHANGE_CONDITION", 0);
                    rewardInfo.setExchangeCondition(exchangeLimit);
                    refreshViews();

                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Converts the EXIF orientation tag to degrees. Flipped, transposed or undefined orientations,
     * and any read failure, all give 0, so those images are not rotated.
     */
    public static int getImageRotation(String path) {
        int rotate = 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            int t = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (t) {
                case ExifInterface.ORIENTATION_NORMAL:
                    rotate = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * 裁剪图片
     *
     * @param uri 需要裁剪的图片Uri
     */
    private void cropImage(Uri uri, int outputX, int outputY) {
        // 调用系统中自带的图片剪裁
        Intent intent = new Intent("com.android.camera.action.CROP");
        // Asks the system crop activity for a 1:1 crop, since aspect 400:400 reduces to 1:1,
        // scaled to outputX by outputY. Callers here always pass 400 by 400.
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // 裁剪框的比例，1：1
        intent.putExtra("aspectX", 400);
        intent.putExtra("aspectY", 400);
        // 裁剪后输出图片的尺寸大小
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);

        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        intent.putExtra("noFaceDetection", true);// 取消人脸识别
        // With return-data false the crop is written to the output file instead of being returned
        // in the intent, which is why request 0x11 reads cropImageFile.
        intent.putExtra("return-data", false);
        // 图片输出地址
        cropImageFile = createTempImageFile();
        if (cropImageFile == null)
            return;
        intent.putExtra("output", Uri.fromFile(cropImageFile));
        FileUriHelper.setUriPermission(intent, false);

        startActivityForResult(intent, 0x11);
    }

    /**
     * The request runs the added step on its state changes: while Getting it shows the loading
     * dialog, and once done it hides it. Result 10000 takes the "url" extra as the new icon and
     * refreshes, which may enable confirm; any other code shows the token-failure error with that
     * code.
     */
    private void uploadImage(byte[] icon) {
        TokenRequest tokenRequest = new TokenRequest();
        tokenRequest.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (tokenRequest.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(RewardSetActivity.this, loadingDialog);
                } else if (tokenRequest.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);

                    if (tokenRequest.resultCode == 10000) {
                        iconUrl = tokenRequest.extras.get("url").toString();
                        rewardInfo.setIcon(iconUrl);
                        refreshViews();
                    } else {
                        ErrorDialogHelper.showErrorCode(RewardSetActivity.this, R.string.message_get_token_failed, tokenRequest.resultCode);
                    }
                }
            }
        });
        // The image bytes are sent through the user model's uploadAvatar call, and the response is
        // handled by the step added above.
        AppManager.getInstance().getUserModel().uploadAvatar(tokenRequest, icon);
    }

    /**
     * Sends rewardInfo as it stands. On 10000 the screen finishes without setting a result;
     * otherwise it stays open with an error that carries the code.
     */
    private void submitReward() {
        TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(RewardSetActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);

                    if(request.resultCode == 10000) {
                        finish();
                    }
                    else {
                        ErrorDialogHelper.showErrorCode(RewardSetActivity.this, R.string.save_reward_failed, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getGrowthPlanModel().setReward(request, rewardInfo);
    }

    /**
     * Same flow as submitReward but through deleteReward. Only reached from the delete dialog's
     * positive button.
     */
    private void deleteReward() {
        TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(RewardSetActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);

                    if(request.resultCode == 10000) {
                        finish();
                    }
                    else {
                        ErrorDialogHelper.showErrorCode(RewardSetActivity.this, R.string.delete_reward_failed, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getGrowthPlanModel().deleteReward(request, rewardInfo);
    }
}
