/*
 * Wraps a throwable in an ErrorSnapshot and renders its cause chain as several texts: a message
 * chain, a type-name chain with or without the prefix, entry chains in outer-first and
 * innermost-first order, a length-capped type trace and a formatted stack trace. Most texts are
 * built by recursion along getCause and stored in volatile fields on first call, so later calls
 * return the stored string. Type and entry formatting comes from a LoggedThrowable, which
 * setHelper must supply before any getter that formats types or entries is called. The exception
 * type list is fixed at construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AgentSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.ErrorSnapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.StackTraceFormatter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorChainSource;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ExceptionReport {
   private static final Logger LOGGER = Logger.getLogger(decode(toChars("")));
   private static final String SEPARATOR = decode(toChars(""));
   private static final String LIMIT_NOTE = decode(toChars(""));
   private static final String EMPTY = "";
   private static final int MAX_LENGTH = 8000;
   /**
    * Every public getter passes this field to its builder, so all texts describe the same
    * snapshot.
    */
   private final ErrorSnapshot throwable;
   private final String prefix;
   /**
    * Class names of the throwable and its causes, outermost first when collected by collectTypes,
    * or whatever the caller supplied.
    */
   private final ErrorChainSource exceptionTypes;
   private final String details;
   // lazily built texts, computed once on first access
   private volatile String chainText;
   private volatile String prefixedChainText;
   private volatile String classChain;
   private volatile String truncatedTrace;
   private volatile String messageChain;
   private volatile String stackChain;
   private volatile String prefixedMessage;
   /**
    * Source of formatType and formatEntry; it is null until setHelper runs, and every builder
    * except the message chain and formatTrace dereferences it.
    */
   private volatile LoggedThrowable helper;
   private static final String[] STRINGS = new String[]{
         decode(toChars("")),
         decode(toChars("")),
         decode(toChars("")),
         decode(toChars("")),
         decode(toChars(""))};

   public ExceptionReport(Throwable aThrowable, String prefix, String details) {
      // The type list is gathered from the raw Throwable's getCause chain before the snapshot is
      // taken.
      this(aThrowable, prefix, collectTypes(aThrowable), details);
   }

   public ExceptionReport(Throwable aThrowable, String prefix, ErrorChainSource exceptionTypes, String details) {
      this.throwable = new ErrorSnapshot(aThrowable);
      this.prefix = prefix;
      this.exceptionTypes = exceptionTypes;
      this.details = details;
   }

   /**
    * The outer entry comes first, then each cause's entry after SEPARATOR: A caused by B caused by
    * C gives entry(A) SEP entry(B) SEP entry(C). The cache check ignores the argument; the only
    * caller passes this.throwable.
    */
   private String buildChainText(ErrorSnapshot snapshot) {
      if (this.chainText != null) {
         return this.chainText;
      } else {
         StringBuilder builder = new StringBuilder(this.helper.formatEntry(snapshot));
         this.chainText = this.appendChainText(snapshot.getCause(), builder).toString();
         return this.chainText;
      }
   }

   private StringBuilder appendChainText(ErrorSnapshot snapshot, StringBuilder builder) {
      if (snapshot != null) {
         builder.append(SEPARATOR).append(this.helper.formatEntry(snapshot));
         this.appendChainText(snapshot.getCause(), builder);
      }

      return builder;
   }

   /**
    * Gives the outer type, each cause's type after STRINGS[4], then SEPARATOR, STRINGS[0] and the
    * prefix when the prefix is non-null. An empty prefix is still appended here, while
    * buildPrefixedMessage skips it through isNotEmpty.
    */
   private String buildPrefixedChainText(final ErrorSnapshot throwable, String prefix) {
      if (this.prefixedChainText != null) {
         return this.prefixedChainText;
      } else {
         StringBuilder builder = new StringBuilder(this.helper.formatType(throwable));
         StringBuilder sb = this.appendClassChain(throwable.getCause(), builder);
         if (prefix != null) {
            sb.append(SEPARATOR).append(STRINGS[0]).append(prefix);
         }

         this.prefixedChainText = sb.toString();
         return this.prefixedChainText;
      }
   }

   /**
    * Gives the same type chain as buildPrefixedChainText without the prefix part, cached in its
    * own field.
    */
   private String buildClassChain(final ErrorSnapshot throwable) {
      if (this.classChain != null) {
         return this.classChain;
      } else {
         this.classChain = this.appendClassChain(throwable.getCause(), new StringBuilder(this.helper.formatType(throwable))).toString();
         return this.classChain;
      }
   }

   private StringBuilder appendClassChain(ErrorSnapshot snapshot, StringBuilder builder) {
      if (snapshot != null) {
         builder.append(STRINGS[4]).append(this.helper.formatType(snapshot));
         this.appendClassChain(snapshot.getCause(), builder);
      }

      return builder;
   }

   /**
    * Concatenates the type of every snapshot in the chain. When the result is longer than 760
    * chars, for example 900, the builder goes to StringUtils.trimTo with 760 before it is stored.
    */
   private String buildTruncatedTrace(ErrorSnapshot snapshot) {
      if (this.truncatedTrace != null) {
         return this.truncatedTrace;
      } else {
         StringBuilder builder = new StringBuilder();
         this.appendTruncatedTrace(snapshot, builder);
         if (builder.length() > 760) {
            StringUtils.trimTo(builder, 760);
         }

         this.truncatedTrace = builder.toString();
         return this.truncatedTrace;
      }
   }

   /**
    * Recursion stops on a null cause, so a null throwable yields an empty collector.
    */
   private static ErrorChainSource collectTypes(Throwable aThrowable) {
      ExceptionTypeCollector collector = new ExceptionTypeCollector();
      collectTypes(aThrowable, collector);
      return collector;
   }

   private static ErrorChainSource collectTypes(Throwable aThrowable, ExceptionTypeCollector collector) {
      if (aThrowable != null) {
         collector.addType(aThrowable);
         collectTypes(aThrowable.getCause(), collector);
      }

      return collector;
   }

   private StringBuilder appendTruncatedTrace(ErrorSnapshot snapshot, StringBuilder builder) {
      if (snapshot != null) {
         // Types are joined with no delimiter, outer first.
         builder.append(this.helper.formatType(snapshot)).append("");
         this.appendTruncatedTrace(snapshot.getCause(), builder);
      }

      return builder;
   }

   /**
    * Asks the current AgentSettings whether the given duration allows full detail. If it doesn't,
    * the stack trace is formatted in limited mode and LIMIT_NOTE is added on a new line. Either
    * way the text is capped at 8000 chars by StringUtils.limitLength. Unlike the other texts, this
    * one is rebuilt on every call.
    */
   public String formatTrace(long duration) {
      boolean limited = false;
      if (!this.getConfig().allowsFullDetail(duration)) {
         if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(STRINGS[1]);
         }

         limited = true;
      }

      StringBuilder sb = new StringBuilder(1024);
      StackTraceFormatter.getInstance().appendSnapshot(sb, this.throwable, this.throwable.getStackTrace(), limited);
      if (limited) {
         sb.append('\n').append(LIMIT_NOTE);
      }

      StringUtils.limitLength(sb, 8000);
      return sb.toString();
   }

   /**
    * Protected so a subclass can supply other settings; by default they are read from
    * RequestCounter.getThrowable.
    */
   protected AgentSettings getConfig() {
      return RequestCounter.getThrowable();
   }

   /**
    * The outer message comes first through getMessage, then each cause after STRINGS[3]. A null
    * outer message is appended by StringBuilder as the text null. No helper is needed for this
    * text.
    */
   private String buildMessageChain(ErrorSnapshot snapshot) {
      if (this.messageChain != null) {
         return this.messageChain;
      } else {
         StringBuilder builder = new StringBuilder(1024);
         this.appendMessageChain(snapshot, builder);
         this.messageChain = builder.toString();
         return this.messageChain;
      }
   }

   private StringBuilder appendMessageChain(ErrorSnapshot snapshot, StringBuilder builder) {
      if (snapshot != null) {
         builder.append(snapshot.getMessage());
         this.appendCauseMessages(snapshot.getCause(), builder);
      }

      return builder;
   }

   /**
    * Causes contribute their toString rather than getMessage, so each one shows whatever
    * ErrorSnapshot.toString renders.
    */
   private StringBuilder appendCauseMessages(ErrorSnapshot snapshot, StringBuilder builder) {
      if (snapshot != null) {
         builder.append(STRINGS[3]);
         builder.append(snapshot.toString());
         this.appendCauseMessages(snapshot.getCause(), builder);
      }

      return builder;
   }

   private String buildStackChain(ErrorSnapshot snapshot) {
      if (this.stackChain != null) {
         return this.stackChain;
      } else {
         this.stackChain = this.appendStackChain(snapshot, new StringBuilder(128)).toString();
         return this.stackChain;
      }
   }

   // innermost cause first
   private StringBuilder appendStackChain(ErrorSnapshot snapshot, StringBuilder builder) {
      if (snapshot != null) {
         // Recursing before appending reverses the order: for A caused by B caused by C the text
         // is entry(C) entry(B) entry(A).
         this.appendStackChain(snapshot.getCause(), builder);
         builder.append(this.helper.formatEntry(snapshot)).append("");
      }

      return builder;
   }

   public String getStackChain() {
      return this.buildStackChain(this.throwable);
   }

   /**
    * Starts with the prefix and SEPARATOR only when the prefix is non-empty, then the outer entry,
    * then STRINGS[2] and the message when it is non-null. Causes are not included.
    */
   private String buildPrefixedMessage(ErrorSnapshot snapshot) {
      if (this.prefixedMessage != null) {
         return this.prefixedMessage;
      } else {
         StringBuilder builder = new StringBuilder();
         if (StringUtils.isNotEmpty(this.prefix)) {
            builder.append(this.prefix).append(SEPARATOR);
         }

         builder.append(this.helper.formatEntry(snapshot));
         String message = snapshot.getMessage();
         if (message != null) {
            builder.append(STRINGS[2]).append(message);
         }

         this.prefixedMessage = builder.toString();
         return this.prefixedMessage;
      }
   }

   public String getDetails() {
      return this.details;
   }

   public String getChainText() {
      return this.buildChainText(this.throwable);
   }

   public String getPrefix() {
      return this.prefix;
   }

   public String getPrefixedChainText() {
      return this.buildPrefixedChainText(this.throwable, this.prefix);
   }

   public String getClassChain() {
      return this.buildClassChain(this.throwable);
   }

   public String getTruncatedTrace() {
      return this.buildTruncatedTrace(this.throwable);
   }

   public ErrorChainSource getExceptionTypes() {
      return this.exceptionTypes;
   }

   public String getMessageChain() {
      return this.buildMessageChain(this.throwable);
   }

   public ErrorSnapshot getThrowable() {
      return this.throwable;
   }

   public String getPrefixedMessage() {
      return this.buildPrefixedMessage(this.throwable);
   }

   /**
    * Texts already stored in the cache fields are not rebuilt when the helper is replaced later.
    */
   public void setHelper(LoggedThrowable helper) {
      this.helper = helper;
   }

   private static char[] toChars(String text) {
      char[] chars = text.toCharArray();
      // Only a one-char input is XORed here; longer inputs pass through untouched.
      if (chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 0x74);
      }

      return chars;
   }

   private static String decode(char[] chars) {
      char[] result = chars;
      int length = chars.length;

      // Each char is XORed in place with the key for its index modulo 5, so the key repeats every
      // five chars, and the result is interned.
      for(int index = 0; length > index; ++index) {
         result[index] = (char)(result[index] ^ keyAt(index % 5));
      }

      return (new String(result)).intern();
   }

   private static int keyAt(int position) {
      switch(position) {
      case 0:
         return 41;
      case 1:
         return 61;
      case 2:
         return 51;
      case 3:
         return 25;
      default:
         return 116;
      }
   }
}
