/*
 * Runs repeatedly to drive the owning CheckScheduler's processor, one process call per run, until
 * the scheduler's counter reaches its maximum. At that point it marks the counter finished and
 * deactivates the listener. All shared state is read through CheckScheduler's static accessors on
 * the owner. The listener starts out null and is set through setListener; without a listener the
 * task still stops processing but deactivates nothing.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.util.javaspecific.Runnable;
import com.fenvetra.ee.util.spi.ScheduledTask;

class LogCheckTask
  implements Runnable
{
private LogCheckTask(CheckScheduler owner)
{
  this.owner = owner;
  this.listener = null;
}

public void setListener(ScheduledTask listener)
{
  this.listener = listener;
}

public void run()
{
  // A stopped owner means the run does nothing.
  if (CheckScheduler.isStopped(this.owner)) {
    return;
  }
  try
  {
    // With no counter there is no limit to check, so the run returns without processing.
    if (CheckScheduler.getCounter(this.owner) == null) {
      return;
    }
    // With a maximum of 5, runs that see counts 0 to 4 each process and then increment. The sixth
    // run sees 5 >= 5 and marks the counter finished. After deactivating the listener the run
    // returns, unless RuntimeFlags.controlFlag is set, in which case it goes on to process.
    if (CheckScheduler.getCounter(this.owner).getCurrentCount() >= CheckScheduler.getCounter(this.owner).getMaxCount()) 
    {
      CheckScheduler.getCounter(this.owner).setFinished(true);
      if (this.listener == null) {
        return;
      }
      this.listener.setActive(false);
      if (!RuntimeFlags.controlFlag) {
        return;
      }
    }

    if (CheckScheduler.getLogger(this.owner).isDebugEnabled()) {
      CheckScheduler.getLogger(this.owner).debug(strings[0]);
    }
    CheckScheduler.getProcessor(this.owner).process();
    // The count increases only after process returns normally, so a run that throws is not
    // counted.
    CheckScheduler.getCounter(this.owner).incrementCount();
    if (CheckScheduler.getLogger(this.owner).isDebugEnabled())
      CheckScheduler.getLogger(this.owner).debug(strings[2]
    			);
  }
  catch (Throwable t)
  {
    // Catching Throwable keeps every failure, including errors from process, from escaping run;
    // the failure is logged instead.
    CheckScheduler.getLogger(this.owner).error(strings[1], t);
  }
}

/**
 * The package-visible constructor ignores the EmptyHolder argument and delegates to the private
 * one.
 */
LogCheckTask(CheckScheduler owner, EmptyHolder emptyHolder)
{
  this(owner);
}

final CheckScheduler owner;

private ScheduledTask listener;

private static final String[] strings = {
		decode("".toCharArray()),
		decode("".toCharArray()),
		decode("".toCharArray()) };

/**
 * Uses the same in-place XOR scheme as the other classes, with keys 25, 11, 51, 66 and 31 chosen
 * by index mod 5, and interns the result.
 */
private static String decode(char[] paramArrayOfChar) {
	for (int n = 0; n < paramArrayOfChar.length; n++) {
		int key;
		switch (n % 5) {
		case 0:
			key = 25;
			break;
		case 1:
			key = 11;
			break;
		case 2:
			key = 51;
			break;
		case 3:
			key = 66;
			break;
		default:
			key = 31;
			break;
		}
		paramArrayOfChar[n] = (char) (paramArrayOfChar[n] ^ key);
	}
	return new String(paramArrayOfChar).intern();
}
}
