package com.obsalin.watch2.Iflytek.UI.Setting;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

/** Finds what a person would tap in the settings screens' dialogs, by its text. */
public final class SettingTestViews {
    private SettingTestViews() {
    }

    public static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static boolean dialogShows(String text) {
        Dialog dialog = showingDialog();
        return dialog != null && find(dialog.getWindow().getDecorView(), text) != null;
    }

    /** Taps the view of the showing dialog whose text is the given one. */
    public static void tap(String text) {
        Dialog dialog = showingDialog();
        if (dialog == null) {
            throw new AssertionError("no dialog is showing");
        }
        View view = find(dialog.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("the dialog shows no \"" + text + "\"");
        }
        // a list item's label: the item around it takes the tap
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
