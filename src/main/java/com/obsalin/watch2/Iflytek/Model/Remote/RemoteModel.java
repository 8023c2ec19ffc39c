package com.obsalin.watch2.Iflytek.Model.Remote;

/**
 * The Remote area's model; AppManager creates it and releases it at logout.
 */
public class RemoteModel {
    /**
     * Fired when the remote operation state of a watch changes.
     */
    public rx.subjects.PublishSubject<Integer> remoteStatusSubject = rx.subjects.PublishSubject.create();
    /**
     * Fired when a watch's remote recordings change.
     */
    public rx.subjects.PublishSubject<Integer> remoteRecordSubject = rx.subjects.PublishSubject.create();
    /**
     * Fired when a watch's remote camera shots change.
     */
    public rx.subjects.PublishSubject<Integer> remoteShootSubject = rx.subjects.PublishSubject.create();

    public void release() {
    }
}
