package com.obsalin.watch2.Iflytek.Model.Msg;

/**
 * The Msg area's model; AppManager creates it and releases it at logout.
 */
public class MsgModel {
    public void release() {
    }
}
