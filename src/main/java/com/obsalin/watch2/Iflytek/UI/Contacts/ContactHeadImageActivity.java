/*
 * Shows a contact's head image, loaded from a URL passed in the launching intent, and lets an
 * admin of the current watch replace it. A title-bar button opens a bottom sheet with take photo,
 * choose from album and cancel. The camera path checks the camera permission, writes to a
 * timestamped temp file, and rotates that file upright from its EXIF data before cropping. The
 * album path goes straight to cropping. The system crop activity writes a square image to a second
 * temp file, which is re-encoded as JPEG and uploaded; on success the new URL is shown and
 * returned to the caller as the activity result. Request codes 15, 16 and 17 tie each started
 * activity to its branch in onActivityResult, and 207 tags the camera permission request.
 */
package com.obsalin.watch2.Iflytek.UI.Contacts;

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
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Shared.FileUriHelper;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.TextItemAdapter;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.Utility.Helper.ConfirmDialogHelper;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ContactHeadImageActivity extends BaseActivity
{
	private TextItemAdapter sheetAdapter;
	private RecyclerView sheetRecyclerView;
    private BottomSheetDialog bottomSheetDialog;
    /**
     * Target file handed to the camera app. The result branch for code 15 reads its path after the
     * camera returns, so it is saved and restored across activity recreation.
     */
    private File cameraPhotoFile;
    /**
     * File the crop activity writes into; set by cropImage and read back when request code 17
     * returns.
     */
    private File cropOutputFile;

	private ImageView headImageView;
	/**
	 * Starts as the intent extra and is replaced by the URL returned from a successful upload.
	 */
	private String headImageUrl;
	
    /**
     * Shared by the rotation save and the upload; the current dialog is passed back into
     * showLoading, which returns the dialog to keep.
     */
    private LoadingDialog loadingDialog;

	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // The activity can be recreated while the camera app is in front; the saved path restores
        // cameraPhotoFile so the later result can still find the photo.
        if (savedInstanceState != null)
        {
            String cameraPhotoPath = savedInstanceState.getString("cameraPhotoFile");
            if (cameraPhotoPath != null)
                cameraPhotoFile = new File(cameraPhotoPath);
        }
        setContentView(R.layout.activity_contact_head_image);

	    initSheetAdapter();
        // Must run after initSheetAdapter, which creates sheetAdapter; this method hands that
        // adapter to the sheet's RecyclerView.
        initViews();
    }

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (cameraPhotoFile != null)
			outState.putString("cameraPhotoFile", cameraPhotoFile.getPath());
	}

	private void initSheetAdapter()
	{
		Intent intent = getIntent();
		headImageUrl = intent.getStringExtra("INTENT_KEY_CONTACT_HEAD_IMAGE_URL");
		
		ArrayList<TextItemAdapter.ItemData> contactInfoItems = new ArrayList<>();

		// items
		{
			// Rows appear in this order in the sheet: take photo, choose from album, then cancel,
			// which is drawn in the highlight colour.
			contactInfoItems.add(new TextItemAdapter.ItemData(getResources().getColor(R.color.text_dark_gray),
					getString(R.string.action_take_photo), takePhotoListener));
			contactInfoItems.add(new TextItemAdapter.ItemData(getResources().getColor(R.color.text_dark_gray),
					getString(R.string.action_choose_from_album), pickPhotoListener));
			contactInfoItems.add(new TextItemAdapter.ItemData(getResources().getColor(R.color.highlight_blue),
					getString(R.string.action_cancel), cancelListener));
		}

		sheetAdapter = new TextItemAdapter(contactInfoItems);
	}

	private void initViews()
	{
		setTitleRes(R.string.contact_head_image_title);

    	// Only admins get the change button; everyone else can only view the image.
    	if (AppManager.getInstance().getWatchManagerModel().getCurrentWatch().isAdmin())
		{
			TextView editButtonView = findViewById(R.id.activity_title_btn_right);
			editButtonView.setVisibility(View.VISIBLE);
			editButtonView.setText(R.string.contact_head_image_change);
			editButtonView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// The dialog is built on the first tap and reused afterwards.
					// sheetRecyclerView is assigned further down in initViews, but that runs
					// before any tap can happen.
					if (bottomSheetDialog == null)
					{
						bottomSheetDialog = new BottomSheetDialog(ContactHeadImageActivity.this);
						bottomSheetDialog.setContentView(sheetRecyclerView);

						// After setContentView the RecyclerView's parent is the sheet container;
						// resetting it to collapsed on each dismiss means the next show starts
						// from the collapsed state.
						final BottomSheetBehavior behavior = BottomSheetBehavior.from((View) sheetRecyclerView.getParent());
						bottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
						{
							@Override
							public void onDismiss(DialogInterface dialog)
							{
								behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
							}
						});
					}

					bottomSheetDialog.show();
				}
			});
		}

		sheetRecyclerView = new RecyclerView(this);
		sheetRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		sheetRecyclerView.addItemDecoration(new DividerItemDecoration(this, 1, false));
		sheetRecyclerView.setHasFixedSize(true);
		sheetRecyclerView.setAdapter(sheetAdapter);

		headImageView = findViewById(R.id.iv_head_image);
        // SOURCE caches the original downloaded image on disk; the placeholder shows until loading
        // finishes.
        Glide.with(this).load(headImageUrl).diskCacheStrategy(DiskCacheStrategy.SOURCE).placeholder(R.drawable.head_image_placeholder).into(headImageView);
    }

    private View.OnClickListener takePhotoListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The rows are only reachable through the sheet, so the dialog exists whenever this
            // runs.
            if (bottomSheetDialog != null)
            {
            	takePhoto();
            	bottomSheetDialog.dismiss();
			}
        }
    };

    private View.OnClickListener pickPhotoListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (bottomSheetDialog != null)
            {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
				// The picked image's URI comes back in the result for code 16.
				startActivityForResult(intent, 16);
				bottomSheetDialog.dismiss();
			}
        }
    };

    private View.OnClickListener cancelListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (bottomSheetDialog != null)
            {
                bottomSheetDialog.dismiss();
			}
        }
    };

    private void takePhoto()
    {
        // From API 23 the camera permission must be granted at run time; on older versions it is
        // granted at install, so the camera opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (ContextCompat.checkSelfPermission(ContactHeadImageActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
			{
                launchCamera();
            }
            else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
			{
				new CommonDialog.AlertDialogBuilder(ContactHeadImageActivity.this).setTitle(R.string.dialog_title_notice)
						.setMessage(R.string.camera_permission_rationale).setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
                    {
                        requestCameraPermission();
                        dialog.dismiss();
                    }
                }).show();
            }
            else
            {
            	requestCameraPermission();
            }
        }
        else
        {
            launchCamera();
        }
    }

    private void launchCamera()
    {
        // Kept in a field so onActivityResult can find the photo. It is null when the Temp
        // directory can't be created, and in that case createPhotoFile has already shown an error.
        cameraPhotoFile = createPhotoFile();
        if(cameraPhotoFile == null)
            return;

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT the camera writes the full-size photo to this URI instead of returning
		// a thumbnail in the result intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, com.obsalin.watch2.Iflytek.Model.Shared.FileUriHelper.getUriForFile(this, cameraPhotoFile));
		startActivityForResult(intent, 15);
    }

	public void requestCameraPermission()
	{
		// 207 is matched in onRequestPermissionsResult.
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 207);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case 207:
				// grantResults can be empty when the request is interrupted. On denial the confirm
				// dialog's two buttons only log, so the user stays on this screen.
				if(grantResults.length>0 && grantResults[0]== PackageManager.PERMISSION_GRANTED)
				{
					launchCamera();
				}
				else
				{
					ConfirmDialogHelper.showConfirm(this, this.getResources().getString(R.string.camera_permission_denied), new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Log.d("test", "!permissionAllGranted  return");
						}
					}, new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Log.d("test", "!permissionAllGranted  return");
						}
					});
				}
				break;

		}
	}

    private File createPhotoFile()
    {
		// Both the camera photo and the crop output go into this Temp directory, which is created
		// with mkdirs if it is missing.
		File dir = AppManager.getInstance().getSharedModel().getDirectory(this, "Temp");
		if(!dir.exists())
        {
            if(!dir.mkdirs())
            {
                ErrorDialogHelper.showError(this, R.string.storage_unavailable);
                return null;
            }
        }

        return new File(dir, createPhotoFileName());
    }

    private String createPhotoFileName()
    {
        Date date = new Date(System.currentTimeMillis());
        // The quoted IMG is literal text. A call at 14:05:09 gives a name ending in _140509.png;
        // because the names only go down to the second, two calls within the same second return
        // the same path.
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss", Locale.getDefault());
        return dateFormat.format(date) + ".png";
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled or failed results are ignored, so the head image stays unchanged.
		if(resultCode == RESULT_OK)
		{
            switch (requestCode)
            {
            	case 15:
                    {
						String imagePath = cameraPhotoFile.getPath();

						// Decoding returns null if the file can't be read as an image, and then
						// nothing further happens.
						Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                        if (bitmap != null)
                        {
							int rotation = getExifRotation(imagePath);
							// Only these three angles cause a rewrite. For example,
							// ORIENTATION_ROTATE_90 gives 90, and postRotate(90) turns a 4000x3000
							// bitmap into 3000x4000; a result of 0 crops the file as it is.
							if (rotation == 90 || rotation == 180 || rotation == 270)
							{
								Matrix matrix = new Matrix();
								matrix.postRotate(rotation);

								final Bitmap rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
										bitmap.getHeight(), matrix, true);

								loadingDialog = LoadingDialogHelper.showLoading(ContactHeadImageActivity.this,
										loadingDialog);

								// save the rotated photo back to its file off the UI thread
								new Thread()
								{
									@Override
									public void run()
									{
										boolean saved = false;
										try
										{
											// Overwrites the original photo with the upright
											// pixels so that the crop activity sees the image the
											// right way up. PNG is lossless, so the quality value
											// of 100 has no effect.
											FileOutputStream fos = new FileOutputStream(imagePath);
											try
											{
												saved = rotateBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
												fos.flush();
											}
											finally
											{
												fos.close();
											}
										}
										catch (Exception e)
										{
											saved = false;
											e.printStackTrace();
										}
										// Copies the result into a final local so the UI-thread
										// Runnable can read it.
										final boolean rotatedSaved = saved;

										runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												LoadingDialogHelper.dismissLoading(loadingDialog);
												// Crops only after a successful save; on failure the
												// loading dialog closes and the flow stops.
												if (rotatedSaved)
													cropImage(com.obsalin.watch2.Iflytek.Model.Shared.FileUriHelper
															.getUriForFile(ContactHeadImageActivity.this, cameraPhotoFile), 640);
											}
										});
									}
								}.start();
							} else {
								cropImage(com.obsalin.watch2.Iflytek.Model.Shared.FileUriHelper
										.getUriForFile(this, cameraPhotoFile), 640);
							}
                        }
                    }
                    break;
                case 16:
                    // The album app returns the chosen image as a content URI in the result
                    // intent.
                    cropImage(data.getData(), 640);
                    break;
                case 17:
					if (cropOutputFile != null)
					{
						Bitmap bitmap = BitmapFactory.decodeFile(cropOutputFile.getPath());
						ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

						if (bitmap != null)
						{
							// Re-encodes the square PNG crop as JPEG at quality 60 to shrink the
							// upload.
							bitmap.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);
							uploadHeadImage(byteArrayOutputStream.toByteArray());
						}
					}
                    break;
                default:
                    break;
            }
		}
	}

	/**
	 * Maps the EXIF orientation tag to clockwise degrees. Any other value, including mirrored
	 * orientations, a missing tag or an IOException while reading, gives 0.
	 */
	public static int getExifRotation(String filepath)
	{
		int rotation = 0;
		try
		{
			ExifInterface exif = new ExifInterface(filepath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation)
			{
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotation = 270;
					break;

			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return rotation;
	}

	private void cropImage(Uri src, int outputSize)
	{
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(src, "image/*");

		//发送裁剪信号
		intent.putExtra("crop", "true");

		//X方向上的比例
		intent.putExtra("aspectX", 1);

		//Y方向上的比例
		intent.putExtra("aspectY", 1);

		//输出尺寸
		intent.putExtra("outputX", outputSize);
		intent.putExtra("outputY", outputSize);

		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		// The crop activity receives the format name as a string, which here is the enum
		// constant's name.
		intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
		//关闭脸部检测
		intent.putExtra("noFaceDetection", true);

		// With return-data false the crop writes its result to the output URI instead of putting a
		// bitmap in the result intent.
		intent.putExtra("return-data", false);

		//截完图后，把图片存入output下指定的路径
		cropOutputFile = createPhotoFile();
		// Without an output file there is nowhere to write the crop, so the crop is not started.
		if (cropOutputFile == null)
			return;
		intent.putExtra("output", Uri.fromFile(cropOutputFile));

		com.obsalin.watch2.Iflytek.Model.Shared.FileUriHelper.applyUriPermission(intent, false);

		startActivityForResult(intent, 17);
	}

    /**
     * The added step's execute reads the request state each time it runs. It shows loading while
     * the request is in the Getting state, and once the request is done it dismisses loading and
     * handles the result code.
     */
    private void uploadHeadImage(final byte[] imageData)
    {
        TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep()
        {
            @Override
            public void execute()
            {
                if (request.state == OurRequest.ResRequestState.Getting)
                {
                    loadingDialog = LoadingDialogHelper.showLoading(ContactHeadImageActivity.this, loadingDialog);
                }
                else if(request.isDone())
                {
                    LoadingDialogHelper.dismissLoading(loadingDialog);

                    // 10000: success
                    if (request.resultCode == 10000)
                    {
                        // On success the server's new URL is read from the request extras under
                        // "url".
                        headImageUrl = request.extras.get("url").toString();

                        Glide.with(ContactHeadImageActivity.this).load(headImageUrl).asBitmap().
                        		diskCacheStrategy(DiskCacheStrategy.SOURCE).
                        		placeholder(R.drawable.head_image_placeholder).
                        		into(headImageView);
                        
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_KEY_CONTACT_HEAD_IMAGE_URL", headImageUrl);
                        // Lets the caller receive the new URL when this activity finishes. The
                        // result is only set on success, so a failed upload leaves no result.
                        setResult(RESULT_OK, intent);
                    }
                    else
                    {
                        ErrorDialogHelper.showErrorWithCode(ContactHeadImageActivity.this, R.string.head_image_save_failed, request.resultCode);
                    }
                }
            }
        });

		// Starts the upload with the JPEG bytes; the step added above reports its progress.
		AppManager.getInstance().getUserModel().uploadAvatar(request,imageData);
    }
}
