/*
 * Shows details of the current watch (id, product type, firmware, name, relation and portrait) and
 * offers navigation to related screens and a factory reset. onCreate binds the views and
 * subscribes to the watch model's current-watch-changed and watch-list-changed subjects, so either
 * event reruns refreshViews, then calls refreshViews once itself. Both subscriptions are
 * registered under this.toString() and removed together in onDestroy. A factory reset starts with
 * a confirmation dialog, then sends a TokenRequest whose step shows a loading dialog and then the
 * result.
 */
package com.obsalin.watch2.Iflytek.UI.WatchManager;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.defaults.DefaultHeadImages;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.CustomView.RoundImageView;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.UI.WatchConfigAndStatus.FirmwareUpdateActivity;

import rx.Subscription;
import rx.functions.Action1;

public class AboutWatchActivity extends BaseActivity {
    private TextView idText;
    private TextView productTypeText;
    private TextView firmwareText;
    private TextView nameText;
    private TextView relationText;
    private RoundImageView headImage;
    private TextView updateText;
    private ImageView updateIcon;
    private ImageView updateArrow;
    private ImageView resetIcon;
    private LinearLayout firmwareLayout;
    private LinearLayout moreSettingLayout;
    private LinearLayout factoryResetLayout;
    /**
     * Kept between step executions so the dialog shown while the request is running can be
     * dismissed when it finishes.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_watch);
        setTitleRes(R.string.watch_about);

        idText = findViewById(R.id.text_view_about_watch_id);
        firmwareText = findViewById(R.id.text_view_about_watch_firmware);
        productTypeText = findViewById(R.id.text_view_about_watch_product_type);
        nameText = findViewById(R.id.text_view_about_watch_name);
        relationText = findViewById(R.id.text_view_about_watch_relation);
        headImage = findViewById(R.id.image_view_about_watch_head);
        updateText = findViewById(R.id.text_view_about_watch_update_text);
        updateIcon = findViewById(R.id.image_view_about_watch_update_icon);
        updateArrow = findViewById(R.id.image_view_about_watch_update_arrow);
        resetIcon = findViewById(R.id.image_view_about_watch_reset_icon);
        firmwareLayout = findViewById(R.id.linear_layout_about_watch_firmware);
        moreSettingLayout = findViewById(R.id.linear_layout_about_watch_advanced_setting);
        factoryResetLayout = findViewById(R.id.linear_layout_about_watch_factory_reset);
        // Defaults to true, so the advanced-settings row shows unless a caller passes false.
        boolean showMoreSetting = getIntent().getBooleanExtra("INTENT_KEY_IS_NEED_MORE_SETTING", true);
        if (showMoreSetting) {
            moreSettingLayout.setVisibility(View.VISIBLE);
        } else {
            moreSettingLayout.setVisibility(View.GONE);
        }

        // The emitted value is ignored; any change just redraws from the model's current watch.
        Subscription subscription = AppManager.getInstance().getWatchManagerModel().getCurrentWatchIdChangedSubject().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer newStatus) {
                refreshViews();
            }
        });
        // This key must equal the string passed to removeSubscriptions in onDestroy, or the
        // subscription outlives the activity.
        SubscriptionManager.addSubscription(this.toString(), subscription);

        Subscription watchInfoSubscription = AppManager.getInstance().getWatchManagerModel().getWatchListChangedSubject().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                refreshViews();
            }
        });
        SubscriptionManager.addSubscription(this.toString(), watchInfoSubscription);

        // Fills the views right away instead of waiting for the first emission.
        refreshViews();
    }

    private void refreshViews() {
        WatchInfo watchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatch();
        // With no current watch, the views keep whatever they last showed.
        if (watchInfo == null) {
            return;
        }
        // Empty fields are skipped rather than cleared, so a value already on screen stays when
        // the new one is empty.
        if (!TextUtils.isEmpty(watchInfo.getId())) {
            idText.setText(watchInfo.getId());
        }
        if (!TextUtils.isEmpty(watchInfo.getProductType())) {
            // A non-empty product name from the skin model replaces the watch's own product type,
            // but only when the watch reports one.
            String fakeProductType = AppManager.getInstance().getWatchSkinModel().getProductTypeName(this);
            if (TextUtils.isEmpty(fakeProductType)) {
                productTypeText.setText(watchInfo.getProductType());
            } else {
                productTypeText.setText(fakeProductType);
            }
        }
        if (!TextUtils.isEmpty(watchInfo.getFirmwareVersion())) {
            firmwareText.setText(watchInfo.getFirmwareVersion());
        }
        if (!TextUtils.isEmpty(watchInfo.getName())) {
            nameText.setText(watchInfo.getName());
        }
        if (!TextUtils.isEmpty(watchInfo.getRelation())) {
            // The relation is inserted into a format string; with no relation, a fixed message
            // resource is shown instead.
            String relationString = String.format(getString(R.string.watch_not_admin_relation), watchInfo.getRelation());
            relationText.setText(relationString);
        } else {
            relationText.setText(R.string.watch_need_reset_relation);
        }
        // Glide shows the loading portrait while fetching and the default portrait if loading
        // fails.
        if (!TextUtils.isEmpty(watchInfo.getHeadImageUrl())) {
            Glide.with(this).
                    load(watchInfo.getHeadImageUrl()).
                    placeholder(R.mipmap.loading_child_portrait).
                    error(R.mipmap.def_child_portrait).
                    into(headImage);
        } else {
            // Without a URL, the first entry of the default child face URLs is loaded.
            Glide.with(this).
                    load(DefaultHeadImages.childFaceUrls[0]).
                    placeholder(R.mipmap.loading_child_portrait).
                    error(R.mipmap.def_child_portrait).
                    into(headImage);
        }

        // The listener is set or cleared on every refresh, so whether the row can be clicked
        // always matches the current skin setting.
        if (AppManager.getInstance().getWatchSkinModel().isFirmwareUpdateEnabled(this)) {
            updateIcon.setImageResource(R.mipmap.biaoqing_gengxin_common);
            updateArrow.setVisibility(View.VISIBLE);
            updateText.setText(R.string.watch_firmware_update_on);
            firmwareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AboutWatchActivity.this, FirmwareUpdateActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            updateIcon.setImageResource(R.mipmap.biaoqing_gengxin);
            updateArrow.setVisibility(View.GONE);
            updateText.setText(R.string.watch_firmware_update_off);
            firmwareLayout.setOnClickListener(null);
        }

        // 是否显示一键恢复出厂设置
        if (watchInfo.isAdmin() && AppManager.getInstance().getWatchSkinModel().isFactoryResetEnabled(this)) {
            factoryResetLayout.setVisibility(View.VISIBLE);
            resetIcon.setVisibility(View.VISIBLE);
        } else {
            factoryResetLayout.setVisibility(View.GONE);
            resetIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops both subscriptions added in onCreate, so refreshViews no longer runs for a
        // destroyed activity.
        SubscriptionManager.removeSubscriptions(this.toString());
    }

    /**
     * 手表二维码界面
     *
     * @param view
     */
    public void onClickLlWatchBindCode(View view) {
        startActivity(new Intent(this,WatchQrCodeActivity.class));
    }

