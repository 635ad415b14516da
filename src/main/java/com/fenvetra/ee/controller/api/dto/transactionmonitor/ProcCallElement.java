/*
 * A call element that also carries an array of per-transaction call rows; the class offers only a
 * setter for it, and stores the array as passed.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public class ProcCallElement extends CallElement {
    private ProcCallElementBTData[] procCallElementBTDataArr;

    public void setProcCallElementBTDataArr(ProcCallElementBTData[] procCallElementBTDataArr) {
        this.procCallElementBTDataArr = procCallElementBTDataArr;
    }

}
