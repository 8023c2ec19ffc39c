/*
 * Shows the watch's electronic fences as a list sorted by id. A tap opens the edit screen for that
 * fence, and the adapter's toggle listener flips a fence's enable flag on the server. onCreate
 * subscribes to the map model's fenceListChanged and asks the model to fetch the list.
 * refreshViews then takes the model's list, sorts it and hands it to the adapter. Each request is
 * a TokenRequest with one step that checks the request state: it shows the shared loadingDialog
 * while Getting and dismisses it once done, and 10000 is the only success code. The subscription
 * is stored under toString() and removed in onDestroy.
 */
package com.obsalin.watch2.Iflytek.UI.Map;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Map.ElectronicFenceInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemToggleListener;
import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rx.Subscription;

public class ElectronicFenceActivity extends BaseActivity
{
    private ElectronicFenceAdapter adapter;
    /**
     * Holds the sorted list last handed to the adapter. It is null until the first refreshViews,
     * and the click handler indexes it by adapter position.
     */
    private List<ElectronicFenceInfo> fenceList;

    /**
     * A single dialog is shared by all requests. showLoading receives the current instance and its
     * return value is stored back here.
     */
    private LoadingDialog loadingDialog;

    // Sorts fences by their numeric id; ids that cannot be parsed count as equal
    private Comparator<ElectronicFenceInfo> idComparator = new Comparator<ElectronicFenceInfo>() {
        @Override
        public int compare(ElectronicFenceInfo fence1, ElectronicFenceInfo fence2) {
            long id1;
            long id2;
            try {
                id1 = Long.parseLong(fence1.getId());
                id2 = Long.parseLong(fence2.getId());
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
            // Compares numerically, so "2" sorts before "10", whereas string order would put "10"
            // first.
            return Long.compare(id1, id2);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_electronic_fence);
        setTitleRes(R.string.toolbar_title_electronic_fence);

        final RecyclerView recyclerView = findViewById(R.id.recyclerview);
        // The adapter and its listeners are set up only when the layout contains the list view.
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setHasFixedSize(true);
            recyclerView.addItemDecoration(new DividerItemDecoration(
                    this, 1,
                    false,
                    R.dimen.button_height_middle, R.color.list_divider_gray));
            // The adapter gets its rows later, when refreshViews calls setFences.
            adapter = new ElectronicFenceAdapter(this, fenceList, R.layout.item_electronic_fence);
            adapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Clicks on a row that has no bound position are ignored.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Intent intent = new Intent(ElectronicFenceActivity.this, ElectronicFenceSetActivity.class);
                    // Positions index fenceList, which refreshViews sorts before handing it to
                    // the adapter, so the row order and this list match.
                    intent.putExtra("INTENT_KEY_ELECTRONICFENCE_ID", fenceList.get(position).getId());
                    startActivity(intent);
                }
            });
            adapter.setOnItemLongClickListener(new OnItemToggleListener() {
                @Override
                public void onItemToggle(View view, int position) {
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The enable flag is changed on the fence object itself before the server
                    // call, so the row already shows the new state; updateFence flips it back if
                    // the call fails.
                    ElectronicFenceInfo fenceInfo = adapter.getFence(position);
                    // Only 1 counts as enabled; 0 or any other value becomes 1.
                    if (fenceInfo.getEnable() == 1) {
                        fenceInfo.setEnable(0);
                    } else {
                        fenceInfo.setEnable(1);
                    }
                    updateFence(fenceInfo);
                }
            });
            recyclerView.setAdapter(adapter);
        }

        // Reload the list whenever the model reports a change
        Subscription subscription = AppManager.getInstance().getMapModel().fenceListChanged.subscribe(new rx.functions.Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                refreshViews();
            }
        });
        // Using the same toString() key here and in onDestroy lets removeAll release this
        // subscription.
        SubscriptionManager.add(toString(), subscription);

        // The fetch runs in the background. refreshViews first shows what the model already holds,
        // and the fenceListChanged subscription refreshes again when the model reports a change.
        requestFenceList();
        refreshViews();
    }

    @Override
    protected void onDestroy()
    {
        SubscriptionManager.removeAll(toString());
        super.onDestroy();
    }

    public void onClickAddElectronicFence(View v)
    {
        Intent intent = new Intent(this, ElectronicFenceSetActivity.class);
        // The id "-1" puts ElectronicFenceSetActivity into add mode.
        intent.putExtra("INTENT_KEY_ELECTRONICFENCE_ID", "-1");
        startActivity(intent);
    }

    private void refreshViews()
    {
        // Collections.sort orders the list the model returned in place.
        fenceList = AppManager.getInstance().getMapModel().getElectronicFenceList();
        Collections.sort(fenceList, idComparator);
        adapter.setFences(fenceList);
        adapter.notifyDataSetChanged();
    }

    private void requestFenceList()
    {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(
                            ElectronicFenceActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(ElectronicFenceActivity.this.loadingDialog);
                    // Any code other than 10000 is shown to the user as an error.
                    if (request.resultCode != 10000) {
                        ErrorDialogHelper.showErrorCode(ElectronicFenceActivity.this, R.string.title_operate_failed, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getMapModel().requestElectronicFenceList(request);
    }

    private void updateFence(final ElectronicFenceInfo fence) {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                // Same progress handling as requestFenceList. Success only closes the loading
                // dialog; a failure also restores the previous enable value.
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(
                            ElectronicFenceActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(ElectronicFenceActivity.this.loadingDialog);
                    if (request.resultCode != 10000) {
                        fence.setEnable(fence.getEnable() == 1 ? 0 : 1);
                        // Redraws the rows so the restored enable state appears.
                        adapter.notifyDataSetChanged();
                        ErrorDialogHelper.showErrorCode(ElectronicFenceActivity.this, R.string.title_operate_failed, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getMapModel().requestSetElectronicFence(request, fence);
    }
}
