/*
 * Reads data from a request object whose type this code never links against, by calling its
 * members through ReflectionUtil with member names and message texts that the static initializer
 * builds once at class load. Every public accessor turns a ReflectionException2 into a neutral
 * default (an empty string, 0, null, or an empty collection) and logs a warning or error unless
 * the exception reports itself as suppressed. The package-level read helpers instead pass that
 * exception to their caller. Display names are cached per request class in a shared concurrent
 * map, and callers reach the single shared reader through getInstance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds no instance state, so the one reader built in the static block can serve every thread; the
 * only mutable shared data is the static cacheMap.
 */
public class RequestInfoReader implements RequestAccessor {
   private static Logger logger;
   private static final String targetClassName;
   private static final String typeNameField;
   private static final String classNameField;
   private static final String contentField;
   private static final String hostField;
   private static final String sourceField;
   private static final String sizeField;
   private static final String labelValueField;
   private static final String portField;
   private static final String tagField;
   private static final String pathField;
   private static final String uriField;
   private static final String methodField;
   private static final String statusField;
   public static final String idField;
   private static final String identityField;
   private static final String keyField;
   private static final String sessionField;
   private static final String childField;
   private static final String labelField;
   private static final String urlField;
   private static final String descriptionField;
   private static final String valuesMethod;
   private static final String headerNamesEnum;
   private static final String mapField;
   private static final String itemsField;
   private static final String nameProperty;
   private static final String nameField;
   private static final String typeField;
   private static final String enabledFlag;
   private static final String attributeMethod;
   private static final String headerEnumMethod;
   private static final String namesEnumeration;
   private static final String countField;
   private static final String objectField;
   private static final String valueMethod;
   private static final String enumerationField;
   /**
    * Parameter-type arrays are shared by every reflective call that takes one String, one boolean,
    * or a String plus an Object, so they must never be modified after the static block fills them.
    */
   private static final Class[] stringParamTypes;
   private static final Class[] booleanParamTypes;
   /**
    * The single false value here is always passed together with booleanParamTypes when the
    * objectField member is called.
    */
   private static final Object[] defaultArgs;
   private static final Class[] mixedParamTypes;
   /**
    * Holds classNameField then typeNameField, in that order, as the member names handed to
    * invokeFirstOf in getDisplayName.
    */
   private static final String[] argNames;
   public static final String nodeName;
   /**
    * Maps a request's fully qualified class name to its cached display name, so the reflective
    * lookup in getDisplayName runs once per class rather than once per request.
    */
   private static Map<String, NameCache> cacheMap;
   private static final RequestInfoReader instance;
   /**
    * Indexed texts used both as log prefixes and as fallback return values (index 18 in
    * getNestedName, index 24 in getFieldValue); each index is fixed by the order of the static
    * block.
    */
   private static final String[] messages;

   public static final RequestInfoReader getInstance() {
      return instance;
   }

   /**
    * Loads targetClassName through the request's own class loader, so the check works even when
    * the agent's loader cannot see the application's classes; a null request or a class that
    * cannot be found gives false, and the missing class is logged each time.
    */
   public boolean isTargetType(Object request) {
      if(request == null) {
         return false;
      } else {
         Object targetType = null;

         try {
            targetType = ReflectionUtil.loadClass(targetClassName, false, request.getClass().getClassLoader());
         } catch (ClassNotFoundException notFound) {
            logger.warn(messages[27]);
            return false;
         }

         return ReflectionUtil.isInstance((Class)targetType, request);
      }
   }

   /**
    * Unlike isTargetType, this and getSimpleClassName dereference the request directly, so the
    * caller must pass a non-null object.
    */
   public String getClassName(Object request) {
      return request.getClass().getName();
   }

   public String getSimpleClassName(Object request) {
      return request.getClass().getSimpleName();
   }

