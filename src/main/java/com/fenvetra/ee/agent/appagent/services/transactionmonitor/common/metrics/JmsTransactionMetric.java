/*
 * Metric key for a JMS exit call that extends TransactionMetric with a destination, which joins
 * the metric path, hash code, equality and string form. toMetric builds on the inherited request
 * path, appends the JMS exit point type and the destination, then adds the counter element. It
 * passes the path string with the counter type to MetricFactory.create. The logger name and five
 * strings are decoded at class load by decodeChars, then decodeString.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.matchrule.MetricPath;
import com.fenvetra.matchrule.MetricPathBuilder;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JmsTransactionMetric extends TransactionMetric {
    private final String destination;
    private static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));
    private static final String[] strings = {decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};

    public JmsTransactionMetric(long startTimestampMillis, String label, BTPerformanceCounterType counterType, String destination) {
        super(startTimestampMillis, label, counterType);
        this.destination = destination;
    }

    public String getDestination() {
        return this.destination;
    }

    @Override
    public MetricDefinition toMetric() {
        // Path order is the request elements, the exit point type, the destination, then the
        // counter element; strings[4] and strings[3] key the two added segments.
        MetricPathBuilder nodeCall = buildRequest();
        nodeCall.add(strings[4], EnumUtil.nameOf(TransactionExitPointType.JMS, TransactionExitPointType.JMS));
        nodeCall.add(strings[3], this.destination);
        MetricPath exitPointRequest = new MetricPath(nodeCall, CounterUtil.toPathElement(this.counterType));
        if (logger.isDebugEnabled()) {
            logger.debug(strings[2] + exitPointRequest + "");
        }
        return MetricFactory.create(exitPointRequest.toPathString(), this.counterType);
    }

    @Override
    public int hashCode() {
        // Starts at 37*17 = 629 plus the parent hash. With a parent hash of 0 and a destination
        // hashing to 1, the result is 37*629+1 = 23274; a null destination leaves 629 plus the
        // parent hash.
        int result = (37 * 17) + super.hashCode();
        if (this.destination != null) {
            result = (37 * result) + this.destination.hashCode();
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Rejects null and other types; a JmsTransactionMetric must also match in parent state and
        // destination.
        if (!(obj instanceof JmsTransactionMetric)) {
            return false;
        }
        JmsTransactionMetric other = (JmsTransactionMetric) obj;
        if (super.equals(other)) {
            return this.destination.equals(other.getDestination());
        }
        return false;
    }

    /**
     * counterId followed by label, or counterId alone when label is null.
     */
    public String getFullLabel() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.counterId);
        if (null != this.label) {
            sb.append(this.label);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // Joins the parent string, destination and full label, with strings[1] and strings[0]
        // between them.
        return super.toString() + strings[1] + getDestination() + strings[0] + getFullLabel() + "";
    }

    // First step of decoding an XOR-encoded string literal
    private static char[] decodeChars(String str) {
        // Only one-character strings get this extra XOR with 6; longer ones pass unchanged to
        // decodeString.
        char[] arr = str.toCharArray();
        if (arr.length == 1) {
            arr[0] = (char) (arr[0] ^ 6);
        }
        return arr;
    }

    // Second step of decoding an XOR-encoded string literal
    private static String decodeString(char[] arr) {
        // XORs each char with a key that cycles every five positions, then interns the result.
        int len = arr.length;
        for (int i = 0; len > i; i++) {
            char c = arr[i];
            switch (i % 5) {
                case 0:
                    c = (char) (c ^ 'Z');
                    break;
                case 1:
                    c = (char) (c ^ 16);
                    break;
                case 2:
                    c = (char) (c ^ 19);
                    break;
                case 3:
                    c = (char) (c ^ '0');
                    break;
                default:
                    c = (char) (c ^ 6);
                    break;
            }
            arr[i] = c;
        }
        String decoded = new String(arr).intern();
        return decoded;
    }
}
