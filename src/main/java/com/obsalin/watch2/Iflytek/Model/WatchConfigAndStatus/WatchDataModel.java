package com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus;

/**
 * Data the watch itself changed ("watch_data_changed" pushes): tells the screens of the current
 * watch to read it again.
 */
public class WatchDataModel {
    /**
     * Fired when the current watch reports changed data of type 3.
     */
    private rx.subjects.PublishSubject<Integer> dataChangedSubject = rx.subjects.PublishSubject.create();

    public rx.subjects.PublishSubject<Integer> getDataChangedSubject() {
        return dataChangedSubject;
    }
}
