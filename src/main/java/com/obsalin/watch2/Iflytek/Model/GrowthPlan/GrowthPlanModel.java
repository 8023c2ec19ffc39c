package com.obsalin.watch2.Iflytek.Model.GrowthPlan;

/**
 * The GrowthPlan area's model, created by AppManager.
 */
public class GrowthPlanModel {
}
