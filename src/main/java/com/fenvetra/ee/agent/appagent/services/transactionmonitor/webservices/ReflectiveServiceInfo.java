/*
 * Reads service metadata from any target object through reflection, turning each failed lookup
 * into an empty string or null instead of an exception. Field names, a suffix and log texts are
 * static constants built at class load by passing literals through toCharArrayXor and then
 * xorDecode. The instance readers fetch a named field with ReflectionUtil and convert it, while
 * the static readField and writeField helpers call named getter and setter methods.
 * getNameWithSuffix also raises the shared RuntimeFlags.counter when RuntimeFlags.toggle is set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.StringValueConverter;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ReflectiveServiceInfo
  implements MetadataProvider
{
  private static final Logger LOG = Logger.getLogger(xorDecode(toCharArrayXor("")));
  
  public static final String nameField = xorDecode(toCharArrayXor(""));
  public static final String versionField = xorDecode(toCharArrayXor(""));
  public static final String suffix = xorDecode(toCharArrayXor(""));
  public static final String identifierField = xorDecode(toCharArrayXor(""));
  public static final String typeField = xorDecode(toCharArrayXor(""));
  public static final String displayNameField = xorDecode(toCharArrayXor(""));
  
  private Object target;
  private static final StringValueConverter converter = StringValueConverter.getInstance();
  /**
   * Both converters come from StringValueConverter.getInstance(). readName uses the first and
   * readDisplayName the second.
   */
  private static final StringValueConverter charConverter = StringValueConverter.getInstance();
  

  /**
   * Holds seven entries, filled by the static block below. Indices 0 and 4 name the methods that
   * readField and writeField invoke, and the other indices prefix warnings.
   */
  private static final String[] messages;
  
  public ReflectiveServiceInfo(Object target)
  {
    this.target = target;
  }
  
  public String readName()
  {
    try
    {
      Object nameValue = ReflectionUtil.getFieldValue(target, nameField);
      String nameString = converter.toStringValue(nameValue);
      return nameString;
    }
    catch (ReflectionException2 e)
    {
      if (!e.isSilent()) {
        LOG.warn(messages[6] + e.getMessage(), e);
      }
    }
    // Reached only after a failed lookup, whether or not it was logged. Silent exceptions skip the
    // warning.
    return "";
  }
  
  public String getNameWithSuffix()
  {
    int counter = RuntimeFlags.counter;
    String wsName = readName();
    String wsNameWithSuffix = wsName + suffix;
    // The flag only decides whether the shared counter rises by one. The returned name is the same
    // either way, and it is the suffix alone when readName fell back to empty.
    if (RuntimeFlags.toggle) {
      counter++;
      RuntimeFlags.counter = counter;
    }
    return wsNameWithSuffix;
  }

  public String readDisplayName()
  {
    try
    {
      Object nameValue = ReflectionUtil.getFieldValue(target, displayNameField);
      String displayName = charConverter.toStringValue(nameValue);
      // The converted value is cut down to its local part before it is returned.
      String portName = QNameUtil.getLocalPart2(displayName);
      return portName;
    }
    catch (ReflectionException2 e)
    {
      if (!e.isSilent()) {
        LOG.warn(messages[2] + e.getMessage(), e);
      }
    }
    return "";
  }
  
  public String resolveClassName()
  {
    try
    {
      return ReflectiveServiceName.resolveClassName(target);
    }
    catch (Throwable t) {
    	// Any throwable, checked or not, is rethrown wrapped. The delegate already maps an
    	// unresolved class name to an empty string, so normal misses don't reach here.
    	throw new UnsupportedOperationException(t);
    }

  }
  
  public String unsupportedValue()
  {
    // Always throws, so no caller can get a value from this method.
    throw new UnsupportedOperationException();
  }
  
  public String readVersion()
  {
    String result = "";
    try
    {
      // A non-String field value throws ClassCastException, which this catch does not handle. A
      // null value becomes empty.
      result = (String)ReflectionUtil.getFieldValue(target, versionField);
      if (result == null) {
        result = "";
      }
    }
    catch (ReflectionException2 e)
    {
      if (!e.isSilent()) {
        LOG.warn(messages[5] + e.getMessage(), e);
      }
    }
    return result;
  }
  
  public static Object readField(Object obj, String fieldName)
  {
    try
    {
      // Calls a method named messages[0] that takes one String argument. A null result here means
      // the call failed.
      return ReflectionUtil.invokeMethod(obj, messages[0], ReflectConstants.STRING_PARAM_TYPES, new Object[] { fieldName });
    }
    catch (ReflectionException2 e)
    {
      if (!e.isSilent()) {
        LOG.warn(messages[1], e);
      }
    }
    return null;
  }
  
  public static void writeField(Object obj, String fieldName, Object value)
  {
    try
    {
      // Failures are logged unless silent and are otherwise ignored, so the caller cannot tell
      // whether the value was written.
      ReflectionUtil.invokeMethod(obj, messages[4], ReflectConstants.STRING_OBJECT_PARAM_TYPES, new Object[] { fieldName, value });
    }
    catch (ReflectionException2 e)
    {
      if (!e.isSilent()) {
        LOG.warn(messages[3], e);
      }
    }
  }






  
  static
  {
       messages = new String[] {
         xorDecode(toCharArrayXor("")), 
         xorDecode(toCharArrayXor("")),
    		   xorDecode(toCharArrayXor("")),
           xorDecode(toCharArrayXor("")),
           xorDecode(toCharArrayXor("")),
           xorDecode(toCharArrayXor("")),
           xorDecode(toCharArrayXor(""))
          };
  };
  /**
   * A single-character input is XORed with 78 here, and xorDecode then XORs it again with the
   * index-0 key 39. Longer inputs pass through unchanged.
   */
  private static char[] toCharArrayXor(String key) {
	  	char[] arr = key.toCharArray();
	  	if(arr.length == 1){
	  		int magic = 78;
	  		arr[0] = (char)(arr[0] ^ magic);
	  	}
	  	return arr;
  }

  // Restores an obfuscated string constant with a repeating five-value key.
  private static String xorDecode(char[] arr) {
	  	for (int i = 0; i < arr.length; i++) {
	  		int key;
	  		// The key cycles with the index modulo 5. Indices 0, 5 and 10 use 39, and index 7 uses
	  		// 60.
	  		switch (i % 5) {
	  			case 0:
	  				key = 39;
	  				break;
	  			case 1:
	  				key = 99;
	  				break;
	  			case 2:
	  				key = 60;
	  				break;
	  			case 3:
	  				key = 29;
	  				break;
	  			default:
	  				key = 78;
	  				break;
	  		}
	  		arr[i] = (char)(arr[i] ^ key);
	  	}
	  	// Interning returns the canonical String instance, so equal constants share one object.
	  	return new String(arr).intern();
  }
}