   /**
    * When flag is non-zero, neither early return is taken, so the cached name is finally
    * overwritten with the simple class name.
    */
   public String getDisplayName(Object request) {
      // obfuscation flow flag, zero in normal operation
      int flag = AgentFlags.controlFlag;
      // The lookup and the put below are two separate steps, so two threads seeing the same new
      // class may each create a NameCache and the later put wins.
      Object nameCache = (NameCache)cacheMap.get(this.getClassName(request));
      if(nameCache == null) {
         nameCache = new NameCache();
         cacheMap.put(this.getClassName(request), (NameCache)nameCache);
      }

      // A cached null is treated as absent, so a class whose reflective name came back null is
      // looked up again on the next call.
      if(((NameCache)nameCache).name != null) {
         return ((NameCache)nameCache).name;
      } else {
         try {
            // A request matching the type named by messages[8] takes its name from typeNameField;
            // with flag zero that value is cached and returned even if it is null.
            if(ReflectionUtil.isInstanceOf(messages[8], request)) {
               ((NameCache)nameCache).name = (String)ReflectionUtil.invoke(request, typeNameField);
               if(flag == 0) {
                  return ((NameCache)nameCache).name;
               }
            }

            // Otherwise, a request matching the type named by messages[10] is resolved through
            // invokeFirstOf over argNames, which tries classNameField before typeNameField.
            if(ReflectionUtil.isInstanceOf(messages[10], request)) {
               ((NameCache)nameCache).name = (String)ReflectionUtil.invokeFirstOf(request, argNames);
               if(flag == 0) {
                  return ((NameCache)nameCache).name;
               }
            }

            ((NameCache)nameCache).name = request.getClass().getSimpleName();
         } catch (Exception ex) {
            // Any failure during the lookups falls back to the simple class name, which is cached,
            // so the failing lookup is not retried for that class.
            logger.warn(messages[7] + this.getClassName(request) + messages[9] + ex.getMessage());
            ((NameCache)nameCache).name = request.getClass().getSimpleName();
         }

         return ((NameCache)nameCache).name;
      }
   }

   /**
    * Every single-member accessor below follows this shape: one reflective call, a cast of its
    * result, and on ReflectionException2 an optional warning plus a default value of an empty
    * string or 0.
    */
   public String getContent(Object request) {
      try {
         return (String)ReflectionUtil.invoke(request, contentField);
      } catch (ReflectionException2 ex) {
         if(!ex.isSuppressed()) {
            logger.warn(messages[23] + ex.getMessage(), ex);
         }

         return "";
      }
   }

   public int getStatus(Object request) {
      try {
         // invokeSafely is used here instead of invoke, and a null result maps to 0, so a missing
         // status reads the same as a failed call.
         Integer status = (Integer)ReflectionUtil.invokeSafely(request, statusField);
         return status == null?0:status.intValue();
      } catch (ReflectionException2 ex) {
         if(!ex.isSuppressed()) {
            logger.warn(messages[15] + ex.getMessage(), ex);
         }

         return 0;
      }
   }

   public int getCount(Object request) {
      try {
         // A null count gives 0, and a negative count is clamped, so for example -5 is reported as
         // 0 while 12 passes through unchanged.
         Integer count = (Integer)ReflectionUtil.invokeSafely(request, countField);
         if(count == null) {
            return 0;
         } else {
            int value = count.intValue();
            if(value < 0) {
               value = 0;
            }

            return value;
         }
      } catch (ReflectionException2 ex) {
         if(!ex.isSuppressed()) {
            logger.warn(messages[32] + ex.getMessage(), ex);
         }

         return 0;
      }
   }

   public String getSource(Object request) {
      try {
         return (String)ReflectionUtil.invoke(request, idField);
      } catch (ReflectionException2 ex) {
         if(!ex.isSuppressed()) {
            logger.warn(messages[0] + ex.getMessage(), ex);
         }

         return "";
      }
   }

