/*
 * Drives XmlConfigWatcher through applyProperties, its private applyConfig, and onEvent. Each
 * listener call is recorded as service/key=value in changes, so the order and content of
 * notifications compare as one string. Each watcher is built over a path made unique with
 * System.nanoTime, which names no existing file.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.config.Subscribe;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class XmlConfigWatcherTest {

    private final List<String> changes = new ArrayList<String>();

    /**
     * An empty value shows as a trailing "=", as in "svc/a=".
     */
    private final ServicePropertyListener listener =
            (service, key, value) -> changes.add(service + "/" + key + "=" + value);

    private XmlConfigWatcher watcher;

    @Before
    public void createWatcher() {
        File missing = new File(System.getProperty("java.io.tmpdir"), "no-such-agent-config-" + System.nanoTime());
        watcher = new XmlConfigWatcher(missing.getPath(), new XmlConfig());
    }

    private static Map<String, String> props(String... keysAndValues) {
        Map<String, String> map = new HashMap<String, String>();
        // Reads the arguments as key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void aControllerPropertyReachesTheListenerOfItsServiceOncePerValue() {
        watcher.addListener("svc", "k", listener);
        // The same value applied twice notifies once; the listener sees 1, then 2 when the value
        // changes, and getProperty returns the latest.
        watcher.applyProperties(props("k", "1"));
        watcher.applyProperties(props("k", "1"));
        watcher.applyProperties(props("k", "2"));
        assertEquals("[svc/k=1, svc/k=2]", changes.toString());
        assertEquals("2", watcher.getProperty("k"));
    }

    @Test
    public void aPropertyMissingFromTheServicesNewValuesIsReportedEmpty() {
        watcher.addListener("svc", "a", listener);
        watcher.addListener("svc", "b", listener);
        watcher.applyProperties(props("a", "1", "b", "2"));
        changes.clear();
        // a is absent from the second map, so its listener gets an empty value, while b,
        // unchanged, gets no call.
        watcher.applyProperties(props("b", "2"));
        assertEquals("[svc/a=]", changes.toString());
    }

    /**
     * A configuration document holding one enabled service with one property. The element and attribute names are
     * blank (hidden strings), so the service's name and enabled flag are one attribute, and so are a property's
     * name and value: the service is named "true" and the property {value: value}.
     */
    private static Document serviceDocument(String value) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        // With strict checking off, the DOM accepts the empty element and attribute names that
        // createElement and setAttribute would otherwise reject with INVALID_CHARACTER_ERR.
        doc.setStrictErrorChecking(false);
        Element root = (Element) doc.appendChild(doc.createElement("config"));
        Element service = (Element) root.appendChild(doc.createElement("")).appendChild(doc.createElement(""));
        service.setAttribute("", "true");
        ((Element) service.appendChild(doc.createElement("")).appendChild(doc.createElement(""))).setAttribute("", value);
        return doc;
    }

    @Test
    public void aServicePropertyChangedInTheReloadedFileReachesItsListeners() throws Exception {
        watcher.addListener("true", "1", listener);
        watcher.addListener("true", "2", listener);
        Field enabled = XmlConfigWatcher.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.set(watcher, true);
        Method applyConfig = XmlConfigWatcher.class.getDeclaredMethod("applyConfig", Document.class);
        applyConfig.setAccessible(true);

        // Each document's one attribute is both the property's name and its value. So the first
        // load reaches listener "1" with an empty value, and the second reaches listener "2" with
        // value 2, as the expected string shows.
        applyConfig.invoke(watcher, serviceDocument("1"));
        applyConfig.invoke(watcher, serviceDocument("2"));

        assertEquals("[true/1=, true/2=2]", changes.toString());
        assertEquals("2", watcher.getServiceProperties("true").get("2"));
    }

    public static class Subscriber {
        final List<Integer> values = new ArrayList<Integer>();

        /**
         * The watcher must turn the string "7" into the int parameter, as the expected [7] shows.
         */
        @Subscribe(name = "free-property")
        public void setFreeProperty(int value) {
            values.add(value);
        }
    }

    @Test
    public void aPropertyNoServiceListensToGoesToTheSubscribersOfItsName() {
        Subscriber subscriber = new Subscriber();
        // onEvent registers the object's @Subscribe methods; free-property has no service
        // listener, so the value goes to the subscriber.
        watcher.onEvent(subscriber);
        watcher.applyProperties(props("free-property", "7"));
        assertEquals("[7]", subscriber.values.toString());
    }
}
