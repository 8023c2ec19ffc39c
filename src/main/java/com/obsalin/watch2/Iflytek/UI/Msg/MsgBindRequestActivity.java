/*
 * Shows the stored bind requests in a list and sends the user's answer for each one to the server.
 * onCreate reads every request from the message model, reverses the list, sets the empty-state
 * text and hands the list to BindRequestAdapter. A click reported by the adapter goes to
 * handleBindRequest, which sends a TokenRequest and updates that row when the reply arrives.
 */
package com.obsalin.watch2.Iflytek.UI.Msg;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStateListener;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Msg.BindRequestInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.Utility.Tips.ErrorToast;

import java.util.Collections;
import java.util.List;

public class MsgBindRequestActivity extends BaseActivity {

    private BindRequestAdapter adapter;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_request);
        setTitleRes(R.string.bind_request);

        TextView noMsgView = findViewById(R.id.txt_no_bind_msg);
        RecyclerView bindRequests = findViewById(R.id.rcv_bind_requests);
        bindRequests.setLayoutManager(new LinearLayoutManager(this));

        adapter = new BindRequestAdapter();
        bindRequests.setAdapter(adapter);
        adapter.setOnBindClickListener(new BindRequestAdapter.OnBindClickListener() {
            @Override
            public void onBindClick(BindRequestInfo info, int pos) {
                handleBindRequest(info, pos);
            }
        });

        List<BindRequestInfo> bindRequestInfoList = AppManager.getInstance().getMsgModel().getAllBindRequestList();
        // The list is reversed in place before display, so rows appear in the opposite order to
        // the one getAllBindRequestList returns.
        Collections.reverse(bindRequestInfoList);
        if (bindRequestInfoList.size() == 0) {
            noMsgView.setVisibility(View.VISIBLE);
        } else {
            noMsgView.setVisibility(View.GONE);
        }
        adapter.setData(this, bindRequestInfoList);
        adapter.notifyDataSetChanged();
    }

    /**
     * The int that the adapter reports with the click is forwarded as bindState, both to
     * requestHandleBind and, after a reply, to info.setBindState. The listener is attached before
     * the request goes to the model, so no state change is missed.
     */
    private void handleBindRequest(final BindRequestInfo info, final int bindState) {
        final TokenRequest request = new TokenRequest();
        request.requestListeners.add(new RequestStateListener() {
            @Override
            public void onStateChanged() {
                if (request.requestState == OurRequest.ResRequestState.Getting) {
                    // The returned dialog is stored back in loadingDialog and passed in again on
                    // the next request.
                    loadingDialog = LoadingDialogHelper.showLoading(MsgBindRequestActivity.this, loadingDialog);
                } else {
                    if (request.isFinished()) {
                        LoadingDialogHelper.dismissLoading(loadingDialog);
                        // Only a result code of 10000 writes the new state into info and redraws
                        // the list. Any other code leaves the row unchanged and shows the code
                        // through ErrorToast.
                        if (request.resultCode == 10000) {
                            info.setBindState(bindState);
                            adapter.notifyDataSetChanged();
                        } else {
                            ErrorToast.show(MsgBindRequestActivity.this,
                                    R.string.tip, request.resultCode);
                        }
                    }
                }
            }
        });
        AppManager.getInstance().getMsgModel().requestHandleBind(request, info.getId(), bindState);
    }

}
