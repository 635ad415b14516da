/*
 * Supplies the call handler, registry id, name and description for one web-service entry-point
 * interceptor. The static initializer runs once at class load. It builds both text constants by
 * masking their characters. It takes the id from the ordinal of the matching entry in
 * FastInterceptorClassRegistry.Id. It also creates one JaxWsCallHandler. createCallDescriptor
 * hands that same handler to every caller, so the base entry-point class gets one object across
 * all instances.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class JaxWsRiServiceInterceptor extends AbstractWebServiceEntryPoint {

	private static final int interceptorId;
    private static final String interceptorName;
    private static final String interceptorDescription;
    /**
     * One handler, created during class initialization and shared by all instances of this
     * interceptor.
     */
    private static JaxWsCallHandler callHandler;

	public JaxWsRiServiceInterceptor() {
	}

	@Override
	protected InterceptionHandler createCallDescriptor() {
		return callHandler;
	}

     /**
      * The id is an enum ordinal, so it moves if entries in FastInterceptorClassRegistry.Id are
      * reordered.
      */
     public int getInterceptorId() {
         return interceptorId;
     }

	public String getName() {
		return interceptorName;
	}

	public String getDescription() {
		return interceptorDescription;
	}

     static {
         // Both constants are stored with a rotating five-value XOR mask.
         char[] nameChars = "".toCharArray();
         // index % 5 picks the mask. For example, index 7 gives 7 % 5 = 2, which selects 69.
         for (int index = 0; index < nameChars.length; index++) {
             int mask;
             switch (index % 5) {
                 case 0:
                     mask = 115;
                     break;
                 case 1:
                     mask = 115;
                     break;
                 case 2:
                     mask = 69;
                     break;
                 case 3:
                     mask = 79;
                     break;
                 default:
                     mask = 64;
                     break;
             }
             // XOR is its own inverse, so applying the same mask at the same index restores the
             // input character.
             nameChars[index] = (char) (nameChars[index] ^ mask);
         }
         // intern() makes equal strings share one pooled instance.
         interceptorName = new String(nameChars).intern();
         char[] descriptionChars = "".toCharArray();
         for (int index = 0; index < descriptionChars.length; index++) {
             int mask;
             switch (index % 5) {
                 case 0:
                     mask = 115;
                     break;
                 case 1:
                     mask = 115;
                     break;
                 case 2:
                     mask = 69;
                     break;
                 case 3:
                     mask = 79;
                     break;
                 default:
                     mask = 64;
                     break;
             }
             descriptionChars[index] = (char) (descriptionChars[index] ^ mask);
         }
         interceptorDescription = new String(descriptionChars).intern();
         interceptorId = FastInterceptorClassRegistry.Id.JAXWSRIServiceInterceptor.ordinal();
         // Created last in the static block. It is assigned only here, so every later
         // createCallDescriptor call sees this instance.
         callHandler = new JaxWsCallHandler();
     }
}
