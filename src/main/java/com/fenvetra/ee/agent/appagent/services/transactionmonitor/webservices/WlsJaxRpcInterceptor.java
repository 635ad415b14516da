/*
 * Registers a WebLogic JAX-RPC service entry point. It reports an id taken from a registry enum
 * ordinal, a fixed name and a description, and it hands out one shared
 * WlsJaxRpcInterceptionHandler.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class WlsJaxRpcInterceptor extends AbstractWebServiceEntryPoint {
    /**
     * The id is tied to the enum constant's ordinal, so reordering the registry's constants
     * changes it.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.WLSJAXRPCServiceInterceptor.ordinal();
    /**
     * This static field is not final but is assigned only here, so every instance and call shares
     * one handler.
     */
    private static WlsJaxRpcInterceptionHandler handler = new WlsJaxRpcInterceptionHandler();
    private static final String interceptorName = decode(decodeChars(""));
    private static final String interceptorDescription = decode(decodeChars(""));

    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    protected InterceptionHandler createCallDescriptor() {
        // Returns the shared handler rather than creating one.
        return handler;
    }

    public String getName() {
        return interceptorName;
    }

    public String getDescription() {
        return interceptorDescription;
    }
  	private static char[] decodeChars(String str) {
  		char[] chars = str.toCharArray();
		
		return chars;
  	}   	  	
   	// XOR-decodes an obfuscated string literal
   	private static String decode(char[] chars) {
   		int size = chars.length;

   		// Each character is XORed with a key chosen by index modulo 5; for example, indices 0 and
   		// 2 both use 67.
   		for(int i = 0; i < size; i++) {
   			switch(i % 5) {
   				case 0 : { chars[i] ^= 67; break; }
   				case 1 : { chars[i] ^= 40; break; }
   				case 2 : { chars[i] ^= 67; break; }
   				case 3 : { chars[i] ^= 61; break; }
   				default : { chars[i] ^= 24; }
   			}
   		}

   		return new String(chars).intern();
   	}
}