   public String getIdentity(Object request) {
      try {
         // Converts the result with toString rather than a cast, so any object type the member
         // returns is accepted.
         return ReflectionUtil.invoke(request, identityField).toString();
      } catch (ReflectionException2 ex) {
         if(!ex.isSuppressed()) {
            logger.warn(messages[5] + ex.getMessage(), ex);
         }

         return "";
      }
   }

   public String getKey(Object request) {
      try {
         return ReflectionUtil.invoke(request, keyField).toString();
      } catch (ReflectionException2 ex) {
         if(!ex.isSuppressed()) {
            logger.warn(messages[12] + ex.getMessage(), ex);
         }

         return "";
      }
   }

   public String getErrorMessage(Object request) {
      try {
         return (String)ReflectionUtil.invoke(request, sessionField);
      } catch (ReflectionException2 ex) {
         if(!ex.isSuppressed()) {
            logger.warn(messages[20] + ex.getMessage(), ex);
         }

         return "";
      }
   }

   public String getNestedName(Object request) {
      try {
         // Reads a child object first and then its nameProperty member; when the child is null the
         // method returns messages[18], while a reflective failure at either step returns an empty
         // string.
         Object child = ReflectionUtil.invoke(request, childField);
         if(child != null) {
            return (String)ReflectionUtil.invoke(child, nameProperty);
         }
      } catch (ReflectionException2 ex) {
         if(!ex.isSuppressed()) {
            logger.warn(messages[19] + ex.getMessage(), ex);
         }

         return "";
      }

      return messages[18];
   }

   public String getUrl(Object request) {
      try {
         return (String)ReflectionUtil.invoke(request, urlField);
      } catch (ReflectionException2 ex) {
         if(!ex.isSuppressed()) {
            logger.warn(messages[1] + ex.getMessage(), ex);
         }

         return "";
      }
   }

   public String getHost(Object request) {
      try {
         return (String)ReflectionUtil.invoke(request, hostField);
      } catch (ReflectionException2 ex) {
         if(!ex.isSuppressed()) {
            logger.warn(messages[1] + ex.getMessage(), ex);
         }

         return "";
      }
   }

   public String getMethod(Object request) {
      try {
         return (String)ReflectionUtil.invoke(request, sourceField);
      } catch (ReflectionException2 ex) {
         if(!ex.isSuppressed()) {
            logger.warn(messages[28] + ex.getMessage(), ex);
         }

         return "";
      }
   }

   public int getSize(Object request) {
      try {
         // The member's result is unboxed from Integer, and a failed call gives 0.
         return ((Integer)ReflectionUtil.invoke(request, sizeField)).intValue();
      } catch (ReflectionException2 ex) {
         if(!ex.isSuppressed()) {
            logger.warn(messages[2] + ex.getMessage(), ex);
         }

         return 0;
      }
   }

   public String getLabel(Object request) {
      try {
         return (String)ReflectionUtil.invoke(request, labelValueField);
      } catch (ReflectionException2 ex) {
         if(!ex.isSuppressed()) {
            logger.warn(messages[11] + ex.getMessage(), ex);
         }

         return "";
      }
   }

   public int getPort(Object request) {
      try {
         return ((Integer)ReflectionUtil.invoke(request, portField)).intValue();
      } catch (ReflectionException2 ex) {
         if(!ex.isSuppressed()) {
            logger.warn(messages[29] + ex.getMessage(), ex);
         }

         return 0;
      }
   }

   public String getId(Object request) {
      try {
         return (String)ReflectionUtil.invoke(request, tagField);
      } catch (ReflectionException2 ex) {
         if(!ex.isSuppressed()) {
            logger.warn(messages[1] + ex.getMessage(), ex);
         }

         return "";
      }
   }

   public String getPath(Object request) {
      try {
         return (String)ReflectionUtil.invoke(request, pathField);
      } catch (ReflectionException2 ex) {
         if(!ex.isSuppressed()) {
            logger.warn(messages[1] + ex.getMessage(), ex);
         }

         return "";
      }
   }

