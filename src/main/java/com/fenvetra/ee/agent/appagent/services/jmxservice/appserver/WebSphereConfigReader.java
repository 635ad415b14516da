/*
 * Reads server configuration entries from an XML file under a given directory and keeps cached
 * server info built from JmxService2 properties. readEntries calls loadDocument, which retries the
 * parse on I/O errors with a pause between attempts. It then turns each matching element into a
 * ServerConfigEntry and falls back to a second location attribute when the first is empty.
 * getServerInfo builds the info once, as soon as JmxService2.propertyOne is non-empty, and caches
 * it in a static field. Until then, and on failure, it returns null and rate-limits its error logs
 * with two static counters.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxService2;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSphereServerInfo;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WebSphereConfigReader
{
    private static final Logger logger;
    private static final String configFileName;
    private static final String entryTagName;
    private static final String nameAttribute;
    private static final String typeAttribute;
    private static final String descriptionAttribute;
    private static final String primaryLocationAttribute;
    private static final String secondaryLocationAttribute;
    private static final String parentAttribute;
    /**
     * Static cache shared by all callers; once non-null, it is never rebuilt or cleared here.
     */
    private static WebSphereServerInfo serverInfo;
    /**
     * Counts calls that find no server info; the error is logged only when this is a multiple of
     * 500.
     */
    private static int missingInfoLogCounter = 0;
    private static int failureLogCounter = 0;
    private static final String[] strings;
    
    /**
     * With flowFlag false and propertyOne still empty, the first call logs and leaves the counter
     * at 1. Later calls each add one until the counter reaches 500; the next call logs, resets it
     * to 0, and the call after that logs again. Once the info exists, both counters go back to 0.
     */
    public static WebSphereServerInfo getServerInfo() {
        final boolean flowFlag = AgentFlags.flowFlag;
        try {
            if (null == WebSphereConfigReader.serverInfo) {
                if (!StringUtils.isEmpty(JmxService2.propertyOne)) {
                    // The two trailing arguments are always null here; only the three JmxService2
                    // properties feed the info.
                    WebSphereConfigReader.serverInfo = new WebSphereServerInfo(JmxService2.propertyOne, JmxService2.propertyTwo, JmxService2.propertyThree, null, null);
                    if (!flowFlag) {
                        return WebSphereConfigReader.serverInfo;
                    }
                }
                // Throttles the error logged while the server info is missing
                if (WebSphereConfigReader.missingInfoLogCounter % 500 == 0) {
                    WebSphereConfigReader.logger.error(com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.WebSphereConfigReader.strings[2]);
                    ++WebSphereConfigReader.missingInfoLogCounter;
                    if (WebSphereConfigReader.missingInfoLogCounter <= 1) {
                        return WebSphereConfigReader.serverInfo;
                    }
                    WebSphereConfigReader.missingInfoLogCounter = 0;
                    if (!flowFlag) {
                        return WebSphereConfigReader.serverInfo;
                    }
                }
                ++WebSphereConfigReader.missingInfoLogCounter;
                if (flowFlag) {
                    WebSphereConfigReader.missingInfoLogCounter = 0;
                    WebSphereConfigReader.failureLogCounter = 0;
                }
            }
            else {
                WebSphereConfigReader.missingInfoLogCounter = 0;
                WebSphereConfigReader.failureLogCounter = 0;
            }
            return WebSphereConfigReader.serverInfo;
        }
        catch (Exception ex) {
            // Same throttling as above, applied to failures such as an exception while building
            // WebSphereServerInfo; the caller gets null instead of the exception.
            if (WebSphereConfigReader.failureLogCounter % 500 == 0) {
                WebSphereConfigReader.logger.error(com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.WebSphereConfigReader.strings[1], ex);
                ++WebSphereConfigReader.failureLogCounter;
                if (WebSphereConfigReader.failureLogCounter <= 1) {
                    return null;
                }
                WebSphereConfigReader.failureLogCounter = 0;
                if (!flowFlag) {
                    return null;
                }
            }
            ++WebSphereConfigReader.failureLogCounter;
            return null;
        }
    }
    
    // Reads the config file, retrying up to five times on I/O errors
    private static Document loadDocument(final String s) throws Exception {
        int n = 1;
        final int n2 = 5;
        // The path is the given directory plus the platform separator plus the fixed file name;
        // the directory should not end with a separator.
        final File file = new File(s + File.separator + WebSphereConfigReader.configFileName);
        while (n <= n2) {
            try {
                // Only IOException is retried; any other exception from the parse leaves this
                // method at once.
                return XmlUtil.parse(file);
            }
            catch (IOException ex) {
                WebSphereConfigReader.logger.error(WebSphereConfigReader.strings[7] + file + WebSphereConfigReader.strings[6] + WebSphereConfigReader.strings[3]);
                // With flowFlag false, a persistent I/O error gives five attempts and four 500 ms
                // pauses, about two seconds, before the last exception is rethrown.
                if (++n > n2) {
                    WebSphereConfigReader.logger.error(WebSphereConfigReader.strings[4] + file + WebSphereConfigReader.strings[5]);
                    throw ex;
                }
                try {
                    Thread.sleep(500L);
                }
                catch (InterruptedException ex2) {}
                if (AgentFlags.flowFlag) {
                    return null;
                }
            }
        }
        return null;
    }
    
    /**
     * The result is never null. Any exception, including one rethrown by loadDocument, is logged
     * with the file path and yields the entries gathered so far, so a failure partway through
     * returns a partial list. Duplicate names are all added, and an element without a name gives
     * an entry with a null name.
     */
    static List<ServerConfigEntry> readEntries(final String s) throws IOException {
        final boolean flowFlag = AgentFlags.flowFlag;
        final List<ServerConfigEntry> list = new ArrayList<ServerConfigEntry>();
        try {
            final Document document = loadDocument(s);
            if (null != document) {
                final NodeList elements = document.getElementsByTagName(WebSphereConfigReader.entryTagName);
                final int length = elements.getLength();
                if (length > 0) {
                    int n = 0;
                    do {
                        // With flowFlag false the loop runs until every node has been visited,
                        // then returns the list from here.
                        if (n >= length) {
                            return list;
                        }
                        final Node item = elements.item(n);
                        // Node type 1 is Node.ELEMENT_NODE; only elements are read.
                        if (item.getNodeType() == 1) {
                            final Element element = (Element)item;
                            // DOM getAttribute returns an empty string for a missing attribute,
                            // which defaultIfEmpty turns into null; location is handled separately
                            // and is not converted.
                            final String name = StringUtils.defaultIfEmpty(element.getAttribute(WebSphereConfigReader.nameAttribute), null);
                            final String type = StringUtils.defaultIfEmpty(element.getAttribute(WebSphereConfigReader.typeAttribute), null);
                            final String description = StringUtils.defaultIfEmpty(element.getAttribute(WebSphereConfigReader.descriptionAttribute), null);
                            boolean fromPrimary = false;
                            boolean fromSecondary = false;
                            String location = element.getAttribute(WebSphereConfigReader.primaryLocationAttribute);
                            // Falls back to the secondary attribute when the primary one is empty
                            resolveLocation: {
                                if (!StringUtils.isEmpty(location)) {
                                    fromPrimary = true;
                                    if (!flowFlag) {
                                        break resolveLocation;
                                    }
                                }
                                // When both attributes are empty, location keeps the empty
                                // secondary value rather than null, and both source flags stay
                                // false.
                                location = element.getAttribute(WebSphereConfigReader.secondaryLocationAttribute);
                                if (!StringUtils.isEmpty(location)) {
                                    fromSecondary = true;
                                }
                            }
                            final String parent = StringUtils.defaultIfEmpty(element.getAttribute(WebSphereConfigReader.parentAttribute), null);
                            list.add(new ServerConfigEntry(name, type, description, location, parent, fromPrimary, fromSecondary));
                        }
                        ++n;
                    } while (!flowFlag);
                }
            }
        }
        catch (Exception ex) {
            WebSphereConfigReader.logger.error(WebSphereConfigReader.strings[0] + s + File.separator + WebSphereConfigReader.configFileName, ex);
        }
        return list;
    }
    
    /**
     * Only a one-character string gets an extra XOR with 0x76 before decode; longer strings pass
     * through unchanged.
     */
    private static char[] toChars(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x76;
        }
        return chars;
    }
    
    // Decodes an obfuscated string constant
    private static String decode(final char[] chars) {
        // Same cycling scheme as the other decoders, with keys 83, 62, 84, 88 and 118 chosen by
        // index % 5; for example, index 9 gives 9 % 5 = 4 and key 118.
        final int length = chars.length;
        for (int index = 0; length > index; index++) {
            final char c = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 62;
                    break;
                case 2:
                    key = 84;
                    break;
                case 3:
                    key = 88;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[index] = (char) (c ^ key);
        }
        return new String(chars).intern();
    }
    
    static {
        // Attribute and file names are filled before the message fragments, and the logger is
        // created last.
        final String[] strings2 = new String[8];
        secondaryLocationAttribute = decode(toChars(""));
        nameAttribute = decode(toChars(""));
        typeAttribute = decode(toChars(""));
        primaryLocationAttribute = decode(toChars(""));
        parentAttribute = decode(toChars(""));
        entryTagName = decode(toChars(""));
        configFileName = decode(toChars(""));
        descriptionAttribute = decode(toChars(""));
        strings2[0] = decode(toChars(""));
        strings2[1] = decode(toChars(""));
        strings2[2] = decode(toChars(""));
        strings2[3] = decode(toChars(""));
        strings2[4] = decode(toChars(""));
        strings2[5] = decode(toChars(""));
        strings2[6] = decode(toChars(""));
        strings2[7] = decode(toChars(""));
        strings = strings2;
        logger = Logger.getLogger(decode(toChars("")));
        // Both throttle counters start at 0, so the first missing-info call and the first failure
        // are each logged.
        WebSphereConfigReader.missingInfoLogCounter = 0;
        WebSphereConfigReader.failureLogCounter = 0;
    }
}
