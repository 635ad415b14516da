/*
 * Holds the metadata of one web service call, pulled lazily from a MetadataProvider. The name
 * getters ask the provider on first use and cache any non-null answer. The secondary name is
 * resolved once through getResolvedValue, or forced again through onEntryPointAttached. reset
 * clears everything so the object can be reused with another source from withSource. toString
 * builds a bracketed summary and may invert AgentFlags.stateFlag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractCallData;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebServiceCallData extends AbstractCallData
{
  private static final Logger logger;
  /**
   * Every getter dereferences this without a null check, so a source must be set before any getter
   * is called or it throws NullPointerException.
   */
  private MetadataProvider source;
  private String applicationName;
  private String tierName;
  private String nodeName;
  private String errorMessage;
  private String resolvedValue;
  private boolean resolved;
  private String requestPath;
  private static final String[] messages = { decode(unmask("")),
      decode(unmask("")), decode(unmask("")),
      decode(unmask("")), decode(unmask("")),
      decode(unmask("")),
      decode(unmask("")),
      decode(unmask("")) };

  static
  {
    logger = Logger.getLogger(decode(unmask("")));
  }

  public WebServiceCallData()
  {
  }

  @Deprecated
  public WebServiceCallData(MetadataProvider source)
  {
    this.source = source;
    // The debug line is skipped for a null source, which would otherwise throw on getClass().
    if ((logger.isDebugEnabled()) && (source != null))
      logger.debug(messages[7] + source.getClass().getName());
  }

  /**
   * This returns the same instance, so a new instance can be created and given its source in a
   * single expression.
   */
  public WebServiceCallData withSource(MetadataProvider source)
  {
    this.source = source;
    if ((logger.isDebugEnabled()) && (source != null)) {
      logger.debug(messages[7] + source.getClass().getName());
    }
    return this;
  }

  @Override
  public void reset()
  {
    // Clearing resolved as well means the next getResolvedValue asks the new source again instead
    // of returning a stale value.
    this.source = null;
    this.applicationName = null;
    this.tierName = null;
    this.nodeName = null;
    this.errorMessage = null;
    this.requestPath = null;
    this.resolvedValue = null;
    this.resolved = false;
  }

  public String getApplicationName()
  {
    // Only a non-null answer is cached; if the provider returns null, it is asked again on the
    // next call.
    if (this.applicationName == null) {
      this.applicationName = this.source.getServiceName();
    }
    return this.applicationName;
  }

  public String getTierName()
  {
    if (this.tierName == null) {
      this.tierName = this.source.getTierName();
    }
    return this.tierName;
  }

  public String getNodeName()
  {
    if (this.nodeName == null) {
      this.nodeName = this.source.getOperationName();
    }
    return this.nodeName;
  }

  public String getErrorMessage()
  {
    if (this.errorMessage == null) {
      try {
        // Failures from getNamespace are swallowed and logged at debug level, so the method
        // returns null and retries on the next call.
        this.errorMessage = this.source.getNamespace();
      } catch (Exception ex) {
        if (logger.isDebugEnabled())
          logger.debug(messages[0], ex);
      }
    }
    return this.errorMessage;
  }

  public String getRequestPath()
  {
    if (this.requestPath == null) {
      this.requestPath = this.source.getRequestPath();
    }
    return this.requestPath;
  }

  public String getResolvedValue()
  {
    // The separate resolved flag caches a null result too, unlike the other getters, so the
    // provider is asked at most once until reset.
    if (!this.resolved) {
      this.resolved = true;
      this.resolvedValue = resolveValue(false);
    }
    return this.resolvedValue;
  }

  /** Resolves the value now that the entry point is attached, logging why when it cannot. */
  public void onEntryPointAttached()
  {
    // This overwrites any cached value, even one that was already resolved, and turns on logging
    // of unsupported sources.
    this.resolved = true;
    this.resolvedValue = resolveValue(true);
  }

  private String resolveValue(boolean alwaysAttempt)
  {
    String result = null;
    try
    {
      // Only UnsupportedOperationException is caught; any other exception from the provider
      // reaches the caller.
      result = this.source.getSecondaryName();
    } catch (UnsupportedOperationException e) {
      // alwaysAttempt affects only whether the failure is logged; the lookup runs either way.
      if ((logger.isDebugEnabled()) && (alwaysAttempt))
        logger.debug(messages[5] + this.source.toString(), e);
    }
    if (logger.isDebugEnabled()) {
      logger.debug(messages[6] + result);
    }
    return result;
  }

  @Override
  public String toString() {
    boolean state = AgentFlags.stateFlag;

    StringBuilder builder = new StringBuilder();
    builder.append(messages[3]);

    builder.append(messages[1]).append(getApplicationName()).append('\'');
    builder.append(messages[4]).append(getNodeName()).append('\'');

    // This calls resolveValue directly, so each toString queries the provider again and leaves the
    // cached value and flag unchanged.
    builder.append(messages[2]).append(resolveValue(false)).append('\'');

    builder.append(']');
    String text = builder.toString();
    // stateFlag becomes the inverse of the value read on entry, and only while toggleFlag is set.
    if (AgentFlags.toggleFlag)
      AgentFlags.stateFlag = !state;
    return text;
  }

  // First step of decoding an obfuscated string literal.
  private static char[] unmask(String value)
  {
    char[] chars = value.toCharArray();
    if (chars.length == 1) {
      // Only a one-character input is changed, by XOR with 0x31.
      chars[0] ^= 0x31;
    }
    return chars;
  }

  // Second step of decoding an obfuscated string literal: XOR with a repeating five-value key.
  private static String decode(char[] chars)
  {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 44; break;
      case 1:
        key = 99; break;
      case 2:
        key = 34; break;
      case 3:
        key = 41; break;
      default:
        key = 49;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
