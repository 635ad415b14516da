package com.fenvetra.ee.agent.util;

/** The engine of the proxy's kernel, whose agents instrument their own code. */
public class SimpleBciEngine implements BciEngine {
}
