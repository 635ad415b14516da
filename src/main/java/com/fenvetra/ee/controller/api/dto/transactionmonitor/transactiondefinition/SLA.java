/*
 * Wraps one RequestThreshold for average response time. It is null on a new instance, since no
 * setter exists.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

public class SLA {
    private RequestThreshold averageResponseTimeThreshold;

    public RequestThreshold getAverageResponseTimeThreshold() {
        return averageResponseTimeThreshold;
    }

}
