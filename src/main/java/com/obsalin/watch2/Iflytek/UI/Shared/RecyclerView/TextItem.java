package com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView;

/**
 * One row of text in a simple list.
 */
public class TextItem {
    private CharSequence text;

    public CharSequence getText() {
        return text;
    }

    public void setText(CharSequence text) {
        this.text = text;
    }
}
