/*
 * Measures and lays out a view tree at a fixed 1080 by 1920 size, so a RecyclerView creates its
 * rows. It then walks the tree depth-first and gathers, in order, the text of each visible
 * TextView. Some callers use it only for the layout.
 */
package com.obsalin.watch2.Iflytek.UI.Chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Lays a list out at phone size and reads the texts it shows. */
final class ChatTestViews {
    private ChatTestViews() {
    }

    static List<String> visibleTexts(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view cuts off its whole subtree, so text inside a GONE or INVISIBLE parent is
        // never collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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
