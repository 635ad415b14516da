/*
 * Holds the transaction node and snapshot exit call for one tagged property, and makes sure
 * hotspot snapshot support is initialised when instrumentation reports to it. Each slot is an
 * AtomicReference filled only while empty, so the first setter wins until reset clears both. The
 * constructor loads the snapshot classes up front and logs, rather than throws, if that fails.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotSnapshotSupport;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.concurrent.atomic.AtomicReference;

public class TransactionSnapshotHolder extends PathTagger implements InstrumentationListener {
    private static final Logger logger;
    private final AtomicReference<TransactionNode> activeContext = new AtomicReference<TransactionNode>(null);
    private final AtomicReference<SnapshotExitCall> exitCall = new AtomicReference<SnapshotExitCall>(null);
    private static final String errorFormat;

    /**
     * propertyId and propertyName go to PathTagger unchanged; a failed preload is logged with the
     * error format and construction still succeeds.
     */
    public TransactionSnapshotHolder(long propertyId, String propertyName) {
        super(propertyId, propertyName);
        try {
            this.preloadClasses();
        } catch (Exception exception) {
            logger.error(String.format(errorFormat, exception), exception);
        }
    }

    /**
     * compareAndSet ignores a later node, e.g. setting A then B leaves A in place until reset.
     */
    public void setTransactionNode(TransactionNode transationContext) {
        this.activeContext.compareAndSet(null, transationContext);
    }

    public TransactionNode getTransactionNode() {
        return this.activeContext.get();
    }

    public SnapshotExitCall getSnapshotExitCall() {
        return this.exitCall.get();
    }

    /**
     * Same first-wins rule as the node: a second exit call is dropped while one is held.
     */
    public void setSnapshotExitCall(SnapshotExitCall exitCall) {
        this.exitCall.compareAndSet(null, exitCall);
    }

    /**
     * Clears both slots so the next setters can fill them again.
     */
    public void reset() {
        this.activeContext.set(null);
        this.exitCall.set(null);
    }

    /**
     * The arguments are unused; the call only initialises HotspotSnapshotSupport when it is found
     * not yet initialised.
     */
    public void ensureSnapshotEnabled(InstrumentationContext invoker, String className, InstrumentationRule propertyKey, int propertyValue) {
        if (!HotspotSnapshotSupport.isInitialized()) {
            HotspotSnapshotSupport.initialize();
        }
    }

    /**
     * Class.forName loads and initialises each class now; a missing class reaches the constructor
     * as ClassNotFoundException.
     */
    void preloadClasses() throws ClassNotFoundException {
        Class.forName(HotspotSnapshotSupport.class.getName());
        Class.forName(TransactionNode.class.getName());
        Class.forName(SnapshotExitCall.class.getName());
    }

    static {
        // The error format and the logger name both pass through prepare and then decode.
        errorFormat = decode(prepare(""));
        logger = Logger.getLogger(decode(prepare("")));
    }

    /**
     * Single-character input gets one extra XOR before decode applies its cyclic key.
     */
    private static char[] prepare(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 0x5e;
        }
        return cs;
    }

    // Decodes an encoded string constant.
    private static String decode(char[] cs) {
        int length = cs.length;
        for (int i = 0; length > i; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 126;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 44;
                    break;
                default:
                    key = 94;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}
