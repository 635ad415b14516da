/*
 * Runnable that sets the owning MemoryOperationScheduler's counter back to zero each time it runs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.javaspecific.AgentRunnable;

class ResetCounterTask implements AgentRunnable {
				final MemoryOperationScheduler owner;
				ResetCounterTask(final MemoryOperationScheduler owner) {
					this.owner = owner;
				}

				public void run() {
					MemoryOperationScheduler.getCounter(owner).set(0);
				}
			}
