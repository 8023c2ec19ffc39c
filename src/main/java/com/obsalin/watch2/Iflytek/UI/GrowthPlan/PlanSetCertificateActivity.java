/*
 * Builds a certificate for a plan: the user takes or picks a photo, crops it to 900 by 513,
 * uploads it, and then submits the plan with the uploaded image as its icon. Taking a photo runs a
 * chain of results: permission check, camera into a temp file, an EXIF rotation fix on a
 * background thread when needed, an external crop into a second temp file, then a JPEG upload.
 * updateIcon attaches the submit listener to the upload button only when the plan already has an
 * icon, either passed in or set by a successful upload. cameraFile and cropFile carry paths
 * between steps, and cameraFile survives recreation through saved state.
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
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obsalin.watch2.Iflytek.Utility.Helper.ConfirmDialogHelper;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.GrowthPlan.TaskGroupInfo;
import com.obsalin.watch2.Iflytek.Model.Shared.FileUriHelper;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.ActivityTracker;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.TextItemAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PlanSetCertificateActivity extends BaseActivity {
    /**
     * Chooses the wording: 1 shows the growth-plan title and prize tip, and any other value shows
     * the share-plan title and certificate tip. A missing extra gives 0. submitPlan fires the
     * change notice only for 0.
     */
    private int planSetFlag;

    /**
     * Plan passed in by the caller and read without a null check, so the starting intent must
     * carry it. Its icon is replaced by the uploaded image URL, and the whole object is sent on
     * submit.
     */
    private TaskGroupInfo taskGroupInfo;

    private TextView uploadButton;
    private TextView tipText;

    private ImageView iconImage;
    private ImageView editIcon;
    private ImageView deleteIcon;

    private TextView nameText;
    private TextView dateText;
    private TextView titleText;

    private BottomSheetDialog sheetDialog;
    private RecyclerView sheetList;
    private TextItemAdapter sheetAdapter;

    /**
     * Path the camera writes the photo to. It is set in openCamera and read back when request 15
     * returns, so it must survive recreation.
     */
    private File cameraFile;
    /**
     * Path the crop activity writes its output to; read when request 17 returns.
     */
    private File cropFile;

    /**
     * URL from the last successful upload, also copied into taskGroupInfo.
     */
    private String iconUrl;
    /**
     * Shared by the rotation step and both network requests. LoadingDialogHelper returns the
     * dialog it shows, and it is stored back here so later dismiss calls reach it.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_plan_set_certificate);

        Intent intent = getIntent();
        planSetFlag = intent.getIntExtra("INTENT_KEY_PLAN_SET_FLAG", 0);
        taskGroupInfo = (TaskGroupInfo)intent.getSerializableExtra("INTENT_KEY_TASK_GROUP_INFO");
        // The camera app may run long enough for this activity to be destroyed. Restoring the
        // photo path lets onActivityResult find the file, since it dereferences cameraFile with no
        // null check.
        if (savedInstanceState != null && savedInstanceState.getString("STATE_KEY_CAMERA_FILE") != null) {
            cameraFile = new File(savedInstanceState.getString("STATE_KEY_CAMERA_FILE"));
        }

        // initViews reads taskGroupInfo and planSetFlag, so both must be set before it runs.
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cameraFile != null) {
            outState.putString("STATE_KEY_CAMERA_FILE", cameraFile.getPath());
        }
    }

    private void initViews() {
        uploadButton = findViewById(R.id.btn_title_bar_right);
        uploadButton.setText(R.string.upload);
        uploadButton.setVisibility(View.VISIBLE);

        tipText = findViewById(R.id.tip);

        iconImage = findViewById(R.id.certificate_image);
        editIcon = findViewById(R.id.edit);
        deleteIcon = findViewById(R.id.delete);

        nameText = findViewById(R.id.name);
        dateText = findViewById(R.id.date);
        titleText = findViewById(R.id.plan_title);

        // 点击图片弹出的提示框
        ArrayList<TextItemAdapter.ItemData> dataList = new ArrayList<>();
        // Three rows in order: take photo, pick from gallery, cancel. Their listeners are fields
        // declared further down, which are already initialized because field initializers run at
        // construction.
        dataList.add(new TextItemAdapter.ItemData(getResources().getColor(R.color.themeColor),
                getString(R.string.take_picture), takePhotoListener));
        dataList.add(new TextItemAdapter.ItemData(getResources().getColor(R.color.themeColor),
                getString(R.string.select_picture), pickPhotoListener));
        dataList.add(new TextItemAdapter.ItemData(getResources().getColor(R.color.mainColor),
                getString(R.string.cancel), cancelListener));

        sheetAdapter = new TextItemAdapter(dataList);

        // The sheet content is built once here and given to the BottomSheetDialog on first use in
        // onClickTakePicture.
        sheetList = new RecyclerView(this);
        sheetList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        sheetList.addItemDecoration(new DividerItemDecoration(
                this, LinearLayoutManager.VERTICAL, false));
        sheetList.setHasFixedSize(true);
        sheetList.setAdapter(sheetAdapter);

        if (planSetFlag == 1) {
            setTitleRes(R.string.growth_plan);
            tipText.setText(R.string.prize_certificate_tip);
        } else {
            setTitleRes(R.string.share_plan);
            tipText.setText(R.string.certificate_tip);
        }

        // Shown as the user name and the current watch name joined by an ampersand. Both lookups
        // are dereferenced directly, so a user and a current watch must be present.
        String userName = AppManager.getInstance().getUserModel().getUser().getName();
        String babyName = AppManager.getInstance().getWatchManagerModel().getCurrentWatch().getName();

        nameText.setText(userName + "&" + babyName);

        // Today's date in year.month.day form, taken when the screen is built rather than when the
        // plan is submitted.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
        dateText.setText(dateFormat.format(new Date()));

        titleText.setText(taskGroupInfo.getTitle());

        // Run once here so that a plan already carrying an icon starts with the upload button
        // active.
        updateIcon();
    }

    /**
     * Syncs the button and icons with the plan's icon. An empty or null icon greys out the upload
     * button, makes it unclickable and hides edit and delete. Otherwise the button turns
     * theme-coloured, gets the submit listener, and the icon URL is loaded into the image.
     */
    private void updateIcon() {
        if (TextUtils.isEmpty(taskGroupInfo.getIcon())) {
            uploadButton.setTextColor(getResources().getColor(R.color.mainColor4));
            uploadButton.setClickable(false);

            editIcon.setVisibility(View.GONE);
            deleteIcon.setVisibility(View.GONE);
        } else {
            uploadButton.setTextColor(getResources().getColor(R.color.themeColor));
            uploadButton.setClickable(true);
            uploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitPlan();
                }
            });

            editIcon.setVisibility(View.VISIBLE);

            // Loads the remote icon as a bitmap, caching the downloaded source on disk and showing
            // the default certificate drawable until it arrives.
            Glide.with(this)
                    .load(taskGroupInfo.getIcon())
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .dontAnimate()
                    .placeholder(R.drawable.ico_certificate)
                    .into(iconImage);

            deleteIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes a View, the shape of a click handler. It builds the bottom sheet on the first call and
     * reuses it afterwards.
     */
    public void onClickTakePicture(View view) {
        if (sheetDialog == null) {
            sheetDialog = new BottomSheetDialog(this);
            sheetDialog.setContentView(sheetList);

            // The behavior belongs to the sheet's parent container, which exists only after
            // setContentView. Resetting it to collapsed on dismiss makes the next show start at
            // the same height, however far the user dragged it.
            final BottomSheetBehavior behavior = BottomSheetBehavior.from((View)sheetList.getParent());
            sheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            });
        }

        sheetDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 207 is the code sent by requestCameraPermission; other codes fall through with no
        // action.
        switch (requestCode) {
            case 207:
                // An empty result array comes back when the request is interrupted, and it is
                // treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 获取相机权限之后执行操作
                    openCamera();

                } else {
                    // 获取相机权限失败提示
                    ConfirmDialogHelper.showConfirm(this, getResources().getString(R.string.no_camera_permission_tip),
                            new View.OnClickListener() {
                                // Both buttons only log, so a denial ends the flow with no retry.
                                @Override
                                public void onClick(View v) {
                                    Log.d("test", "!permissionAllGranted  return");
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.d("test", "!permissionAllGranted  return");
                                }
                            });
                    return;
                }
        }
    }

    /**
     * Goes straight to openCamera when permission is held, or when the platform is below API 23
     * and grants it at install. Otherwise it asks for permission, first showing an explanation
     * when the system says one should be shown. After a request, the camera starts from
     * onRequestPermissionsResult.
     */
    private void checkCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasCameraPermission = ContextCompat.checkSelfPermission(
                    this, Manifest.permission.CAMERA);

            if (hasCameraPermission == PackageManager.PERMISSION_GRANTED) {
                // 有权限打开相机
                openCamera();

            } else {
                final boolean cameraRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                        this, Manifest.permission.CAMERA);

                if (cameraRationale) {
                    // 没有权限，显示合理性说明
                    new CommonDialog.AlertDialogBuilder(this)
                            .setTitle(R.string.hint)
                            .setMessage(R.string.permission_camera_tip)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The answer arrives in onRequestPermissionsResult under code
                                    // 207.
                                    requestCameraPermission();
                                    dialog.dismiss();
                                }
                            })
                            .show();

                } else {
                    // 没有权限，申请权限
                    requestCameraPermission();
                }
            }

        } else {
            // API 23以下不需要动态申请权限
            openCamera();
        }
    }

    /**
     * The camera writes the full image to cameraFile through EXTRA_OUTPUT, so the result intent's
     * data is not used for request 15. A null file means createImageFile has already shown an
     * error, and nothing starts.
     */
    private void openCamera() {
        cameraFile = createImageFile();
        if (cameraFile == null) {
            return;
        }

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileUriHelper.getUri(this, cameraFile));
        startActivityForResult(cameraIntent, 15);
    }

    public void requestCameraPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA},
                207);
    }

    /**
     * Returns a path inside the Temp directory without creating the file itself. A missing
     * directory is created; if that fails, an error dialog is shown and null is returned, which
     * openCamera and cropImage both check.
     */
    private File createImageFile() {
        File tempDir = AppManager.getInstance().getSharedModel().getDirectory(this, "Temp");

        if (!tempDir.exists() && !tempDir.mkdirs()) {
            ErrorDialogHelper.showErrorResId(this, R.string.create_temp_file_error);
            return null;
        }

        return new File(tempDir, createFileName());
    }

    /**
     * The name is IMG_ plus the local date and time to the second in yyyyMMdd_HHmmss form, with a
     * .png suffix. Two calls within the same second give the same name.
     */
    private String createFileName() {
        Date nowTime = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss",
                java.util.Locale.getDefault());

        return dateFormat.format(nowTime) + ".png";
    }

    /**
     * Each sheet row acts only when the sheet exists: it starts its flow, then closes the sheet.
     */
    private View.OnClickListener takePhotoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (sheetDialog != null) {
                // 打开相机
                checkCameraPermission();

                // Dismissed after the check has started, so the sheet closes whether the camera
                // opens now or after a permission prompt.
                sheetDialog.dismiss();
            }
        }
    };

    private View.OnClickListener pickPhotoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (sheetDialog != null) {
                // 打开图库
                Intent picIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                picIntent.setType("image/*");
                // The chosen image's URI comes back under request 16 and goes straight to the crop
                // step.
                startActivityForResult(picIntent, 16);

                sheetDialog.dismiss();
            }
        }
    };

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (sheetDialog != null) {
                sheetDialog.dismiss();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only successful results are handled. A cancelled camera, gallery or crop changes no
        // state, and nothing further happens.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 15:
                    // 拍照获取的图片
                    final String path = cameraFile.getPath();
                    // Decoding confirms the photo is readable and supplies pixels for rotation; a
                    // missing or unreadable file stops the flow here.
                    Bitmap bmp = BitmapFactory.decodeFile(path);
                    if (bmp == null) {
                        return;
                    }

                    int rotate = getExifRotation(path);
                    // Any other EXIF value gives 0 and skips rotation. Example: a sideways
                    // portrait tagged ROTATE_90 yields 90, and the bitmap is rotated 90 degrees
                    // before cropping.
                    if (rotate == 90 || rotate == 180 || rotate == 270) {
                        // 矫正照片方向
                        Matrix matrix = new Matrix();

                        // 根据旋转角度，生成旋转矩阵
                        matrix.postRotate(rotate);

                        // 将原图按照旋转矩阵进行旋转，并得到新图
                        final Bitmap result = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

                        // 显示加载中
                        loadingDialog = LoadingDialogHelper.showLoading(this, loadingDialog);
                        // The rotated PNG is written back over the original path off the UI
                        // thread, and the crop then reads that same file. If writing fails, the
                        // trace is printed and the crop still starts on whatever the file holds.
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    FileOutputStream fo = new FileOutputStream(path);
                                    result.compress(Bitmap.CompressFormat.PNG, 100, fo);
                                    fo.flush();
                                    fo.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Dismissing the dialog and starting the crop go back to the UI
                                // thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LoadingDialogHelper.dismissLoading(loadingDialog);

                                        // Every source uses the same 900 by 513 target, in the
                                        // unrotated branch and for gallery picks as well.
                                        cropImage(FileUriHelper.getUri(PlanSetCertificateActivity.this, cameraFile), 900, 513);
                                    }
                                });
                            }
                        }.start();
                    } else {
                        cropImage(FileUriHelper.getUri(this, cameraFile), 900, 513);
                    }
                    break;

                // For a gallery result, the picked URI from the result intent is cropped directly,
                // with no rotation check.
                case 16:
                    // 图库选择的图片
                    cropImage(intent.getData(), 900, 513);
                    break;

                case 17:
                    // 裁剪后的图片
                    if (cropFile == null) {
                        return;
                    }

                    // The crop wrote to cropFile, and the image is re-encoded as JPEG at quality
                    // 60 for upload. If decoding fails, nothing is uploaded and no message is
                    // shown.
                    Bitmap cropBmp = BitmapFactory.decodeFile(cropFile.getPath());
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    if (cropBmp != null) {
                        cropBmp.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);

                        uploadIcon(byteArrayOutputStream.toByteArray());
                    }
                    break;
            }
        }
    }

    /**
     * Maps the EXIF orientation tag to degrees: ROTATE_90, ROTATE_180 and ROTATE_270 give 90, 180
     * and 270. Any other tag, including flipped ones, a missing tag or an IOException while
     * reading gives 0.
     */
    public static int getExifRotation(String imgpath) {
        int rotate = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(imgpath);

            int orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                default:
                    rotate = 0;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * Starts an external crop activity with an aspect ratio of outputX to outputY and an output of
     * exactly that size, scaling up smaller images. With return-data false, the result is written
     * to cropFile through EXTRA_OUTPUT and read back when request 17 returns, rather than carried
     * in the result intent.
     */
    private void cropImage(Uri uri, int outputX, int outputY) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", outputX);
        intent.putExtra("aspectY", outputY);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());

        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", false);

        // A new temp file for each crop. It is null if the directory could not be made, and then
        // no crop is started.
        cropFile = createImageFile();
        if (cropFile == null) {
            return;
        }
        // onActivityResult reads cropFile for request 17, so this field must not change before
        // that result returns.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropFile));

        FileUriHelper.setGrantFlags(intent, false);
        startActivityForResult(intent, 17);
    }

    /**
     * Uploads the JPEG bytes through the user model's uploadAvatar call. The step runs on request
     * state changes: while Getting it shows the loading dialog. Once done, it hides the dialog,
     * and on code 10000 it takes the url extra as the plan icon and reruns updateIcon, which
     * enables submitting. Any other code shows the upload error with that code.
     */
    private void uploadIcon(byte[] data) {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(PlanSetCertificateActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);

                    if (request.resultCode == 10000) {
                        iconUrl = request.extras.get("url").toString();
                        taskGroupInfo.setIcon(iconUrl);
                        updateIcon();
                    } else {
                        ErrorDialogHelper.showErrorCode(PlanSetCertificateActivity.this, R.string.upload_photo_error, request.resultCode);
                    }
                }
            }
        });

        AppManager.getInstance().getUserModel().uploadAvatar(request, data);
    }

    /**
     * Sends taskGroupInfo, including the uploaded icon, through submitCertificate. On code 10000
     * it notifies ActivityTracker, and for flag 0 it also emits 0 on the growth plan change
     * subject. The activity stays open either way, and failures show an error with the code.
     */
    private void submitPlan() {
        TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(PlanSetCertificateActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);

                    if (request.resultCode == 10000) {
                        ActivityTracker.notifyChanged();

                        if (planSetFlag == 0) {
                            AppManager.getInstance().getGrowthPlanModel().getChangeSubject().onNext(0);
                        }
                    } else {
                        ErrorDialogHelper.showErrorCode(PlanSetCertificateActivity.this, R.string.get_growth_plan_task_list_error, request.resultCode);
                    }
                }
            }
        });

        AppManager.getInstance().getGrowthPlanModel().submitCertificate(request, taskGroupInfo);
    }
}
