/*
 * Refines a servlet entry-point name from a parsed XML document. At method end it evaluates the
 * rule's XPath expressions against the returned Document and appends each non-empty result to the
 * base name. Only end handling is enabled; begin handling and parameter capture are off. Log
 * texts, transformer settings, the name and the description come from masked constants decoded
 * once in the static initializer. evaluateXPaths returns null when a required expression yields
 * nothing, when any expression throws, or when nothing was appended.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.XPathExpressionConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlXPathInterceptor extends AbstractTransactionInterceptor {
    private static final int interceptorId;
    private static final Logger logger;
    private final static String name;
    private final static String description;
    /**
     * Roles follow from use: 14 and 15 frame the entry debug line, 0 and 2 frame the rename line,
     * 1 and 3 through 6 are XPath messages, 13 prefixes the document dump, 7 through 12 are
     * transformer settings, and 11 is also the charset name.
     */
    private final static String[] _strings;

    static {
        _strings = new String[16];
        name = decodeString(decodeChars(""));
        description = decodeString(decodeChars(""));

        _strings[0] = decodeString(decodeChars(""));
        _strings[1] = decodeString(decodeChars(""));
        _strings[2] = decodeString(decodeChars(""));
        _strings[3] = decodeString(decodeChars(""));
        _strings[4] = decodeString(decodeChars(""));
        _strings[5] = decodeString(decodeChars(""));
        _strings[6] = decodeString(decodeChars(""));
        _strings[7] = decodeString(decodeChars(""));
        _strings[8] = decodeString(decodeChars(""));
        _strings[9] = decodeString(decodeChars(""));
        _strings[10] = decodeString(decodeChars(""));
        _strings[11] = decodeString(decodeChars(""));
        _strings[12] = decodeString(decodeChars(""));
        _strings[13] = decodeString(decodeChars(""));
        _strings[14] = decodeString(decodeChars(""));
        _strings[15] = decodeString(decodeChars(""));
        // The id is an enum ordinal, so reordering FastInterceptorClassRegistry.Id changes the id
        // this interceptor reports.
        interceptorId = FastInterceptorClassRegistry.Id.DocumentParseInterceptor.ordinal();
        logger = Logger.getLogger(decodeString(decodeChars("")));
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    protected boolean isBeginEnabled() {
        return false;
    }

    @Override
    protected boolean isEndEnabled() {
        return true;
    }

    @Override
    protected boolean isParamCaptureEnabled() {
        return false;
    }

    @Override
    protected String matchEntryPointName(Object invokedObject, String className, String methodName, Object[] params,
                                         Object returnValue, int modifiers, TransactionEntryPointType entryPointType, IMatchPointRule rule, String baseEntryPointName, boolean correlationPropagationTriggered, TransactionContext3 transactionContext) {

        boolean stateZb = AgentFlags.flagXf;

        if(logger.isDebugEnabled())
            logger.debug(_strings[14] +entryPointType+_strings[15]+baseEntryPointName+"");

        // Only SERVLET entry points with a non-null return value are handled; the return value is
        // cast to Document and the rule to ServletMatchRule.
        if (entryPointType == TransactionEntryPointType.SERVLET) {
            if(returnValue != null) {
                ServletMatchRule rule1 = (ServletMatchRule) rule;
                XPathExpressionConfig[] xPathConfigs = rule1.getXpathExpressionConfig();
                // A rule with no XPath configs gives no name.
                if(xPathConfigs == null) {
                    return null;
                }
                Document document = (Document) returnValue;
                if(logger.isDebugEnabled()) {
                    logger.debug(_strings[13] + toXmlString(document.getDocumentElement()));
                }
                return evaluateXPaths(document, xPathConfigs, baseEntryPointName);
            }
        }

        // Only reached when no name was produced; with flagXf set it flips AgentFlags.stateA.
        if (stateZb) {
            AgentFlags.stateA = !AgentFlags.stateA;
        }

        return null;
    }


    private String evaluateXPaths(Document document, XPathExpressionConfig[] xPathConfigs, String baseEntryPointName) {

        boolean stateZb = AgentFlags.flagXf;

        // A new XPathFactory and XPath are created on each call, and all configs are compiled
        // against that one XPath.
        XPathFactory xpathFactory = XPathFactory.newInstance();
        XPath xPath = xpathFactory.newXPath();


        StringBuilder builder = new StringBuilder();
        builder.append(baseEntryPointName);

        for (XPathExpressionConfig configXPath : xPathConfigs) {
            try {

                if(logger.isDebugEnabled()) {
                    logger.debug(_strings[1] +configXPath.getExpression()+"");
                }
                XPathExpression descriptionExpression = xPath.compile(configXPath.getExpression());

                // Per standard XPath string conversion, this yields the string value of the first
                // matching node, or an empty string when nothing matches.
                String index = descriptionExpression
                        .evaluate(document.getDocumentElement());

                if (logger.isDebugEnabled()) {
                    logger.debug(_strings[6] + index+"");
                }
                // Printed to standard output on every evaluation, whatever the log level.
                System.out.println(_strings[3] + index+"");

                // A non-empty result is appended and the next config is tried; with flagXf set,
                // control instead falls through to the optional check, and the loop stops after
                // this expression.
                if (index != null && !"".equals(index)) {
                    builder.append("");
                    builder.append(index);
                    if (!stateZb) {
                        continue;
                    }
                }
                // An empty result for a required expression discards everything appended so far.
                // For example, results A, then empty from an optional config, then B give the base
                // name followed by A and B; an empty result from a required config gives null.
                if (!configXPath.isOptional()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(_strings[4] +descriptionExpression+"");
                    }
                    return null;
                }

            } catch (Exception e) {
                logger.debug(_strings[5], e);
                return null;
            }


            if (stateZb) {
                break;
            }
        }




        // If nothing was appended, the builder still equals the base name and null is returned;
        // otherwise the combined name is printed and returned.
        if(!baseEntryPointName.equals(builder.toString())) {

            System.out.println(_strings[0] + baseEntryPointName + _strings[2] + builder.toString());
            return builder.toString();
        }

        return null;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }


    /**
     * Serializes the element with an identity Transformer into a byte stream, writing and decoding
     * with the _strings[11] charset. If a transformer or encoding exception occurs, its stack
     * trace is printed and the empty initial result is returned.
     */
    public static String toXmlString(Element element){
        String result = "";
        try{
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(_strings[7], _strings[10]);
            transformer.setOutputProperty(_strings[8], _strings[9]);
            transformer.setOutputProperty(_strings[12], _strings[11]);
            transformer.transform(new DOMSource(element), new StreamResult(new OutputStreamWriter(baos, _strings[11])));
            result = new String(baos.toByteArray(), _strings[11]);
        }catch(TransformerConfigurationException tce){
            tce.printStackTrace();
        }catch(TransformerException te){
            te.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }




    // Reverses the XOR masking of the encoded string constants.
    private static char[] decodeChars(String input) {
        char result[] = input.toCharArray();
        // Only a single-character input gets this extra XOR with 0x71.
        if (result.length == 1)
            result[0] ^= 0x71;
        return result;
    }

    private static String decodeString(char input[]) {
        int len = input.length;
        // Each char is XORed with a key picked by i % 5 (116, 87, 30, 105, 113); for example,
        // index 5 wraps to 0 and uses 116.
        for (int i = 0; len > i; i++) {
            input[i] ^= (i % 5 == 0 ? 116 : i % 5 == 1 ? 87 :
                    i % 5 == 2 ? 30 : i % 5 == 3 ? 105 : 113);
        }
        return new String(input).intern();
    }
}
