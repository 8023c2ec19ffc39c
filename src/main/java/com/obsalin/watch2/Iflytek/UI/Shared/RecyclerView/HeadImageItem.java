package com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView;

/**
 * A list entry with a title, a content and an image. The content is the item's text, so a list
 * that shows getText() shows the content (a phone number in MainActivity's call options).
 */
public class HeadImageItem extends TextItem {
    private String title;
    private int imageResId;

    public void setTitle(String title) {
        this.title = title;
    }

    public CharSequence getContent() {
        return getText();
    }

    public void setContent(String content) {
        setText(content);
    }

    public int getImageResId() {
        return imageResId;
    }

    public void setImageResId(int imageResId) {
        this.imageResId = imageResId;
    }
}
