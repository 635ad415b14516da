/*
 * Request wrapper that reports the simple name of the target's class as the page name, e.g.
 * a.b.Checkout gives Checkout.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

public class SimpleNameHttpRequestData extends HttpRequestData {
   @Override
   public SimpleNameHttpRequestData initialize(Object request, Object target, String operationName) {
      super.initialize(request, target, operationName);
      return this;
   }

   /**
    * Needs a bound target, since targetType is set only by initialize().
    */
   @Override
   public String getPageName() {
      return this.targetType.getSimpleName();
   }
}