   public String getUri(Object request) {
      try {
         return (String)ReflectionUtil.invoke(request, uriField);
      } catch (ReflectionException2 ex) {
         if(!ex.isSuppressed()) {
            logger.warn(messages[1] + ex.getMessage(), ex);
         }

         return "";
      }
   }

   public String getDescription(Object request) {
      try {
         return (String)ReflectionUtil.invoke(request, methodField);
      } catch (ReflectionException2 ex) {
         if(!ex.isSuppressed()) {
            logger.warn(messages[1] + ex.getMessage(), ex);
         }

         return "";
      }
   }

   public String[] getStringArrayAttribute(Object request, String name) {
      try {
         // Uses ReflectionUtil.paramTypes rather than this class's stringParamTypes; a null result
         // or a failure both give null, so callers must check for null.
         Object result = ReflectionUtil.invokeWithArgs(request, valuesMethod, ReflectionUtil.paramTypes, new Object[]{name});
         return result == null?null:(String[])((String[])result);
      } catch (ReflectionException2 ex) {
         if(!ex.isSuppressed()) {
            logger.error(messages[14] + name + messages[13], ex);
         }

         return null;
      }
   }

   public Set<String> getHeaderNames(Object request) {
      int flag = AgentFlags.controlFlag;
      // Collecting into a HashSet drops duplicate header names; if the reflective call fails, the
      // set returned is empty.
      Object names = new HashSet();

      try {
         Enumeration enumeration = (Enumeration)ReflectionUtil.invoke(request, headerNamesEnum);

         // When flag is non-zero, the loop stops after the first element.
         while(enumeration.hasMoreElements()) {
            ((Set)names).add((String)enumeration.nextElement());
            if(flag != 0) {
               break;
            }
         }
      } catch (ReflectionException2 ex) {
         if(!ex.isSuppressed()) {
            logger.warn(messages[22] + ex.getMessage(), ex);
         }
      }

      return (Set)names;
   }

   public Map<String, String[]> getParameterMap(Object request) {
      try {
         // Returns the request's own map as is, or null on failure, unlike getHeaderNames, which
         // returns an empty collection on failure.
         return (Map)ReflectionUtil.invoke(request, mapField);
      } catch (ReflectionException2 ex) {
         if(!ex.isSuppressed()) {
            logger.warn(messages[22] + ex.getMessage(), ex);
         }

         return null;
      }
   }

   public List<HttpRequestParam> getItems(Object request) {
      int flag = AgentFlags.controlFlag;
      Object itemList = new ArrayList();

      try {
         // A null array gives an empty list; each element is wrapped with the name read from its
         // nameProperty member.
         Object[] items = (Object[])((Object[])ReflectionUtil.invoke(request, itemsField));
         if(items != null) {
            Object[] entries = items;
            int length = items.length;
            int index = 0;

            while(index < length) {
               Object entry = entries[index];
               ((List)itemList).add(new HttpRequestParam((String)ReflectionUtil.invoke(entry, nameProperty), entry));
               ++index;
               if(flag != 0) {
                  break;
               }
            }
         }
      } catch (ReflectionException2 ex) {
         if(!ex.isSuppressed()) {
            logger.warn(messages[21] + ex.getMessage(), ex);
         }
      }

      return (List)itemList;
   }

   /**
    * On failure this returns null, while getHeaderValue returns an empty string, so the two
    * methods need different checks by their callers.
    */
   public Enumeration<String> getHeaderValues(Object request, String name) {
      try {
         return (Enumeration)ReflectionUtil.invokeWithArgs(request, headerEnumMethod, stringParamTypes, new Object[]{name});
      } catch (ReflectionException2 ex) {
         if(!ex.isSuppressed()) {
            logger.warn(messages[6] + ex.getMessage(), ex);
         }

         return null;
      }
   }

   public String getHeaderValue(Object request, String name) {
      try {
         return (String)ReflectionUtil.invokeWithArgs(request, attributeMethod, stringParamTypes, new Object[]{name});
      } catch (ReflectionException2 ex) {
         if(!ex.isSuppressed()) {
            logger.warn(messages[6] + ex.getMessage(), ex);
         }

         return "";
      }
   }

