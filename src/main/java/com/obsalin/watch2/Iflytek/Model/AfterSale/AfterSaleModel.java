package com.obsalin.watch2.Iflytek.Model.AfterSale;

/**
 * The AfterSale area's model; AppManager creates it and releases it at logout.
 */
public class AfterSaleModel {
    public void release() {
    }
}
