package com.obsalin.watch2.Iflytek.Model.Guard;

/**
 * The Guard area's model, created by AppManager.
 */
public class GuardModel {
}
