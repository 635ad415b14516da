package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.CallRecord;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigDataListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigurationException;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.MBeanManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext2;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.StartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceInfo;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Services and service descriptors for the kernel tests: a kernel whose configuration manager holds the given
 * descriptors, and services that record their start.
 */
class KernelTestSupport {

    static final List<String> started = Collections.synchronizedList(new ArrayList<String>());

    /** A service that records its name (its "name" property) when started. */
    public static class RecordingService implements AgentService {
        String name;

        public String getName() {
            return name;
        }

        public void setServiceContext(ServiceContext2 serviceContext) {
        }

        public void configure(ConfigData configData) throws ConfigurationException {
            name = (String) configData.getProperties().get("name");
        }

        public void start() throws StartException {
            started.add(name);
        }

        public void allServicesStarted() {
        }

        public void stop() {
        }

        public void hotDisable() {
        }

        public void hotEnable() {
        }
    }

    /** A service whose start fails. */
    public static class FailingService extends RecordingService {
        public void start() throws StartException {
            throw new StartException("cannot start");
        }
    }

    static final class Registry implements CallRecord {
        final Map<String, ServiceInfo> enabled = new LinkedHashMap<String, ServiceInfo>();
        final Set<String> disabled = new HashSet<String>();

        Registry add(String name, Class<?> type, String... required) {
            Map<String, String> props = new LinkedHashMap<String, String>();
            props.put("name", name);
            final ServiceConfig config = new ServiceConfig(type == null ? null : type.getName(), null, null, props, null);
            final Set<String> requires = new HashSet<String>(Arrays.asList(required));
            enabled.put(name, new ServiceInfo() {
                public ServiceConfig getConfig() {
                    return config;
                }

                public ServiceConfig getConfigData() {
                    return config;
                }

                public Set<String> getRequiredServices() {
                    return requires;
                }

                public Set<String> getOptionalServices() {
                    return Collections.<String>emptySet();
                }

                public String getJarPath() {
                    return null;
                }
            });
            return this;
        }

        public ServiceInfo getDescriptor(String serviceName) {
            return enabled.get(serviceName);
        }

        public Set<String> getServiceNames() {
            return enabled.keySet();
        }

        public Set<String> getDisabledServiceNames() {
            return disabled;
        }

        public boolean getState() {
            return true;
        }
    }

    /** A configuration manager over the given registry; its channel reports the agent enabled. */
    static IConfigManager configManager(final Registry registry) {
        final IConfigurationChannel channel = (IConfigurationChannel) Proxy.newProxyInstance(
                KernelTestSupport.class.getClassLoader(), new Class<?>[]{IConfigurationChannel.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                    }
                });
        return new IConfigManager() {
            public void initialize(MBeanManager mbeanManager) {
            }

            public IConfigurationChannel getIConfigChannel() {
                return channel;
            }

            public File getAppAgentConfigFileToUse() {
                return null;
            }

            public ServiceConfig getServiceConfig(String serviceName) {
                return registry.getDescriptor(serviceName).getConfig();
            }

            public CallRecord getServiceBootstapInfo() {
                return registry;
            }

            public void registerConfigDataChangeListener(String serviceName, ConfigDataListener listener) {
            }

            public void registerConfigPropertyChangeListener(String s, String p, ServicePropertyListener l) {
            }

            public void registerConfigPropertyChangeListener(String s, String[] p, ServicePropertyListener l) {
            }

            public void registerConfigPropertyChangeListener(String s, Collection<String> p, ServicePropertyListener l) {
            }

            public void registerConfigPropertyChangeListener(Object listener) {
            }

            public void registerAgentXMLConfigChangeListener(String serviceName, ConfigListener listener) {
            }

            public void registerConfigFileChange(String serviceName, ConfigChangeListener listener) {
            }

            public String getNodeProperty(String propertyName) {
                return null;
            }

            public String getAgentRuntimeDir() {
                return null;
            }

            public void shutdown() {
            }
        };
    }

    /** The kernel's life cycle manager over the given registry, as the kernel creates it in its start. */
    static AgentKernel3 lifeCycleManager(Registry registry) {
        final IConfigManager configManager = configManager(registry);
        DefaultAgentKernel kernel = new DefaultAgentKernel(".", ".", null, null, null, null) {
            public IConfigManager getConfigManager() {
                return configManager;
            }
        };
        return new AgentKernel3(kernel, KernelTestSupport.class.getClassLoader(), ".", registry);
    }
}
