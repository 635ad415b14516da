package com.fenvetra.ee.agent.appagent.kernel;

/**
 * Empty placeholder class.
 */
class EmptyPlaceholder {
}