    /**
     * 绑定与解绑界面
     *
     * @param view
     */
    public void onClickLlBindAndUnBind(View view) {
        startActivity(new Intent(this,WatchBindAndUnbindActivity.class));
    }

    /**
     * 更多设置
     */
    public void onClickLlMoreSetting(View view) {
        // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity, finishing the activities
        // above it (this one included), and hands the intent to that instance's onNewIntent
        // instead of recreating it. If there is no such instance, a new one is started. Either way
        // it carries INTENT_KEY_IS_MORE_SETTING set to true.
        Intent intent = new Intent(this,MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("INTENT_KEY_IS_MORE_SETTING",true);
        startActivity(intent);
    }

    /**
     * 查看个人资料
     *
     * @param view
     */
    public void onClickLlChildInfo(View view) {
        WatchInfo watchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatch();
        // Does nothing when there is no current watch.
        if (watchInfo == null) {
            return;
        }
        startActivity(new Intent(this, WatchInfoActivity.class));
    }

    /**
     * 恢复出厂设置
     *
     * @param view
     */
    public void onClickLlRecoverToFactory(View view) {
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(this);
        builder.setTitle(R.string.watch_factory_reset_title).setMessage(R.string.watch_factory_reset_message)
                .setPositiveButton(R.string.watch_factory_reset_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons dismiss the dialog, and only the positive one sends the
                        // reset request.
                        dialog.dismiss();
                        requestFactoryReset();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    private void requestFactoryReset() {
        // The step below captures request, so it must stay effectively final.
        TokenRequest request = new TokenRequest();
        String userId = AppManager.getInstance().getUserModel().getUser().getId();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                // The step checks the request state each time it runs: while Getting it shows the
                // loading dialog and stores it in loadingDialog, and once done it dismisses that
                // dialog and reports the result.
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(AboutWatchActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    // 10000 is treated as success. 10023 with an extra_code shows an error dialog
                    // with an action built from that code, and any other code shows a plain error
                    // dialog.
                    if (request.resultCode == 10000) {
                        Toast.makeText(AboutWatchActivity.this, R.string.watch_factory_allset, Toast.LENGTH_SHORT).show();
                    } else {
                        if (request.resultCode == 10023 && request.extras.get("extra_code") != null) {
                            ErrorDialogHelper.showErrorCodeWithAction(AboutWatchActivity.this, R.string.base_on_error, request.resultCode, (int) request.extras.get("extra_code"));
                        } else {
                            ErrorDialogHelper.showErrorCode(AboutWatchActivity.this, R.string.base_on_error, request.resultCode);
                        }
                    }
                }
            }
        });
        // Sends the request for the current watch id with operation code 3 and the user model's
        // user id, and the step above handles the outcome.
        AppManager.getInstance().getWatchManagerModel().requestWatchOperation(request, AppManager.getInstance().getWatchManagerModel().getCurrentWatchId(), 3, userId);
    }
}
