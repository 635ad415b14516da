/*
 * Abstract base for request wrappers whose request object offers no servlet-style access. It
 * overrides the accessor-backed getters of HttpRequestData with fixed answers (null, empty string,
 * 0, -1 or empty collections), so subclasses override only what their request can supply. Target,
 * servlet name, operation name and request still come from the base class. The query string is
 * taken from getRequestUri(), so a subclass that supplies a URI supplies the query string too.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

public abstract class DefaultHttpRequestData extends HttpRequestData {
   public DefaultHttpRequestData() {
   }

   /**
    * Lets subclasses choose the accessor used by the inherited target and servlet-name lookups.
    */
   public DefaultHttpRequestData(RequestAccessor accessor) {
      super(accessor);
   }

   @Override
   public String getTargetName() {
      return super.getTargetName();
   }

   @Override
   public String getServletName() {
      return super.getServletName();
   }

   @Override
   public Object getRequest() {
      return super.getRequest();
   }

   @Override
   public String getPageName() {
      return "";
   }

   @Override
   public String getServletType() {
      return null;
   }

   @Override
   public String getRequestUri() {
      return null;
   }

   /**
    * Delegates to getRequestUri(), so overriding that method changes both results; this is also
    * the text that the inherited parseParameters() reads.
    */
   @Override
   public String getQueryString() {
      return this.getRequestUri();
   }

   @Override
   public String getRemoteAddress() {
      return null;
   }

   @Override
   public String getLocalAddress() {
      return null;
   }

   @Override
   public String getSessionId() {
      return null;
   }

   @Override
   public int getRemotePort() {
      // Returns -1 here, while getLocalPort() returns 0 for the same missing information.
      return -1;
   }

   @Override
   public int getStatusCode() {
      return 0;
   }

   @Override
   public String[] getParameterValues(String name) {
      return new String[0];
   }

   @Override
   public String getHttpMethod() {
      return null;
   }

   @Override
   public String getContentType() {
      return null;
   }

   @Override
   public int getContentLength() {
      return 0;
   }

   @Override
   public String getReferer() {
      return null;
   }

   @Override
   public int getLocalPort() {
      return 0;
   }

   @Override
   public String getScheme() {
      return null;
   }

   @Override
   public String getServerName() {
      return null;
   }

   @Override
   public String getCharacterEncoding() {
      return null;
   }

   @Override
   public List<HttpRequestParam> getCookies() {
      return Collections.EMPTY_LIST;
   }

   @Override
   public String getCookieValue(String name) {
      return null;
   }

   @Override
   public String getOperationName() {
      return super.getOperationName();
   }

   @Override
   public Object getTarget() {
      return super.getTarget();
   }

   @Override
   public String getTargetClassName() {
      return super.getTargetClassName();
   }

   @Override
   public Class getTargetType() {
      return super.getTargetType();
   }

   @Override
   public String getHeaderValue(String name) {
      return null;
   }

   @Override
   public List<String> getHeaderNames() {
      return Collections.emptyList();
   }

   @Override
   public String getRequestProperty(String name) {
      return null;
   }

   @Override
   public String getAttribute(String name) {
      return null;
   }

   @Override
   public String getParameter(String name) {
      return null;
   }

   /**
    * Returns null rather than an empty enumeration, so callers must check before iterating.
    */
   @Override
   public Enumeration<String> getAttributeNames() {
      return null;
   }

   @Override
   public Set<String> getParameterNames() {
      return Collections.emptySet();
   }

   /**
    * Does nothing: attributes are not stored for these requests.
    */
   @Override
   public void setAttribute(String name, Object value) {
   }
}
