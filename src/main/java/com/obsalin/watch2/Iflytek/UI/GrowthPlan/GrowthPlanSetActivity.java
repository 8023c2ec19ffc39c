/*
 * Shows and toggles two growth-plan settings, a function switch and a parent-confirm option, each
 * backed by a remote request through the growth-plan model. Both values are fetched on creation.
 * Every request shows the shared loading dialog while Getting, dismisses it when done, and shows
 * an error unless the result code is 10000. The function switch is redrawn from the model's
 * function-state observable, which is subscribed under this activity's toString key and removed in
 * onDestroy. The parent option is kept locally in parentOption and redrawn after its own requests
 * succeed.
 */
package com.obsalin.watch2.Iflytek.UI.GrowthPlan;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;

import rx.Subscription;
import rx.functions.Action1;

public class GrowthPlanSetActivity extends BaseActivity {

    /**
     * Shared by all four requests; showLoading receives the current dialog, and its return value
     * replaces it.
     */
    private LoadingDialog loadingDialog;
    private ImageView functionSwitch;
    private ImageView parentConfirmOption;
    /**
     * 1 means the parent-confirm icon is selected; the value stays 1 until fetchParentOption
     * succeeds.
     */
    private int parentOption = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_growth_plan_set);

        setTitleRes(R.string.grow_plan_set);

        functionSwitch = findViewById(R.id.iv_function_switch);
        parentConfirmOption = findViewById(R.id.iv_parent_confirm_option);
        Subscription growthPlanSubscription
                = AppManager.getInstance().getGrowthPlanModel().getFunctionStateObservable().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer value) {
                refreshSwitchState();
            }
        });
        // The key must match the one used in onDestroy, so both calls use this.toString().
        SubscriptionManager.add(this.toString(), growthPlanSubscription);
        fetchFunctionState();
        fetchParentOption();
    }

    @Override
    protected void onDestroy() {
        SubscriptionManager.unsubscribe(this.toString());
        super.onDestroy();
    }

    /**
     * Function state 0 selects the switch and any other value unselects it; a parentOption of 1
     * selects its icon.
     */
    private void refreshSwitchState() {
        if(AppManager.getInstance().getGrowthPlanModel().getFunctionState() == 0){
            functionSwitch.setSelected(true);
        } else {
            functionSwitch.setSelected(false);
        }
        if(parentOption == 1) {
            parentConfirmOption.setSelected(true);
        } else {
            parentConfirmOption.setSelected(false);
        }
    }

    /**
     * When selected (state 0) it sends 2, otherwise it sends 0, so the toggle moves between those
     * two values.
     */
    public void onClickIvFunctionSwitch(View view) {
        if(functionSwitch.isSelected()) {
            setFunctionState(2);
        } else {
            setFunctionState(0);
        }
    }

    public void onClickIvParentConfirmOption(View view) {
        if(parentConfirmOption.isSelected()) {
            setParentOption(0);
        } else {
            setParentOption(1);
        }
    }

    private void fetchFunctionState() {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(GrowthPlanSetActivity.this,
                            loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    // On success nothing is updated here; the switch changes only when the
                    // function-state observable emits and refreshSwitchState runs.
                    if (request.resultCode != 10000) {
                        ErrorDialogHelper.showErrorCode(GrowthPlanSetActivity.this,
                                R.string.sync_watch_state_fail,
                                request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getGrowthPlanModel().requestFunctionState(request);
    }

    private void setFunctionState(final int value) {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(GrowthPlanSetActivity.this,
                            loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode != 10000) {
                        ErrorDialogHelper.showErrorCode(GrowthPlanSetActivity.this,
                                R.string.set_plan_fail,
                                request.resultCode);
                    }
                }
            }
        });
        // As with the fetch, a success does not touch the switch directly; the switch is redrawn
        // from the observable.
        AppManager.getInstance().getGrowthPlanModel().setFunctionState(request, value);
    }

    private void fetchParentOption() {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(GrowthPlanSetActivity.this,
                            loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        // Expects an Integer under "value" in the request extras.
                        parentOption = (Integer) request.extras.get("value");
                        refreshSwitchState();
                    } else {
                        ErrorDialogHelper.showErrorCode(GrowthPlanSetActivity.this,
                                R.string.sync_watch_state_fail,
                                request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getGrowthPlanModel().requestParentConfirmOption(request);
    }

    private void setParentOption(final int value) {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(GrowthPlanSetActivity.this,
                            loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode == 10000) {
                        // The local option changes only after the request succeeds, so a failed
                        // request leaves the icon as it was.
                        parentOption = value;
                        refreshSwitchState();
                    } else {
                        ErrorDialogHelper.showErrorCode(GrowthPlanSetActivity.this,
                                R.string.set_plan_fail,
                                request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getGrowthPlanModel().setParentConfirmOption(request, value);
    }
}
