/*
 * Registers a Spring-WS post-processing entry point with the web-service framework. It reports an
 * id taken from a registry enum ordinal, a name and a description, and it returns one shared
 * SpringWsInterceptionHandler for every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class SpringWsPostInterceptor extends AbstractWebServiceEntryPoint {
    /**
     * The id is the enum constant's ordinal, so it changes if constants are reordered in
     * FastInterceptorClassRegistry.Id.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.SpringWSInterceptorPost2dot0.ordinal();
    private static final String interceptorName = decode(decodeChars(""));
    private static final String interceptorDescription = decode(decodeChars(""));
    /**
     * A single static handler serves all instances and all calls.
     */
    private static final SpringWsInterceptionHandler handler = new SpringWsInterceptionHandler();

    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    protected InterceptionHandler createCallDescriptor() {
        // Returns the shared handler and never constructs a new one.
        return handler;
    }

    public String getName() {
        return interceptorName;
    }

    public String getDescription() {
        return interceptorDescription;
    }
  	private static char[] decodeChars(String str) {
  		// This variant has no special one-character step, so its characters go straight to decode.
  		char[] chars = str.toCharArray();
		
		return chars;
  	}   	  	
   	// XOR-decodes an obfuscated string literal
   	private static String decode(char[] chars) {
   		int size = chars.length;

   		// The XOR key cycles every five positions; for example, index 5 wraps back to case 0 and
   		// uses 87.
   		for(int i = 0; i < size; i++) {
   			switch(i % 5) {
   				case 0 : { chars[i] ^= 87; break; }
   				case 1 : { chars[i] ^= 97; break; }
   				case 2 : { chars[i] ^= 14; break; }
   				case 3 : { chars[i] ^= 9; break; }
   				default : { chars[i] ^= 81; }
   			}
   		}

   		return new String(chars).intern();
   	}
}
