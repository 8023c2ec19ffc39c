/*
 * Lets the user choose a head image, either from a grid of built-in pictures or from a camera
 * photo or gallery image, and saves it in one of three ways set by the modify-type extra. Type 0
 * updates the signed-in user's image. Type 1 writes the image into a WatchInfo and saves that.
 * Type 2 hands the URL back to the caller as the activity result. Photos go from the camera or
 * gallery to a crop activity and then to a JPEG upload; the returned URL then follows the same
 * save path the confirm button uses. headImageUrl is the shared selection that grid taps, uploads
 * and confirm all read or write.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import com.obsalin.watch2.Iflytek.R;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Framework.defaults.DefaultHeadImages;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Utility.Helper.ConfirmDialogHelper;
import com.obsalin.watch2.Iflytek.Model.Shared.FileUriHelper;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.HeadImageAdapter;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.HeadImageItem;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.SpacingItemDecoration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ModifyHeadImageActivity extends BaseActivity {
    /**
     * Drawables shown in the grid when modifyType is 1 or any value other than 0 and 2. Slot i
     * must match childFaceUrls[i], because a tapped position indexes that URL array directly.
     */
    private static final int[] femaleHeadImageResIds = new int[] {
            R.drawable.default_head_child_1, R.drawable.default_head_child_2, R.drawable.default_head_child_3, R.drawable.default_head_child_4,
            R.drawable.default_head_child_5, R.drawable.default_head_child_6, R.drawable.default_head_child_7, R.drawable.default_head_child_8
    };
    /**
     * Drawables shown for modifyType 0 and 2. Slot i must line up with parentFaceUrls[i] for the
     * same reason.
     */
    private static final int[] maleHeadImageResIds = new int[] {
            R.drawable.default_head_parent_1, R.drawable.default_head_parent_2, R.drawable.default_head_parent_3, R.drawable.default_head_parent_4,
            R.drawable.default_head_parent_5, R.drawable.default_head_parent_6, R.drawable.default_head_parent_7, R.drawable.default_head_parent_8
    };
    /**
     * The file the camera writes to. Its path is saved in onSaveInstanceState so the request-15
     * result can still find it after the activity is recreated.
     */
    private File cameraImageFile;
    /**
     * The file the crop activity writes to. It is replaced on each startCropActivity call and read
     * back when request 17 returns.
     */
    private File cropImageFile;
    private List<HeadImageItem> headImageItems;
    /**
     * The current selection. It starts as the existing image, changes on a grid tap or a
     * successful upload, and is the value confirm saves.
     */
    private String headImageUrl;
    private LoadingDialog loadingDialog;
    /**
     * 0 means the user's own image, 1 the watch's image held in WatchInfo, 2 return the URL to the
     * caller. It is read in onCreate with 1 as the default when the extra is absent.
     */
    private int modifyType;
    private WatchInfo watchInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_head_image);
        setTitleRes(R.string.modify_head_image_title);
        final TextView completeTextView = findViewById(R.id.tv_right);
        // 0 is View.VISIBLE; the right-hand title text serves as the confirm button.
        completeTextView.setVisibility(0);
        completeTextView.setText(R.string.action_confirm);
        this.modifyType = getIntent().getIntExtra("INTENT_KEY_MODIFY_TYPE", 1);
        // The camera file path is restored first, because a camera result can arrive in a freshly
        // recreated instance.
        if (savedInstanceState != null && savedInstanceState.getString("STATE_KEY_CAMERA_IMAGE_PATH") != null) {
            this.cameraImageFile = new File(savedInstanceState.getString("STATE_KEY_CAMERA_IMAGE_PATH"));
        }
        switch (this.modifyType) {
            case 0:
                // Seeds the selection with the user's current head image so setupViews can
                // highlight it. Confirm then sends whatever is selected at that moment.
                this.headImageUrl = AppManager.getInstance().getUserModel().getUser().getHeadImage();
                completeTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ModifyHeadImageActivity.this.modifyHeadImageUrl(ModifyHeadImageActivity.this.headImageUrl);
                    }
                });
                break;
            case 1:
                // The saved copy is preferred over the intent extra, because it carries any state
                // from before the activity was recreated.
                if (savedInstanceState != null) {
                    this.watchInfo = (WatchInfo) savedInstanceState.getSerializable("INTENT_KEY_WATCH_INFO");
                } else {
                    this.watchInfo = (WatchInfo) getIntent().getSerializableExtra("INTENT_KEY_WATCH_INFO");
                }
                if (this.watchInfo != null) {
                    this.headImageUrl = this.watchInfo.getHeadImageUrl();
                    completeTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ModifyHeadImageActivity.this.watchInfo.setHeadImageUrl(ModifyHeadImageActivity.this.headImageUrl);
                            ModifyHeadImageActivity.this.saveWatchInfo(ModifyHeadImageActivity.this.watchInfo);
                        }
                    });
                    break;
                } else {
                    // Without a WatchInfo there is nothing to save, so onCreate returns before
                    // setupViews. The screen is then left with no grid and no row listeners.
                    return;
                }
            case 2:
                // Confirm makes no network call for type 2. The selected URL is returned with
                // RESULT_OK (-1), and the caller decides what to do with it.
                this.headImageUrl = getIntent().getStringExtra("INTENT_KEY_HEAD_IMAGE_URL");
                completeTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent res = new Intent();
                        res.putExtra("INTENT_KEY_HEAD_IMAGE_URL", ModifyHeadImageActivity.this.headImageUrl);
                        ModifyHeadImageActivity.this.setResult(-1, res);
                        ModifyHeadImageActivity.this.finish();
                    }
                });
                break;
        }
        setupViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK (-1) results are handled. A cancelled camera, gallery or crop leaves the
        // current selection unchanged.
        if (resultCode == -1) {
            switch (requestCode) {
                // Gallery pick (request 16): the chosen image's content URI goes straight to
                // cropping at 640×640.
                case 16:
                    startCropActivity(data.getData(), 640);
                    return;
                case 15:
                    // Camera shot (request 15): the full image is decoded from the file the camera
                    // wrote. If decoding returns null, nothing further happens.
                    final String imagePath = this.cameraImageFile.getPath();
                    Bitmap imageBitmap = BitmapFactory.decodeFile(imagePath);
                    if (imageBitmap != null) {
                        int degrees = getImageRotationDegrees(imagePath);
                        // Rotate the photo upright according to its EXIF orientation before cropping
                        if (degrees == 90 || degrees == 180 || degrees == 270) {
                            // EXIF orientation 6, for example, gives 90 degrees, so a sideways
                            // shot is turned clockwise before cropping. The rotated copy replaces
                            // the original file, so the crop reads the upright version from the
                            // same path.
                            final Bitmap rotateImageBitmap = imageBitmap;
                            Matrix matrix = new Matrix();
                            matrix.postRotate((float) degrees);
                            final Bitmap rotatedBitmap = Bitmap.createBitmap(rotateImageBitmap, 0, 0, rotateImageBitmap.getWidth(), rotateImageBitmap.getHeight(), matrix, true);
                            // The loading dialog covers the file write on the worker thread. It is
                            // dismissed on the UI thread whether or not the write succeeded, and
                            // cropping starts only if it did.
                            this.loadingDialog = LoadingDialogHelper.showLoading(this, this.loadingDialog);
                            new Thread() {
                                @Override
                                public void run() {
                                    FileOutputStream fos = null;
                                    boolean saved = false;
                                    try {
                                        fos = new FileOutputStream(imagePath);
                                        saved = rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                        fos.flush();
                                        fos.close();
                                        // fos is cleared after a normal close, so the finally
                                        // block closes it only when an exception skipped that
                                        // close.
                                        fos = null;
                                    } catch (Exception e) {
                                        saved = false;
                                        e.printStackTrace();
                                    } finally {
                                        if (fos != null) {
                                            try {
                                                fos.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    final boolean rotatedSaved = saved;
                                    ModifyHeadImageActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LoadingDialogHelper.dismissLoading(ModifyHeadImageActivity.this.loadingDialog);
                                            if (rotatedSaved) {
                                                ModifyHeadImageActivity.this.startCropActivity(FileUriHelper.getUriForFile(ModifyHeadImageActivity.this, ModifyHeadImageActivity.this.cameraImageFile), 640);
                                            }
                                        }
                                    });
                                }
                            }.start();
                            return;
                        }
                        // No rotation is needed for orientation 0, which includes an unreadable
                        // EXIF block, so the camera file is cropped as it is.
                        Uri cameraImageUri = FileUriHelper.getUriForFile(this, this.cameraImageFile);
                        startCropActivity(cameraImageUri, 640);
                        return;
                    }
                    return;
                case 17:
                    // Crop result (request 17): the cropped file is re-encoded as JPEG at quality
                    // 60 before upload. A file that fails to decode is dropped without any
                    // message.
                    if (this.cropImageFile != null) {
                        Bitmap cropBitmap = BitmapFactory.decodeFile(this.cropImageFile.getPath());
                        ByteArrayOutputStream imageData = new ByteArrayOutputStream();
                        if (cropBitmap != null) {
                            cropBitmap.compress(Bitmap.CompressFormat.JPEG, 60, imageData);
                            uploadHeadImage(imageData.toByteArray());
                        }
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Maps the EXIF Orientation tag to clockwise degrees: 3 gives 180, 6 gives 90 and 8 gives 270.
     * Any other value, including the default 1, gives 0. A file that cannot be read is logged and
     * also yields 0.
     */
    public static int getImageRotationDegrees(String fileAbsolutePath) {
        int degrees = 0;
        try {
            switch (new ExifInterface(fileAbsolutePath).getAttributeInt("Orientation", 1)) {
                case 3:
                    degrees = 180;
                    break;
                case 6:
                    degrees = 90;
                    break;
                case 8:
                    degrees = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degrees;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the WatchInfo lets a recreated instance resume with this copy instead of the
        // intent's original.
        if (this.watchInfo != null) {
            outState.putSerializable("INTENT_KEY_WATCH_INFO", this.watchInfo);
        }
        if (this.cameraImageFile != null) {
            outState.putString("STATE_KEY_CAMERA_IMAGE_PATH", this.cameraImageFile.getPath());
        }
    }

    /**
     * Launches the system crop action for a square image of desireImageSize pixels per side; every
     * caller passes 640. The result is written to a new temp file instead of being returned as
     * bitmap data in the intent. If no temp file can be made, cropping is skipped, and
     * createTempFile has already shown the storage error.
     */
    private void startCropActivity(Uri uri, int desireImageSize) {
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(uri, "image/*");
        cropIntent.putExtra("crop", "true");
        // aspectX and aspectY of 1:1 force a square crop; scaleUpIfNeeded asks for smaller images
        // to be enlarged to outputX × outputY.
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("outputX", desireImageSize);
        cropIntent.putExtra("outputY", desireImageSize);
        cropIntent.putExtra("scale", true);
        cropIntent.putExtra("scaleUpIfNeeded", true);
        cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        cropIntent.putExtra("noFaceDetection", true);
        cropIntent.putExtra("return-data", false);
        // cropImageFile must be set before launching, because the request-17 handler reads it
        // back.
        this.cropImageFile = createTempFile();
        if (this.cropImageFile == null) {
            return;
        }
        cropIntent.putExtra("output", Uri.fromFile(this.cropImageFile));
        FileUriHelper.setUriPermissionFlags(cropIntent, false);
        startActivityForResult(cropIntent, 17);
    }

    /**
     * Wires the camera and gallery rows and builds the 4-column grid of built-in images. It then
     * pre-selects the cell whose URL equals the current headImageUrl.
     */
    private void setupViews() {
        LinearLayout takePhotoLinearLayout = findViewById(R.id.layout_take_photo);
        LinearLayout chooseLocalPhotoLinearLayout = findViewById(R.id.layout_choose_local_photo);
        takePhotoLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModifyHeadImageActivity.this.checkCameraPermission();
            }
        });
        chooseLocalPhotoLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request-16 result is handled in onActivityResult, which sends the picked
                // image to cropping.
                Intent intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                ModifyHeadImageActivity.this.startActivityForResult(intent, 16);
            }
        });
        buildHeadImageItems();
        RecyclerView webHeadImageRecyclerView = findViewById(R.id.rv_head_image_grid);
        webHeadImageRecyclerView.setHasFixedSize(true);
        webHeadImageRecyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        webHeadImageRecyclerView.addItemDecoration(new SpacingItemDecoration(this, (int) getResources().getDimension(R.dimen.head_image_grid_spacing_horizontal), (int) getResources().getDimension(R.dimen.head_image_grid_spacing_vertical), getResources().getColor(R.color.list_divider_gray)));
        final HeadImageAdapter headImageAdapter = new HeadImageAdapter(this, this.headImageItems, 0, R.layout.dialog_select_phone);
        // A tap maps its position into the URL list that matches the drawables built for this
        // modifyType: parent URLs for 0 and 2, child URLs otherwise. For example, tapping the
        // third cell in type 1 sets headImageUrl to childFaceUrls[2]. Nothing is saved until
        // confirm.
        headImageAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                switch (ModifyHeadImageActivity.this.modifyType) {
                    case 0:
                        ModifyHeadImageActivity.this.headImageUrl = DefaultHeadImages.parentFaceUrls[position];
                        break;
                    case 1:
                        ModifyHeadImageActivity.this.headImageUrl = DefaultHeadImages.childFaceUrls[position];
                        break;
                    case 2:
                        ModifyHeadImageActivity.this.headImageUrl = DefaultHeadImages.parentFaceUrls[position];
                        break;
                    default:
                        ModifyHeadImageActivity.this.headImageUrl = DefaultHeadImages.childFaceUrls[position];
                        break;
                }
                headImageAdapter.setSelectedPosition(position);
            }
        });
        webHeadImageRecyclerView.setAdapter(headImageAdapter);
        // Uses the same type-to-list choice as the click handler, so the highlighted index agrees
        // with what a tap would store.
        String[] headImageUrls = DefaultHeadImages.childFaceUrls;
        switch (this.modifyType) {
            case 0:
                headImageUrls = DefaultHeadImages.parentFaceUrls;
                break;
            case 1:
                headImageUrls = DefaultHeadImages.childFaceUrls;
                break;
            case 2:
                headImageUrls = DefaultHeadImages.parentFaceUrls;
                break;
        }
        // The loop stops at the first match. If the current URL is an uploaded image that is not
        // in the list, no cell is highlighted.
        for (int i = 0; i < headImageUrls.length; i++) {
            if (this.headImageUrl.equals(headImageUrls[i])) {
                headImageAdapter.setSelectedPosition(i);
                return;
            }
        }
    }

    /**
     * Fills headImageItems with one item per drawable in the set chosen by modifyType. It must run
     * before the adapter is created, because the adapter is given this list.
     */
    private void buildHeadImageItems() {
        this.headImageItems = new ArrayList();
        int[] headImageResIds = femaleHeadImageResIds;
        switch (this.modifyType) {
            case 0:
                headImageResIds = maleHeadImageResIds;
                break;
            case 1:
                headImageResIds = femaleHeadImageResIds;
                break;
            case 2:
                headImageResIds = maleHeadImageResIds;
                break;
        }
        for (int resId : headImageResIds) {
            HeadImageItem headImageItem = new HeadImageItem();
            headImageItem.setImageResId(resId);
            this.headImageItems.add(headImageItem);
        }
    }

    /**
     * Sends the URL to the user model's updateHeadImage. While the request state is Getting, the
     * step shows the loading dialog. Once the request is done, result code 10000 finishes the
     * activity and any other code is shown in the save-failed dialog.
     */
    private void modifyHeadImageUrl(String headImageUrl) {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    ModifyHeadImageActivity.this.loadingDialog = LoadingDialogHelper.showLoading(ModifyHeadImageActivity.this, ModifyHeadImageActivity.this.loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(ModifyHeadImageActivity.this.loadingDialog);
                    if (request.resultCode == 10000) {
                        ModifyHeadImageActivity.this.finish();
                    } else {
                        ErrorDialogHelper.showErrorCode(ModifyHeadImageActivity.this, R.string.head_image_save_failed, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getUserModel().updateHeadImage(request, headImageUrl);
    }

    /**
     * Uploads the JPEG bytes through uploadAvatar. On result 10000 the new URL is read from
     * request.extras under "url" and passed on according to modifyType. Type 0 chains a second
     * request through modifyHeadImageUrl, type 1 saves the URL into the WatchInfo, and type 2
     * returns it as the result. Other codes show the save-failed dialog.
     */
    private void uploadHeadImage(byte[] imageData) {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    ModifyHeadImageActivity.this.loadingDialog = LoadingDialogHelper.showLoading(ModifyHeadImageActivity.this, ModifyHeadImageActivity.this.loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(ModifyHeadImageActivity.this.loadingDialog);
                    if (request.resultCode == 10000) {
                        Intent res;
                        switch (ModifyHeadImageActivity.this.modifyType) {
                            case 0:
                                ModifyHeadImageActivity.this.headImageUrl = (String) request.extras.get("url");
                                ModifyHeadImageActivity.this.modifyHeadImageUrl(ModifyHeadImageActivity.this.headImageUrl);
                                return;
                            case 1:
                                ModifyHeadImageActivity.this.headImageUrl = (String) request.extras.get("url");
                                ModifyHeadImageActivity.this.watchInfo.setHeadImageUrl(ModifyHeadImageActivity.this.headImageUrl);
                                ModifyHeadImageActivity.this.saveWatchInfo(ModifyHeadImageActivity.this.watchInfo);
                                return;
                            case 2:
                                res = new Intent();
                                res.putExtra("INTENT_KEY_HEAD_IMAGE_URL", (String) request.extras.get("url"));
                                ModifyHeadImageActivity.this.setResult(-1, res);
                                ModifyHeadImageActivity.this.finish();
                                return;
                            // Any other modifyType ends here with no dialog and no result set.
                            default:
                                return;
                        }
                    }
                    ErrorDialogHelper.showErrorCode(ModifyHeadImageActivity.this, R.string.head_image_save_failed, request.resultCode);
                }
            }
        });
        AppManager.getInstance().getUserModel().uploadAvatar(request, imageData);
    }

    /**
     * Builds a file handle inside the shared model's Temp directory and creates the directory if
     * needed; the file itself is not written here. It returns null and shows a storage error if
     * the directory neither exists nor can be made.
     */
    private File createTempFile() {
        File dir = AppManager.getInstance().getSharedModel().getDirectory(this, "Temp");
        if (dir.exists() || dir.mkdirs()) {
            return new File(dir, createImageFileName());
        }
        ErrorDialogHelper.showErrorResId(this, R.string.storage_unavailable);
        return null;
    }

    /**
     * Names follow the pattern IMG_yyyyMMdd_HHmmss.png in the default locale, so two files made
     * within the same second get the same name.
     */
    private String createImageFileName() {
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date(System.currentTimeMillis())) + ".png";
    }

    /**
     * Saves the edited WatchInfo through editWatchInfo. On result 10000 it returns the WatchInfo
     * to the caller under INTENT_KEY_WATCH_INFO with RESULT_OK.
     */
    private void saveWatchInfo(WatchInfo watchInfo) {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    ModifyHeadImageActivity.this.loadingDialog = LoadingDialogHelper.showLoading(ModifyHeadImageActivity.this, ModifyHeadImageActivity.this.loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(ModifyHeadImageActivity.this.loadingDialog);
                    if (request.resultCode == 10000) {
                        Intent res = new Intent();
                        res.putExtra("INTENT_KEY_WATCH_INFO", ModifyHeadImageActivity.this.watchInfo);
                        ModifyHeadImageActivity.this.setResult(-1, res);
                        ModifyHeadImageActivity.this.finish();
                        return;
                    }
                    ErrorDialogHelper.showErrorCode(ModifyHeadImageActivity.this, R.string.head_image_save_failed, request.resultCode);
                }
            }
        });
        AppManager.getInstance().getWatchManagerModel().editWatchInfo(request, watchInfo);
    }

    /**
     * From API 23 the camera needs a runtime grant. A granted result (0) opens the camera. After
     * an earlier denial, a rationale dialog is shown first and its OK button asks again. Otherwise
     * the request is made directly. Older versions open the camera at once.
     */
    private void checkCameraPermission() {
        String cameraPermission = "android.permission.CAMERA";
        if (Build.VERSION.SDK_INT >= 23) {
            int result = ContextCompat.checkSelfPermission(this, cameraPermission);
            if (result == 0) {
                openCamera();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, cameraPermission)) {
                new CommonDialog.AlertDialogBuilder(this).setTitle(R.string.dialog_title_notice).setMessage(R.string.camera_permission_rationale).setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ModifyHeadImageActivity.this.requestCameraPermission();
                        dialog.dismiss();
                    }
                }).show();
            } else {
                requestCameraPermission();
            }
        } else {
            openCamera();
        }
    }

    /**
     * The camera writes the full-size photo to the temp file passed as the output extra.
     * onActivityResult then finds it through cameraImageFile under request 15.
     */
    private void openCamera() {
        this.cameraImageFile = createTempFile();
        if (this.cameraImageFile != null) {
            Intent takeCameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
            takeCameraIntent.putExtra("output", FileUriHelper.getUriForFile(this, this.cameraImageFile));
            startActivityForResult(takeCameraIntent, 15);
        }
    }

    public void requestCameraPermission() {
        // Code 207 is the value onRequestPermissionsResult matches to recognise this request.
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA"}, 207);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 207) {
            boolean permissionGranted = false;
            // An empty grantResults array counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == 0) {
                permissionGranted = true;
            }
            if (permissionGranted) {
                openCamera();
            } else {
                // After a denial both dialog buttons only log. The user can try again by tapping
                // the camera row.
                ConfirmDialogHelper.show(this, getString(R.string.camera_permission_denied), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d("test", "!permissionAllGranted  return");
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d("test", "!permissionAllGranted  return");
                    }
                });
            }
        }
    }
}
