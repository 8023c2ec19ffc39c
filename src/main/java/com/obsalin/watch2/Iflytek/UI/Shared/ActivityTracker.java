package com.obsalin.watch2.Iflytek.UI.Shared;

import android.app.Activity;
import android.os.Build;

import com.obsalin.watch2.Iflytek.UI.GrowthPlan.PlanSetActivity;
import com.obsalin.watch2.Iflytek.UI.GrowthPlan.PlanSetCertificateActivity;
import com.obsalin.watch2.Iflytek.UI.GrowthPlan.PlanSetCreateNewPlanActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Stack of the app's created activities: BaseActivity adds itself in onCreate and removes itself
 * in onDestroy.
 */
public class ActivityTracker {

    private static final Stack<Activity> activityStack = new Stack<>();

    public static void addActivity(Activity activity) {
        activityStack.remove(activity);
        activityStack.push(activity);
    }

    public static void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    /**
     * The topmost activity that is neither finishing nor destroyed, or null.
     */
    public static Activity getCurrentActivity() {
        for (int i = activityStack.size() - 1; i >= 0; i--) {
            Activity activity = activityStack.get(i);
            if (!activity.isFinishing()
                    && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed())) {
                return activity;
            }
        }

        return null;
    }

    public static void finishAll() {
        List<Activity> activities = new ArrayList<>(activityStack);
        activityStack.clear();
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * A growth plan was saved: the plan-setting screens on top of the stack (the template choice,
     * the plan and its certificate) close, back to the screen the plan was started from.
     */
    public static void notifyChanged() {
        for (int i = activityStack.size() - 1; i >= 0; i--) {
            Activity activity = activityStack.get(i);
            if (!(activity instanceof PlanSetCreateNewPlanActivity || activity instanceof PlanSetActivity
                    || activity instanceof PlanSetCertificateActivity)) {
                break;
            }
            activity.finish();
        }
    }

    /**
     * An activity started on top of an existing task finishes at once, so it is no longer
     * tracked.
     */
    public static void onNonRootLaunch(Activity activity) {
        removeActivity(activity);
    }
}
