/*
 * Shows one watch's remote-camera photos or its album as a four-column grid, and lets the user
 * refresh, page, select, delete, save, trigger a remote shot and control album sync. onCreate
 * picks the watch and category, shows the locally stored first page at once, then asks the server
 * for newer items. Every server call goes through a TokenRequest whose single RequestStep reacts
 * to two phases: the Getting state and the done state. All results pass through mergeResources
 * into the id-unique, newest-first resources list that the adapter shows. Handler runnables keep
 * an 8-second album refresh and, for the album, a 30-second sync-status poll running until
 * onDestroy sets destroyed and removes them.
 */
package com.obsalin.watch2.Iflytek.UI.Album;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Model.Contacts.ContactsInfo;
import com.obsalin.watch2.Iflytek.Model.Remote.RemoteOperationInfo;
import com.obsalin.watch2.Iflytek.Model.Remote.RemoteResInfo;
import com.obsalin.watch2.Iflytek.Model.Remote.RemoteResSyncStatusInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.CustomView.LoadMoreRecyclerView;
import com.obsalin.watch2.Iflytek.UI.Shared.BottomListDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.TextItemAdapter;
import com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus.WatchSyncActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import rx.Subscription;
import rx.functions.Action1;

public class AlbumDetailActivity extends BaseActivity {
	
	/**
	 * Read once from the intent. It selects the camera or the album behaviour in onCreate,
	 * initViews, setEditMode and requestResources, and it is passed back out to the preview
	 * screen.
	 */
	private RemoteResInfo.RemoteResCategory category;
	private WatchInfo watchInfo;
	/**
	 * Holds each id at most once, because mergeResources skips ids already present. It is kept
	 * sorted newest-first by createTimeComparator, so its last element is the oldest item, which
	 * onLoadMore uses as the paging anchor.
	 */
	private ArrayList<RemoteResInfo> resources = new ArrayList<>();
	
	private LoadingDialog loadingDialog;
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Counts the requests started with isShowLoadingUI that are still in flight. It goes up in the
	 * Getting phase and down once the request is done. The spinner shows while it is above zero or
	 * while syncing is true.
	 */
	private int loadingCount = 0;
	/**
	 * Set only by refreshSyncStatus, and only when the upload status is 4. It keeps the spinner
	 * running even when no list request is in flight.
	 */
	private boolean syncing = false;
	/**
	 * Request steps can finish after the activity is gone. Without this flag they would re-post
	 * the refresh or poll runnables after onDestroy had already removed them.
	 */
	private boolean destroyed = false;
	
	private TextView headerText;
	private TextView statusText;
	private TextView primaryLabel;
	private TextView secondaryLabel;
	
	private LinearLayout statusBar;
	private LinearLayout editBar;
	private LinearLayout saveButton;
	private LinearLayout deleteButton;
	private LinearLayout emptyView;
	
	/**
	 * A copy of the sync status seen on the previous refresh. refreshSyncStatus compares against
	 * it to react once when the status leaves 4. It is set to null while a sync command request is
	 * still pending.
	 */
	private RemoteResSyncStatusInfo lastSyncStatus;
	
	private ImageView leftTabIcon;
	private ImageView rightTabIcon;
	private ImageView loadingIndicator;
	private ImageView backButton;
	private ImageView moreButton;
	
	private TextView editToggleText;
	private TextView selectAllText;
	
	private Button remoteShootButton;
	private AnimationDrawable loadingAnimation;
	
	private SwipeRefreshLayout refreshLayout;
	private AlbumAdapter photoAdapter;
	private LoadMoreRecyclerView photoList;
	
	/**
	 * Created the first time the remote-shoot button needs it, then reused by the three sheet item
	 * listeners.
	 */
	private BottomSheetDialog sheetDialog;
	
	private Space bottomSpace;
	
