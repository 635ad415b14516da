/*
 * Captures four descriptive strings about a service object once, at construction. It exposes them
 * directly and also through the ExitCallContext views for service, operation and secondary value.
 * The class name is resolved first, because the simple name is cut from it. The display name and
 * type description come from reflective calls that fall back to empty strings. The static
 * resolveClassName is also used by ReflectiveServiceInfo. Construction flips the shared
 * RuntimeFlags.toggle whenever RuntimeFlags.counter was non-zero on entry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public final class ReflectiveServiceName implements ExitCallContext
{
  private static final Logger LOG = Logger.getLogger(xorDecode(toCharArrayXor("")));
  
  private static final String[] nameFields = {xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor(""))};
  private static final String[] nameMethods = {xorDecode(toCharArrayXor("")), xorDecode(toCharArrayXor(""))};
  private static final String[] classMethodNames = {xorDecode(toCharArrayXor(""))};
  /**
   * Holds five entries filled by the static block below. Index 3 names the method resolveClassName
   * invokes, and the others are debug texts.
   */
  private static final String[] messages;
  private final String className;
  private final String simpleName;
  private final String displayName;
  private final String typeDescription;
  
  public ReflectiveServiceName(Object serviceObject)
  {
    // Read before the lookups, so the toggle decision uses the counter value at entry.
    int counter = RuntimeFlags.counter;
    className = resolveClassName(serviceObject);
    simpleName = simpleNameOf(className);
    displayName = readDisplayName(serviceObject);
    typeDescription = readTypeDescription(serviceObject);
    if (counter != 0)
    {
      RuntimeFlags.toggle = !RuntimeFlags.toggle;
    }
  }

  public String getSimpleName()
  {
    return simpleName;
  }

  public String getClassName()
  {
    return className;
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public String getTypeDescription()
  {
    return typeDescription;
  }

  /**
   * These ExitCallContext getters return the same values as getSimpleName, getDisplayName and
   * getTypeDescription.
   */
  public String getServiceName()
  {
    return simpleName;
  }

  public String getOperationName()
  {
    return displayName;
  }

  public String getSecondaryValue()
  {
    return typeDescription;
  }

  
  private String simpleNameOf(String className)
  {
    // An empty class name returns empty at once. Otherwise the result is the text after the last
    // match of the separator literal, and an index error is logged at debug and also yields empty.
    if (StringUtils.isEmpty(className))
    {
      return "";
    }
    try
    {
      String simpleName = className.substring(className.lastIndexOf("") + 1, className.length());
      return simpleName;
    }
    catch (IndexOutOfBoundsException e)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug(messages[0], e);
      }
    }
    return "";
  }
  
  
  private String readDisplayName(Object serviceObject)
  {
    try
    {
      // Tries the two nameMethods entries through ReflectionUtil.invokeFirst. A non-String result
      // throws ClassCastException past this catch.
      Object value = ReflectionUtil.invokeFirst(serviceObject, nameMethods);
      return (String)value;
    }
    catch (ReflectionException2 e)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug(messages[1], e);
      }
    }
    return "";
  }
  
  private String readTypeDescription(Object serviceObject)
  {
    try
    {
      // Follows the same pattern as readDisplayName but over nameFields, and logs messages[4] on
      // failure.
      Object value = ReflectionUtil.invokeFirst(serviceObject, nameFields);
      return (String)value;
    }
    catch (ReflectionException2 e)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug(messages[4], e);
      }
    }
    return "";
  }


  /**
   * Never returns null. It first reads a path string from the object itself, then from the result
   * of a reflective method call, and finally falls back to empty.
   */
  public static String resolveClassName(Object serviceObject) {
    String className = ReflectionValueUtil.readPathString(serviceObject);
    if (className == null) {
      try
      {
        // classMethodNames serves as the argument array, so its one element is the String passed
        // to the method named messages[3].
        Object classObj = ReflectionUtil.invokeMethod(serviceObject, messages[3], ReflectConstants.STRING_PARAM_TYPES, classMethodNames);
        className = ReflectionValueUtil.readPathString(classObj);
      }
      catch (ReflectionException2 e)
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug(messages[2], e);
        }
      }
    }
    if (className == null) {
      className = "";
    }
    return className;
  }

  static
  {
       messages = new String[] {
        xorDecode(toCharArrayXor("")), 
    		   xorDecode(toCharArrayXor("")),
    		   xorDecode(toCharArrayXor("")),
    		   xorDecode(toCharArrayXor("")),
    		   xorDecode(toCharArrayXor(""))
    };
  };
  private static char[] toCharArrayXor(String key) {
  	char[] arr = key.toCharArray();
  	if(arr.length == 1){
  		// A single-character input is XORed with 73 here before xorDecode applies the index-0 key
  		// 42.
  		int magic = 73;
  		arr[0] = (char)(arr[0] ^ magic);
  	}
  	return arr;
  }

  // Restores an obfuscated string constant with a repeating five-value key.
  private static String xorDecode(char[] arr) {
  	for (int i = 0; i < arr.length; i++) {
  		int key;
  		// Keys cycle as 42, 109, 102, 42, 73 by index modulo 5, so index 6 uses 109.
  		switch (i % 5) {
  			case 0:
  				key = 42;
  				break;
  			case 1:
  				key = 109;
  				break;
  			case 2:
  				key = 102;
  				break;
  			case 3:
  				key = 42;
  				break;
  			default:
  				key = 73;
  				break;
  		}
  		arr[i] = (char)(arr[i] ^ key);
  	}
  	return new String(arr).intern();
  }

}
