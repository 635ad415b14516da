/*
 * Concrete tracker that keeps separate atomic counters for total, sampled, buffered, inner,
 * skipped and applied calls, plus pause-check and timeout counts. applyState and setActive move
 * these counters as contexts are added and removed, and shouldCapture and isPaused compare them
 * with the SnapshotService4 limits. A failed check latches captureLimitHit or pauseLimitHit.
 * onReset drains several counters and both flags into PendingMBeanRegistration.record, while
 * clearCounters zeroes most counters and clears the registration. copy stops this tracker and
 * returns a SimpleCallStackTracker built on the same collaborators.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService3;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.ee.util.javaspecific.DefaultToggleGate;
import com.fenvetra.ee.util.reflect.ClassNameUtil;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.AtomicCounter;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.spi.ToggleFlag;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Tracks call stack usage with detailed counters and overflow flags.
 * 
 * @see SimpleCallStackTracker
 * @see Resetter
 */
public class DetailedCallStackTracker extends CallStackTracker {
    /**
     * Incremented by every applyState call and decremented by every setActive call; compared with
     * spanMax plus stackDepth.
     */
    protected final AtomicCounter totalCount = new BoundedCounter( 0 );
	private final AtomicCounter sampledCount = new BoundedCounter( 0 );
    /**
     * Raised in applyState for sampled calls that pass the skipped check; setActive never lowers
     * it, and only onReset or clearCounters zero it.
     */
    protected final AtomicCounter bufferedCount = new BoundedCounter( 0 );
    /**
     * Raised for unsampled calls that pass the skipped check, and also for sampled calls when the
     * control flag is set; compared with spanLimit.
     */
    protected final AtomicCounter innerCount = new BoundedCounter( 0 );
	/**
	 * Advanced only by isPaused; zeroed by clearCounters or resetPauseCounter, not by onReset.
	 */
	private final AtomicCounter pauseCheckCount = new BoundedCounter( 0 );
	/**
	 * Advanced by isPaused and drained by onReset, but not zeroed by clearCounters.
	 */
	private final AtomicCounter timeoutCount = new BoundedCounter( 0 );

    private final NamedExitCallCollector exitCallCollector;
    /**
     * Limits skipped captures against maxSnapshots; zeroed only by onReset, not by clearCounters.
     */
    protected final AtomicCounter skippedCount = new BoundedCounter( 0 );

	private final AtomicCounter appliedCount = new BoundedCounter( 0 );
	/**
	 * Latched when isPaused fails; onReset reports it and clears it in one step.
	 */
	private final ToggleFlag pauseLimitHit = new DefaultToggleGate();
    protected final ToggleFlag captureLimitHit = new DefaultToggleGate();

	protected final SnapshotService3 snapshotService;
	private final PendingMBeanRegistration mbeanRegistration;

	private static final Logger logger = Logger.getLogger( decode( prepare( "" ) ) );

	private static final String[] messages = new String[] {
			decode( prepare( "" ) ),
			decode( prepare( "" ) ),
            decode( prepare( "" ) ),
            decode( prepare( "" ) ),
            decode( prepare( "" ) ),
            decode( prepare( "" ) ),
            decode( prepare( "" ) ),
            decode( prepare( "" ) ),
            decode( prepare( "" ) ),
			decode( prepare( "" ) ),
			decode( prepare( "" ) ),
			decode( prepare( "" ) ),
			decode( prepare( "" ) ),
			decode( prepare( "" ) ),
			decode( prepare( "" ) ),
			decode( prepare( "" ) ),
			decode( prepare( "" ) ),
			decode( prepare( "" ) ),
			decode( prepare( "" ) ),
			decode( prepare( "" ) ),
			decode( prepare( "" ) )
		};

	public DetailedCallStackTracker( final Scheduler generator, final SnapshotService3 container,
			final CommonServices commonServices )
	{
		super( generator, commonServices );
		this.snapshotService = container;

		// The collector is handed this tracker and only starts running once start schedules it.
		exitCallCollector = new NamedExitCallCollector( this );
		mbeanRegistration = new PendingMBeanRegistration( this, commonServices );
	}


