/*
 * Management operations for the dynamic service manager. They switch it on and off, list MBean
 * domains and dynamic services, activate or deactivate a service by directory name, and read or
 * set the external service directory.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicMBeanBase;

/**
 * The management interface of the dynamic service manager.
 */
public interface DynamicServiceManagerMBean extends IDynamicMBeanBase {

    boolean isEnabled();

    void setEnabled(boolean state);

    String[] getMBeanServerDomainNames();

    String getDynamicServiceMBeanObjectNames();

    String getRegisteredDynamicServices();

    void deactivateService(String serviceDirName);

    void activateService(String serviceDirName);

    String getExternalServiceDirectory();

    void setExternalServiceDirectory(String externalServiceDirectory);
}
