/*
 * Shows the signed-in user from the user model and lets them rename, change the head image or go
 * on to delete the account. The texts and the image are filled on create and again on every
 * userChanged emission, through a subscription stored under the activity's toString(). Renaming
 * goes through an input dialog and then a TokenRequest, whose step drives a loading dialog and an
 * error dialog. The head image and account deletion are handed to other screens.
 */
package com.obsalin.watch2.Iflytek.UI.User;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Framework.defaults.DefaultHeadImages;
import com.obsalin.watch2.Iflytek.Model.User.UserInfo;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CustomInputDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Shared.ModifyHeadImageActivity;

import rx.Subscription;
import rx.functions.Action1;

/**
 * 我的帐号: the account's head image, name and phone; the name and head image can be changed,
 * and the account deleted.
 */
public class UserInfoActivity extends BaseActivity {
    private ImageView headImageView;
    private TextView nameText;
    private TextView phoneText;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        setTitleRes(R.string.my_account);

        headImageView = findViewById(R.id.iv_user_head_image);
        nameText = findViewById(R.id.tv_user_name);
        phoneText = findViewById(R.id.tv_user_phone);
        showUserInfo();

        // A changed name or head image shows as soon as the model has it.
        Subscription userSub = AppManager.getInstance().getUserModel().userChanged.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer o) {
                showUserInfo();
            }
        });
        SubscriptionManager.add(toString(), userSub);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the same toString() key as the add in onCreate.
        SubscriptionManager.remove(toString());
    }

    private void showUserInfo() {
        // The user is read from the model on every call, so each emission shows the model's
        // current values.
        UserInfo user = AppManager.getInstance().getUserModel().getUser();
        nameText.setText(user.getName());
        phoneText.setText(user.getPhone());
        String imgUrl = user.getHeadImage();
        // An account with no head image shows the first default parent face. Glide shows
        // default_icon while loading and again if the load fails.
        if (TextUtils.isEmpty(imgUrl)) {
            imgUrl = DefaultHeadImages.parentFaceUrls[0];
        }
        Glide.with(this).load(imgUrl).placeholder(R.drawable.default_icon).error(R.drawable.default_icon).into(headImageView);
    }

    /**
     * 修改头像
     */
    public void onClickLlHeadImage(View view) {
        Intent intent = new Intent(this, ModifyHeadImageActivity.class);
        intent.putExtra("INTENT_KEY_MODIFY_TYPE", 0);
        startActivity(intent);
    }

    /**
     * 修改昵称
     */
    public void onClickLlUserName(View view) {
        // Both confirm paths share this listener, so they check the name the same way. The dialog
        // opens with the current name and allows at most 16 characters.
        CustomInputDialog.OnInputListener onName = new CustomInputDialog.OnInputListener() {
            @Override
            public void onInput(DialogInterface dialog, String text) {
                // A blank or all-space name shows an error and leaves the dialog open, since it is
                // not dismissed. Otherwise the trimmed name is sent, so surrounding spaces never
                // reach the model.
                if (TextUtils.isEmpty(text.trim())) {
                    ErrorDialogHelper.showErrorResId(UserInfoActivity.this, R.string.user_name_is_empty);
                    return;
                }
                dialog.dismiss();
                updateName(text.trim());
            }
        };
        // This dialog's confirm button is its "negative" one; the positive one is the keyboard's
        // Done action.
        new CustomInputDialog.Builder(this)
                .setTitle(R.string.modify_user_name)
                .setHint(R.string.input_user_name)
                .setInputText(AppManager.getInstance().getUserModel().getUser().getName())
                .setMaxLength(16)
                .setPositiveButton(R.string.ok, onName)
                .setNegativeButton(R.string.ok, onName)
                .setCancelButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only closes the dialog; no request is made.
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .show();
    }

    /**
     * 注销账户
     */
    public void onClickLlDestroyAccount(View view) {
        // Account deletion is left entirely to UserDestroyAccountActivity.
        startActivity(new Intent(this, UserDestroyAccountActivity.class));
    }

    /**
     * Sends the new name through the user model; the step below reacts to the request's state.
     */
    private void updateName(String name) {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                // While the request is Getting, the loading dialog is shown and the old one is
                // passed back to the helper. Once the request is done, the dialog is dismissed and
                // any code but 10000 shows the failure with that code. A success does nothing more
                // here.
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(UserInfoActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (request.resultCode != 10000) {
                        ErrorDialogHelper.showErrorCode(UserInfoActivity.this, R.string.modify_user_name_failed, request.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getUserModel().updateName(request, name);
    }
}
