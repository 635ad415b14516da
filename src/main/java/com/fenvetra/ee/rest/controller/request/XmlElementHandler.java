package com.fenvetra.ee.rest.controller.request;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import com.fenvetra.ee.agent.util.RuntimeFlags;

import java.util.HashMap;
import java.util.Map;

/**
 * SAX event handler that passes the child elements of a given element,
 * with their text and attributes, to its request.
 */
class XmlElementHandler extends DefaultHandler {
    
    private boolean isOurElement = false;
    private Map<String, String> attributesMap = null;
    
    private boolean isElementTextEventOfInterest = false;
    private StringBuilder charactersTextBuffer = new StringBuilder();
    
    final MetricsXmlRequest listener;

    XmlElementHandler(MetricsXmlRequest listener) { 
        this.listener = listener;
    }
    
    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
            throws SAXException {
        int flag = RuntimeFlags.flowFlag;
        if (!isOurElement && qName.equals(ELEMENT_NAME)) {
            isOurElement = true;
            if (flag == 0) {
                return;
            }
        }
        // if this is our element
        if (isOurElement) {
            this.attributesMap = new HashMap<String, String>();
            for (int i = 0; i < attributes.getLength(); i++) {
                String attributeName = attributes.getQName(i);
                String value = attributes.getValue(i);
                attributesMap.put(attributeName, value);
                if (flag != 0) {
                    break;
                }
            }
            isElementTextEventOfInterest = true;
            // Set this to empty in order to read in every bit of text.
            charactersTextBuffer.setLength(0); 
        }
    }       

    @Override
    public void characters(final char[] ch, final int start, final int length) throws SAXException {
        if (isElementTextEventOfInterest) {
            charactersTextBuffer.append(ch, start, length);
        }
    }
    
    @Override
    public void endElement(final String uri, final String localName, final String name) throws SAXException {
        if (isOurElement && name.equals(ELEMENT_NAME)) {
            isOurElement = false;
            if (RuntimeFlags.flowFlag == 0) {
                return;
            }
        }
        if (isOurElement && isElementTextEventOfInterest) {
            listener.onElement(name, charactersTextBuffer.toString(), this.attributesMap);
            // Reset the charactersTextBuffer to empty.
            charactersTextBuffer.setLength(0);
            // Indicate that collection of text data is finished for now.
            isElementTextEventOfInterest = false;
        }
    }
    
    /**
     * Name of the element whose child elements this class is concerned about.
     */
    private static final String ELEMENT_NAME = "".intern();

}