   public List<String> getNames(Object request) {
      int flag = AgentFlags.controlFlag;
      Object names = new ArrayList();

      try {
         // Each element is stored through toString, so non-String elements are accepted; a failed
         // call leaves the list empty.
         Enumeration enumeration = (Enumeration)ReflectionUtil.invoke(request, namesEnumeration);

         while(enumeration.hasMoreElements()) {
            ((List)names).add(enumeration.nextElement().toString());
            if(flag != 0) {
               break;
            }
         }
      } catch (ReflectionException2 ex) {
         if(!ex.isSuppressed()) {
            logger.warn(messages[6] + ex.getMessage(), ex);
         }
      }

      return (List)names;
   }

   public String getNestedValue(Object request, String name) {
      try {
         String propertyName = null;
         // split a trailing member reference off the attribute name
         if(name.endsWith(messages[3])) {
            // Finds the last '.' before the first '('; for x.y.z() that is index 3, so the value
            // is looked up under x.y and the property z() is read from it. With no '(' or no '.',
            // index is -1 and the substring call throws, which the catch below turns into an empty
            // string.
            int index = name.lastIndexOf(46, name.indexOf(40));
            propertyName = name.substring(index + 1);
            name = name.substring(0, index);
         }

         // Fetches an intermediate object by calling objectField with the single false argument; a
         // null object or a null value gives an empty string.
         Object object = ReflectionUtil.invokeWithArgs(request, objectField, booleanParamTypes, defaultArgs);
         if(object == null) {
            return "";
         } else {
            Object value = ReflectionUtil.invokeWithArgs(object, valueMethod, stringParamTypes, new Object[]{name});
            if(value == null) {
               return "";
            } else if(propertyName == null) {
               return value.toString();
            } else {
               // With a property suffix, the value's property is resolved through getFieldValue,
               // so a failed property lookup returns messages[24] rather than an empty string.
               String result = this.getFieldValue(value, propertyName);
               return result;
            }
         }
      } catch (Exception ex) {
         // Catches every exception, including parsing errors, so this method only ever returns a
         // string.
         logger.warn(messages[17] + name + messages[16] + request + "" + ex.getMessage(), ex);
         return "";
      }
   }

   public String getTypeName(Object request, String name) {
      try {
         Object object = ReflectionUtil.invokeWithArgs(request, objectField, booleanParamTypes, defaultArgs);
         if(object == null) {
            return "";
         } else {
            Object value = ReflectionUtil.invokeWithArgs(object, valueMethod, stringParamTypes, new Object[]{name});
            if(value == null) {
               return "";
            } else {
               // A String value is returned as is; any other value is reported by its class name,
               // for example java.lang.Integer for a boxed int.
               return value instanceof String?value.toString():value.getClass().getName();
            }
         }
      } catch (Exception ex) {
         logger.warn(messages[6] + ex.getMessage(), ex);
         return "";
      }
   }

   public Enumeration<String> getEnumeratedValues(Object request) {
      try {
         Object object = ReflectionUtil.invokeWithArgs(request, objectField, booleanParamTypes, defaultArgs);
         // Returns null both when the intermediate object is absent and on any failure.
         return object == null?null:(Enumeration)ReflectionUtil.invoke(object, enumerationField);
      } catch (Exception ex) {
         logger.warn(messages[6] + ex.getMessage(), ex);
         return null;
      }
   }

   public String getFieldValue(Object request, String name) {
      try {
         // String.valueOf turns a null property into the text "null", while a reflective failure
         // returns messages[24].
         return String.valueOf(ReflectionUtil.resolveProperty(request, name));
      } catch (ReflectionException2 ex) {
         if(!ex.isSuppressed()) {
            logger.warn(messages[26] + name + messages[25]);
         }

         return messages[24];
      }
   }

