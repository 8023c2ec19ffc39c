/*
 * onCreate sets up the list and both buttons, then asks for the bind list of the current watch.
 * When the request succeeds, its rows replace the shared bindList and the adapter is told to
 * redraw. The invite button passes the current WatchInfo to InviteBindActivity. The unbind button
 * passes the watch id to WatchUnbindTypeActivity and, for an administrator only, the list as well.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchBindInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The users bound to the current watch, with the ways on: invite family to bind (InviteBindActivity)
 * and unbind the watch (WatchUnbindTypeActivity, given the watch id and this list).
 */
public class WatchBindAndUnbindActivity extends BaseActivity {
    /**
     * The adapter and the unbind intent use this same instance, so it is filled in place and never
     * replaced.
     */
    private final ArrayList<WatchBindInfo> bindList = new ArrayList<>();
    private WatchBindAdapter adapter;
    private LoadingDialog loadingDialog;
    /**
     * Read once in onCreate; the load and the unbind intent both use this value even if the
     * current watch changes later.
     */
    private String watchId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_bind_and_unbind);
        setTitleRes(R.string.bind_and_unbind_title);
        watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A null listener leaves the rows without any tap action.
        adapter = new WatchBindAdapter(this, bindList, R.layout.item_watch_bind, null);
        recyclerView.setAdapter(adapter);

        findViewById(R.id.btn_invite_bind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WatchBindAndUnbindActivity.this, InviteBindActivity.class);
                // The current watch is read at tap time, not from the watchId field.
                intent.putExtra("INTENT_KEY_WATCH_INFO", AppManager.getInstance().getWatchManagerModel().getCurrentWatch());
                intent.putExtra("INTENT_KEY_TITLE", getString(R.string.bind_and_unbind_invite));
                startActivity(intent);
            }
        });
        findViewById(R.id.btn_unbind_watch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WatchBindAndUnbindActivity.this, WatchUnbindTypeActivity.class);
                intent.putExtra("INTENT_KEY_WATCH_ID", watchId);
                // Only the administrator may pick users; others can only leave the watch.
                WatchInfo watchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatch();
                if (watchInfo != null && watchInfo.isAdmin()) {
                    // The list is passed as it stands at tap time, so a tap made before the load
                    // finishes passes an empty list.
                    intent.putParcelableArrayListExtra("INTENT_KEY_WATCH_BIND_LIST", bindList);
                }
                startActivity(intent);
            }
        });
        requestBindList();
    }

    private void requestBindList() {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(WatchBindAndUnbindActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        // Clearing before addAll makes each successful load replace the rows
                        // instead of adding to them; the extra under "watchbindlist" is cast to
                        // List without any check.
                        bindList.clear();
                        bindList.addAll((List<WatchBindInfo>) request.extras.get("watchbindlist"));
                        adapter.notifyDataSetChanged();
                    } else {
                        // Any code other than 10000 shows the list error with that code and leaves
                        // the rows already shown unchanged.
                        ErrorDialogHelper.showErrorCode(WatchBindAndUnbindActivity.this, R.string.msg_get_watch_list_error, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchManagerModel().requestWatchBindList(request, watchId, 0);
    }
}
