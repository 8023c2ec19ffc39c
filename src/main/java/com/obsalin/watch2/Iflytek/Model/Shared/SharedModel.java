package com.obsalin.watch2.Iflytek.Model.Shared;

/**
 * The Shared area's model, created by AppManager.
 */
public class SharedModel {
}
