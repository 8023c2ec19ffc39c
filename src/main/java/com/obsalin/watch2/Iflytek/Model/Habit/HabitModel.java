package com.obsalin.watch2.Iflytek.Model.Habit;

/**
 * The Habit area's model, created by AppManager.
 */
public class HabitModel {
}
