/*
 * Base activity that screens extend to share setup and app-wide lifecycle hooks: on create it
 * registers with ActivityTracker, applies the saved language and paints the status bar, and on
 * destroy it unregisters and dismisses its dialogs. A front-stage flag kept in PreferenceUtil is
 * shared by all activities. It lets onResume start map tracking, run the due config uploads and
 * sync watch state once per return to the foreground, and onStop clears it when the process is no
 * longer foreground. Dialogs passed to showDialog are shown one at a time through a stack and a
 * dismiss listener. Dialogs can also be registered by id for lookup and cleanup.
 */
package com.obsalin.watch2.Iflytek.UI.Base;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.ActivityTracker;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * 此父类用于统一处理activity
 */
public class BaseActivity extends AppCompatActivity
{
    /**
     * Dialog currently shown through showDialog; null when none, which lets the next queued dialog
     * be taken.
     */
    private Dialog currentDialog;
    private int dialogCount = 0;
    /**
     * Cleared once a queued dialog is shown and set again in its dismiss listener, so at most one
     * dialog from the queue is visible at a time.
     */
    private boolean canShowDialog = true;
	/**
	 * Dialogs waiting to be shown; being a stack it is last in, first out, so the most recently
	 * queued dialog is shown next.
	 */
	private Stack<Dialog> dialogQueue = new Stack<>();
	/**
	 * Dialogs registered by id through putDialog; the soft references can be cleared by the
	 * garbage collector, so every lookup must handle a null get().
	 */
	private HashMap<Integer, SoftReference<Dialog>> dialogsById = new HashMap<>();
    public static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Mirrors the last result computed by isAppInBackground.
     */
    static private boolean isInBackground = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registration here pairs with the removal in onDestroy.
        ActivityTracker.addActivity(this);

        // Falls back to "zh" when no language has been saved; setLanguage writes the value back.
        setLanguage(PreferenceUtil.getString("language", "zh"));
        // 实现状态栏图标和文字颜色为暗色
        setupStatusBar();

