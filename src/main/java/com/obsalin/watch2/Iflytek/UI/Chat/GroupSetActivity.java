/*
 * Shows a chat's or group's details, meaning its name, a member grid and the actions the current
 * user may take, and runs the rename, dissolve, exit and clear-history actions. onCreate looks the
 * group up by the intent id and falls back to the main screen if the group is missing. initViews
 * then builds the member grid and picks which buttons and rows are visible from the user's role
 * and the group type, and refreshViews fills in the name and members. A subscription to
 * groupsChanged repeats refreshViews on each update, and one to errorEvents shows a toast; both
 * are released in onDestroy. Dissolve and exit go through a confirm dialog and then a TokenRequest
 * whose single step drives the loading dialog and navigation.
 */
package com.obsalin.watch2.Iflytek.UI.Chat;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Home.MainActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.SpacingItemDecoration;

import rx.Subscription;
import rx.functions.Action1;

public class GroupSetActivity extends BaseActivity {

    private GroupMemberAdapter memberAdapter;

    /**
     * Replaced by a fresh lookup on every refreshViews, so the click handlers read the latest name
     * and id.
     */
    private GroupInfo group;
    private String groupId;

    private TextView nameView;
    private TextView announcementView;

    private Button dissolveButton;
    private Button exitButton;
    private LinearLayout groupNameLayout;
    private ImageView editIcon;