   /**
    * Always returns null, so callers must not rely on this method for attributes.
    */
   public Map<String, String> getAttributes(Object request) {
      return null;
   }

   /**
    * The three read helpers do not catch anything, so the caller must handle ReflectionException2
    * itself.
    */
   static String readType(Object request) throws ReflectionException2 {
      return (String)ReflectionUtil.invoke(request, typeField);
   }

   static String readName(Object request) throws ReflectionException2 {
      return (String)ReflectionUtil.invoke(request, nameField);
   }

   static Boolean readEnabled(Object request) throws ReflectionException2 {
      return (Boolean)ReflectionUtil.invoke(request, enabledFlag);
   }

   public void setProperty(Object request, String name, Object value) {
      try {
         // Calls the member named by messages[31] with a (String, Object) signature; a failure is
         // logged at error level with the request's class name, and the value is otherwise dropped
         // without notice.
         ReflectionUtil.invokeWithArgs(request, messages[31], mixedParamTypes, new Object[]{name, value});
      } catch (ReflectionException2 ex) {
         if(!ex.isSuppressed()) {
            logger.error(messages[30] + request.getClass().getName(), ex);
         }
      }

   }

   /**
    * Parses the parameter the same way getNestedValue does, but looks the value up on the request
    * itself rather than on the intermediate object. Only ReflectionException2 is caught, so a
    * parsing exception reaches the caller.
    */
   public String getAttributeValue(Object request, String param) {
      try {
         String propertyName = null;
         if(param.endsWith(messages[3])) {
            int index = param.lastIndexOf(46, param.indexOf(40));
            propertyName = param.substring(index + 1);
            param = param.substring(0, index);
         }

         Object value = ReflectionUtil.invokeWithArgs(request, valueMethod, stringParamTypes, new Object[]{param});
         if(value == null) {
            return "";
         } else if(propertyName != null) {
            String result = this.getFieldValue(value, propertyName);
            return result;
         } else {
            return value.toString();
         }
      } catch (ReflectionException2 ex) {
         if(!ex.isSuppressed()) {
            logger.warn(messages[4] + ex.getMessage(), ex);
         }

         return "";
      }
   }

   // first stage of the string obfuscation: flips a single-character input
   private static char[] toXorChars(String input) {
      // Only a one-character input is changed; longer and empty inputs pass through as their
      // character arrays.
      char[] carr = input.toCharArray();
      if(carr.length == 1) {
         carr[0] ^= 'R';
      }

      return carr;
   }

   // second stage: xors each character with a five-value repeating key
   private static String decryptString(char[] xoredChars) {
      // Works on the same array it was given, changing it in place; the key is chosen by position
      // modulo 5, so positions 0, 5 and 10 share one key.
      char[] result = xoredChars;
      int limit = xoredChars.length;

      for(int i = 0; limit > i; ++i) {
         char[] chars = result;
         int index = i;
         char current = result[i];
         byte key;
         switch(i % 5) {
         case 0:
            key = 81;
            break;
         case 1:
            key = 60;
            break;
         case 2:
            key = 33;
            break;
         case 3:
            key = 21;
            break;
         default:
            key = 82;
         }

         chars[index] = (char)(current ^ key);
      }

      // Interning makes equal decoded texts share one String instance.
      return (new String(result)).intern();
   }