	@Override
	public synchronized void start()
	{
		super.start();

		// Runs first after 500 ms and then every 500 ms, in addition to the base class's two
		// tasks.
		schedule( exitCallCollector, 500l, AgentTimeUnit.MILLISECONDS );
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
    public void applyState( final boolean doSampling, final boolean skipped )
	{
		final boolean flag = AgentFlags.controlFlag != 0;

		// Every call counts toward the total, skipped or not.
		totalCount.incrementAndGet();

		if ( skipped )
		{
			skippedCount.incrementAndGet();
		}

		// With the control flag set, a skipped call is counted by the later branches as well
		if ( !skipped || flag )
		{
			if ( doSampling )
			{
				sampledCount.incrementAndGet();
				bufferedCount.incrementAndGet();

				if ( flag )
				{
					innerCount.incrementAndGet();
				}
			}
			else
			{
				innerCount.incrementAndGet();
			}
		}

		if ( logger.isDebugEnabled() )
		{
			logger.debug( messages[19] + this );
		}

		// Counts every applyState call; onReset reports the count and zeroes it.
		appliedCount.incrementAndGet();
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
    public void setActive( final boolean s )
	{
		// Only the total and sampled counters are lowered; buffered, inner and skipped stay until
		// onReset or clearCounters.
		totalCount.decrementAndGet();

		if ( s )
		{
			sampledCount.decrementAndGet();
		}

		if ( logger.isDebugEnabled() )
		{
			logger.debug( messages[18] + this );
		}
	}


	/**
	 * {@inheritDoc}
	 * 
	 * @see com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackTracker#shouldCapture(boolean, boolean,
	 *      TransactionContext2)
	 */
	@Override
    public boolean shouldCapture( final boolean bore, final boolean s, final TransactionContext2 ctx )
	{
		// A forced capture bypasses every counter and does not latch captureLimitHit.
		if ( TransactionMonitorService4.getInstance().isCaptureForced() )
		{
			return true;
		}

		// Skipped calls are only checked against their own limit
		if ( s )
		{
			// Skipped calls pass while fewer than maxSnapshots have been counted, e.g. with a
			// limit of 10, a count of 9 passes and 10 does not.
			return skippedCount.get() < SnapshotService4.maxSnapshots;
		}

		final boolean flag = AgentFlags.controlFlag != 0;
		boolean result = true;

		// Sampled call stack
		if ( bore )
		{
			// A sampled call needs the snapshot service not ready, fewer sampled calls than
			// stackDepth and fewer buffered calls than the callStackBuffer value.
			result = !snapshotService.isReady()
			 && ( sampledCount.get() < SnapshotService4.stackDepth )
			 && ( bufferedCount.get() < SnapshotService4.callStackBuffer.get() );
		}

		// With the control flag set, this check also runs for sampled call stacks
		if ( !bore || flag )
		{
            // The total limit is spanMax plus stackDepth, e.g. 20 + 5 = 25, so a total of 25 is
            // rejected. This assignment replaces any result from the sampled check rather than
            // combining with it.
            final int maxAllowedSent = SnapshotService4.spanMax + SnapshotService4.stackDepth;
			result = !snapshotService.isReady()
 && ( totalCount.get() < maxAllowedSent )
			 && ( innerCount.get() < SnapshotService4.spanLimit );

			if ( !result && logger.isDebugEnabled() )
			{
				logger.debug( messages[5] + snapshotService.isReady() + messages[6] + totalCount.get()
						+ messages[3] + maxAllowedSent
						+ messages[8] + messages[7] + ctx.getDescription() + messages[4] + ctx.getIdentifier() );
			}
		}

		// Remember that the capture limit was reached
		if ( !result )
		{
			// The flag stays set until onReset or clearCounters clears it.
			if ( !captureLimitHit.get() )
			{
				captureLimitHit.set( true );
			}
		}

		return result;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isPaused()
	{
		// Short-circuiting means each counter is checked before it is incremented. With
		// spanTimeout 3 and timeoutCount 2, the check 2 < 3 passes, the counter becomes 3, and 3
		// <= 3 passes. The next call fails at 3 < 3 without incrementing. True means the counts
		// are still within both limits.
		boolean result = ( pauseCheckCount.get() < SnapshotService4.spanWindow )
			&& ( timeoutCount.get() < SnapshotService4.spanTimeout )
			&& ( timeoutCount.incrementAndGet() <= SnapshotService4.spanTimeout )
			&& ( pauseCheckCount.incrementAndGet() <= SnapshotService4.spanWindow );

		if ( !result )
		{
			if ( !pauseLimitHit.get() )
			{
				pauseLimitHit.set( true );
			}
			
			if ( logger.isDebugEnabled() )
			{
				logger.debug( messages[1] + pauseCheckCount.get()
						+ messages[3] + SnapshotService4.spanWindow
						+ messages[0] + messages[2] + timeoutCount.get()
						+ messages[3] + SnapshotService4.spanTimeout
						);
				
			}
		}

		return result;
	}


	@Override
    void clearCounters()
	{
		// Clears everything except skippedCount and timeoutCount, which onReset drains instead.
		pauseCheckCount.set( 0 );
		totalCount.set( 0 );
		sampledCount.set( 0 );
		bufferedCount.set( 0 );
		innerCount.set( 0 );
		appliedCount.set( 0 );

		mbeanRegistration.clear();

		pauseLimitHit.set( false );
		captureLimitHit.set( false );
	}


	/**
	 * {@inheritDoc}
	 * 
	 * @see com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackTracker#onReset()
	 */
	@Override
    void onReset()
	{
		// Get counters and reset
		final int fins = bufferedCount.getAndSet( 0 );
		// Each counter is read and zeroed in one atomic step, so a concurrent increment lands
		// either in this report or in the next one.
		final int inners = innerCount.getAndSet( 0 );

		if ( logger.isDebugEnabled() )
		{
			logger.debug( messages[20] + skippedCount.get() );
		}
		final int skipped = skippedCount.getAndSet( 0 );

		final int timeouts = timeoutCount.getAndSet( 0 );
        final int applied = appliedCount.getAndSet( 0 );

		// Both limit flags are read and cleared in the same step, so each report covers only the
		// period since the previous reset.
		mbeanRegistration.record( fins, inners, skipped, applied, timeouts,
			// Overflow states
			captureLimitHit.getAndSet( false ), pauseLimitHit.getAndSet( false ) );
	}


	/**
	 * Resets the counter used by {@link #isPaused()}.
	 */
	private void resetPauseCounter()
	{
		// Only the pause-check count is cleared; timeoutCount keeps its value until onReset.
		pauseCheckCount.getAndSet( 0 );
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public CallStackTracker2 copy()
	{
		// This tracker's scheduled tasks are cancelled before the replacement is built; the
		// replacement is returned without being started.
		stop();
		return new SimpleCallStackTracker( scheduler, snapshotService, commonServices );
	}


	@Override
	public String toString()
	{
		// Starts with the short class name, then appends the pending snapshot count, the counters,
		// the depth and the skipped count.
		final StringBuilder sb = new StringBuilder( ClassNameUtil.getShortName( this.getClass() ) );
		sb.append( messages[14] ).append( snapshotService.getPendingCount() ).append( messages[16] );
		sb.append( messages[9] ).append( totalCount ).append( messages[12] );
		sb.append( messages[13] ).append( sampledCount ).append( messages[12] );
		sb.append( messages[11] ).append( bufferedCount ).append( messages[12] );
		sb.append( messages[15] ).append( innerCount ).append( messages[12] );
		sb.append( messages[10] ).append( getDepth() ).append( messages[12] );
        sb.append( messages[17] + skippedCount.get() + "" );

		return sb.toString();
	}


    static Logger getDetailedLogger()
	{
		return logger;
	}

    /**
     * Lets code in this package clear the pause-check count of a given tracker without exposing
     * the private method.
     */
    static void resetPauseCounterOf( DetailedCallStackTracker _tracker )
	{
		_tracker.resetPauseCounter();
	}

	/**
	 * Same scheme as the base class: only a one-character array is XORed, here with its own fixed
	 * value.
	 */
	private static char[] prepare( final String s )
	{
		char[] stringChars = s.toCharArray();
		if ( stringChars.length == 1 )
			stringChars[0] = ( char ) ( stringChars[0] ^ 81 );

		return stringChars;
	}

	/**
	 * Each character is XORed with a value chosen by cycling the key by position i % key length
	 * through the switch; the array is modified in place and the result is interned.
	 */
	private static String decode( final char[] stringChar )
	{
		String key = "utYfQ";
		String result = null;
		char[] keybuf = key.toCharArray();
		int keylength = keybuf.length;
		for ( int i = 0, n = stringChar.length; i < n; i++ )
		{
			char key_char = keybuf[i % keylength];
			switch ( key_char )
			{
			case 'u':
				key_char = 15;
				break;
			case 't':
				key_char = 97;
				break;
			case 'Y':
				key_char = 71;
				break;
			case 'f':
				key_char = 100;
				break;
			case 'Q':
				key_char = 81;
				break;
			default:
				key_char = 81;
				break;
			}
			stringChar[i] = ( char ) ( stringChar[i] ^ key_char );
		}
		result = new String( stringChar ).intern();
		return result;
	}

}
