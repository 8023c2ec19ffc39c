package com.obsalin.watch2.Iflytek.UI.Shared;

import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;

/**
 * PLACEHOLDER of the settings branch so that AppSetActivity resolves; the real single/multi
 * select screen is written on its own branch and replaces this file at merge.
 */
public class SelectActivity extends BaseActivity {
}
