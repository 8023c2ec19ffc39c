/*
 * Lets the user pick up to five watch faults from a fixed list of string resources and write a
 * detail description, then returns both to the caller as an activity result. The caller's current
 * selection and text arrive under the same two intent keys that go back out. selectedErrors holds
 * the chosen string resource ids and is shared by the adapter, row clicks and submit. Row clicks
 * toggle a fault, with a confirmation dialog for two particular faults. Submit checks the input
 * and either warns, scrolls to the description, or finishes with RESULT_OK. A hint line carries a
 * clickable span that dials the customer service number from the skin model's base config.
 */
package com.obsalin.watch2.Iflytek.UI.AfterSale;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;

import java.util.ArrayList;

/**
 * 申请售后选择手表故障界面
 */
public class WatchErrorActivity extends BaseActivity {
    /**
     * 手表故障问题列表 显示顺序：列表项填充顺序
     */
    public int[] watchErrorItems = {
            R.string.watch_error_1,
            R.string.watch_error_2,
            R.string.watch_error_3,
            R.string.watch_error_4,
            R.string.watch_error_5,
            R.string.watch_error_6,
            R.string.watch_error_7,
            R.string.watch_error_8,
            R.string.watch_error_9,
            R.string.watch_error_10,
            R.string.watch_error_11,
            R.string.watch_error_12,
            R.string.watch_error_13,
            R.string.watch_error_14,
            R.string.watch_error_15,
            R.string.watch_error_16
    };

    /**
     * 已选故障问题资源Id列表
     */
    private ArrayList<Integer> selectedErrors;

