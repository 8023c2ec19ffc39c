/*
 * Lets the user tick bound watches and submits them through the chat model's addMembers with a
 * TokenRequest. Its step shows a loading dialog while the request runs and closes it when done. On
 * a result code other than 10000 it shows an error and the screen stays open. On success the
 * activity finishes; for a new group it first opens the chat of the id returned in the request's
 * "groupid" extra. The candidate list is built once in onCreate from the watch list and the
 * group's current members.
 */
package com.obsalin.watch2.Iflytek.UI.Chat;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupInfo;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupMemberInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.Notice.ErrorDialogHelper;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加群成员: the bound watches not yet in the group, to tick through GroupMemberSelectAdapter.
 * INTENT_KEY_GROUP_ID "0" makes a new group of the user, the watch INTENT_KEY_WATCH_ID and the
 * ticked watches, and opens its chat; otherwise the ticked watches join the group.
 */
public class GroupAddMemberActivity extends BaseActivity {
    private String groupId;
    private String watchId;
    private GroupMemberSelectAdapter adapter;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_add_member);
        setTitleRes(R.string.chat_add_member_title);

        groupId = getIntent().getStringExtra("INTENT_KEY_GROUP_ID");
        watchId = getIntent().getStringExtra("INTENT_KEY_WATCH_ID");

        // Built once; later changes to the group or the watch list do not show until the screen is
        // reopened.
        List<GroupMemberInfo> candidates = candidates();
        adapter = new GroupMemberSelectAdapter();
        adapter.setMembers(candidates);
        RecyclerView recyclerView = findViewById(R.id.rv_group_add_member);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // The empty label shows when every bound watch is already chosen or in the group.
        findViewById(R.id.tv_group_add_member_empty).setVisibility(candidates.isEmpty() ? View.VISIBLE : View.GONE);

        TextView tv = findViewById(R.id.bar_tv_right);
        tv.setText(R.string.Save);
        tv.setVisibility(View.VISIBLE);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<GroupMemberInfo> selected = adapter.getSelectedMembers();
                // Saving with nothing ticked shows a prompt and sends no request.
                if (selected.isEmpty()) {
                    ErrorDialogHelper.showErrorResId(GroupAddMemberActivity.this, R.string.chat_select_member_prompt);
                } else {
                    addMembers(selected);
                }
            }
        });
    }

    /**
     * The bound watches other than the chosen one and the group's members.
     */
    private List<GroupMemberInfo> candidates() {
        List<String> present = new ArrayList<>();
        // The chosen watch is always excluded, since addMembers gets it separately as watchId.
        present.add(watchId);
        GroupInfo group = AppManager.getInstance().getChatModel().getGroup(groupId);
        // For a new group ("0") or a group not loaded, only the chosen watch is excluded.
        if (group != null) {
            for (GroupMemberInfo member : group.getGroupMemberInfoList()) {
                present.add(member.getId());
            }
        }
        List<GroupMemberInfo> candidates = new ArrayList<>();
        for (WatchInfo watch : AppManager.getInstance().getWatchManagerModel().getWatchList()) {
            if (present.contains(watch.getId())) {
                continue;
            }
            // Each watch is turned into the JSON a GroupMemberInfo is built from, with type 1 for
            // every candidate.
            JSONObject json = new JSONObject();
            json.put("id", watch.getId());
            json.put("nickname", watch.getName());
            json.put("headimageurl", watch.getHeadImageUrl());
            json.put("phone", watch.getWatchPhoneNum());
            json.put("type", 1);
            json.put("product_type", watch.getProductType());
            candidates.add(new GroupMemberInfo(json));
        }
        return candidates;
    }

    private void addMembers(List<GroupMemberInfo> members) {
        final TokenRequest request = new TokenRequest();
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    // The same dialog is passed back in, so repeated Getting steps reuse it.
                    loadingDialog = LoadingDialogHelper.showLoading(GroupAddMemberActivity.this, loadingDialog);
                } else if (request.isDone()) {
                    LoadingDialogHelper.dismissLoading(loadingDialog);
                    // Any result code other than 10000 shows the error and keeps the screen open
                    // so the user can retry.
                    if (request.resultCode != 10000) {
                        ErrorDialogHelper.showErrorCode(GroupAddMemberActivity.this, R.string.QX_waring, request.resultCode);
                        return;
                    }
                    // Only the new-group case opens the chat, using the id the server returned.
                    if ("0".equals(groupId)) {
                        Intent intent = new Intent(GroupAddMemberActivity.this, ChatActivity.class);
                        intent.putExtra("INTENT_KEY_GROUP_ID", (String) request.extras.get("groupid"));
                        startActivity(intent);
                    }
                    // Reached after every successful request, new group or not.
                    finish();
                }
            }
        });
        AppManager.getInstance().getChatModel().addMembers(request, groupId, watchId, members);
    }
}
