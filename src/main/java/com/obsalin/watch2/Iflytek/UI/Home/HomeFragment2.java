package com.obsalin.watch2.Iflytek.UI.Home;

import com.obsalin.watch2.Iflytek.Model.WatchSkin.FunctionInfo;

import java.util.List;

/**
 * 我的页签 (MainActivity tab 3): the same grid as HomeFragment, showing MainActivity's mine
 * functions (the message-notification entry, then every function past the home tab's three).
 */
public class HomeFragment2 extends HomeFragment {

    @Override
    protected List<FunctionInfo> loadFunctions(MainActivity mainActivity) {
        return mainActivity.getMineFunctions();
    }

    @Override
    protected void updateTabBadge(MainActivity mainActivity) {
        mainActivity.updateMineTabBadge();
    }
}
