/*
 * Shows a themed confirmation dialog with a title, an optional message, an optional four-column
 * grid of items and up to two buttons. The nested Builder fills a Params object. create() builds
 * the dialog from it and applies the cancel, dismiss and key settings. onCreate later inflates the
 * layout and pushes the stored texts, listeners and adapter into the views. Both buttons share one
 * click listener that looks up the listeners kept in Params, and the button setters need the views
 * found in onCreate, so they work only once the dialog has been shown.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.R;

/**
 * 图文内容确认对话框
 */
public class ConfirmDialog extends Dialog
{
	/**
	 * Same object the Builder filled; onCreate and the shared click listener both read from it.
	 */
	private Params params;
	private RecyclerView recyclerView;
	private TextView titleView;
	private TextView messageView;
	private LinearLayout buttonPanel;
	private Button positiveButton, negativeButton;
	private View divider;

	/**
	 * Callers outside this package and its subclasses obtain the dialog through Builder.create();
	 * the MessageDialogTheme style is always applied.
	 */
	protected ConfirmDialog(Params params)
	{
		super(params.context, R.style.MessageDialogTheme);
		this.params = params;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_dialog_confirm);
		titleView = findViewById(R.id.title_text);
		messageView = findViewById(R.id.message_text);
		buttonPanel = findViewById(R.id.button_panel);
		positiveButton = findViewById(R.id.positive_button);
		negativeButton = findViewById(R.id.negative_button);
		recyclerView = findViewById(R.id.recycle_panel);
		divider = findViewById(R.id.button_divider);

