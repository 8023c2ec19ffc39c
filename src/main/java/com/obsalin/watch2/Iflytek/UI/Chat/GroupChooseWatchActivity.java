/*
 * Lists the bound watches from the watch manager model, built once in onCreate; the click handling
 * lives in WatchListAdapter, which gets this activity as its context.
 */
package com.obsalin.watch2.Iflytek.UI.Chat;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

/**
 * 发起群聊: the bound watches; tapping one (WatchListAdapter) opens GroupAddMemberActivity to make
 * a new group with that watch.
 */
public class GroupChooseWatchActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_choose_watch);
        setTitleRes(R.string.chat_choose_watch_title);

        RecyclerView recyclerView = findViewById(R.id.rv_group_choose_watch);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new WatchListAdapter(this,
                AppManager.getInstance().getWatchManagerModel().getWatchList()));
    }
}
