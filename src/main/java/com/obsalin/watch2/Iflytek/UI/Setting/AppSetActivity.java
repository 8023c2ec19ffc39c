/*
 * Builds the app settings screen: it shows the user's head image, map type and cache size, makes
 * two ranges of the statement text open the service and privacy pages, and sends each row to its
 * screen. Head image and map label are redrawn by two model subscriptions stored under this
 * activity's toString() key and removed under that key in onDestroy. Clearing cache empties the
 * shared list model plus WebView cookies and storage, and logout runs a TokenRequest that ends on
 * the login screen. Choosing a new language saves it, then restarts the app by finishing all
 * activities and killing the process.
 */
package com.obsalin.watch2.Iflytek.UI.Setting;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Framework.defaults.DefaultHeadImages;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.CustomView.RoundImageView;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Map.OffLineMapActivity;
import com.obsalin.watch2.Iflytek.UI.Map.SetMapTypeActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.ActivityTracker;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.H5Activity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Shared.SelectActivity;
import com.obsalin.watch2.Iflytek.UI.User.UserInfoActivity;
import com.obsalin.watch2.Iflytek.UI.User.UserLoginActivity;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;

import java.util.ArrayList;

import rx.Subscription;
import rx.functions.Action1;

/**
 * 应用设置界面
 */
public class AppSetActivity extends BaseActivity {
    /**
     * Shows the map type name, which showMapType sets from getMapType().
     */
    private TextView modeText;
    private TextView cacheText;
    private RoundImageView headImageView;
    /**
     * Display names in the fixed order follow system, Simplified Chinese, English; a position in
     * this list is the same position onActivityResult maps back to a stored language code.
     */
    private ArrayList<String> languageOptions;
    /**
     * Position of the stored language in languageOptions, sent to SelectActivity as the
     * preselected row and compared with the returned position to detect a change.
     */
    private int selectedLanguageIndex;

