/*
 * Shows a camera preview on a SurfaceView, hands decoding to a CaptureActivityHandler, and acts on
 * each decoded text: text that looks like a URL gets a rejection dialog, and anything else is
 * checked on the server as a bind code. The camera can only open once the preview surface exists,
 * so hasSurface records whether the surface is alive, and initCamera runs from onResume or from
 * surfaceCreated, whichever comes later. onPause stops and drops the handler and closes the
 * camera, so each resume opens the camera again and builds a new handler. The server's result code
 * decides which bind page opens.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.CustomView.ViewfinderView;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.UI.WatchManager.Camera.CameraManager;
import com.obsalin.watch2.Iflytek.UI.WatchManager.Decode.CaptureActivityHandler;

import java.io.IOException;
import java.util.Vector;

/**
 * Scans the QR code of a watch to bind it.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback {

	/**
	 * Created in initCamera only after the camera has opened, and set back to null in onPause;
	 * getCaptureHandler hands out this field, so callers see null while paused or after a failed
	 * open.
	 */
	private CaptureActivityHandler captureHandler;
	private ViewfinderView viewfinderView;
	/**
	 * True from surfaceCreated until surfaceDestroyed; onResume reads it to decide between opening
	 * the camera now and waiting for surfaceCreated.
	 */
	private boolean hasSurface;
	/**
	 * In this class, this field and characterSet are only ever assigned null, so the handler is
	 * always built with null for both.
	 */
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private TextView statusView;
	/**
	 * Kept between calls because LoadingDialogHelper.showLoading is given the previous dialog and
	 * its return value is stored back here.
	 */
	private LoadingDialog loadingDialog;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_capture);
		setTitleRes(R.string.capture_title);
		// The right-hand toolbar text offers manual entry of a bind code as an alternative to
		// scanning.
		TextView wagCode = findViewById(R.id.tv_right);
		wagCode.setText(R.string.capture_enter_bind_code);
		wagCode.setVisibility(View.VISIBLE);
		wagCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(CaptureActivity.this, WatchBindCodeActivity.class);
				startActivity(intent);
			}
		});
		viewfinderView = findViewById(R.id.viewfinder_view);
		hasSurface = false;
		statusView = findViewById(R.id.status_view);
		// The listener runs on every layout pass, so the margin is recomputed whenever the layout
		// changes.
		statusView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Point displaySize = new Point();
				getWindowManager().getDefaultDisplay().getSize(displaySize);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)statusView.getLayoutParams();
				// Worked example with a display height of 1920, toolbar 150, frame 600, status
				// margin 40 and offset 20: 960 - 150 + 300 + 40 - 20 = 1130 pixels.
				int topMargin =  displaySize.y / 2 - getResources().getDimensionPixelOffset(R.dimen.capture_toolbar_height) + getResources().getDimensionPixelOffset(R.dimen.capture_frame_size) /2 + getResources().getDimensionPixelOffset(R.dimen.capture_status_margin_top) - getResources().getDimensionPixelOffset(R.dimen.capture_status_offset);
				// Setting the same margin again would ask for another layout pass, and so on without end.
				if (layoutParams.topMargin != topMargin) {
					layoutParams.topMargin = topMargin;
					statusView.setLayoutParams(layoutParams);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		if (hasSurface) {
			// The activity was paused but not stopped, so the surface still
			// exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
			// Push buffers were required for a camera preview surface on old Android versions;
			// newer versions ignore this setting.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		}
		decodeFormats = null;
		characterSet = null;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The handler is stopped and cleared before the camera closes, so the next initCamera
		// builds a fresh handler for the reopened camera.
		if (captureHandler != null) {
			captureHandler.quit();
			captureHandler = null;
		}
		CameraManager.get(this).close();
	}

	/**
	 * If open throws an IOException or a RuntimeException, the method returns before creating the
	 * handler, so nothing is decoded and no message is shown.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.get(this).open(surfaceHolder);
		} catch (IOException ioe) {
			return;
		} catch (RuntimeException e) {
			return;
		}
		// The null check keeps a second handler from being created if initCamera runs twice
		// without an onPause in between.
		if (captureHandler == null) {
			captureHandler = new CaptureActivityHandler(this, decodeFormats,
					characterSet);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The guard keeps a repeated surfaceCreated from opening the camera a second time.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the flag is reset here; closing the camera is left to onPause.
		hasSurface = false;
	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getCaptureHandler() {
		return captureHandler;
	}

	public void drawViewfinder() {
		viewfinderView.refresh();
	}

	/**
	 * Handles a decoded code: a URL is rejected with a dialog, anything else
	 * is checked as a bind code.
	 * 
	 * @param rawResult
	 *            The contents of the barcode.
	 */
	public void handleDecodeResult(Result rawResult, Bitmap barcode) {
		String result = rawResult.getText();
		if(result.matches("[a-zA-z]+://[^\\s]*"))
		{
			//URL,弹个对话框
			new CommonDialog.AlertDialogBuilder(this)
					.setTitle(R.string.dialog_title_notice)
					.setMessage(R.string.capture_not_bind_code)
					.setPositiveButton(R.string.action_ok,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							// Pressing OK dismisses the dialog and also closes the scanner.
							CaptureActivity.this.finish();
						}
					}).show();
		}else
		{
			bindWithCode(result);
		}
	}

	/**
	 * Checks the scanned bind code and opens the bind page with the watch
	 * phone or the admin phone, depending on the result.
	 */
	private void bindWithCode(final String code) {
		final TokenRequest tokenRequest = new TokenRequest();
		// The step branches on the request state each time it runs: while Getting it shows the
		// loading dialog, and once the request is done it dismisses that dialog and acts on
		// resultCode.
		tokenRequest.steps.add(new RequestStep(){
			@Override
			public void execute() {
				if (tokenRequest.state == OurRequest.ResRequestState.Getting){
					loadingDialog = LoadingDialogHelper.showLoading(CaptureActivity.this,loadingDialog);
				}else if (tokenRequest.isDone()){
					LoadingDialogHelper.dismissLoading(loadingDialog);

					// Result code 31800 opens the bind page with type 0 and the watch phone from
					// the "watchphone" extra. Code 31802 opens it with type 1 and the admin phone
					// from "adminphone". Any other code shows a server error dialog whose button
					// finishes this activity.
					if(tokenRequest.resultCode == 31800){
						String phoneNum = (String) tokenRequest.extras.get("watchphone");
						Intent intent = new Intent(CaptureActivity.this,WatchBindActivity.class);
						intent.putExtra("INTENT_KEY_BIND_CODE",code);
						intent.putExtra("INTENT_KEY_WATCH_PHONE",phoneNum);
						intent.putExtra("INTENT_KEY_BIND_TYPE",0);
						startActivity(intent);
					} else if (tokenRequest.resultCode == 31802) {
						String phoneNum = (String) tokenRequest.extras.get("adminphone");
						Intent intent = new Intent(CaptureActivity.this,WatchBindActivity.class);
						intent.putExtra("INTENT_KEY_BIND_CODE",code);
						intent.putExtra("INTENT_KEY_BIND_TYPE",1);
						intent.putExtra("INTENT_KEY_ADMIN_PHONE",phoneNum);
						startActivity(intent);
					}else {
						ErrorDialogHelper.showServerError(CaptureActivity.this, R.string.bind_failed_title, tokenRequest.resultCode,- 1, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
					}
				}
			}
		});
		// The request is handed to the watch manager model; the step above reacts as its state
		// changes.
		AppManager.getInstance().getWatchManagerModel().checkWatch(tokenRequest, code);
	}
}