	/**
	 * Sorts in descending create time, newest first. For example, items stamped 2000 and 1000 come
	 * out as 2000 then 1000, and equal stamps return 0 so their order is left to the sort.
	 */
	private Comparator<RemoteResInfo> createTimeComparator = new Comparator<RemoteResInfo>() {
		
		@Override
		public int compare(RemoteResInfo resource1, RemoteResInfo resource2) {
			if (resource1.getCreateTime().getTime() > resource2.getCreateTime().getTime()) {
				return -1;
			} else if (resource1.getCreateTime().getTime() < resource2.getCreateTime().getTime()) {
				return 1;
			} else {
				return 0;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_detail);
		// The same extra key is used when opening PhotoPreviewActivity, so the preview receives
		// the category in the same form.
		category = (RemoteResInfo.RemoteResCategory) getIntent().getSerializableExtra("INTENT_KEY_REMOTE_RES_CATEGORY");
		watchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatch();
		
		initViews();
		// This has to run after initViews, because it touches the views and photoAdapter created
		// there.
		setEditMode(false);
		
		if (category == RemoteResInfo.RemoteResCategory.REMOTE_CAMERA) {
			refreshShootButton();
			
			// Only notice type 1 is cleared for the camera. The album branch clears types 2 and 4,
			// and requestResources clears the same types again whenever newer items arrive.
			AppManager.getInstance().getRemoteModel().clearNotice(watchInfo.getId(), 1);
			
			Subscription subscription;
			
			// Fires on every camera operation change. The button label is refreshed first, then a
			// dialog is chosen from the operation's state. A successful state reloads the album so
			// the new photo appears.
			subscription = AppManager.getInstance().getRemoteModel().cameraOperationSubject.subscribe(new Action1<Integer>() {
				
				@Override
				public void call(Integer watchId) {
					refreshShootButton();
					
					RemoteOperationInfo operationInfo = AppManager.getInstance().getRemoteModel().getRemoteOperation(watchInfo.getId(), RemoteOperationInfo.RemoteOperationType.REMOTE_OPERATION_TYPE_CAMERA);
					RemoteOperationInfo.RemoteOperationState requestState = operationInfo.getState();
					switch (requestState) {
						case REMOTE_OPERATION_STATE_REQUEST_SHOOT_FAIL:
							// Fail code 10023 is split further by its extra code. Extra code 10001
							// gets its own fixed message, other extra codes go to
							// showErrorCodeWithAction, and any other fail code goes to the plain
							// showErrorCode.
							if (operationInfo.getRequestShootFailCode() == 10023) {
								if (operationInfo.getExtraCode() == 10001) {
									new CommonDialog.AlertDialogBuilder(AlbumDetailActivity.this)
											.setTitle(R.string.hint)
											.setMessage(R.string.dialog_message_remote_shoot_extra_code_10023_1)
											.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											})
											.show();
								} else {
									ErrorDialogHelper.showErrorCodeWithAction(AlbumDetailActivity.this, R.string.hint, operationInfo.getRequestShootFailCode(), operationInfo.getExtraCode());
								}
							} else {
								ErrorDialogHelper.showErrorCode(AlbumDetailActivity.this, R.string.hint, operationInfo.getRequestShootFailCode());
							}
							break;
						case REMOTE_OPERATION_STATE_FAIL:
							new CommonDialog.AlertDialogBuilder(AlbumDetailActivity.this)
									.setTitle(R.string.hint)
									.setMessage(R.string.dialog_message_remote_shoot_fail)
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									})
									.show();
							break;
						case REMOTE_OPERATION_STATE_TIMEOUT:
							new CommonDialog.AlertDialogBuilder(AlbumDetailActivity.this)
									.setTitle(R.string.hint)
									.setMessage(R.string.dialog_message_remote_shoot_timeout)
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									})
									.show();
							break;
						case REMOTE_OPERATION_STATE_SUCCESS:
							loadAlbum(false, false);
							break;
						default:
							break;
					}
				}
			});
			// Every subscription is registered under this activity's toString() key, so the single
			// clear call in onDestroy can drop them all together.
			SubscriptionManager.add(toString(), subscription);
		} else {
			// Only an admin of the watch sees the delete action. The bottom spacer is shown or
			// hidden together with it.
			if (watchInfo.isAdmin()) {
				deleteButton.setVisibility(View.VISIBLE);
				bottomSpace.setVisibility(View.VISIBLE);
			} else {
				deleteButton.setVisibility(View.GONE);
				bottomSpace.setVisibility(View.GONE);
			}
			
			// Draws the status bar and the spinner from the cached sync state before the first
			// poll reply arrives.
			refreshSyncStatus();
			
			AppManager.getInstance().getRemoteModel().clearNotice(watchInfo.getId(), 2);
			AppManager.getInstance().getRemoteModel().clearNotice(watchInfo.getId(), 4);
			
			Subscription subscription;
			
			// Changes to the resource list and refresh notices both trigger a silent reload: no
			// spinner, no error dialog and no extra 8-second timer.
			subscription = AppManager.getInstance().getRemoteModel().resChangedSubject.subscribe(new Action1<Integer>() {
				
				@Override
				public void call(Integer watchId) {
					loadAlbum(false, false);
				}
			});
			SubscriptionManager.add(toString(), subscription);
			
			subscription = AppManager.getInstance().getRemoteModel().resRefreshSubject.subscribe(new Action1<Integer>() {
				
				@Override
				public void call(Integer watchId) {
					loadAlbum(false, false);
				}
			});
			SubscriptionManager.add(toString(), subscription);
			
			subscription = AppManager.getInstance().getRemoteModel().syncStatusSubject.subscribe(new Action1<Integer>() {
				
				@Override
				public void call(Integer watchId) {
					refreshSyncStatus();
				}
			});
			SubscriptionManager.add(toString(), subscription);
			
			// Reacts to a sync command request. The status text is redrawn first, and the code
			// below only acts once the stored request reports that it is done.
			subscription = AppManager.getInstance().getRemoteModel().syncCommandSubject.subscribe(new Action1<Integer>() {
				
				@Override
				public void call(Integer watchId) {
					refreshSyncStatus();
					
					TokenRequest request = AppManager.getInstance().getRemoteModel().getSyncCommandRequest(watchInfo.getId());
					if (request != null && request.isDone() == true) {
						if (request.resultCode == 10000) {
							// Only operate_type "3" shows a success message. The pending hide is
							// removed first so an earlier timer cannot hide this message before
							// its own 3 seconds run out.
							if (Objects.equals(request.params.get("operate_type"), String.valueOf(3))) {
								handler.removeCallbacks(hideStatusRunnable);
								
								statusBar.setVisibility(View.VISIBLE);
								statusText.setText(R.string.hint_send_sync_command_success);
								
								handler.postDelayed(hideStatusRunnable, 3000);
							}
						} else if (request.resultCode == 10022) {
							// For result code 10022 the reply body is parsed, and the not-online
							// dialog is suppressed only when device_flow equals 4.
							JSONObject js = JSONObject.parseObject(request.responseBody);
							int deviceFlow = js.getIntValue("device_flow");
							if (deviceFlow != 4) {
								new CommonDialog.AlertDialogBuilder(AlbumDetailActivity.this)
										.setTitle(R.string.hint)
										.setMessage(R.string.dialog_message_sync_command_not_online)
										.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										})
										.show();
							}
						} else if (request.resultCode == 10023) {
							// device_confirm_result 10015 carries a nested JSON string. extra_desc
							// is read from it as a byte count for the not-enough-space dialog, and
							// the Upload button then sends sync command 2.
							JSONObject js = JSONObject.parseObject(request.responseBody);
							int resultCode = js.getIntValue("device_confirm_result");
							if (resultCode == 10015) {
								js = JSONObject.parseObject(js.getString("device_confirm_result_desc"));
								long dataSize = js.getLongValue("extra_desc");
								
								new CommonDialog.AlertDialogBuilder(AlbumDetailActivity.this)
										.setTitle(R.string.hint)
										.setMessageText(getString(R.string.dialog_message_sync_command_not_enough_space, RemoteResInfo.getDataSize(dataSize)))
										.setPositiveButton(R.string.upload, new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												AppManager.getInstance().getRemoteModel().sendSyncCommand(watchInfo.getId(), 2);
											}
										})
										.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										})
										.show();
							} else if (resultCode == 10014) {
								Toast.makeText(AlbumDetailActivity.this, R.string.error_upload_task_not_high, Toast.LENGTH_SHORT).show();
							} else {
								ErrorDialogHelper.showErrorCodeWithAction(AlbumDetailActivity.this, R.string.hint, request.resultCode, resultCode);
							}
						} else {
							ErrorDialogHelper.showErrorCode(AlbumDetailActivity.this, R.string.hint, request.resultCode);
						}
					}
				}
			});
			SubscriptionManager.add(toString(), subscription);
			
			// Starts the 30-second sync-status polling loop. The loop exists only for the album
			// category.
			schedulePoll(true);
		}
		
		// Shows up to 32 locally stored items straight away, starting from -2L, the same start id
		// onLoadMore uses when the list is empty. The server reply arrives later through
		// loadAlbum.
		mergeResources(AppManager.getInstance().getRemoteModel().getLocalResList(watchInfo.getId(), category, -2L, 32));
		if (resources.size() > 0) {
			photoList.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			
			// A full page suggests there may be more, so load-more is enabled. For example, 32
			// cached items turn it on and 10 cached items leave it off.
			if (resources.size() >= 32) {
				photoList.setIsShowLoadMoreHint(true);
				photoList.setAutoLoadMoreEnable(true);
			} else {
				photoList.setIsShowLoadMoreHint(false);
				photoList.setAutoLoadMoreEnable(false);
			}
		} else {
			photoList.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
		// Passing true for both arguments shows the spinner and starts the 8-second refresh chain
		// through refreshRunnable.
		loadAlbum(true, true);
		
		// Both calls use a fresh TokenRequest with no steps, so their results are not observed
		// here. The remote-shoot button later reads the contacts through loadCachedContacts.
		AppManager.getInstance().getSharedModel().requestWatchAdminInfo(new TokenRequest());
		AppManager.getInstance().getContactsModel().fetchContacts(new TokenRequest());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set before the callbacks are removed, so a request step that completes afterwards will
		// not post them again.
		destroyed = true;
		SubscriptionManager.clear(toString());
		handler.removeCallbacks(refreshRunnable);
		handler.removeCallbacks(pollRunnable);
	}
	
	/**
	 * Shared by the edit text and the "more" menu's edit item, and restored whenever
	 * setEditMode(false) runs.
	 */
	private View.OnClickListener enterEditListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			AlbumDetailActivity.this.setEditMode(true);
		}
	};
	
	private View.OnClickListener exitEditListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			setEditMode(false);
		}
	};
	
	/**
	 * This listener and deselectAllListener replace each other on the same view, so one text view
	 * toggles between selecting and clearing all items.
	 */
	private View.OnClickListener selectAllListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			photoAdapter.selectAll(true);
			selectAllText.setText(R.string.deselect_all);
			selectAllText.setOnClickListener(deselectAllListener);
		}
	};
	
	private View.OnClickListener deselectAllListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			photoAdapter.selectAll(false);
			selectAllText.setText(R.string.select_all);
			selectAllText.setOnClickListener(selectAllListener);
		}
	};
	
	/**
	 * In edit mode, back, more and the shoot button are hidden and the edit text becomes Cancel.
	 * Outside edit mode, the camera shows the edit text and the shoot button, while the album
	 * hides the edit text and reaches edit through the more menu.
	 */
	private void setEditMode(boolean enable) {
		if (enable == true) {
			backButton.setVisibility(View.GONE);
			
			editToggleText.setVisibility(View.VISIBLE);
			editToggleText.setText(R.string.cancel);
			editToggleText.setOnClickListener(exitEditListener);
			
			selectAllText.setVisibility(View.VISIBLE);
			selectAllText.setText(R.string.select_all);
			selectAllText.setOnClickListener(selectAllListener);
			
			moreButton.setVisibility(View.GONE);
			
			editBar.setVisibility(View.VISIBLE);
			
			remoteShootButton.setVisibility(View.GONE);
			
			photoAdapter.setEditMode(true);
		} else {
			backButton.setVisibility(View.VISIBLE);
			
			selectAllText.setVisibility(View.GONE);
			
			editToggleText.setText(R.string.edit);
			editToggleText.setOnClickListener(enterEditListener);
			
			editBar.setVisibility(View.GONE);
			
			if (category == RemoteResInfo.RemoteResCategory.REMOTE_CAMERA) {
				editToggleText.setVisibility(View.VISIBLE);
				moreButton.setVisibility(View.GONE);
				
				remoteShootButton.setVisibility(View.VISIBLE);
			} else {
				editToggleText.setVisibility(View.GONE);
				moreButton.setVisibility(View.VISIBLE);
				
				remoteShootButton.setVisibility(View.GONE);
			}
			
			photoAdapter.setEditMode(false);
		}
	}
	
	/**
	 * The button is disabled at 0.4 alpha while the camera operation is GETTING or WAITING. Every
	 * other state re-enables it at full opacity.
	 */
	private void refreshShootButton() {
		RemoteOperationInfo photoOperationInfo = AppManager.getInstance().getRemoteModel().getRemoteOperation(watchInfo.getId(), RemoteOperationInfo.RemoteOperationType.REMOTE_OPERATION_TYPE_CAMERA);
		RemoteOperationInfo.RemoteOperationState requestState = photoOperationInfo.getState();
		if (requestState == RemoteOperationInfo.RemoteOperationState.REMOTE_OPERATION_STATE_GETTING) {
			remoteShootButton.setText(getString(R.string.sending_remote_shoot_command));
			remoteShootButton.setAlpha(0.4f);
			remoteShootButton.setEnabled(false);
		} else if (requestState == RemoteOperationInfo.RemoteOperationState.REMOTE_OPERATION_STATE_WAITING) {
			remoteShootButton.setText(getString(R.string.getting_remote_shoot_result));
			remoteShootButton.setAlpha(0.4f);
			remoteShootButton.setEnabled(false);
		} else {
			remoteShootButton.setText(getString(R.string.remote_shoot));
			remoteShootButton.setAlpha(1.0f);
			remoteShootButton.setEnabled(true);
		}
	}
	
	private void initViews() {
		selectAllText = findViewById(R.id.tv_select_all);
		editToggleText = findViewById(R.id.tv_edit);
		backButton = findViewById(R.id.iv_back);
		refreshLayout = findViewById(R.id.srl_photos);
		editBar = findViewById(R.id.ll_edit_bar);
		statusBar = findViewById(R.id.ll_status_bar);
		emptyView = findViewById(R.id.ll_empty_view);
		
		remoteShootButton = findViewById(R.id.btn_remote_shoot);
		
		photoList = findViewById(R.id.rv_photos);
		
		leftTabIcon = findViewById(R.id.iv_left_tab);
		rightTabIcon = findViewById(R.id.iv_right_tab);
		moreButton = findViewById(R.id.iv_more);
		loadingIndicator = findViewById(R.id.iv_loading);
		// Casts the ImageView's drawable, so the iv_loading layout must give it an
		// AnimationDrawable.
		loadingAnimation = (AnimationDrawable) loadingIndicator.getDrawable();
		
		primaryLabel = findViewById(R.id.tv_primary);
		secondaryLabel = findViewById(R.id.tv_secondary);
		headerText = findViewById(R.id.tv_header);
		statusText = findViewById(R.id.tv_status);
		
		saveButton = findViewById(R.id.ll_save_to_local);
		deleteButton = findViewById(R.id.ll_delete);
		
		bottomSpace = findViewById(R.id.space_bottom);
		
		if (category == RemoteResInfo.RemoteResCategory.REMOTE_CAMERA) {
			headerText.setText(R.string.remote_camera);
		} else {
			headerText.setText(R.string.watch_album);
		}
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkStoragePermissionAndSave();
			}
		});
		
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The selected ids are copied before the dialog opens, so the delete confirmed
				// later uses the ids chosen when the button was pressed. An empty selection opens
				// no dialog.
				final ArrayList<Long> selected = new ArrayList<Long>(photoAdapter.getSelectedIds());
				if (selected.size() <= 0) {
					return;
				}
				
				// The message is filled with the number of selected items, for example 3.
				String message = String.format(getString(R.string.dialog_message_delete_photos), selected.size());
				
				new CommonDialog.AlertDialogBuilder(AlbumDetailActivity.this)
						.setTitle(R.string.hint)
						.setMessageText(message)
						.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteResources(selected);
								
								dialog.dismiss();
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();
			}
		});
		
		// The first sheet item requests a shot with argument 0, the second with argument 1, and
		// the third only dismisses the sheet.
		ArrayList<TextItemAdapter.ItemData> sheetDatas = new ArrayList<>();
		sheetDatas.add(new TextItemAdapter.ItemData(getResources().getColor(R.color.colorAccent), getString(R.string.select_watch), sheetFirstItemListener));
		sheetDatas.add(new TextItemAdapter.ItemData(getResources().getColor(R.color.colorAccent), getString(R.string.shot_by_user), sheetSecondItemListener));
		sheetDatas.add(new TextItemAdapter.ItemData(getResources().getColor(R.color.colorTextGray), getString(R.string.cancel), sheetCancelListener));
		
		// The list view is built once here and captured by the click listener, which places it
		// into the lazily created BottomSheetDialog.
		final RecyclerView sheetList = new RecyclerView(this);
		sheetList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		sheetList.addItemDecoration(new DividerItemDecoration(this, 1, false));
		sheetList.setHasFixedSize(true);
		TextItemAdapter sheetAdapter = new TextItemAdapter(sheetDatas);
		sheetList.setAdapter(sheetAdapter);
		
		remoteShootButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Looks for the first contact of type 1 whose user id matches the signed-in user,
				// and takes its remote-shoot authority. If no contact matches, or the cache is
				// null or empty, the flag stays false and an error is shown.
				boolean canRemoteShootByUser = false;
				List<ContactsInfo> contacts = AppManager.getInstance().getContactsModel().loadCachedContacts(watchInfo.getId());
				if (contacts != null && contacts.isEmpty() == false) {
					for (ContactsInfo contact : contacts) {
						if (contact.getContactsType() == 1 && contact.getUserId().equals(AppManager.getInstance().getUserModel().getUser().getId())) {
							canRemoteShootByUser = contact.isHaveAuthorityRemoteShoot();
							break;
						}
					}
				}
				if (canRemoteShootByUser == false) {
					ErrorDialogHelper.showErrorResId(AlbumDetailActivity.this, R.string.error_cannot_set_remote_shoot_by_user);
					return;
				}
				
				List<String> shared = AppManager.getInstance().getWatchSkinModel().getRemoteCameraDirectionSelectList(AlbumDetailActivity.this);
				if (shared != null && shared.size() > 1) {
					if (sheetDialog == null) {
						sheetDialog = new BottomSheetDialog(AlbumDetailActivity.this);
						sheetDialog.setContentView(sheetList);
						
						// Collapsing the sheet on dismiss makes the next show start from the
						// collapsed state.
						final BottomSheetBehavior behavior = BottomSheetBehavior.from((View) sheetList.getParent());
						
						sheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface dialog) {
								behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
							}
						});
					}
					sheetDialog.show();
				} else {
					/* 可选项不足两个时直接发起拍照请求 */
					AppManager.getInstance().getRemoteModel().requestRemoteShoot(new TokenRequest(), watchInfo.getId(), 0);
				}
			}
		});
		
		moreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				// Edit and the sync page are always listed. The manual-upload item is added only
				// when the skin model enables it.
				ArrayList<BottomListDialog.ActionAdapter.ActionItem> items = new ArrayList<>();
				items.add(new BottomListDialog.ActionAdapter.ActionItem(R.drawable.ic_menu_edit, AlbumDetailActivity.this.getString(R.string.menu_edit), enterEditListener));
				items.add(new BottomListDialog.ActionAdapter.ActionItem(R.drawable.ic_menu_sync, AlbumDetailActivity.this.getString(R.string.sync_command), new View.OnClickListener() {
					
					@Override
					public void onClick(View v1) {
						Intent intent = new Intent(AlbumDetailActivity.this, WatchSyncActivity.class);
						startActivity(intent);
					}
				}));
				
				if (AppManager.getInstance().getWatchSkinModel().isShowAlbumManualUpload(AlbumDetailActivity.this) == true) {
					boolean isSyncEnable = true;
					View.OnClickListener syncItemListener = null;
					// While a sync command request is still pending, the item gets no listener and
					// gray text, which blocks a second command. Otherwise status 4 offers pause,
					// sending command 3, and any other status offers continue, sending command 1.
					TokenRequest request = AppManager.getInstance().getRemoteModel().getSyncCommandRequest(watchInfo.getId());
					if (request != null && request.isDone() == false) {
						isSyncEnable = false;
					}
					RemoteResSyncStatusInfo syncStatusInfo = AppManager.getInstance().getRemoteModel().getSyncStatus(watchInfo.getId());
					
					String syncTitle;
					if (syncStatusInfo != null && syncStatusInfo.getUploadStatus() == 4) {
						syncTitle = AlbumDetailActivity.this.getString(R.string.menu_sync_pause);
						if (isSyncEnable == true) {
							syncItemListener = new View.OnClickListener() {
								
								@Override
								public void onClick(View v1) {
									AppManager.getInstance().getRemoteModel().sendSyncCommand(watchInfo.getId(), 3);
								}
							};
						}
					} else {
						syncTitle = AlbumDetailActivity.this.getString(R.string.menu_sync_continue);
						if (isSyncEnable == true) {
							syncItemListener = new View.OnClickListener() {
								
								@Override
								public void onClick(View v1) {
									AppManager.getInstance().getRemoteModel().sendSyncCommand(watchInfo.getId(), 1);
								}
							};
						}
					}
					
					BottomListDialog.ActionAdapter.ActionItem syncItem = new BottomListDialog.ActionAdapter.ActionItem(R.drawable.ic_menu_cloud, syncTitle, syncItemListener);
					if (isSyncEnable == false) {
						syncItem.setTextColor(R.color.colorSubTextGray);
					}
					items.add(syncItem);
				}
				
				new BottomListDialog.Builder(v.getContext())
						.setLayoutManager(new LinearLayoutManager(v.getContext()))
						.setAdapter(new BottomListDialog.ActionAdapter(items))
						.show();
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		editToggleText.setOnClickListener(enterEditListener);
		
		refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// The swipe spinner is stopped right away. Progress is shown by the top loading
				// indicator instead, because loadAlbum(true, ...) raises loadingCount.
				refreshLayout.setRefreshing(false);
				
				loadAlbum(true, false);
				// Only the album re-polls sync status on pull. Passing false sends one request
				// without starting another 30-second timer.
				if (category == RemoteResInfo.RemoteResCategory.WATCH_ALBUM) {
					schedulePoll(false);
				}
			}
		});
		
		photoList.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
		photoList.addItemDecoration(new SpacingItemDecoration(4, (int) getResources().getDimension(R.dimen.activity_horizontal_margin_album)));
		photoList.setAdapter(photoAdapter = new AlbumAdapter(this));
		// No item animator is set, so merges that replace the adapter's items do not animate every
		// cell.
		photoList.setItemAnimator(null);
		photoList.setLoadMoreListener(new LoadMoreRecyclerView.OnLoadMoreListener() {
			
			// Asks the server for 32 items before the oldest stored id. The reply is merged and
			// the load-more flags are updated in requestResources.
			private void loadPreviousPage() {
				long fromId = AppManager.getInstance().getRemoteModel().getOldestResId(watchInfo.getId(), category);
				requestResources(fromId, -32, false, false);
			}
			
			@Override
			public void onLoadMore() {
				// Tries the local store first, using the last, and so oldest, listed item as the
				// anchor. For example, if the last id is 500, it asks for 32 stored items before
				// 500, and only when none exist does it fall back to the server.
				long fromId = -2L;
				if (resources.size() > 0) {
					fromId = resources.get(resources.size() - 1).getId();
				}
				
				List<RemoteResInfo> newResources = AppManager.getInstance().getRemoteModel().getLocalResList(watchInfo.getId(), category, fromId, -32);
				
				mergeResources(newResources);
				
				if (newResources.size() <= 0) {
					// The server request is posted to the handler so it runs after this load-more
					// callback has returned.
					handler.post(() -> {
						loadPreviousPage();
					});
				} else {
					photoList.finishLoadMore(true);
					photoList.setIsShowLoadMoreHint(true);
					photoList.setAutoLoadMoreEnable(true);
				}
			}
		});
	}
	
	/**
	 * If getNewestResId returns -2L, it fetches a first page with -32. Otherwise it asks for up to
	 * 32 items after the newest known id. isRefresh controls the spinner and error dialog, and
	 * isPolling controls the 8-second repeat.
	 */
	private void loadAlbum(boolean isRefresh, boolean isPolling) {
		long fromId = AppManager.getInstance().getRemoteModel().getNewestResId(watchInfo.getId(), category);
		if (fromId == -2L) {
			requestResources(fromId, -32, isRefresh, isPolling);
		} else {
			requestResources(fromId, 32, isRefresh, isPolling);
		}
	}
	
	private Runnable refreshRunnable = new Runnable() {
		
		@Override
		public void run() {
			loadAlbum(false, true);
		}
	};
	
	private Runnable pollRunnable = new Runnable() {
		
		@Override
		public void run() {
			schedulePoll(true);
		}
	};
	
	private Runnable hideStatusRunnable = new Runnable() {
		
		@Override
		public void run() {
			statusBar.setVisibility(View.GONE);
		}
	};
	
	/**
	 * The indicator stays visible while any loading request or an active sync is running, and
	 * stops only when both are clear.
	 */
	private void refreshLoadingIndicator() {
		if (loadingCount > 0 || syncing == true) {
			loadingIndicator.setVisibility(View.VISIBLE);
			loadingAnimation.start();
		} else {
			loadingAnimation.stop();
			loadingIndicator.setVisibility(View.GONE);
		}
	}
	
	/**
	 * In this class, a negative count is paired with the oldest id or -2L to fetch older items,
	 * and a positive count with the newest id to fetch newer ones. The step runs in the Getting
	 * phase and again once the request is done.
	 */
	private void requestResources(final long fromId, final int count, final boolean isShowLoadingUI, final boolean isUseDelayed) {
		final TokenRequest request = new TokenRequest();
		request.steps.add(new RequestStep() {
			
			@Override
			public void execute() {
				if (request.state == OurRequest.ResRequestState.Getting) {
					if (isShowLoadingUI == true) {
						++loadingCount;
						refreshLoadingIndicator();
					}
					return;
				}
				
				if (request.isDone() == false) {
					return;
				}
				
				if (isShowLoadingUI == true) {
					--loadingCount;
					refreshLoadingIndicator();
				}
				
				// An older-page request finishes a pending load-more spinner whatever its result,
				// so the list does not stay stuck in its loading state.
				if (count < 0 && photoList.isLoadingMore() == true) {
					photoList.finishLoadMore(true);
					photoList.refresh();
				}
				
				if (request.resultCode == 10000) {
					List<RemoteResInfo> newResources = AppManager.getInstance().getRemoteModel().getLocalResList(watchInfo.getId(), category, fromId, count);
					
					// Only first-page and older-page replies decide whether more pages exist. For
					// example, count -32 with 20 items returned means 20 < 32, so load-more is
					// turned off. Newer-item replies leave the flags alone.
					if (fromId == -2L || count < 0) {
						if (newResources.size() < Math.abs(count)) {
							photoList.setIsShowLoadMoreHint(false);
							photoList.setAutoLoadMoreEnable(false);
						} else {
							photoList.setIsShowLoadMoreHint(true);
							photoList.setAutoLoadMoreEnable(true);
						}
					}
					
					mergeResources(newResources);
					if (resources.size() > 0) {
						photoList.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
					} else {
						photoList.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
					
					// When newer items arrive, a camera operation still WAITING is marked SUCCESS,
					// and the matching notices are cleared.
					if ((fromId == -2L || count > 0) && newResources.size() > 0) {
						if (category == RemoteResInfo.RemoteResCategory.REMOTE_CAMERA) {
							RemoteOperationInfo photoOperationInfo = AppManager.getInstance().getRemoteModel().getRemoteOperation(watchInfo.getId(), RemoteOperationInfo.RemoteOperationType.REMOTE_OPERATION_TYPE_CAMERA);
							if (photoOperationInfo.getState() == RemoteOperationInfo.RemoteOperationState.REMOTE_OPERATION_STATE_WAITING) {
								/* 已获取到新照片，结束等待状态 */
								AppManager.getInstance().getRemoteModel().setRemoteOperationState(watchInfo.getId(), RemoteOperationInfo.RemoteOperationType.REMOTE_OPERATION_TYPE_CAMERA, RemoteOperationInfo.RemoteOperationState.REMOTE_OPERATION_STATE_SUCCESS);
							}
							
							AppManager.getInstance().getRemoteModel().clearNotice(watchInfo.getId(), 1);
						} else {
							AppManager.getInstance().getRemoteModel().clearNotice(watchInfo.getId(), 2);
							AppManager.getInstance().getRemoteModel().clearNotice(watchInfo.getId(), 4);
						}
					}
				} else if (isShowLoadingUI == true) {
					ErrorDialogHelper.showErrorCode(AlbumDetailActivity.this, R.string.hint, request.resultCode);
				}
				
				// Reposted whatever the result code, so the 8-second chain keeps going after
				// failures until the activity is destroyed.
				if (isUseDelayed == true && destroyed == false) {
					handler.postDelayed(refreshRunnable, 8000);
				}
			}
		});
		AppManager.getInstance().getRemoteModel().requestResList(request, watchInfo.getId(), category, fromId, count);
	}
	
	/**
	 * Adds each incoming item whose id is not already listed, comparing against every listed item.
	 * An item with an existing id is skipped, not replaced. Sorting and the adapter update happen
	 * only if something was added, for example when 2 of 5 incoming ids are new.
	 */
	private void mergeResources(List<RemoteResInfo> resourceList) {
		boolean isCountChanged = false;
		for (RemoteResInfo resource : resourceList) {
			boolean isExist = false;
			for (RemoteResInfo exist : resources) {
				if (resource.getId() == exist.getId()) {
					isExist = true;
					break;
				}
			}
			
			if (isExist == false) {
				isCountChanged = true;
				resources.add(resource);
			}
		}
		
		if (isCountChanged == true ) {
			Collections.sort(resources, createTimeComparator);
			photoAdapter.setItems(resources);
			photoList.refresh();
		}
	}
	
	/**
	 * Shows a loading dialog during the request, reusing the existing one through
	 * LoadingDialogHelper. Only result code 10000 leaves edit mode and removes the ids locally.
	 * Any other code keeps the selection and shows an error.
	 */
	private void deleteResources(final ArrayList<Long> ids) {
		final TokenRequest request = new TokenRequest();
		request.steps.add(new RequestStep() {
			
			@Override
			public void execute() {
				if (request.state == OurRequest.ResRequestState.Getting) {
					loadingDialog = LoadingDialogHelper.showLoading(AlbumDetailActivity.this, loadingDialog);
					return;
				}
				
				if (request.isDone() == false) {
					return;
				}
				
				LoadingDialogHelper.dismissLoading(loadingDialog);
				
				if (request.resultCode == 10000) {
					setEditMode(false);
					removeLocalResources(ids);
					
					Toast.makeText(AlbumDetailActivity.this, R.string.photos_deleted, Toast.LENGTH_SHORT).show();
				} else {
					ErrorDialogHelper.showErrorCode(AlbumDetailActivity.this, R.string.hint, request.resultCode);
				}
			}
		});
		AppManager.getInstance().getRemoteModel().requestDeleteRes(request, watchInfo.getId(), ids);
	}
	
	/**
	 * Removes each id from the list and from the local store. The break right after remove stops
	 * iterating the list it just changed. If the list ends up empty, the first stored page is read
	 * again.
	 */
	private void removeLocalResources(final ArrayList<Long> ids) {
		for (long id : ids) {
			for (RemoteResInfo resource : resources) {
				if (resource.getId() == id) {
					resources.remove(resource);
					
					AppManager.getInstance().getRemoteModel().deleteLocalRes(watchInfo.getId(), resource.getResType(), id);
					break;
				}
			}
		}
		
		photoAdapter.setItems(resources);
		photoList.refresh();
		
		if (resources.size() > 0) {
			return;
		}
		
		/* 列表已清空，重新读取本地记录 */
		List<RemoteResInfo> newResources = AppManager.getInstance().getRemoteModel().getLocalResList(watchInfo.getId(), category, -2L, 32);
		
		mergeResources(newResources);
		// If nothing is stored, the empty view is shown and a server load starts, unless a
		// spinner-backed request is already running. A partial page, for example 12 items, asks
		// the server for 32 older items. A full page of 32 just enables load-more.
		if (newResources.size() == 0) {
			photoList.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			
			if (loadingCount <= 0) {
				loadAlbum(true, false);
			}
		} else if (newResources.size() < 32) {
			long fromId = AppManager.getInstance().getRemoteModel().getOldestResId(watchInfo.getId(), category);
			requestResources(fromId, -32, false, false);
		} else {
			photoList.setIsShowLoadMoreHint(true);
			photoList.setAutoLoadMoreEnable(true);
		}
	}
	
	/**
	 * From API 23 on, storage access is a runtime permission. Request code 1001 is matched in
	 * onRequestPermissionsResult, which saves on grant and explains the need on denial.
	 */
	private void checkStoragePermissionAndSave() {
		if (Build.VERSION.SDK_INT >= 23) {
			int permission = ContextCompat.checkSelfPermission(AlbumDetailActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (permission == PackageManager.PERMISSION_GRANTED) {
				saveSelectedToLocal();
			} else {
				ActivityCompat.requestPermissions(AlbumDetailActivity.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1001);
			}
		} else {
			saveSelectedToLocal();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == 1001) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				saveSelectedToLocal();
			} else {
				new CommonDialog.AlertDialogBuilder(AlbumDetailActivity.this)
						.setTitle(R.string.hint)
						.setMessage(R.string.dialog_message_require_write_storage_permission)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();
			}
		}
	}
	
	private void saveSelectedToLocal() {
		// The selected ids and the resources are both copied, so the worker thread does not
		// iterate collections the UI thread may change meanwhile.
		final Set<Long> selected = new HashSet<>(photoAdapter.getSelectedIds());
		if (selected.size() <= 0) {
			return;
		}
		
		loadingDialog = LoadingDialogHelper.showLoading(AlbumDetailActivity.this, loadingDialog);
		
		final Set<Long> failed = new HashSet<>();
		final ArrayList<RemoteResInfo> snapshot = new ArrayList<>(resources);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Each selected id is matched against the snapshot, and any id whose save returns
				// false is collected. Results are reported back on the UI thread.
				for (long id : selected) {
					for (RemoteResInfo resource : snapshot) {
						if (id == resource.getId()) {
							if (AppManager.getInstance().getRemoteModel().saveResToLocal(watchInfo.getId(), resource, getString(R.string.album)) == false) {
								failed.add(resource.getId());
							}
						}
					}
				}
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						LoadingDialogHelper.dismissLoading(loadingDialog);
						if (failed.size() > 0) {
							// The failed items are checked again in the adapter so the user can
							// retry them. The toast is formatted with how many failed, for example
							// 2.
							photoAdapter.setCheckedIds(failed);
							Toast.makeText(AlbumDetailActivity.this, String.format(getString(R.string.partial_photos_saved), failed.size()),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(AlbumDetailActivity.this, getString(R.string.all_photos_saved), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
		
		// Edit mode is left as soon as the worker starts, before any file has been saved.
		setEditMode(false);
	}
	
	/**
	 * Requests the watch's sync status. When the request completes and isUseDelayed is true, the
	 * next poll is posted 30 seconds later, unless the activity is destroyed.
	 */
	private void schedulePoll(final boolean isUseDelayed) {
		final TokenRequest request = new TokenRequest();
		request.steps.add(new RequestStep() {
			
			@Override
			public void execute() {
				if (request.state == OurRequest.ResRequestState.Getting) {
					return;
				}
				
				if (request.isDone() == false) {
					return;
				}
				
				if (isUseDelayed == true && destroyed == false) {
					handler.postDelayed(pollRunnable, 30000);
				}
			}
		});
		AppManager.getInstance().getRemoteModel().requestSyncStatus(request, watchInfo.getId());
	}
	
	/**
	 * Passes the whole resources list along with the tapped id. Request code 24 is matched in
	 * onActivityResult to apply deletions made in the preview.
	 */
	public void openPhotoPreview(long currentId) {
		Intent intent = new Intent(this, PhotoPreviewActivity.class);
		intent.putExtra("INTENT_KEY_CURRENT_PHOTO_ID", currentId);
		intent.putExtra("INTENT_KEY_PHOTO_LIST", resources);
		intent.putExtra("INTENT_KEY_REMOTE_RES_CATEGORY", category);
		startActivityForResult(intent, 24);
	}
	
	public WatchInfo getWatchInfo() {
		return watchInfo;
	}
	
	public void setPhotoListPosition(int position) {
		photoList.notifyItemChangedAt(position);
	}
	
	public void setTabActive(boolean isActive) {
		if (isActive == true) {
			leftTabIcon.setImageResource(R.drawable.ic_tab_active);
			rightTabIcon.setImageResource(R.drawable.ic_menu_back);
			primaryLabel.setTextColor(getResources().getColor(R.color.colorTextWhite));
			secondaryLabel.setTextColor(getResources().getColor(R.color.colorTextWhite));
		} else {
			leftTabIcon.setImageResource(R.drawable.ic_tab_inactive);
			rightTabIcon.setImageResource(R.drawable.ic_menu_back_inactive);
			primaryLabel.setTextColor(getResources().getColor(R.color.colorTextDark));
			secondaryLabel.setTextColor(getResources().getColor(R.color.colorTextDark));
		}
	}
	
	public void setSelectAllState(boolean isAllSelected) {
		if (editBar.getVisibility() == View.VISIBLE) {
			if (isAllSelected == true) {
				selectAllText.setText(R.string.deselect_all);
				selectAllText.setOnClickListener(deselectAllListener);
			} else {
				selectAllText.setText(R.string.select_all);
				selectAllText.setOnClickListener(selectAllListener);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Ids deleted in the preview are removed here exactly as a local delete would remove them.
		// The list is refreshed afterwards for any result.
		if (requestCode == 24 && resultCode == RESULT_OK) {
			if (data == null) {
				return;
			}
			
			@SuppressWarnings("unchecked")
			ArrayList<Long> deletedIds = (ArrayList<Long>) data.getSerializableExtra("INTENT_KEY_DELETE_PHOTO_LIST");
			
			removeLocalResources(deletedIds);
		}
		
		photoList.refresh();
	}
	
	private View.OnClickListener sheetFirstItemListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The null checks cover clicks arriving before the sheet dialog exists. Each item
			// dismisses the sheet before sending its request.
			if (sheetDialog != null) {
				sheetDialog.dismiss();
				
				AppManager.getInstance().getRemoteModel().requestRemoteShoot(new TokenRequest(), watchInfo.getId(), 0);
			}
		}
	};
	
	private View.OnClickListener sheetSecondItemListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (sheetDialog != null) {
				sheetDialog.dismiss();
				
				AppManager.getInstance().getRemoteModel().requestRemoteShoot(new TokenRequest(), watchInfo.getId(), 1);
			}
		}
	};
	
	private View.OnClickListener sheetCancelListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (sheetDialog != null) {
				sheetDialog.dismiss();
			}
		}
	};
	
	/**
	 * syncing is reset first and set again only for status 4, so the spinner follows the latest
	 * state. A pending command shows a "sending" text, addressed to the watch for operate_type "3"
	 * and to the cloud otherwise.
	 */
	private void refreshSyncStatus() {
		syncing = false;
		
		TokenRequest request = AppManager.getInstance().getRemoteModel().getSyncCommandRequest(watchInfo.getId());
		if (request != null && request.isDone() == false) {
			handler.removeCallbacks(hideStatusRunnable);
			
			statusBar.setVisibility(View.VISIBLE);
			
			if (Objects.equals(request.params.get("operate_type"), String.valueOf(3))) {
				statusText.setText(R.string.sync_sending_request_to_watch);
			} else {
				statusText.setText(R.string.sync_sending_request_to_cloud);
			}
			
			// Clearing the previous status means a command in flight is not later read as a status
			// transition.
			lastSyncStatus = null;
			return;
		}
		
		RemoteResSyncStatusInfo syncStatusInfo = AppManager.getInstance().getRemoteModel().getSyncStatus(watchInfo.getId());
		if (syncStatusInfo != null) {
			if (syncStatusInfo.getUploadStatus() == 4) {
				handler.removeCallbacks(hideStatusRunnable);
				
				statusBar.setVisibility(View.VISIBLE);
				
				statusText.setText(R.string.sync_no_task);
				
				syncing = true;
			} else {
				// Transitions are handled only when the previous status was 4 and the current one
				// is not. A non-null previous status other than 4 leaves the status bar as it was.
				// A null previous status hides the bar.
				if (lastSyncStatus != null) {
					if (lastSyncStatus.getUploadStatus() == 4) {
						if (syncStatusInfo.getUploadStatus() == -2) {
							handler.removeCallbacks(hideStatusRunnable);
							
							statusBar.setVisibility(View.VISIBLE);
							
							statusText.setText(getString(R.string.error_sync_command, getString(R.string.sync_start)));
						} else if (syncStatusInfo.getUploadStatus() == 5) {
							// Finished extra code 0 hides the bar and shows a toast. Other codes
							// map to their own messages; 10016 reuses the 10004 text, and unknown
							// codes show the generic text with the number, for example "[10020]".
							if (syncStatusInfo.getFinishedExtraCode() == 0) {
								statusBar.setVisibility(View.GONE);
								
								Toast.makeText(AlbumDetailActivity.this, R.string.sync_finish, Toast.LENGTH_SHORT).show();
							} else {
								handler.removeCallbacks(hideStatusRunnable);
								
								statusBar.setVisibility(View.VISIBLE);
								
								String errorResult;
								int errorCode = syncStatusInfo.getFinishedExtraCode();
								switch (errorCode) {
									case 10004:
										errorResult = getString(R.string.sync_finish_error_code_10004);
										break;
									case 10005:
										errorResult = getString(R.string.sync_finish_error_code_10005);
										break;
									case 10006:
										errorResult = getString(R.string.sync_finish_error_code_10006);
										break;
									case 10008:
										errorResult = getString(R.string.sync_finish_error_code_10008);
										break;
									case 10009:
										errorResult = getString(R.string.sync_finish_error_code_10009);
										break;
									case 10010:
										errorResult = getString(R.string.sync_finish_error_code_10010);
										break;
									case 10012:
										errorResult = getString(R.string.sync_finish_error_code_10012);
										break;
									case 10013:
										errorResult = getString(R.string.sync_finish_error_code_10013);
										break;
									case 10016:
										errorResult = getString(R.string.sync_finish_error_code_10004);
										break;
									default:
										errorResult = getString(R.string.sync_finish_error_code_other) + "[" + syncStatusInfo.getFinishedExtraCode() + "]";
										break;
								}
								
								statusText.setText(getString(R.string.error_sync_command, errorResult));
							}
						} else if (syncStatusInfo.getUploadStatus() == 25) {
							handler.removeCallbacks(hideStatusRunnable);
							
							statusBar.setVisibility(View.VISIBLE);
							
							statusText.setText(R.string.hint_send_sync_command_success);
							
							handler.postDelayed(hideStatusRunnable, 3000);
						} else {
							statusBar.setVisibility(View.GONE);
						}
						
						// Each transition out of status 4 reloads the album with the spinner on,
						// so items uploaded during the sync appear.
						loadAlbum(true, false);
					}
				} else {
					statusBar.setVisibility(View.GONE);
				}
			}
			
			// A copy is stored so the next call compares against this snapshot rather than a
			// shared object the model may change.
			lastSyncStatus = new RemoteResSyncStatusInfo(syncStatusInfo);
		} else {
			statusBar.setVisibility(View.GONE);
		}
		
		refreshLoadingIndicator();
	}
}
