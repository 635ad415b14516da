/*
 * Hotspot interceptor that inherits all tracking and transformation behaviour from
 * AHotspotInterceptor and adds only its identity. The name and description are built once at class
 * load by a position-keyed character transform, and the ID is its FastInterceptorClassRegistry
 * entry, whose ordinal is returned as the interceptor ID.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class HotspotInterceptor extends AHotspotInterceptor {
	private static final String NAME;
	
	private static final String DESCRIPTION;
	
	private static final FastInterceptorClassRegistry.Id ID;
	
	static {
		// Both strings come from the same loop and are interned before assignment.
		char[] cArray = "".toCharArray();
		int n = cArray.length;
		char[] cArray2 = cArray;
		for (int i = 0; n > i; ++i) {
			char[] cArray3 = cArray2;
			int n2 = i;
			char c = cArray3[n2];
			int n3 = i % 5;
			int n4 = n3 != 0 ? (n3 != 1 ? (n3 != 2 ? (n3 != 3 ? 102 : 33) : 115) : 65) : 50;
			cArray3[n2] = (char)(c ^ n4);
		}
		String string = new String(cArray2).intern();
		int n5 = n;
		NAME = string;
		
		cArray = "".toCharArray();
		n = cArray.length;
		cArray2 = cArray;
		for (int j = 0; n > j; ++j) {
			char[] cArray4 = cArray2;
			int n6 = j;
			char c = cArray4[n6];
			int n7 = j % 5;
			int n8 = n7 != 0 ? (n7 != 1 ? (n7 != 2 ? (n7 != 3 ? 102 : 33) : 115) : 65) : 50;
			cArray4[n6] = (char)(c ^ n8);
		}
		String string2 = new String(cArray2).intern();
		int n9 = n;
		DESCRIPTION = string2;
		
		ID = FastInterceptorClassRegistry.Id.HotspotInterceptor;
	}


	public HotspotInterceptor() {
		super();
	}


	/**
	 * Ordinal of the HotspotInterceptor registry entry.
	 */
	public int getInterceptorId() {
		return ID.ordinal();
	}

	public String getName() {
		return NAME;
	}

	public String getDescription() {
		return DESCRIPTION;
	}
}
