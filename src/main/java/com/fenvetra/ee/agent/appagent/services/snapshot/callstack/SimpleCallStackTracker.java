/*
 * Lighter tracker that keeps three atomic counters: total, sampled and buffered. applyState
 * increments the total on every call, the sampled count for sampled contexts and the buffered
 * count on every call. setActive lowers only the total and sampled counts, so the buffered count
 * falls only in onReset or clearCounters. shouldCapture compares all three with SnapshotService4
 * limits and ignores the skipped flag and the context. copy stops this tracker and returns a
 * DetailedCallStackTracker built on the same collaborators.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService3;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.ee.util.reflect.ClassNameUtil;
import com.fenvetra.ee.util.spi.AtomicCounter;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Tracks call stack usage with counters checked against the snapshot limits.
 *
 * @see DetailedCallStackTracker
 * @see Resetter
 */
public class SimpleCallStackTracker extends CallStackTracker
{
	private final AtomicCounter totalCount = new BoundedCounter( 0 );
	private final AtomicCounter sampledCount = new BoundedCounter( 0 );
	/**
	 * Raised by every applyState call regardless of sampling, and never lowered by setActive.
	 */
	private final AtomicCounter bufferedCount = new BoundedCounter( 0 );

	private final SnapshotService3 snapshotService;

	private static final Logger logger = Logger.getLogger( decode( prepare( "" ) ) );

	private static final String[] messages = new String[] {
			decode( prepare( "" ) ),
			decode( prepare( "" ) ),
			decode( prepare( "" ) ),
			decode( prepare( "" ) ),
			decode( prepare( "" ) ),
			decode( prepare( "" ) ),
			decode( prepare( "" ) )
		};

	public SimpleCallStackTracker( final Scheduler generator, final SnapshotService3 container, final CommonServices commonServices )
	{
		super( generator, commonServices );
		this.snapshotService = container;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
    public void applyState( final boolean doSample, final boolean skip )
	{
		totalCount.incrementAndGet();

		if ( doSample )
		{
    		sampledCount.incrementAndGet();
		}

		// Buffered is counted for every call, whether sampled or skipped.
		bufferedCount.incrementAndGet();

		if ( logger.isDebugEnabled() )
		{
			logger.debug( messages[0] + this );
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
    public void setActive( final boolean s )
	{
		// The total and sampled counts mirror applyState; the buffered count is left for onReset.
		totalCount.decrementAndGet();

		if ( s )
		{
			sampledCount.decrementAndGet();
		}

		if ( logger.isDebugEnabled() )
		{
			logger.debug( messages[6] + this );
		}
	}


	/**
	 * Always returns true.
	 */
	@Override
    public boolean isPaused()
	{
		return true;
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
		if ( TransactionMonitorService4.getInstance().isCaptureForced() )
		{
			return true;
		}

		// The buffer check is strict, while the sampled and total checks allow equality. With
		// stackDepth 5, a sampledCount of 5 still passes, but with a buffer of 10, a bufferedCount
		// of 10 fails.
		final boolean result = ( bufferedCount.get() < SnapshotService4.callStackBuffer.get() )
			&& ( sampledCount.get() <= SnapshotService4.stackDepth )
			&& ( totalCount.get() <= SnapshotService4.maxCallStacks )
			&& !snapshotService.isReady();

		return result;
	}


	@Override
    void clearCounters()
	{
		// Zeroes all three counters; the depth counter is handled by the base class.
		totalCount.set( 0 );
		sampledCount.set( 0 );
		bufferedCount.set( 0 );
	}


	@Override
    void onReset()
	{
		// Only the buffered count is drained, because the total and sampled counts are balanced by
		// setActive as contexts are removed.
		bufferedCount.set( 0 );
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public CallStackTracker2 copy()
	{
		// This tracker's tasks are cancelled first; the returned detailed tracker is not started.
		stop();
		return new DetailedCallStackTracker( scheduler, snapshotService, commonServices );
	}


	@Override
	public String toString()
	{
		// Shows the buffered, total and sampled counts against their limits, followed by the
		// snapshot service's ready state.
		final StringBuilder sb = new StringBuilder( ClassNameUtil.getShortName( this.getClass() ) );
		
		sb.append( messages[4] ).append( bufferedCount.get() ).append( "" ).append( SnapshotService4.callStackBuffer.get() );
		
		sb.append( messages[2] ).append( totalCount.get() ).append( messages[5] ).append( SnapshotService4.maxCallStacks );
		sb.append( messages[3] ).append( sampledCount.get() ).append( messages[5] ).append( SnapshotService4.stackDepth );
		sb.append( messages[1] ).append( snapshotService.isReady() );

		return sb.toString();
	}

	/**
	 * Only a one-character array is changed, by XOR with this class's fixed value.
	 */
	private static char[] prepare( final String s )
	{
		char[] stringChars = s.toCharArray();
		if ( stringChars.length == 1 )
			stringChars[0] = ( char ) ( stringChars[0] ^ 109 );

		return stringChars;
	}

	/**
	 * Each character is XORed with a key value chosen by position i % key length through the
	 * switch; the array is modified in place and the result is interned.
	 */
	private static String decode( final char[] stringChar )
	{
		String key = "onUjm";
		String result = null;
		char[] keybuf = key.toCharArray();
		int keylength = keybuf.length;
		for ( int i = 0, n = stringChar.length; i < n; i++ )
		{
			char key_char = keybuf[i % keylength];
			switch ( key_char )
			{
			case 'o':
				key_char = 25;
				break;
			case 'n':
				key_char = 19;
				break;
			case 'U':
				key_char = 15;
				break;
			case 'j':
				key_char = 9;
				break;
			case 'm':
				key_char = 109;
				break;
			default:
				key_char = 109;
				break;
			}
			stringChar[i] = ( char ) ( stringChar[i] ^ key_char );
		}
		result = new String( stringChar ).intern();
		return result;
	}
}
