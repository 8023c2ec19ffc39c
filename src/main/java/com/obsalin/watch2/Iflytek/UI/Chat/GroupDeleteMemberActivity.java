/*
 * Lets the user pick members of one group and ask the chat model to remove them. onCreate reads
 * the group id from the intent, looks the group up, fills the members list through buildMemberList
 * and hands that list to a check adapter. The title-bar action then reads the adapter's selection
 * and either warns that nothing is chosen or passes the selection to deleteMembers. deleteMembers
 * attaches one step to a TokenRequest; that step drives the loading dialog and closes the screen
 * when the removal succeeds.
 */
package com.obsalin.watch2.Iflytek.UI.Chat;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupInfo;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupMemberInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;

import java.util.ArrayList;
import java.util.List;

public class GroupDeleteMemberActivity extends BaseActivity{

    /**
     * Looked up once in onCreate and read by both buildMemberList and deleteMembers, so it must be
     * set before either runs.
     */
    private GroupInfo gi;
    /**
     * Candidates shown in the list; built once before the adapter is created and not rebuilt while
     * the screen is open.
     */
    private List<GroupMemberInfo> members;
    private GroupMemberCheckAdapter groupMemberCheckAdapter;
    private String groupId;
    /**
     * Holds the dialog that showLoading returns, so the done branch dismisses that same instance.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.us_activity_group_delete_member);

        setTitleRes(R.string.QX_GroupRemoveMembers1);

        TextView tv = findViewById(R.id.bar_tv_right);
        tv.setVisibility(View.VISIBLE);
        tv.setText(R.string.QX_Delete);

        groupId = getIntent().getStringExtra("INTENT_KEY_GROUP_ID");
        gi = AppManager.getInstance().getChatModel().getGroup(groupId);
        // Must run before the adapter is built below, since the adapter receives the list this
        // fills.
        buildMemberList();

        RecyclerView recyclerView = findViewById(R.id.rv_us_remove_member_list);
        if (recyclerView != null) {
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.addItemDecoration(new com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration(this,
                    1, getResources().getDimensionPixelOffset(R.dimen.margin_us_avatar), 0,
                    R.color.divider_gray, false));
            groupMemberCheckAdapter = new GroupMemberCheckAdapter(this, members, null);
            recyclerView.setAdapter(groupMemberCheckAdapter);
        }

        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is read at tap time, so the warning appears only when no row is
                // checked; its OK button just closes it.
                if (groupMemberCheckAdapter.getSelectedMembers().size() == 0) {
                    new CommonDialog.AlertDialogBuilder(GroupDeleteMemberActivity.this)
                            .setTitle(R.string.QX_waring)
                            .setMessage(R.string.QX_PleaseSelectGroupMemberToDelete1)
                            .setPositiveButton(R.string.OK1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                } else {
                    deleteMembers( groupMemberCheckAdapter.getSelectedMembers());
                }
            }
        });
    }

    private void buildMemberList() {
        // Any group type other than 0 or 1 matches neither case, which leaves this list empty and
        // the screen without rows.
        members = new ArrayList<>();
        // Type 0 lists every member except the current user, type 1 lists all members
        switch (gi.getType()) {
            case 0:
                for (GroupMemberInfo gmi : gi.getGroupMemberInfoList()) {
                    if (!gmi.getId().equals(AppManager.getInstance().getUserModel().getUser().getId())) {
                        members.add(gmi);
                    }
                }
                break;
            case 1:
                for (GroupMemberInfo gmi : gi.getGroupMemberInfoList()) {
                    members.add(gmi);
                }
                break;
        }
    }

    private void deleteMembers(List<GroupMemberInfo> memberList) {
        TokenRequest request = new TokenRequest();
        // The single step branches on request state: while the request is Getting it shows the
        // loading dialog, and once isDone is true it dismisses it and checks the result code.
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(GroupDeleteMemberActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);

                    // Only result code 10000 counts as success and closes this screen; any other
                    // code is shown through ErrorDialogHelper and the screen stays open, so the
                    // user can try again.
                    if (request.resultCode == 10000) {
                        finish();
                    } else {
                        ErrorDialogHelper.showErrorCode(GroupDeleteMemberActivity.this, R.string.QX_waring, request.resultCode);
                    }
                }
            }
        });

        // The step is attached before the request is handed to removeMembers, so it is already in
        // place when the model starts the request.
        AppManager.getInstance().getChatModel().removeMembers(request, gi, memberList);
    }


}
