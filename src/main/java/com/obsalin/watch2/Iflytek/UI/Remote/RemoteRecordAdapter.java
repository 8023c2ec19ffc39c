/*
 * Lists a watch's remote voice recordings under month headers and plays them, downloading a
 * recording through the iFlytek CloudStorage client when no cached file exists. updateRecords
 * flattens the records into one list that mixes Calendar headers with RemoteResInfo rows, and
 * getItemViewType and onBindViewHolder pick the holder by each element's class. A tap calls
 * playRecord, which either plays the cached file with the single shared MediaPlayer or falls back
 * to downloadRecord. Download callbacks move the record's download state, save it through the
 * remote model and may start playback. Play and download flags live on the RemoteResInfo objects,
 * and the activity redraws them through refreshViews.
 */
package com.obsalin.watch2.Iflytek.UI.Remote;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.iflytek.cloud.storage.CloudStorage;
import com.iflytek.download.DownloadObserverInfo;
import com.iflytek.download.DownloadTaskCallBack;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Remote.RemoteResInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class RemoteRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * View type codes; getItemViewType returns TYPE_RECORD for RemoteResInfo elements and
	 * TYPE_SECTION for anything else, which here means the Calendar headers.
	 */
	private static final int TYPE_SECTION = 1000;
	private static final int TYPE_RECORD = 1001;

	/**
	 * Holds both Calendar month headers and RemoteResInfo records in display order, so a position
	 * can point at either kind.
	 */
	private ArrayList<Object> items = new ArrayList<>();
	private RemoteRecordActivity activity;
	/**
	 * One player serves every row, so at most one recording sounds at a time.
	 */
	private MediaPlayer mediaPlayer;
	private CloudStorage cloudStorage;

	// 初始化appid
	private String appId = "YOUR_APP_ID";


	public RemoteRecordAdapter(RemoteRecordActivity activity) {
		this.activity = activity;
		mediaPlayer = new MediaPlayer();
		initCloudStorage();
	}

	private void initCloudStorage() {
		// Downloads are stored under a "voice/<watch id>" directory resolved by the shared model,
		// so each watch's files stay apart.
		cloudStorage = CloudStorage.createCloudStorage(activity, appId);
		// 设置服务器类型
		cloudStorage.setIsTestUrlString(false);
		// 设置文件下载路径
		File voiceFile = AppManager.getInstance().getSharedModel().getDirectory(activity, "voice/" + activity.getWatchInfo().getId());
		cloudStorage.setDownloadPath(voiceFile.getAbsolutePath());
	}

	/**
	 * Expects records already ordered so that records of one month sit together; a header is added
	 * whenever a record's year or month differs from the previous header. Months 3, 3, 2 of one
	 * year give [header 3, r1, r2, header 2, r3]. An empty list leaves no rows. The caller must
	 * notify the adapter itself.
	 */
	public void updateRecords(ArrayList<RemoteResInfo> remoteRecords) {
		items.clear();

		Calendar lastMonth = Calendar.getInstance();
		// A sentinel month far in the past, so the first record starts a header unless it is dated
		// in that very month.
		lastMonth.set(1900, 0, 1);
		for (RemoteResInfo record : remoteRecords) {
			Calendar cur = Calendar.getInstance();
			cur.setTime(record.getCreateTime());
			if (cur.get(Calendar.YEAR) != lastMonth.get(Calendar.YEAR) ||
					cur.get(Calendar.MONTH) != lastMonth.get(Calendar.MONTH)) {
				items.add(cur);
				// The record's own Calendar becomes both the stored header and the value the next
				// records are compared against.
				lastMonth = cur;
			}

			items.add(record);
		}
	}


	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == TYPE_RECORD) {
			return new RecordViewHolder(
					LayoutInflater.from(parent.getContext()).inflate(R.layout.item_remote_record, parent, false));
		} else {
			return new MonthHeaderHolder(
					LayoutInflater.from(parent.getContext()).inflate(R.layout.item_schedule_header, parent, false));
		}
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		final Context ctx = holder.itemView.getContext();
		if (holder instanceof MonthHeaderHolder) {
			MonthHeaderHolder header = (MonthHeaderHolder) holder;
			Calendar cal = (Calendar) items.get(position);
			// Calendar.MONTH is zero-based, so 1 is added; MONTH 0 shows as month 1.
			String title = String.format(ctx.getString(R.string.lb_month_year_label), cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
			header.monthText.setText(title);

		} else if (holder instanceof RecordViewHolder) {
			RecordViewHolder recordHolder = (RecordViewHolder) holder;

			final RemoteResInfo info = (RemoteResInfo) items.get(position);

			Calendar cal = Calendar.getInstance();
			cal.setTime(info.getCreateTime());

			String timeString = String.format(holder.itemView.getResources().getString(R.string.lb_time_label),
					cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
					cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
			recordHolder.timeText.setText(timeString);

			String durationString = info.getDuration() + holder.itemView.getResources().getString(R.string.lb_second);
			// Holders are recycled, so every branch below resets the icon, the loader's visibility
			// and animation, and the status text. State 11 (downloading) shows pause with a
			// spinning loader, a playing record shows pause only, and otherwise play shows with a
			// failure note for state 13.
			recordHolder.durationText.setText(durationString);

			// 更新录音状态（11：下载中）
			if (info.getDownloadState() == 11) {
				recordHolder.stateIcon.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_pause_circle_fill));
				recordHolder.loadingIcon.setVisibility(View.VISIBLE);
				recordHolder.loadingIcon.startAnimation(recordHolder.loadingAnimation);
				recordHolder.statusText.setVisibility(View.GONE);

			} else if (info.isPlaying()) {
				recordHolder.stateIcon.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_pause_circle_fill));
				recordHolder.loadingIcon.setVisibility(View.GONE);
				recordHolder.loadingIcon.clearAnimation();
				recordHolder.statusText.setVisibility(View.GONE);

			} else {
				recordHolder.stateIcon.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_play_circle_fill));
				recordHolder.loadingIcon.setVisibility(View.GONE);
				recordHolder.loadingIcon.clearAnimation();

				// 13：下载失败
				if (info.getDownloadState() == 13) {
					recordHolder.statusText.setVisibility(View.VISIBLE);
					recordHolder.statusText.setText(R.string.dl_download_failed);

				} else {
					recordHolder.statusText.setVisibility(View.GONE);
				}
			}

			// The listener captures this bind's record. getAdapterPosition drops taps on rows no
			// longer in the adapter, and taps are ignored while the record is downloading (11).
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = holder.getAdapterPosition();
					if (pos != RecyclerView.NO_POSITION && info.getDownloadState() != 11) {
						if (info.isPlaying()) {
							stopPlaying();

						} else {
							playRecord(info);
						}
					}
				}
			});
		}
	}

	/**
	 * Stops any current playback first, so at most one record carries the playing flag. A blank
	 * cache path or a missing file leads to downloadRecord instead of playback.
	 */
	private void playRecord(final RemoteResInfo info) {
		stopPlaying();

		String filePath = AppManager.getInstance().getRemoteModel().getCachePath(activity.getWatchInfo().getId(), info);
		if (!TextUtils.isEmpty(filePath)) {
			File localFile = new File(filePath);
			if (localFile.exists()) {
				// The flag is set and the list redrawn before preparing, so the row shows pause at
				// once; the error path below clears it again.
				info.setPlaying(true);
				activity.refreshViews();

				try {
					mediaPlayer.reset();
					mediaPlayer.setDataSource(localFile.getAbsolutePath());
					// prepare() is synchronous, so the file is opened and a bad file raises
					// IOException here, before start().
					mediaPlayer.prepare();
					mediaPlayer.start();

					// On natural end, stopPlaying clears the record's playing flag so the row
					// returns to the play icon.
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							stopPlaying();
						}
					});

				} catch (IOException e) {
					// 音频文件已损坏
					localFile.delete();

					// Clearing the path and setting state 10 means the next tap finds no cached
					// file and downloads it again.
					info.setCacheFilePath("");
					info.setDownloadState(10);
					AppManager.getInstance().getRemoteModel().saveRecord(activity.getWatchInfo().getId(), info);

					new CommonDialog.AlertDialogBuilder(activity)
							.setTitle(R.string.app_name)
							.setMessage(R.string.msg_failed_play_record)
							.setPositiveButton(R.string.bt_i_know, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.show();
					stopPlaying();
				}
			} else {
				downloadRecord(info);
			}

		} else {
			downloadRecord(info);
		}
	}

	/**
	 * stop() is only called while the player is playing. The loop clears the first flagged record
	 * and breaks, because playRecord keeps at most one flagged.
	 */
	public void stopPlaying() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}

		for (Object object : items) {
			if (object instanceof RemoteResInfo) {
				RemoteResInfo record = (RemoteResInfo) object;
				if (record.isPlaying()) {
					record.setPlaying(false);
					activity.refreshViews();
					break;
				}
			}
		}
	}

	/**
	 * Frees the player when the screen is destroyed. A download that finishes later only saves its
	 * file; it is not played.
	 */
	public void release() {
		mediaPlayer.release();
		// downloadRecord checks for this null before auto-playing a finished download.
		mediaPlayer = null;
	}

	//进行下载
	private void downloadRecord(final RemoteResInfo record) {
		// The same params build the request and later the URL compared against each callback's
		// URL, so only this task's callback is removed.
		final Map<String, String> params = new HashMap<>();
		params.put("fid", record.getUri());
		params.put("token", AppManager.getInstance().getSharedModel().getToken());
		cloudStorage.download(params, new DownloadTaskCallBack() {
			@Override
			public void onAdded(DownloadObserverInfo info) {}

			@Override
			public void onStatusChanged(DownloadObserverInfo info) {
				int status = info.getStatus();
				// Only statuses 2 (logged as start) and 4 (logged as complete) are handled; other
				// status changes are ignored here.
				if (status == 2) {
					Log.i("ChatMsgAdapter", "下载开始");
					record.setDownloadState(11);
					activity.refreshViews();
				}

				if (status == 4) {
					Log.i("ChatMsgAdapter", "下载完成");
					String url = info.getUrl();
					String filePath = info.getFilePath();

					if (cloudStorage.getDownloadUrl(params).equals(url)) {
						cloudStorage.removeDownloadCallback(info.getUrl());
					}

					// A finished task without a file path is stored as failed (13) rather than
					// done (12).
					if (!TextUtils.isEmpty(filePath)) {
						record.setCacheFilePath(filePath);
						record.setDownloadState(12);
						AppManager.getInstance().getRemoteModel().saveRecord(activity.getWatchInfo().getId(), record);

						// Auto-play the new file only if nothing else is playing, so a finished
						// download does not cut off current playback, and the screen is still open.
						boolean playing = false;
						for (Object object : items) {
							if (object instanceof RemoteResInfo) {
								RemoteResInfo resInfo = (RemoteResInfo) object;
								if (resInfo.isPlaying()) {
									playing = true;
									break;
								}
							}
						}

						if (playing || mediaPlayer == null) {
							activity.refreshViews();

						} else {
							playRecord(record);
						}

					} else {
						record.setCacheFilePath("");
						record.setDownloadState(13);
						AppManager.getInstance().getRemoteModel().saveRecord(activity.getWatchInfo().getId(), record);

						activity.refreshViews();
					}
				}
			}

			@Override
			public void onProgress(DownloadObserverInfo info) {}

			@Override
			public void onRemoved(DownloadObserverInfo info) {
				// A task removed while still downloading (11) and before it finished (status 4) never
				// completes; store it as failed.
				if (record.getDownloadState() == 11 && info.getStatus() != 4) {
					if (cloudStorage.getDownloadUrl(params).equals(info.getUrl())) {
						cloudStorage.removeDownloadCallback(info.getUrl());
					}

					record.setCacheFilePath("");
					record.setDownloadState(13);
					AppManager.getInstance().getRemoteModel().saveRecord(activity.getWatchInfo().getId(), record);

					activity.refreshViews();
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty.
		return items == null ? 0 : items.size();
	}

	@Override
	public int getItemViewType(int position) {
		Object object = items.get(position);
		if (object instanceof RemoteResInfo) {
			return TYPE_RECORD;

		} else {
			return TYPE_SECTION;
		}
	}


	/********************************************************
	 *                         自定义类                     *
	 ********************************************************/

	private class RecordViewHolder extends RecyclerView.ViewHolder {
		private ImageView stateIcon;
		private ImageView loadingIcon;
		private TextView timeText;
		private TextView durationText;
		private TextView statusText;
		private Animation loadingAnimation;

		private RecordViewHolder(View view) {
			super(view);
			stateIcon = view.findViewById(R.id.ic_play_stop);
			loadingIcon = view.findViewById(R.id.ic_loading);
			timeText = view.findViewById(R.id.tv_record_time);
			durationText = view.findViewById(R.id.tv_record_duration);
			statusText = view.findViewById(R.id.tv_download_status);

			// Turns the loader around its own centre from 0 to 359 degrees, once every 500 ms, at
			// constant speed and without end; each holder owns its own instance.
			loadingAnimation = new RotateAnimation(0F, 359F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
			loadingAnimation.setDuration(500);
			loadingAnimation.setRepeatCount(Animation.INFINITE);
			loadingAnimation.setInterpolator(new LinearInterpolator());
		}
	}

	private class MonthHeaderHolder extends RecyclerView.ViewHolder {
		private TextView monthText;

		private MonthHeaderHolder(View view) {
			super(view);
			monthText = view.findViewById(R.id.tv_month_year);
		}
	}
}
