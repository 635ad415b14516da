/*
 * One node of an allocation tree: a source location (class, method, file, line), a CallType, an
 * allocation count and size, and child nodes. Only the children can be read back, and getChildren
 * returns the stored array itself.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.constants.CallType;

public class AllocationElement {
    private AllocationElement[] children;
    private CallType type;
    private String klass;
    private String method;
    private String fileName;
    private int lineNumber;
    private long count;
    private long size;
    /**
     * Kept apart from children.length; no setter checks the two, so nothing here stops numChildren
     * 2 from sitting beside a four-slot array.
     */
    private int numChildren;

    public AllocationElement[] getChildren() {
        return children;
    }

    public void setChildren(AllocationElement[] children) {
        this.children = children;
    }

    public void setType(CallType type) {
        this.type = type;
    }

    public void setKlass(String klass) {
        this.klass = klass;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setNumChildren(int numChildren) {
        this.numChildren = numChildren;
    }

}