   static {
      // The order of assignments matters: argNames reads classNameField and typeNameField, so both
      // must be assigned before it; the instance is created last so that every static field is set
      // before any call can use it.
      String[] strings = new String[33];
      namesEnumeration = decryptString(toXorChars(""));
      enabledFlag = decryptString(toXorChars(""));
      valuesMethod = decryptString(toXorChars(""));
      sessionField = decryptString(toXorChars(""));
      enumerationField = decryptString(toXorChars(""));
      objectField = decryptString(toXorChars(""));
      valueMethod = decryptString(toXorChars(""));
      urlField = decryptString(toXorChars(""));
      pathField = decryptString(toXorChars(""));
      portField = decryptString(toXorChars(""));
      classNameField = decryptString(toXorChars(""));
      uriField = decryptString(toXorChars(""));
      countField = decryptString(toXorChars(""));
      typeField = decryptString(toXorChars(""));
      childField = decryptString(toXorChars(""));
      mapField = decryptString(toXorChars(""));
      targetClassName = decryptString(toXorChars(""));
      methodField = decryptString(toXorChars(""));
      nodeName = decryptString(toXorChars(""));
      statusField = decryptString(toXorChars(""));
      hostField = decryptString(toXorChars(""));
      nameField = decryptString(toXorChars(""));
      labelField = decryptString(toXorChars(""));
      identityField = decryptString(toXorChars(""));
      nameProperty = decryptString(toXorChars(""));
      typeNameField = decryptString(toXorChars(""));
      attributeMethod = decryptString(toXorChars(""));
      contentField = decryptString(toXorChars(""));
      sourceField = decryptString(toXorChars(""));
      descriptionField = decryptString(toXorChars(""));
      sizeField = decryptString(toXorChars(""));
      keyField = decryptString(toXorChars(""));
      headerEnumMethod = decryptString(toXorChars(""));
      itemsField = decryptString(toXorChars(""));
      labelValueField = decryptString(toXorChars(""));
      idField = decryptString(toXorChars(""));
      tagField = decryptString(toXorChars(""));
      headerNamesEnum = decryptString(toXorChars(""));
      strings[0] = decryptString(toXorChars(""));
      strings[1] = decryptString(toXorChars(""));
      strings[2] = decryptString(toXorChars(""));
      strings[3] = decryptString(toXorChars(""));
      strings[4] = decryptString(toXorChars(""));
      strings[5] = decryptString(toXorChars(""));
      strings[6] = decryptString(toXorChars(""));
      strings[7] = decryptString(toXorChars(""));
      strings[8] = decryptString(toXorChars(""));
      strings[9] = decryptString(toXorChars(""));
      strings[10] = decryptString(toXorChars(""));
      strings[11] = decryptString(toXorChars(""));
      strings[12] = decryptString(toXorChars(""));
      strings[13] = decryptString(toXorChars(""));
      strings[14] = decryptString(toXorChars(""));
      strings[15] = decryptString(toXorChars(""));
      strings[16] = decryptString(toXorChars(""));
      strings[17] = decryptString(toXorChars(""));
      strings[18] = decryptString(toXorChars(""));
      strings[19] = decryptString(toXorChars(""));
      strings[20] = decryptString(toXorChars(""));
      strings[21] = decryptString(toXorChars(""));
      strings[22] = decryptString(toXorChars(""));
      strings[23] = decryptString(toXorChars(""));
      strings[24] = decryptString(toXorChars(""));
      strings[25] = decryptString(toXorChars(""));
      strings[26] = decryptString(toXorChars(""));
      strings[27] = decryptString(toXorChars(""));
      strings[28] = decryptString(toXorChars(""));
      strings[29] = decryptString(toXorChars(""));
      strings[30] = decryptString(toXorChars(""));
      strings[31] = decryptString(toXorChars(""));
      strings[32] = decryptString(toXorChars(""));
      // Publishes the message table only after all 33 entries are filled, since the accessors
      // index into it directly.
      messages = strings;
      logger = Logger.getLogger(decryptString(toXorChars("")));
      stringParamTypes = new Class[]{String.class};
      booleanParamTypes = new Class[]{Boolean.TYPE};
      defaultArgs = new Object[]{Boolean.valueOf(false)};
      mixedParamTypes = new Class[]{String.class, Object.class};
      argNames = new String[]{classNameField, typeNameField};
      // A ConcurrentHashMap lets concurrent getDisplayName calls read and write the cache without
      // outside locking.
      cacheMap = new ConcurrentHashMap();
      instance = new RequestInfoReader();
   }
}
