/*
 * Holds one row of per-transaction call figures: an ID, a snapshot GUID, a call count and a total
 * time. Every field has a setter and none a getter, so values only go in here.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public class ProcCallElementBTData {
    private long btID;
    private String btSnapGUID;
    private int count;
    private long totalTime;

    public void setBtID(long btID) {
        this.btID = btID;
    }

    public void setBtSnapGUID(String btSnapGUID) {
        this.btSnapGUID = btSnapGUID;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }
}
