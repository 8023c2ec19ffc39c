/*
 * Drives the UI of one offline map row. bindCity stores the city, fills in its name and size, then
 * posts the city's state code and complete code to a Handler. The Handler's callback chooses which
 * view method renders that state. The action button reads the city's current state and either
 * restarts the manager, shows the completed view, or starts a download by city name. Each view
 * method writes the holder's button, status text and progress bar directly.
 */
package com.obsalin.watch2.Iflytek.UI.Map;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.R;

public class OfflineMapDownloader {

    private Context context;
    private OfflineMapCityAdapter.CityViewHolder holder;
    private OfflineMapManager offlineMapManager;
    private OfflineMapCity city;
    private boolean paused = false;

    public OfflineMapDownloader(Context context, OfflineMapManager offlineMapManager, OfflineMapCityAdapter.CityViewHolder holder) {
        this.context = context;
        this.offlineMapManager = offlineMapManager;
        this.holder = holder;
        bindClickListener();
    }

    /**
     * Declared before the handler field on purpose: field initializers run in textual order, so in
     * the other order the Handler would be built with a null callback.
     */
    Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            Log.d("amap: msg", "" + message.what + "  " + message.obj);
            // message.obj must be a boxed Integer, as updateState always sends; unboxing a null
            // would throw here.
            int completeCode = (Integer) message.obj;
            // Code -1 and codes 101 to 103 show the failure view, 5 changes nothing, and any other
            // unlisted code leaves the row as it was.
            switch (message.what) {
                case -1:
                    OfflineMapDownloader.this.showFailure();
                    break;
                case 0:
                    OfflineMapDownloader.this.showProgress(completeCode);
                    break;
                case 1:
                    OfflineMapDownloader.this.showUnzipping(completeCode);
                    break;
                case 2:
                    OfflineMapDownloader.this.showWaiting(completeCode);
                    break;
                case 3:
                    OfflineMapDownloader.this.checkCompleteCode(completeCode);
                    break;
                case 4:
                    OfflineMapDownloader.this.showCompleted();
                    break;
                case 5:
                    break;
                case 6:
                    OfflineMapDownloader.this.showDownloadButton();
                    break;
                case 7:
                    OfflineMapDownloader.this.showUpdateAvailable();
                    break;
                default:
                    switch (message.what) {
                        case 101:
                        case 102:
                        case 103:
                            OfflineMapDownloader.this.showFailure();
                            break;
                    }
            }
            // Returning true marks the message as handled by this callback.
            return true;
        }
    };

    /**
     * Created with the constructing thread's looper, so callbacks run on the thread that built the
     * downloader, normally the one binding the adapter.
     */
    private Handler handler = new Handler(callback);

    private void bindClickListener() {
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before bindCity has stored a city do nothing.
                if (OfflineMapDownloader.this.city != null) {
                    int state = OfflineMapDownloader.this.city.getState();
                    int completeCode = OfflineMapDownloader.this.city.getcompleteCode();
                    Log.d("amap: button", state + "  " + completeCode);
                    // State 0 pauses and restarts the shared manager, 1 is ignored, and 4 shows
                    // the completed view again. Any other state starts a download, showing waiting
                    // on success and failure when an AMapException is thrown.
                    switch (state) {
                        case 0:
                            OfflineMapDownloader.this.restartManager();
                            OfflineMapDownloader.this.checkCompleteCode(completeCode);
                            break;
                        case 1:
                            break;
                        case 4:
                            OfflineMapDownloader.this.showCompleted();
                            break;
                        default:
                            if (OfflineMapDownloader.this.startDownload()) {
                                OfflineMapDownloader.this.showWaiting(completeCode);
                                break;
                            } else {
                                OfflineMapDownloader.this.showFailure();
                                break;
                            }
                    }
                }
            }
        });
    }

    public void bindCity(OfflineMapCity city) {
        if (city != null) {
            this.city = city;
            // Appends the in-use string only when the city name equals the map model's
            // currentCity; a null currentCity is checked first.
            if (AppManager.getInstance().getMapModel().currentCity != null && this.city.getCity().equals(AppManager.getInstance().getMapModel().currentCity)) {
                holder.nameView.setText(this.city.getCity() + context.getString(R.string.in_use));
            } else {
                holder.nameView.setText(this.city.getCity());
            }
            // Bytes become megabytes truncated, not rounded, to two decimals: 1,500,000 bytes is
            // 1.4305 MB, times 100 is 143.05, cast to 143, divided by 100 gives "1.43".
            String size = String.valueOf((int) (100.0D * ((double) this.city.getSize() / 1024.0 / 1024.0)) / 100.0);
            holder.sizeView.setText(size + " M");
            // The state is posted rather than drawn directly, so the row updates on a later pass
            // of the looper.
            this.updateState(this.city.getState(), this.city.getcompleteCode(), this.paused);
        }
    }

    private void updateState(int state, int completeCode, boolean paused) {
        if (this.city != null) {
            // Writing the values back to the city keeps the button handler and showProgress
            // reading the same state that was just posted.
            this.city.setState(state);
            this.city.setCompleteCode(completeCode);
        }

        Message message = new Message();
        message.what = state;
        message.obj = completeCode;
        this.handler.sendMessage(message);
    }

    private void showDownloadButton() {
        holder.actionButton.setVisibility(View.VISIBLE);
        holder.statusView.setVisibility(View.GONE);
        // The progress bar is reset to 0 so a recycled row does not show the previous city's
        // progress.
        holder.progressBar.setProgress(0);
        holder.actionButton.setText("下载");
        holder.statusView.setText("");
    }

    private void showUpdateAvailable() {
        holder.actionButton.setVisibility(View.GONE);
        holder.statusView.setVisibility(View.VISIBLE);
        holder.statusView.setText("有更新");
    }

    private void showWaiting(int completeCode) {
        holder.actionButton.setVisibility(View.GONE);
        holder.statusView.setVisibility(View.VISIBLE);
        holder.statusView.setText("等待中");
    }

    private void showFailure() {
        holder.actionButton.setVisibility(View.VISIBLE);
        holder.statusView.setVisibility(View.VISIBLE);
        holder.statusView.setText("下载失败");
        holder.actionButton.setText("重新下载");
        holder.progressBar.setProgress(0);
    }

    private void checkCompleteCode(int completeCode) {
        if (this.city != null) {
            this.city.getcompleteCode();
        }
    }

    private void showCompleted() {
        holder.actionButton.setVisibility(View.GONE);
        holder.statusView.setVisibility(View.VISIBLE);
        holder.statusView.setText("下载完成");
        holder.progressBar.setProgress(0);
        // Drops every message still queued on this handler, so state updates queued after
        // completion are not drawn.
        this.handler.removeCallbacksAndMessages(null);
    }

    private void showUnzipping(int completeCode) {
        Log.d("amap unzip", "unzip");
        if (this.city == null) {
            return;
        }

        holder.actionButton.setVisibility(View.GONE);
        holder.statusView.setVisibility(View.VISIBLE);
        holder.statusView.setText("解压中");
        // The bar is shown full while unzipping, whatever complete code came with the message.
        holder.progressBar.setProgress(100);
    }

    private void showProgress(int completeRate) {
        if (this.city == null) {
            return;
        }
        holder.actionButton.setVisibility(View.GONE);
        holder.statusView.setVisibility(View.VISIBLE);
        // The text uses the rate from the message while the bar reads the city's stored code; both
        // match when the state came through updateState, which stores it first.
        holder.statusView.setText("下载中" + completeRate + "%");
        holder.progressBar.setProgress(this.city.getcompleteCode());
    }

    /**
     * Locks only this downloader instance. Each row has its own, so calls from different rows to
     * the shared manager are not serialized.
     */
    private synchronized void restartManager() {
        this.offlineMapManager.pause();
        this.offlineMapManager.restart();
    }

    private synchronized boolean startDownload() {
        try {
            // downloadByCityName declares AMapException; returning false makes the click handler
            // show the failure view.
            this.offlineMapManager.downloadByCityName(this.city.getCity());
            return true;
        } catch (AMapException e) {
            e.printStackTrace();
            return false;
        }
    }
}
