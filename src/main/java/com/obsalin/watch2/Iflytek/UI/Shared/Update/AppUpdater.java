/*
 * Checks the version info held by the shared model against the installed version code, asks the
 * user about an update, then downloads and installs the new APK. checkUpdate or startUpdate set
 * context and versionInfo. startDownload then picks a progress mode and starts DownloadThread,
 * which streams the file into the app's apkFile directory and reports progress in a notification
 * or in a progress dialog. UI work from the download thread is posted through handler. The
 * downloading flag, set by that thread, makes checkUpdate and startUpdate return early while a
 * download runs. When the stream ends, the APK goes to the system installer; on any exception,
 * checkUpdate runs again non-manually so a compulsory prompt can reappear.
 */
package com.obsalin.watch2.Iflytek.UI.Shared.Update;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.Common.Helper.ChannelHelper;
import com.obsalin.watch2.Iflytek.Model.Shared.AppVersionInfo;
import com.obsalin.watch2.Iflytek.Model.Shared.FileUriHelper;
import com.obsalin.watch2.Iflytek.UI.Shared.ActivityTracker;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.CustomProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppUpdater
{
    private AppVersionInfo versionInfo;
    private CommonDialog dialog;
    private CustomProgressDialog progressDialog;
    /**
     * Set by startDownload before the thread starts; DownloadThread and isDownloadingWithDialog
     * branch on it, and it keeps its value after a download ends.
     */
    private int downloadMode;       // 1 is dialog; 0 is notification
    private Context context;
    /**
     * Checked after each chunk is written; when true the read loop ends without posting the
     * install.
     */
    private boolean stopRequested = false;
    /**
     * Bound to the Looper of the thread that constructs this object; every UI update from
     * DownloadThread, and the install itself, are posted through it.
     */
    private Handler handler = new Handler();
    /**
     * Written by DownloadThread at its start and in its finally block, and read by the public
     * entry points to refuse overlapping work.
     */
    private boolean downloading = false;
    /**
     * Last percentage shown in the notification; starting at -10 lets the first 0% pass the
     * at-least-one-point throttle, and the thread resets it at the end so the next download starts
     * the same way.
     */
    private int lastProgress = -10;

    // checkUpdate
    public void checkUpdate(Context context, boolean bManualCheck)
    {
        // check downloading first
        if (downloading)
            return;

        // check dialog is showing
        if (dialog!=null && dialog.isShowing())
            return;

        this.context = context;
        // Re-read on every check so the current version info in the shared model is used; with
        // none loaded nothing is shown.
        versionInfo = AppManager.getInstance().getSharedModel().getAppVersionInfo();
        if (versionInfo == null)
            return;

        // Compulsory when the installed version code is below the minimum the server still
        // accepts, e.g. minimum 12 with local 10: cancel closes the app's tracked activities,
        // update starts a dialog-mode download.
        if (versionInfo.getClientMinVercode()>AppManager.getInstance().getSharedModel().getLocalVersionCode(context))
        {
            // compulsory update
            dialog = new CommonDialog.AlertDialogBuilder(context)
                    .setTitle(R.string.title_app_update)
                    .setMessage((CharSequence) versionInfo.getForceUpdateContent())
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                // Dropping the reference after dismissal leaves the showing-dialog
                                // guard at the top with nothing to find.
                                AppUpdater.this.dialog = null;

                                // Declining a compulsory update closes every activity tracked by
                                // ActivityTracker.
                                ActivityTracker.finishAll();
                            }
                        })
                    .setPositiveButton(R.string.update, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                AppUpdater.this.dialog = null;

                                // Mode 1 reports progress in a progress dialog.
                                startDownload(1);
                            }
                        }).show();

        }
        else
        {
            // The optional prompt appears only on a manual check and only when the server's
            // version code is above the local one, so automatic checks stay silent here.
            if (bManualCheck && versionInfo.getVersionCode()>AppManager.getInstance().getSharedModel().getLocalVersionCode(context))
            {
                // update optionally
                dialog = new CommonDialog.AlertDialogBuilder(context)
                        .setTitle(R.string.title_app_update)
                        .setMessage((CharSequence) versionInfo.getContent())
                        .setNegativeButton(R.string.remind_me_later, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                AppUpdater.this.dialog = null;
                            }
                        })
                        .setPositiveButton(R.string.update, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                AppUpdater.this.dialog = null;

                                // Optional updates download in mode 0, reporting progress in a
                                // notification instead of a dialog.
                                startDownload(0);
                            }
                        }).show();
            }
        }
    }

    // startUpdate: download the newest version the start-up config named, with the progress
    // dialog (true) or in the notification (false)
    public void startUpdate(Context context, boolean withDialog)
    {
        // Unlike checkUpdate, this skips the version comparison and the open-dialog guard and
        // downloads straight away.
        if (downloading)
            return;

        this.context = context;
        versionInfo = AppManager.getInstance().getSharedModel().getAppVersionInfo();
        if (versionInfo == null)
            return;

        startDownload(withDialog ? 1 : 0);
    }

    public boolean isDownloadingWithDialog()
    {
        // True while a download runs or the prompt dialog is up, provided the most recent
        // startDownload chose mode 1.
        if (!downloading && (dialog==null || !dialog.isShowing()))
            return false;

        if (downloadMode==1)
            return true;
        else
            return false;
    }

    public boolean isDownloading()
    {
        return downloading;
    }

    // startDownload
    private void startDownload(int mode)
    {
        // Must be set before the thread starts, because the thread reads it to choose how to
        // report progress.
        downloadMode = mode;

        new DownloadThread().start();

        // In notification mode a cancelable dialog with a single OK button is shown while the
        // download proceeds.
        if (downloadMode==0)
        {
            new CommonDialog.AlertDialogBuilder(context)
                .setTitle(R.string.downloading)
                .setMessage(R.string.can_stop_please_notity)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    })
                .setCancelable(true).show();
        }
    }

    private void installApk(File apkFile)
    {
        // A missing file is ignored with no message.
        if (!apkFile.exists())
            return;

        // 通过Intent安装APK文件
        Intent i = new Intent(Intent.ACTION_VIEW);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            i.setDataAndType(FileUriHelper.getUriForFile(context, apkFile), "application/vnd.android.package-archive");
            FileUriHelper.grantUriPermission(i, false);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        else
        {
            i.setDataAndType(Uri.parse("file://"+apkFile.toString()), "application/vnd.android.package-archive");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // FLAG_ACTIVITY_NEW_TASK is set in both branches so the start also works from a context
        // that is not an Activity.
        AppManager.getInstance().getContext().startActivity(i);
    }

    // 通知显示下载进度
    private void notifyProgress(final int progress)
    {
        // Values outside 0..100 are dropped, including the negative ones produced when
        // getContentLength returns -1 because the server sent no length.
        if (progress<0 || progress>100)
            return;;

        // Throttle: only a rise of at least one point reaches the notification, e.g. after 37 a
        // chunk that still computes 37 is skipped.
        if (progress-lastProgress<1)
            return;

        lastProgress = progress;

        // Posted so the notification is built on the handler's thread rather than the download
        // thread.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Context context = AppManager.getInstance().getContext();

                RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.layout_notification);
                rv.setImageViewResource(R.id.notification_image, R.mipmap.launcher);

                rv.setTextViewText(R.id.notification_text, String.format(context.getString(R.string.downloading_update), progress));
                rv.setProgressBar(R.id.notification_progress, 100, progress, false);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ChannelHelper.getChannelId(context));

                builder.setContent(rv)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setSmallIcon(R.mipmap.launcher);

                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // A fixed tag and id 0 make each update replace the same notification, and
                // cancelNotification removes it with the same pair.
                manager.notify("iflytek_update_notification", 0, builder.build());
            }
        });
    }

    private void cancelNotification()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                NotificationManager manager = (NotificationManager) AppManager.getInstance().getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel("iflytek_update_notification", 0);
            }
        });
    }

    // updateProgressDialog
    private void updateProgressDialog(final int progress)
    {
        // Same range filter as notifyProgress; the throttle below compares against lastProgress,
        // which only notifyProgress advances.
        if (progress<0 || progress>100)
            return;

        if (progress-lastProgress<1)
            return;

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Created lazily on the first posted update and reused until dismissProgressDialog
                // clears it.
                if (progressDialog==null)
                    progressDialog = new CustomProgressDialog.Builder(context).setMessage(R.string.downloading).show();

                // The label is the bare percentage, e.g. 42 gives "42%".
                progressDialog.updateProgress(progress, progress+"%");
            }
        });
    }

    private void dismissProgressDialog()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The null check makes a repeated dismiss do nothing, and clearing the field lets
                // the next download create a fresh dialog.
                if (progressDialog!=null)
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    // DownloadThread
    private class DownloadThread extends Thread
    {
        /**
         * Runs the whole transfer off the handler's thread; every UI effect goes through
         * handler.post.
         */
        @Override
        public void run()
        {
            HttpURLConnection con = null;
            InputStream is = null;
            FileOutputStream fos = null;
            try
            {
                // Set first, so the public entry points refuse new work from here on.
                downloading = true;

                // Shows 0% at once, before the connection is opened.
                if (downloadMode==0)
                    notifyProgress(0);
                else
                if (downloadMode==1)
                    updateProgressDialog(0);

                // 构造URL
                URL url = new URL(versionInfo.getUrl());

                // 打开连接
                con = (HttpURLConnection) url.openConnection();

                // 连接
                con.connect();

                // Total byte count used for percentages; -1 when the server sends no length.
                int nFileLength = con.getContentLength();

                // 输入流
                is = con.getInputStream();

                String strApkDir = "apkFile";
                // The directory comes from the shared model and is created if it is missing.
                final File apkDir = AppManager.getInstance().getSharedModel().getDirectory(context, strApkDir);

                // 判断文件目录是否存在
                if (!apkDir.exists())
                    apkDir.mkdirs();

                // Named from package name plus version name, so downloading the same version again
                // overwrites the earlier file.
                final File apkFile = new File(apkDir, versionInfo.getPackageName()+versionInfo.getVersionName()+".apk");

                // 输出流
                fos = new FileOutputStream(apkFile);

                // 读取并写入文件
                int nLen;
                int nTotal = 0;
                // Reads in 1 KB chunks.
                byte[] buf = new byte[1024];

                do
                {
                    nLen = is.read(buf);
                    nTotal += nLen;

                    // 显示进度
                    int nProgress = (int) ((((float) nTotal) / nFileLength) * 100);

                    // The percentage computed just above is cumulative, e.g. 512000 of 1024000
                    // bytes gives 50; the mode decides where it is shown.
                    if (downloadMode == 0)
                        notifyProgress(nProgress);
                    else
                    if (downloadMode == 1)
                        updateProgressDialog(nProgress);

                    // read returns -1 at end of stream; the install is posted so it runs after the
                    // progress updates already queued, and the loop ends.
                    if (nLen <= 0)
                    {
                        // 下载完成，安装
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                installApk(apkFile);
                            }
                        });
                        break;
                    }

                    // Only the nLen bytes actually read are written.
                    fos.write(buf, 0, nLen);
                }
                while (!stopRequested);

                // 关闭输出流和输入流
                fos.close();
                is.close();
            }
            catch (Exception e)
            {
                // 下载失败，检查更新
                downloading = false;
                // Rerun without the manual flag, so only a compulsory update prompts again after a
                // failed download.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        checkUpdate(context, false);
                    }
                });
            }
            finally
            {
                // Closing here covers the failure path; exceptions from closing are swallowed so
                // the cleanup below still runs.
                try { if (fos != null) fos.close(); } catch (Exception ignored) {}
                try { if (is != null) is.close(); } catch (Exception ignored) {}
                if (con != null) con.disconnect();

                // Reset in every outcome, including a stop request, so a later check or download
                // can start.
                downloading = false;
                lastProgress = -10;

                // Removes the progress indicator this mode used; since it is posted after any
                // install runnable, it runs after it.
                if (downloadMode == 0)
                    cancelNotification();
                else
                if (downloadMode == 1)
                    dismissProgressDialog();
            }
        }
    }
}
