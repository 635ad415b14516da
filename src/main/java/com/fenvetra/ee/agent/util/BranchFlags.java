/*
 * Three mutable static fields with no logic, shared by the whole process.
 */
package com.fenvetra.ee.agent.util;

public class BranchFlags {

	public static int flowGuard;

	public static int flowState;

	public static boolean flowToggle;

	private BranchFlags() {}
}
