/*
 * One mutable static flag with no logic, shared by the whole process.
 */
package com.fenvetra.ee.agent.util;

public class FlowFlags {

	public static boolean alternateFlow;

	private FlowFlags() {}
}
