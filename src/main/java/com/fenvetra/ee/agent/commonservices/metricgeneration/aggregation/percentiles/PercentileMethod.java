/*
 * Two constants, one for each estimation algorithm: the P-square and the quantile digest.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.percentiles;

/**
 * How percentiles of response times are estimated.
 */
public enum PercentileMethod {
    METHOD_1_EXTENDED_PSQUARE_ALGORITHM,
    METHOD_2_QUANTILE_DIGEST_ALGORITHM
}
