/*
 * Renders error text. formatException joins a Throwable's toString with those of its causes.
 * appendSnapshot writes a snapshot's class, message and frames, followed by a caused-by section
 * for each nested cause. One shared instance holds the maximum frame depth; ErrorSnapshot reads it
 * when capturing traces, and the loops here use it to cut long output with a note. In each
 * caused-by section, tail frames shared with the trace above are skipped and counted.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error;

import com.fenvetra.util.org.apache.log4j.Logger;

public class StackTraceFormatter {

    private static final Logger logger = Logger.getLogger(decodeToString(decodeToChars("")));

    public static final char NEWLINE = '\n';
    private static final int DEFAULT_MAX_DEPTH = 200;
    private static final int MAX_DEPTH_LIMIT = 200;
    /**
     * volatile, so a value set on one thread is seen by threads that capture or format on others.
     */
    private volatile int maxDepth = DEFAULT_MAX_DEPTH;

    // Singleton
    private static final StackTraceFormatter INSTANCE = new StackTraceFormatter();

    private StackTraceFormatter() {
    }

    public static StackTraceFormatter getInstance() {
        return INSTANCE;
    }

    /**
     * Decoded at class load; each method below picks its fragments by index.
     */
    private static final String[] messages = {
            decodeToString(decodeToChars("")),
            decodeToString(decodeToChars("")),
            decodeToString(decodeToChars("")),
            decodeToString(decodeToChars("")),
            decodeToString(decodeToChars("")),
            decodeToString(decodeToChars("")),
            decodeToString(decodeToChars("")),
            decodeToString(decodeToChars("")),
            decodeToString(decodeToChars("")),
            decodeToString(decodeToChars("")),
            decodeToString(decodeToChars("")),
            decodeToString(decodeToChars("")),
            decodeToString(decodeToChars("")),
            decodeToString(decodeToChars("")),
            decodeToString(decodeToChars("")),
            decodeToString(decodeToChars("")),
            decodeToString(decodeToChars(""))
    };

    public void setMaxDepth(int requestedMaxDepth) {
        // Requests below the limit are raised to it and never lowered: 50 becomes 200, and 500
        // stays 500. Since the default equals the limit, the depth never falls below 200.
        maxDepth = requestedMaxDepth >= MAX_DEPTH_LIMIT ? requestedMaxDepth : MAX_DEPTH_LIMIT;
        StringBuilder message = new StringBuilder();
        message.append(messages[8]).append(maxDepth);
        // The extra text, naming the requested value and the limit, is added only when the request
        // was raised.
        if (requestedMaxDepth < MAX_DEPTH_LIMIT) {
            message.append(messages[10]).append(messages[5]).append(messages[7]).append(requestedMaxDepth).append(messages[9]).append(MAX_DEPTH_LIMIT).append(messages[6]);
        }
        logger.info(message.toString());
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    public StringBuilder formatException(Throwable throwable) {
        StringBuilder builder = new StringBuilder();
        builder.append(throwable);
        // Each cause is appended recursively after messages[11]; no stack frames are written here.
        appendCauses(throwable.getCause(), builder);
        return builder;
    }

    private void appendCauses(Throwable cause, StringBuilder builder) {
        if (cause != null) {
            builder.append(messages[11]);
            builder.append(cause);
            appendCauses(cause.getCause(), builder);
        }
    }

    public void appendSnapshot(StringBuilder builder, ErrorSnapshot exception,
                               StackTraceElement[] parentStack, boolean traversing) {

        // Traversal prints at most 2 frames; otherwise all of parentStack is printed. The frames
        // come from parentStack, not from the snapshot's own trace.
        int finalDepth = (traversing) ? /* Only give 2 frames if this snapshot is being traversed */ 2 : parentStack.length;

        // Append the header for the exception snapshot
        builder.append(exception.getClassName()).append(NEWLINE);
        try {
            // making sure we catch any unexpected exception here
            builder.append(exception.getMessage()).append(NEWLINE);
        } catch (Throwable e) {
            // Fallback text used if reading or appending the message throws.
            builder.append(messages[4]);
        }
        // Append the frames for the exception snapshot

        if (parentStack.length < finalDepth) {
            // Stack trace has fewer frames than requested, print all
            finalDepth = parentStack.length;
        }

        int totalFrames = 0;
        for (int idx = 0; idx < finalDepth; idx++) {
            StackTraceElement frame = parentStack[idx];
            builder.append('\t').append(messages[3]);

            appendFrame(frame, builder);
                /*
                 * We are in the case where the exception stack is longer than maxDepth.
                 * So print another line to let the user know.
                 */

            if (totalFrames++ >= maxDepth) {
                // The check uses post-increment, so the note comes after maxDepth + 1 frames.
                // Example: 300 frames with maxDepth 200 print indexes 0 to 200, then a note
                // carrying 299.
                appendTruncatedNote(builder, finalDepth - 1);
                break;
            }
        }


        // Recurse the causes
        ErrorSnapshot cause = exception.getCause();
        if (cause != null) {
            // Causes are matched against parentStack and keep the same finalDepth and traversal
            // flag.
            appendCausedBy(builder, parentStack, cause, finalDepth, traversing);
        }
    }


    private void appendCausedBy(StringBuilder builder, StackTraceElement[] parentStack, ErrorSnapshot cause,
                                int finalDepth, boolean traversing) {
        StackTraceElement[] causeStack = cause.getStackTrace();
        int totalAncestorFrames;
        int remainingCauseFrames;
        int counter = 0;
        // Skip the frames the cause has in common with the enclosing trace
        for (remainingCauseFrames = causeStack.length - 1,
                     totalAncestorFrames = parentStack.length - 1;
             remainingCauseFrames >= 0 && totalAncestorFrames >= 0
                     && causeStack[remainingCauseFrames].equals(parentStack[totalAncestorFrames]);
             remainingCauseFrames--, totalAncestorFrames--) {
        }
        // Counts the tail frames shared with the enclosing trace. Example: a cause with 10 frames
        // whose last 4 equal the parent's last 4 stops at index 5, giving 4 here, and frames 0 to
        // 5 are printed.
        int truncatedParentFrames = causeStack.length - 1 - remainingCauseFrames;
        builder.append(messages[2]).append(cause).append(NEWLINE);

        // While traversing, the cause is capped so it prints finalDepth frames, for example
        // indexes 0 and 1 when finalDepth is 2.
        if (traversing && remainingCauseFrames > finalDepth) {
            // Limit the frames if this snapshot is being traversed
            remainingCauseFrames = finalDepth - 1;
        }

        for (int idx = 0; idx <= remainingCauseFrames; idx++) {
            StackTraceElement frame = causeStack[idx];
            builder.append('\t').append(messages[3]);
            appendFrame(frame, builder);
            // Uses the same post-increment cutoff as appendSnapshot.
            if (counter++ >= maxDepth) {
                appendTruncatedNote(builder, remainingCauseFrames - 1);
                break;
            }
        }
        // The shared-frame summary is written only when at least one frame was skipped.
        if (truncatedParentFrames != 0) {
            builder.append(messages[0]).append(truncatedParentFrames)
                    .append(messages[1]).append(NEWLINE);
        }

        // Recurse the causes
        ErrorSnapshot nextCause = cause.getCause();
        if (nextCause != null) {
            // The next cause is matched against this cause's full stack, not the outer one.
            appendCausedBy(builder, causeStack, nextCause, finalDepth, traversing);
        }
    }

    /**
     * truncatedAt is the caller's last index, not the number of frames printed.
     */
    private void appendTruncatedNote(StringBuilder buffer, int truncatedAt) {
        buffer.append(truncatedAt).append(messages[15]).append(messages[14])
                .append(maxDepth).append(messages[16]).append(NEWLINE);

    }

    /**
     * Returns the same builder for chaining. Native frames get messages[12], frames with no file
     * get messages[13], and a negative line number drops the line.
     */
    private StringBuilder appendFrame(StackTraceElement frame, StringBuilder diagnosticAppender) {
        String file = frame.getFileName();
        int line = frame.getLineNumber();
        diagnosticAppender.append(frame.getClassName());
        diagnosticAppender.append('.');
        diagnosticAppender.append(frame.getMethodName());

        if (frame.isNativeMethod()) {
            diagnosticAppender.append(messages[12]);
        } else if (file != null && line >= 0) {
            diagnosticAppender.append("" + file + "" + line + "");
        } else if (file != null) {
            diagnosticAppender.append("" + file + "");
        } else {
            diagnosticAppender.append(messages[13]);
        }

        diagnosticAppender.append(NEWLINE);

        return diagnosticAppender;
    }


    /**
     * Only a one-char input has its char XORed; other inputs are returned as they are.
     */
    private static char[] decodeToChars(String s) {
        char[] str = s.toCharArray();
        if (str.length == 1) {
            str[0] = (char) (str[0] ^ 0x2D);
        }

        return str;
    }

    /**
     * XORs each char in place with one of five constants chosen by its index mod 5, then interns
     * the result.
     */
    private static String decodeToString(char[] str) {
        for (int i = 0, n = str.length; i < n; i++) {
            switch (i % 5) {
                case 0: str[i] = (char) (str[i] ^ 0x69); break;
                case 1: str[i] = (char) (str[i] ^ 0x1C); break;
                case 2: str[i] = (char) (str[i] ^ 0x76); break;
                case 3: str[i] = (char) (str[i] ^ 0x4E); break;
                default: str[i] = (char) (str[i] ^ 0x2D); break;
            }
        }

        return new String(str).intern();
    }
}
