/*
 * Wraps one intercepted request and its target for the transaction monitor. It answers request
 * questions through a RequestAccessor and caches each answer in a field until reset().
 * initialize() binds the request, target and operation name, and picks a servlet accessor when the
 * request is an IHttpServletRequest; reset() clears the cached values so the instance can be
 * initialized again. For servlet type NAMES[2], when the request is not authenticated and the
 * agent context does not ask for container parameters, parameters come from parsing the query
 * string locally through tokenize() and decodeEntities() instead of from the accessor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.appagent.services.bciengine.templates.IHttpServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ResettableObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetworkRequestInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetworkRequestSource;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.reflect.ClassUtil;
import com.fenvetra.ee.util.string.StringUtil;
import com.fenvetra.ee.util.string.StringSplitter;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpRequestData extends ResettableObject implements NetworkRequestSource {
   private static final Logger logger;
   /**
    * Shared empty set returned when nothing could be parsed; getParameterNames() compares by
    * identity against it, so such a result is computed again on the next call instead of being
    * kept.
    */
   private static final Set<String> EMPTY_PARAMETERS;
   /**
    * Pairs of search text and replacement applied in array order by decodeEntities(); the first
    * pair replaces matches with a space, all later pairs remove them.
    */
   private static String[][] REPLACEMENTS;
   public static final String LABEL_FIRST;
   private String remoteAddress;
   private String remoteUser;
   protected String requestUri;
   protected String servletName;
   public static final String LABEL_FIFTH;
   private String localAddress;
   private String queryString;
   private String serverName;
   private String scheme;
   private boolean authenticated;
   private String httpMethod;
   private Set<String> parameterNames;
   private String sessionId;
   private int remotePort;
   private boolean committed = false;
   private boolean deferred;
   protected Object target;
   private String referer;
   private String pageName;
   private List<HttpRequestParam> cookies;
   /**
    * Text constants built by decryptString(). NAMES[2] is the servlet type that enables local
    * query parsing, NAMES[0] is an entity that ends a token in tokenize(), and NAMES[4] to
    * NAMES[7] are the keys of ESCAPE_CHARS.
    */
   private static final String[] NAMES;
   private String characterEncoding;
   private int statusCode = 0;
   private String contentType;
   /**
    * Result of parseParameters(): each key maps to all its values in order of appearance. It stays
    * null until parsed, and also when the query string is null.
    */
   private Map<String, String[]> parsedParams;
   public boolean complete;
   private int localPort;
   /**
    * Entity names mapped to the single character that tokenize() puts in their place.
    */
   private static final Map<String, Character> ESCAPE_CHARS;
   public static final String LABEL_THIRD;
   /**
    * Created per request in initialize(); isAuthenticated() asks it, so that method needs
    * initialize() to have run first.
    */
   private ReflectiveLookup filter;
   protected String operationName;
   protected Class targetType;
   /**
    * Source of every lazily fetched value. initialize() replaces it for servlet requests and
    * reset() leaves it as it is, so a reused instance keeps the last accessor chosen.
    */
   protected RequestAccessor accessor;
   protected Object request;
   /**
    * Read once at construction and replaceable through setConfig(); only getParameterNames() reads
    * it, while getParameterMap() and getParameterValues() fetch the context anew on each call.
    */
   private AgentContext config = TransactionMonitorService.getAgentContext();
   public boolean enabled;
   protected String servletType;
   private int contentLength;
   public static final String LABEL_SECOND;
   public static final String LABEL_FOURTH;

   /**
    * Keys come from NAMES, so this must run only after NAMES is assigned in the static block.
    */
   private static Map<String, Character> buildEscapeMap() {
      HashMap escapes = new HashMap();
      escapes.put(NAMES[6], Character.valueOf('<'));
      escapes.put(NAMES[4], Character.valueOf('>'));
      escapes.put(NAMES[7], Character.valueOf('"'));
      escapes.put(NAMES[5], Character.valueOf('\''));
      return escapes;
   }

   /**
    * Uses the shared RequestInfoReader instance as the default accessor.
    */
   public HttpRequestData() {
      this(RequestInfoReader.getInstance());
   }

   protected HttpRequestData(RequestAccessor accessor) {
      this.accessor = accessor;
   }

   /**
    * target must be non-null, because its class is read first. A new ReflectiveLookup wraps the
    * request for isAuthenticated(). The accessor is swapped only for IHttpServletRequest requests;
    * otherwise the existing one stays. Returns this so the call can be chained.
    */
   public HttpRequestData initialize(Object request, Object target, String operationName) {
      this.targetType = target.getClass();
      this.target = target;
      this.request = request;
      this.operationName = operationName;
      this.filter = new ReflectiveLookup(this.request);
      boolean servletRequest = request instanceof IHttpServletRequest;
      if(servletRequest) {
         this.accessor = new ServletRequestAccessor((IHttpServletRequest)this.request, logger);
      }

      if(logger.isDebugEnabled()) {
         logger.debug(String.format(NAMES[15], new Object[]{request, servletRequest?NAMES[16]:NAMES[17]}));
      }

      return this;
   }

   @Override
   public void reset() {
      int counter = AgentFlags.controlCounter;
      this.servletName = null;
      this.pageName = null;
      this.requestUri = null;
      this.queryString = null;
      this.servletType = null;
      this.sessionId = null;
      this.remotePort = 0;
      this.remoteAddress = null;
      this.localAddress = null;
      this.cookies = null;
      this.parameterNames = null;
      this.httpMethod = null;
      this.remoteUser = null;
      this.scheme = null;
      this.serverName = null;
      this.characterEncoding = null;
      this.statusCode = 0;
      this.contentType = null;
      this.contentLength = 0;
      this.referer = null;
      this.localPort = 0;
      this.operationName = null;
      this.targetType = null;
      this.target = null;
      this.request = null;
      this.enabled = false;
      this.complete = false;
      this.parsedParams = null;
      this.authenticated = false;
      this.filter = null;
      this.committed = false;
      this.deferred = false;
      if(counter != 0) {
         AgentFlags.controlFlag = AgentFlags.controlFlag == 0 ? 1 : 0;
      }

   }

   /**
    * Returns an empty string when no target is bound, e.g. after reset().
    */
   public String getTargetName() {
      return this.target != null?this.accessor.getTargetName(this.target):"";
   }

   public boolean isCommitted() {
      return this.committed;
   }

   /**
    * The value 0 means not loaded, so a port the accessor reports as 0 is fetched again on every
    * call; getContentLength() and getRemotePort() work the same way.
    */
   public int getLocalPort() {
      if(this.localPort == 0) {
         this.localPort = this.accessor.getLocalPort(this.request);
      }

      return this.localPort;
   }

   public void setConfig(AgentContext config) {
      this.config = config;
   }

   public int getContentLength() {
      if(this.contentLength == 0) {
         this.contentLength = this.accessor.getContentLength(this.request);
      }

      return this.contentLength;
   }

   /**
    * Fetched once per request; a null from the accessor leaves the field null, so the next call
    * asks again, as in the other lazily cached getters.
    */
   public List<HttpRequestParam> getCookies() {
      if(this.cookies == null) {
         this.cookies = this.accessor.getCookies(this.request);
      }

      return this.cookies;
   }

   public int getRemotePort() {
      if(this.remotePort == 0) {
         this.remotePort = this.accessor.getRemotePort(this.request);
      }

      return this.remotePort;
   }

   public String getContentType() {
      if(this.contentType == null) {
         this.contentType = this.accessor.getContentType(this.request);
      }

      return this.contentType;
   }

   /**
    * Header lookups go to the accessor on every call and are not cached.
    */
   public String getHeaderValue(String name) {
      return this.accessor.getHeaderValue(this.request, name);
   }

   public Enumeration<String> getHeaders(String name) {
      return this.accessor.getHeaders(this.request, name);
   }

   /**
    * Copies the accessor's names into a new list, so callers can modify the result without
    * touching the source.
    */
   public List<String> getHeaderNames() {
      return new ArrayList<String>(this.accessor.getHeaderNames(this.request));
   }

   public String getOperationName() {
      return this.operationName;
   }

   public String getCharacterEncoding() {
      if(this.characterEncoding == null) {
         this.characterEncoding = this.accessor.getCharacterEncoding(this.request);
      }

      return this.characterEncoding;
   }

   /**
    * Despite its name, this returns values from the locally parsed query parameters and only for
    * servlet type NAMES[2]. It returns null for other types, for unknown names, or when there was
    * no query string. The stored array itself is returned.
    */
   public String[] getHeaderValues(String name) {
      if(this.getServletType().equals(NAMES[2])) {
         this.parseParameters();
         if(this.parsedParams != null) {
            return (String[])this.parsedParams.get(name);
         }
      }

      return null;
   }

   @Override
   public String toString() {
      int counter = AgentFlags.controlCounter;
      StringBuilder builder = new StringBuilder();
      builder.append(ClassUtil.getDisplayName(this.getClass()) + NAMES[10]);
      builder.append(NAMES[9]).append(this.getServletType());
      builder.append(NAMES[13]).append(this.getServletName());
      builder.append(NAMES[14]).append(this.getRequestUri());
      builder.append(NAMES[12]).append(this.getTargetClassName());
      builder.append(NAMES[11]).append(this.getOperationName());
      builder.append(NAMES[8]);
      String text = builder.toString();
      if(AgentFlags.controlFlag != 0) {
         AgentFlags.controlCounter = 1 + counter;
      }

      return text;
   }

   public void setAttribute(String name, Object value) {
      this.accessor.setAttribute(this.request, name, value);
   }

   public String getSessionId() {
      if(this.sessionId == null) {
         this.sessionId = this.accessor.getSessionId(this.request);
      }

      return this.sessionId;
   }

   public String getLocalAddress() {
      if(this.localAddress == null) {
         this.localAddress = this.accessor.getLocalAddress(this.request);
      }

      return this.localAddress;
   }

   /**
    * Fetched again whenever the cached value is 0 or negative, so only a positive status is kept;
    * e.g. -1 from the accessor leads to another lookup on the next call.
    */
   public int getStatusCode() {
      if(this.statusCode == 0 || this.statusCode < 0) {
         this.statusCode = this.accessor.getStatusCode(this.request);
      }

      return this.statusCode;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   /**
    * Once true, it stays true until reset() or setAuthenticated(false); while false, the filter is
    * asked on every call.
    */
   public boolean isAuthenticated() {
      if(!this.authenticated) {
         this.authenticated = this.filter.isAvailable();
      }

      return this.authenticated;
   }

   public String getHttpMethod() {
      if(this.httpMethod == null) {
         this.httpMethod = this.accessor.getHttpMethod(this.request);
      }

      return this.httpMethod;
   }

   /**
    * Uses the class captured in initialize(), formatted by ClassUtil; returns an empty string when
    * none is bound.
    */
   public String getTargetClassName() {
      return this.targetType != null?ClassUtil.getClassName(this.targetType):"";
   }

   /**
    * EMPTY_PARAMETERS is treated like null, so an empty parse result is retried. Names come from
    * the locally parsed query string only when the servlet type is NAMES[2], the request is not
    * authenticated and the configuration does not ask for container parameters; in every other
    * case the accessor supplies them.
    */
   public Set<String> getParameterNames() {
      if(this.parameterNames == null || this.parameterNames == EMPTY_PARAMETERS) {
         if(!this.getServletType().equals(NAMES[2]) || this.isAuthenticated() || this.config.useContainerParameters()) {
            this.parameterNames = this.accessor.getParameterNames(this.request);
            if(AgentFlags.controlCounter != 0) {
               this.parameterNames = this.getParameterNamesFromMap();
            }
         } else {
            this.parameterNames = this.getParameterNamesFromMap();
         }
      }

      return this.parameterNames;
   }

   /**
    * Uses the same three-part test as getParameterNames(), but with the context fetched at call
    * time. The local branch returns the internal parsed map itself, or null when there is no query
    * string.
    */
   public Map<String, String[]> getParameterMap() {
      AgentContext context = TransactionMonitorService.getAgentContext();
      if(this.getServletType().equals(NAMES[2]) && !this.isAuthenticated() && !context.useContainerParameters()) {
         return this.getParsedParams();
      }

      return this.accessor.getParameterMap(this.request);
   }

   public String getParameter(String name) {
      return this.accessor.getParameter(this.request, name);
   }

   public String getRequestProperty(String name) {
      return this.accessor.getRequestProperty(this.request, name);
   }

   /**
    * When the URI ends with the NAMES[3] suffix, the page is the text after the last '/', e.g.
    * "/app/view" plus the suffix yields "view" plus the suffix. A URI without '/' is returned
    * whole, since lastIndexOf gives -1. Otherwise the name comes from the accessor using the
    * target and is cached in pageName.
    */
   public String getPageName() {
      String uri = this.getRequestUri();
      if(StringUtil.isNotEmpty(uri) && uri.endsWith(NAMES[3])) {
         return uri.substring(1 + uri.lastIndexOf('/'));
      } else {
         if(this.pageName == null) {
            this.pageName = this.accessor.getPageName(this.target);
         }

         return this.pageName;
      }
   }

   /**
    * Cached after the first lookup; callers compare the result with equals(), which needs a
    * non-null value.
    */
   public String getServletType() {
      if(this.servletType == null) {
         this.servletType = this.accessor.getServletType(this.request);
      }

      return this.servletType;
   }

   public Enumeration<String> getAttributeNames() {
      return this.accessor.getAttributeNames(this.request);
   }

   // Builds the parameter map from the tokenized value, appending repeated keys.
   private synchronized void parseParameters() {
      int counter = AgentFlags.controlCounter;
      if(this.parsedParams == null && this.getServletType().equals(NAMES[2])) {
         HashMap params = null;
         String source = this.getQueryString();
         if(source != null) {
            params = new HashMap();
            String[] tokens = tokenize(source);
            int length = tokens.length;
            int index = 0;
            do {
               if(index >= length) {
                  break;
               }

               String[] pair = StringSplitter.split(tokens[index], "");
               entry: {
                  if(pair.length == 2) {
                     String[] existing = (String[])params.get(pair[0]);
                     String value = this.decodeEntities(pair[1]);
                     if(existing == null) {
                        params.put(pair[0], new String[]{value});
                        if(counter == 0) {
                           break entry;
                        }
                     }

                     String[] merged = new String[existing.length + 1];
                     System.arraycopy(existing, 0, merged, 0, existing.length);
                     merged[merged.length - 1] = value;
                     params.put(pair[0], merged);
                  }
               }

               ++index;
            } while(counter == 0);
         }

         this.parsedParams = params;
      }
   }

   public Map<String, String[]> getParsedParams() {
      if(this.getServletType().equals(NAMES[2])) {
         this.parseParameters();
         return this.parsedParams;
      }

      return null;
   }

   public String getReferer() {
      if(this.referer == null) {
         this.referer = this.accessor.getReferer(this.request);
      }

      return this.referer;
   }

   public void setAuthenticated(boolean authenticated) {
      this.authenticated = authenticated;
   }

   /**
    * Splits the query text at each separator, appending the text before it to the current token.
    * If the next 1 to 4 characters before a delimiter equal NAMES[0], they are removed and end the
    * token. If they are a key of ESCAPE_CHARS, they are replaced by its character and the token
    * continues. Anything else just ends the token. Text after the last separator is appended to
    * the pending token, which is added after the loop.
    */
   private static String[] tokenize(String value) {
      int counter = AgentFlags.controlCounter;
      ArrayList tokens = new ArrayList();
      StringBuilder remaining = new StringBuilder(value);
      StringBuilder current = null;

      int separator;
      while((separator = StringUtil.indexOf(remaining, "")) >= 0) {
         if(current == null) {
            current = new StringBuilder();
         }

         if(separator > 0) {
            current.append(StringUtil.prefix(remaining, separator));
         }

         remaining.delete(0, separator + 1);
         if(remaining.length() == 0 && counter == 0) {
            break;
         }

         int entityEnd = StringUtil.indexOf(remaining, "");
         char escaped = 0;
         entity: {
            // Only 1 to 4 characters count as an entity; a delimiter right at the start, or
            // further away, leaves the text as it is.
            if(entityEnd > 0 && entityEnd <= 4) {
               String entity = StringUtil.prefix(remaining, entityEnd);
               if(entity.equals(NAMES[0])) {
                  remaining.delete(0, entityEnd + 1);
                  if(counter == 0) {
                     break entity;
                  }
               }

               escaped = escapeCharFor(entity);
               if(escaped > 0) {
                  remaining.delete(0, entityEnd + 1);
               }
            }
         }

         if(escaped > 0) {
            current.append(escaped);
            if(counter != 0) {
               tokens.add(current.toString());
               current = null;
            }
         } else {
            tokens.add(current.toString());
            current = null;
         }

         if(counter != 0) {
            break;
         }
      }

      if(remaining.length() > 0) {
         if(current == null) {
            current = new StringBuilder();
         }

         current.append(remaining);
      }

      if(current != null) {
         tokens.add(current.toString());
      }

      return (String[])CollectionUtil.toArray(tokens, new String[tokens.size()]);
   }

   /**
    * Applies every REPLACEMENTS pair in array order, each on the previous result, so an earlier
    * replacement can create or remove matches for a later one.
    */
   private String decodeEntities(String value) {
      int counter = AgentFlags.controlCounter;
      String decoded = value;
      String[][] replacements = REPLACEMENTS;
      int length = replacements.length;
      int index = 0;

      while(index < length) {
         String[] replacement = replacements[index];
         decoded = StringSplitter.replace(decoded, replacement[0], replacement[1]);
         ++index;
         if(counter != 0) {
            break;
         }
      }

      return decoded;
   }

   public void setComplete(boolean complete) {
      this.complete = complete;
   }

   /** Marks the request as one whose match waits until its response is known. */
   public void setDeferred(boolean deferred) {
      this.deferred = deferred;
   }

   /**
    * Returns 0 for unknown names, which tokenize() reads as no escape.
    */
   private static char escapeCharFor(String entity) {
      Character escaped = (Character)ESCAPE_CHARS.get(entity);
      return (char)(escaped != null?escaped.charValue():0);
   }

   public String getAttribute(String name) {
      return this.accessor.getAttribute(this.request, name);
   }

   public void setCommitted(boolean committed) {
      this.committed = committed;
   }

   public String getScheme() {
      if(this.scheme == null) {
         this.scheme = this.accessor.getScheme(this.request);
      }

      return this.scheme;
   }

   public String getRemoteAddress() {
      if(this.remoteAddress == null) {
         this.remoteAddress = this.accessor.getRemoteAddress(this.request);
      }

      return this.remoteAddress;
   }

   public boolean isEnabled() {
      return this.enabled;
   }

   public String getQueryString() {
      if(this.queryString == null) {
         this.queryString = this.accessor.getQueryString(this.request);
      }

      return this.queryString;
   }

   public boolean isComplete() {
      return this.complete;
   }

   public Object getTarget() {
      return this.target;
   }

   public Object getRequest() {
      return this.request;
   }

   public Class getTargetType() {
      return this.targetType;
   }

   /**
    * Passes the servletName field rather than calling getServletName(), so that value is null
    * unless the getter already ran for this request.
    */
   public NetworkRequestInfo createNetworkRequest() {
      String contentType = this.getContentType();
      int contentLength = this.getContentLength();
      String referer = this.getReferer();
      int localPort = this.getLocalPort();
      return new NetworkRequestInfo(NAMES[1], contentType, contentLength, referer, localPort, this.servletName);
   }

   public String getRequestUri() {
      if(this.requestUri == null) {
         this.requestUri = this.accessor.getRequestUri(this.request);
      }

      return this.requestUri;
   }

   /**
    * Copies the parsed keys into a new set. It returns the shared EMPTY_PARAMETERS when the type
    * is not NAMES[2] or nothing was parsed, and getParameterNames() treats that as not yet loaded.
    */
   private Set<String> getParameterNamesFromMap() {
      Set names = EMPTY_PARAMETERS;
      if(this.getServletType().equals(NAMES[2])) {
         this.parseParameters();
         if(this.parsedParams != null) {
            names = new HashSet(this.parsedParams.keySet());
         }
      }

      return names;
   }

   /**
    * Looked up from the target, so it stays null while no target is bound.
    */
   public String getServletName() {
      if(this.target != null && this.servletName == null) {
         this.servletName = this.accessor.getServletName(this.target);
      }

      return this.servletName;
   }

   /**
    * In the local-parsing case the values come from getHeaderValues(). Otherwise the accessor is
    * asked only when the name is among getParameterNames(), so unknown names return null without a
    * lookup.
    */
   public String[] getParameterValues(String name) {
      AgentContext context = TransactionMonitorService.getAgentContext();
      String[] values = null;
      if(this.getServletType().equals(NAMES[2]) && !this.isAuthenticated() && !context.useContainerParameters()) {
         values = this.getHeaderValues(name);
      } else if(this.getParameterNames().contains(name)) {
         values = this.accessor.getParameterValues(this.request, name);
      }

      return values;
   }

   public String getServerName() {
      if(this.serverName == null) {
         this.serverName = this.accessor.getServerName(this.request);
      }

      return this.serverName;
   }

   /**
    * Returns the value of the first cookie whose name is exactly equal, or null when none matches.
    */
   public String getCookieValue(String name) {
      int counter = AgentFlags.controlCounter;
      for(HttpRequestParam cookie : this.getCookies()) {
         if(cookie.getName().equals(name)) {
            return cookie.getValue();
         }

         if(counter != 0) {
            break;
         }
      }

      return null;
   }

   /**
    * Only single-character input gets an extra XOR with 8 before decryptString(); longer input is
    * passed on unchanged.
    */
   private static char[] toXorChars(String value) {
      char[] chars = value.toCharArray();
      if(chars.length == 1) {
         chars[0] ^= 8;
      }

      return chars;
   }

   // Decodes an obfuscated string constant.
   private static String decryptString(char[] chars) {
      int length = chars.length;

      for(int index = 0; length > index; ++index) {
         char value = chars[index];
         int key;
         switch(index % 5) {
         case 0:
            key = 67;
            break;
         case 1:
            key = 23;
            break;
         case 2:
            key = 92;
            break;
         case 3:
            key = 19;
            break;
         default:
            key = 8;
         }

         chars[index] = (char)(value ^ key);
      }

      return (new String(chars)).intern();
   }

   static {
      String[] names = new String[18];
      LABEL_FIRST = decryptString(toXorChars(""));
      LABEL_SECOND = decryptString(toXorChars(""));
      LABEL_THIRD = decryptString(toXorChars(""));
      LABEL_FOURTH = decryptString(toXorChars(""));
      LABEL_FIFTH = decryptString(toXorChars(""));
      names[0] = decryptString(toXorChars(""));
      names[1] = decryptString(toXorChars(""));
      names[2] = decryptString(toXorChars(""));
      names[3] = decryptString(toXorChars(""));
      names[4] = decryptString(toXorChars(""));
      names[5] = decryptString(toXorChars(""));
      names[6] = decryptString(toXorChars(""));
      names[7] = decryptString(toXorChars(""));
      names[8] = decryptString(toXorChars(""));
      names[9] = decryptString(toXorChars(""));
      names[10] = decryptString(toXorChars(""));
      names[11] = decryptString(toXorChars(""));
      names[12] = decryptString(toXorChars(""));
      names[13] = decryptString(toXorChars(""));
      names[14] = decryptString(toXorChars(""));
      names[15] = decryptString(toXorChars(""));
      names[16] = decryptString(toXorChars(""));
      names[17] = decryptString(toXorChars(""));
      NAMES = names;
      logger = Logger.getLogger(decryptString(toXorChars("")));
      EMPTY_PARAMETERS = CollectionUtil.createSet();
      REPLACEMENTS = new String[][]{{decryptString(toXorChars("")), " "}, {decryptString(toXorChars("")), ""}, {decryptString(toXorChars("")), ""}, {decryptString(toXorChars("")), ""}, {decryptString(toXorChars("")), ""}, {decryptString(toXorChars("")), ""}, {decryptString(toXorChars("")), ""}, {decryptString(toXorChars("")), ""}, {decryptString(toXorChars("")), ""}, {decryptString(toXorChars("")), ""}, {decryptString(toXorChars("")), ""}, {decryptString(toXorChars("")), ""}, {decryptString(toXorChars("")), ""}, {decryptString(toXorChars("")), ""}, {decryptString(toXorChars("")), ""}, {decryptString(toXorChars("")), ""}, {decryptString(toXorChars("")), ""}, {decryptString(toXorChars("")), ""}, {decryptString(toXorChars("")), ""}, {decryptString(toXorChars("")), ""}, {decryptString(toXorChars("")), ""}, {decryptString(toXorChars("")), ""}, {decryptString(toXorChars("")), ""}, {decryptString(toXorChars("")), ""}};
      ESCAPE_CHARS = buildEscapeMap();
   }
}
