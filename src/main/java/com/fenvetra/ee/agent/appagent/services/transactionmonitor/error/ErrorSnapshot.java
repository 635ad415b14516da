/*
 * Captures a fixed copy of a Throwable and its cause chain when constructed: class names, message,
 * toString text, and a stack trace cut to the formatter's current maximum depth. Each cause
 * becomes its own nested snapshot built with the same depth, so later formatting never reads the
 * live exception. equals and hashCode use class name, description, stack trace and cause; message
 * and simple name are left out.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error;

import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.reflect.ClassNameUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ErrorSnapshot {

    /**
     * Both the logger name and the error prefix are produced by decodeToString over decodeToChars,
     * once at class load.
     */
    private static final Logger logger = Logger.getLogger(
            decodeToString(decodeToChars("")));
    private static final String messagePrefix =
            decodeToString(decodeToChars(""));

    private final String className;
    private final String simpleName;
    private final ErrorSnapshot cause;
    private final StackTraceElement[] stackTrace;
    private final String description;
    private final String message;


    public ErrorSnapshot(Throwable error) {
        // The depth is read from the shared formatter at construction, so a later setMaxDepth does
        // not change snapshots that already exist.
        this(error, StackTraceFormatter.getInstance().getMaxDepth());
    }

    private ErrorSnapshot(Throwable error, int maxDepth) {
        this.className = ClassNameUtil.getClassName(error.getClass());
        this.simpleName = ClassNameUtil.getSimpleName(error.getClass());
        Throwable causeError = error.getCause();
        // Recursion stops at the first null cause, and every level uses the same maxDepth.
        this.cause = causeError == null ? null : new ErrorSnapshot(causeError, maxDepth);
        // className is set before this call because the failure path logs it.
        this.stackTrace = captureStackTrace(error, maxDepth);
        this.description = error.toString();
        this.message = error.getMessage();
    }

    public String getClassName() {
        return className;
    }

    public ErrorSnapshot getCause() {
        return cause;
    }

    public StackTraceElement[] getStackTrace() {
        return stackTrace;
    }

    public String getMessage() {
        return message;
    }

    public String getSimpleName() {
        return simpleName;
    }

    @Override
    public String toString() {
        return description;
    }

    private StackTraceElement[] captureStackTrace(Throwable error, int maxDepth) {
        try {
            return ThreadUtils.getStackTrace(error, maxDepth, new LoggerAdapter(logger));
        } catch (Exception e) {
            logger.error(messagePrefix + className);
            // On failure, the error is logged and an empty array is stored, so getStackTrace
            // returns a zero-length array rather than null.
            return new StackTraceElement[0];
        }

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ErrorSnapshot that = (ErrorSnapshot) o;

        // Compares the whole cause chain recursively through the nested equals calls.
        if (cause != null ? !cause.equals(that.cause) : that.cause != null) return false;
        if (!className.equals(that.className)) return false;
        if (!description.equals(that.description)) return false;
        if (!CollectionUtils.arraysEqual(stackTrace, that.stackTrace)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so snapshots that are equal hash alike.
        int result = className.hashCode();
        result = 31 * result + (cause != null ? cause.hashCode() : 0);
        result = 31 * result + CollectionUtils.arrayHashCode(stackTrace);
        result = 31 * result + description.hashCode();
        return result;
    }

    /**
     * Only a one-char input has its char XORed with a constant; longer inputs come back unchanged.
     */
    private static char[] decodeToChars(String s) {
        char[] str = s.toCharArray();
        if (str.length == 1) {
            str[0] = (char) (str[0] ^ 0x54);
        }
        return str;
    }

    /**
     * Changes the array in place, XORing each char with one of five constants chosen by its index
     * mod 5, then interns the result.
     */
    private static String decodeToString(char[] str) {
        for (int i = 0, n = str.length; i < n; i++) {
            switch (i % 5) {
                case 0:
                    str[i] = (char) (str[i] ^ 0x1B);
                    break;
                case 1:
                    str[i] = (char) (str[i] ^ 0x5A);
                    break;
                case 2:
                    str[i] = (char) (str[i] ^ 0x49);
                    break;
                case 3:
                    str[i] = (char) (str[i] ^ 0x1E);
                    break;
                default:
                    str[i] = (char) (str[i] ^ 0x54);
                    break;
            }
        }
        return new String(str).intern();
    }
}
