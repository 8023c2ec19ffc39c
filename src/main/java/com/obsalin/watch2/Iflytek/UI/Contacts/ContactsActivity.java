/*
 * Shows the current watch's contact list and lets the watch admin open add, edit and sort screens
 * or clear all contacts. onCreate reads skin settings, starts two network requests (contacts and
 * admin info) and subscribes to the contacts model's count subject, so each emission reloads the
 * list. Both requests share the pendingRequests counter that drives the sync spinner. Each success
 * calls refreshViews, which re-reads the admin id and contacts from the models, sets button
 * visibility and sorts the list into the adapter. Child screens started with request code 3
 * trigger refreshViews when they return RESULT_OK.
 */
package com.obsalin.watch2.Iflytek.UI.Contacts;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Contacts.ContactsInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchAdminInfo;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import rx.Subscription;
import rx.functions.Action1;

public class ContactsActivity
        extends BaseActivity
{
    /**
     * Empty means no admin is known: refreshViews then hides every action button and the name
     * comparator skips the admin-first rule. It is set in onCreate from the current watch and
     * replaced by the shared model's admin info when that has a non-empty user id.
     */
    private String adminUserId = "";
    private ContactsAdapter adapter;
    private LinearLayout pushNoticeLayout;
    private ImageView loadingIcon;
    private TextView statusText;
    AnimationDrawable loadingAnimation;
    private TextView sortButton;
    private TextView exitButton;
    private Button bottomButton;
    /**
     * Read from the skin model in onCreate before any request starts. With 0, pull-to-refresh is
     * disabled and the model's contacts are cleared at start; 1 selects the add/sort button layout
     * in refreshViews. It is also passed to the model's getContacts and to ContactsSetActivity.
     */
    private int uploadPolicy = 0;
    /**
     * When true, refreshViews sorts by order number and the sort button may appear; otherwise
     * contacts are sorted by name with the admin first.
     */
    private boolean showSort = false;
    /**
     * Number of contact or admin-info requests in flight. Both request callbacks change it,
     * refreshSyncStatus shows the spinner while it is above zero, and pull-to-refresh is ignored
     * until it is back to zero.
     */
    private int pendingRequests = 0;
    private boolean showAddButton = false;
    /**
     * Kept between clearContacts calls so LoadingDialogHelper receives the previous dialog, and
     * the same field is dismissed when the request is done.
     */
    private LoadingDialog loadingDialog;
    private Comparator<ContactsInfo> orderComparator = new Comparator<ContactsInfo>()
    {
        @Override
        public int compare(ContactsInfo a, ContactsInfo b)
        {
            // Ascending by order number
            if (a.getOrderNum() < b.getOrderNum())
                return -1;
            else if (a.getOrderNum() > b.getOrderNum())
                return 1;
            else
                return 0;
        }
    };
    private Comparator<ContactsInfo> nameComparator = new Comparator<ContactsInfo>()
    {
        @Override
        public int compare(ContactsInfo a, ContactsInfo b)
        {
            // Admin goes first
            if (!TextUtils.isEmpty(adminUserId) && (adminUserId.equals(a.getUserId())))
                return -1;
            else if (!TextUtils.isEmpty(adminUserId) && (adminUserId.equals(b.getUserId())))
                return 1;
            // Names are compared with Chinese-locale collation rules rather than raw char codes; a
            // Collator is fetched on every comparison.
            return Collator.getInstance(Locale.CHINA).compare(a.getName(), b.getName());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        ImageView titleBackButton = findViewById(R.id.title_back_btn);
        titleBackButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        // Inverse of the skin's guard-tag-hidden setting; it is passed to the adapter and to the
        // sort screen so both show the tag the same way.
        boolean popAvatar = !AppManager.getInstance().getWatchSkinModel().isGuardTagHidden(this);
        RecyclerView recyclerView = findViewById(R.id.rv_contacts);
        if (recyclerView != null)
        {
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);

            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                    this, 1,
                    getResources().getDimensionPixelOffset(R.dimen.divider_size_animation_small),
                    0,
                    R.color.clr_divider,
                    false);
            recyclerView.addItemDecoration(dividerItemDecoration);

            adapter = new ContactsAdapter(popAvatar);
            adapter.setOnItemClickListener(new OnItemClickListener()
            {
                @Override
                public void onItemClick(View v, int position)
                {
                    // -1 marks a click without a valid adapter position; the null check skips
                    // positions the adapter has no contact for.
                    if (position != -1 && adapter.getContact(position) != null)
                    {
                        Intent intent = new Intent(ContactsActivity.this, ContactsSetActivity.class);
                        intent.putExtra("INTENT_KEY_CONTACTS_ID", adapter.getContact(position).getId());
                        intent.putExtra("INTENT_KEY_UPLOAD_POLICY", uploadPolicy);
                        intent.putExtra("INTENT_KEY_ADMIN_USER_ID", adminUserId);
                        // Every child screen uses request code 3, so onActivityResult refreshes
                        // the list on RESULT_OK whichever screen returns.
                        startActivityForResult(intent, 3);
                    }
                }
            });
            recyclerView.setAdapter(adapter);
        }

        bottomButton = findViewById(R.id.btn_add_contacts);
        // Action buttons start hidden; only refreshViews reveals them once the admin check passes.
        bottomButton.setVisibility(View.GONE);

        sortButton = findViewById(R.id.tv_right);
        sortButton.setVisibility(View.GONE);
        sortButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(ContactsActivity.this, ContactsSortActivity.class);
                intent.putExtra("INTENT_KEY_ADMIN_USER_ID", adminUserId);
                intent.putExtra("INTENT_KEY_IS_SHOW_GUARD_TAG", popAvatar);
                startActivityForResult(intent, 3);
            }
        });

        exitButton = findViewById(R.id.tv_exit);
        exitButton.setVisibility(View.GONE);
        exitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With a suspended cache the clear runs straight away; otherwise the user must
                // confirm in a dialog first.
                if (AppManager.getInstance().getContactsModel().isSuspendCache())
                {
                    clearContacts();
                    return;
                }
                new CommonDialog.AlertDialogBuilder(ContactsActivity.this)
                    .setTitle(R.string.common_dialog_title)
                    .setMessage((CharSequence) getString(R.string.contacts_set_clear_dialog_tip))
                    .setPositiveButton(R.string.common_clear, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            clearContacts();
                        }
                    })
                    .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    })
                    .show();
            }
        });

        loadingIcon = findViewById(R.id.iv_loading);
        loadingAnimation = (AnimationDrawable) loadingIcon.getDrawable();
        statusText = findViewById(R.id.tv_sync);
        statusText.setText(R.string.contacts_sync_finish);
        pushNoticeLayout = findViewById(R.id.ll_push_message_tip);
        pushNoticeLayout.setVisibility(View.GONE);
        final SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.srl_contacts);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.clr_title_bk));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // The built-in indicator is stopped at once; progress is shown by the sync icon
                // and status text instead.
                swipeRefreshLayout.setRefreshing(false);

                // New requests are skipped while any are pending: with both initial requests still
                // out the counter is 2, and a pull does nothing.
                if (pendingRequests <= 0)
                {
                    loadContacts();
                    loadWatchAdminInfo();
                }
            }
        });

        // Both settings must be read before loadContacts and refreshViews below, which branch on
        // them.
        showSort = AppManager.getInstance().getWatchSkinModel().isShowContactManualOrder(this);
        uploadPolicy = AppManager.getInstance().getWatchSkinModel().getContactUploadPolicy(this);

        // With policy 0, pull-to-refresh is off and the model's contacts are cleared before the
        // first load.
        if (uploadPolicy == 0)
        {
            swipeRefreshLayout.setEnabled(false);
            AppManager.getInstance().getContactsModel().clearContacts();
        }

        // This is the first guess at the admin id. refreshViews may later replace it with the
        // admin info from the shared model.
        if (AppManager.getInstance().getWatchManagerModel().getCurrentWatch().isAdmin())
        {
            adminUserId = AppManager.getInstance().getUserModel().getUser().getId();
        }

        // The two requests run side by side and each success calls refreshViews, so the view is
        // rebuilt once per success, plus the call below that draws whatever the models already
        // hold.
        loadContacts();
        loadWatchAdminInfo();

        // Setup the UI
        refreshViews();

        // Every value from the count subject reloads contacts over the network; the Integer itself
        // is ignored.
        Subscription subscription = AppManager.getInstance().getContactsModel().getCountSubject().subscribe(new Action1<Integer>()
        {
            @Override
            public void call(Integer result)
            {
                loadContacts();
            }
        });
        // Keyed by this activity's toString, the same key onDestroy uses to remove it.
        SubscriptionManager.add(this.toString(), subscription);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // A reused activity re-reads the models instead of reloading from the network.
        refreshViews();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        SubscriptionManager.remove(toString());
        // Clears the model's contacts on every destroy, whatever the upload policy.
        AppManager.getInstance().getContactsModel().clearContacts();
    }

    private void refreshViews()
    {
        // The shared model's admin replaces the guess made in onCreate, but only when its user id
        // is non-empty; an empty id keeps the previous value.
        WatchAdminInfo admin = AppManager.getInstance().getSharedModel().getWatchAdminInfo();
        if (admin != null && !TextUtils.isEmpty(admin.getUserId()))
        {
            adminUserId = admin.getUserId();
        }

        List<ContactsInfo> contacts = AppManager.getInstance().getContactsModel().getContacts(uploadPolicy);

        // Buttons are shown only when the current user is the admin. Example: admin id "a1" and
        // user "b2" hides all three; matching ids with policy 1 show add, plus sort when showSort
        // is set.
        if (TextUtils.isEmpty(adminUserId) ||
                !adminUserId.equals(AppManager.getInstance().getUserModel().getUser().getId()))
        {
            sortButton.setVisibility(View.GONE);
            exitButton.setVisibility(View.GONE);
            bottomButton.setVisibility(View.GONE);
        }
        else if (uploadPolicy == 1)
        {
            if (showSort)
                sortButton.setVisibility(View.VISIBLE);
            else
                sortButton.setVisibility(View.GONE);
            exitButton.setVisibility(View.GONE);
            bottomButton.setVisibility(View.VISIBLE);
        }
        else
        {
            // Policies other than 1 never show sort; exit and add appear together, and only after
            // a successful contact fetch.
            sortButton.setVisibility(View.GONE);
            if (showAddButton)
            {
                exitButton.setVisibility(View.VISIBLE);
                bottomButton.setVisibility(View.VISIBLE);
            }
            else
            {
                exitButton.setVisibility(View.GONE);
                bottomButton.setVisibility(View.GONE);
            }
        }

        adapter.setAdminUserId(adminUserId);

        // Collections.sort reorders the list returned by getContacts in place before the adapter
        // gets it.
        if (showSort)
            Collections.sort(contacts, orderComparator);
        else
            Collections.sort(contacts, nameComparator);
        adapter.setContacts(contacts);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed()
    {
        // Only policy 0 with a suspended cache asks before leaving. The button labelled cancel
        // resets the suspend flag and finishes; the clear button runs clearContacts and stays on
        // this screen.
        if (uploadPolicy == 0 && AppManager.getInstance().getContactsModel().isSuspendCache())
        {
            new CommonDialog.AlertDialogBuilder(this)
                .setTitle(R.string.common_dialog_title)
                .setMessage((CharSequence) getString(R.string.contacts_clear_make_sure))
                .setPositiveButton(R.string.common_cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        AppManager.getInstance().getContactsModel().setSuspendCache(false);
                        finish();
                    }
                })
                .setNegativeButton(R.string.contacts_clear, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        clearContacts();
                    }
                })
                .show();

            return;
        }

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any other request code, or a result other than RESULT_OK, leaves the list as it is.
        if (requestCode == 3)
        {
            if (resultCode == RESULT_OK)
            {
                refreshViews();
            }
        }
    }

    public void onClickTvAddContacts(View v)
    {
        List<ContactsInfo> contactsList = AppManager.getInstance().getContactsModel().getContacts(uploadPolicy);

        // Adding is blocked at the skin's maximum: with a limit of 10 and 10 contacts, the error
        // shows and no screen opens.
        if (contactsList.size() >= AppManager.getInstance().getWatchSkinModel().getMaxContactsCount(this))
        {
            ErrorDialogHelper.showErrorResId(this, R.string.contacts_limit_tip);

            return;
        }

        Intent intent = new Intent(this, ContactsSetActivity.class);
        // ContactsSetActivity receives the id "-1" for a new contact instead of an existing id.
        intent.putExtra("INTENT_KEY_CONTACTS_ID", "-1");
        intent.putExtra("INTENT_KEY_UPLOAD_POLICY", uploadPolicy);
        intent.putExtra("INTENT_KEY_ADMIN_USER_ID", adminUserId);
        startActivityForResult(intent, 3);
    }

    private void refreshSyncStatus()
    {
        // Reflects only the shared counter, so it must be called after every change to
        // pendingRequests.
        if (pendingRequests > 0)
        {
            loadingIcon.setVisibility(View.VISIBLE);
            loadingAnimation.start();
            statusText.setText(R.string.contacts_syncing);
        }
        else
        {
            statusText.setText(R.string.contacts_sync_finish);
            loadingAnimation.stop();
            loadingIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the contacts model for a fresh contact list. The spinner counter
     * and the add/exit buttons depend on how that request ends.
     */
    private void loadContacts()
    {
        final TokenRequest request = new TokenRequest();
        request.callbacks.add(new RequestStep()
        {
            @Override
            public void execute()
            {
                // The counter goes up once when the request enters Getting and down once when it
                // is done. The loading icon stays visible while any request started here or in
                // loadWatchAdminInfo is still pending.
                if (request.state == OurRequest.ResRequestState.Getting)
                {
                    pendingRequests++;
                    refreshSyncStatus();
                }
                else if (request.isDone())
                {
                    pendingRequests--;
                    refreshSyncStatus();

                    if (request.resultCode == 10000)
                    {
                        // This flag is only ever set after a successful contact fetch. Until then,
                        // refreshViews keeps the exit and add buttons hidden for policies other
                        // than 1.
                        showAddButton = true;
                        refreshViews();
                        // Both extras are unboxed from Long. The banner shows only when the last
                        // push is newer than the last confirmation: push 200 with confirm 150
                        // shows it, and equal times hide it.
                        long lastPushTime = (Long) request.extras.get("last_push_time");
                        long lastConfirmTime = (Long) request.extras.get("confirm_time");

                        if (lastConfirmTime >= lastPushTime)
                        {
                            pushNoticeLayout.setVisibility(View.GONE);
                        }
                        else
                        {
                            pushNoticeLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                        ErrorDialogHelper.showErrorCode(ContactsActivity.this, R.string.contacts_get, request.resultCode);
                }
            }
        });
        // The callback acts only in the Getting state and once the request is done; other states
        // do nothing here.
        AppManager.getInstance().getContactsModel().fetchContacts(request);
    }

    /**
     * Asks the shared model for the watch admin info. On success,
     * refreshViews picks up the new admin id.
     */
    private void loadWatchAdminInfo()
    {
        final TokenRequest request = new TokenRequest();
        request.callbacks.add(new RequestStep()
        {
            @Override
            public void execute()
            {
                if (request.state == OurRequest.ResRequestState.Getting)
                {
                    pendingRequests++;
                    refreshSyncStatus();
                }
                else if (request.isDone())
                {
                    pendingRequests--;
                    refreshSyncStatus();

                    if (request.resultCode == 10000)
                    {
                        // Success only triggers refreshViews, which reads the admin info the
                        // shared model now holds.
                        refreshViews();
                    }
                    else
                        ErrorDialogHelper.showErrorCode(ContactsActivity.this, R.string.find_setting_get_queue, request.resultCode);
                }
            }
        });

        AppManager.getInstance().getSharedModel().requestWatchAdminInfo(request);
    }

    private void clearContacts()
    {
        final TokenRequest request = new TokenRequest();
        request.callbacks.add(new RequestStep()
        {
            @Override
            public void execute()
            {
                if (request.state == OurRequest.ResRequestState.Getting)
                {
                    // Unlike the fetch requests, clearing shows a loading dialog and leaves
                    // pendingRequests and the sync icon untouched.
                    loadingDialog = LoadingDialogHelper.showLoading(ContactsActivity.this, loadingDialog);
                }
                else if (request.isDone())
                {
                    LoadingDialogHelper.dismissLoading(loadingDialog);

                    if (request.resultCode == 10000)
                    {
                        refreshViews();
                        Toast.makeText(ContactsActivity.this, getString(R.string.contacts_clear_success_tip),
                                Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // A non-empty message from getErrorMessage is shown with the code appended
                        // in brackets, for example the message followed by "[32203]"; an empty one
                        // falls back to the generic error dialog.
                        String errorMessage = getErrorMessage(request.resultCode, request.extras);
                        if (!TextUtils.isEmpty(errorMessage))
                        {
                            new CommonDialog.AlertDialogBuilder(ContactsActivity.this)
                                .setTitle(R.string.contacts_set_clear_fail_tip)
                                .setMessage((CharSequence) (errorMessage + String.format("[%1$s]", String.valueOf(request.resultCode))))
                                .setNegativeButton(R.string.common_confirm, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                        }
                        else
                        {
                            ErrorDialogHelper.showErrorCode(ContactsActivity.this, R.string.contacts_set_clear_fail_tip, request.resultCode);
                        }
                    }
                }
            }
        });
        // The clear is sent through the model's saveAllContacts call; success rebuilds the view
        // and shows a toast.
        AppManager.getInstance().getContactsModel().saveAllContacts(request);
    }

    private String getErrorMessage(int resultCode, OurRequest.TypedMap<String, Object> params)
    {
        String message = "";

        // Four result codes map to format strings; every other code returns an empty string, which
        // the caller treats as having no special message.
        switch (resultCode)
        {
            case 32201:
                message = getString(R.string.contacts_set_save_limitation_trial_tip);
                break;
            case 32203:
                message = getString(R.string.contacts_set_save_limitation_formal_tip);
                break;
            case 32204:
                message = getString(R.string.contacts_set_save_limitation_vip0_to_vip1_tip);
                break;
            case 32205:
                message = getString(R.string.contacts_set_save_limitation_vip1_to_vip2_tip);
                break;
            default:
                return "";
        }

        // The "limit" extra is cast to int and fills the format: code 32201 with limit 5 gives the
        // trial tip with 5 in its placeholder.
        return String.format(message, (int)params.get("limit"));
    }
}
