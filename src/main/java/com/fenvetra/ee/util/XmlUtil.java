/*
 * Parses agent XML into DOM documents from a file, a stream or a string, and reads values out of
 * them by walking direct children. Every parse builds a new DocumentBuilder from a new factory
 * with secure processing set, so callers never share a parser object across threads. The default
 * factory is not namespace-aware, so lookups compare node names exactly as written, and a prefixed
 * element only matches a name that includes its prefix. The many short methods are aliases, and
 * each one reaches getChildElement, getChildElements, getChildText or getAttributes.
 */
package com.fenvetra.ee.util;

import com.fenvetra.ee.agent.util.LoggerAdapter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reading the agent's XML configuration. Child lookups look at direct child elements only; a missing
 * child gives null (or an empty list or map).
 */
public final class XmlUtil {

    private XmlUtil() {
    }

    // ---- parsing

    private static DocumentBuilder builder() throws ParserConfigurationException {
        // A new factory per call: DocumentBuilder instances are not thread-safe, so none is kept
        // in a field.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // The feature is set before the builder is made; a factory that cannot support it makes
        // setFeature throw ParserConfigurationException, which goes on to the caller.
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        return factory.newDocumentBuilder();
    }

    public static Document parse(File file) throws IOException, SAXException, ParserConfigurationException {
        return builder().parse(file);
    }

    public static Document parse(InputStream in) throws IOException, SAXException, ParserConfigurationException {
        return builder().parse(in);
    }

    /** Parses XML text. */
    public static Document parse(String xml) throws IOException, SAXException, ParserConfigurationException {
        // The string is read as characters, so any encoding named in its XML declaration plays no
        // part in decoding it.
        return builder().parse(new InputSource(new StringReader(xml)));
    }

    /** Parses the file, logging at debug level which file, described by {@code what}, is read. */
    public static Document parse(String fileName, String what, LoggerAdapter logger)
            throws IOException, SAXException, ParserConfigurationException {
        // The guard keeps the message string from being built when debug output is off.
        if (logger.isDebugEnabled()) {
            logger.debug("reading " + what + " from " + fileName);
        }
        // A relative name resolves against the process's working directory, as java.io.File does.
        return parse(new File(fileName));
    }

    /**
     * Alias of parse(File); the InputStream overload below is the same for streams.
     */
    public static Document parseDocument(File file) throws IOException, SAXException, ParserConfigurationException {
        return parse(file);
    }

    public static Document parseDocument(InputStream in) throws IOException, SAXException, ParserConfigurationException {
        return parse(in);
    }

    /**
     * Same setup as builder(), but for streaming SAX parsing, with a new factory and a new parser
     * on every call.
     */
    public static SAXParser newSaxParser() throws ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        return factory.newSAXParser();
    }

    // ---- children

    public static Element getChildElement(Node parent, String name) {
        // Walks only direct children in document order and skips text, comments and other
        // non-element nodes. For <a><b/><c><b/></c></a> it returns the first b and never reaches
        // the b inside c.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // The match is exact and case-sensitive; a null name throws NullPointerException as
            // soon as the parent has any child.
            if (n instanceof Element && name.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * getChild, findChild, b and getChildNode all return exactly what getChildElement returns.
     */
    public static Element getChild(Element parent, String name) {
        return getChildElement(parent, name);
    }

    public static Element findChild(Element parent, String name) {
        return getChildElement(parent, name);
    }

    public static Element b(Element parent, String name) {
        return getChildElement(parent, name);
    }

    public static Node getChildNode(Node parent, String name) {
        return getChildElement(parent, name);
    }

    public static List<Element> getChildElements(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        // Same walk as getChildElement, but it keeps every direct match in document order; no
        // match gives a new, empty, modifiable list.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                result.add((Element) n);
            }
        }
        return result;
    }

    /**
     * getChildren, findChildren and a(Element, String) return exactly what getChildElements
     * returns.
     */
    public static List<Element> getChildren(Element parent, String name) {
        return getChildElements(parent, name);
    }

    public static List<Element> findChildren(Element parent, String name) {
        return getChildElements(parent, name);
    }

    public static List<Element> a(Element parent, String name) {
        return getChildElements(parent, name);
    }

    // ---- text and attributes

    /** The trimmed text of the named child, or null where there is no such child. */
    public static String getChildText(Node parent, String name) {
        Element child = getChildElement(parent, name);
        // getTextContent joins the text of all descendants, so <name> x <i>y</i></name> gives "x
        // y". A child with no text gives an empty result, not null.
        return child == null ? null : child.getTextContent().trim();
    }

    /**
     * getTextValue and getValue are plain aliases of getChildText.
     */
    public static String getTextValue(Node parent, String name) {
        return getChildText(parent, name);
    }

    public static String getValue(Node parent, String name) {
        return getChildText(parent, name);
    }

    public static Map<String, String> getAttributes(Element e) {
        Map<String, String> result = new HashMap<String, String>();
        NamedNodeMap attributes = e.getAttributes();
        // Each attribute is stored under its qualified name. The map is new on every call, so
        // changing it never touches the DOM; an element with no attributes gives an empty map.
        for (int i = 0; i < attributes.getLength(); i++) {
            Node a = attributes.item(i);
            result.put(a.getNodeName(), a.getNodeValue());
        }
        return result;
    }

    /**
     * This overload of a takes one argument and returns attributes, not children.
     */
    public static Map<String, String> a(Element e) {
        return getAttributes(e);
    }

    /** The attribute as a long; 0 where it is missing or no number. */
    public static long getLongAttribute(Element e, String name) {
        try {
            // Surrounding spaces are trimmed, so " 42 " gives 42. "4.2" or a value outside the
            // long range fails to parse and also gives 0.
            return Long.parseLong(e.getAttribute(name).trim());
        } catch (NumberFormatException ex) {
            return 0L;
        }
    }

    /** The name and value attributes of each child of that name, as a map; the first commit hides their names. */
    public static Map<String, String> getChildAttributes(Element parent, String childName) {
        Map<String, String> result = new HashMap<String, String>();
        for (Element child : getChildElements(parent, childName)) {
            result.put(child.getAttribute(""), child.getAttribute(""));
        }
        return result;
    }

    public static Map<String, String> getPropertyMap(Element parent, String childName) {
        return getChildAttributes(parent, childName);
    }
}
