/*
 * Shows a swipeable pager of a watch's remote album items, pictures and videos, from a list passed
 * in the intent. From this screen the user can play a downloaded video, save the current item to
 * the phone album, and, for an admin viewing the watch album, delete it from the watch. Each page
 * is a view holder bound to a resource id through a view tag. Asynchronous RemoteTask callbacks
 * check that tag before touching the view, and they attach to TokenRequests that RemoteModel keeps
 * in pendingRequests keyed by download URL, joining a running request for the same URL instead of
 * starting another. Deleted ids collect in deletedIds and go back to the caller whenever the
 * screen closes through finishWithResult.
 */
package com.obsalin.watch2.Iflytek.UI.Album;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.Model.Remote.RemoteModel;
import com.obsalin.watch2.Iflytek.Model.Remote.RemoteResInfo;
import com.obsalin.watch2.Iflytek.Model.Remote.RemoteTask;
import com.obsalin.watch2.Iflytek.Model.Remote.RemoteTaskGroup;
import com.obsalin.watch2.Iflytek.Model.Shared.FileUriHelper;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.CustomView.CircleArcProgressView;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Util.Common.NetworkHelper;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * 照片预览页面，可以查看手表中的云相册图片，包括视频
 */
public class PhotoPreviewActivity extends BaseActivity
{
    /**
     * 当前显示的图片列表
     */
    private ArrayList<RemoteResInfo> photoList;
    /**
     * 列表已经删除的图片ID
     */
    private ArrayList<Long> deletedIds = new ArrayList<>();
    private ViewPager viewPager;
    /**
     * Recreated page by page on every notifyDataSetChanged, because the adapter reports
     * POSITION_NONE for all items.
     */
    private PhotoPagerAdapter pagerAdapter;
    /**
     * Current watch, read once in onCreate; its id keys every RemoteModel lookup, cache path and
     * download here, and its isAdmin decides whether delete is offered.
     */
    private WatchInfo watchInfo;
    /**
     * Kept across delete requests: LoadingDialogHelper.showLoading receives the previous instance
     * and its return replaces it, and dismissLoading closes whatever is stored here.
     */
    private LoadingDialog progressDialog;
    private TextView dateText;


