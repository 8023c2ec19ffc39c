/*
 * Exercises the contact list screens for the current watch under two save policies. With policy 1
 * (watch w2001), each save, delete or reorder goes to the server at once. With policy 0 (watch
 * w2002), edits stay on the phone until Sync. A test opens the list with openContacts, whose
 * argument equals the number of contacts the watch then holds (3 seeded on w2001, 2 on w2002, plus
 * any added first), and moves to a child screen with next. returnResult then feeds the child's
 * result back so the list reloads. Outcomes are checked both in the rows and directly on the
 * server through serverContact and serverContacts.
 */
package com.obsalin.watch2.Iflytek.UI.Contacts;

import static com.obsalin.watch2.Iflytek.UI.Contacts.ContactsTestViews.addServerContacts;
import static com.obsalin.watch2.Iflytek.UI.Contacts.ContactsTestViews.names;
import static com.obsalin.watch2.Iflytek.UI.Contacts.ContactsTestViews.next;
import static com.obsalin.watch2.Iflytek.UI.Contacts.ContactsTestViews.openContacts;
import static com.obsalin.watch2.Iflytek.UI.Contacts.ContactsTestViews.press;
import static com.obsalin.watch2.Iflytek.UI.Contacts.ContactsTestViews.returnResult;
import static com.obsalin.watch2.Iflytek.UI.Contacts.ContactsTestViews.serverContact;
import static com.obsalin.watch2.Iflytek.UI.Contacts.ContactsTestViews.serverContacts;
import static com.obsalin.watch2.Iflytek.UI.Contacts.ContactsTestViews.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {
    /**
     * Passed to the helpers that read and seed contacts on the server.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        AppHarness.logIn();
        // Reached from MainActivity: the app is already in the foreground.
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The current watch's phone book from the server, in its order: the W1 skin sorts by hand. */
    @Test
    public void listShowsTheWatchsContacts() throws Exception {
        ContactsActivity activity = openContacts(3).get();

        // The order must be exactly the server's order: Dad, Mum, Grandma.
        assertEquals(Arrays.asList("Dad", "Mum", "Grandma"), names(activity, R.id.rv_contacts));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_add_contacts).getVisibility());
    }

    /**
     * Policy 1 (the W1 skin): the new contact (name, phone, short number, second phone, head
     * image) is saved at once and is in the next list.
     */
    @Test
    public void addedContactIsInTheList() throws Exception {
        ContactsActivity activity = openContacts(3).get();

        activity.findViewById(R.id.btn_add_contacts).performClick();
        ContactsSetActivity set = next(activity, ContactsSetActivity.class).get();
        ((EditText) set.findViewById(R.id.et_name)).setText("Aunt");
        ((EditText) set.findViewById(R.id.et_phone)).setText("13300133000");
        // Tapping the short number field opens an input dialog, found by its "2 to 6 digits" hint.
        set.findViewById(R.id.et_short_number).performClick();
        Dialog shortNumber = waitForDialog("2 to 6 digits");
        ((EditText) shortNumber.findViewById(R.id.input_field)).setText("520");
        press(shortNumber, "Confirm");
        // The second phone row stays hidden until the add-phone row is tapped.
        set.findViewById(R.id.ll_add_phone_2).performClick();
        assertEquals(View.VISIBLE, set.findViewById(R.id.ll_phone_2).getVisibility());
        ((EditText) set.findViewById(R.id.et_phone_2)).setText("13300133001");
        // the head image screen hands back the uploaded image's address
        ((View) set.findViewById(R.id.iv_head_image).getParent()).performClick();
        android.content.Intent chosen = new android.content.Intent();
        chosen.putExtra("INTENT_KEY_CONTACT_HEAD_IMAGE_URL", server.baseUrl() + "/files/head/aunt.png");
        android.content.Intent started = shadowOf(set).getNextStartedActivityForResult().intent;
        assertEquals(ContactHeadImageActivity.class.getName(), started.getComponent().getClassName());
        shadowOf(set).receiveResult(started, Activity.RESULT_OK, chosen);
        set.findViewById(R.id.tv_save).performClick();
        // Finishing waits on the server's reply under policy 1, so the test polls instead of
        // asserting at once.
        AppHarness.idleUntil(set::isFinishing);
        // The child's result has to be delivered, or the list would not reload before names is
        // read.
        returnResult(activity, set);

        // Server field names: phone, short_num, phone2, headimageurl; the watch then holds 4
        // contacts.
        JSONObject aunt = serverContact(server, "Aunt");
        assertEquals("13300133000", aunt.getString("phone"));
        assertEquals("520", aunt.getString("short_num"));
        assertEquals("13300133001", aunt.getString("phone2"));
        assertTrue(aunt.getString("headimageurl").endsWith("/files/head/aunt.png"));
        assertTrue(names(activity, R.id.rv_contacts).contains("Aunt"));
        assertEquals(4, serverContacts(server, "w2001").size());
    }

    /** Policy 1: an edited name is sent and shown. */
    @Test
    public void editedContactIsSaved() throws Exception {
        ContactsActivity activity = openContacts(3).get();

        ContactsSetActivity set = openRow(activity, "Mum");
        EditText name = (EditText) set.findViewById(R.id.et_name);
        assertEquals("Mum", name.getText().toString());
        name.setText("Mom");
        set.findViewById(R.id.tv_save).performClick();
        AppHarness.idleUntil(set::isFinishing);
        returnResult(activity, set);

        // The rename replaces the name on the server and keeps Mum's phone, 13700137000, and the
        // row's position.
        assertNull(serverContact(server, "Mum"));
        assertEquals("13700137000", serverContact(server, "Mom").getString("phone"));
        assertEquals(Arrays.asList("Dad", "Mom", "Grandma"), names(activity, R.id.rv_contacts));
    }

    /** Policy 1: a confirmed delete leaves the server and the list. */
    @Test
    public void deletedContactLeavesTheList() throws Exception {
        ContactsActivity activity = openContacts(3).get();

        ContactsSetActivity set = openRow(activity, "Grandma");
        set.findViewById(R.id.btn_delete).performClick();
        // The confirm dialog is found by its question and answered by its button label.
        press(waitForDialog("Delete this contact from the watch?"), "Delete contact");
        AppHarness.idleUntil(set::isFinishing);
        returnResult(activity, set);

        assertNull(serverContact(server, "Grandma"));
        assertEquals(Arrays.asList("Dad", "Mum"), names(activity, R.id.rv_contacts));
    }

    /** Emergency and normal calls are exclusive; monitor and auto-answer show where the skin allows. */
    @Test
    public void authoritiesAreSent() throws Exception {
        ContactsActivity activity = openContacts(3).get();

        ContactsSetActivity set = openRow(activity, "Mum");
        View emergency = set.findViewById(R.id.iv_have_authority_emergency);
        // Mum starts as an emergency contact. Tapping emergency clears it and selects normal,
        // since the two are exclusive.
        assertTrue(emergency.isSelected());
        emergency.performClick();
        assertFalse(emergency.isSelected());
        assertTrue(set.findViewById(R.id.iv_have_authority_normal).isSelected());
        // The monitor row is visible here, so this watch's skin allows it.
        assertEquals(View.VISIBLE, set.findViewById(R.id.ll_can_listen).getVisibility());
        set.findViewById(R.id.iv_have_authority_monitor).performClick();
        // the seed leaves auto_answer out, which reads as 0: answer at once
        View autoAnswer = set.findViewById(R.id.iv_auto_answer);
        assertTrue(autoAnswer.isSelected());
        autoAnswer.performClick();
        set.findViewById(R.id.tv_save).performClick();
        AppHarness.idleUntil(set::isFinishing);

        JSONObject mum = serverContact(server, "Mum");
        // After these taps the server must hold type "2,3" and auto_answer -1.
        assertEquals("2,3", mum.getString("type"));
        assertEquals(-1, mum.getIntValue("auto_answer"));
    }

    /** The server's limit code comes back with its limit, shown with the code; the screen stays. */
    @Test
    public void serverLimitCodeIsShownWithTheLimit() throws Exception {
        ContactsActivity activity = openContacts(3).get();

        ContactsSetActivity set = openRow(activity, "Grandma");
        // Turning on emergency for Grandma goes over the server's limit of 2 emergency numbers.
        set.findViewById(R.id.iv_have_authority_emergency).performClick();
        set.findViewById(R.id.tv_save).performClick();
        // The dialog is found by the bracketed code, which is appended to the server's message.
        Dialog dialog = waitForDialog("[32204]");

        assertTrue(ContactsTestViews.texts(dialog).contains("The watch allows at most 2 emergency numbers.[32204]"));
        assertTrue(ContactsTestViews.texts(dialog).contains("Could not save the contact"));
        assertFalse(set.isFinishing());
        // The refused save leaves Grandma's type on the server at "2", and the screen stays open.
        assertEquals("2", serverContact(server, "Grandma").getString("type"));
    }

    /** The skin's maximum (5 on W1) is checked before the add screen opens. */
    @Test
    public void addingBeyondTheSkinsMaximumIsRefused() throws Exception {
        // Two more contacts plus the 3 seeded make 5, the W1 maximum, so openContacts is given 5.
        addServerContacts(server, "w2001", 2, "2");
        ContactsActivity activity = openContacts(5).get();

        activity.findViewById(R.id.btn_add_contacts).performClick();

        waitForDialog("The contact list is full.");
        // The list screen refuses before starting the add screen, so no request for a result is
        // pending.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /** A number already in the book is refused on the screen and never sent. */
    @Test
    public void duplicateNumberIsRefused() throws Exception {
        ContactsActivity activity = openContacts(3).get();

        activity.findViewById(R.id.btn_add_contacts).performClick();
        ContactsSetActivity set = next(activity, ContactsSetActivity.class).get();
        ((EditText) set.findViewById(R.id.et_name)).setText("Aunt");
        ((EditText) set.findViewById(R.id.et_phone)).setText("13700137000");
        set.findViewById(R.id.tv_save).performClick();

        waitForDialog("This phone number is already in the contacts.");
        assertFalse(set.isFinishing());
        assertEquals(3, serverContacts(server, "w2001").size());
    }

    /** Where the skin allows sorting, a drag reorders the rows and Save sends the order. */
    @Test
    public void reorderByDragIsSaved() throws Exception {
        ContactsActivity activity = openContacts(3).get();
        assertEquals(Arrays.asList("Dad", "Mum", "Grandma"), names(activity, R.id.rv_contacts));

        // tv_right opens the sort screen.
        activity.findViewById(R.id.tv_right).performClick();
        ContactsSortActivity sort = next(activity, ContactsSortActivity.class).get();
        RecyclerView list = (RecyclerView) sort.findViewById(R.id.rv_favourite_watch_list);
        names(sort, R.id.rv_favourite_watch_list);
        // Two moves of one step each bring Grandma from position 2 to position 0: Dad, Mum,
        // Grandma becomes Dad, Grandma, Mum, then Grandma, Dad, Mum.
        drag(list, 2, 1);
        drag(list, 1, 0);
        sort.findViewById(R.id.right_button).performClick();
        press(waitForDialog("Save the new order?"), "Save");
        AppHarness.idleUntil(sort::isFinishing);
        returnResult(activity, sort);

        // Saved order numbers start at 0, so Mum, last of three, gets 2.
        assertEquals(0, serverContact(server, "Grandma").getIntValue("ordernum"));
        assertEquals(2, serverContact(server, "Mum").getIntValue("ordernum"));
        assertEquals(Arrays.asList("Grandma", "Dad", "Mum"), names(activity, R.id.rv_contacts));
    }

    /** Policy 0 (the W2 skin): a delete stays local; leaving asks, and Sync sends the whole book. */
    @Test
    public void leavingWithUnsavedEditsAsksAndSyncs() throws Exception {
        // Switching to w2002 before opening the list selects policy 0.
        AppManager.getInstance().getWatchManagerModel().setCurrentWatchId("w2002");
        ContactsActivity activity = openContacts(2).get();

        ContactsSetActivity set = openRow(activity, "Mum");
        set.findViewById(R.id.btn_delete).performClick();
        press(waitForDialog("Delete this contact from the watch?"), "Delete contact");
        // Under policy 0 the delete is local, so the edit screen closes at once and the server
        // still holds 2 contacts.
        assertTrue(set.isFinishing());
        returnResult(activity, set);
        assertEquals(Arrays.asList("Dad"), names(activity, R.id.rv_contacts));
        assertEquals(2, serverContacts(server, "w2002").size());

        activity.onBackPressed();
        // Leaving with local edits prompts; Sync sends the whole book, so the server shrinks to
        // Dad alone.
        press(waitForDialog("not on the watch yet"), "Sync");
        AppHarness.idleUntil(() -> serverContacts(server, "w2002").size() == 1);
        AppHarness.idleUntil(() -> "Contacts synced to the watch".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(serverContact(server, "Dad"));
        // After the sync the list screen stays open instead of leaving.
        assertFalse(activity.isFinishing());
    }

    /** Policy 0: Cancel in the leaving prompt drops the local edits and leaves. */
    @Test
    public void leavingWithUnsavedEditsCancelDropsThem() throws Exception {
        AppManager.getInstance().getWatchManagerModel().setCurrentWatchId("w2002");
        // The controller is kept so the activity can be destroyed before a fresh list is opened.
        ActivityController<ContactsActivity> controller = openContacts(2);
        ContactsActivity activity = controller.get();
        ContactsSetActivity set = openRow(activity, "Mum");
        set.findViewById(R.id.btn_delete).performClick();
        press(waitForDialog("Delete this contact from the watch?"), "Delete contact");
        returnResult(activity, set);

        activity.onBackPressed();
        press(waitForDialog("not on the watch yet"), "Cancel");

        // Cancel drops the local edits and leaves the screen, without syncing.
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(2, serverContacts(server, "w2002").size());
        // A newly opened list shows the server's two contacts again, so the dropped delete did not
        // survive.
        assertEquals(Arrays.asList("Dad", "Mum"), names(openContacts(2).get(), R.id.rv_contacts));
    }

    /** Policy 0: a contact added on the phone reaches the server only with the sync button. */
    @Test
    public void localAddIsSentBySync() throws Exception {
        AppManager.getInstance().getWatchManagerModel().setCurrentWatchId("w2002");
        ContactsActivity activity = openContacts(2).get();
        // tv_exit is the sync button and is shown under policy 0.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_exit).getVisibility());

        activity.findViewById(R.id.btn_add_contacts).performClick();
        ContactsSetActivity set = next(activity, ContactsSetActivity.class).get();
        ((EditText) set.findViewById(R.id.et_name)).setText("Aunt");
        ((EditText) set.findViewById(R.id.et_phone)).setText("13300133000");
        set.findViewById(R.id.tv_save).performClick();
        assertTrue(set.isFinishing());
        returnResult(activity, set);
        assertTrue(names(activity, R.id.rv_contacts).contains("Aunt"));
        // Saved locally only: Aunt is in the rows but not yet on the server.
        assertNull(serverContact(server, "Aunt"));

        activity.findViewById(R.id.tv_exit).performClick();
        AppHarness.idleUntil(() -> serverContacts(server, "w2002").size() == 3);
        // After the sync the server holds 3 contacts, and the test expects Aunt's id there to
        // begin with "c".
        assertTrue(serverContact(server, "Aunt").getString("id").startsWith("c"));
    }

    /** Policy 0: without edits the sync button asks first; the server's limit code is shown. */
    @Test
    public void syncRefusedByTheServerShowsItsLimit() throws Exception {
        AppManager.getInstance().getWatchManagerModel().setCurrentWatchId("w2002");
        // six who may listen in, where Amy's watch allows five
        addServerContacts(server, "w2002", 6, "2,3");
        ContactsActivity activity = openContacts(8).get();

        activity.findViewById(R.id.tv_exit).performClick();
        // With no local edits, the sync button asks for confirmation before sending.
        press(waitForDialog("Send this contact list to the watch?"), "Sync");
        Dialog dialog = waitForDialog("[32203]");

        assertTrue(ContactsTestViews.texts(dialog).contains("Could not sync the contacts"));
        // The server refuses with 32203; the dialog shows the title and the message with the code
        // in brackets.
        assertTrue(ContactsTestViews.texts(dialog).contains("The watch keeps at most 5 contacts.[32203]"));
    }

    private static ContactsSetActivity openRow(ContactsActivity activity, String name) {
        // The index from names is used as a child index, so the row must be attached and children
        // must follow adapter order; a missing name gives -1 and getChildAt returns null, so the
        // click throws.
        int row = names(activity, R.id.rv_contacts).indexOf(name);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_contacts);
        list.getChildAt(row).performClick();
        return next(activity, ContactsSetActivity.class).get();
    }

    /** What ItemTouchHelper does while a row is dragged over its neighbour. */
    private static void drag(RecyclerView list, int from, int to) throws Exception {
        // If several ItemTouchHelpers are attached, the last one found is used.
        ItemTouchHelper helper = null;
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                helper = (ItemTouchHelper) list.getItemDecorationAt(i);
            }
        }
        // mCallback is private in ItemTouchHelper, so it is read by reflection to call onMove
        // directly.
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field.get(helper);
        // View holders are looked up by adapter position before the move, so from and to refer to
        // the current order.
        callback.onMove(list, list.findViewHolderForAdapterPosition(from), list.findViewHolderForAdapterPosition(to));
        // The list is measured and laid out again, so the next drag finds view holders at their
        // new positions.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }
}
