package com.obsalin.watch2.Iflytek.UI.Map;

import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

/**
 * PLACEHOLDER of the settings branch so that AppSetActivity resolves; the offline map screen
 * (OfflineMapCityAdapter, OfflineMapDownloader) is not written yet.
 */
public class OffLineMapActivity extends BaseActivity {
}
