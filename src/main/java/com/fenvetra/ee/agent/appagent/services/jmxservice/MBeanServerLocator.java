/*
 * Deprecated helper that hands out the platform MBean server and logs what it found.
 * getMBeanServer simply delegates to a private lookup that returns null and logs at debug if the
 * platform call throws. A second private method walks every server known to MBeanServerFactory and
 * returns the first whose queryMBeans result for a fixed name is non-empty. It returns null when
 * none match or when anything throws.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.management.ManagementFactory;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

/*************************************************
 * @deprecated
 *************************************************/
@Deprecated
public class MBeanServerLocator {
	private static final String[] encodedStrings=new String[]{/*0*/charsToString(stringToChars("")), 
    /*1*/charsToString(stringToChars("")),
    /*2*/charsToString(stringToChars("")),
    /*3*/charsToString(stringToChars("")),
    /*4*/charsToString(stringToChars("")),
    /*5*/charsToString(stringToChars("")),
    /*6*/charsToString(stringToChars("")),
    /*7*/charsToString(stringToChars(""))};
    private static Logger logger = Logger.getLogger(charsToString(stringToChars("")));

	public MBeanServer getMBeanServer() {    	
    	return getPlatformMBeanServer();    	
    }

    private MBeanServer getPlatformMBeanServer() {
    		try {
			// If this call throws, the catch below logs the message and the method returns null.
			MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();
			logger.debug(encodedStrings[7]+platformMBeanServer);
			return platformMBeanServer;
		} catch (Exception e) {
			logger.debug(encodedStrings[6]+e.getMessage());
		}
		return null;
    }
    
    /**
     * Finds the first MBeanServer holding MBeans that match the query name.
     */
    private MBeanServer findJmxServerWithObjects() {
		try {

			List list = MBeanServerFactory.findMBeanServer(null);
	        // A malformed name here throws and sends control to the catch, which returns null.
	        ObjectName super_objectName = new ObjectName(encodedStrings[2]);			
	        logger.debug(encodedStrings[5]+list);    	
	        // first server that contains our beans
	        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
				MBeanServer mBeanServer = (MBeanServer) iterator.next();
				Set beans = mBeanServer.queryMBeans(super_objectName, null);
				if (beans.size() > 0) {
					logger.info(encodedStrings[3]+ mBeanServer+encodedStrings[4] + beans);				
					return mBeanServer;
				}
			}
	    	// No server held a matching MBean.
	    	logger.info(encodedStrings[0]);
			return null;
		} catch (Exception e) {
			logger.debug(encodedStrings[1]+e.getMessage());
		}
		return null;		
	}
	private static char[] stringToChars(String st){
		 char[] result = st.toCharArray();
		 // As in the sibling class, only single-character inputs are altered.
		 if (result.length == 1) result[0]=(char)(result[0] ^ 0x02); 
		 return result;
	 }
	/**
	 * Same in-place, position-keyed XOR as the other class, with its own five keys.
	 */
	private static String charsToString(char[] in){
		char[] copy = in;
		char temp;
		int int0=0;
		 for (int i=0,len=copy.length; i<len; i++) {
			 temp=copy[i];
	    	 int0=0;
			 switch(i % 5){
				 case 0: int0=70; break; 
				 case 1: int0=33; break; 
				 case 2: int0=103; break; 
				 case 3: int0=98; break; 
				 default: int0=2; break; 
			 }
			 copy[i] = (char) (temp ^ int0);
		 }
		 return (new String(copy)).intern();
	 }  
    
}
