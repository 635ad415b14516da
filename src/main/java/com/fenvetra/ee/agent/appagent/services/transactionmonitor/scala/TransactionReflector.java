/*
 * Static helpers that read request and response data from objects reflectively, by calling methods
 * whose names come from the strings table. The results are converted into agent types such as
 * ExitCallInfo2, header arrays and sets, HttpRequestParam lists and name/value strings. Most
 * accessors first call strings[1] on the given object and then walk one or two further calls from
 * there. Named values are found by reading strings[17], scanning it with
 * ObjectArrayConverter.findFirst and a NameMatcher, and reading the match's strings[21] value.
 * Several steps log at debug level and fall back to -1, null or strings[12] when a call returns
 * null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.ExitCallInfo2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestParam;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TransactionReflector {
 
 /**
  * getCountValue parses the value of the entry with this name as an int.
  */
 public static final String countFieldName = decodeChars(toXorChars(""));
 private static final String fieldName = decodeChars(toXorChars(""));
 /**
  * Method, member and message names, indexed by position throughout the class. Index 25 is both
  * the default NameMatcher's target and the name passed to newInstance by copyValue.
  */
 private static final String[] strings = {
   decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")),
   decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")),
   decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")),
   decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")),
   decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")),
   decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")),
   decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")),
   decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")),
   decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")) };
 private static final String targetClassName = decodeChars(toXorChars(""));
 private static final Logger logger = Logger.getLogger(decodeChars(toXorChars("")));
 
 public static final InterceptionFilter acceptAllFilter = new AcceptAllFilter();
 /**
  * Matches entries named strings[25] and backs getDefaultName.
  */
 private static final NameMatcher nameMatcher = new NameMatcher(strings[25]);
 private static final Converter<Object, String> nameExtractor = new NameExtractor();
 private static final Converter<Object, HttpRequestParam> requestExtractor = new RequestExtractor();
 
 /**
  * Adds a new name/value object to the collection from strings[17] only when no entry matching
  * strings[25] already exists. An existing entry is left as is and logged at debug level. Any
  * failure, including class lookup or construction, is logged as an error rather than thrown.
  */
 protected static void copyValue(Logger log, Object obj, String value) {
  try {
   Object names = ReflectionUtil.callMethod(log, obj, strings[17]);
   Object defaultName = getDefaultName(log, obj);
   if (defaultName != null) {
    log.debug(strings[26]);
    return;
   }
   Object instance = newInstance(value, strings[25]);
   ObjectArrayConverter.add(log, names, instance);
  } catch (Throwable t) {
   log.error(strings[24], t);
  }
 }
 
 /**
  * Loads targetClassName through the thread's context class loader, then calls its two-String
  * constructor with name first and value second.
  */
 protected static Object newInstance(String value, String name) throws ClassNotFoundException, ReflectionException2 {
  boolean initialize = false;
  ClassLoader clsLoader = Thread.currentThread().getContextClassLoader();
  // With initialize set to false, static initialization waits until the instance is created.
  Class cls = Class.forName(targetClassName, initialize, clsLoader);
  return ReflectionUtil.newInstance(cls, ReflectConstants.TWO_STRING_PARAMS, new Object[] { name, value });
 }
 
 /**
  * String.valueOf turns a null strings[2] result into the text "null" rather than null.
  * getRequestText, getRequestMethod and getRequestHost follow the same rule.
  */
 protected static String getRequestName(Logger log, Object obj) {
  Object request = ReflectionUtil.callMethod(log, obj, strings[1]);
  Object req = ReflectionUtil.callMethod(log, request, strings[2]);
  String reString = String.valueOf(req);
  return reString;
 }

 protected static String getRequestText(Logger log, Object obj) {
  Object request = ReflectionUtil.callMethod(log, obj, strings[1]);
  String reString = String.valueOf(request);
  return reString;
 }

 /**
  * The HTTP method comes from strings[6] and falls back to strings[3] when it is null or empty.
  * Host and port come from the strings[4] object, with port -1 when absent, and status comes from
  * strings[0]. The id joins strings[3], host, port and the response's toString, so host h and port
  * 8080 give strings[3] + "h8080" + text.
  */
 public static ExitCallInfo2 buildRequestInfo(Logger log, Object responseResult) {
  int stckMk = AgentFlags.flowCounter;
  // okResponse.toString is called below, so a null here throws NullPointerException.
  Object okResponse = ReflectionUtil.callMethod(log, responseResult, strings[1]);
  String method = readNamedString(log, okResponse, strings[6]);
  if (StringUtils.isEmpty(method)) {
   method = strings[3];
  }
  Object uri = ReflectionUtil.callMethod(log, okResponse, strings[4]);
  // A null uri is only logged, and it is still handed to getNameString and getIntValue.
  if (uri == null) {
   log.debug(strings[5]);
  }
  String hostName = getNameString(log, uri);
  int port = getIntValue(log, uri);
  String id = strings[3] + hostName + "" + port + okResponse.toString();
  Object bStatus = ReflectionUtil.callMethod(log, okResponse, strings[0]);
  ExitCallInfo2 exitInfo = new ExitCallInfo2(method , hostName, port, id, String.valueOf(bStatus));
  // flowCounter was sampled at entry, so a change made during this call does not decide whether
  // flowToggle flips.
  if (stckMk != 0) {
   AgentFlags.flowToggle = !AgentFlags.flowToggle;
  }
  return exitInfo;
 }

 /**
  * Same walk as getStatusCode (strings[1], then strings[4]), but returns the name read by
  * getNameString.
  */
 protected static String getPathName(Logger log, Object obj) {
  Object request = ReflectionUtil.callMethod(log, obj, strings[1]);
  Object uri = ReflectionUtil.callMethod(log, request, strings[4]);
  if (uri == null) {
   log.debug(strings[5]);
  }
  return getNameString(log, uri);
 }

 /**
  * Returns the int from getIntValue, which is -1 when strings[19] yields null.
  */
 protected static int getStatusCode(Logger log, Object obj) {
  Object request = ReflectionUtil.callMethod(log, obj, strings[1]);
  Object uri = ReflectionUtil.callMethod(log, request, strings[4]);
  if (uri == null) {
   log.debug(strings[5]);
  }
  return getIntValue(log, uri);
 }
 
 protected static int getCountValue(Logger log, Object obj) {
  // 0 is passed to StringUtils.parseInt as the fallback value.
  String value = getNamedValue(log, obj, countFieldName);
  return StringUtils.parseInt(value, 0);
 }
 
 protected static String getRequestMethod(Logger log, Object obj) {
  Object request = ReflectionUtil.callMethod(log, obj, strings[1]);
  Object req = ReflectionUtil.callMethod(log, request, strings[0]);
  String reString = String.valueOf(req);
  return reString;
 }
 
 /**
  * Invokes strings[8] with the key on the headers object. A missing method is tolerated and leaves
  * results null, which is still passed to toArray. Any other reflection failure is logged and
  * returns null.
  */
 protected static String[] getHeaderValues(Logger log, Object obj, String key) {
  Object request = ReflectionUtil.callMethod(log, obj, strings[1]);
  Object headers = ReflectionUtil.callMethod(log, request, strings[0]);
  Class parmTypes[] = ReflectConstants.STRING_PARAM;
  Object parms[] = { key };
  Object results = null;
  try { results = ReflectionUtil.invokeMethod(headers, strings[8], parmTypes, parms); } catch (ReflectionException2 re2) {
   if (!re2.isNoSuchMember()) {
    log.error(strings[7], re2);
    return null;
   }
  }
  String[] hdrArr = ObjectArrayConverter.toArray(log, results, String.class);
  return hdrArr; 
 }

 protected static Set<String> getHeaderNames(Logger log, Object obj) {
  int stckA = AgentFlags.flowCounter;
  Object request = ReflectionUtil.callMethod(log, obj, strings[1]);
  Object headers = ReflectionUtil.callMethod(log, request, strings[0]);
  Object names = ReflectionUtil.callMethod(log, headers, strings[15]);
  // Copying into a HashSet collapses duplicate names to one.
  List list = Arrays.asList((String[]) ReflectiveArrayHelper.getArray(log, names, String.class));
  Set hSet = new HashSet(list);
  // When flowToggle is set, flowCounter becomes its entry value plus one.
  if (AgentFlags.flowToggle) {
   stckA += 1;
   AgentFlags.flowCounter = stckA;
  }
  return hSet;
 }

 /**
  * Reads in two steps, strings[10] and then strings[11] on that result. If either step yields
  * null, this logs it and returns strings[12] instead of null.
  */
 static String getNameString(Logger log, Object obj) {
  Object name = ReflectionUtil.callMethod(log, obj, strings[10]);
  if (name == null) {
   log.debug(strings[13]);
   return strings[12];
  }
  String nm = (String) ReflectionUtil.callMethod(log, name, strings[11]);
  if (nm == null) {
   log.debug(strings[14]);
   return strings[12];
  }
  return nm;
 }
 
 /**
  * Returns -1 when strings[19] yields null. A result that is not an Integer throws
  * ClassCastException.
  */
 private static int getIntValue(Logger log, Object obj) {
  Object stateValue = ReflectionUtil.callMethod(log, obj, strings[19]);
  if (stateValue == null) {
   log.debug(strings[20]);
   return -1;
  }
  int status = ((Integer)stateValue).intValue();
  return status;
 }
 
 /**
  * Although the parameter is called fieldName, this calls a method by that name. A result that is
  * not a String throws ClassCastException.
  */
 private static String readNamedString(Logger log, Object obj, String fieldName) {
  Object stringValue = ReflectionUtil.callMethod(log, obj, fieldName);
  String stringCapture = (String) stringValue;
  return stringCapture;
 }
 
 /**
  * Reads strings[6], the same call buildRequestInfo uses for the HTTP method, from the strings[1]
  * object.
  */
 public static String getRequestUri(Logger log, Object result) {
  Object request = ReflectionUtil.callMethod(log, result, strings[1]);
  return readNamedString(log, request, strings[6]);
 }
 
 protected static Object getArgumentField(Logger log, Object[] args) {
  // Expects args to have at least two entries and checks neither null nor length.
  return ReflectionUtil.callMethod(log, args[1], strings[16]);
 }
 
 protected static Object getFirstArgument(Logger log, Object[] args) {
  // Null or empty args are logged and give null.
  if (args == null || args.length < 1) {
   log.debug(strings[18]);
   return null;
  }
  return args[0];
 }

 protected static String getDefaultName(Logger log, Object obj) {
  String value = getMatchedValue(log, obj, nameMatcher);
  return value;
 }
 
 protected static String getNamedValue(Logger log, Object obj, String name) {
  String value = getMatchedValue(log, obj, new NameMatcher(name));
  return value;
 }
 
 protected static List<String> getNameList(Logger log, Object obj) {
  // Reads strings[17] as a member, as getMatchedValue does, while copyValue calls it as a method.
  Object names = ReflectionUtil.getMemberValue(log, obj, strings[17]);
  List<String> request = ObjectArrayConverter.convertAll(log, names, nameExtractor);
  return request;
 }
 
 protected static List<HttpRequestParam> getRequestList(Logger log, Object obj) {
  // Each element returned by strings[23] becomes an HttpRequestParam through RequestExtractor.
  Object requests = ReflectionUtil.callMethod(log, obj, strings[23]);
  List<HttpRequestParam> request = ObjectArrayConverter.convertAll(log, requests, requestExtractor);
  return request;
 }
 
 /**
  * Returns the strings[21] value of the first entry that criteria accepts, or null when none
  * matches. The debug message appends criteria's toString.
  */
 private static String getMatchedValue(Logger log, Object obj, NameMatcher criteria) {
  Object name = ReflectionUtil.getMemberValue(log, obj, strings[17]);
  Object nameValue = ObjectArrayConverter.findFirst(log, name, criteria);
  if (nameValue == null) {
   if (log.isDebugEnabled()) 
    log.debug(strings[22] + criteria);
   return null;
  }
  return readNamedString(log, nameValue, strings[21]);
 }
 
 protected static String getRequestHost(Logger log, Object obj) {
  Object hostObj = ReflectionUtil.callMethod(log, obj, strings[9]);
  String host = String.valueOf(hostObj);
  return host;
 }

 static Logger getLogger() {
  return logger;
 }

 static String getValueString(Logger log, Object obj) {
  // Same read as the last step of getMatchedValue, applied directly to one entry.
  return readNamedString(log, obj, strings[21]);
 }

 static String readString(Logger log, Object obj, String fieldName) {
  return readNamedString(log, obj, fieldName);
 }

 // Decodes the obfuscated string constants.
 private static char[] toXorChars(String s) {
   char[] ca = s.toCharArray();
   // Only a one-char input is changed here, by XOR with 93. decodeChars then applies keys 66, 60,
   // 48, 119 and 93 by position mod 5, so index 6 uses 60.
   if (ca.length == 1) {
     ca[0] = (char)(ca[0] ^ 93);
   }
   return ca;
 }
 
 private static String decodeChars(char[] ca) {
  for (int i=0, len = ca.length; i<len; i++) {
    char c = ca[i];
    switch(i%5) {
      case 0:
        ca[i] = (char)(c ^ 66);
        break;
      case 1:
        ca[i] = (char)(c ^ 60);
        break;
      case 2:
        ca[i] = (char)(c ^ 48);
        break;
      case 3:
        ca[i] = (char)(c ^ 119);
        break;
      default:
        ca[i] = (char)(c ^ 93);
        break;
    }
  }
  return new String(ca).intern();
 }

}
