/*
 * Callback with one method that receives the changed ConfigChange; the change types shown here
 * carry XML data.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChange;

/**
 * Told when the XML configuration of a service changes.
 */
public interface ConfigListener {

    void onConfigChanged(ConfigChange change);
}