		// 设置对话框信息内容
		setTitle(params.title);
		setMessage(params.message);
		// One of the two title colors is always set, so the layout's own title color is overridden
		// whichever way the flag goes.
		setTitleHighlighted(params.hasTitleFlag);
		// 设置对话框按钮内容
		setPositiveButton(params.positiveText, params.positiveListener);
		// Order matters for the divider: setPositiveButton checks the negative button's visibility
		// as the layout left it, then setNegativeButton checks the positive one, so this second
		// call settles it; with both texts present the divider ends visible, with no negative text
		// it ends hidden.
		setNegativeButton(params.negativeText, params.negativeListener);
		setAdapter(params.adapter);
	}

	@Override
	public void setTitle(CharSequence title)
	{
		// A null title keeps the text the layout provides, while an empty non-null title clears
		// it.
		if (title != null && titleView != null)
		{
			titleView.setText(title);
		}
	}

	public void setMessage(CharSequence message)
	{
		if (messageView != null)
		{
			// A null or empty message hides the view entirely, so it takes no space in the layout.
			if (TextUtils.isEmpty(message))
			{
				messageView.setVisibility(View.GONE);
			}
			else
			{
				messageView.setText(message);
				messageView.setVisibility(View.VISIBLE);
			}
		}
	}

	public void setTitleHighlighted(boolean isHighlight)
	{
		if (isHighlight)
		{
			if (titleView != null)
			{
				titleView.setTextColor(params.context.getResources().getColor(R.color.colorMessageHighlight));
			}
		}
		else
		{
			if (titleView != null)
			{
				titleView.setTextColor(params.context.getResources().getColor(R.color.colorMessageTitle));
			}
		}
	}

	public void setPositiveButton(CharSequence text, OnClickListener onClick)
	{
		// The shared listener is installed even when the button is about to be hidden.
		positiveButton.setOnClickListener(buttonClickListener);
		if (TextUtils.isEmpty(text))
		{
			positiveButton.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		}
		else
		{
			positiveButton.setText(text);
			positiveButton.setVisibility(View.VISIBLE);
			// The divider is shown only when both buttons are visible; an empty text on either
			// side hides it.
			if (negativeButton.getVisibility() == View.VISIBLE)
			{
				divider.setVisibility(View.VISIBLE);
			}
		}
	}

	public void setNegativeButton(CharSequence text, OnClickListener onClick)
	{
		negativeButton.setOnClickListener(buttonClickListener);
		if (TextUtils.isEmpty(text))
		{
			negativeButton.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		}
		else
		{
			negativeButton.setText(text);
			negativeButton.setVisibility(View.VISIBLE);
			if (positiveButton.getVisibility() == View.VISIBLE)
			{
				divider.setVisibility(View.VISIBLE);
			}
		}
	}

	public void setAdapter(RecyclerView.Adapter adapter)
	{
		if (recyclerView != null)
		{
			// A fresh four-column grid layout manager is set on every call, even when no adapter
			// follows.
			recyclerView.setLayoutManager(new GridLayoutManager(params.context, 4));
			if (adapter != null)
			{
				recyclerView.setAdapter(adapter);
				recyclerView.setVisibility(View.VISIBLE);
			}
			else
			{
				// Without an adapter the grid is hidden.
				recyclerView.setVisibility(View.GONE);
			}
		}
	}

	// 按钮单击回调
	private final View.OnClickListener buttonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The listener from params is called when set; without one, the dialog is dismissed.
			if (v == positiveButton)
			{
				// Only a missing listener dismisses automatically; a listener that should close
				// the dialog must call dismiss() itself.
				if (params.positiveListener != null)
				{
					params.positiveListener.onClick(ConfirmDialog.this, BUTTON_POSITIVE);
				}
				else
				{
					dismiss();
				}
			}
			else if (v == negativeButton)
			{
				if (params.negativeListener != null)
				{
					params.negativeListener.onClick(ConfirmDialog.this, BUTTON_NEGATIVE);
				}
				else
				{
					dismiss();
				}
			}
		}
	};

	// 对话框信息参数
	public static class Params
	{
		/**
		 * Defaults leave the dialog not cancelable, not cancelled by outside touches, without an
		 * adapter and with the normal title color.
		 */
		private Context context = null;
		private CharSequence title = null;
		private CharSequence message = null;
		private boolean hasTitleFlag = false;
		public CharSequence positiveText = null;
		public DialogInterface.OnClickListener positiveListener = null;
		public CharSequence negativeText = null;
		public DialogInterface.OnClickListener negativeListener = null;
		public boolean cancelable = false;
		public boolean canceledOnTouchOutside = false;
		public RecyclerView.Adapter adapter = null;
		public DialogInterface.OnClickListener neutralListener = null;
        public DialogInterface.OnCancelListener cancelListener = null;
		public DialogInterface.OnDismissListener dismissListener = null;
		public DialogInterface.OnKeyListener keyListener = null;
	}

	// 对话框构造器
	public static class Builder
	{
		// 对话框信息参数
		private Params params = new Params();

		public Builder(Context context)
		{
			params.context = context;
		}

		public Builder setTitle(int titleId)
		{
			params.title = params.context.getText(titleId);
			return this;
		}

		public Builder setMessage(int messageId)
		{
			params.message = params.context.getText(messageId);
			return this;
		}

		public Builder setPositiveButton(int textId, OnClickListener onClick)
		{
			params.positiveText = params.context.getText(textId);
			params.positiveListener = onClick;
			return this;
		}

		public Builder setNegativeButton(int textId, OnClickListener onClick)
		{
			params.negativeText = params.context.getText(textId);
			params.negativeListener = onClick;
			return this;
		}

		/**
		 * The views are not built here; they appear only when show() triggers onCreate. The key
		 * listener is set only when present.
		 */
		public ConfirmDialog create()
		{
			ConfirmDialog confirmDialog = new ConfirmDialog(params);
			confirmDialog.setCancelable(params.cancelable);
			confirmDialog.setCanceledOnTouchOutside(params.canceledOnTouchOutside);
			confirmDialog.setOnCancelListener(params.cancelListener);
			confirmDialog.setOnDismissListener(params.dismissListener);
			if (params.keyListener != null)
			{
				confirmDialog.setOnKeyListener(params.keyListener);
			}
			return confirmDialog;
		}

		/**
		 * Returns the shown dialog so the caller can dismiss it later.
		 */
		public ConfirmDialog show()
		{
			ConfirmDialog confirmDialog = create();
			confirmDialog.show();
			return confirmDialog;
		}
	}
}
