package com.obsalin.watch2.Iflytek.Model.Remote;

/**
 * The Remote area's model; AppManager creates it and releases it at logout.
 */
public class RemoteModel {
    public void release() {
    }
}
