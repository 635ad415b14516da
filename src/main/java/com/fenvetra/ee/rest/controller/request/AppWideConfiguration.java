/*
 * An application-wide configuration bundle: a timestamp, an error configuration, several maps
 * keyed by a String, gatherer configurations, service endpoint wrappers and async transaction
 * configurations. Fields tagged 2 to 10 form the serialized message. The two ProtoIgnore fields,
 * the transaction configs map and the internal data gatherer configs, stay only in memory. The
 * accessors named for data gatherer configurations read and write that ignored internal field, not
 * the serialized field 7, and no method in this class touches field 7. Every setter stores the
 * caller's reference, so maps passed in are shared, not copied.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.DotNetErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.ProtoField;
import com.fenvetra.ee.controller.api.dto.ProtoIgnore;
import com.fenvetra.ee.controller.api.dto.ProtoMessage;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinitionsWrapper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.events.ProtocolBufferDataGathererConfigs;

import java.util.Map;

@ProtoMessage
public class AppWideConfiguration implements SingularitySerializable {

  @ProtoIgnore
  private static final long serialVersionUID = 1L;

  /**
   * Zero until set, since no constructor assigns it.
   */
  @ProtoField(2)
  private long applicationConfigurationTimestamp;

  @ProtoField(3)
  private DotNetErrorConfiguration errorConfiguration;

  /**
   * All the map fields are null until their setters run, so callers must check for null before
   * reading entries.
   */
  @ProtoField(4)
  private Map<String, String> tierVsTransactionMonitoringService;

  @ProtoField(5)
  private Map<String, BusinessTransaction> tierVsBTExcludeConfiguration;

  /**
   * The value type keeps its spelling as CustomExitPointDefinitons; renaming it means changing the
   * type and every use.
   */
  @ProtoField(6)
  private Map<String, CustomExitPointDefinitons> tierVsCustomExitPointDefinitions;

  /**
   * Serialized as field 7, but no getter or setter in this class reads or writes it.
   */
  @ProtoField(7)
  private ProtocolBufferDataGathererConfigs dataGathererConfigurations;

  @ProtoField(8)
  private InfoPointGathererConfigs infoPointGathererConfigurations;

  @ProtoField(9)
  private Map<String, ServiceEndpointDefinitionsWrapper> tierVsServiceEndpointDefinitionsWrapper;
  
  @ProtoField(10)
  private AsyncTransactionConfigs asyncTransactionConfigurations;

  /**
   * Kept out of the message by ProtoIgnore, so its contents do not survive encoding and decoding.
   */
  @ProtoIgnore
  private Map<String, TransactionConfig> tierVsTransactionConfigs;

  /**
   * Also ProtoIgnore. This is the field behind getDataGathererConfigurations and
   * setDataGathererConfigurations.
   */
  @ProtoIgnore
  private DataGathererConfigs internalDataGathererConfigs;
  


  public long getApplicationConfigurationTimestamp() {
    return applicationConfigurationTimestamp;
  }

  public void setApplicationConfigurationTimestamp(long applicationConfigurationTimestamp) {
    this.applicationConfigurationTimestamp = applicationConfigurationTimestamp;
  }

  public DotNetErrorConfiguration getErrorConfiguration() {
    return errorConfiguration;
  }

  public void setErrorConfiguration(DotNetErrorConfiguration errorConfiguration) {
    this.errorConfiguration = errorConfiguration;
  }

  public Map<String, String> getTierVsTransactionMonitoringService() {
    return tierVsTransactionMonitoringService;
  }

  public void setTierVsTransactionMonitoringService(Map<String, String> tierVsTransactionMonitoringService) {
    this.tierVsTransactionMonitoringService = tierVsTransactionMonitoringService;
  }

  public Map<String, BusinessTransaction> getTierVsBTExcludeConfiguration() {
    return tierVsBTExcludeConfiguration;
  }

  public void setTierVsBTExcludeConfiguration(Map<String, BusinessTransaction> tierVsBTExcludeConfiguration) {
    this.tierVsBTExcludeConfiguration = tierVsBTExcludeConfiguration;
  }

  /**
   * @return the tierVsCustomExitPointDefinitions
   */
  public Map<String, CustomExitPointDefinitons> getTierVsCustomExitPointDefinitions() {
    return tierVsCustomExitPointDefinitions;
  }

  /**
   * Returns the stored map itself, so changes to it show up in this object.
   */
  public Map<String, ServiceEndpointDefinitionsWrapper> getTierVsServiceEndpointDefinitionsWrapper() {
    return tierVsServiceEndpointDefinitionsWrapper;
  }

  public void setTierVsServiceEndpointDefinitionsWrapper(
      Map<String, ServiceEndpointDefinitionsWrapper> tierVsServiceEndpointDefinitionsWrapper) {
    this.tierVsServiceEndpointDefinitionsWrapper = tierVsServiceEndpointDefinitionsWrapper;
  }

  /**
   * @param tierVsCustomExitPointDefinitions
   *          the tierVsCustomExitPointDefinitions to set
   */
  public void setTierVsCustomExitPointDefinitions(
      Map<String, CustomExitPointDefinitons> tierVsCustomExitPointDefinitions) {
    this.tierVsCustomExitPointDefinitions = tierVsCustomExitPointDefinitions;
  }

  public Map<String, TransactionConfig> getTierVsTransactionConfigs() {
    return tierVsTransactionConfigs;
  }

  public void setTierVsTransactionConfigs(Map<String, TransactionConfig> tierVsTransactionConfigs) {
    this.tierVsTransactionConfigs = tierVsTransactionConfigs;
  }

  /**
   * Returns internalDataGathererConfigs, of type DataGathererConfigs, and not the serialized
   * ProtocolBufferDataGathererConfigs field.
   */
  public DataGathererConfigs getDataGathererConfigurations() {
    return internalDataGathererConfigs;
  }

  /**
   * Writes only the ignored internal field, so a value set here is not part of the encoded
   * message.
   */
  public void setDataGathererConfigurations(DataGathererConfigs dataGathererConfigurations) {
    this.internalDataGathererConfigs = dataGathererConfigurations;
  }

  public InfoPointGathererConfigs getInfoPointGathererConfigurations() {
    return infoPointGathererConfigurations;
  }

  public void setInfoPointGathererConfigurations(InfoPointGathererConfigs infoPointGathererConfigurations) {
    this.infoPointGathererConfigurations = infoPointGathererConfigurations;
  }

  public AsyncTransactionConfigs getAsyncTransactionConfigurations() {
    return asyncTransactionConfigurations;
  }

  public void setAsyncTransactionConfigurations(AsyncTransactionConfigs asyncTransactionConfigurations) {
    this.asyncTransactionConfigurations = asyncTransactionConfigurations;
  }

  

}
