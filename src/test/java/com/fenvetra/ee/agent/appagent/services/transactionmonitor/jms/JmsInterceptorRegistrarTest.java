/*
 * Checks that JmsInterceptorRegistrar accepts a listener property change that arrives before the
 * start. The monitor's match point configuration is placed in its private holder field. The
 * registrar is then initialized with empty configuration data and an unregistered configuration
 * manager. The test passes if servicePropertyChanged returns without throwing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractMatchPointHandler;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.spi.ObjectHolder;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.HashMap;

import static com.fenvetra.ee.agent.appagent.services.transactionmonitor.WovenClasses.unregistered;

public class JmsInterceptorRegistrarTest {

    @Test
    @SuppressWarnings("unchecked")
    public void aListenerPropertyChangedBeforeTheStartWaitsForTheStart() throws Exception {
        JmsTransactionMonitor monitor = new JmsTransactionMonitor(AgentContext.getInstance());
        Field matchPoint = AbstractMatchPointHandler.class.getDeclaredField("matchPointConfig");
        matchPoint.setAccessible(true);
        ((ObjectHolder<TransactionMatchPointConfig>) matchPoint.get(monitor))
                .set(new TransactionMatchPointConfig(true, null, null));
        JmsInterceptorRegistrar registrar = new JmsInterceptorRegistrar(monitor);
        // The registrar is initialized but never started, so the property change below comes
        // before any start.
        registrar.initialize(new ConfigData(new HashMap<String, String>(), null), unregistered(IConfigManager.class));

        // the property's name is blank in this build
        registrar.servicePropertyChanged("jms", "", "app.OrderListener.onMessage");
    }
}
