/*
 * Lists backed-up watches together with the currently bound ones as choices, and opens
 * WatchChangeAssistantActivity for the tapped entry. onCreate merges the model's backup list with
 * its bound watch list into backupInfos. The inner WatchBackupAdapter reads that list directly for
 * both its item count and binding. The bind code from the intent is passed on unchanged to
 * whichever screen opens next: the assistant when an item is tapped, or WatchBindActivity from the
 * header action.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchBackupInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class SelectWatchChangeDataActivity extends BaseActivity {

    /**
     * The single list behind the adapter. It is filled once in onCreate before the adapter is
     * attached and never changed afterwards, so no notify calls are needed.
     */
    private List<WatchBackupInfo> backupInfos = new ArrayList();
    private String bindCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_watch_change_data_activity);
        bindCode = getIntent().getStringExtra("INTENT_KEY_BIND_CODE");

        List<WatchBackupInfo> backupWatchList = AppManager.getInstance().getWatchManagerModel().getWatchBackupList();
        // A null backup list is treated as empty, while the bound watch list below is iterated
        // without such a check.
        if (backupWatchList != null) {
            backupInfos.addAll(backupWatchList);
        }
        List<WatchInfo> watchList = AppManager.getInstance().getWatchManagerModel().getWatchList();
        // Each bound watch replaces the first backup entry with the same watch id, and its fresh
        // entry is appended, so bound watches end up after the remaining backups. For example,
        // backups [A,B] with bound [B,C] become [A] then [A,B'] then [A,B',C'].
        for (WatchInfo watchInfo : watchList) {
            for (WatchBackupInfo backupInfo : backupInfos) {
                if (backupInfo.getWatchId().equals(watchInfo.getId())) {
                    // The break right after remove ends the for-each before its iterator is used
                    // again, which would otherwise throw ConcurrentModificationException.
                    backupInfos.remove(backupInfo);
                    break;
                }
            }
            backupInfos.add(new WatchBackupInfo(watchInfo));
        }

        setTitleRes(R.string.watch_manage);

        TextView addTv = findViewById(R.id.tv_action);
        addTv.setVisibility(View.VISIBLE);
        addTv.setText(R.string.copy_relationship_title);
        addTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SelectWatchChangeDataActivity.this, WatchBindActivity.class);
                intent.putExtra("INTENT_KEY_BIND_CODE", bindCode);
                // This path passes bind type 0, while an item tap opens the assistant with change
                // type 1 instead.
                intent.putExtra("INTENT_KEY_BIND_TYPE", 0);
                SelectWatchChangeDataActivity.this.startActivity(intent);
            }
        });

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL,
                getResources().getDimensionPixelOffset(R.dimen.list_margin_start), 0,
                R.color.divider, false));
        recyclerView.setAdapter(new WatchBackupAdapter());
    }

    class WatchBackupAdapter extends RecyclerView.Adapter<WatchBackupAdapter.WatchBackupViewHolder> {

        /**
         * Builds holders from watch_backup_info_item without attaching them to the parent;
         * onCreateViewHolder delegates here.
         */
        @NonNull
        public WatchBackupViewHolder inflateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.watch_backup_info_item, parent, false);
            return new WatchBackupViewHolder(view);
        }

        public void bindItem(@NonNull final WatchBackupViewHolder holder, int position) {
            final Context context = holder.itemView.getContext();
            final WatchBackupInfo backupInfo = backupInfos.get(position);
            // A null or empty URL falls back to a fixed avatar. Glide.clear first cancels any load
            // still pending for a recycled holder, so that load cannot later replace the fallback
            // image.
            if (!TextUtils.isEmpty(backupInfo.getHeadImgUrl())) {
                Glide.with(context).load(backupInfo.getHeadImgUrl())
                        .placeholder(R.drawable.ic_child_avatar_place_holder)
                        .into(holder.avatar);
            } else {
                Glide.clear(holder.avatar);
                holder.avatar.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_train_boy_male));
            }
            holder.nickName.setText(backupInfo.getNickName());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(SelectWatchChangeDataActivity.this, WatchChangeAssistantActivity.class);
                    intent.putExtra("INTENT_KEY_WATCH_CHANGE_TYPE", 1);
                    intent.putExtra("INTENT_KEY_BIND_CODE", bindCode);
                    // The whole WatchBackupInfo travels in the intent, captured per item by the
                    // final local, so each tap sends the entry bound at that position.
                    intent.putExtra("INTENT_KEY_WATCH_BACKUP_INFO", backupInfo);
                    SelectWatchChangeDataActivity.this.startActivity(intent);
                }
            });

            // 首项顶部留出间距
            if (position == 0) {
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                lp.setMargins(0, context.getResources().getDimensionPixelOffset(R.dimen.divider_size), 0, 0);
                holder.itemView.setLayoutParams(lp);
            } else {
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                lp.setMargins(0, 0, 0, 0);
                holder.itemView.setLayoutParams(lp);
            }
        }

        class WatchBackupViewHolder extends RecyclerView.ViewHolder {
            ImageView avatar;
            TextView  nickName;

            WatchBackupViewHolder(@NonNull View itemView) {
                super(itemView);

                avatar = itemView.findViewById(R.id.iv_avatar);
                nickName = itemView.findViewById(R.id.tv_name);
            }
        }

        /**
         * The framework callbacks below only delegate to inflateViewHolder and bindItem.
         */
        @NonNull
        @Override
        public WatchBackupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull WatchBackupViewHolder holder, int position) {
            bindItem(holder, position);
        }

        @Override
        public int getItemCount() {
            // backupInfos is initialised at declaration and never reassigned, so in practice this
            // returns its size.
            return backupInfos == null ? 0 : backupInfos.size();
        }
    }
}
