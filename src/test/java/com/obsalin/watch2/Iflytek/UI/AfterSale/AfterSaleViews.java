/*
 * Helpers the after-sale screen tests share for walking view trees. texts, dialogTexts and
 * withText skip any view that is not VISIBLE, together with its whole subtree, while first matches
 * by class whatever the visibility. Every search is depth-first over children in index order and
 * returns the first match. tapInDialog combines showingDialog with withText and fails with the
 * dialog's visible texts when nothing matches, so a failing test shows what the dialog did offer.
 */
package com.obsalin.watch2.Iflytek.UI.AfterSale;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** Lays views out at phone size, reads the texts they show and finds what to tap. */
final class AfterSaleViews {
    private AfterSaleViews() {
    }

    static View laidOut(View root) {
        // The exact 1080 by 1920 pass lets a RecyclerView create its rows, so
        // findViewHolderForAdapterPosition can return them. The same view is returned so the call
        // can be chained.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return root;
    }

    /** The dialog shown last, or null when none is showing. */
    static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    static List<String> dialogTexts() {
        Dialog dialog = showingDialog();
        // Gives an empty list instead of failing when no dialog shows, so callers can poll it
        // inside idleUntil.
        return dialog == null ? new ArrayList<String>() : texts(dialog.getWindow().getDecorView());
    }

    /** Taps the visible view showing exactly this text in the dialog shown last. */
    static void tapInDialog(String text) {
        View view = withText(showingDialog().getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" in " + dialogTexts());
        }
        view.performClick();
    }

    static View withText(View view, String text) {
        // A hidden parent hides its matching children as well, because the search stops here
        // before visiting them.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The match uses equals on the full displayed text, so a partial string or a different
        // letter case finds nothing.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static <T extends View> T first(View view, Class<T> type) {
        // isInstance lets a subclass match, so asking for Button returns the first Button or
        // Button subclass in tree order.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = first(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Texts are added in pre-order, so a TextView's own text comes before anything in its
        // children, and an empty TextView still adds an empty string.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