    /**
     * Shared by dissolveGroup and exitGroup; it holds the dialog showLoading returns so the done
     * branch dismisses that instance.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.us_activity_group_setting);

        groupId = getIntent().getStringExtra("INTENT_KEY_GROUP_ID");
        group = AppManager.getInstance().getChatModel().getGroup(groupId);
        // A missing group sends the user to MainActivity, and the return keeps the code below from
        // using a null group.
        if (group == null) {
            returnToMain();
            return;
        }
        nameView = findViewById(R.id.tv_us_group_name);
        announcementView = findViewById(R.id.tv_us_group_bulletin);
        dissolveButton = findViewById(R.id.bt_us_dissolve_group);
        exitButton = findViewById(R.id.bt_us_exit_group);
        groupNameLayout = findViewById(R.id.ll_us_group_name);
        editIcon = findViewById(R.id.iv_us_modify_group_name);

        // Only the group id "0" gets the chat-info title; every other id gets the group-info
        // title.
        if (groupId.equals("0")) {
            setTitleRes(R.string.QX_ChatInfo);
        } else {
            setTitleRes(R.string.QX_GroupInfo1);
        }

        // Must come before refreshViews, which pushes members into the adapter created here.
        initViews();
        refreshViews();

        // Every group update re-reads the group from the model. The button layout chosen in
        // initViews is not recomputed.
        Subscription subscription = AppManager.getInstance().getChatModel().groupsChanged.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer res) {
                refreshViews();
            }
        });
        // Both subscriptions are stored under this activity's toString key, which is the key
        // onDestroy passes to unsubscribe.
        SubscriptionManager.add(this.toString(), subscription);

        Subscription subscription2 = AppManager.getInstance().getChatModel().errorEvents.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer res) {
                // The event value is ignored, so every error event shows the same short toast.
                Toast.makeText(GroupSetActivity.this, R.string.QX_ops_error, Toast.LENGTH_SHORT).show();
            }
        });
        SubscriptionManager.add(this.toString(), subscription2);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SubscriptionManager.unsubscribe(this.toString());
    }

    private void initViews() {
        RecyclerView recyclerView = findViewById(R.id.rv_us_group_member);
        if (recyclerView != null) {
            // Lays the member grid out five entries per row.
            GridLayoutManager glm = new GridLayoutManager(this, 5);
            recyclerView.setLayoutManager(glm);
            recyclerView.addItemDecoration(new SpacingItemDecoration(this,
                    (int)this.getResources().getDimension(R.dimen.us_grid_spacing), (int)this.getResources().getDimension(R.dimen.us_grid_padding),
                    getResources().getColor(R.color.bg_gray_light)));
            // Starts from the member list as it is at creation; later changes reach the adapter
            // through setMembers in refreshViews.
            memberAdapter = new GroupMemberAdapter(this, group.getGroupMemberInfoList(), group);
            memberAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Entries of type -1 open the add-member screen and entries of type -2 open
                    // the delete-member screen, each given this group's id; taps on any other
                    // entry do nothing.
                    if (memberAdapter.getMember(position).getType() == -1) {
                        Intent intent = new Intent(GroupSetActivity.this, GroupAddMemberActivity.class);
                        intent.putExtra("INTENT_KEY_GROUP_ID", group.getId());
                        startActivity(intent);
                    } else if (memberAdapter.getMember(position).getType() == -2) {
                        Intent intent = new Intent(GroupSetActivity.this, GroupDeleteMemberActivity.class);
                        intent.putExtra("INTENT_KEY_GROUP_ID", group.getId());
                        startActivity(intent);
                    }
                }
            });
            recyclerView.setAdapter(memberAdapter);
        }

        // The role comes from comparing the group's creator with the signed-in user's id. Example:
        // the creator of a type 1 group gets the dissolve button, no exit button, no announcement
        // row and a clickable name row; a plain member of a type 2 group gets neither button and
        // no name row.
        if (group.getCreator().equals(AppManager.getInstance().getUserModel().getUser().getId())) {
            //群创建者
            if (group.getType() == -1 || group.getType() == 2) {
                dissolveButton.setVisibility(View.GONE);
            } else {
                if (group.getType() == 1) {
                    announcementView.setVisibility(View.GONE);
                }
                dissolveButton.setVisibility(View.VISIBLE);
            }
            exitButton.setVisibility(View.GONE);
            if (group.getType() == 2) {
                groupNameLayout.setVisibility(View.GONE);
            } else {
                groupNameLayout.setVisibility(View.VISIBLE);
                groupNameLayout.setClickable(true);
            }
            editIcon.setVisibility(View.VISIBLE);
        } else {
            //普通成员
            if (group.getType() == -1 || group.getType() == 2) {
                exitButton.setVisibility(View.GONE);
            } else {
                exitButton.setVisibility(View.VISIBLE);
            }
            dissolveButton.setVisibility(View.GONE);
            if (group.getType() == 2) {
                groupNameLayout.setVisibility(View.GONE);
            } else {
                groupNameLayout.setVisibility(View.VISIBLE);
                groupNameLayout.setClickable(false);
            }
            editIcon.setVisibility(View.GONE);
        }
    }

    private void refreshViews() {
        // Re-fetched instead of reusing the field, so changes made elsewhere to the name or
        // members show here; a group that can no longer be found sends the user back to
        // MainActivity.
        group = AppManager.getInstance().getChatModel().getGroup(groupId);
        if (group == null) {
            returnToMain();
            return;
        }
        nameView.setText(group.getName());
        // With no members left, both the dissolve and exit buttons are hidden, whatever initViews
        // chose.
        if (group.getGroupMemberInfoList().size() == 0) {
            dissolveButton.setVisibility(View.GONE);
            exitButton.setVisibility(View.GONE);
        }
        // The adapter gets the current list and is told the whole data set changed, so every cell
        // is rebound.
        memberAdapter.setMembers(group.getGroupMemberInfoList());
        memberAdapter.notifyDataSetChanged();
    }

    public void onClickLlGroupName(View v) {
        Intent intent = new Intent(GroupSetActivity.this, ModifyGroupNameActivity.class);
        intent.putExtra("INTENT_KEY_GROUP_ID", groupId);
        // Passes the name from the latest refresh, so the edit screen starts from it.
        intent.putExtra("INTENT_KEY_GROUP_NAME", group.getName());
        startActivity(intent);
    }

    public void onClickBtnDissolveGroup(View v) {
        new CommonDialog.AlertDialogBuilder(this)
                .setTitle(R.string.QX_waring)
                .setMessage(R.string.QX_DissolveGroupPrompt)
                .setPositiveButton(R.string.Dissolve, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The confirm dialog is closed before dissolveGroup starts the request and
                        // shows its loading dialog.
                        dissolveGroup(group.getId());
                    }
                })
                .setNegativeButton(R.string.QX_Cancel1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    public void onClickBtnExitGroup(View v) {
        new CommonDialog.AlertDialogBuilder(this)
                .setTitle(R.string.QX_waring)
                .setMessage(R.string.QX_QuitGroupPrompt)
                .setNegativeButton(R.string.QX_Cancel1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.Exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        exitGroup(group.getId());
                    }
                }).show();
    }

    public void onClickIvDeleteChatMsg(View v) {
        new CommonDialog.AlertDialogBuilder(this)
                .setTitle(R.string.QX_waring)
                .setMessage(R.string.QX_DeleteConversationPrompt)
                .setNegativeButton(R.string.QX_Cancel1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.QX_Delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cleared directly through the chat model, with no request, loading dialog
                        // or result check.
                        AppManager.getInstance().getChatModel().clearMessages(groupId);
                    }
                }).show();
    }

    private void dissolveGroup(String g) {
        TokenRequest getRequest = new TokenRequest();
        // The step covers both phases: while the request is Getting it shows the loading dialog,
        // and once the request is done it dismisses that dialog and acts on the result code.
        getRequest.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (getRequest.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(GroupSetActivity.this, loadingDialog);
                } else if (getRequest.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);

                    // Only 10000 counts as success. CLEAR_TOP together with SINGLE_TOP brings an
                    // existing MainActivity to the front and removes the activities above it,
                    // instead of starting a new instance.
                    if (getRequest.resultCode == 10000) {
                        Intent intent = new Intent(GroupSetActivity.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    } else {
                        // On failure this screen stays open and the error code is shown in a
                        // dialog.
                        ErrorDialogHelper.showErrorCode(GroupSetActivity.this, R.string.QX_waring, getRequest.resultCode);
                    }
                }
            }
        });

        AppManager.getInstance().getChatModel().dissolveGroup(getRequest, g);
    }

    private void exitGroup(String g) {
        TokenRequest getRequest = new TokenRequest();
        getRequest.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (getRequest.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.showLoading(GroupSetActivity.this, loadingDialog);
                } else if (getRequest.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);

                    // On success this uses returnToMain, which does the same navigation as the
                    // dissolve branch.
                    if (getRequest.resultCode == 10000) {
                        returnToMain();
                    } else {
                        ErrorDialogHelper.showErrorCode(GroupSetActivity.this, R.string.QX_waring, getRequest.resultCode);
                    }
                }
            }
        });

        AppManager.getInstance().getChatModel().exitGroup(getRequest, g);
    }

    /**
     * Does not call finish itself; this screen leaves the stack only when CLEAR_TOP removes it
     * from above an existing MainActivity.
     */
    private void returnToMain() {
        Intent intent = new Intent(GroupSetActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

}