    private TextView submitView;
    private NestedScrollView scrollView;
    private EditText detailInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_error);
        setTitleRes(R.string.choose_watch_error_title);

        // The caller's list is edited in place by row clicks, and submit sends this same list
        // back.
        selectedErrors = getIntent().getIntegerArrayListExtra("INTENT_KEY_WATCH_ERROR_LIST");
        submitView = findViewById(R.id.submit);
        submitView.setText(R.string.done);
        submitView.setVisibility(View.VISIBLE);
        submitView.setTextColor(getResources().getColor(R.color.status_finish));
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 检查是否有输入
                if (selectedErrors.size() == 0 && TextUtils.isEmpty(detailInput.getText().toString())) {
                    // Both the selection and the description are empty: one hint asks for either.
                    new CommonDialog.AlertDialogBuilder(WatchErrorActivity.this)
                            .setTitle(R.string.prompt)
                            .setMessage(R.string.choose_error_or_desc_hint)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setCancelable(true)
                            .show();
                } else if (selectedErrors.size() == 0) { // 检查是否至少选择了一个故障
                    // A description was written but no fault chosen: the hint asks for at least
                    // one fault.
                    new CommonDialog.AlertDialogBuilder(WatchErrorActivity.this)
                            .setTitle(R.string.prompt)
                            .setMessage(R.string.choose_error_hint)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setCancelable(true)
                            .show();
                } else if (TextUtils.isEmpty(detailInput.getText().toString())) { // 检查详细描述问题是否有输入，如果没有，则滚动到详细描述问题
                    // No dialog here; the scroll is the only cue and the activity stays open.
                    scrollView.fullScroll(View.FOCUS_DOWN);
                } else {
                    // Only with both filled does the result go back, under the same keys this
                    // screen read, so reopening with it restores the same state.
                    Intent intent = new Intent();
                    intent.putIntegerArrayListExtra("INTENT_KEY_WATCH_ERROR_LIST", selectedErrors);
                    intent.putExtra("INTENT_KEY_WATCH_ERROR_DETAIL", detailInput.getText().toString());
                    setResult(RESULT_OK, intent);
                    WatchErrorActivity.this.finish();
                }
            }
        });

        scrollView = findViewById(R.id.scroll_view);
        RecyclerView billListView = findViewById(R.id.watch_error_list);
        billListView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, RecyclerView.VERTICAL, false);
        billListView.addItemDecoration(dividerItemDecoration);
        billListView.setAdapter(new WatchErrorAdapter());
        // A fixed size fits because the item count is the constant array length.
        billListView.setHasFixedSize(true);
        // 设置recyclerView禁止滑动
        billListView.setNestedScrollingEnabled(false);
        // With nested scrolling off, the list moves together with the NestedScrollView as one
        // page.
        billListView.setFocusable(false);

        String detail = getIntent().getStringExtra("INTENT_KEY_WATCH_ERROR_DETAIL");
        detailInput = this.findViewById(R.id.detail_input);
        detailInput.setText(detail);
        // Cleared after the prefilled text is set so the field does not start out holding focus.
        detailInput.clearFocus();

        // 热线提示中的部分文字可点击拨打客服电话
        TextView hotlineHint = findViewById(R.id.hotline_hint);
        SpannableString clickableSpanWebLinkString = new SpannableString(getString(R.string.hotline_hint));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View v) {
                // The number is read at click time, so it follows whatever the config holds then.
                String customerServicePhone = AppManager.getInstance().
                        getWatchSkinModel().getBaseConfigInfo(WatchErrorActivity.this).getCustomerServicePhone();
                Uri uri = Uri.parse("tel:" + customerServicePhone);
                Intent intent = new Intent(Intent.ACTION_DIAL,uri);
                // startActivity throws when no app can dial; the toast is shown instead.
                try {
                    WatchErrorActivity.this.startActivity(intent);
                } catch (Exception ex) {
                    Toast.makeText(WatchErrorActivity.this, R.string.startup_diailer_failed_hint, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setUnderlineText(false); // 不显示下划线
                ds.setColor(getResources().getColor(R.color.status_done));
            }
        };
        // The span covers characters 15 to 18 of the hotline_hint text, since the end index 19 is
        // exclusive. The offsets are fixed whatever the text says, and setSpan throws if the text
        // is shorter than 19 characters.
        clickableSpanWebLinkString.setSpan(clickableSpan, 15, 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is what lets the span receive clicks; the transparent highlight hides
        // the pressed background.
        hotlineHint.setMovementMethod(LinkMovementMethod.getInstance());
        hotlineHint.setHighlightColor(getResources().getColor(android.R.color.transparent));
        hotlineHint.setText(clickableSpanWebLinkString);
    }

    private class WatchErrorAdapter extends RecyclerView.Adapter<WatchErrorAdapter.ErrorItemViewHolder> {
        @Override
        public ErrorItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        public ErrorItemViewHolder inflateHolder(ViewGroup parent, int viewType) {
            return new ErrorItemViewHolder(LayoutInflater.from(WatchErrorActivity.this).
                    inflate(R.layout.item_watch_error, parent, false));
        }

        @Override
        public void onBindViewHolder(ErrorItemViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        public void bindHolder(ErrorItemViewHolder holder, int position) {
            // Each row shows the text for its resource id and is checked only when that id is in
            // selectedErrors.
            holder.itemText.setText(getString(watchErrorItems[position]));
            // Reset first because holders are recycled and would otherwise carry another row's
            // checked state.
            holder.checkBox.setChecked(false);
            for (Integer item : selectedErrors) {
                if (item == watchErrorItems[position]) {
                    holder.checkBox.setChecked(true);
                }
            }

            // Only the first row gets a top margin of divider height; the else branch clears it
            // for recycled views.
            if (position == 0) {
                RecyclerView.LayoutParams paramFirst = (RecyclerView.LayoutParams)holder.itemView.getLayoutParams();
                paramFirst.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.divider_height), 0, 0);
                holder.itemView.setLayoutParams(paramFirst);
            } else {
                RecyclerView.LayoutParams paramFirst = (RecyclerView.LayoutParams)holder.itemView.getLayoutParams();
                paramFirst.setMargins(0, 0, 0, 0);
                holder.itemView.setLayoutParams(paramFirst);
            }
        }

        @Override
        public int getItemCount() {
            return watchErrorItems.length;
        }

        private class ErrorItemViewHolder extends RecyclerView.ViewHolder {
            public TextView itemText;
            public CheckBox checkBox;

            public ErrorItemViewHolder(View itemView) {
                super(itemView);

                itemText = itemView.findViewById(R.id.item_text);
                checkBox = itemView.findViewById(R.id.item_checkbox);
                checkBox.setBackground(getResources().getDrawable(R.drawable.circle_checkbox_selector));
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Read at click time because the holder may have been rebound to another
                        // row after this listener was set; NO_POSITION, seen while a layout is
                        // pending, is ignored.
                        int position = ErrorItemViewHolder.this.getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) return;

                        // Tapping an already chosen fault removes it, even when five are chosen.
                        if (selectedErrors.contains(watchErrorItems[position])) {
                            // The Integer cast makes remove match by value; a bare int would call
                            // ArrayList.remove by index.
                            selectedErrors.remove((Integer) watchErrorItems[position]);
                            notifyDataSetChanged();
                        } else {
                            // 最多只能选择5个维修项目
                            if (selectedErrors.size() == 5) {
                                // Adding is refused once five faults are chosen.
                                Toast.makeText(WatchErrorActivity.this, R.string.pick_up_hint, Toast.LENGTH_SHORT).show();
                            } else {
                                // Faults 5 and 11 need confirmation: think_again only closes the
                                // dialog, while continue_submit adds the fault. Fault 5's message
                                // depends on the charging mode: 0 picks the magnetic-charging
                                // text, any other value the contact-charging text.
                                if (watchErrorItems[position] == R.string.watch_error_5) {
                                    String chargingModeDesc;
                                    if (AppManager.getInstance().getWatchSkinModel().getBaseConfigInfo(WatchErrorActivity.this).getChargingMode()
                                            == 0) {
                                        chargingModeDesc = getString(R.string.watch_damage_hint_tip_magnetic_charging);
                                    } else {
                                        chargingModeDesc = getString(R.string.watch_damage_hint_tip_contact_charging);
                                    }
                                    new CommonDialog.AlertDialogBuilder(WatchErrorActivity.this)
                                            .setTitle(R.string.watch_error_screen_hint_title)
                                            .setMessage(chargingModeDesc)
                                            .setPositiveButton(R.string.think_again, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                   dialog.dismiss();
                                                }
                                            })
                                            .setNegativeButton(R.string.continue_submit, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    // position is the final local taken at click time,
                                                    // and watchErrorItems never changes, so the fault
                                                    // added is the one tapped.
                                                    selectedErrors.add(watchErrorItems[position]);
                                                    notifyDataSetChanged();
                                                }
                                            })
                                            .setCancelable(true)
                                            .setCanceledOnTouchOutside(true)
                                            .show();
                                } else if (watchErrorItems[position] == R.string.watch_error_11) {
                                    new CommonDialog.AlertDialogBuilder(WatchErrorActivity.this)
                                            .setTitle(R.string.watch_error_screen_title)
                                            .setMessage(R.string.watch_error_screen_hint)
                                            .setPositiveButton(R.string.think_again, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .setNegativeButton(R.string.continue_submit, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    selectedErrors.add(watchErrorItems[position]);
                                                    notifyDataSetChanged();
                                                }
                                            })
                                            .setCancelable(true)
                                            .setCanceledOnTouchOutside(true)
                                            .show();
                                } else {
                                    selectedErrors.add(watchErrorItems[position]);
                                    // notifyDataSetChanged rebinds every row so all checkboxes
                                    // match selectedErrors.
                                    notifyDataSetChanged();
                                }
                            }
                        }
                    }
                });
            }
        }
    }
}
