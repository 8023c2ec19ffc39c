/*
 * Lets the user choose an after-sale route for the current watch. Within fourteen days after
 * DateUtil.endOfDay of the purchase time the after-sale layout is shown; otherwise the repair
 * layout is shown. refreshLayout reads purchase and server time from the models, fetches whichever
 * is still 0, and runs again whenever either model reports a change. The repair and exchange
 * actions first check a configured disable period. They then show a dialog with a one-year
 * warranty span and open ApplyForRepairActivity with an order type. Model subscriptions are keyed
 * by this activity's toString and dropped in onDestroy.
 */
package com.obsalin.watch2.Iflytek.UI.AfterSale;

import com.obsalin.watch2.Iflytek.R;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Helper.DateUtil;
import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Model.WatchSkin.AfterSaleRepairDisableInfo;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.H5Activity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;

import java.util.Calendar;
import java.util.Date;

import rx.Subscription;
import rx.functions.Action1;

public class ApplyForAfterSaleActivity extends BaseActivity
{
    //region 成员变量
    private LinearLayout afterSaleLayout;
    /**
     * After each refreshLayout exactly one of afterSaleLayout and repairLayout is visible; the
     * other is GONE.
     */
    private LinearLayout repairLayout;
    /**
     * Both fetch steps pass this field to showLoading and store what it returns, then dismiss it
     * when their request is done.
     */
    private LoadingDialog loadingDialog;

