/*
 * Estimates how far the controller's clock runs from this host's, and converts local times with
 * that estimate. Each run asks the attached channel's controller host and port for "/" and reads
 * the Date header. It compares that time with the local midpoint of the request, then stores the
 * result and passes a ClockOffset to the running agent. toServerTime and getSkewInfo read the
 * stored value from other threads, which is why both fields are volatile.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.commonservices.ClockSkewInfo;
import com.fenvetra.ee.agent.commonservices.SkewHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Measures how far the controller's clock is from this host's each time it runs, from the Date header of the
 * controller's answer (to the second), and turns this host's times into the controller's.
 */
public class ClockSkewHandler implements SkewHandler, Runnable {
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * Set by attach. Until then, and while the channel is unregistered, run returns at once.
     */
    private volatile IConfigurationChannel channel;
    /**
     * Starts as unknown, so toServerTime returns local times unchanged until a run succeeds.
     */
    private volatile ClockSkewInfo skew = new ClockSkewInfo(false, false, 0L);

    public void attach(IConfigurationChannel channel) {
        this.channel = channel;
    }

    public void run() {
        IConfigurationChannel c = channel;
        if (c == null || !c.isRegistered()) {
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("http", c.getControllerHost(), c.getControllerPort(), "/")
                    .openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            long before = System.currentTimeMillis();
            // Reading the header opens the connection. The default 0 comes back when the header is
            // missing or unreadable, and the check below then skips the update.
            long serverTime = connection.getHeaderFieldDate("Date", 0L);
            // Averaging the times before and after the request splits the round trip. For example,
            // 1000 and 1400 give 1200, and a Date of 5000 then gives a difference of 3800, stored
            // as ahead by 3800.
            long local = (before + System.currentTimeMillis()) / 2;
            if (serverTime > 0L) {
                long difference = serverTime - local;
                skew = new ClockSkewInfo(true, difference > 0L, Math.abs(difference));
                AgentContract agent = AgentBootstrap.getAgent();
                if (agent != null) {
                    agent.applyTimestampOffset(new ClockOffset(difference));
                }
            }
        } catch (IOException e) {
            // keep the last measurement
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public long toServerTime(long localTime) {
        ClockSkewInfo s = skew;
        if (!s.skewKnown) {
            return localTime;
        }
        // For example, with the controller ahead by 3800, a local 2000 becomes 5800; if it were
        // behind by 3800, the result would be -1800.
        return s.skewAhead ? localTime + s.skewMillis : localTime - s.skewMillis;
    }

    public ClockSkewInfo getSkewInfo() {
        return skew;
    }
}
