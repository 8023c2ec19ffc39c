package com.obsalin.watch2.Iflytek.Model.Study;

import com.alibaba.fastjson.JSONObject;

/**
 * 词语掌握情况: how well the child knows the words of one textbook (an entry of
 * Speech/getgraspingstate). Only the book is read yet; the rest is kept as the server sent it.
 */
public class WordGraspingStateInfo {
    /**
     * The textbook, as getstudybybook's "book".
     */
    private final int book;
    private final JSONObject data;

    /**
     * Key "book".
     */
    public WordGraspingStateInfo(JSONObject json) {
        book = json.getIntValue("book");
        data = (JSONObject) json.clone();
    }

    public WordGraspingStateInfo(WordGraspingStateInfo other) {
        book = other.book;
        data = (JSONObject) other.data.clone();
    }

    public int getBook() {
        return book;
    }
}
