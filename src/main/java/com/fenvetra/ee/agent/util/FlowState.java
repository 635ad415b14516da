/*
 * Three mutable static fields with no logic, shared by the whole process.
 */
package com.fenvetra.ee.agent.util;

public class FlowState {

	public static int counter;

	public static boolean primaryFlag;

	public static boolean secondaryFlag;

	private FlowState() {}
}
