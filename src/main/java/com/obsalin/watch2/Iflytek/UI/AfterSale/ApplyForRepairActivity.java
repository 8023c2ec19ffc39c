/*
 * Collects everything a repair or exchange order needs and submits it. onCreate shows the current
 * watch's details and warranty window, builds the colour picker list and leaves the apply button
 * disabled. The watch-error screen and the two address screens return their results through
 * onActivityResult, and each result path calls refreshApplyButton. The button becomes clickable
 * only once a colour, at least one error, a sender and a receiver are all set. Tapping apply shows
 * a confirmation dialog, and confirming runs submitRepairOrder, whose request state listener
 * drives the loading dialog and the outcome screens.
 */
package com.obsalin.watch2.Iflytek.UI.AfterSale;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.AfterSale.ExpressDeliveryInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.UI.Shared.TextItemAdapter;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ApplyForRepairActivity extends BaseActivity {
	private LoadingDialog loadingDialog;

	/**
	 * These request codes tell onActivityResult which child screen a result came from, so they
	 * must stay distinct from one another.
	 */
	private final static int REQUEST_CODE_WATCH_ERROR = 40;
	private final static int REQUEST_CODE_SENDER_ADDRESS = 41;
	private final static int REQUEST_CODE_RECEIVER_ADDRESS = 42;

	/**
	 * Both are null until an address screen returns. receiverInfo can be the very same object as
	 * senderInfo when the same-address checkbox is used.
	 */
	private ExpressDeliveryInfo senderInfo;
	private ExpressDeliveryInfo receiverInfo;

	private String productType;
	private boolean inWarranty;

	/**
	 * Holds string resource ids of the chosen errors, as returned by WatchErrorActivity. They are
	 * resolved with getString and joined only when the order is confirmed and submitted.
	 */
	private ArrayList<Integer> watchErrorList = new ArrayList<Integer>();
	private String watchErrorDetail = "";

	private TextView colorText;
	private String selectedColor = "";

	private TextView watchErrorText;

	private TextView senderNameText;
	private TextView senderAddressText;
	private TextView receiverNameText;
	private TextView receiverAddressText;

	private TextView senderHintText;
	private TextView receiverHintText;
	private CheckBox sameAddressCheckBox;
	private ImageView receiverArrowImage;

	private Button applyButton;

	private BottomSheetDialog watchColorDialog;

	private RecyclerView recyclerView;

	/**
	 * A value of 1 titles the screen as a repair, and any other value titles it as an exchange.
	 * The value is passed unchanged to createRepairOrder.
	 */
	private int repairOrderType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_for_repair);

		// 设置标题
		repairOrderType = getIntent().getIntExtra("INTENT_KEY_REPAIR_ORDER_TYPE", 1);
		if (repairOrderType == 1) {
			setTitleRes(R.string.apply_for_repair);
		}
		else {
			setTitleRes(R.string.exchange_products);
		}

		// 设置产品信息
		ImageView watchHeadImage = findViewById(R.id.headImage);
		TextView watchNameText = findViewById(R.id.tvNickName);
		TextView typeText = findViewById(R.id.type);
		TextView brandText = findViewById(R.id.brand);
		TextView warrantyText = findViewById(R.id.warrantyPeriod);
		WatchInfo curWatch = AppManager.getInstance().getWatchManagerModel().getCurrentWatch();
		Glide.with(this)
		   .load(curWatch.getHeadImageUrl())
		   .placeholder(R.drawable.control_center_unknown_head)
		   .into(watchHeadImage);
		watchNameText.setText(getString(R.string.watch_name_is, curWatch.getName()));

		// A non-empty revised type from the skin model takes precedence over the watch's own
		// product type, and the result is both shown and submitted.
		String type = AppManager.getInstance().getWatchSkinModel().getProductTypeRevise(this);
		if (TextUtils.isEmpty(type)) {
			productType = curWatch.getProductType();
		}
		else {
			productType = type;
		}
		typeText.setText(getString(R.string.type_is, productType));
		brandText.setText(getString(R.string.manufacturer_is, AppManager.getInstance().getWatchSkinModel().getBaseConfigInfo(this).getBrand()));

		// 设置保修期信息
		long bindTime = AppManager.getInstance().getAfterSaleModel().getBindTime(curWatch.getId());
		Calendar calendar = java.util.Calendar.getInstance();
		calendar.setTimeInMillis(DateUtil.convertTime(bindTime));
		// The warranty end is the bind time plus one year minus one day, so a watch bound on day D
		// is covered through the day before D in the following year.
		calendar.add(Calendar.DAY_OF_YEAR, -1);  // 减一
		calendar.add(Calendar.YEAR, 1);  // 加一
		long fromMillis = calendar.getTimeInMillis();
		// The server time, not the device clock, decides coverage. Only a time strictly after the
		// end counts as out of warranty, so a time exactly at the end still counts as covered.
		if (AppManager.getInstance().getSharedModel().getServerTime() > fromMillis) {
			inWarranty = false;
		}
		else {
			inWarranty = true;  // 在保修期内
		}
		warrantyText.setText(getString(R.string.warranty_period_is, DateUtil.format(new Date(bindTime), "yyyy.M.d") + "-" + DateUtil.format(new Date(fromMillis), "yyyy.M.d")));

		colorText = findViewById(R.id.color);
		watchErrorText = findViewById(R.id.watchErrorText);
		senderNameText = findViewById(R.id.senderNameText);
		senderAddressText = findViewById(R.id.senderAddressText);
		receiverNameText = findViewById(R.id.receiverNameText);
		receiverAddressText = findViewById(R.id.receiverAddressText);
		senderHintText = findViewById(R.id.senderHintText);
		receiverHintText = findViewById(R.id.receiverHintText);
		sameAddressCheckBox = findViewById(R.id.addressSameCheckBox);
		receiverArrowImage = findViewById(R.id.receiverArrowImage);
		applyButton = findViewById(R.id.buttonCallPolice);

		// One row is added per configured colour, then a cancel row is appended last. That keeps
		// adapter positions below items.size()-1 equal to indexes into colors.
		List<String> colors = AppManager.getInstance().getWatchSkinModel().getBaseConfigInfo(this).getColorList();
		final ArrayList<TextItemAdapter.ItemData> items = new ArrayList<>();
		for (String color : colors) {
			items.add(new TextItemAdapter.ItemData(getResources().getColor(R.color.common_text_black), color, null));
		}
		items.add(new TextItemAdapter.ItemData(getResources().getColor(R.color.common_text_blue), getString(R.string.cancel), null));

		TextItemAdapter adapter = new TextItemAdapter(items);
		// The list is built once here and later used as the bottom sheet's content in
		// onClickChooseWatchColor.
		recyclerView = new RecyclerView(this);
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		recyclerView.addItemDecoration(new DividerItemDecoration(this, 1, false));
		recyclerView.setHasFixedSize(true);
		recyclerView.setAdapter(adapter);
		adapter.setItemListener(new OnItemClickListener() {
			@Override
			public void onItemClick(View v, int position) {
				// Position -1 (no valid row) is ignored. The cancel row only closes the sheet and
				// keeps the previous colour.
				if (position != -1) {
					if (position != items.size() - 1) {
						selectedColor = colors.get(position);
						colorText.setText(selectedColor);
						refreshApplyButton();
					}
					watchColorDialog.dismiss();
				}
			}
		});

		// Nothing is chosen yet at this point, so this leaves the apply button dimmed and
		// unclickable.
		refreshApplyButton();
	}

	public void onClickWarrantyPeriodExplain(View v) {
		new CommonDialog.AlertDialogBuilder(this).setTitle(R.string.warranty_service_explain).setMessage(R.string.warranty_explain_content)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.call_customer_service, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// ACTION_DIAL with a tel: URI opens the dialer with the number filled in
						// but does not place the call. The catch covers devices that have no app
						// able to handle it.
						Uri uri = Uri.parse("tel:" + AppManager.getInstance().getWatchSkinModel().getBaseConfigInfo(ApplyForRepairActivity.this).getCustomerServicePhone());
						Intent intent = new Intent(Intent.ACTION_DIAL, uri);
						try {
							startActivity(intent);
						} catch (Exception e) {  // 避免没有拨号程序
							Toast.makeText(ApplyForRepairActivity.this, R.string.call_customer_service_failed, Toast.LENGTH_SHORT).show();
						}
					}
				})
				.setCancelable(true)
				.setCanceledOnTouchOutside(true)
				.show();
	}

	public void onClickChooseWatchColor(View v) {
		// A view can have only one parent, so the sheet is created once and reused instead of
		// adding recyclerView to a new dialog on every tap.
		if (watchColorDialog == null) {
			watchColorDialog = new BottomSheetDialog(this);
			watchColorDialog.setContentView(recyclerView);
			// The behavior belongs to the sheet container that wraps recyclerView. Resetting it to
			// collapsed on dismiss makes the next show start from the collapsed state.
			final BottomSheetBehavior behavior = BottomSheetBehavior.from((View)recyclerView.getParent());
			watchColorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
				}
			});
		}
		watchColorDialog.show();
	}

	public void onClickAddWatchError(View v) {
		// The current selection is sent along so the error screen opens with it already filled in.
		// The edited list comes back under REQUEST_CODE_WATCH_ERROR.
		Intent intent = new Intent(this, WatchErrorActivity.class);
		intent.putIntegerArrayListExtra("INTENT_KEY_WATCH_ERROR_LIST", watchErrorList);
		intent.putExtra("INTENT_KEY_WATCH_ERROR_DETAIL", watchErrorDetail);
		startActivityForResult(intent, REQUEST_CODE_WATCH_ERROR);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled child screen leaves every field as it was.
		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {
			case REQUEST_CODE_WATCH_ERROR:
				watchErrorList = data.getIntegerArrayListExtra("INTENT_KEY_WATCH_ERROR_LIST");
				watchErrorDetail = data.getStringExtra("INTENT_KEY_WATCH_ERROR_DETAIL");
				watchErrorText.setText(R.string.added);
				refreshApplyButton();
				break;

			case REQUEST_CODE_SENDER_ADDRESS:
				senderInfo = (ExpressDeliveryInfo)data.getSerializableExtra("INTENT_KEY_ADDRESS_INFO");
				refreshSenderViews();
				// 如果和寄件地址相同，就应该实时更新
				if (sameAddressCheckBox.isChecked()) {
					// While mirrored, the receiver follows each new sender result by sharing the
					// same object.
					receiverInfo = senderInfo;
					refreshReceiverViews();
				}
				refreshApplyButton();
				break;

			case REQUEST_CODE_RECEIVER_ADDRESS:
				receiverInfo = (ExpressDeliveryInfo)data.getSerializableExtra("INTENT_KEY_ADDRESS_INFO");
				refreshReceiverViews();
				refreshApplyButton();
				break;

			default:
				break;
		}
	}

	/**
	 * When a sender is set, it shows the name and phone on one line and the full address
	 * concatenated without separators, and hides the hint. When null, it clears both texts and
	 * shows the hint.
	 */
	private void refreshSenderViews() {
		if (senderInfo != null) {
			senderNameText.setText(senderInfo.getUserName() + " " + senderInfo.getUserPhone());
			senderAddressText.setText(senderInfo.getProvince() + senderInfo.getCity() + senderInfo.getCounty() + senderInfo.getStreet());
			senderHintText.setVisibility(View.GONE);
		}
		else {
			senderNameText.setText("");
			senderAddressText.setText("");
			senderHintText.setVisibility(View.VISIBLE);
		}
	}

	// 刷新收件信息显示
	private void refreshReceiverViews() {
		if (receiverInfo != null) {
			receiverNameText.setText(receiverInfo.getUserName() + " " + receiverInfo.getUserPhone());
			receiverAddressText.setText(receiverInfo.getProvince() + receiverInfo.getCity() + receiverInfo.getCounty() + receiverInfo.getStreet());
			// A receiver mirrored from the sender is drawn in gray, while a separately entered
			// receiver uses the normal colours.
			if (sameAddressCheckBox.isChecked()) {
				receiverNameText.setTextColor(getResources().getColor(R.color.common_text_gray));
				receiverAddressText.setTextColor(getResources().getColor(R.color.common_text_gray));
			}
			else {
				receiverNameText.setTextColor(getResources().getColor(R.color.common_text_deep_gray));
				receiverAddressText.setTextColor(getResources().getColor(R.color.common_text_gray_4));
			}
			receiverHintText.setVisibility(View.GONE);
		}
		else {
			receiverNameText.setText("");
			receiverAddressText.setText("");
			receiverHintText.setVisibility(View.VISIBLE);
		}

		// While mirrored, the hint stays hidden even if receiverInfo is null. The arrow is hidden
		// because onClickReceiverAddress ignores taps in this state.
		if (sameAddressCheckBox.isChecked()) {
			receiverHintText.setVisibility(View.GONE);
			receiverArrowImage.setVisibility(View.INVISIBLE);
		}
		else {
			receiverArrowImage.setVisibility(View.VISIBLE);
		}
	}

	// 信息填写完整时才允许提交
	private void refreshApplyButton() {
		// The button is enabled only when all four inputs are present. Otherwise it is dimmed to
		// 40% alpha and made unclickable.
		if (TextUtils.isEmpty(selectedColor) || watchErrorList.size() <= 0 || senderInfo == null || receiverInfo == null) {
			applyButton.setAlpha(0.4f);
			applyButton.setClickable(false);
		}
		else {
			applyButton.setAlpha(1.0f);
			applyButton.setClickable(true);
		}
	}

	public void onClickSenderAddress(View v) {
		Intent intent = new Intent(this, InputExpressDeliveryAddressActivity.class);
		// Type 1000 makes the address screen show sender titles and hints. Any existing senderInfo
		// is passed along to prefill it.
		intent.putExtra("INTENT_KEY_ADDRESS_TYPE", 1000);
		intent.putExtra("INTENT_KEY_ADDRESS_INFO", senderInfo);
		startActivityForResult(intent, REQUEST_CODE_SENDER_ADDRESS);
	}

	public void onClickReceiverAddress(View v) {
		// A mirrored receiver cannot be edited on its own.
		if (sameAddressCheckBox.isChecked()) {
			return;
		}

		// With no sender entered yet, a hint dialog is shown and the receiver editor is not
		// opened.
		if (senderInfo == null) {
			new CommonDialog.AlertDialogBuilder(this).setTitle(R.string.common_hint).setMessage(R.string.receive_address_is_same_as_sender_address_empty)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setCancelable(true).setCanceledOnTouchOutside(true).show();
			return;
		}

		Intent intent = new Intent(this, InputExpressDeliveryAddressActivity.class);
		intent.putExtra("INTENT_KEY_ADDRESS_TYPE", 1001);
		intent.putExtra("INTENT_KEY_ADDRESS_INFO", receiverInfo);
		startActivityForResult(intent, REQUEST_CODE_RECEIVER_ADDRESS);
	}

	/**
	 * The checkbox has already toggled when this runs. Unchecking only restyles the receiver views
	 * and keeps receiverInfo, which may still be the sender object.
	 */
	public void onClickAddressSame(View v) {
		if (!sameAddressCheckBox.isChecked()) {
			refreshReceiverViews();
			return;
		}

		// An existing receiver is overwritten only after the user confirms. Choosing cancel
		// unchecks the box again.
		if (receiverInfo != null) {
			// 覆盖已有收件信息前先确认
			new CommonDialog.AlertDialogBuilder(this).setTitle(R.string.common_hint).setMessage(R.string.whether_cover_receiver_info)
					.setPositiveButton(R.string.cover, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							receiverInfo = senderInfo;
							refreshReceiverViews();
							refreshApplyButton();
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							sameAddressCheckBox.setChecked(false);
						}
					})
					.show();
		}
		else {
			// With no receiver yet, the sender is copied at once. If senderInfo is also null,
			// receiverInfo stays null and the button stays disabled.
			receiverInfo = senderInfo;
			refreshReceiverViews();
			refreshApplyButton();
		}
	}

	public void onClickApplyForRepair(View v) {

		// Resolves each error id to its text and joins them with ";", so three ids give "A;B;C"
		// with no trailing separator.
		StringBuilder watchError = new StringBuilder();
		for (int i = 0; i < watchErrorList.size(); ++i) {
			watchError.append(getString(watchErrorList.get(i)));
			if (i != watchErrorList.size() - 1) {
				watchError.append(";");
			}
		}

		// These calls dereference senderInfo and receiverInfo, relying on refreshApplyButton
		// keeping the button unclickable while either one is null.
		new RepairConfirmDialog.Builder(this)
				.setWatchColor(selectedColor)
				.setWatchError(watchError.toString())
				.setSenderContact(senderInfo.getUserName() + " " + senderInfo.getUserPhone())
				.setSenderAddress(senderInfo.getProvince() + senderInfo.getCity() + senderInfo.getCounty() + senderInfo.getStreet())
				.setReceiverContact(receiverInfo.getUserName() + " " + receiverInfo.getUserPhone())
				.setReceiverAddress(receiverInfo.getProvince() + receiverInfo.getCity() + receiverInfo.getCounty() + receiverInfo.getStreet())
				.setOnConfirmListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
						submitRepairOrder();
					}
				})
				.setOnCancelListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	private void submitRepairOrder() {
		// The listener is registered before createRepairOrder is called. It then runs on each
		// state change of the request.
		final TokenRequest tokenRequest = new TokenRequest();
		tokenRequest.stateListeners.add(new RequestStep() {
			@Override
			public void execute() {
				// While the request is in progress, the loading dialog is shown, reusing the
				// existing instance passed to the helper. Once finished, the dialog is dismissed
				// and the result code picks the outcome.
				if (tokenRequest.requestState == OurRequest.ResRequestState.Getting) {  // 正在获取中
					loadingDialog = LoadingDialogHelper.showLoading(ApplyForRepairActivity.this, loadingDialog);
				}
				else if (tokenRequest.isFinished()) {
					LoadingDialogHelper.dismissLoading(loadingDialog);
					// Code 10 opens the completion screen. Code 18 shows the server's message as
					// "msg[code]". Any other code goes to ErrorDialogHelper.
					if (tokenRequest.resultCode == 10) {
						Intent intent = new Intent(ApplyForRepairActivity.this, ApplyCompletedActivity.class);
						startActivity(intent);
					}
					else if (tokenRequest.resultCode == 18) {
						String errorCode = (String)tokenRequest.resultData.getValue("errorCode");
						String errorMsg = (String)tokenRequest.resultData.getValue("errorMsg");
						new CommonDialog.AlertDialogBuilder(ApplyForRepairActivity.this).setTitle(R.string.common_hint).setMessageText(errorMsg + "[" + errorCode + "]")
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
								.show();
					}
					else {
						ErrorDialogHelper.showErrorCode(ApplyForRepairActivity.this, R.string.common_hint, tokenRequest.resultCode);
					}
				}
			}
		});

		StringBuilder watchError = new StringBuilder();
		for (int i = 0; i < watchErrorList.size(); ++i) {
			watchError.append(getString(watchErrorList.get(i)));
			if (i != watchErrorList.size() - 1) {
				watchError.append(";");
			}
		}

		// The sender address goes out as separate parts, while the receiver address is sent as a
		// single concatenated string. Brand, watch id, colour, product type, warranty flag and
		// order type are added after them.
		AppManager.getInstance().getAfterSaleModel().createRepairOrder(tokenRequest,
				senderInfo.getUserName(),
				senderInfo.getUserPhone(),
				senderInfo.getProvince(),
				senderInfo.getCity(),
				senderInfo.getCounty(),
				senderInfo.getStreet(),
				receiverInfo.getUserName(),
				receiverInfo.getUserPhone(),
				receiverInfo.getProvince() + receiverInfo.getCity() + receiverInfo.getCounty() + receiverInfo.getStreet(),
				AppManager.getInstance().getWatchSkinModel().getBaseConfigInfo(this).getBrand(),
				AppManager.getInstance().getWatchManagerModel().getCurrentWatchId(),
				selectedColor,
				productType, inWarranty,
				repairOrderType,
				getString(R.string.repair_service),
				watchError.toString(),
				watchErrorDetail);
	}
}
