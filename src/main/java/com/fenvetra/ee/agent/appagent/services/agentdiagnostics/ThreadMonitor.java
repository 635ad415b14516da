/*
 * Samples every live JVM thread on a background daemon thread and writes per-thread records
 * through ThreadStateLogger into a folder named from the start time. start creates the folder and
 * launches the thread, run guards monitorThreads, and each pass compares every non-ignored
 * thread's state with the one last recorded, logging transitions and runnable threads, after which
 * pause sleeps. The running flag, the ignored prefixes and the sleep interval are set from other
 * threads, which is why they are volatile or atomic.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.util.RuntimeFlags;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadMonitor
        implements Runnable
{
    /**
     * Keyed by Thread object; entries are added on first sighting and never removed here, so a
     * record carries the last state seen across passes.
     */
    private Map<Thread, ThreadRecord> threadStates = new ConcurrentHashMap();

    private volatile boolean running;
    private String outputPath;
    private volatile String ignoredPrefixes[];
    /**
     * Pause between passes in milliseconds, starting at 2; a value of 0 falls back to a fixed 2 ms
     * sleep in pause.
     */
    private AtomicInteger sleepMillis = new AtomicInteger(2);

    private static final int IDLE_SLEEP_MILLIS = 2;

    public static final String DUMP_DIR_PREFIX = decodeString(decodeChars(""));
    public static final String DATE_FORMAT = decodeString(decodeChars(""));
    public static final String SYSTEM_THREAD_PREFIX = decodeString(decodeChars(""));

    private static final String MESSAGES[] = {
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")) };

    /**
     * Built-in name prefixes, checked after the configured ones; the static block fills the set
     * once.
     */
    private static Set<String> IGNORED_THREAD_PREFIXES = new HashSet();
    static {
        IGNORED_THREAD_PREFIXES.add(decodeString(decodeChars("")));
        IGNORED_THREAD_PREFIXES.add(decodeString(decodeChars("")));
        IGNORED_THREAD_PREFIXES.add(decodeString(decodeChars("")));
        IGNORED_THREAD_PREFIXES.add(decodeString(decodeChars("")));
    }

    public void start(String outputPath)
    {
        int loopMode = RuntimeFlags.loopMode;
        // Prints the calling stack trace to standard error on every start.
        Thread.dumpStack();
        Calendar cal = Calendar.getInstance();
        Date d = cal.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        String formattedDate = sdf.format(d);
        // The folder name joins the given path, DUMP_DIR_PREFIX and the current time in
        // DATE_FORMAT, so each start names its folder from its own start time.
        this.outputPath = (outputPath + File.separator + DUMP_DIR_PREFIX + formattedDate);
        File dir = new File(this.outputPath);
        // mkdir creates only the last path component and returns false if the folder already
        // exists, so a restart within the same formatted time, or a missing parent, counts as
        // failure.
        boolean created = dir.mkdir();

        // On failure only the flag is cleared; the thread below is still started, and its loop
        // normally ends at once because running is false.
        if ((!created) || (!dir.canRead()) || (!dir.canWrite())) {
            this.running = false;
        }

        Thread t = new Thread(this);
        // A daemon thread, so the sampler does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        if (loopMode != 0)
            RuntimeFlags.stateA = !RuntimeFlags.stateA;
    }

    public void run()
    {
        try
        {
            // Any Throwable, including one from a logger, is printed and ends this sampling thread
            // while the running flag keeps its value.
            monitorThreads();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void monitorThreads() {
        int loopMode = RuntimeFlags.loopMode;
        while (this.running) {
            // getAllStackTraces yields the threads live at this moment, so a thread that has ended
            // is not visited again.
            Set allThreads = Thread.getAllStackTraces().keySet();

            Iterator ti = allThreads.iterator();
            while (ti.hasNext()) {
                Thread t = (Thread)ti.next();

                if (!isIgnored(t)) {
                    if (!this.threadStates.containsKey(t)) {
                        System.out.println(MESSAGES[0] + t);
                        ThreadStateLogger lx = new ThreadStateLogger(t.getName(), this.outputPath);
                        this.threadStates.put(t, new ThreadRecord(lx));
                    }
                    ThreadRecord tr = this.threadStates.get(t);
                    // A changed state logs the transition from the recorded state, stores the new
                    // one, then records the thread.
                    if (tr.getState() != t.getState()) {
                        tr.getLogger().logTransition(tr.getState(), t.getState());
                        tr.setState(t.getState());
                        tr.getLogger().logThread(t);
                    }
                    // Runnable threads are recorded on every pass, so a thread that has just
                    // become runnable is recorded twice in that pass.
                    if ((t.isAlive()) && (t.getState() == Thread.State.RUNNABLE))
                        tr.getLogger().logThread(t);
                }

                if (loopMode != 0) break;
            }

            pause();
        }
    }

    /**
     * A thread is skipped when its name starts with any of three fixed prefixes, with a configured
     * prefix or with a built-in one.
     */
    private boolean isIgnored(Thread t)
    {
        int loopMode = RuntimeFlags.loopMode;
        if (t.getName().startsWith(MESSAGES[1]))
            return true;
        if (t.getName().startsWith(MESSAGES[2]))
            return true;
        if (t.getName().startsWith(SYSTEM_THREAD_PREFIX))
            return true;
        if ((this.ignoredPrefixes != null) && (this.ignoredPrefixes.length != 0)) {
            for (String s : this.ignoredPrefixes) {
                if (t.getName().startsWith(s)) {
                    return true;
                }
                if (loopMode != 0)
                    break;
            }
        }
        for (String s : IGNORED_THREAD_PREFIXES) {
            if (t.getName().startsWith(s))
                return true;
            if (loopMode != 0)
                break;
        }
        return false;
    }

    private void pause() {
        try {
            // A negative interval makes Thread.sleep throw IllegalArgumentException, which is
            // caught and printed, so that pass continues without any pause.
            if (this.sleepMillis.get() != 0) {
                Thread.sleep(this.sleepMillis.get());
                if (RuntimeFlags.loopMode == 0) return;
            }
            Thread.sleep(2L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setIgnoredPrefixes(String[] ignoredPrefixes) {
        this.ignoredPrefixes = ignoredPrefixes;
    }

    public void setSleepInterval(int millis) {
        // Takes effect at the next pause, because pause reads the value afresh each time.
        this.sleepMillis.set(millis);
    }

    public void setRunning(boolean running) {
        // Clearing the flag stops the loop only after the current pass and its pause finish.
        this.running = running;
    }

    // Reverses the XOR encoding of the string constants.
    private static char[] decodeChars(String encoded)
    { char[] chars = encoded.toCharArray();
      if(chars.length == 1) {
        chars[0] ^= '$';
      }
      return chars; }
    /**
     * XORs each char in place with one of five fixed keys picked by index mod 5, then interns the
     * result.
     */
    private static String decodeString(char[] chars)
    {
      for(int length = chars.length, index = 0; length > index; index++) {
        switch(index % 5)
        {
        case 0: chars[index] ^= '*'; break;
        case 1: chars[index] ^= '0'; break;
        case 2: chars[index] ^= 'D'; break;
        case 3: chars[index] ^= 'J'; break;
        default: chars[index] ^= '$';
        }
      }
      return (new String(chars)).intern();
    }
}
