/*
 * Edits a task's title and lets the user pick one of 20 icons in a non-scrolling five-column grid,
 * returning both as the result. onCreate reads the title and icon URL from the intent, initViews
 * sets up the title watcher, save button and grid, and loadIcon then shows the chosen icon in the
 * header image. The icon field is shared state: the adapter's constructor fills in a default when
 * it is empty, each grid tap replaces it through loadIcon and a rebind, and the save click returns
 * whatever it holds. Save is grey and not clickable while the trimmed title is empty, and the
 * click handler checks again before returning.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.SpacingItemDecoration2;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;

public class ModifyTaskTitleIconActivity extends BaseActivity {
    private EditText titleEdit;
    private TextView saveButton;
    private RecyclerView iconList;
    private String title;
    /**
     * URL of the selected variant of the chosen icon; the grid compares it with each position's
     * selected URL to decide which cell is highlighted.
     */
    private String icon;
    private ImageView iconView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_modify_task_title_icon);
        title = getIntent().getStringExtra("INTENT_KEY_TITLE");
        icon = getIntent().getStringExtra("INTENT_KEY_TASK_ICON");
        initViews();
        // The field is read after initViews, so it already holds any default the adapter
        // filled in, and iconView has been found.
        loadIcon(icon);
    }

    private void initViews() {
        setTitleRes(R.string.modify_task_title_icon);
        saveButton = findViewById(R.id.tv_done);
        saveButton.setText(R.string.done);
        saveButton.setVisibility(View.VISIBLE);
        // Assigned before the adapter is created, because the adapter's constructor may call
        // loadIcon, which draws into this view.
        iconView = findViewById(R.id.iv_task_icon);
        titleEdit = findViewById(R.id.et_title);
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only input such as "   " trims to length 0 and disables save.
                setSaveEnabled(s.toString().trim().length() == 0 ? false : true);
            }
        });
        // The explicit disable is needed for an empty title, because the watcher only runs when
        // the text changes; setSelection puts the cursor after the preset text.
        if (!TextUtils.isEmpty(title)) {
            titleEdit.setText(title);
            titleEdit.setSelection(title.length());
            setSaveEnabled(true);
        } else {
            setSaveEnabled(false);
        }
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text is what gets returned, and this local hides the title field.
                // The empty check repeats the one the watcher makes, so an empty title never
                // leaves this screen.
                String title = titleEdit.getText().toString().trim();
                if (TextUtils.isEmpty(title)) {
                    ErrorDialogHelper.showErrorResId(ModifyTaskTitleIconActivity.this, R.string.task_title_should_not_be_empty);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_KEY_TITLE", title);
                    intent.putExtra("INTENT_KEY_TASK_ICON", icon);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        iconList = findViewById(R.id.rv_icon_list);
        iconList.setHasFixedSize(false);
        // Vertical scrolling is off, so the 20 icons lay out as four rows of five inside the page.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 5) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        gridLayoutManager.setStackFromEnd(false);
        iconList.setLayoutManager(gridLayoutManager);
        iconList.addItemDecoration(new SpacingItemDecoration2(0, (int)getResources().getDimension(R.dimen.icon_size), getResources().getColor(R.color.list_divider_white)));
        iconList.setNestedScrollingEnabled(false);
        iconList.setAdapter(new IconAdapter());
    }

    private void setSaveEnabled(boolean enabled) {
        if (enabled) {
            saveButton.setTextColor(getResources().getColor(R.color.common_active_text));
            saveButton.setClickable(true);
        } else {
            saveButton.setTextColor(getResources().getColor(R.color.gray_a0));
            saveButton.setClickable(false);
        }
    }

    /**
     * Callers pass the new URL, which keeps the field and the header image in step; dontAnimate
     * shows the new image without a transition.
     */
    private void loadIcon(String icon) {
        this.icon = icon;
        Glide.with(this).load(this.icon)
                .dontAnimate()
                .into(iconView);
    }

    protected class IconAdapter extends RecyclerView.Adapter<ModifyTaskTitleIconActivity.IconAdapter.IconViewHolder> {

        public class IconViewHolder extends RecyclerView.ViewHolder {

            ImageView icon;

            public IconViewHolder(View rootView) {
                super(rootView);
                icon = rootView.findViewById(R.id.iv_task_icon);
            }
        }

        /**
         * Runs inside initViews; with no incoming icon, the first icon's selected variant becomes
         * the default and is shown at once.
         */
        public IconAdapter() {
            if (TextUtils.isEmpty(ModifyTaskTitleIconActivity.this.icon)) {
                ModifyTaskTitleIconActivity.this.icon = buildIconUrl(0, true);
                loadIcon(ModifyTaskTitleIconActivity.this.icon);
            }
        }

        @Override
        public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_task_icon_item, parent, false);
            return new IconViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final IconViewHolder holder, final int position) {
            // Only the cell whose selected URL equals the current icon loads the selected image;
            // every other cell loads the plain variant. An incoming icon that matches no position
            // leaves all 20 cells plain.
            if (TextUtils.equals(ModifyTaskTitleIconActivity.this.icon, buildIconUrl(position, true))) {
                Glide.with(holder.itemView.getContext())
                        .load(ModifyTaskTitleIconActivity.this.icon)
                        .dontAnimate()
                        .into(holder.icon);
            } else {
                Glide.with(holder.itemView.getContext())
                        .load(buildIconUrl(position, false))
                        .dontAnimate()
                        .into(holder.icon);
            }
            holder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap makes this position's selected URL the current icon and updates the
                    // header; rebinding every cell turns the old highlight back to plain.
                    loadIcon(buildIconUrl(position, true));
                    notifyDataSetChanged();
                }
            });
        }

        /**
         * Builds the icon URL for the given position; the selected variant carries a "_selected" suffix.
         */
        private String buildIconUrl(int position, boolean selected) {
            StringBuilder sb = new StringBuilder();
            sb.append("http://cdn.example/pic/task_icon_");
            // Positions are zero-based but the number is one-based and padded to two digits:
            // position 0 gives "01" and position 19 gives "20".
            sb.append(String.format("%02d", position + 1));
            if (selected) {
                sb.append("_selected");
            }
            sb.append(".png");
            return sb.toString();
        }

        @Override
        public int getItemCount() {
            // Fixed at 20, matching the numbers 01 to 20 that buildIconUrl produces.
            return 20;
        }
    }
}
