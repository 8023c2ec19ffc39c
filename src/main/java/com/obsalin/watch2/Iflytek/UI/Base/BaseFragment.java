package com.obsalin.watch2.Iflytek.UI.Base;

import android.support.v4.app.Fragment;

/**
 * 所有页签fragment的父类
 */
public class BaseFragment extends Fragment {
}
