/*
 * Chooses whether a metric rolls up across a cluster per node or as one combined value.
 */
package com.fenvetra.ee.controller.api.constants;

public enum MetricClusterRollupType {
    INDIVIDUAL, COLLECTIVE;
}
