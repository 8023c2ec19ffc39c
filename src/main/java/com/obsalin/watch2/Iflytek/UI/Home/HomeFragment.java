package com.obsalin.watch2.Iflytek.UI.Home;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obsalin.watch2.Iflytek.Common.Helper.SubscriptionManager;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.WatchSkin.FunctionInfo;
import com.obsalin.watch2.Iflytek.R;
import com.obsalin.watch2.Iflytek.UI.Base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

/**
 * 首页页签 (MainActivity tab 0): the home functions of MainActivity as a grid of tiles. A tap runs
 * the action MainActivity.bindFunctionListener attached. The list is rebuilt when the watch, the
 * watch list or a skin config changes, and on every resume.
 */
public class HomeFragment extends BaseFragment {

    /**
     * Tiles per grid row.
     */
    private static final int SPAN_COUNT = 3;

    /**
     * Kept by the adapter by reference; refreshFunctions refills it in place.
     */
    private List<FunctionInfo> functions = new ArrayList<FunctionInfo>();
    private FunctionAdapter adapter;
    private float scrollOffset;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        RecyclerView recyclerView = view.findViewById(R.id.rv_functions);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), SPAN_COUNT));
        adapter = new FunctionAdapter(functions);
        recyclerView.setAdapter(adapter);

        if (getActivity() instanceof MainActivity) {
            final MainActivity mainActivity = (MainActivity) getActivity();
            // The top bar lies over the pager, so the grid starts below it and fades the bar in
            // as it scrolls under it.
            recyclerView.setPadding(0, (int) mainActivity.getTopBarHeight(), 0, 0);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    scrollOffset += dy;
                    mainActivity.updateTopBarAlpha(scrollOffset);
                }
            });
        }

        // Each of these can change which functions the current watch's skin offers.
        Action1<Integer> refresh = new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                refreshFunctions();
            }
        };
        Subscription watchSub = AppManager.getInstance().getWatchManagerModel()
                .getCurrentWatchIdChangedSubject().subscribe(refresh);
        SubscriptionManager.add(this.toString(), watchSub);
        Subscription watchListSub = AppManager.getInstance().getWatchManagerModel()
                .getWatchListChangedSubject().subscribe(refresh);
        SubscriptionManager.add(this.toString(), watchListSub);
        Subscription productConfigSub = AppManager.getInstance().getWatchSkinModel()
                .getProductConfigSubject().subscribe(refresh);
        SubscriptionManager.add(this.toString(), productConfigSub);
        Subscription watchConfigSub = AppManager.getInstance().getWatchSkinModel()
                .getWatchConfigSubject().subscribe(refresh);
        SubscriptionManager.add(this.toString(), watchConfigSub);

        refreshFunctions();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshFunctions();
    }

    @Override
    public void onDestroyView() {
        // Same key as every add in onCreateView.
        SubscriptionManager.remove(this.toString());

        super.onDestroyView();
    }

    /**
     * Rebuilds the tiles from MainActivity and updates this tab's badge. Outside MainActivity
     * there are no functions and the grid stays empty.
     */
    public void refreshFunctions() {
        if (adapter == null || !(getActivity() instanceof MainActivity)) {
            return;
        }

        MainActivity mainActivity = (MainActivity) getActivity();
        functions.clear();
        for (FunctionInfo info : loadFunctions(mainActivity)) {
            // bindFunctionListener gives null for a key it does not know; such a tile is left out.
            FunctionInfo bound = mainActivity.bindFunctionListener(info);
            if (bound != null) {
                functions.add(bound);
            }
        }
        adapter.notifyDataSetChanged();
        updateTabBadge(mainActivity);
    }

    /**
     * The layout of this tab: one holding the grid R.id.rv_functions.
     */
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }

    /**
     * The functions this tab shows.
     */
    protected List<FunctionInfo> loadFunctions(MainActivity mainActivity) {
        return mainActivity.getHomeFunctions();
    }

    protected void updateTabBadge(MainActivity mainActivity) {
        mainActivity.updateHomeTabBadge();
    }
}
