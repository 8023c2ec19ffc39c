/*
 * Offers three ways to unbind a watch: hand over the manager role, unbind a single user, or unbind
 * all users. The bind list and the watch ID arrive in the intent. The first two options appear
 * only when the list is non-empty and pass that list to their own pages; unbind-all is always
 * shown. Unbind-all asks for confirmation, then sends an unbind request with type 2 and an empty
 * user ID, and returns to MainActivity on success.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchBindInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;

import java.util.ArrayList;

public class WatchUnbindTypeActivity extends BaseActivity {

    private LinearLayout transferManagerLayout;
    private LinearLayout singleUserLayout;
    private LinearLayout unbindAllLayout;
    private LoadingDialog loadingDialog;
    /**
     * The list is passed unchanged to the transfer page and the single-user page.
     */
    private ArrayList<WatchBindInfo> bindList;
    /**
     * This may be null if the intent lacks the extra. It goes to the single-user page and to
     * unbind-all; the transfer page gets no watch ID and uses the model's current watch.
     */
    private String watchId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_unbind_type);
        setTitleRes(R.string.dialog_unbind_watch_title);

        transferManagerLayout = findViewById(R.id.transfer_manager_layout);
        singleUserLayout = findViewById(R.id.single_user_layout);
        unbindAllLayout = findViewById(R.id.unbind_all_layout);

        watchId = getIntent().getStringExtra("INTENT_KEY_WATCH_ID");

        bindList = getIntent().getParcelableArrayListExtra("INTENT_KEY_WATCH_BIND_LIST");
        // Null and empty lists are handled the same way: only unbind-all stays visible, because
        // the other two pages would have no one to list.
        if (bindList != null && !bindList.isEmpty()) {
            transferManagerLayout.setVisibility(View.VISIBLE);
            singleUserLayout.setVisibility(View.VISIBLE);
            unbindAllLayout.setVisibility(View.VISIBLE);
        } else {
            transferManagerLayout.setVisibility(View.GONE);
            singleUserLayout.setVisibility(View.GONE);
            unbindAllLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This public method takes a single View, the signature an android:onClick attribute in a
     * layout requires.
     */
    public void onClickLlTransferManager(View view) {
        Intent mIntent = new Intent(this, WatchUnbindTransferManagerActivity.class);
        // Type 0 selects the unbind wording in the transfer page and, after success, the return to
        // MainActivity.
        mIntent.putExtra("INTENT_KEY_TRANSFER_MANAGER_TYPE", 0);
        mIntent.putParcelableArrayListExtra("INTENT_KEY_WATCH_BIND_LIST", bindList);
        startActivity(mIntent);
    }

    /**
     * The single-user page receives both the list and this page's watch ID, and it uses that ID
     * for its unbind request.
     */
    public void onClickLlUnbindSingleUser(View view) {
        Intent mIntent = new Intent(this, WatchUnbindSingleUserActivity.class);
        mIntent.putParcelableArrayListExtra("INTENT_KEY_WATCH_BIND_LIST", bindList);
        mIntent.putExtra("INTENT_KEY_WATCH_ID", watchId);
        startActivity(mIntent);
    }

    public void onClickLlUnbindAllUsers(View view) {
        new CommonDialog.AlertDialogBuilder(WatchUnbindTypeActivity.this)
                .setTitle(R.string.dialog_engaging_title)
                .setMessage(R.string.dialog_unbind_all_users_hint)
                .setNegativeButton(R.string.Dialog_Default_Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.Dialog_Default_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The confirmation dialog closes before the request starts, so only the
                        // loading dialog is shown while it runs.
                        dialog.dismiss();
                        unbindWatch(watchId);
                    }
                })
                .show();
    }

    /**
     * 解绑手表
     */
    private void unbindWatch(String watchId) {
        TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                // While Getting the loading dialog is shown; once the request is done it is
                // dismissed, and only code 10000 leads back to MainActivity.
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(WatchUnbindTypeActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        Intent intent = new Intent(WatchUnbindTypeActivity.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    } else {
                        ErrorDialogHelper.showErrorCode(WatchUnbindTypeActivity.this,
                                R.string.msg_watch_unbind_failed, request.resultCode);
                    }
                }
            }
        });
        // Type 2 is sent with an empty user ID. The single-user page instead sends type 1 with the
        // picked user's ID.
        AppManager.getInstance().getWatchManagerModel().unbindWatch(request, watchId, 2, "");
    }
}
