/*
 * Wraps one empty DOM document that owns every element made here, so elements from createElement
 * and the child helpers can be attached to each other and written together. The static writers
 * share one path: a fresh Transformer with indentation turned on serializes any node either to a
 * file or to a string. A failed file write surfaces as XmlWriteException, while toXmlString never
 * throws and falls back to an empty tag.
 */
package com.fenvetra.ee.util;

import java.io.File;
import java.io.StringWriter;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Builds an XML document element by element, and writes elements out as indented XML. */
public class ElementUtil {

    /**
     * Owner document of every element this instance creates. DOM refuses to append an element
     * owned by a different document, so the elements joined here must come from this one.
     */
    private final Document document;

    public ElementUtil() throws ParserConfigurationException {
        document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    public Document getDocument() {
        return document;
    }

    public Element createElement(String name) {
        return document.createElement(name);
    }

    public Element createChildElement(String name, Element parent) {
        Element child = document.createElement(name);
        parent.appendChild(child);
        return child;
    }

    public Element addChildElement(Element parent, String name, Map<String, String> attributes) {
        // The child is attached before its attributes are set, and an empty map gives a bare
        // child.
        Element child = createChildElement(name, parent);
        for (Map.Entry<String, String> a : attributes.entrySet()) {
            child.setAttribute(a.getKey(), a.getValue());
        }
        return child;
    }

    public Element addChildElement(Element parent, String name, String text, Map<String, String> attributes) {
        // Text is set after the attributes; setTextContent replaces any children, and here the new
        // element has none.
        Element child = addChildElement(parent, name, attributes);
        child.setTextContent(text);
        return child;
    }

    public Element addTextChild(Element parent, String name, String text) {
        Element child = createChildElement(name, parent);
        child.setTextContent(text);
        return child;
    }

    public void writeToFile(String path) throws XmlWriteException {
        writeToFile(document, path);
    }

    public static void writeToFile(Node node, String path) throws XmlWriteException {
        try {
            write(node, new StreamResult(new File(path)));
        } catch (TransformerException e) {
            throw new XmlWriteException("cannot write " + path, e);
        }
    }

    private static void write(Node node, Result result) throws TransformerException {
        // A new factory and transformer on every call, so concurrent writes share no transformer
        // state.
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(node), result);
    }

    /** The element and its content as XML text, or its tag name where it cannot be written. */
    public static String toXmlString(Element element) {
        StringWriter out = new StringWriter();
        try {
            write(element, new StreamResult(out));
        } catch (TransformerException e) {
            // For an element named item this yields <item/>, dropping its attributes and content.
            return '<' + element.getTagName() + "/>";
        }
        return out.toString();
    }

    public static String elementToString(Element element) {
        return toXmlString(element);
    }

    /** The tag names from the document's root down to the element, e.g. {@code /a/b/c}. */
    public static String getPath(Element element) {
        StringBuilder path = new StringBuilder();
        // Walks up parent nodes and stops at the Document node, which is not an Element. A
        // detached element gives just /name.
        for (Node n = element; n instanceof Element; n = n.getParentNode()) {
            path.insert(0, '/' + n.getNodeName());
        }
        return path.toString();
    }
}
