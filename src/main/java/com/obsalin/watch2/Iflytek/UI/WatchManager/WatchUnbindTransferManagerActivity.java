/*
 * Lets the current user hand the manager role for the current watch to another bound user, either
 * while unbinding (transferType 0) or when resigning (transferType 4). onCreate shows the list
 * from the intent, starts requestBindList and calls refreshViews. refreshViews removes the current
 * user, fills names and images from cached contacts, and shows either the list or an empty page.
 * When the server list arrives it replaces bindList and refreshViews runs again. Picking an entry
 * opens a confirmation whose wording depends on transferType, and confirming calls transferWatch.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Contacts.ContactsInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchBindInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Contacts.ContactsActivity;
import com.obsalin.watch2.Iflytek.UI.CustomView.ResRequestErrorPage;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理员移交页面
 */
public class WatchUnbindTransferManagerActivity extends BaseActivity {
    /**
     * Both requests share this field; showLoading receives the stored dialog and its return value
     * is stored back.
     */
    private LoadingDialog loadingDialog;

    /**
     * The value is read from the intent with a default of 0. It is passed on as the unbind type,
     * and after success it decides which page opens.
     */
    private int transferType = 0;//区分通用管理员移交resign(4)和手表解绑管理员移交unbind(0)
    private RecyclerView recyclerView;
    private WatchBindAdapter adapter;
    /**
     * When the server list arrives, a new list object replaces this one; refreshViews works on
     * whichever list is current.
     */
    private ArrayList<WatchBindInfo> bindList;
    /**
     * This page is shown in place of the list when bindList is null or empty.
     */
    ResRequestErrorPage errorPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_transfer_manager_unbind);
        setTitleRes(R.string.transfer_manager_title);

        transferType = getIntent().getIntExtra("INTENT_KEY_TRANSFER_MANAGER_TYPE", 0);

        // The intent list is shown first. requestBindList replaces it with the server list when
        // that request succeeds.
        bindList = getIntent().getParcelableArrayListExtra("INTENT_KEY_WATCH_BIND_LIST");

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this,
                LinearLayoutManager.VERTICAL,
                getResources().getDimensionPixelOffset(R.dimen.item_divider_margin_left),
                0,
                R.color.recsourse_linearlayout_divider, false));
        // The adapter starts with the intent list, which may be null. refreshViews later gives it
        // the current list through setList.
        adapter = new WatchBindAdapter(this, bindList, R.layout.item_watch_bind, new WatchBindAdapter.ItemClickListener() {
            @Override
            public void onItemClick(final WatchBindInfo watchBindInfo) {
                String promptText;
                String btnText;
                // Any value other than 0 uses the resign wording. String.format puts the picked
                // user's name into the hint.
                if (transferType == 0) {
                    promptText = String.format(getString(R.string.dialog_unbind_transfer_manager_hint), watchBindInfo.getName());
                    btnText = getString(R.string.Dialog_Default_Transfer);
                } else {
                    promptText = String.format(getString(R.string.dialog_resign_transfer_manager_hint), watchBindInfo.getName());
                    btnText = getString(R.string.Dialog_Default_Resign);
                }

                new CommonDialog.AlertDialogBuilder(WatchUnbindTransferManagerActivity.this)
                        .setTitle(R.string.dialog_engaging_title)
                        .setMessage((CharSequence) promptText)
                        .setNegativeButton(R.string.Dialog_Default_Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(btnText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Only the user ID leaves the dialog; transferWatch takes the
                                // watch ID from the model.
                                transferWatch(watchBindInfo.getId());
                            }
                        })
                        .create().show();
            }
        });
        recyclerView.setAdapter(adapter);
        errorPage = findViewById(R.id.request_error_page);
        // refreshViews runs now on the intent list and runs again from the request result. It must
        // therefore cope with being called twice and with a replaced list.
        requestBindList();
        refreshViews();
    }

    private void refreshViews() {
        // The current user is removed so they cannot pick themselves. The break right after remove
        // stops the for-each iterator from continuing over the changed list. A new server list
        // contains the user again, so the removal repeats after each replacement.
        if (bindList != null)
            for (WatchBindInfo watchBindInfo : bindList) {
                // This chain requires a logged-in user, because getUser() is dereferenced
                // directly.
                if (watchBindInfo.getId().equals(AppManager.getInstance().getUserModel().getUser().getId())) {
                    bindList.remove(watchBindInfo);
                    break;
                }
            }

        // The list is shown only if it still has an entry after the removal. For example, a list
        // holding only the current user becomes empty here, and the empty page appears.
        if (bindList != null && bindList.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            errorPage.setVisibility(View.GONE);
            List<ContactsInfo> contactsInfoList = AppManager.getInstance().getContactsModel().loadCachedContacts(
                    AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
            // Contacts are matched after the removal, so the current user's entry is never filled
            // in.
            if (contactsInfoList != null) {
                for (WatchBindInfo watchBindInfo : bindList) {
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
            // setList is needed because the request may have swapped in a new list object that the
            // adapter does not hold yet.
            adapter.setList(bindList);
            adapter.notifyDataSetChanged();
        } else {
            recyclerView.setVisibility(View.GONE);
            errorPage.setVisibility(View.VISIBLE);
            errorPage.showStateWithIcon(
                    2,
                    getString(R.string.error_page_contacts_empty),
                    R.drawable.def_no_relation);
        }
    }

    /**
     * 移交管理员请求
     *
     * @param userId 被移交的用户ID
     */
    private void transferWatch(String userId) {
        TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            public void execute() {
                // While Getting the loading dialog is shown; once the request is done it is
                // dismissed before the result is handled.
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(WatchUnbindTransferManagerActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    // On success a toast appears. Type 0 then returns to MainActivity and type 4
                    // to ContactsActivity, each clearing the activities above it; any other type
                    // stays on this page.
                    if (request.resultCode == 10000) {
                        Toast.makeText(WatchUnbindTransferManagerActivity.this, getString(R.string.toast_transfer_manager_success), Toast.LENGTH_SHORT).show();
                        if (transferType == 0) {
                            Intent mIntent = new Intent(WatchUnbindTransferManagerActivity.this, MainActivity.class);
                            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(mIntent);
                        } else if (transferType == 4) {
                            Intent mIntent = new Intent(WatchUnbindTransferManagerActivity.this, ContactsActivity.class);
                            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(mIntent);
                        }
                    } else {
                        ErrorDialogHelper.showErrorCode(WatchUnbindTransferManagerActivity.this,
                                R.string.msg_watch_unbind_failed, request.resultCode);
                    }
                }
            }
        });
        // transferType is passed as the unbind type, so one model call serves both flows. The
        // watch is always the model's current watch.
        AppManager.getInstance().getWatchManagerModel().unbindWatch(request, AppManager.getInstance().getWatchManagerModel().getCurrentWatchId(), transferType, userId);
    }

    private void requestBindList() {
        TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(WatchUnbindTransferManagerActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        // The extras value is cast without a type check. If it is null,
                        // refreshViews treats the list as empty and shows the empty page.
                        bindList = (ArrayList<WatchBindInfo>) request.extras.get("watchbindlist");
                        refreshViews();
                    } else {
                        // On failure bindList is left unchanged, so the intent list stays on
                        // screen behind the error dialog.
                        ErrorDialogHelper.showErrorCode(WatchUnbindTransferManagerActivity.this,
                                R.string.msg_get_watch_list_error, request.resultCode);
                    }
                }
            }
        });
        // The server list is requested for the model's current watch, not for any watch ID from
        // the intent.
        AppManager.getInstance().getWatchManagerModel().requestWatchBindList(request, AppManager.getInstance().getWatchManagerModel().getCurrentWatchId(), 0);
    }
}
