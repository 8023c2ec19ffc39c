/*
 * Edits one delivery contact: name, phone, region and street. The caller passes type 1000 or 1001
 * to choose sender or receiver titles and hints, and may pass an ExpressDeliveryInfo to prefill
 * the fields. The region field opens a region picker instead of taking typed text, and a contacts
 * picker can fill in the name and phone. Every field edit re-runs afterTextChanged, which enables
 * confirm only when all four fields are filled. Confirm copies name, phone and street into the
 * info object and returns it with RESULT_OK; the region parts were already stored when the picker
 * returned.
 */
package com.obsalin.watch2.Iflytek.UI.AfterSale;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Model.AfterSale.ExpressDeliveryInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.InputAddressRegionActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.Utility.Helper.ConfirmDialogHelper;

public class InputExpressDeliveryAddressActivity extends BaseActivity implements TextWatcher {

	private EditText nameEdit;
	private EditText phoneEdit;
	private EditText regionEdit;
	private EditText streetEdit;
	private TextView confirmView;

	private ExpressDeliveryInfo addressInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input_express_delivery_address);
		nameEdit = findViewById(R.id.nameEdit);
		phoneEdit = findViewById(R.id.phoneEdit);
		regionEdit = findViewById(R.id.regionEdit);
		streetEdit = findViewById(R.id.streetEdit);
		nameEdit.addTextChangedListener(this);
		phoneEdit.addTextChangedListener(this);
		regionEdit.addTextChangedListener(this);
		// Releasing or cancelling a touch launches the region picker under request code 43, with
		// INTENT_KEY_IS_FILTER_HMT set to true. The event is consumed, so the field never gets
		// keyboard input from the touch.
		regionEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						Intent intent = new Intent(InputExpressDeliveryAddressActivity.this, InputAddressRegionActivity.class);
						intent.putExtra("INTENT_KEY_IS_FILTER_HMT", true);
						startActivityForResult(intent, 43);
						return true;

					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
						break;

					default:
						break;
				}
				return false;
			}
		});
		streetEdit.addTextChangedListener(this);

		TextView streetHintText = findViewById(R.id.streetHintText);
		int addressType = getIntent().getIntExtra("INTENT_KEY_ADDRESS_TYPE", 1000);
		// Any type other than 1000 or 1001 keeps the layout's default title and hints.
		if (addressType == 1000) {
			setTitleRes(R.string.fill_in_sending_address);
			nameEdit.setHint(R.string.sender_name);
			phoneEdit.setHint(R.string.sender_phone_hint);
			streetHintText.setText(R.string.sender_street_hint);
		}
		else if (addressType == 1001) {
			setTitleRes(R.string.fill_in_collection_address);
			nameEdit.setHint(R.string.receiver_name);
			phoneEdit.setHint(R.string.receiver_phone_hint);
			streetHintText.setText(R.string.receiver_street_hint);
		}

		// 设置头部按钮状态
		confirmView = findViewById(R.id.confirmButton);
		confirmView.setText(R.string.confirm);
		confirmView.setVisibility(View.VISIBLE);
		// Confirm starts disabled. The prefill setText calls further down fire afterTextChanged,
		// so a complete prefilled address enables it right away.
		confirmView.setEnabled(false);
		confirmView.setTextColor(getResources().getColor(R.color.common_text_light_gray));
		confirmView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// addressInfo is always assigned later in onCreate, so it is set by the time
				// confirm can be tapped. Name, phone and street are trimmed before being stored.
				addressInfo.setUserName(nameEdit.getText().toString().trim());
				addressInfo.setUserPhone(phoneEdit.getText().toString().trim());
				addressInfo.setStreet(streetEdit.getText().toString().trim());
				Intent data = new Intent();
				data.putExtra("INTENT_KEY_ADDRESS_INFO", addressInfo);
				setResult(RESULT_OK, data);
				finish();
			}
		});

		// A prefilled region is shown as province, city and county separated by spaces.
		addressInfo = (ExpressDeliveryInfo)getIntent().getSerializableExtra("INTENT_KEY_ADDRESS_INFO");
		if (addressInfo != null) {
			nameEdit.setText(addressInfo.getUserName());
			phoneEdit.setText(addressInfo.getUserPhone());
			regionEdit.setText(addressInfo.getProvince() + " " + addressInfo.getCity() + " " + addressInfo.getCounty());
			streetEdit.setText(addressInfo.getStreet());
		}
		else {
			addressInfo = new ExpressDeliveryInfo();  // 未传入地址时新建
		}
	}

	public void onClickIvSelectPhoneContacts(View view) {
		// Picking from phone data rows gives a URI whose row holds both the display name and the
		// number.
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
		startActivityForResult(intent, 30);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {
			case 30:
				Uri uri;
				// A null URI is ignored. An empty cursor shows the no-contacts hint, and any
				// exception from the query, such as a denied contacts permission, shows the
				// read-failure dialog.
				if (null != (uri = data.getData())) {
					ContentResolver resolver = getContentResolver();
					Cursor phoneCursor;
					try {
						if (null != (phoneCursor = resolver.query(uri, null, null, null, null))) {
							if (phoneCursor.moveToFirst()) {
								int nameFieldColumnIndex = phoneCursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
								String contactName = phoneCursor.getString(nameFieldColumnIndex);

								int numberFieldColumnIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
								String phoneNumber = phoneCursor.getString(numberFieldColumnIndex);

								nameEdit.setText(contactName);
								phoneEdit.setText(phoneNumber);
							}
							else {
								ConfirmDialogHelper.show(InputExpressDeliveryAddressActivity.this, getString(R.string.has_no_contacts), null, null);
							}
							phoneCursor.close();
						}
					} catch (Exception e) {
						new CommonDialog.AlertDialogBuilder(this).setTitle(R.string.common_hint).setMessage(R.string.read_contacts_failure_to_visit_use_phone)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).setCancelable(true).show();
					}
				}
				break;

			case 43: {  // 获得地址
					// The picker's region parts are written straight into addressInfo. Its street
					// replaces the current one only when it is non-empty.
					addressInfo.setProvince(data.getStringExtra("INTENT_KEY_ADDRESS_PROVINCE"));
					addressInfo.setCity(data.getStringExtra("INTENT_KEY_ADDRESS_CITY"));
					addressInfo.setCounty(data.getStringExtra("INTENT_KEY_ADDRESS_COUNTY"));
					regionEdit.setText(addressInfo.getProvince() + " " + addressInfo.getCity() + " " + addressInfo.getCounty());

					String street = data.getStringExtra("INTENT_KEY_ADDRESS_STREET");
					if (!TextUtils.isEmpty(street)) {
						addressInfo.setStreet(street);
						streetEdit.setText(street);
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	// 所有输入项都填写后才允许确认
	@Override
	public void afterTextChanged(Editable s) {
		// Name, phone and street must contain non-whitespace text. Region is checked by raw length
		// only, because it is filled programmatically.
		if (nameEdit.getText().toString().trim().length() > 0 &&
				phoneEdit.getText().toString().trim().length() > 0 &&
				regionEdit.getText().length() > 0 &&
				streetEdit.getText().toString().trim().length() > 0) {
			confirmView.setEnabled(true);
			confirmView.setTextColor(getResources().getColor(R.color.common_text_black));
		}
		else {
			confirmView.setEnabled(false);
			confirmView.setTextColor(getResources().getColor(R.color.common_text_light_gray));
		}
	}
}
