/*
 * Helpers that the contacts tests use to read and change the server's contact books and to drive
 * the contacts screens and their dialogs. The server side reads StandInServer's private "watches"
 * array by reflection and edits the per-watch "contacts" arrays it holds in place. The screen side
 * opens ContactsActivity once its data has loaded, follows a start-for-result to the next screen
 * and hands that screen's result back. It also reads, finds and clicks views in dialogs through
 * one recursive walk, collect. serverContact and openContacts depend on AppManager already having
 * a current watch.
 */
package com.obsalin.watch2.Iflytek.UI.Contacts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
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

/** What the contacts tests read and press on the screens, and the server state they read or set. */
final class ContactsTestViews {
    private ContactsTestViews() {
    }

    /** A seed watch's contacts on the server, as it keeps them. */
    static JSONArray serverContacts(StandInServer server, String watchId) {
        JSONArray watches;
        try {
            // The field is read by reflection, so renaming or retyping it in StandInServer fails
            // here at run time with an AssertionError or ClassCastException, not at compile time.
            Field field = StandInServer.class.getDeclaredField("watches");
            field.setAccessible(true);
            watches = (JSONArray) field.get(server);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The scan is linear and the first entry whose "watchid" matches wins. addServerContacts
        // adds to the returned array directly, so it depends on this being the server's own array
        // and not a copy.
        for (int i = 0; i < watches.size(); i++) {
            if (watchId.equals(watches.getJSONObject(i).getString("watchid"))) {
                return watches.getJSONObject(i).getJSONArray("contacts");
            }
        }
        // An unknown id fails the test here instead of returning null to the caller.
        throw new AssertionError("no watch " + watchId);
    }

    /** Puts contacts "Aunt 0", "Aunt 1", ... with this type into a seed watch's book on the server. */
    static void addServerContacts(StandInServer server, String watchId, int count, String type) {
        // With count 2 and type "x", this adds Aunt 0 (id c3900, phone 13300133000) and Aunt 1 (id
        // c3901, phone 13300133001). From i = 10 on, the id and phone grow by a digit, for example
        // c39010. A count of 0 or less adds nothing.
        for (int i = 0; i < count; i++) {
            serverContacts(server, watchId).add(JSON.parseObject("{\"id\": \"c390" + i + "\", \"name\": \"Aunt " + i
                    + "\", \"phone\": \"1330013300" + i + "\", \"type\": \"" + type + "\"}"));
        }
    }

    /** A contact of the current watch on the server, by name. */
    static JSONObject serverContact(StandInServer server, String name) {
        // The watch is whichever one AppManager holds as current. The name match is exact and
        // case-sensitive, and a duplicate name returns the first entry.
        JSONArray list = serverContacts(server, AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        for (int i = 0; i < list.size(); i++) {
            if (name.equals(list.getJSONObject(i).getString("name"))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * ContactsActivity as MainActivity.onContactsClicked starts it, once the current watch's skin
     * (its product config, which the login fetches) and then its list have loaded.
     */
    static ActivityController<ContactsActivity> openContacts(int rows) throws Exception {
        AppHarness.idleUntil(() -> AppManager.getInstance().getWatchSkinModel().isProductConfigAvailable(
                RuntimeEnvironment.getApplication(), AppManager.getInstance().getWatchManagerModel().getCurrentWatch()));
        // Robolectric's setup() drives the activity through create, start and resume before the
        // list is looked up.
        ActivityController<ContactsActivity> controller = Robolectric.buildActivity(ContactsActivity.class).setup();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.rv_contacts);
        // Both conditions must hold together, so a list that already has rows while the loading
        // view still shows does not count as loaded. For an empty book, openContacts(0) waits for
        // a count of 0 with the loading view gone.
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == rows
                && controller.get().findViewById(R.id.iv_loading).getVisibility() == View.GONE);
        return controller;
    }

    static List<String> names(Activity activity, int listId) {
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        // A measure and layout at 1080x1920 make the RecyclerView attach its row views. Only rows
        // that fit in 1920 px become children, so a long list yields just its first screenful.
        // Each row must hold an R.id.name TextView.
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
        // Robolectric removes the intent from its queue when it is read here, so a second call
        // looks at the following start. Both "nothing started" and "a different screen" fail with
        // the same message.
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
        // receiveResult matches the request code by the intent that was started. That is why the
        // finished screen's own intent is passed, and it works when that screen was built by next
        // from the same intent.
        shadowOf(from).receiveResult(finished.getIntent(), shadow.getResultCode(), data);
    }

    static Dialog waitForDialog(String text) throws Exception {
        // Only the latest dialog is checked, and text matches as a substring, so "OK" would also
        // match "Book".
        AppHarness.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog()).stream().anyMatch(t -> t.contains(text)));
        return ShadowDialog.getLatestDialog();
    }

    static List<String> texts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        // Passing null as the view list makes collect gather only strings, in depth-first order.
        collect(dialog.getWindow().getDecorView(), texts, null);
        return texts;
    }

    static void press(Dialog dialog, String label) {
        List<TextView> found = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), new ArrayList<>(), found);
        for (TextView view : found) {
            // A view with the same wording but no click listener, such as a title that repeats a
            // button's label, is skipped. The first match in depth-first order is clicked.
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

    /**
     * The search is depth-first and the root is tested first. isInstance accepts subclasses, so
     * asking for TextView.class can return a Button.
     */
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
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the row
        // must already be on screen, for example after names has run.
        View item = list.findViewHolderForAdapterPosition(row).itemView;
        // performClick returns true only when a listener ran. If the row has none, its TextViews
        // are tried in depth-first order until one handles the click.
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
        // Buttons extend TextView, so their labels are gathered too, which lets press find them.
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
