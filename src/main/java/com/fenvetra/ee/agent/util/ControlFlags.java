/*
 * Nine mutable static fields with no logic, visible to all code in the process.
 */
package com.fenvetra.ee.agent.util;

public class ControlFlags {

	public static boolean breakGuard;

	public static int countGuard;

	public static int flag;

	public static int flowCounter;

	public static boolean flowSwitch;

	public static boolean flowToggle;

	public static int loopBreakFlag;

	public static int loopGuard;

	public static boolean toggleState;

	private ControlFlags() {}
}
