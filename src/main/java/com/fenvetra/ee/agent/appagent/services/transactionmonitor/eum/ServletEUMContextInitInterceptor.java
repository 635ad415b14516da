/*
 * A concrete AbstractEumInterceptor for servlet entry points. It passes the intercepted parameters
 * through unchanged, so the first two are taken as request and response, and it reports its
 * registry id, name and description.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class ServletEUMContextInitInterceptor extends AbstractEumInterceptor {
    public ServletEUMContextInitInterceptor() {
    }

    public int getInterceptorId() {
        // The id is the enum constant's ordinal, so reordering that enum changes the value
        // returned.
        return FastInterceptorClassRegistry.Id.ServletEUMContextInitInterceptor.ordinal();
    }

    @Override
    protected Object[] prepareArguments(Object params[]) {
        // The same array is returned; null params still open a filter request but skip recording
        // the request and response.
        return params;
    }

    public String getName() {
        return encodedStrings[1];
    }

    public String getDescription() {
        return encodedStrings[0];
    }
	// unmasks the XOR-masked name and description constants
	static
	{
		final char[] chars0 = "".toCharArray();
		for(int i=0,max=chars0.length;i<max;i++){
			// Both constants use the same index mod 5 key cycle: 113, 81, 16, 23, 2.
			chars0[i] ^= (
				(i % 5 == 0)?113:
				(i % 5 == 1)?81:
				(i % 5 == 2)?16:
				(i % 5 == 3)?23:
				2
				);
		};final char[] chars1 = "".toCharArray();
		for(int i=0,max=chars1.length;i<max;i++){
			chars1[i] ^= (
				(i % 5 == 0)?113:
				(i % 5 == 1)?81:
				(i % 5 == 2)?16:
				(i % 5 == 3)?23:
				2
				);
		};encodedStrings = new String[] {new String(chars0).intern(),new String(chars1).intern()};
	}
	/**
	 * Java allows the static block above to assign this blank final because it only writes the
	 * field and does not read it.
	 */
	private static final String[] encodedStrings;
}
