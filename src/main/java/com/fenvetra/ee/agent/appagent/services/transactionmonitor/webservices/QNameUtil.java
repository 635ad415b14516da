package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.bciengine.templates.IQName;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * class designed to abstract out SAAJ QName or XMLBeans QName implementation classes
 * 
 */
public class QNameUtil {

    private static final Logger logger = Logger.getLogger(decodeString(toXorChars("")));
    public static final String qnameGetter;
    public static final String localPartGetter;
    private static final String[] strings;

    static {
		strings = new String[2];
		localPartGetter = decodeString(toXorChars(""));
		qnameGetter = decodeString(toXorChars(""));
		strings[0] = decodeString(toXorChars(""));
		strings[1] = decodeString(toXorChars(""));
    }

    /**
     * Reads the qname of the given object and resolves its local part.
     * @param source being represented as a qname
     * @return always an empty string
     */
    public static String extractLocalPart(Object source){
        try{
            Object qname = ReflectionUtil.invokeNoArg(source, qnameGetter);
            getLocalPart2(qname);
        } catch (ReflectionException2 re){
            if (!re.isSuppressed()){
                logger.warn(strings[0] + source, re);
            }
        }

        return "";
    }

    /**
     *
     * @param qname to get local part of.  Supports both SAAJ and JAXP implementation classes
     * @return String containing local part or empty string ("") if qname object is null
     */
    public static String getLocalPart2(Object qname){
        if (qname == null){ return "";}

        try{
            String localPart = null;
            if (qname instanceof IQName){
                localPart = ((IQName) qname).getLocalPart();
                if (!RuntimeFlags.fallbackEnabled) return localPart;
            }

            localPart = (String) ReflectionUtil.invokeNoArg(qname, localPartGetter);
            return localPart;
        } catch (ReflectionException2 re){
            if (!re.isSuppressed()){
                logger.warn(strings[1] + qname, re);
            }
        }

        return "";
    }

    
    private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= (char) 'Y';
		}
		return chars;
	}

	private static String decodeString(char[] chars) {
		for (int i = 0, n = chars.length; i < n; i++) {
			char c = chars[i];
			int k = i % 5;
			switch (k) {
				case 0:
					k = 14;
					break;
				case 1:
					k = 66;
					break;
				case 2:
					k = 51;
					break;
				case 3:
					k = 86;
					break;
				default:
					k = 89;
					break;
			}
			chars[i] = (char) (c ^ k);
		}
	
		return new String(chars).intern();
	}

	
}
