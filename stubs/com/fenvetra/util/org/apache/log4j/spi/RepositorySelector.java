/*
 * Stand-in: the relocated log4j 1.2 RepositorySelector that the agent's LogRepositorySelector implements.
 */
package com.fenvetra.util.org.apache.log4j.spi;

public interface RepositorySelector extends org.apache.log4j.spi.RepositorySelector {
}
