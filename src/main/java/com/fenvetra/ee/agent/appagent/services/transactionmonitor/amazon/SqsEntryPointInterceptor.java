/*
 * Entry-point interceptor for SQS message handling. It searches the intercepted call's bindings
 * for a method-invocation gatherer and uses it to pull a message object out of the call. It then
 * reads a correlation header from that message and hands it to ExitCallCorrelator before the base
 * POJO entry logic runs. The base result is returned with the header's acceptance encoded in by
 * FlagEncoder. A call with no gathered message or no header returns null without calling the base
 * logic. As a GathererFactory, it delegates creation to its own InvocationGathererFactory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorEntry;
import com.fenvetra.ee.agent.appagent.services.bciengine.ConfigSource;
import com.fenvetra.ee.agent.appagent.services.bciengine.GathererFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciConfigurable;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodDataExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.BaseInterceptor;
import com.fenvetra.ee.agent.util.FlagEncoder;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SqsEntryPointInterceptor extends BaseInterceptor implements GathererFactory {
  private static final Logger logger;
  
  private static final int interceptorId;
  
  private static final String name;
  
  private static final String description;
  
  /**
   * This is fetched once per instance. onMethodBeginTracked uses it to reach the interceptor
   * registry.
   */
  private final AgentContext monitor2 = TransactionMonitorService4.getAgentContext();
  
  private final InvocationGathererFactory resolver = new InvocationGathererFactory();
  
  private static final String[] messages = new String[] { xorDecode(toXorChars("")), xorDecode(toXorChars("")) };
  
  @Override
  public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int id) {
    int guard = RuntimeFlags.guard;
    // The registry entry for this id holds the configured bindings searched below.
    InterceptorEntry callContext = this.monitor2.getInstrumentationContext().getInterceptorRegistry().getInterceptor(id);
    Object message = null;
    // When several bindings hold a gatherer, the last one wins, because message is overwritten
    // each time. If RuntimeFlags.guard is nonzero, the loop flips RuntimeFlags.toggle and stops
    // after the first binding.
    for (InterceptorBinding interceptorBinding : callContext.getBindings()) {
      BciConfigurable bciConfigurable = interceptorBinding.getConfigurable();
      if (bciConfigurable instanceof MethodInvocationGatherer)
        message = MethodDataExtractor.gatherObject(invokedObject, className, methodName, paramValues, null, ((MethodInvocationGatherer)bciConfigurable).getGathererConfig()); 
      if (guard != 0) {
        RuntimeFlags.toggle = !RuntimeFlags.toggle;
        break;
      } 
    } 
    // With no matching gatherer, or a gatherer that yields null, null is returned and
    // super.onMethodBeginTracked is never called.
    if (message == null) {
      logger.debug(messages[0]);
      return null;
    } 
    String header = SqsMessageHeaderReader.readHeader(logger, message);
    // A message without a readable header also returns null before any base entry work.
    if (header == null) {
      logger.debug(messages[1]);
      return null;
    } 
    // The header is processed before the base entry logic runs. Its boolean outcome is then passed
    // with the base result to FlagEncoder.
    boolean headerAccepted = ExitCallCorrelator.processIncomingHeader(header);
    return FlagEncoder.encodeFlag(super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, id), headerAccepted);
  }
  
  @Override
  public TransactionEntryPointType getEntryPointType() {
    return TransactionEntryPointType.POJO;
  }
  
  public int getInterceptorId() {
    return interceptorId;
  }
  
  public String getName() {
    return name;
  }
  
  public String getDescription() {
    return description;
  }
  
  public BciConfigurable createRegisteredInterceptor(ConfigSource configSource) {
    // Delegates to this instance's InvocationGathererFactory, passing the config source through
    // unchanged.
    return this.resolver.create(configSource);
  }
  
  private static char[] toXorChars(String value) {
    char[] chars = value.toCharArray();
    // A one-char input is XORed with 0x63 here and then with xorDecode's index-0 key, 69. Longer
    // inputs pass through unchanged.
    if (chars.length == 1)
      chars[0] = (char)(chars[0] ^ 0x63); 
    return chars;
  }
  
  // Decodes an obfuscated string constant with a five-step XOR key.
  private static String xorDecode(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 69;
          break;
        case 1:
          key = 25;
          break;
        case 2:
          key = 1;
          break;
        case 3:
          key = 40;
          break;
        default:
          key = 99;
          break;
      }
      chars[i] = (char)(chars[i] ^ key);
    } 
    return (new String(chars)).intern();
  }
  
  static  {
    description = xorDecode(toXorChars(""));
    name = xorDecode(toXorChars(""));
    logger = Logger.getLogger(xorDecode(toXorChars("")));
    // The id is an enum ordinal, so it depends on the declaration order of
    // FastInterceptorClassRegistry.Id.
    interceptorId = FastInterceptorClassRegistry.Id.SQSEntryPoint.ordinal();
  }
}
