/*
 * Declares an empty package-private class that LogCheckTask's package constructor accepts as an
 * extra parameter and ignores.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

class EmptyHolder
{
}
