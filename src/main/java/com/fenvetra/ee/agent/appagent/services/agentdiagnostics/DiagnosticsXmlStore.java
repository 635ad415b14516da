/*
 * Keeps one XML DOM document in static state. At class initialization it is loaded from a file
 * under the directory named by a system property, or started empty with a single root element when
 * no file exists. openEntry finds or creates an entry under the root, keyed by the key and value
 * joined together, and sets the shared context and detail cursors. The add methods append elements
 * to those cursors, and save writes the whole document back to the same file. openEntry must run
 * before the add methods, and reset clears the cursors.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.InitStatus;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DiagnosticsXmlStore {
    private static final Logger logger;
    /**
     * Set only by initialize, so it stays null when the property is missing or setup throws.
     */
    private static Document document;
    private static String filePath;
    private static Node rootNode;
    /**
     * Current entry, its context child and its newest detail child. openEntry writes them, the add
     * methods read them and reset clears them.
     */
    private static Node entryNode;
    private static Node detailNode;
    private static Node contextNode;
    static final InitStatus initStatus;
    /**
     * Must stay above the static block: static initializers run in textual order, and initialize
     * reads this array.
     */
    private static final String[] encodedStrings = {decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars(""))};
    static {
        logger = Logger.getLogger(decodeString(decodeChars("")));
        initStatus = new InitStatus(false);
        // Runs once when the class is first used, after initStatus exists, so initialize can
        // record its outcome there.
        DiagnosticsXmlStore.initialize();
    }
    private static void initialize() {
        try {
            logger.info(encodedStrings[10]);
            String filepath = System.getProperty(encodedStrings[7]);
            // A missing property leaves initStatus false and document, filePath and rootNode
            // unset.
            if (filepath == null) {
                logger.error(encodedStrings[13]);
                initStatus.set(false);
                return;
            }
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // refuse DOCTYPE declarations so no external entities are resolved while parsing
            try {
                documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // A parser that does not know the feature throws here. The fallback then keeps
                // entity references as nodes instead of expanding them.
                documentBuilderFactory.setExpandEntityReferences(false);
            }
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            File folder = new File(filepath);
            // The directory, including any parents, is created before the file path inside it is
            // built.
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // The suffix is joined by plain concatenation, and no separator is inserted by this
            // code.
            filePath = filepath + (encodedStrings[9]);
            File file = new File(filePath);
            // A new document gets one root element. For an existing file, the parsed document's
            // first child becomes rootNode, and openEntry appends entries to it.
            if (!file.exists()) {
                logger.info(encodedStrings[8] + filepath);
                document = documentBuilder.newDocument();
                rootNode = document.createElement(encodedStrings[12]);
                document.appendChild(rootNode);
            } else {
                logger.info(encodedStrings[14] + filepath);
                document = documentBuilder.parse(filePath);
                rootNode = document.getFirstChild();
            }
            // Reached only if every step above succeeded. Any exception skips it and leaves the
            // false value set in the static block.
            initStatus.set(true);
        } catch (Exception e) {
            logger.error(encodedStrings[11], e);
        }
    }
    
    /**
     * Clears only the cursors. The document and everything added to it stay in memory until the
     * next save.
     */
    public static void reset(){
    	entryNode = null;
    	detailNode = null;
    	contextNode = null;
    }

    /**
     * Reads the text inside each root child's first grandchild, which is where openEntry places
     * the joined key and value (entry, then context, then key-value element). Returns the first
     * match, or null. With AgentFlags.flagY set, only the first child is checked.
     */
    private static Node findEntryNode(String mergedKeyValues) {
        NodeList entryList = document.getDocumentElement().getChildNodes();
        for (int i = 0; i < entryList.getLength(); i++) {
            if (mergedKeyValues.equals(entryList.item(i).getFirstChild().getFirstChild().getTextContent())) {
                logger.info(encodedStrings[18]);
                return entryList.item(i);
            }
            if(AgentFlags.flagY)
            	break;
        }
        logger.info(encodedStrings[17]);
        return null;
    }

    public static void openEntry(String key, String value) {
        try {
            logger.info(encodedStrings[5]);
            // No separator is added, so key "ab" with value "c" and key "a" with value "bc" both
            // give "abc" and share one entry.
            String mergedKeyValues = key + "" + value;
            
            Node entrynode = findEntryNode(mergedKeyValues);
            if ((entrynode == null) ) {
                // A new entry gets a context child whose first element holds the joined text, the
                // layout that findEntryNode reads.
                entryNode = document.createElement(encodedStrings[3]);
                rootNode.appendChild(entryNode);

                contextNode = document.createElement(encodedStrings[1]);
                entryNode.appendChild(contextNode);

                Element keyValueElm = document.createElement(encodedStrings[2]);
                keyValueElm.setTextContent(mergedKeyValues);
                contextNode.appendChild(keyValueElm);	
                
                if((AgentFlags.flagY) && (true)){
                	entryNode = entrynode;
	                contextNode = entryNode.getFirstChild();       	
                	
                }
            } else {
                entryNode = entrynode;
                contextNode = entryNode.getFirstChild();
            }

            // Every call adds a new detail element, so opening the same key and value twice leaves
            // two detail children under one entry.
            detailNode = document.createElement(encodedStrings[4]);
            entryNode.appendChild(detailNode);
        } catch (Exception e) {
            logger.error(encodedStrings[0], e);
        }
    }
    
    /**
     * True only when the context holds more than its key-value element. Right after openEntry
     * creates an entry the count is 1, giving false; one addContextValue makes it 2, giving true.
     * A null context, before openEntry or after reset, gives false.
     */
    public static boolean hasChildValues() {
        logger.info(encodedStrings[19]);
        if(contextNode == null) {
            return false;
        }
        if(contextNode.getChildNodes().getLength() > 1) {
        	return true;
        } else {
        	return false;
        }
    }


    public static Node addContextValue(String key, String value) {
        return createChild(contextNode, key, value);
    }

    public static Node addDetailValue(String key, String value) {
        return createChild(detailNode, key, value);
    }

    /**
     * One constant serves as both the element name and the system property key. The property's
     * current value is placed under the detail cursor.
     */
    public static Node addSystemPropertyValue() {
        return createChild(detailNode, encodedStrings[6], System.getProperty(encodedStrings[6]));
    }

    /**
     * The element is appended even when value is null, and is then left without text.
     */
    private static Node createChild(Node parent, String childName, String value) {
        Element child = document.createElement(childName);
        if ((childName != null && childName.length() > 0)) {
            if (value != null) {
                child.setTextContent(value);
            }
        }
        parent.appendChild(child);
        return child;
    }

    /**
     * Writes the whole in-memory document over the file at filePath using a default Transformer.
     * Failures are logged, not thrown.
     */
    public static void save() {
        try {
            logger.info(encodedStrings[15]);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(document);
            StreamResult result = new StreamResult(new File(filePath));
            transformer.transform(source, result);
        } catch (Exception e) {
            logger.error(encodedStrings[16], e);
        }
    }
    /**
     * Only a single-character input is XORed, with 'J'. Other input is returned unchanged.
     */
    private static char[] decodeChars(String d) {
        char[] c = d.toCharArray();
        if (c.length == 1) {
            c[0] = (char) (c[0] ^ 'J');
        }
        return c;
    }
    /**
     * XORs each char in place with 29, 86, 90, 99 or 74, chosen by index mod 5, then interns the
     * result.
     */
    private static String decodeString(char[] c) {
        for (int i = 0, len = c.length; i < len; i++) {
            switch (i % 5) {
                case 0:
                    c[i] = (char) (c[i] ^ 29);
                    break;
                case 1:
                    c[i] = (char) (c[i] ^ 86);
                    break;
                case 2:
                    c[i] = (char) (c[i] ^ 90);
                    break;
                case 3:
                    c[i] = (char) (c[i] ^ 99);
                    break;
                default:
                    c[i] = (char) (c[i] ^ 74);
            }
        }
        return new String(c).intern();
    }
}
