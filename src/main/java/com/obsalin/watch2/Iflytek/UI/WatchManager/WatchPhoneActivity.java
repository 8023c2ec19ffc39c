/*
 * Edits a watch phone number and returns it to the caller. The field starts from saved state or
 * the INTENT_KEY_WATCH_PHONE extra, and each edit passes through RegexUtil.normalizePhone. The
 * done button checks the text before handing it back under the same key with RESULT_OK.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import com.obsalin.watch2.Iflytek.R;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.obsalin.watch2.Iflytek.Helper.RegexUtil;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

public class WatchPhoneActivity extends BaseActivity
{
	private EditText phoneEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_watch_phone);
		setTitleRes(R.string.watch_phone_title);

		// 初始化控件
		ImageView btnDone = findViewById(R.id.iv_done);

		String strWatchPhone;

		// 当前手机号
		if (savedInstanceState != null)
		{
			// Saved state wins over the intent, so text typed before recreation is kept.
			// onSaveInstanceState writes it under the same key.
			strWatchPhone = savedInstanceState.getString("INTENT_KEY_WATCH_PHONE");
		}
		else
		{
			Intent intent = getIntent();
			strWatchPhone = intent.getStringExtra("INTENT_KEY_WATCH_PHONE");
		}

		phoneEditText = findViewById(R.id.et_watch_phone);
		if (phoneEditText != null)
		{
			phoneEditText.setText(strWatchPhone);
			phoneEditText.setSelection(phoneEditText.length());

			phoneEditText.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}

				@Override
				public void afterTextChanged(Editable s)
				{
					String text = RegexUtil.normalizePhone(s.toString());
					if (!text.equals(s.toString()))
					{
						// setText fires this watcher again. The equals check above skips the
						// rewrite once the text is already in normalized form, and the cursor goes
						// back to the end.
						phoneEditText.setText(text);
						phoneEditText.setSelection(phoneEditText.length());
					}
				}
			});
		}
		if (btnDone != null)
		{
			btnDone.setVisibility(View.VISIBLE);
			btnDone.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String phoneNum = phoneEditText.getText().toString();

					// phone num
					if (TextUtils.isEmpty(phoneNum))
					{
						ErrorDialogHelper.showErrorResId(WatchPhoneActivity.this, R.string.watch_phone_empty);
						return;
					}
					else if (phoneNum.length() < 2 || !RegexUtil.isPhoneNumber(phoneNum))
					{
						ErrorDialogHelper.showErrorResId(WatchPhoneActivity.this, R.string.phone_number_invalid);
						return;
					}

					Intent intent = new Intent();
					intent.putExtra("INTENT_KEY_WATCH_PHONE", phoneNum);
					setResult(RESULT_OK, intent);
					finish();
				}
			});
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("INTENT_KEY_WATCH_PHONE", phoneEditText.getText().toString());
	}

}
