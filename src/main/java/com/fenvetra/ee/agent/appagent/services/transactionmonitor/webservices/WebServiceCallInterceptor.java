/*
 * An exit-call tracker that differs from WebServiceExitCall3 only in the vendor name it reports, a
 * constant built when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

public class WebServiceCallInterceptor extends WebServiceExitCall3 {
    private static final String typeName = decode(decodeChars(""));

    public WebServiceCallInterceptor(MethodExecutionEnvironment executionEnv, ExitCallContext context) {
        // Passes the execution environment and exit-call context straight to the superclass.
        super(executionEnv, context);
    }

    @Override
    protected String getVendorName() {
        // Every instance reports the same name.
        return typeName;
    }
  	private static char[] decodeChars(String str) {
  		char[] chars = str.toCharArray();
		
		return chars;
  	}   	  	
   	// XOR-decodes an obfuscated string literal
   	private static String decode(char[] chars) {
   		int size = chars.length;

   		// Each character is XORed with a key chosen by index modulo 5; for example, index 3 uses
   		// 27.
   		for(int i = 0; i < size; i++) {
   			switch(i % 5) {
   				case 0 : { chars[i] ^= 119; break; }
   				case 1 : { chars[i] ^= 20; break; }
   				case 2 : { chars[i] ^= 40; break; }
   				case 3 : { chars[i] ^= 27; break; }
   				default : { chars[i] ^= 19; }
   			}
   		}

   		return new String(chars).intern();
   	}
}
