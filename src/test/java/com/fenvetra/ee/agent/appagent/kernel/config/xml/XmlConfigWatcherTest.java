/*
 * Checks how XmlConfigWatcher passes properties to two kinds of receiver. Listeners registered per
 * service and key get a call only when a value changes. A key that drops out is reported with an
 * empty value. Objects given to onEvent get properties through methods marked @Subscribe, and a
 * property's name chooses the method.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.config.Subscribe;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class XmlConfigWatcherTest {

    private final List<String> changes = new ArrayList<String>();

    private final ServicePropertyListener listener =
            (service, key, value) -> changes.add(service + "/" + key + "=" + value);

    private XmlConfigWatcher watcher;

    @Before
    public void createWatcher() {
        // The name is unique per run and the file does not exist, so only applyProperties supplies
        // values.
        File missing = new File(System.getProperty("java.io.tmpdir"), "no-such-agent-config-" + System.nanoTime());
        watcher = new XmlConfigWatcher(missing.getPath(), new XmlConfig());
    }

    /**
     * Turns alternating keys and values into a map. An odd count throws when the last key has no
     * value.
     */
    private static Map<String, String> props(String... keysAndValues) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void aControllerPropertyReachesTheListenerOfItsServiceOncePerValue() {
        watcher.addListener("svc", "k", listener);
        watcher.applyProperties(props("k", "1"));
        // Repeating the same value reaches no listener, so "1" is recorded only once.
        watcher.applyProperties(props("k", "1"));
        watcher.applyProperties(props("k", "2"));
        assertEquals("[svc/k=1, svc/k=2]", changes.toString());
        // getProperty returns the value applied last.
        assertEquals("2", watcher.getProperty("k"));
    }

    @Test
    public void aPropertyMissingFromTheServicesNewValuesIsReportedEmpty() {
        watcher.addListener("svc", "a", listener);
        watcher.addListener("svc", "b", listener);
        watcher.applyProperties(props("a", "1", "b", "2"));
        changes.clear();
        // "a" is missing from the new values, so it is reported as "svc/a=". "b" is unchanged and
        // is not reported.
        watcher.applyProperties(props("b", "2"));
        assertEquals("[svc/a=]", changes.toString());
    }

    public static class Subscriber {
        final List<Integer> values = new ArrayList<Integer>();

        @Subscribe(name = "free-property")
        public void setFreeProperty(int value) {
            values.add(value);
        }
    }

    @Test
    public void aPropertyNoServiceListensToGoesToTheSubscribersOfItsName() {
        Subscriber subscriber = new Subscriber();
        // onEvent registers the subscriber's marked methods, so later property changes reach them.
        watcher.onEvent(subscriber);
        watcher.applyProperties(props("free-property", "7"));
        assertEquals("[7]", subscriber.values.toString());
    }
}
