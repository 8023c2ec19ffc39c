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
}
