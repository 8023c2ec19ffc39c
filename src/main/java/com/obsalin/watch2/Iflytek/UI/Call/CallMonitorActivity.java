/*
 * Screen that lists the contacts allowed to monitor the current watch and lets the signed-in user
 * start call monitoring with their own contact's phone number. onCreate first fills the list and
 * status text from cached contacts and then fetches contacts from the server. A result code of
 * 10000 there chains a watch-admin request, and each of these two requests re-runs
 * refreshMonitorStatus on 10000 to rebuild the list and status. Every request reports through a
 * callback step that shows one shared loading dialog while the state is Getting and dismisses it
 * once finished. A button tap starts monitoring only when the user's own contact entry has monitor
 * authority and no monitoring started in the last ten seconds.
 */
package com.obsalin.watch2.Iflytek.UI.Call;

import ZallaTix.OurRequestManager.OurRequest;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Contacts.ContactsInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchAdminInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;

import java.util.ArrayList;
import java.util.List;

public class CallMonitorActivity extends BaseActivity
{
    private TextView statusText;
    /**
     * Backing list shared with ContactAdapter; it is cleared and refilled in place so the adapter
     * keeps seeing the same object.
     */
    private List<ContactsInfo> contacts = new ArrayList<>();
    private ContactAdapter adapter;
    private RecyclerView recyclerView;
    private Button monitorButton;
    /**
     * One loading dialog reused by all three requests; LoadingDialogHelper.showLoading receives it
     * and returns the one to keep.
     */
    private LoadingDialog loadingDialog;
    /**
     * Time of the last start that returned 10000; 0 means none yet, which turns the throttle off.
     */
    private long lastMonitorTime;
    /**
     * Admin name and phone copied from the shared model; a refresh with no admin info keeps the
     * earlier values.
     */
    private String userName;
    private String userPhone;
    /**
     * The user's own entry among type-1 contacts, or null; it decides whether monitoring can start
     * and which number is used.
     */
    private ContactsInfo currentContact;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_monitor_activity);
        setTitleRes(R.string.title_activity_call_monitor);

        statusText = findViewById(R.id.text_status);
        monitorButton = findViewById(R.id.btn_start_monitor);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1, false));
        adapter = new ContactAdapter(this, contacts);

        if (recyclerView != null)
        {
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter);
        }

        // The status is rebuilt again when this request finishes with 10000.
        requestContacts();

        refreshMonitorStatus();
    }

    public void onClickBtnStartMonitor(View v)
    {
        // Throttle window of 10 000 ms: a tap 6 s after the last successful start only shows a
        // toast.
        if (lastMonitorTime != 0 && System.currentTimeMillis() - lastMonitorTime < 1000 * 10)
        {
            Toast t = Toast.makeText(this, R.string.text_can_not_monitor, Toast.LENGTH_SHORT);
            t.show();
            return;
        }

        // Without monitor authority phoneNumber stays null and the tap has no further effect.
        String phoneNumber = null;
        if (currentContact != null && currentContact.isHaveAuthorityMonitor())
        {
            phoneNumber = currentContact.getPhone();
        }

        if (phoneNumber != null)
        {
            startMonitor(phoneNumber);
        }
    }

    private void refreshMonitorStatus()
    {
        // Admin info can be null before requestWatchAdmin completes; the previous userName and
        // userPhone then remain.
        WatchAdminInfo admin = AppManager.getInstance().getSharedModel().getWatchAdminInfo();

        if (admin != null)
        {
            String name = admin.getUserName();
            String phone = admin.getPhone();

            this.userName = name;
            this.userPhone = phone;
        }

        // Reads the cached contacts for the current watch id; a null or empty result leaves the
        // list empty and currentContact null.
        List<ContactsInfo> contacts = AppManager.getInstance().getContactsModel().loadCachedContacts(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        this.contacts.clear();
        currentContact = null;

        recyclerView.setVisibility(View.VISIBLE);
        monitorButton.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.VISIBLE);

        if (contacts != null && !contacts.isEmpty())
        {
            for (ContactsInfo contactsInfo: contacts)
            {
                // Only contacts of type 1 are listed or matched; a type-1 contact without monitor
                // authority is left out of the list but can still become currentContact.
                if (contactsInfo.getContactsType() == 1)
                {
                    if (contactsInfo.isHaveAuthorityMonitor())
                    {
                        this.contacts.add(contactsInfo);
                    }

                    if (contactsInfo.getUserId().equals(AppManager.getInstance().getUserModel().getUser().getId()))
                    {
                        currentContact = contactsInfo;
                    }
                }
            }
        }

        adapter.notifyDataSetChanged();
        String status = null;

        // Full opacity only when the user may monitor; otherwise the button is dimmed to 0.4 but
        // stays visible and clickable.
        if (currentContact != null && currentContact.isHaveAuthorityMonitor())
        {
            status = String.format(getString(R.string.text_call_monitor_status1), currentContact.getPhone());
            monitorButton.setAlpha(1f);
        }
        else
        {
            String fullContactName = "";
            String fullAdminName = "";

            if (currentContact != null)
            {
                // Name and phone are joined with no separator inside the parentheses.
                fullContactName =  "(" + currentContact.getName() + currentContact.getPhone() + ")";
            }

            // Masks the admin phone: for "86-13800001234" the part up to the dash is dropped,
            // giving "13800001234", which shows as "(name138****1234)".
            if (!TextUtils.isEmpty(userPhone) && userPhone.length() >= 7)
            {
                if (TextUtils.isEmpty(userName))
                {
                    userName = "";
                }
                 String pn = userPhone;
                if (pn.contains("-"))
                {
                    pn = pn.substring(pn.indexOf("-")+1);
                }

                fullAdminName = "(" + userName + pn.substring(0, 3) + "****" + pn.substring(pn.length() - 4) + ")";
            }
            // Either argument is an empty string when its data is missing.
            status = String.format(getString(R.string.text_call_monitor_status2), fullContactName, fullAdminName);
            monitorButton.setAlpha(0.4f);
        }

        statusText.setText(status);
    }

    private void requestContacts()
    {
        TokenRequest request = new TokenRequest();
        final TokenRequest finalRequest = request;
        request.callbacks.add(new ZallaTix.OurRequestManager.RequestStep()
        {
            @Override
            public void execute()
            {
                // The step runs on each state change: while Getting it shows or reuses the loading
                // dialog, and once finished it dismisses it before checking the result code.
                if (finalRequest.state == OurRequest.ResRequestState.Getting)
                {
                    loadingDialog = LoadingDialogHelper.showLoading(CallMonitorActivity.this, loadingDialog);

                    return;
                }
                if (finalRequest.isFinished())
                {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    // On 10000 the admin request is chained and the status is rebuilt from the
                    // contacts cache; any other code shows an error dialog carrying that code.
                    if (finalRequest.resultCode == 10000)
                    {
                        requestWatchAdmin();
                        refreshMonitorStatus();
                    } else
                    {
                        ErrorDialogHelper.showErrorCode(CallMonitorActivity.this, R.string.text_request_contact2_failed,
                                finalRequest.resultCode);
                    }
                }
            }
        });

        AppManager.getInstance().getContactsModel().fetchContacts(request);
    }

    private void startMonitor(final String phone)
    {
        TokenRequest request = new TokenRequest();
        final TokenRequest finalRequest = request;
        request.callbacks.add(new ZallaTix.OurRequestManager.RequestStep()
        {
            @Override
            public void execute()
            {
                if (finalRequest.state == OurRequest.ResRequestState.Getting)
                {
                    loadingDialog = LoadingDialogHelper.showLoading(CallMonitorActivity.this, loadingDialog);

                    return;
                }
                if (finalRequest.isFinished())
                {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (finalRequest.resultCode == 10000)
                    {
                        // The dialed number is followed directly by the text_call_monitor_seccess
                        // string.
                        final String message = phone + getString(R.string.text_call_monitor_seccess);
                        new CommonDialog.AlertDialogBuilder(CallMonitorActivity.this).setTitle(R.string.text_title_alert)
                                .setMessage(message).setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        }).show();

                        // Set only on this branch, so failed attempts do not start the ten-second
                        // throttle.
                        lastMonitorTime = System.currentTimeMillis();
                    } else if (finalRequest.resultCode == 10023 && finalRequest.resultData.get("extra_code") != null)
                    {
                        // For code 10023 the extra_code entry, cast to Integer, picks the message:
                        // 10003 gets its own alert text, and any other value goes to
                        // showErrorCodeWithAction.
                        int extraCode = (Integer)finalRequest.resultData.get("extra_code");

                        if (extraCode == 10003)
                        {
                             new CommonDialog.AlertDialogBuilder(CallMonitorActivity.this).setTitle(R.string.text_title_alert)
                                     .setMessageRes(R.string.text_call_monitor_watch_charing).setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener()
                             {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which)
                                 {
                                     dialog.dismiss();
                                 }
                             }).show();
                        }
                        else
                        {
                            ErrorDialogHelper.showErrorCodeWithAction(CallMonitorActivity.this, R.string.text_title_alert, finalRequest.resultCode, extraCode);
                        }
                    } else
                    {
                        ErrorDialogHelper.showErrorCode(CallMonitorActivity.this, R.string.text_title_alert, finalRequest.resultCode);
                    }
                }
            }
        });

        AppManager.getInstance().getExtraModel().setCallToMonitor(request, phone);
    }

    private void requestWatchAdmin()
    {
        TokenRequest request = new TokenRequest();
        final TokenRequest finalRequest = request;
        request.callbacks.add(new ZallaTix.OurRequestManager.RequestStep()
        {
            @Override
            public void execute()
            {
                if (finalRequest.state == OurRequest.ResRequestState.Getting)
                {
                    loadingDialog = LoadingDialogHelper.showLoading(CallMonitorActivity.this, loadingDialog);

                    return;
                }
                if (finalRequest.isFinished())
                {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    if (finalRequest.resultCode == 10000)
                    {
                        // The refresh uses the newly stored admin info for the masked name in the
                        // status text.
                        refreshMonitorStatus();
                    } else
                    {
                        ErrorDialogHelper.showErrorCode(CallMonitorActivity.this, R.string.text_forbidden_request_failed,
                                finalRequest.resultCode);
                    }
                }
            }
        });

        AppManager.getInstance().getSharedModel().requestWatchAdminInfo(request);
    }
}
