/*
 * Lists the users bound to a watch, received through the intent, and unbinds the one the user
 * picks after a confirmation dialog. onCreate copies head image, name and phone from the current
 * watch's cached contacts onto the matching bind entries. It then gives the list to a
 * WatchBindAdapter, whose item click opens the dialog. Confirming calls unbindUser, which sends an
 * unbind request with type 1 and the picked user's ID, and on result code 10000 returns to
 * MainActivity.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Contacts.ContactsInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchBindInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;

import java.util.ArrayList;
import java.util.List;

public class WatchUnbindSingleUserActivity extends BaseActivity {
    /**
     * The same field is reused across callbacks: showLoading receives the stored dialog, and its
     * return value is stored back.
     */
    private LoadingDialog loadingDialog;
    /**
     * This ID comes from the intent and goes unchanged into the unbind request. Contact lookup
     * uses the model's current watch ID instead.
     */
    private String watchId;
    private ArrayList<WatchBindInfo> watchBindList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_transfer_manager_unbind);
        setTitleRes(R.string.dialog_unbind_single_user_title);

        watchBindList = getIntent().getParcelableArrayListExtra("INTENT_KEY_WATCH_BIND_LIST");
        watchId = getIntent().getStringExtra("INTENT_KEY_WATCH_ID");
        // Without a list the activity keeps its bare layout, and no adapter is attached.
        if (watchBindList == null) {
            return;
        }
        // The contacts are read for the watch the model currently selects, not for the watchId
        // from the intent.
        List<ContactsInfo> contactsInfoList = AppManager.getInstance().getContactsModel().loadCachedContacts(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        if (contactsInfoList != null) {
            // For each bind entry, the first contact with the same user ID supplies the display
            // fields; entries with no match keep the values they arrived with. Each entry's getId
            // must be non-null for equals to be called on it.
            for (WatchBindInfo watchBindInfo : watchBindList) {
                for (ContactsInfo contactsInfo : contactsInfoList) {
                    if (watchBindInfo.getId().equals(contactsInfo.getUserId())) {
                        watchBindInfo.setHeadImageUrl(contactsInfo.getHeadImageUrl());
                        watchBindInfo.setName(contactsInfo.getName());
                        watchBindInfo.setPhone(contactsInfo.getPhone());
                        break;
                    }
                }
            }
        }
        RecyclerView mRecyclerView = findViewById(R.id.recycler_view);
        if (mRecyclerView != null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            mRecyclerView.setHasFixedSize(true);
            // The divider line is inset from the left by item_divider_margin_left pixels.
            mRecyclerView.addItemDecoration(
                    new DividerItemDecoration(this,
                            LinearLayoutManager.VERTICAL,
                            getResources().getDimensionPixelOffset(R.dimen.item_divider_margin_left),
                            0,
                            R.color.recsourse_linearlayout_divider, false));
            mRecyclerView.setAdapter(new WatchBindAdapter(this, watchBindList, R.layout.item_watch_bind,
                    new WatchBindAdapter.ItemClickListener() {
                        @Override
                        public void onItemClick(final WatchBindInfo watchBindInfo) {
                            new CommonDialog.AlertDialogBuilder(WatchUnbindSingleUserActivity.this)
                                    .setTitle(R.string.dialog_unbind_single_user_title)
                                    .setMessage((CharSequence) getString(R.string.dialog_unbind_single_user_hint))
                                    .setNegativeButton(R.string.Dialog_Default_Cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setPositiveButton(R.string.Dialog_Default_OK, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // The confirmation dialog is dismissed before the
                                            // request starts, so only the loading dialog is on
                                            // screen while the request runs.
                                            unbindUser(watchId, watchBindInfo.getId());
                                        }
                                    })
                                    .create().show();
                        }
                    }));
        }
    }

    private void unbindUser(String watchId, String userId) {
        TokenRequest request = new TokenRequest();
        // The step checks the request state each time it runs. While Getting it shows the loading
        // dialog; once the request is done it dismisses the dialog and branches on resultCode.
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(WatchUnbindSingleUserActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    // 10000 is the only code treated as success. Any other code is shown through
                    // ErrorDialogHelper with the unbind-failed message.
                    if (request.resultCode == 10000) {
                        Intent intent = new Intent(WatchUnbindSingleUserActivity.this, MainActivity.class);
                        // CLEAR_TOP together with SINGLE_TOP brings back an existing MainActivity
                        // in the task and finishes the activities above it, including this one,
                        // instead of stacking a new instance.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    } else {
                        ErrorDialogHelper.showErrorCode(WatchUnbindSingleUserActivity.this,
                                R.string.msg_watch_unbind_failed, request.resultCode);
                    }
                }
            }
        });
        // The step is added before this call, so it is in place when the model runs the request.
        AppManager.getInstance().getWatchManagerModel().unbindWatch(request, watchId, 1, userId);
    }
}
