package com.fenvetra.ee.agent.util;

/** The engine of a kernel that instruments nothing of its own. */
public class BasicBciEngine implements BciEngine {
}
