/*
 * Exposes one MetricBatch through getMetadata, and implementers decide its source.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.util.spi.MetricBatch;

public interface MetricBatchProvider {

    MetricBatch getMetadata();
}