    /**
     * Kept across calls so LoadingDialogHelper.showLoading is handed the previous dialog each
     * time, for both cache clearing and logout.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_set);
        setTitleRes(R.string.app_set_title);

        modeText = findViewById(R.id.tv_mode_content);
        cacheText = findViewById(R.id.tv_cache_size);
        headImageView = findViewById(R.id.iv_home_icon);

        TextView tvPrivacy = findViewById(R.id.tv_privacy);
        // The clickable ranges below are fixed character offsets into this localized string, so
        // every translation has to place the two link names at these positions.
        SpannableString spanPrivacy = new SpannableString(getString(R.string.login_info_statement));
        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AppSetActivity.this, H5Activity.class);
                intent.putExtra("INTENT_KEY_TITLE", getString(R.string.privacy));
                intent.putExtra("INTENT_KEY_URL",
                        "https://watchhelp.example/app_embed_page/pages/independence_page/privacy_policy.html");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Each span draws at the 14 text size in the accent color with no underline,
                // replacing ClickableSpan's default link look.
                ds.setTextSize(getResources().getDimensionPixelSize(R.dimen.txt_14));
                ds.setColor(getResources().getColor(R.color.color_ed683f));
                ds.setUnderlineText(false);
            }
        };
        ClickableSpan serviceSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AppSetActivity.this, H5Activity.class);
                intent.putExtra("INTENT_KEY_TITLE", getString(R.string.user_register_service));
                intent.putExtra("INTENT_KEY_URL",
                        "https://watchhelp.example/app_embed_page/pages/independence_page/service_agreement.html");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setTextSize(getResources().getDimensionPixelSize(R.dimen.txt_14));
                ds.setColor(getResources().getColor(R.color.color_ed683f));
                ds.setUnderlineText(false);
            }
        };
        // Characters 0 to 7 (end 8 is exclusive) open the service agreement and 9 to 14 open the
        // privacy policy; setSpan throws IndexOutOfBoundsException if the text is shorter than 15
        // characters.
        spanPrivacy.setSpan(serviceSpan, 0, 8, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spanPrivacy.setSpan(privacySpan, 9, 15, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        tvPrivacy.setText(spanPrivacy);
        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());// 必须设置可点击，否则点击事件不生效
        // A transparent highlight stops a colored background from flashing over a span when it is
        // tapped.
        tvPrivacy.setHighlightColor(getResources().getColor(android.R.color.transparent));

        showHeadImage();
        showMapType();

        // Cache size is read once, already formatted as text, when the screen is created.
        String chacheSize = AppManager.getInstance().getSharedModel().getCacheSize(this);
        cacheText.setText(chacheSize);

        // Redraws the head image whenever the user model signals a change; the emitted Integer is
        // ignored.
        Subscription userInfoChangeSub = AppManager.getInstance().getUserModel().userChanged.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer o) {
                showHeadImage();
            }
        });
        // Both subscriptions share this key, so the single remove call in onDestroy covers both of
        // them.
        SubscriptionManager.add(toString(), userInfoChangeSub);

        Subscription mapTypeSub = AppManager.getInstance().getMapModel().mapTypeChanged.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                showMapType();
            }
        });
        SubscriptionManager.add(toString(), mapTypeSub);

        // Fills languageOptions and selectedLanguageIndex, which the language row and
        // onActivityResult depend on.
        initLanguageOptions();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the subscriptions registered in onCreate so model changes no longer call back into
        // this finished activity.
        SubscriptionManager.remove(toString());
    }

    private void showHeadImage() {
        // Returns without loading when no such view was found in the layout.
        if (headImageView == null) {
            return;
        }

        String imgUrl = AppManager.getInstance().getUserModel().getUser().getHeadImage();
        // A null or empty URL falls back to the first default face image; in both cases the
        // default icon shows while loading and on error.
        if(!TextUtils.isEmpty(imgUrl)) {
            Glide.with(this).load(imgUrl).placeholder(R.drawable.default_icon).error(R.drawable.default_icon).into(headImageView);
        } else {
            Glide.with(this).load(DefaultHeadImages.parentFaceUrls[0]).placeholder(R.drawable.default_icon).error(R.drawable.default_icon).into(headImageView);
        }
    }

    // 显示当前地图类型
    private void showMapType() {
        int key = AppManager.getInstance().getMapModel().getMapType();
        // Only 0 and 1 have labels; any other value leaves the previous text in place.
        switch (key) {
            case 0:
                modeText.setText(R.string.map_type_gg);
                break;
            case 1:
                modeText.setText(R.string.map_type_ii);
                break;
        }
    }

    // 初始化语言选项及当前选中项
    private void initLanguageOptions() {
        languageOptions = new ArrayList<>();
        languageOptions.add(getString(R.string.follow_system));
        languageOptions.add(getString(R.string.simple_chinese));
        languageOptions.add(getString(R.string.english));
        // With nothing stored the code defaults to "zh", giving index 1; a stored value other than
        // the three codes leaves the index at 0, the follow-system row.
        String translate = PreferenceUtil.getString("language", "zh");
        switch (translate) {
            case "follow_system":
                selectedLanguageIndex = 0;
                break;
            case "zh":
                selectedLanguageIndex = 1;
                break;
            case "en":
                selectedLanguageIndex = 2;
                break;
        }
    }

    public void onClickLlOffLineMap(View view) {
        Intent intent = new Intent(this, OffLineMapActivity.class);
        startActivity(intent);
    }

    /***
     * 设置地图
     */
    public void onClickSetMapType(View view) {
        Intent intent = new Intent(this, SetMapTypeActivity.class);
        startActivity(intent);
    }

    /**
     * 选择语言
     */
    public void onClickLlChooseLanguage(View view) {
        Intent intent = new Intent(this, SelectActivity.class);
        intent.putExtra("INTENT_KEY_TITLE_RES_ID", R.string.choose_language);
        intent.putExtra("INTENT_KEY_IS_SINGLE_SELECT", true);
        intent.putStringArrayListExtra("INTENT_KEY_SELECTABLE_CONTENT_LIST", languageOptions);
        intent.putExtra("INTENT_KEY_SELECTED_POSITION", selectedLanguageIndex);
        // Request code 0 is the case onActivityResult matches to handle the chosen language.
        startActivityForResult(intent, 0);
    }

