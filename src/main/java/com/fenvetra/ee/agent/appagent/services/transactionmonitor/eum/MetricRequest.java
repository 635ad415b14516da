/*
 * A plain InterceptorBinding with its own type; the package-private constructor lets only code in
 * this package, such as MetricAggregator.build, create one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

/**
 * A binding of an end user monitoring interceptor that a {@link MetricAggregator} built.
 */
public class MetricRequest extends InterceptorBinding {

    MetricRequest(ClassMatcher2 matcher, Class<?> interceptorClass) {
        super(matcher, interceptorClass);
    }
}