    /**
     * Milliseconds cached by refreshLayout, where 0 means not yet loaded. The click handlers and
     * the disable-period check use these cached values and do not ask the models again.
     */
    private long purchaseTime;
    private long serverTime;
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_for_after_sale);
        setTitleRes(R.string.after_sale_service_title);

        afterSaleLayout = findViewById(R.id.layout_after_sale);
        repairLayout = findViewById(R.id.layout_repair);

        // The first draw uses the models' current values and starts any fetch that is needed,
        // before either subscription exists.
        refreshLayout();

        // Both model events only trigger a redraw; the Integer payload is ignored.
        Subscription subscription = AppManager.getInstance().getAfterSaleModel().purchaseTimeChanged.subscribe(new Action1<Integer>()
        {
            @Override
            public void call(Integer event)
            {
                refreshLayout();
            }
        });
        // Registered under toString, the same key onDestroy uses to remove every subscription at
        // once.
        SubscriptionManager.add(toString(), subscription);

        subscription = AppManager.getInstance().getSharedModel().serverTimeChanged.subscribe(new Action1<Integer>()
        {
            @Override
            public void call(Integer event)
            {
                refreshLayout();
            }
        });
        SubscriptionManager.add(toString(), subscription);
    }

    @Override
    protected void onDestroy()
    {
        // Removed before super.onDestroy, so that no model event calls refreshLayout after
        // teardown.
        SubscriptionManager.removeAll(toString());
        super.onDestroy();
    }

    private void refreshLayout()
    {
        // Purchase time is looked up for whichever watch is current when this runs, so a redraw
        // picks up a change of watch.
        purchaseTime = AppManager.getInstance().getAfterSaleModel().getPurchaseTime(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        serverTime = AppManager.getInstance().getSharedModel().getServerTime();

        // A value of 0 means not loaded. requestPurchaseTime fetches purchase time and
        // requestServerTime fetches server time. At most one fetch happens per call, purchase time
        // first.
        if (purchaseTime == 0)
        {
            requestPurchaseTime();
        }
        else if (serverTime == 0)
        {
            requestServerTime();
        }

        // 1209600000L: 14天
        if (purchaseTime != 0
                && serverTime != 0
                && DateUtil.endOfDay(purchaseTime) + 1209600000L > serverTime)
        {
            // Worked example: if endOfDay gives 1,000,000,000,000, the cutoff is
            // 1,001,209,600,000. A server time of 1,001,000,000,000 shows the after-sale layout,
            // and 1,001,300,000,000 shows repair. While either time is 0, the repair layout is
            // shown.
            afterSaleLayout.setVisibility(View.VISIBLE);
            repairLayout.setVisibility(View.GONE);
        }
        else
        {
            afterSaleLayout.setVisibility(View.GONE);
            repairLayout.setVisibility(View.VISIBLE);
        }
    }

    public void onClickCustomerServicePhone(View view)
    {
        // Dialing uses the customer service phone number from the base config.
        String customerServicePhone = AppManager.getInstance().getWatchSkinModel().getBaseConfigInfo(this).getCustomerServicePhone();

        Uri uri = Uri.parse("tel:" + customerServicePhone);
        // ACTION_DIAL only opens the dialer with the number filled in and needs no call
        // permission. If no app can handle the intent, startActivity throws, and the toast is
        // shown instead.
        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
        try
        {
            this.startActivity(intent);
        }
        catch (Exception ex)
        {
            Toast.makeText(this, R.string.call_not_supported, Toast.LENGTH_SHORT).show();
        }
    }

    public void onClickOnlineCustomerService(View v)
    {

    }

    public void onClickAfterSalePolicy(View v)
    {
        Intent intent = new Intent(this, H5Activity.class);
        intent.putExtra("INTENT_KEY_TITLE", getString(R.string.after_sale_policy_title));
        intent.putExtra("INTENT_KEY_URL", "https://help.example/embed/pages/independence_page/clause.html");
        startActivity(intent);
    }

    public void onClickApplyForSendRepair(View v)
    {
        // Stops here when the disable-period tip was shown, so the warranty dialog never appears
        // on top of it.
        if (showDisablePeriodTipIfActive())
        {
            return;
        }

        // The warranty end is end of day for the purchase, moved back one day and then forward one
        // year. So a purchase on day D ends at the end of day D minus one in the following year,
        // and the span shown covers a full year.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(DateUtil.endOfDay(purchaseTime));
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        calendar.add(Calendar.YEAR, 1);
        long endTime = calendar.getTimeInMillis();

        String title;
        String content;
        // Only the title and text change with the warranty state. Both cases show the same span
        // and lead to the same repair order of type 1.
        if (serverTime < endTime)
        {
            title = getString(R.string.dialog_title_notice);
            content = getString(R.string.after_sale_repair_in_warranty
                    , DateUtil.formatDate(new Date(purchaseTime), "yyyy.M.d") + "-"
                            + DateUtil.formatDate(new Date(endTime), "yyyy.M.d"));
        }
        else
        {
            title = getString(R.string.after_sale_out_of_warranty_title);
            content = getString(R.string.after_sale_repair_out_of_warranty
                    , DateUtil.formatDate(new Date(purchaseTime), "yyyy.M.d") + "-"
                            + DateUtil.formatDate(new Date(endTime), "yyyy.M.d"));
        }

        new CommonDialog.AlertDialogBuilder(this)
                .setTitle(title)
                .setMessage(content)
                .setPositiveButton(R.string.action_apply_repair, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();

                        Intent intent = new Intent(ApplyForAfterSaleActivity.this, ApplyForRepairActivity.class);
                        // This extra is the only difference between the repair and exchange paths
                        // into ApplyForRepairActivity: 1 here and 3 for exchange.
                        intent.putExtra("INTENT_KEY_REPAIR_ORDER_TYPE", 1);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public void onClickApplyForExchange(View v)
    {
        if (showDisablePeriodTipIfActive())
        {
            return;
        }

        // The warranty end is computed the same way as for repair. Exchange has no in-warranty or
        // out-of-warranty split and always uses the notice title.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(DateUtil.endOfDay(purchaseTime));
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        calendar.add(Calendar.YEAR, 1);
        long endTime = calendar.getTimeInMillis();

        new CommonDialog.AlertDialogBuilder(this)
                .setTitle(R.string.dialog_title_notice)
                .setMessage(getString(R.string.after_sale_exchange_message
                                , DateUtil.formatDate(new Date(purchaseTime), "yyyy.M.d") + "-"
                                        + DateUtil.formatDate(new Date(endTime), "yyyy.M.d"))
                )
                .setPositiveButton(R.string.action_apply_exchange, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();

                        Intent intent = new Intent(ApplyForAfterSaleActivity.this, ApplyForRepairActivity.class);
                        intent.putExtra("INTENT_KEY_REPAIR_ORDER_TYPE", 3);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private boolean showDisablePeriodTipIfActive()
    {
        // The tip is shown only when a period exists, is enabled, and the cached serverTime lies
        // strictly between its begin and end times. A serverTime equal to either bound does not
        // count. Returning true tells the caller to stop.
        AfterSaleRepairDisableInfo disableInfo = AppManager.getInstance().getWatchSkinModel().getAfterSaleRepairDisablePeriod(this);
        if (disableInfo != null
                && disableInfo.isEnable()
                && disableInfo.getBeginTime() < serverTime
                && disableInfo.getEndTime() > serverTime)
        {
            new CommonDialog.AlertDialogBuilder(this)
                    .setTitle(disableInfo.getTipTitle())
                    .setMessage((CharSequence) disableInfo.getTipContent())
                    .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(true)
                    .show();
            return true;
        }

        return false;
    }

    private void requestServerTime()
    {
        // Each time the step runs it checks the request state. While Getting it shows the loading
        // dialog. Once done it dismisses the dialog and, unless resultCode is 10000, offers retry
        // or exit. On success the step does nothing further.
        final TokenRequest request = new TokenRequest();

        request.steps.add(new RequestStep()
        {
            @Override
            public void execute()
            {
                if (request.state == OurRequest.ResRequestState.Getting)
                {
                    loadingDialog = LoadingDialogHelper.showLoading(ApplyForAfterSaleActivity.this, loadingDialog);
                }
                else if (request.isDone())
                {
                    LoadingDialogHelper.dismissLoading(loadingDialog);

                    // Only 10000 counts as success here. The dialog shows any other code as a
                    // number, for example 14, which ResultCodeMapper gives for a timeout.
                    if (request.resultCode != 10000)
                    {
                        new CommonDialog.AlertDialogBuilder(ApplyForAfterSaleActivity.this)
                                .setTitle(R.string.dialog_title_notice)
                                .setMessage((CharSequence) getString(R.string.request_failed_with_code, request.resultCode))
                                .setPositiveButton(R.string.action_retry, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();

                                        // Retry calls this method again, which builds a new
                                        // TokenRequest instead of reusing the finished one.
                                        requestServerTime();
                                    }
                                })
                                .setNegativeButton(R.string.action_exit, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                        // Exit closes this activity, so the user leaves the screen
                                        // without the missing time.
                                        finish();
                                    }
                                })
                                .show();
                    }
                }
            }
        });
        // The step is added before the request goes to the model, so it is in place from the first
        // state the step sees.
        AppManager.getInstance().getSharedModel().requestServerTime(request);
    }

    private void requestPurchaseTime()
    {
        // Same flow as requestServerTime, but for purchase time, and it shares the same
        // loadingDialog field. Retry calls this method again.
        final TokenRequest request = new TokenRequest();

        request.steps.add(new RequestStep()
        {
            @Override
            public void execute()
            {
                if (request.state == OurRequest.ResRequestState.Getting)
                {
                    loadingDialog = LoadingDialogHelper.showLoading(ApplyForAfterSaleActivity.this, loadingDialog);
                }
                else if (request.isDone())
                {
                    LoadingDialogHelper.dismissLoading(loadingDialog);

                    if (request.resultCode != 10000)
                    {
                        new CommonDialog.AlertDialogBuilder(ApplyForAfterSaleActivity.this)
                                .setTitle(R.string.dialog_title_notice)
                                .setMessage((CharSequence) getString(R.string.request_failed_with_code, request.resultCode))
                                .setPositiveButton(R.string.action_retry, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();

                                        requestPurchaseTime();
                                    }
                                })
                                .setNegativeButton(R.string.action_exit, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                        finish();
                                    }
                                })
                                .show();
                    }
                }
            }
        });
        // A failure here comes back through the same retry-or-exit dialog, and retry calls
        // requestPurchaseTime again.
        AppManager.getInstance().getAfterSaleModel().requestPurchaseTime(request);
    }
}
