/*
 * Abstract base that decides whether a transaction's call stack may be captured, with subclasses
 * supplying the counter logic. containsNode rejects everything while the paused gate is set and
 * otherwise asks the subclass's shouldCapture, recording each rejection with the Resetter. addNode
 * and removeNode pass the context's sampling and skipped flags to the subclass hooks applyState
 * and setActive. A depth counter shared with subclasses is checked by isActive and zeroed by reset
 * and resetState. start schedules the short and long tasks through the Scheduler and keeps their
 * handles so stop can cancel them.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.ee.util.javaspecific.DefaultToggleGate;
import com.fenvetra.ee.util.javaspecific.Runnable;
import com.fenvetra.ee.util.reflect.ClassNameUtil;
import com.fenvetra.ee.util.spi.AtomicCounter;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class CallStackTracker implements CallStackTracker2 {

	/**
	 * Changed only through setDepth, reset and resetState; setDepth never leaves it below zero.
	 */
	private final AtomicCounter depthCounter = new BoundedCounter(0);
    protected final com.fenvetra.ee.util.spi.Scheduler scheduler;
	protected final CommonServices commonServices;

	private final Resetter resetter;

	private final ShortTask shortTask;
    private final LongTask longTask;

	private final List<ScheduledTask> scheduledTasks = new ArrayList <ScheduledTask>();
	/**
	 * When set, containsNode rejects every context before shouldCapture is consulted.
	 */
	private final DefaultToggleGate pausedGate = new DefaultToggleGate();

	private static Logger logger = Logger.getLogger(decode( prepare( "" ) ));

    private static final String[] messages = new String[] {
			decode( prepare( "" ) ),
			decode( prepare( "" ) ),
            decode( prepare( "" ) ),
            decode( prepare( "" ) )
    };

    // Interval of the long task, in minutes
    private static int longTaskInterval = 15;

	/**
	 * Creates a tracker using the given {@link Scheduler} and
	 * {@link CommonServices}.
	 *
	 * @param commonServices
	 */
	public CallStackTracker( final com.fenvetra.ee.util.spi.Scheduler scheduler, final CommonServices commonServices )
	{
		// The Resetter is created before the tasks because LongTask is handed this same instance.
		this.resetter = new Resetter( commonServices, this );

		this.shortTask = new ShortTask( this );
		this.longTask = new LongTask( resetter );

        this.scheduler = scheduler;
		this.commonServices = commonServices;
	}

	public synchronized void start()
    {
		// schedule uses the delay as both the initial delay and the period, so the short task
		// first runs after 60 seconds and then every 60 seconds.
		schedule( shortTask, 60l, AgentTimeUnit.SECONDS );
		// The interval is converted from minutes to seconds: the default 15 gives a first run
		// after 900 seconds and a period of 900 seconds.
		schedule( longTask, longTaskInterval * 60, AgentTimeUnit.SECONDS );
    }

	public synchronized void stop() {
		// Each handle is cancelled with interruption allowed, and the list is emptied afterwards
		// so a later start begins with only the new handles.
		for ( Iterator iterator = scheduledTasks.iterator(); iterator.hasNext(); ) {
					ScheduledTask i = (ScheduledTask) iterator.next();

			i .cancel( true );

			if (AgentFlags.controlFlag != 0)
				break;
    }
		scheduledTasks.clear();

        if ( logger.isDebugEnabled() ) {
            logger.debug(messages[0] + ClassNameUtil.getShortName( getClass() ));
    }
    }


	/**
	 * Apply the counter adjustments for the given context
	 *
	 * @param transactionContext
	 */
	public final void addNode(final TransactionContext2 transactionContext) {
		// Sampling is the inverse of isSamplingDisabled, derived the same way in removeNode and
		// containsNode so a paired add and remove adjust the same counters.
		final boolean doSampling = !transactionContext.isSamplingDisabled();

		applyState( doSampling, transactionContext.isSkipped() );
    }


	/**
	 * Undo the counter adjustments for the given context
	 *
	 * @param transactionContext
	 */
	public final void removeNode(final TransactionContext2 transactionContext) {
		final boolean doSampling = !transactionContext.isSamplingDisabled();

		// Only the sampling flag is forwarded; the skipped flag plays no part on removal.
		setActive( doSampling );
    }


	/**
	 * Apply adjustments to counters
	 *
	 * @param doSampling
	 * @param skipped
	 */
	public abstract void applyState( boolean doSampling, boolean skipped );


	/**
	 * Adjust counters when removing a node
	 *
	 * @param doSampling
	 */
	public abstract void setActive( boolean doSampling );


	/**
	 * Determine if the call count is acceptable
	 */
	public boolean isActive() {
		// Active only while the depth is strictly below the minimum: with minDuration 5, a depth
		// of 4 is active and 5 is not.
		return depthCounter.get() < SnapshotService4.minDuration;
    }

    public void setDepth( int _depth )
    {
        // Adds a signed delta and clamps any negative result to zero, e.g. depth 2 with
        // setDepth(-5) gives -3, which is reset to 0.
        if( depthCounter.addAndGet( _depth ) < 0 )
        {
            depthCounter.set( 0 );
        }
    }

	/**
	 * Determine if {@link TransactionContext2} should be captured
	 *
	 * @param transactionContext
	 */
	public final boolean containsNode(final TransactionContext2 transactionContext) {
		// The paused check comes first, so rejections while paused are not recorded with the
		// Resetter.
		if ( pausedGate.get() ) {
					logger.debug(messages[1]);

			return false;
}

		final boolean accept = shouldCapture( !transactionContext.isSamplingDisabled(), transactionContext.isSkipped(), transactionContext);

		if ( !accept )
        {
			resetter.recordRejection();

            if ( logger.isDebugEnabled() )
            {
                logger.debug(messages[2] + this);
}
		}

		return accept;
	}


	public void setPaused( final boolean flag ) {
		// This gate is separate from the abstract isPaused, which subclasses answer from their own
		// counters.
		pausedGate.set( flag );

		logger.debug(messages[3]);
	}

	/**
	 * @param doSampling
	 * @param skipped
	 * @param ctx
	 */
    public abstract boolean shouldCapture( boolean doSampling, boolean skipped, TransactionContext2 ctx );


	public abstract boolean isPaused();


	public final void reset()
    {
		// Resets the Resetter, zeroes the depth counter, then lets the subclass zero its own
		// counters.
		resetter.reset();
		depthCounter.set( 0 );

		clearCounters();
	}


	public abstract CallStackTracker2 copy();


    abstract void clearCounters();


    /**
     * Unlike reset, this rolls the Resetter over and calls onReset, in which a subclass may drain
     * its counters.
     */
    final void resetState()
    {
		depthCounter.set( 0 );
		resetter.rollover();

    	onReset();
	}

    abstract void onReset();


	public int getDepth() {
		return depthCounter.get();
    }

    /**
     * Repeats at a fixed period equal to the initial delay; the handle is kept so stop cancels it,
     * including tasks scheduled by subclasses.
     */
    public ScheduledTask schedule( final Runnable _task, final long _delay, final AgentTimeUnit _unit ) {
		final ScheduledTask r = scheduler.scheduleRepeating( _task, _delay, _delay, _unit );
		scheduledTasks.add( r );

		return r;
    }


    @Override
    public abstract String toString();

	static int getLongTaskInterval () {
		return longTaskInterval;
    }

    static Logger getBaseLogger() {
		return logger;
    }

	/**
	 * Only a one-character array is changed, by XOR of that character with a fixed value; any
	 * other length is returned as is.
	 */
	private static char[] prepare( final String s ) {
		char[] stringChars = s.toCharArray();
		if ( stringChars.length == 1 )
			stringChars[0] = ( char ) ( stringChars[0] ^ 86 );

		return stringChars;
	}

	/**
	 * Each character is XORed with a value picked by cycling through the key characters by
	 * position i % key length and mapping each through the switch; the input array is modified in
	 * place and the result is interned.
	 */
	private static String decode( final char[] stringChar ) {
		String key = "+=5[3";
		String result = null;
		char[] keybuf = key.toCharArray();
		int keylength = keybuf.length;
		for ( int i = 0, n = stringChar.length; i < n; i++ ) {
			char key_char = keybuf[i % keylength];
			switch ( key_char ) {
			case '+':
				key_char = 43;
				break;
			case '=':
				key_char = 2;
				break;
			case '5':
				key_char = 61;
				break;
			case '[':
				key_char = 93;
				break;
			case '3':
				key_char = 86;
				break;
			default:
				key_char = 86;
				break;
			}
			stringChar[i] = ( char ) ( stringChar[i] ^ key_char );
		}
		result = new String( stringChar ).intern();
		return result;
	}
}
