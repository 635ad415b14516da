/*
 * Python variant of ProxyAgentBase. It registers a Python web entry-point detector, reports Python
 * agent, business-transaction and entry-point types, and converts controller settings into
 * protobuf messages. Transaction match rules go through RuleFieldConverter, backend rules are
 * grouped by exit-point name into a Python backend config, and error settings go through
 * PythonErrorConfigMapper. Several callbacks do nothing, and getCallGraphRequest returns null.
 * getTransactionConfig and buildBackendConfig also read and update RuntimeFlags.stateCount and
 * stateG, which are shared with other classes.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.BackendCfg;
import appdynamics.pb.PHPAgentProtobufs;

import com.appdynamics.agent.RuleFieldConverter;
import com.appdynamics.ee.agent.proxy.kernel.ProxyAgentBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendConfigurable;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.PythonErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.rest.controller.request.RestRequest;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;
import java.util.Map;

public class PythonAgentConfig extends ProxyAgentBase {

  final static Logger log;
  
  public PythonAgentConfig() {
    super();
  }
  
  /**
   * Because the detector is written after the parent call, it replaces anything the parent put in
   * the PYTHON_WEB slot. registry must have at least PYTHON_WEB.ordinal() + 1 elements.
   */
  @Override
  public void initExitPointHandlers(EntryPointDelegate[] registry, BackendConfigurable[] backendConfigurables,
                                    ConcurrentKeyedMap<String, BackendConfigurable> backendConfigurableMap, AgentContext context) {

    // call parent first
    super.initExitPointHandlers(registry, backendConfigurables, backendConfigurableMap, context);

    // configure python entry point detector
    registry[TransactionEntryPointType.PYTHON_WEB.ordinal()] = new PythonWebEntryPointDetector();

  }
    
  @Override
  public String getAgentType() {
    return AgentType.PYTHON_APP_AGENT.name();
  }

  @Override
  public PHPAgentProtobufs.TransactionConfig getTransactionConfig() {
    // The count is read before the config is built. stateCount is set to that value plus one only
    // when stateG is true.
    int count = RuntimeFlags.stateCount;
    PHPAgentProtobufs.TransactionConfig.Builder builder = PHPAgentProtobufs.TransactionConfig.newBuilder();
    TransactionMatchPointConfig transactionMatchPointConfig = getMatchPointConfig(TransactionEntryPointType.PYTHON_WEB);
    // The entry-point type is set on the match-point config before conversion, so the converter
    // sees PYTHON_WEB.
    transactionMatchPointConfig.setEntryPointType(TransactionEntryPointType.PYTHON_WEB);
    RuleFieldConverter.convertTransactionConfig(builder, transactionMatchPointConfig);
    PHPAgentProtobufs.TransactionConfig transactionConfig = builder.build();
    if (RuntimeFlags.stateG) {
      count++;
      RuntimeFlags.stateCount = count;
    }
    return transactionConfig;
  }

  @Override
  public void applyConfigRequest(PHPAgentProtobufs.ConfigRequest configRequest) {
    // no-op
  }

  @Override
  public PHPAgentProtobufs.ErrorConfig.Builder buildErrorConfig(ErrorConfiguration errorConfiguration) {
    // errorConfiguration must be a PythonErrorConfiguration; any other type makes the cast throw
    // ClassCastException.
    return PythonErrorConfigMapper.toProto((PythonErrorConfiguration)errorConfiguration);
  }

  @Override
  public void reportBtMetrics(TransactionContext2 txContext, PHPAgentProtobufs.BTMetrics metrics) {
    // no-op
  }

  @Override
  public void handleRequest(RestRequest httpRequest) {
    // no-op
  }

  @Override
  public void handleResponse(RestRequest httpRequest) {
    // no-op
  }

  @Override
  public PHPAgentProtobufs.ProcessCallGraphRequest getCallGraphRequest() {
    // no call graph request
    return null;
  }

  @Override
  public void shutdownAgent() {
    // no-op
  }

  @Override
  public BusinessTransactionType getBusinessTransactionType() {
    return BusinessTransactionType.PYTHON_WEB;
  }

  @Override
  public TransactionEntryPointType getEntryPointType() {
    return TransactionEntryPointType.PYTHON_WEB;
  }

  @Override
  public BackendCfg.BackendConfig buildBackendConfig(Map<String, List<BackendCfg.BackendRule>> backendRulesMap) {
    // The count is read once. When it is 0, each matching branch adds its rules and breaks out of
    // matched, so log.info runs only for keys that match none of the four names, and every entry
    // is processed. When it is nonzero, the for loop stops after the first entry.
    int count = RuntimeFlags.stateCount;
    BackendCfg.BackendConfig.Builder builder = BackendCfg.BackendConfig.newBuilder();
    BackendCfg.BackendConfig.Python.Builder pyCfgBuilder = BackendCfg.BackendConfig.Python.newBuilder();
    for (Map.Entry<String, List<BackendCfg.BackendRule>> entry : backendRulesMap.entrySet()) {
      // Worked case with count 0: the map {CACHE: [r1], FOO: [r2]} adds r1 to the cache backend
      // configs and logs strings[0] + "FOO".
      matched:
      {
        if (TransactionExitPointType.CACHE.name().equals(entry.getKey())) {
          pyCfgBuilder.addAllCacheBackendConfig(entry.getValue());
          if (count == 0) {
            break matched;
          }
          // Reached only when count is nonzero. A CACHE entry then flips stateG and falls through
          // to the remaining name checks.
          RuntimeFlags.stateG = !RuntimeFlags.stateG;
        }
        if (TransactionExitPointType.DB.name().equals(entry.getKey())) {
          pyCfgBuilder.addAllDbBackendConfig(entry.getValue());
          if (count == 0) {
            break matched;
          }
        }
        if (TransactionExitPointType.HTTP.name().equals(entry.getKey())) {
          pyCfgBuilder.addAllHttpBackendConfig(entry.getValue());
          if (count == 0) {
            break matched;
          }
        }
        // strings[1] is the map key whose rules go into the MongoDB backend list.
        if (strings[1].equals(entry.getKey())) {
          pyCfgBuilder.addAllMongodbBackendConfig(entry.getValue());
          if (count == 0) {
            break matched;
          }
        }
        log.info(strings[0] + entry.getKey());
      }
      if (count != 0) {
        break;
      }
    }

    // The Python definition is always set, so an empty map yields a config with an empty Python
    // section.
    builder.setPythonDefinition(pyCfgBuilder);
    return builder.build();
  }



  private static final String[] strings;
  static {
    // Six passes fill slots 0 to 5 in order, with i stepping from -1 to 4. The logger is created
    // only in the final pass.
    String[] values = new String[6];
    String s = "";
    int i = -1;
    String[] strings2 = values;
    int n = 0;
    while (true) {
      String key = xorDecode(toXorChars(s));
      switch (i) {
        case 0:
          strings2[n] = key;
          s = "";
          strings2 = values;
          n = 2;
          i = 1;
          continue;
        case 1:
          strings2[n] = key;
          s = "";
          strings2 = values;
          n = 3;
          i = 2;
          continue;
        case 2:
          strings2[n] = key;
          s = "";
          strings2 = values;
          n = 4;
          i = 3;
          continue;
        case 3:
          strings2[n] = key;
          s = "";
          strings2 = values;
          n = 5;
          i = 4;
          continue;
        case 4:
          strings2[n] = key;
          strings = values;
          log = Logger.getLogger(xorDecode(toXorChars("")));
          break;
        default:
          strings2[n] = key;
          s = "";
          strings2 = values;
          n = 1;
          i = 0;
          continue;
      }
      break;
    }
  }

  private static String xorDecode(char[] c){
    int dece = c.length;
    for (int dece2 = 0; dece2 < dece; dece2++){

      int tmpxord;
      switch(dece2 % 5){
        case 0: {
          tmpxord = 101;
          break;
        }
        case 1: {
          tmpxord = 65;
          break;
        }
        case 2: {
          tmpxord = 79;
          break;
        }
        case 3: {
          tmpxord = 38;
          break;
        }
        default: {
          tmpxord = 16;
          break;
          }
        }

      c[dece2] = (char)(c[dece2] ^ tmpxord);
    }
    return new String(c).intern();
  }

  /**
   * args[0] must be a PHPAgentProtobufs.Error. thresholdIndex maps the threshold's ordinal to
   * cases 1 to 4, each returning a different message; a mapped value of 2, for example, returns
   * strings[5]. Errors without a threshold, or with an unmapped index, get null.
   */
  @Override
  public String formatMessage(Object ref, String eventType, String messageTemplate, Object[] args, int level) {
    final PHPAgentProtobufs.Error error = (PHPAgentProtobufs.Error)args[0];
    if(error.hasPythonErrorThreshold()) {
      switch (PythonErrorThresholdLookup.thresholdIndex[error.getPythonErrorThreshold().ordinal()]) {
        case 1:
          return strings[3];
        case 2:
          return strings[5];
        case 3:
          return strings[4];
        case 4:
          return strings[2];
      }
    }
    return null;
  }

  /**
   * Only a one-character input gets an extra XOR with 16 before xorDecode, so its character c
   * becomes c ^ 16 ^ 101.
   */
  private static char[] toXorChars(String s) {
    char[] toxorChars = s.toCharArray();
    if (toxorChars.length == 1) toxorChars[0] = (char)(16 ^ toxorChars[0]);
    return toxorChars;
  }
}
