package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.util.AgentIdentity;

/**
 *
 * Associates a {@link TransactionRecord} with the time accrued to that Transaction on a specific thread.
 *
 */
public class ThreadTimer {

    /**
     * The thread on which WIP is being performed for the segment.
     */
    private final Thread thread;

    /**
     * When WIP started being performed for this {@link TransactionRecord} on {@link #thread}.
     */
    private long startTime;

    private final TransactionRecord context;


    private long accumulatedTime;

    /**
     * NULL means the timer is active (has not been paused), and non-NULL means it has been paused and denotes the time
     * that the timer was paused. Using this we can lazily compute the accumulated time by
     * subtracting the current time from pauseStart and adding it to accumulatedTime.
     */
    private Long pauseStart;

    /**
     * Whether this timing segment is active.
     */
    private boolean active = false;


    /**
     * @param thread    The {@link Thread} for this timing segment.
     * @param startTime The absolute time at which execution started on the {@link #thread} for the {@link #context}.
     */
    public ThreadTimer(Thread thread, long startTime, TransactionRecord context) {
        this.thread = thread;
        this.startTime = startTime;
        this.context = context;
    }


    public Thread getThread() {
        return thread;
    }

    public long getStartTime() {
        return startTime;
    }

    public TransactionRecord getContext() {
        return context;
    }

    /**
     * Records the thread timer as having been paused
     *
     * @return the pause token to pass to {@link #resume(Long)}, or null if the timer was already paused
     */
    public Long pause() {
        if (pauseStart == null) {
            //only do this if the timer has not already been paused
            pauseStart = AgentIdentity.currentTime();
            return pauseStart;
        }
        return null;
    }

    /**
     * Gets the accumulated time, including the current pause if the timer is paused.
     *
     * @return the total elapsed time
     */
    public long getElapsedTime() {
        long elapsedTime = accumulatedTime;
        if (pauseStart != null && pauseStart != 0) {
            long offset = AgentIdentity.currentTime() - pauseStart;
            elapsedTime += offset;
        }
        return elapsedTime;
    }

    /**
     * Called when the timer is restarted after having been paused.
     *
     * @param timerPauseToken the token returned by {@link #pause()}
     */
    public void resume(Long timerPauseToken) {

        if (pauseStart != null && pauseStart.equals(timerPauseToken)) {
            //only resume the timer if this token allows it.
            long difference = AgentIdentity.currentTime() - pauseStart;
            accumulatedTime += difference;
            pauseStart = null;
        }
    }

    /**
     * Set whether the timing segment is active.
     *
     * @param active Whether the timing segment is active.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * @return boolean true if the timing segment is active, false otherwise.
     */
    public boolean isActive() {
        return active;
    }

    @Override
    public String toString() {
        return strings[0] + startTime + strings[2] + thread + strings[1] + active + '}';
    }

    private static final String[] strings;

    static {
        String[] ss = new String[3];
        ss[0] = decode("");
        ss[1] = decode("");
        ss[2] = decode("");
        strings = ss;
    }

    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 71;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 62;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
