/*
 * Groups a request segment's data, its errors and a name, and keeps a private count that increment
 * raises by one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;

import java.util.Collection;

public class ErrorSegment
{
    /**
     * Package-private fields set by the constructor; the collection reference is stored as given,
     * not copied.
     */
    RequestSegmentData segmentData;
    Collection<ErrorInfo> errors;
    String name;
    private int count = 0;
    
    public ErrorSegment( final RequestSegmentData segmentData, final Collection<ErrorInfo> errors, final String name)
    {
        this.segmentData = segmentData;
        this.errors = errors;
        this.name = name;
    }
    
    public void increment()
    {
        count++;
    }
    
}
