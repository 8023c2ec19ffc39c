package com.obsalin.watch2.Iflytek.UI.Contacts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

import standin.StandInServer;

/** What the contacts tests read and press on the screens, and the skin and server state they set. */
final class ContactsTestViews {
    private ContactsTestViews() {
    }

    /**
     * The W1 skin of the stand-in server gets this upload policy, contact limit and further
     * switches; the app fetches it again and waits until it reads them.
     */
    static void useSkin(StandInServer server, int policy, int maxCount, JSONObject switches) throws Exception {
        Field field = StandInServer.class.getDeclaredField("productConfigs");
        field.setAccessible(true);
        JSONObject w1 = ((JSONObject) field.get(server)).getJSONObject("W1");
        w1.put("contact_upload_policy", policy);
        w1.put("contact_max_count", maxCount);
        if (switches != null) {
            w1.putAll(switches);
        }
        android.content.Context app = RuntimeEnvironment.getApplication();
        // a fetch the login started may still be answering with the old skin: ask until it shows
        AppHarness.idleUntil(() -> {
            AppManager.getInstance().getWatchSkinModel().requestProductConfig(app, "W1");
            return AppManager.getInstance().getWatchSkinModel().getContactUploadPolicy(app) == policy
                    && AppManager.getInstance().getWatchSkinModel().getMaxContactsCount(app) == maxCount;
        });
    }

    /** A seed watch's contacts on the server, as it keeps them. */
    static JSONArray serverContacts(StandInServer server, String watchId) {
        JSONArray watches;
        try {
            Field field = StandInServer.class.getDeclaredField("watches");
            field.setAccessible(true);
            watches = (JSONArray) field.get(server);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        for (int i = 0; i < watches.size(); i++) {
            if (watchId.equals(watches.getJSONObject(i).getString("watchid"))) {
                return watches.getJSONObject(i).getJSONArray("contacts");
            }
        }
        throw new AssertionError("no watch " + watchId);
    }

    static JSONObject serverContact(StandInServer server, String name) {
        JSONArray list = serverContacts(server, "w2001");
        for (int i = 0; i < list.size(); i++) {
            if (name.equals(list.getJSONObject(i).getString("name"))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** ContactsActivity as MainActivity.onContactsClicked starts it, once its list has loaded. */
    static ActivityController<ContactsActivity> openContacts(int rows) throws Exception {
        ActivityController<ContactsActivity> controller = Robolectric.buildActivity(ContactsActivity.class).setup();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.rv_contacts);
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == rows
                && controller.get().findViewById(R.id.iv_loading).getVisibility() == View.GONE);
        return controller;
    }

    static List<String> names(Activity activity, int listId) {
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    /** The screen the activity started for a result, built from that intent. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        if (started == null || !started.intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("did not start " + type.getSimpleName());
        }
        return Robolectric.buildActivity(type, started.intent).setup();
    }

    /** Hands the finished screen's result back to the screen that started it. */
    static void returnResult(Activity from, Activity finished) {
        ShadowActivity shadow = shadowOf(finished);
        Intent data = shadow.getResultIntent();
        shadowOf(from).receiveResult(finished.getIntent(), shadow.getResultCode(), data);
    }

    static Dialog waitForDialog(String text) throws Exception {
        AppHarness.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog()).stream().anyMatch(t -> t.contains(text)));
        return ShadowDialog.getLatestDialog();
    }

    static List<String> texts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts, null);
        return texts;
    }

    static void press(Dialog dialog, String label) {
        List<TextView> found = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), new ArrayList<>(), found);
        for (TextView view : found) {
            if (label.contentEquals(view.getText()) && view.getVisibility() == View.VISIBLE && view.hasOnClickListeners()) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label + " in " + texts(dialog));
    }

    static View firstOf(Dialog dialog, Class<? extends View> type) {
        return firstOf(dialog.getWindow().getDecorView(), type);
    }

    private static View firstOf(View view, Class<? extends View> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = firstOf(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the row of a list, or the first clickable view inside it. */
    static void clickText(RecyclerView list, int row) {
        View item = list.findViewHolderForAdapterPosition(row).itemView;
        if (!item.performClick()) {
            List<TextView> views = new ArrayList<>();
            collect(item, new ArrayList<>(), views);
            for (TextView view : views) {
                if (view.performClick()) {
                    return;
                }
            }
            throw new AssertionError("row " + row + " takes no click");
        }
    }

    private static void collect(View view, List<String> texts, List<TextView> views) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
            if (views != null) {
                views.add((TextView) view);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts, views);
            }
        }
    }
}