    /**
     * 创建PhotoPreviewActivity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_preview);
        watchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatch();
        // initViews creates and attaches pagerAdapter, so it must run before initPhotoList,
        // which calls notifyDataSetChanged on it. watchInfo is read first because initViews
        // checks isAdmin.
        initViews();
        initPhotoList();
    }

    /**
     * 初始化控件和事件
     */
    private void initViews()
    {
        // 获取控件引用
        dateText = findViewById(R.id.tv_date);
        viewPager = findViewById(R.id.vp_content);
        ImageView backIcon = findViewById(R.id.iv_back);
        LinearLayout downloadLayout = findViewById(R.id.ll_export_to_album);
        LinearLayout deleteLayout = findViewById(R.id.ll_delete);
        Space space = findViewById(R.id.view_space);

        // 绑定事件
        backIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        // A missing extra yields null, which, like any category other than WATCH_ALBUM, leaves the
        // delete button and spacer with whatever visibility the layout declares.
        RemoteResInfo.RemoteResCategory category = (RemoteResInfo.RemoteResCategory) getIntent().
                getSerializableExtra("INTENT_KEY_REMOTE_RES_CATEGORY");
        if (category == RemoteResInfo.RemoteResCategory.WATCH_ALBUM)
        {
            // 管理员可以删除
            if (watchInfo.isAdmin())
            {
                deleteLayout.setVisibility(View.VISIBLE);
                space.setVisibility(View.VISIBLE);
            }
            else
            {
                deleteLayout.setVisibility(View.GONE);
                space.setVisibility(View.GONE);
            }
        }

        downloadLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Export always passes through the storage permission check first; below Android M
                // that check exports at once.
                PhotoPreviewActivity.this.checkStoragePermission();
            }
        });
        deleteLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Nothing is sent to the watch until the user confirms; the negative button only
                // closes the dialog.
                new CommonDialog.AlertDialogBuilder(PhotoPreviewActivity.this).setTitle(R.string.prompt)
                        .setMessage(R.string.did_you_delete_this_photo).setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // deletePhoto only sends the request; the item leaves the list
                                // later, when the request's step sees a done state with a good
                                // result code.
                                deletePhoto();
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }).show();
            }
        });

        // 绑定交互事件
        pagerAdapter = new PhotoPagerAdapter();
        // The adapter is attached while photoList is still null, so getCount returns 0 and the
        // pager stays empty until initPhotoList fills the list.
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                // Pager positions index photoList directly; they stay in step because every
                // removal from the list is followed by notifyDataSetChanged.
                RemoteResInfo info = photoList.get(position);
                // Besides the date, the refresh after this re-instantiates every attached page, so
                // a neighbouring video page can now pass the current-item test in instantiateItem
                // and start its automatic download.
                showDate(info.getCreateTime());
                // 重新设置所有已经提前加载的图片的状态
                pagerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });
    }

    /**
     * 读取传入的图片列表，并定位到当前图片
     */
    private void initPhotoList()
    {
        // The intent's list becomes the working list; removePhotoAt mutates it in place and the
        // adapter reads it on every call.
        photoList = (ArrayList<RemoteResInfo>) getIntent().getSerializableExtra("INTENT_KEY_PHOTO_LIST");
        pagerAdapter.notifyDataSetChanged();
        // With the default of -1 no item is expected to match, so position stays 0 and the loop
        // sets no date.
        long currentId = getIntent().getLongExtra("INTENT_KEY_CURRENT_PHOTO_ID", -1);
        int position = 0;
        for (RemoteResInfo info : photoList)
        {
            if (info.getId() == currentId)
            {
                // Example: ids [5, 8, 9] with currentId 8 give position 1, and the date of item 8
                // is shown immediately.
                position = photoList.indexOf(info);
                showDate(info.getCreateTime());
                break;
            }
        }
        // ViewPager reports onPageSelected only when the item changes, so selecting position 0
        // here fires no callback; the showDate call in the loop covers that case.
        viewPager.setCurrentItem(position);
    }

    /**
     * Builds the date label from the photo_preview_date_fmt format: a relative date from DateUtil
     * plus hour and minute. Everything after the first newline is then shrunk to hint_text_size.
     * If the formatted text has no newline, indexOf returns -1, so index becomes 0 and the whole
     * string takes the smaller size.
     */
    private void showDate(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        String dateStr = String.format(getString(R.string.photo_preview_date_fmt),
                DateUtil.formatRelativeDate(this, calendar.getTimeInMillis()),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        int index = dateStr.indexOf("\n") + 1;
        SpannableString spannableString = new SpannableString(dateStr);
        spannableString.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelOffset(
                R.dimen.hint_text_size)), index, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        dateText.setText(spannableString);
    }

    private void playVideo(String path)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(path);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            intent.setDataAndType(FileUriHelper.getUriForFile(this, file), "video/*");
            FileUriHelper.setReadPermission(intent, false);
        }
        else
        {
            intent.setDataAndType(Uri.fromFile(file), "video/*");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try
        {
            startActivity(intent);
        }
        catch (Exception e)
        {
            Toast.makeText(PhotoPreviewActivity.this, R.string.there_is_no_application_which_can_play_this_video,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 开始下载，使用移动网络下载视频时先提示用户
     *
     * @param info       下载内容的信息
     * @param oldRequest 下载状态变化时的回调
     */
    private void startDownload(final RemoteResInfo info, final RemoteTask oldRequest)
    {
        // With no network nothing starts, neither the dialog nor the download.
        if (!NetworkHelper.isNetworkAvailable(this))
        {
            Toast.makeText(this, R.string.no_network_access, Toast.LENGTH_SHORT).show();
            return;
        }
        RemoteModel.DOWNLOAD_RES_TYPE resType;
        // Every resType except 4 downloads as Picture; only 4 downloads as Video, and only that
        // path asks first on a mobile network.
        if (info.getResType() != 4)
        {
            resType = RemoteModel.DOWNLOAD_RES_TYPE.Picture;
        }
        else
        {
            resType = RemoteModel.DOWNLOAD_RES_TYPE.Video;
            if (NetworkHelper.isMobileNetwork(PhotoPreviewActivity.this))
            {
                // resType is assigned in two branches and so is not effectively final; the
                // anonymous listener needs this final copy to capture it.
                final RemoteModel.DOWNLOAD_RES_TYPE finalType = resType;
                new CommonDialog.AlertDialogBuilder(PhotoPreviewActivity.this).
                        setTitle(R.string.prompt)
                        .setMessage(getString(R.string.download_video_hint,
                                RemoteResInfo.getDataSize(info.getSize())))
                        .setPositiveButton(R.string.download_video,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                RemoteModel model = AppManager.getInstance().getRemoteModel();
                                model.downloadResource(PhotoPreviewActivity.this, watchInfo.getId(), info,
                                        finalType, oldRequest);
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }).show();
                // Returning here leaves the download to the dialog's positive button; without it
                // the unconditional call below would also start the download.
                return;
            }
        }
        AppManager.getInstance().getRemoteModel().downloadResource(this, watchInfo.getId(), info,
                resType, oldRequest);
    }

    /**
     * 检查写的权限是否申请了
     */
    private void checkStoragePermission()
    {
        // Runtime permission checks exist only from Android M; before that the install-time grant
        // is enough, so the export runs directly.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED)
            {
                exportCurrentPhoto();
            }
            else
            {
                // 申请权限
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1002);
            }
        }
        else
        {
            exportCurrentPhoto();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Only request code 1002 from checkStoragePermission is handled. An empty grantResults, as
        // after an interrupted request, counts as denied and shows the explanation dialog, whose
        // single button only closes it.
        if (requestCode == 1002)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                exportCurrentPhoto();
            }
            else
            {
                // 弹出提示框
                new CommonDialog.AlertDialogBuilder(PhotoPreviewActivity.this).
                        setTitle(R.string.prompt).setMessage(R.string.need_storage_permission)
                        .setPositiveButton(R.string.store, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }
    }

    /**
     * Handles three cases for the current item. If the full file is already cached, it is saved to
     * the album. If the model's download state is 14, a toast says it cannot be saved. Otherwise
     * it downloads the item, joining a running download when there is one, with a task that saves
     * it once the request completes.
     */
    private void exportCurrentPhoto()
    {
        final RemoteResInfo info = photoList.get(viewPager.getCurrentItem());
        // A non-empty cache path means the full file is already local, so no network check is
        // needed for this branch.
        if (!TextUtils.isEmpty(AppManager.getInstance().getRemoteModel().getResCachePath(watchInfo.getId(), info)))
        {
            exportToAlbum(info);
        }
        else if (AppManager.getInstance().getRemoteModel().getResInfo(watchInfo.getId(),
                info.getResType(), info.getId()).getDownloadState()
                == 14)
        {
            Toast.makeText(PhotoPreviewActivity.this,
                    R.string.can_not_save_cus_download_is_canceled, Toast.LENGTH_SHORT).show();
        }
        else
        {
            if (!NetworkHelper.isNetworkAvailable(PhotoPreviewActivity.this))
            {
                Toast.makeText(PhotoPreviewActivity.this, R.string.no_network_access,
                        Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            // Runs on every execution of the request's steps, not only at the end, so it must wait
            // for isDone and then act once; handled stops later executions from exporting again.
            final RemoteTask task = new RemoteTask()
            {
                boolean handled = false;

                @Override
                public void execute()
                {
                    if (handled)
                    {
                        return;
                    }
                    // Looks the request up by download URL each time rather than capturing it, so
                    // it follows whichever request the model currently keeps for that URL, and
                    // does nothing while none is registered.
                    TokenRequest request = AppManager.getInstance().getRemoteModel()
                            .pendingRequests.get(info.getDownloadFileUrl());
                    if (request == null)
                    {
                        return;
                    }
                    if (request.isDone())
                    {
                        // 标记为已处理
                        handled = true;
                        // On resultCode 10 the item is saved even if the user has swiped to
                        // another page; only the failure branch below checks which item is still
                        // on screen.
                        if (request.resultCode == 10)
                        {
                            // 已经加载过了，导出到相册
                            exportToAlbum(info);
                        }
                        else
                        {
                            // 判断当前是否还显示着
                            if (photoList.isEmpty() || info.getId() != photoList.get(viewPager.getCurrentItem()).getId())
                            {
                                return;
                            }
                            // 判断是否是下载被取消
                            if (AppManager.getInstance().getRemoteModel().getResInfo(watchInfo.getId(),
                                    info.getResType(), info.getId()).getDownloadState() ==
                                    14)
                            {
                                Toast.makeText(PhotoPreviewActivity.this,
                                        R.string.can_not_save_cus_download_is_canceled, Toast.LENGTH_SHORT)
                                        .show();
                            }
                            else
                            {
                                // 提示下载失败
                                Toast.makeText(PhotoPreviewActivity.this,
                                        getString(R.string.download_failed),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            };

            // When a request for the same URL is still running, no second download starts. The
            // export task is appended to that request's first step, which the cast requires to be
            // a RemoteTaskGroup. execute is called at once so the new task sees the current state.
            TokenRequest lastRequest = AppManager.getInstance().getRemoteModel()
                    .pendingRequests.get(info.getDownloadFileUrl());
            if (lastRequest != null && !lastRequest.isDone())
            {
                Toast.makeText(PhotoPreviewActivity.this,
                        getString(R.string.start_loading_original), Toast.LENGTH_SHORT).show();
                // 如果有正在下载的请求，则继续之前的请求
                // 添加到之前的尾部
                RemoteTaskGroup lastTaskGroup = (RemoteTaskGroup) lastRequest.steps.get(0);
                lastTaskGroup.addTask(task);
                lastTaskGroup.execute();
            }
            else
            {
                // Only a fresh download asks on a mobile network, showing the item size first;
                // joining a running request needs no prompt.
                if (NetworkHelper.isMobileNetwork(PhotoPreviewActivity.this))
                {
                    new CommonDialog.AlertDialogBuilder(PhotoPreviewActivity.this)
                            .setTitle(R.string.prompt).setMessage(getString(R.string.load_original_hint,
                            RemoteResInfo.getDataSize(info.getSize()))).setPositiveButton(R.string.load_original,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                    downloadOriginal(info, task);
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    }).show();
                }
                else
                {
                    // Notify the message
                    Toast.makeText(PhotoPreviewActivity.this,
                            getString(R.string.start_loading_original), Toast.LENGTH_SHORT).show();
                    downloadOriginal(info, task);
                }
            }
        }
    }

    /**
     * Picks Video for resType 4 and Picture otherwise, starts the full download with safeTask as
     * its callback, then refreshes the pager so every page is rebuilt and re-checks
     * pendingRequests for the request just started.
     */
    private void downloadOriginal(RemoteResInfo info, RemoteTask safeTask)
    {
        RemoteModel.DOWNLOAD_RES_TYPE downType;
        if (info.getResType() == 4)
        {
            downType = RemoteModel.DOWNLOAD_RES_TYPE.Video;
        }
        else
        {
            downType = RemoteModel.DOWNLOAD_RES_TYPE.Picture;
        }
        AppManager.getInstance().getRemoteModel().downloadResource(PhotoPreviewActivity.this,
                watchInfo.getId(), info, downType, safeTask);
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * 将内容导出到相册
     */
    private void exportToAlbum(final RemoteResInfo info)
    {
        // 已经加载过了，导出到相册 - 异步执行
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // saveResToAlbum runs on a worker thread; its boolean result is carried back to
                // the UI thread, where the toast and the reads of viewPager must happen.
                final boolean success = AppManager.getInstance().getRemoteModel().saveResToAlbum(watchInfo.getId(),
                        info, getString(R.string.app_name_l));
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The save has already happened either way; this only suppresses the toast
                        // when the user has moved to another photo or no photo remains.
                        if (photoList.isEmpty() || info.getId() != photoList.get(viewPager.getCurrentItem()).getId())
                        {
                            return;
                        }
                        if (success)
                        {
                            Toast.makeText(PhotoPreviewActivity.this, getString(R.string.export_to_album_toast),
                                    Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            Toast.makeText(PhotoPreviewActivity.this, getString(R.string.download_failed),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 删除当前显示的图片
     */
    private void deletePhoto()
    {
        // The index is captured as final so the callback removes the item that was current when
        // delete was pressed, not whatever page is current when the response arrives.
        int currentIndex = viewPager.getCurrentItem();
        final int position = currentIndex;
        RemoteResInfo photoInfo = photoList.get(currentIndex);
        List<Long> resId = new ArrayList<>();
        resId.add(photoInfo.getId());
        // A new TokenRequest per delete; RemoteModel changes its state and runs its steps, and
        // deleteStep reads that state on every run.
        final TokenRequest deleteRequest = new TokenRequest();
        // 发出删除请求
        RequestStep deleteStep = new RequestStep()
        {
            @Override
            public void execute()
            {
                // The step runs on each state change. Getting shows the loader; once done, the
                // loader closes, and only resultCode 10000 removes the item locally, while any
                // other code goes to ErrorDialogHelper.
                if (deleteRequest.state == OurRequest.ResRequestState.Getting)
                {
                    // 显示加载框
                    progressDialog = LoadingDialogHelper.showLoading(PhotoPreviewActivity.this,
                            progressDialog);
                }
                else if (deleteRequest.isDone())
                {
                    // 关闭加载框
                    LoadingDialogHelper.dismissLoading(progressDialog);
                    // 获取状态
                    if (deleteRequest.resultCode == 10000)
                    {
                        // 删除成功
                        removePhotoAt(position);
                        Toast.makeText(PhotoPreviewActivity.this, R.string.delete_album_photo_success,
                                Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // 显示错误信息
                        ErrorDialogHelper.showErrorCode(PhotoPreviewActivity.this, R.string.prompt,
                                deleteRequest.resultCode);
                    }
                }
            }
        };
        // The step is added before deleteResources so that the first state change the model
        // reports already reaches it.
        deleteRequest.steps.add(deleteStep);
        AppManager.getInstance().getRemoteModel().deleteResources(deleteRequest, watchInfo.getId(), resId);
    }

    /**
     * Moves RemoteModel's sync cursor using this item's type and id, records the id for the
     * result, and drops the item from the list. When the list becomes empty the screen closes;
     * otherwise the pager refreshes. notifyDataSetChanged must run before showDate, because
     * ViewPager clamps the current item to the shorter list. Example: deleting index 3 of four
     * items leaves three, current becomes 2, and that item's date is shown; deleting index 1 of
     * four keeps current 1, now showing the old third item.
     */
    private void removePhotoAt(int position)
    {
        RemoteResInfo info = photoList.get(position);
        AppManager.getInstance().getRemoteModel().setSyncCursor(watchInfo.getId(), info.getResType(), info.getId());
        deletedIds.add(info.getId());
        photoList.remove(position);
        if (photoList.size() <= 0)
        {
            // 没有内容了，就直接关闭本页面
            finishWithResult();
        }
        else
        {
            // 刷新页面
            pagerAdapter.notifyDataSetChanged();
            showDate(photoList.get(viewPager.getCurrentItem()).getCreateTime());
        }
    }

    /**
     * 监控返回按钮
     */
    @Override
    public void onBackPressed()
    {
        // Back and the back icon both end here, so the caller always receives RESULT_OK with the
        // deleted ids, even when the list of ids is empty.
        finishWithResult();
    }

    /**
     * 返回删除的图片列表并关闭本页面
     */
    private void finishWithResult()
    {
        // 将删除的图片列表数据传递给上一个页面
        Intent result = new Intent();
        // Sent as a serializable ArrayList of Long under INTENT_KEY_DELETE_PHOTO_LIST, the key the
        // previous screen reads back.
        result.putExtra("INTENT_KEY_DELETE_PHOTO_LIST", deletedIds);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Adapter
     */
    private class PhotoPagerAdapter extends PagerAdapter
    {
        /**
         * Holders removed by destroyItem wait here; instantiateItem takes the first one before
         * inflating a new layout.
         */
        private LinkedList<PhotoViewHolder> recycledViews = new LinkedList<>();

        @Override
        public int getCount()
        {
            return photoList == null ? 0 : photoList.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, final int position)
        {
            final PhotoViewHolder viewHolder;
            if (recycledViews.size() == 0)
            {
                LayoutInflater inflater = LayoutInflater.from(container.getContext());
                View view = inflater.inflate(R.layout.item_photo_preview_page, container, false);
                viewHolder = new PhotoViewHolder(view);
            }
            else
            {
                viewHolder = recycledViews.removeFirst();
            }
            // 加载图片，显示播放或者下载按钮
            final RemoteResInfo info = photoList.get(position);
            final Object resId = info.getId();
            // The image is cleared only when the holder is bound to a different id. A reused
            // holder for the same item keeps its picture instead of flashing blank, and a holder
            // for another item drops the old one; this tag is what every callback compares.
            if (!resId.equals(viewHolder.getTag()))
            {
                viewHolder.thumbnailView.setImageDrawable(null);
                viewHolder.setTag(resId);
            }
            // 如果是视频，则显示视频的图标
            if (info.getResType() == 4)
            {
                viewHolder.sizeText.setVisibility(View.VISIBLE);
                viewHolder.videoTagText.setVisibility(View.VISIBLE);
                viewHolder.durationText.setVisibility(View.VISIBLE);
                viewHolder.videoIcon.setVisibility(View.VISIBLE);
                viewHolder.sizeText.setText(RemoteResInfo.getDataSize(info.getSize()));
                viewHolder.durationText.setText(DateUtil.formatSecondsClock(info.getDuration()));

                String localThumbnailPath = AppManager.getInstance().getRemoteModel().getResThumbnailPath(
                        watchInfo.getId(), info);
                if (!TextUtils.isEmpty(localThumbnailPath))
                {
                    // 有缩略图，显示缩略图
                    viewHolder.loadImage(PhotoPreviewActivity.this, localThumbnailPath, resId);
                }
                else
                {
                    // 没有缩略图，则加载缩略图
                    final PhotoViewHolder finalViewHolder = viewHolder;
                    // Re-run as the thumbnail request changes state; it loads the thumbnail only
                    // after a done request with resultCode 10 and a non-empty local path, and
                    // ignores everything else.
                    RemoteTask thumbnailTask = new RemoteTask()
                    {
                        @Override
                        public void execute()
                        {
                            // 判断当前是否还显示着
                            if (!resId.equals(finalViewHolder.getTag()))
                            {
                                return;
                            }
                            TokenRequest request = AppManager.getInstance().getRemoteModel()
                                    .pendingRequests.get(info.getThumbnailFileDownloadUrl());
                            if (request == null)
                            {
                                return;
                            }
                            if (request.isDone())
                            {
                                if (request.resultCode == 10)
                                {
                                    // 加载
                                    String localThumbnailPath = AppManager.getInstance().getRemoteModel()
                                            .getResThumbnailPath(watchInfo.getId(), info);
                                    if (!TextUtils.isEmpty(localThumbnailPath))
                                    {
                                        // 有缩略图，显示缩略图
                                        finalViewHolder.loadImage(PhotoPreviewActivity.this,
                                                localThumbnailPath, resId);
                                    }
                                }
                            }
                        }
                    };
                    // 尝试加入之前的请求
                    TokenRequest lastRequest = AppManager.getInstance().getRemoteModel()
                            .pendingRequests.get(info.getThumbnailFileDownloadUrl());

                    // Same joining rule as for full downloads, keyed by the thumbnail URL, so
                    // swiping back and forth adds tasks to one request instead of starting new
                    // ones.
                    if (lastRequest != null && !lastRequest.isDone())
                    {
                        RemoteTaskGroup lastTaskGroup = (RemoteTaskGroup) lastRequest.steps.get(0);
                        lastTaskGroup.addTask(thumbnailTask);
                        lastTaskGroup.execute();
                    }
                    else
                    {
                        // 开启新的请求
                        AppManager.getInstance().getRemoteModel().downloadResource(PhotoPreviewActivity.this,
                                watchInfo.getId(), info, RemoteModel.DOWNLOAD_RES_TYPE.VideoThumbnailPicture,
                                thumbnailTask);
                    }
                }
            }
            else
            {
                viewHolder.sizeText.setVisibility(View.GONE);
                viewHolder.videoTagText.setVisibility(View.GONE);
                viewHolder.durationText.setVisibility(View.GONE);
                viewHolder.videoIcon.setVisibility(View.GONE);
            }

            final RemoteModel model = AppManager.getInstance().getRemoteModel();
            // 判断缓存，如果有缓存，则直接加载，没有缓存则开始下载
            final String imgPath = model.getResCachePath(watchInfo.getId(), info);
            if (!TextUtils.isEmpty(imgPath))
            {
                // 根据类型显示播放按钮
                viewHolder.updateForResType(info.getResType());
                // A cached video gets only a play button pointing at the cached file, and its
                // picture stays the thumbnail; a cached picture loads the full file into the image
                // view.
                if (info.getResType() == 4)
                {
                    viewHolder.actionButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // 播放视频
                            playVideo(imgPath);
                        }
                    });
                }
                else
                {
                    // 加载图片
                    viewHolder.loadImage(PhotoPreviewActivity.this, imgPath, resId);
                }
            }
            else
            {
                // 尝试开始加载
                final PhotoViewHolder finalHolder = viewHolder;
                // Re-run on every progress and state change of the full download. While running,
                // it shows the progress ring; when done, it either shows the result or restores an
                // action icon with a tap that restarts the download.
                final RemoteTask safeTask = new RemoteTask()
                {
                    // Inside the nested click listener, this would mean the listener, so the task
                    // keeps its own reference to pass to startDownload as the callback of a
                    // restarted download.
                    RemoteTask selfTask = this;
                    @Override
                    public void execute()
                    {
                        // 判断当前是否还显示着
                        if (!resId.equals(finalHolder.getTag()))
                        {
                            return;
                        }
                        // 请求对应的request
                        final TokenRequest request = model.pendingRequests.get(info.getDownloadFileUrl());
                        if (request == null)
                        {
                            return;
                        }
                        // 判断状态
                        if (request.isDone())
                        {
                            // 判断结果
                            if (request.resultCode == 10)
                            {
                                // 结果成功，则显示图片
                                final String localPath = model.getResCachePath(watchInfo.getId(), info);
                                finalHolder.updateForResType(info.getResType());
                                // 快速显示播放功能
                                if (info.getResType() == 4)
                                {
                                    finalHolder.actionButton.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            // 播放视频
                                            playVideo(localPath);
                                        }
                                    });
                                }
                                else
                                {
                                    // 加载图片
                                    finalHolder.loadImage(PhotoPreviewActivity.this, localPath, resId);
                                }
                            }
                            else
                            {
                                // The download state is read from the model's record rather than
                                // from the intent's copy. State 14 shows the play variant icon, 13
                                // the pause variant, and any other value the download icon.
                                RemoteResInfo newInfo = model.getResInfo(watchInfo.getId(),
                                        info.getResType(), info.getId());
                                // 根据下载状态显示对应的图标
                                if (newInfo.getDownloadState() == 14)
                                {
                                    finalHolder.showPlayIcon();
                                }
                                else if (newInfo.getDownloadState() == 13)
                                {
                                    finalHolder.showPauseIcon();
                                }
                                else
                                {
                                    finalHolder.showDownloadIcon();
                                }
                                // 点击后开始下载
                                finalHolder.actionButton.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        startDownload(info, selfTask);
                                    }
                                });
                            }
                        }
                        else
                        {
                            // 显示进度
                            finalHolder.showProgress(request.progress);
                            // While downloading, only a video's progress ring gets a tap that
                            // calls retryRequest; pictures clear the listener so a reused holder
                            // does not keep one from a video.
                            if (info.getResType() == 4)
                            {
                                finalHolder.progressView.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        model.retryRequest(request);
                                    }
                                });
                            }
                            else
                            {
                                finalHolder.progressView.setOnClickListener(null);
                            }
                        }
                    }
                };
                // 先判断当前是否已经有对应的请求，如果有，则直接添加，如果没有，则开始加载新的请求
                TokenRequest lastRequest = model.pendingRequests.get(info.getDownloadFileUrl());
                // A running request for this URL gets safeTask appended to its first step group
                // and executed at once; this is also how pages rebuilt by a refresh reattach to a
                // download already in progress.
                if (lastRequest != null && !lastRequest.isDone())
                {
                    // 如果有正在下载的请求，则继续之前的请求
                    // 添加到之前的尾部
                    RemoteTaskGroup lastTaskGroup = (RemoteTaskGroup) lastRequest.steps.get(0);
                    lastTaskGroup.addTask(safeTask);
                    lastTaskGroup.execute();
                }
                else
                {
                    // With no running request, a picture starts downloading at once on any
                    // network. A video only shows an icon, and downloads automatically just when
                    // it is the current page, a network is available and it is not mobile.
                    if (info.getResType() == 4)
                    {
                        // 此时的状态是视频，给予用户提示
                        // 给view设置对应的事件，点击后能够开始加载
                        RemoteResInfo newInfo = model.getResInfo(watchInfo.getId(),
                                info.getResType(), info.getId());
                        // 根据下载状态显示对应的图标
                        if (newInfo.getDownloadState() == 14)
                        {
                            finalHolder.showPlayIcon();
                        }
                        else if (newInfo.getDownloadState() == 13)
                        {
                            finalHolder.showPauseIcon();
                        }
                        else
                        {
                            finalHolder.showDownloadIcon();
                            // Neighbouring pages are instantiated ahead of time and fail the
                            // current-item test; they get another chance when selection triggers
                            // notifyDataSetChanged and they are rebuilt.
                            if (viewPager.getCurrentItem() == position &&
                                    NetworkHelper.isNetworkAvailable(PhotoPreviewActivity.this) &&
                                    !NetworkHelper.isMobileNetwork(PhotoPreviewActivity.this))
                            {
                                // 如果是当前页，并且使用非移动网络，则立刻加载
                                model.downloadResource(PhotoPreviewActivity.this, watchInfo.getId(),
                                        info, RemoteModel.DOWNLOAD_RES_TYPE.Video, safeTask);
                            }
                        }
                        finalHolder.actionButton.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                startDownload(info, safeTask);
                            }
                        });
                    }
                    else
                    {
                        // 此时是图片，开启新的下载
                        model.downloadResource(PhotoPreviewActivity.this, watchInfo.getId(), info,
                                RemoteModel.DOWNLOAD_RES_TYPE.Picture, safeTask);
                    }
                }
            }
            // The holder itself is returned as the page key; isViewFromObject and destroyItem
            // reach the view through itemView.
            container.addView(viewHolder.itemView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return viewHolder;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object)
        {
            // The holder goes back to the pool still tagged with its old id, which lets
            // instantiateItem skip clearing the image when the same item comes back.
            PhotoViewHolder viewHolder = (PhotoViewHolder) object;
            container.removeView(viewHolder.itemView);
            recycledViews.add(viewHolder);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object)
        {
            return view == ((PhotoViewHolder) object).itemView;
        }

        @Override
        public int getItemPosition(@NonNull Object object)
        {
            // POSITION_NONE makes every notifyDataSetChanged destroy and re-instantiate all
            // attached pages; deletion, selection and downloadOriginal rely on this to rebind
            // views and re-evaluate download state.
            return POSITION_NONE;
        }

        private class PhotoViewHolder
        {
            private View itemView;
            private ImageView thumbnailView;
            private ImageView actionButton;
            private ImageView videoIcon;
            private TextView durationText;
            private TextView videoTagText;
            private TextView sizeText;
            private CircleArcProgressView progressView;

            private PhotoViewHolder(View view)
            {
                this.itemView = view;
                thumbnailView = view.findViewById(R.id.iv_thumbnail);
                actionButton = view.findViewById(R.id.iv_action_button);
                videoIcon = view.findViewById(R.id.iv_video);
                progressView = view.findViewById(R.id.view_progress);
                durationText = view.findViewById(R.id.tv_duration);
                videoTagText = view.findViewById(R.id.tv_video_tag);
                sizeText = view.findViewById(R.id.tv_size);
            }

            /**
             * The bound id goes under a dedicated key, tag_thumbnail_bound_id, on the thumbnail
             * view; the id set here is compared against in loadImage and in every RemoteTask
             * created by instantiateItem.
             */
            void setTag(Object tag)
            {
                thumbnailView.setTag(R.id.tag_thumbnail_bound_id, tag);
            }

            Object getTag()
            {
                return thumbnailView.getTag(R.id.tag_thumbnail_bound_id);
            }

            /**
             * Does nothing for a null or destroyed activity context, since Glide.with rejects a
             * destroyed activity. The loaded drawable is applied only if the holder still carries
             * the tag it had when the load began, so a late result cannot overwrite a rebound
             * page.
             */
            void loadImage(Context context, String imagePath, final Object tag)
            {
                if (context == null || (context instanceof Activity && ((Activity) context).isDestroyed()))
                {
                    return;
                }
                Glide.with(context).load(imagePath).into(new SimpleTarget<GlideDrawable>()
                {
                    @Override
                    public void onResourceReady(GlideDrawable resource,
                            GlideAnimation<? super GlideDrawable> glideAnimation)
                    {
                        if (tag.equals(PhotoViewHolder.this.getTag()))
                        {
                            thumbnailView.setImageDrawable(resource);
                        }
                    }
                });
            }

            /**
             * Shows the download icon in place of the progress ring, which is hidden.
             */
            void showDownloadIcon()
            {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setImageResource(R.drawable.btn_download_video);
                progressView.setVisibility(View.GONE);
            }

            /**
             * Hides the action button while the ring shows progress; the progress value comes from
             * the running request.
             */
            void showProgress(int progress)
            {
                actionButton.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
                progressView.setProgress(progress);
            }

            /**
             * Used once the full file is local: the ring is hidden, a video gets the play button,
             * and a picture gets no button.
             */
            void updateForResType(int resType)
            {
                progressView.setVisibility(View.GONE);
                if (resType == 4)
                {
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setImageResource(R.drawable.btn_play_video);
                }
                else
                {
                    actionButton.setVisibility(View.GONE);
                }
            }

            /**
             * Same layout as the download icon, with the btn_download_video_2 image.
             */
            void showPauseIcon()
            {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setImageResource(R.drawable.btn_download_video_2);
                progressView.setVisibility(View.GONE);
            }

            /**
             * Same layout as the download icon, with the btn_play_video_2 image.
             */
            void showPlayIcon()
            {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setImageResource(R.drawable.btn_play_video_2);
                progressView.setVisibility(View.GONE);
            }
        }
    }
}
