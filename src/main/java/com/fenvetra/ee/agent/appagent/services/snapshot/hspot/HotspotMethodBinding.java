/*
 * Binds the hotspot interceptor class to the named methods of one class through a method matcher,
 * and attaches the listener to the binding.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;

import java.util.Set;

/**
 * Binds the hotspot interceptor to the registered methods of one class; the listener hears of each method
 * instrumented.
 */
class HotspotMethodBinding extends InterceptorBinding {
  HotspotMethodBinding(String className, Set<String> methodNames, boolean exit, RegisterMethodListener listener) {
    // The set is copied to an array for the matcher, in the set's iteration order.
    super(new MethodMatcher2(className, methodNames.toArray(new String[methodNames.size()])), HotspotInterceptor.class);
    attach(listener);
  }
}
