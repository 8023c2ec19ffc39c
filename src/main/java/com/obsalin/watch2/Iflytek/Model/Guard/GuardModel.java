package com.obsalin.watch2.Iflytek.Model.Guard;

/**
 * The Guard area's model, created by AppManager.
 */
public class GuardModel {
    /**
     * 守护状态: the school-run guard's state through the day.
     */
    public enum GuardState {
        GuardState_Close,
        GuardState_Ready,
        GuardState_ReadyForTodayGuard,
        GuardState_StartForGotoSchool,
        GuardState_GuardingForGotoSchool,
        GuardState_EndForGotoSchool,
        GuardState_StartForAfterSchool,
        GuardState_GuardingForAfterSchool,
        GuardState_EndForAfterSchool
    }

    /**
     * Fired when the guard info held here is outdated (a push says the settings changed):
     * screens request it again.
     */
    private final rx.subjects.PublishSubject<Integer> guardInfoOutdated = rx.subjects.PublishSubject.create();
    /**
     * Fired when new guard records wait on the server: screens request the list again.
     */
    private final rx.subjects.PublishSubject<Integer> guardRecordChanged = rx.subjects.PublishSubject.create();

    public rx.subjects.PublishSubject<Integer> getConfigChangedSubject() {
        return guardInfoOutdated;
    }

    public rx.subjects.PublishSubject<Integer> getRecordUpdateSubject() {
        return guardRecordChanged;
    }
}