    /**
     * 关于
     */
    public void onClickLlAbout(View view) {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    /**
     * 我的帐号
     */
    public void onClickLlMyAccount(View view) {
        Intent intent = new Intent(this, UserInfoActivity.class);
        startActivity(intent);
    }

    /**
     * 清除缓存
     */
    public void onClickLlClearCache(View view) {
        new CommonDialog.AlertDialogBuilder(this)
                .setTitle(R.string.prompt)
                .setMessage(R.string.confirm_clear_cache)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Dismissed first so the confirm dialog is gone before the loading dialog
                        // from clearCache appears.
                        clearCache();
                    }
                }).show();
    }

    /**
     * 最新版本
     */
    public void onClickLlAppVersion(View view) {
        Intent intent = new Intent(this, AppVersionActivity.class);
        startActivity(intent);
    }

    /**
     * 登出当前账号
     */
    public void onClickLlLogout(View view) {
        // Tapping outside or pressing back cancels this dialog without logging out, because only
        // the positive button calls logout.
        new CommonDialog.AlertDialogBuilder(this)
                .setTitle(R.string.prompt)
                .setMessage(R.string.confirm_logout)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        logout();
                    }
                })
                .setCancelable(true)
                .setCanceledOnTouchOutside(true).show();
    }

    private void clearCache() {
        // Show and dismiss bracket the clearing calls in one method, with no callback awaited
        // between them, and the success toast follows right after.
        loadingDialog = LoadingDialogHelper.showLoading(this, loadingDialog);
        //清除缓存
        AppManager.getInstance().getSharedListModel().clearMemory();
        AppManager.getInstance().getSharedListModel().clearDisk();
        AppManager.getInstance().getSharedListModel().clearLists();
        clearCookies();
        LoadingDialogHelper.dismissLoading(loadingDialog);
        Toast.makeText(this, getString(R.string.clear_cache_success), Toast.LENGTH_LONG).show();
    }

    private void clearCookies() {
        // createInstance must run before the CookieSyncManager.getInstance call further down,
        // which throws IllegalStateException if no instance exists.
        CookieSyncManager.createInstance(this.getApplicationContext());
        CookieManager cookieManager = CookieManager.getInstance();
        // From API 21 the removal methods take a callback and run asynchronously, and passing null
        // means completion is not awaited; older releases use the deprecated synchronous versions.
        if (Build.VERSION.SDK_INT >= 21) {
            cookieManager.removeSessionCookies(null);
            cookieManager.removeAllCookies(null);
        } else {
            cookieManager.removeSessionCookie();
            cookieManager.removeAllCookie();
        }
        // Flushes cookie changes to storage on older releases.
        CookieSyncManager.getInstance().sync();
        // Also wipes WebView web storage data, such as localStorage, for every origin.
        WebStorage.getInstance().deleteAllData();
    }

    private void logout() {
        TokenRequest request = new TokenRequest();
        // Each time this step executes it checks the request state: while the request is Getting
        // it shows the loading dialog, and once isDone() is true it closes the dialog, finishes
        // all tracked activities and opens the login screen.
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(AppSetActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    ActivityTracker.finishAll();
                    Intent intent = new Intent(AppSetActivity.this, UserLoginActivity.class);
                    startActivity(intent);
                }
            }
        });
        // Logout starts here; the step above reacts to whatever states the request passes through.
        AppManager.getInstance().getUserModel().logout(request);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK with a non-null Intent is handled; cancelled or other results are
        // ignored.
        switch (resultCode) {
            case RESULT_OK:
                if (data == null) {
                    return;
                }
                switch (requestCode) {
                    case 0:
                        // A missing extra reads as 0, the follow-system row.
                        int selectedPosition = data.getIntExtra("INTENT_KEY_SELECTED_POSITION", 0);
                        // Reselecting the current language does nothing, and any other position
                        // saves and restarts. Example: with index 1 (zh) stored, the user picks 2,
                        // so "en" is saved and the app restarts.
                        if (selectedPosition != selectedLanguageIndex) {
                            //保存用户选择
                            switch (selectedPosition) {
                                case 0:
                                    setLanguage("follow_system");
                                    break;
                                case 1:
                                    setLanguage("zh");
                                    break;
                                case 2:
                                    setLanguage("en");
                                    break;
                            }

                            //关闭APP，重新启动
                            ActivityTracker.finishAll();
                            Intent intent = new Intent(this, MainActivity.class);
                            // NEW_TASK with CLEAR_TASK starts MainActivity as the root of a fresh
                            // task, clearing whatever was left in it.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            // The start request is issued before the process is killed; killing it
                            // and calling System.exit discards every in-memory object from this
                            // run, so the next process starts from scratch.
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(0);
                        }
                        break;
                }
                break;
        }
    }
}
