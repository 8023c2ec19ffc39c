/*
 * Walks the repair order form end to end against the StandInServer. The steps are choosing a
 * colour in a dialog, picking a fault in WatchErrorActivity, entering the sender address in
 * InputExpressDeliveryAddressActivity, and reusing it for the receiver. Screens opened for a
 * result are built from the intent the form started, and their result intent is fed back with
 * receiveResult, since Robolectric does not run that round trip by itself. The happy path follows
 * the order through ApplyCompletedActivity into RepairOrderActivity. The other tests cover the
 * server refusing the order for w2002 and WatchErrorActivity refusing an empty choice.
 */
package com.obsalin.watch2.Iflytek.UI.AfterSale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.AppHarness;
import com.obsalin.watch2.Iflytek.Common.Helper.PreferenceUtil;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Shared.InputAddressRegionActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ApplyForRepairActivityTest {
    private StandInServer server;
    /**
     * Application context used to build the explicit intents; it is set in setUp after the app has
     * started.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startApp();
        AppHarness.logIn();
        PreferenceUtil.putBoolean("APP_SP_KEY_IS_FRONT_STAGE", true);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aFilledRepairOrderIsSubmittedAndListed() throws Exception {
        // openForm waits for the base config first, so the form has it when it is created.
        ApplyForRepairActivity activity = openForm();
        Button apply = activity.findViewById(R.id.buttonCallPolice);
        // nothing chosen yet: the code refuses the submit
        assertFalse(apply.isClickable());

        fillForm(activity);
        // Once fillForm has chosen every part, the same button becomes clickable.
        assertTrue(apply.isClickable());
        assertEquals("Blue", ((TextView) activity.findViewById(R.id.color)).getText().toString());
        // The receiver line shows the sender's name and phone joined by one space, which the
        // same-address check box copied over.
        assertEquals("Lee 13800138000", ((TextView) activity.findViewById(R.id.receiverNameText)).getText().toString());

        apply.performClick();
        List<String> summary = AfterSaleViews.dialogTexts();
        assertTrue(summary.toString(), summary.contains("Cannot turn on"));
        // The summary joins province, city, county and street with no separators, as this expected
        // string shows.
        assertTrue(summary.toString(), summary.contains("ShanghaiShanghai CityHuangpuNanjing East Road 88"));
        AfterSaleViews.tapInDialog("Submit");

        // The completed screen starts only after the server accepts the order, so the test polls
        // with peek, which leaves the intent queued for the next line to take.
        AppHarness.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent completed = shadowOf(activity).getNextStartedActivity();
        assertEquals(ApplyCompletedActivity.class.getName(), completed.getComponent().getClassName());

        ApplyCompletedActivity done = Robolectric.buildActivity(ApplyCompletedActivity.class, completed).setup().get();
        // first returns the screen's first Button in tree order, and that button leads to the
        // order list.
        AfterSaleViews.first(done.getWindow().getDecorView(), Button.class).performClick();
        Intent back = shadowOf(done).getNextStartedActivity();
        assertEquals(RepairOrderActivity.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP is checked so that going back to the list removes the screens stacked above an
        // existing list.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        RepairOrderActivity orders = Robolectric.buildActivity(RepairOrderActivity.class, back).setup().get();
        RecyclerView list = orders.findViewById(R.id.recycler_view);
        // Three rows: the two orders RepairOrderActivityTest shows for this watch, plus the one
        // just submitted.
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 3);
        AfterSaleViews.laidOut(list);
        // Position 0 is the order just made, so the list must put the newest first.
        View newest = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Submitted", ((TextView) newest.findViewById(R.id.status)).getText().toString());
        assertEquals("Cannot turn on", ((TextView) newest.findViewById(R.id.fault_memo)).getText().toString());
    }

    @Test
    public void theServerRefusingTheOrderIsShown() throws Exception {
        // Amy's watch already has an order awaiting payment
        AppManager.getInstance().getWatchManagerModel().setCurrentWatchId("w2002");
        // Changing the current watch before opening the form makes the submit go out for w2002.
        ApplyForRepairActivity activity = openForm();
        fillForm(activity);

        activity.findViewById(R.id.buttonCallPolice).performClick();
        AfterSaleViews.tapInDialog("Submit");

        // The error text ends with the server's code in brackets, so this exact string pins both
        // the message and code 2001.
        AppHarness.idleUntil(() -> AfterSaleViews.dialogTexts().contains("This watch already has an open repair order[2001]"));
        // No started activity means the refused order did not move on to ApplyCompletedActivity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void faultsWithoutAChoiceAreRefused() {
        Intent intent = new Intent(app, WatchErrorActivity.class);
        // An empty list extra opens the fault screen with nothing chosen.
        intent.putIntegerArrayListExtra("INTENT_KEY_WATCH_ERROR_LIST", new ArrayList<Integer>());
        WatchErrorActivity errors = Robolectric.buildActivity(WatchErrorActivity.class, intent).setup().get();

        errors.findViewById(R.id.submit).performClick();

        assertTrue(AfterSaleViews.dialogTexts().toString(), AfterSaleViews.dialogTexts().contains("Choose a fault and describe it"));
        // The screen stays open after the refusal, while in fillForm the same submit with a choice
        // and a description finishes it.
        assertFalse(errors.isFinishing());
    }

    private ApplyForRepairActivity openForm() throws Exception {
        // Polls until the watch skin model holds the base config, which is loaded from the server
        // after login.
        AppHarness.idleUntil(() -> AppManager.getInstance().getWatchSkinModel().getBaseConfigInfo(app) != null);
        Intent intent = new Intent(app, ApplyForRepairActivity.class);
        // Order type 1 is the value ApplyForAfterSaleActivity passes when the repair path is
        // taken.
        intent.putExtra("INTENT_KEY_REPAIR_ORDER_TYPE", 1);
        return Robolectric.buildActivity(ApplyForRepairActivity.class, intent).setup().get();
    }

    /** Colour, one fault, the sender through its screen, and the receiver the same. */
    private void fillForm(ApplyForRepairActivity activity) {
        ((View) activity.findViewById(R.id.color).getParent()).performClick();
        // The colour picker is a dialog holding a RecyclerView, which must be laid out before row
        // 0 exists to be tapped.
        RecyclerView colors = AfterSaleViews.first(AfterSaleViews.showingDialog().getWindow().getDecorView(), RecyclerView.class);
        AfterSaleViews.laidOut(colors);
        colors.findViewHolderForAdapterPosition(0).itemView.performClick();

        ((View) activity.findViewById(R.id.watchErrorText).getParent()).performClick();
        // The fault screen is opened for a result, so its intent is taken from the for-result
        // queue and kept as the request intent for receiveResult below.
        Intent errorsIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        WatchErrorActivity errors = Robolectric.buildActivity(WatchErrorActivity.class, errorsIntent).setup().get();
        RecyclerView errorList = errors.findViewById(R.id.watch_error_list);
        AfterSaleViews.laidOut(errorList);
        errorList.findViewHolderForAdapterPosition(0).itemView.performClick();
        ((EditText) errors.findViewById(R.id.detail_input)).setText("It stays dark after charging");
        errors.findViewById(R.id.submit).performClick();
        assertTrue(errors.isFinishing());
        // Passing the fault screen's result back as RESULT_OK is how the chosen fault and its
        // description reach the form.
        shadowOf(activity).receiveResult(errorsIntent, Activity.RESULT_OK, shadowOf(errors).getResultIntent());

        ((View) activity.findViewById(R.id.senderNameText).getParent()).performClick();
        Intent addressIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Built from the started intent, so the address screen gets whatever extras the form sent.
        InputExpressDeliveryAddressActivity address = Robolectric.buildActivity(InputExpressDeliveryAddressActivity.class, addressIntent).setup().get();
        TextView confirm = address.findViewById(R.id.confirmButton);
        ((EditText) address.findViewById(R.id.nameEdit)).setText("Lee");
        ((EditText) address.findViewById(R.id.phoneEdit)).setText("13800138000");
        // no region yet: confirm stays off
        assertFalse(confirm.isEnabled());

        // The region field reacts to a touch event, so a single ACTION_UP at the origin is
        // dispatched instead of a click.
        address.findViewById(R.id.regionEdit).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Intent regionIntent = shadowOf(address).getNextStartedActivityForResult().intent;
        assertEquals(InputAddressRegionActivity.class.getName(), regionIntent.getComponent().getClassName());
        // The region picker's reply is built here with its four address keys;
        // InputAddressRegionActivity itself is not built in this test.
        Intent region = new Intent();
        region.putExtra("INTENT_KEY_ADDRESS_PROVINCE", "Shanghai");
        region.putExtra("INTENT_KEY_ADDRESS_CITY", "Shanghai City");
        region.putExtra("INTENT_KEY_ADDRESS_COUNTY", "Huangpu");
        region.putExtra("INTENT_KEY_ADDRESS_STREET", "Nanjing East Road");
        shadowOf(address).receiveResult(regionIntent, Activity.RESULT_OK, region);
        EditText street = address.findViewById(R.id.streetEdit);
        // The street from the region reply lands in the street field, which the test then extends
        // with a house number.
        assertEquals("Nanjing East Road", street.getText().toString());
        street.setText("Nanjing East Road 88");
        // With the region and street filled, the confirm button turns on.
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        // As with the fault screen, the address result is handed back with the original request
        // intent.
        shadowOf(activity).receiveResult(addressIntent, Activity.RESULT_OK, shadowOf(address).getResultIntent());

        ((CheckBox) activity.findViewById(R.id.addressSameCheckBox)).performClick();
        // the screens started on the way are done with
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
    }
}
