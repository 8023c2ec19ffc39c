/*
 * Shows the recordings of one watch. It first fills the adapter from the remote model's locally
 * kept records. It then has the remote model request the list, and on result code 10000 it reloads
 * the local records and zeroes the unread count. The adapter calls back through getWatchInfo and
 * refreshViews. Playback stops on pause, and the adapter is released on destroy. With no current
 * watch the screen finishes at once.
 */
package com.obsalin.watch2.Iflytek.UI.Remote;

import ZallaTix.OurRequestManager.RequestStep;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Remote.RemoteResInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

import java.util.ArrayList;

/**
 * 远程录音列表: the current watch's remote recordings, newest first, grouped by month; a tap plays
 * a recording, downloading it first (RemoteRecordAdapter).
 */
public class RemoteRecordActivity extends BaseActivity
{
    /**
     * Recordings shown, newest first.
     */
    private static final int PAGE_COUNT = 100;

    private WatchInfo watchInfo;
    private RemoteRecordAdapter adapter;
    private RecyclerView recordList;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_record);
        setTitleRes(R.string.remote_record_title);

        // The screen stays with the watch that was current when it opened.
        watchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatch();
        if (watchInfo == null)
        {
            finish();
            // Returning before the adapter is built leaves it null, which onPause and onDestroy
            // check for.
            return;
        }

        emptyView = findViewById(R.id.tv_record_empty);
        recordList = findViewById(R.id.rv_remote_record);
        recordList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RemoteRecordAdapter(this);
        recordList.setAdapter(adapter);

        // The local records show at once; the request below reloads them once it succeeds.
        loadLocalRecords();
        requestRecords();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (adapter != null)
        {
            adapter.stopPlaying();
        }
    }

    @Override
    protected void onDestroy()
    {
        if (adapter != null)
        {
            adapter.release();
        }
        super.onDestroy();
    }

    /**
     * The watch whose recordings are shown (the adapter keys the cache and saved records by it).
     */
    public WatchInfo getWatchInfo()
    {
        return watchInfo;
    }

    /**
     * Redraws the list after the adapter changed a record's playing or download state.
     */
    public void refreshViews()
    {
        adapter.notifyDataSetChanged();
        // The empty view and the list are shown in turn, never both, decided by the adapter's
        // count after the redraw.
        boolean isEmpty = adapter.getItemCount() == 0;
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        recordList.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    private void loadLocalRecords()
    {
        // Copied into a new ArrayList for updateRecords. The watch, category, -2L and count match
        // the request below.
        ArrayList<RemoteResInfo> records = new ArrayList<>(AppManager.getInstance().getRemoteModel()
                .getLocalResList(watchInfo.getId(), RemoteResInfo.RemoteResCategory.REMOTE_VOICE, -2L, PAGE_COUNT));
        adapter.updateRecords(records);
        refreshViews();
    }

    private void requestRecords()
    {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep()
        {
            @Override
            public void execute()
            {
                // The step may run before the request finishes; it acts only once the request is
                // done and not while the screen is closing.
                if (!request.isDone() || isFinishing())
                {
                    return;
                }
                if (request.resultCode == 10000)
                {
                    loadLocalRecords();
                    // The recordings have been seen: clear the badge of remote recordings.
                    AppManager.getInstance().getRemoteModel().setUnreadCount(watchInfo.getId(),
                            RemoteResInfo.REMOTE_RES_TYPE_REMOTE_VOICE, 0);
                }
                else
                {
                    // Any other code shows an error dialog and leaves the local records on screen.
                    ErrorDialogHelper.showErrorCode(RemoteRecordActivity.this, R.string.prompt, request.resultCode);
                }
            }
        });
        AppManager.getInstance().getRemoteModel().requestResList(request, watchInfo.getId(),
                RemoteResInfo.RemoteResCategory.REMOTE_VOICE, -2L, -PAGE_COUNT);
    }
}
