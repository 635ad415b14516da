package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorInstaller;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class TransactionMonitorService
implements ServicePropertyListener {
    private static final Logger LOG = Logger.getLogger(TransactionMonitorService.decrypt(TransactionMonitorService.toChars("")));
    public static final String agentClassName = TransactionMonitorService.decrypt(TransactionMonitorService.toChars(""));
    public static final String configKey = TransactionMonitorService.decrypt(TransactionMonitorService.toChars(""));
    public static final String defaultValue = TransactionMonitorService.decrypt(TransactionMonitorService.toChars(""));
    public static final String serviceName = TransactionMonitorService.decrypt(TransactionMonitorService.toChars(""));
    private static final String[] strings = new String[]{TransactionMonitorService.decrypt(TransactionMonitorService.toChars("")), TransactionMonitorService.decrypt(TransactionMonitorService.toChars("")), TransactionMonitorService.decrypt(TransactionMonitorService.toChars("")), TransactionMonitorService.decrypt(TransactionMonitorService.toChars("")), TransactionMonitorService.decrypt(TransactionMonitorService.toChars(""))};
    private InstrumentationContext registry;
    private ConfigData dataStore;

    public TransactionMonitorService() {
        InterceptorClassRegistryBoot.bindClass(ServletInterceptor.class.getName(), ServletInterceptor.class);
    }

    public void start() {
        LOG.info(strings[2]);
        MethodSignature signature = new MethodSignature(serviceName, new String[]{configKey});
        InterceptorInstaller engine = new InterceptorInstaller(LOG, this.registry);
        engine.prepare();
        MethodMatcher2 matcher = new MethodMatcher2(agentClassName, signature);
        engine.addBinding(new InterceptorBinding(matcher, ServletInterceptor.class));
        ClassMatchRule classMatcher = new ClassMatchRule(agentClassName, signature);
        engine.addBinding(new InterceptorBinding(classMatcher, ServletInterceptor.class));
        try {
            engine.install();
        }
        catch (BciEngineException e) {
            e.log(LOG, strings[1]);
        }
    }

    public void init(ConfigData data, IConfigManager manager) {
        this.dataStore = data;
        String[] keys = new String[]{strings[0]};
        manager.registerConfigPropertyChangeListener(strings[3], keys, this);
        this.storeValue(defaultValue);
    }

    public void setRegistry(InstrumentationContext registry) {
        this.registry = registry;
    }

    public void servicePropertyChanged(String source, String key, String value) {
        String resolved;
        if (key.equals(strings[0])) {
            if (StringUtils.isNotEmpty(value)) {
                resolved = value;
                if (AgentFlags.stateBe != 0) {
                    resolved = defaultValue;
                }
            } else {
                resolved = defaultValue;
            }
            this.storeValue(resolved);
        }
    }

    private void storeValue(String value) {
        LOG.info(strings[4] + value);
        this.dataStore.getProperties().put(strings[0], value);
    }

    private static char[] toChars(String s) {
        char[] cArray = s.toCharArray();
        if (((char[])cArray).length == 1) {
            int n = '\u0000';
            cArray[n] = (char)(cArray[n] ^ 38);
        }
        return cArray;
    }

    // reverses the XOR mask applied to the string constants
    private static String decrypt(char[] cArray) {
        int n = cArray.length;
        char[] cArray2 = cArray;
        int n2 = 0;
        while (n > n2) {
            cArray = cArray2;
            int n3 = n2;
            cArray[n3] = (char)(cArray[n3] ^ (n2 % 5 != 0 ? (n2 % 5 != 1 ? (n2 % 5 != 2 ? (n2 % 5 != 3 ? 38 : 25) : 67) : 112) : 44));
            ++n2;
        }
        return new String(cArray2).intern();
    }

}