        Log.d(TAG, this + "created");
    }

    // 实现状态栏图标和文字颜色为暗色
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setupStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {        // 版本不低于4.4
            // 沉浸式状态栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // From API 21 the translucent flag added above is cleared again, and the app paints the
        // status bar itself: white from Android 6.0, black on 5.x where icons stay light.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.white));
            // 设置状态栏文字及图标颜色（Android 6.0+）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                // Android 6.0以下，但5.0+（21）以上
                window.setStatusBarColor(Color.BLACK);
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    /**
     * 所有activity的onResume都会调用到此方法
     * 判断是否退回前台
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        // Umeng analytics session tracking, paired with MobclickAgent.onPause in onPause.
        MobclickAgent.onResume(BaseActivity.this);

        // The flag lives in preferences, so it is false only before it was first set or after
        // onStop saw the process leave the foreground; the block therefore runs once per return to
        // the foreground, not on every switch between this app's activities.
        if(!isFrontStage())
        {
            setFrontStage(true);

            AppManager.getInstance().getMapModel().startTracking(this);

            AppManager.getInstance().getWatchConfigModel().uploadBaseInfoIfDue();
            AppManager.getInstance().getWatchConfigModel().pullGpsDataIfDue();
            syncWatchState();

            // Only the main screen refreshes its unread chat count here.
            if(BaseActivity.this instanceof MainActivity){
                MainActivity mainActivity = (MainActivity) BaseActivity.this;
                mainActivity.requestChatUnread();
            }
        }
    }

    @Override
    protected void onPause()
    {
         super.onPause();
        MobclickAgent.onPause(BaseActivity.this);
    }

    /**
     * 所有activity的onStop都会调用到此方法
     * 判断是否退出全局
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Tests the whole process's importance rather than this activity, so moving between the
        // app's own activities keeps the front-stage flag set.
        if (BaseActivity.isAppInBackground(BaseActivity.this))
        {
            setFrontStage(false);
            AppManager.getInstance().getMapModel().stopTracking();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        ActivityTracker.removeActivity(this);
        // 避免窗口泄露
        dismissAllDialogs();
        // Also empties the pending stack, so no queued dialog is shown after destruction;
        // dismissAllDialogs only reaches dialogs registered by id.
        resetDialogQueue();

        Log.d(TAG, this + "destroyed");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * 设置程序语言
     * @param language 用户选择的语言："follow_system", "en", "zh"
     */
    protected void setLanguage(String language){
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // 按用户选择切换语言
        switch (language){
            case "follow_system":
                configuration.locale = Locale.getDefault();
                break;
            case "en":
                configuration.locale = Locale.ENGLISH;
                break;
            case "zh":
                configuration.locale = Locale.SIMPLIFIED_CHINESE;
                break;
        }
        // Changes the shared Resources, so strings loaded after this call use the new locale;
        // views already inflated keep their text.
        resources.updateConfiguration(configuration, displayMetrics);
        // 更新状态
        PreferenceUtil.putString("language", language);
    }

    /**
     * 通过资源id设置标题文字
     *
     * @param stringId
     */
    protected void setTitleRes(int stringId)
    {
        // The back button and title views are both optional in the layout and are skipped when
        // absent; the back click goes through onBackPressed so subclass overrides of it still
        // apply.
        ImageView backImageView = findViewById(R.id.iv_back);
        if (backImageView != null)
        {
            backImageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onBackPressed();
                }
            });
        }

        TextView titleTextView = findViewById(R.id.tv_title);
        if (null != titleTextView)
        {
            titleTextView.setText(stringId);
        }
    }

    /**
     * 通过字符串设置标题文字
     *
     * @param title
     */
    protected void setTitle(String title)
    {
        // Same lookup as setTitleRes but with literal text; a call with a String argument picks
        // this overload over Activity.setTitle(CharSequence).
        ImageView backImageView = findViewById(R.id.iv_back);
        if (backImageView != null)
        {
            backImageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onBackPressed();
                }
            });
        }

        TextView titleTextView = findViewById(R.id.tv_title);
        if (null != titleTextView)
        {
            titleTextView.setText(title);
        }
    }

    /**
     * 是否处于APP前台运行阶段
     *
     * @return
     */
    public boolean isFrontStage()
    {
        // Kept in preferences rather than a field, so every activity sees the same value; defaults
        // to false.
        return PreferenceUtil.getBoolean("APP_SP_KEY_IS_FRONT_STAGE", false);
    }

    /**
     * 设置是否处于APP前台运行阶段
     *
     * @param isFrontStage
     */
    public void setFrontStage(boolean isFrontStage)
    {
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", isFrontStage);
    }

    /**
     * 判断程序是否后台运行
     */
    private static boolean isAppInBackground(Context context)
    {
        // Finds this app's process by package name; any importance other than
        // IMPORTANCE_FOREGROUND counts as background. A null process list or a missing entry gives
        // false, so onStop then leaves the flag set.
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses != null)
        {
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
            {
                if (appProcess.processName.equals(context.getPackageName()))
                {
                    if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                    {
                        BaseActivity.isInBackground = true;
                        return true;
                    } else
                    {
                        BaseActivity.isInBackground = false;
                        return false;
                    }
                }
            }
        }

        return false;
    }

    /**
     * 同步手表状态
     */
    private void syncWatchState()
    {
        // Returns early when no watch is selected. The callback step added below has an empty
        // body, so this method only starts fetchCurrentState and does not handle its result here.
        String watchUserId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        if (TextUtils.isEmpty(watchUserId))
        {
            return;
        }

        TokenRequest request = new TokenRequest();
        request.callbacks.add(new ZallaTix.OurRequestManager.RequestStep()
        {
            @Override
            public void execute()
            {
            }
        });

        AppManager.getInstance().getWatchConfigModel().fetchCurrentState(request, watchUserId, -1, 0);
    }

	/**
	 * 判断对话框是否正在显示
	 * @param dialogId 对话框id
	 * @return
	 */
	public boolean isDialogShowing(int dialogId){
		// False when the id was never registered, when its soft reference has been cleared, or
		// when the dialog is no longer showing.
		if(dialogsById.containsKey(dialogId)){
			SoftReference<Dialog> dialogReference = dialogsById.get(dialogId);
			Dialog d = dialogReference.get();
			if(d!=null && d.isShowing()){
				return true;
			}
		}
		return false;
	}

	/**
	 * 将对话框放入队列
	 * @param dialogId
	 * @param dialog
	 */
	public void putDialog(int dialogId, Dialog dialog){
		// Replaces any dialog already stored under the same id; registering does not show the
		// dialog.
		dialogsById.put(dialogId, new SoftReference<>(dialog));
	}

	/**
	 * 销毁所有的已经存在的对话框，防止因为弹出对话框导致窗口泄露的
	 */
	private void dismissAllDialogs() {
        // Entries stay in the map afterwards; cleared references and hidden dialogs are skipped.
        for (Integer key : dialogsById.keySet()) {
            SoftReference<Dialog> dialogSoftReference = dialogsById.get(key);
            Dialog d = dialogSoftReference.get();
            if (d != null && d.isShowing()) {
                d.dismiss();
            }
        }
	}

    /**
     * 尝试显示一个对话框，如果队列中有对话框，则把dialog放到执行队列头，否则直接显示
     * @param dialog 要显示的对话框
     */
    public void showDialog(Dialog dialog) {

    	// A finishing activity neither shows nor queues the dialog, since showing a window now
    	// could leak it.
    	if(isFinishing()){
			return;
		}

		// A null argument, as passed from the dismiss listener, only advances the queue.
		if(dialog != null) {
			dialogQueue.push(dialog);
		}

        // 如果当前没有正在显示的对话框，则执行执行队列里面的对话框
        if(currentDialog == null && !dialogQueue.isEmpty()){
            // Example: with A showing, calls for B and then C push both; when A is dismissed, C is
            // popped and shown before B.
            currentDialog = dialogQueue.pop();
        }

        // 如果当前没有对话框在显示中，再判断是否可以显示对话框，如果可以，执行下列代码
        if (currentDialog != null && canShowDialog) {
            currentDialog.show();
            canShowDialog = false; // 防止对话框被重复显示

            // 注册对话框消失事件监听
            currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                // 如果对话框消失，则重置标记，以使下一个对话框可以显示
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Both fields are reset before recursing so that showDialog(null) can pop and
                    // show the next queued dialog, if any.
                    canShowDialog = true;
                    currentDialog = null;
                    showDialog(null);
                }
            });
        }
    }

    /**
     * 重置对话队列
     */
    private void resetDialogQueue() {
        // The stack is cleared before currentDialog is dismissed, so the showDialog(null)
        // triggered by its dismiss listener finds nothing left to show.
        dialogQueue.clear();
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        currentDialog = null;
        canShowDialog = true;
    }
}
