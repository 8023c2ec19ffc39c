/*
 * Turns a list of remote album resources into a grid of month headers followed by picture and
 * video cells, and manages their selection and download display. setItems flattens the resources
 * into one list that mixes Calendar headers with RemoteResInfo entries, and getItemViewType tells
 * the two apart by class. Binding a cell reads cache paths from the RemoteModel. It then either
 * loads the file with Glide or starts or joins a download, registering a RemoteTask that updates
 * the cell as the request reports back. A tag on the thumbnail view records which resource a
 * recycled holder shows, and each asynchronous callback checks that tag before touching the cell.
 */
package com.obsalin.watch2.Iflytek.UI.Album;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Remote.RemoteModel;
import com.obsalin.watch2.Iflytek.Model.Remote.RemoteResInfo;
import com.obsalin.watch2.Iflytek.Model.Remote.RemoteTask;
import com.obsalin.watch2.Iflytek.Model.Remote.RemoteTaskGroup;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.CustomView.CircleArcProgressView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These view-type values are repeated in SpacingItemDecoration, which compares them with what
     * this adapter returns, so both copies must change together.
     */
    private final static int IT_DATEHEADER = 1000;
    private final static int IT_RESITEM = 1001;

    /**
     * A Calendar entry marks the start of a month group and a RemoteResInfo is one cell; adapter
     * positions index this list directly.
     */
    private ArrayList<Object> items = new ArrayList<Object>();
    private Set<Long> selectedIds = new HashSet<Long>();
    private Set<Long> checkedIds = new HashSet<Long>();
    private boolean editMode = false;
    private AlbumDetailActivity activity;
    /**
     * Counts only resources, not headers, so it can be compared with the size of a full selection.
     */
    private int totalCount;

    public AlbumAdapter(AlbumDetailActivity activity) {
        this.activity = activity;
    }

    /**
     * A header is added only when the year or month differs from the last header, so the input
     * must already be grouped by month. For example, three resources from one month followed by
     * two from the next give header, three cells, header, two cells; an unsorted list can repeat a
     * month.
     */
    public void setItems(ArrayList<RemoteResInfo> resList) {
        ArrayList<RemoteResInfo> resInfos = resList;
        totalCount = resInfos.size();
        items.clear();
        Calendar tmp = Calendar.getInstance();
        tmp.set(1900, 0, 1); //设置一个不会匹配的初始时间,保证第一项前插入日期标题
        for (RemoteResInfo res : resInfos) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(res.getCreateTime());
            if (cal.get(Calendar.YEAR) != tmp.get(Calendar.YEAR) ||
                    cal.get(Calendar.MONTH) != tmp.get(Calendar.MONTH)) {
                items.add(cal);
                tmp = cal;
            }
            items.add(res);
        }
    }

    /**
     * Both entering and leaving edit mode start with an empty selection, after which every cell
     * position is reported to the activity.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        this.selectedIds.clear();
        refreshSelection();
    }

    /**
     * With select false the selection is simply cleared. With true every resource id is added and
     * headers are skipped, so with distinct ids the selection size then equals totalCount.
     */
    public void selectAll(boolean select) {
        selectedIds.clear();
        if (select) {
            for (Object item : items) {
                if (item instanceof RemoteResInfo) {
                    RemoteResInfo resInfo = (RemoteResInfo) item;
                    selectedIds.add(resInfo.getId());
                }
            }
        }
        refreshSelection();
    }

    /**
     * Calls the activity once per resource with that resource's index in items; headers produce no
     * call.
     */
    public void refreshSelection() {
        for (Object item : items) {
            if (item instanceof RemoteResInfo) {
                activity.setPhotoListPosition(items.indexOf(item));
            }
        }
    }

    public Set<Long> getSelectedIds() {
        return selectedIds;
    }

    /**
     * Removes each currently selected id from checkedIds and then adds the given set, so an id
     * found in both the selection and set ends up present.
     */
    public void setCheckedIds(Set<Long> set){
        for(long id : selectedIds)
            checkedIds.remove(id);
        checkedIds.addAll(set);
    }

    /**
     * Any entry that is not a RemoteResInfo, which in setItems means a Calendar, is treated as a
     * header.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof RemoteResInfo)
            return IT_RESITEM;
        return IT_DATEHEADER;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching gives the item the parent's layout
        // params, which the header holder relies on when it casts them.
        if (viewType == IT_RESITEM)
            return new ResViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_remote_res, parent, false));
        return new DateHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_remote_date, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final Context context = holder.itemView.getContext();
        if (holder instanceof DateHeaderViewHolder) {
            final DateHeaderViewHolder dateHeaderViewHolder = (DateHeaderViewHolder) holder;
            // Calendar.MONTH counts from zero, so one is added before formatting; the format
            // string receives the year first and then the month.
            Calendar cal = (Calendar) items.get(position);
            String dateDesc = String.format(context.getString(R.string.contactSyncProgressFormat),
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
            dateHeaderViewHolder.dateText.setText(dateDesc);
        } else if (holder instanceof ResViewHolder) {
            final ResViewHolder resViewHolder = (ResViewHolder) holder;
            final RemoteResInfo resInfo = (RemoteResInfo) items.get(position);
            // In edit mode a tap toggles the id in selectedIds and reports the cell's position to
            // the activity. Outside edit mode the check mark is hidden and a tap opens the
            // preview. The listener is replaced on every bind because the holder may have served
            // another resource.
            if (editMode) {
                resViewHolder.checkView.setVisibility(View.VISIBLE);
                resViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectedIds.contains(resInfo.getId()))
                            selectedIds.remove(resInfo.getId());
                        else
                            selectedIds.add(resInfo.getId());
                        activity.setPhotoListPosition(items.indexOf(resInfo));
                    }
                });

                // The check icon reflects selectedIds at bind time, so it changes only when this
                // cell is bound again.
                if (selectedIds.contains(resInfo.getId()))
                    resViewHolder.checkView.setImageResource(R.drawable.record_photo_checked);
                else
                    resViewHolder.checkView.setImageResource(R.drawable.record_photo_unchecked);
            } else {
                resViewHolder.checkView.setVisibility(View.GONE);
                resViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.openPhotoPreview(resInfo.getId());
                    }
                });
            }


            // 判定加载缩略图是否被覆写的Id
            final Object boundId = resInfo.getId();
            // When the same id is bound again, the thumbnail already shown is kept. For a
            // different id the old picture is removed at once, so a recycled cell never shows the
            // previous resource while its own image loads.
            if (!boundId.equals(resViewHolder.getBoundId())) {
                // 如果ViewHolder对应的boundId和新的boundId不一致,清空已有图片
                resViewHolder.thumbnailView.setImageDrawable(null);
                // 同时将boundId设置为新id
                resViewHolder.setBoundId(boundId);
            }

            // 4: 视频
            if (resInfo.getResType() == 4) {
                resViewHolder.playIconView.setVisibility(View.VISIBLE);
                resViewHolder.durationText.setVisibility(View.VISIBLE);
                resViewHolder.durationText.setText(DateUtil.formatSecondsClock(resInfo.getDuration()));
                // The colour is reset here because showProgress may have turned this recycled text
                // into a percentage drawn in the downloading colour.
                resViewHolder.durationText.setTextColor(context.getResources().getColor(R.color.colorAlbumDownloaded));
                //下载(如果不存在)并加载视频缩略图
                String thumbnailPath = AppManager.getInstance().getRemoteModel().getResThumbnailPath(activity.getWatchInfo().getId(), resInfo);
                if (!TextUtils.isEmpty(thumbnailPath)) {
                    resViewHolder.loadThumbnail(context, thumbnailPath, boundId);
                } else {
                    // Runs when the thumbnail request reports back. It returns early if the holder
                    // now shows another resource or no request is registered for the URL, and it
                    // loads the thumbnail only when the request has finished with resultCode 10.
                    RemoteTask remoteTask = new RemoteTask() {
                        @Override
                        public void execute() {
                            if (!boundId.equals(resViewHolder.getBoundId())) {
                                return;
                            }
                            TokenRequest request = AppManager.getInstance().getRemoteModel().pendingRequests.get(resInfo.getThumbnailFileDownloadUrl());
                            if (request == null)
                                return;

                            if (request.isFinished() && request.resultCode == 10) {
                                String thumbnailPath = AppManager.getInstance().getRemoteModel().getResThumbnailPath(activity.getWatchInfo().getId(), resInfo);
                                if (!TextUtils.isEmpty(thumbnailPath)) {
                                    resViewHolder.loadThumbnail(context, thumbnailPath, boundId);
                                }
                            }
                        }
                    };
                    // With no request for the thumbnail URL, or only a finished one, a new
                    // download starts with the callback; otherwise the callback joins the running
                    // request. The first callback of a pending request is cast to RemoteTaskGroup,
                    // so pending requests must hold a group in that slot, and the group is
                    // executed immediately after the task is added.
                    TokenRequest tokenRequest = AppManager.getInstance().getRemoteModel().pendingRequests.get(resInfo.getThumbnailFileDownloadUrl());
                    if (tokenRequest == null || tokenRequest.isFinished()) {
                        AppManager.getInstance().getRemoteModel().downloadResource(context, activity.getWatchInfo().getId(), resInfo, RemoteModel.DOWNLOAD_RES_TYPE.VideoThumbnailPicture, remoteTask);
                    } else {
                        RemoteTaskGroup group = (RemoteTaskGroup) tokenRequest.callbacks.get(0);
                        group.addTask(remoteTask);
                        group.execute();
                    }
                }
            } else {
                resViewHolder.playIconView.setVisibility(View.GONE);
                resViewHolder.durationText.setVisibility(View.GONE);
            }
            //下载(如果不存在)并加载文件/图片
            String filePath = AppManager.getInstance().getRemoteModel().getResCachePath(activity.getWatchInfo().getId(), resInfo);
            // A cached file means the resource is already downloaded, so the status overlay is
            // cleared. For pictures the file itself becomes the thumbnail, while videos keep the
            // separate thumbnail handled above.
            if (!TextUtils.isEmpty(filePath)) {
                resViewHolder.showDownloaded(resInfo.getResType());

                if (resInfo.getResType() != 4) {
                    resViewHolder.loadThumbnail(context, filePath, boundId);
                }
            } else {
                // Callback for the full file download. After the rebinding check it shows progress
                // while the request runs and shows the downloaded state and image on resultCode
                // 10. Any other finished result makes it re-read the stored download state to
                // choose the error, paused or retry display.
                RemoteTask remoteTask = new RemoteTask() {
                    @Override
                    public void execute() {
                        if (!boundId.equals(resViewHolder.getBoundId())) {
                            return;
                        }
                        TokenRequest request = AppManager.getInstance().getRemoteModel().pendingRequests.get(resInfo.getDownloadFileUrl());
                        if (request == null)
                            return;

                        if (request.isFinished()) {
                            if (request.resultCode == 10) {
                                resViewHolder.showDownloaded(resInfo.getResType());
                                String thumbnailPath = AppManager.getInstance().getRemoteModel().getResCachePath(activity.getWatchInfo().getId(), resInfo);
                                if (!TextUtils.isEmpty(thumbnailPath) && resInfo.getResType() != 4) {
                                    resViewHolder.loadThumbnail(context, thumbnailPath, boundId);
                                }
                            } else {
                                // 失败,重新获取res的下载状态
                                RemoteResInfo resInfo1 = AppManager.getInstance().getRemoteModel().getResInfo(activity.getWatchInfo().getId(), resInfo.getResType(), resInfo.getId());

                                if (resInfo1.getDownloadState() == 14) {
                                    //显示失败图标
                                    resViewHolder.showError(resInfo.getResType());
                                } else if (resInfo1.getDownloadState() == 13) {
                                    //显示暂停图标
                                    resViewHolder.showPaused(resInfo.getResType());
                                } else {
                                    //显示重新下载
                                    resViewHolder.showRetryState();
                                }
                            }
                        } else {
                            //显示进度
                            resViewHolder.showProgress(context, resInfo.getResType(), request.progress);
                        }
                    }
                };
                // A running request for the file is joined just as for thumbnails. With none,
                // pictures start downloading automatically, but a video only shows its stored
                // download state, so this method never starts a video file download.
                TokenRequest tokenRequest = AppManager.getInstance().getRemoteModel().pendingRequests.get(resInfo.getDownloadFileUrl());
                if (tokenRequest != null && !tokenRequest.isFinished()) {
                    RemoteTaskGroup group = (RemoteTaskGroup) tokenRequest.callbacks.get(0);
                    group.addTask(remoteTask);
                    group.execute();
                } else {
                    if (resInfo.getResType() == 4) {
                        RemoteResInfo resInfo1 = AppManager.getInstance().getRemoteModel().getResInfo(activity.getWatchInfo().getId(), resInfo.getResType(), resInfo.getId());

                        if (resInfo1.getDownloadState() == 14) {
                            //显示失败图标
                            resViewHolder.showError(resInfo.getResType());
                        } else if (resInfo1.getDownloadState() == 13) {
                            //显示暂停图标
                            resViewHolder.showPaused(resInfo.getResType());
                        } else {
                            //显示重新下载
                            resViewHolder.showRetryState();
                        }
                    } else {
                        AppManager.getInstance().getRemoteModel().downloadResource(context, activity.getWatchInfo().getId(), resInfo, RemoteModel.DOWNLOAD_RES_TYPE.Picture, remoteTask);
                    }
                }
            }
        }
        // 设置tab状态 有无选中图片
        if (selectedIds.size() > 0) {
            activity.setTabActive(true);
        } else {
            activity.setTabActive(false);
        }
        // 设置选中全部的图标状态
        if (selectedIds.size() == totalCount) {
            activity.setSelectAllState(true);
        } else {
            activity.setSelectAllState(false);
        }

        //给第一项设置top间距
        if (position == 0) {
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            lp.setMargins(0, context.getResources().getDimensionPixelOffset(R.dimen.dp21), 0, 0);
            holder.itemView.setLayoutParams(lp);
        } else {
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            lp.setMargins(0, 0, 0, 0);
            holder.itemView.setLayoutParams(lp);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }


    /**
     * Header cell that spans every column of the staggered grid.
     */
    private class DateHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView dateText;

        private DateHeaderViewHolder(View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.dateText);
            // The cast requires the RecyclerView to use a StaggeredGridLayoutManager, because that
            // manager supplies these layout params when the view is inflated against it.
            StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) itemView.getLayoutParams();
            params.setFullSpan(true);
            itemView.setLayoutParams(params);
        }
    }

    /**
     * Cell for one resource. The show methods below switch its overlay views, and each sets every
     * status view it uses, so a recycled cell drops its earlier state.
     */
    private class ResViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnailView, checkView, playIconView, statusIconView;
        private TextView statusText, durationText;
        private CircleArcProgressView progressView;

        private ResViewHolder(View itemView) {
            super(itemView);
            thumbnailView = itemView.findViewById(R.id.thumbnailView);
            checkView = itemView.findViewById(R.id.checkView);
            playIconView = itemView.findViewById(R.id.playIconView);
            statusIconView = itemView.findViewById(R.id.statusIconView);
            statusText = itemView.findViewById(R.id.statusText);
            durationText = itemView.findViewById(R.id.durationText);
            progressView = itemView.findViewById(R.id.progressView);
        }

        /**
         * The id is stored as a view tag under a dedicated key, so it stays with the recycled view
         * across binds.
         */
        void setBoundId(Object boundId) {
            thumbnailView.setTag(R.id.tag_thumbnail_bound_id, boundId);
        }

        Object getBoundId() {
            return thumbnailView.getTag(R.id.tag_thumbnail_bound_id);
        }

        /**
         * Loading is skipped for a destroyed Activity because Glide refuses to start a load for
         * one. The SimpleTarget is not tied to this view, so a result is applied only if the cell
         * still holds the same bound id when it arrives.
         */
        void loadThumbnail(final Context context, String path, final Object boundId) {
            if (context != null) {
                if (context instanceof Activity) {
                    if (((Activity) context).isDestroyed()) {
                        return;
                    }
                }
                Glide.with(context).load(path).into(new SimpleTarget<GlideDrawable>() {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        //判定是否被覆写
                        if (boundId.equals(getBoundId())) {
                            thumbnailView.setImageDrawable(resource);
                        }
                    }
                });
            }
        }

        void showRetryState() {
            statusIconView.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(R.string.album_res_to_be_download);
        }

        //显示进度
        void showProgress(Context context, int resType, int progress) {
            if (resType == 4) {
                statusIconView.setVisibility(View.GONE);
                statusText.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
                progressView.setProgress(progress);
            } else {
                statusIconView.setVisibility(View.VISIBLE);
                statusIconView.setImageResource(R.drawable.album_image_downloading);
                statusText.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
                durationText.setVisibility(View.VISIBLE);
                String progressDesc = progress + "%";
                durationText.setText(progressDesc);
                durationText.setTextColor(context.getResources().getColor(R.color.colorAlbumDownloading));
            }
        }

        //下载完毕
        void showDownloaded(int resType) {
            statusIconView.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
            if (resType != 4) {
                //图片不需要显示视频时间
                durationText.setVisibility(View.GONE);
            }
        }

        //显示暂停状态
        void showPaused(int resType) {
            statusIconView.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
            statusIconView.setImageResource(R.drawable.album_image_pause);
            statusText.setText(R.string.album_download_pause);
            progressView.setVisibility(View.GONE);
            if (resType != 4) {
                //图片需要额外隐藏视频时间
                durationText.setVisibility(View.GONE);
            }
        }

        //显示错误状态,下载资料失败
        void showError(int resType) {
            statusIconView.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
            statusIconView.setImageResource(R.drawable.album_image_download_err);
            statusText.setText(R.string.album_download_fail);
            progressView.setVisibility(View.GONE);
            if (resType != 4) {
                //图片需要额外隐藏视频时间
                durationText.setVisibility(View.GONE);
            }
        }
    }
}
