/*
 * Produces a NodeNameSink from three names, taken either from the array given at construction or,
 * when only a file path was given, from three child elements of that XML file's root. Each run
 * recomputes the result from scratch. Names from either source are accepted only when there are at
 * least three and none is null. Anything else, including a parse failure, which is logged, leaves
 * the result null. The result field is volatile, so isResolved and getResult on another thread see
 * the latest run.
 */
package com.fenvetra.ee.agent.resolver;

import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.logging.AgentLogger;
import org.w3c.dom.Element;

import java.io.File;

/**
 * Resolves the application, tier and node names from names given directly ({application, tier, node}) or from the
 * controller info file, whose root holds one child element for each name.
 */
public class ControllerInfoResolver implements AppTierNodeResolver {
    // The element names of the controller info file are hidden in the first commit: left blank.
    private static final String APPLICATION_ELEMENT = "";
    private static final String TIER_ELEMENT = "";
    private static final String NODE_ELEMENT = "";

    private final AgentLogger logger;
    private final String controllerConfigFile;
    private final String[] names;
    private volatile NodeNameSink result;

    public ControllerInfoResolver(AgentLogger logger, String controllerConfigFile) {
        this.logger = logger;
        this.controllerConfigFile = controllerConfigFile;
        this.names = null;
    }

    public ControllerInfoResolver(AgentLogger logger, String[] names) {
        this.logger = logger;
        this.controllerConfigFile = null;
        this.names = names;
    }

    public void run() {
        String[] resolved = names;
        // The file is read only when no array was given; with both null the result simply becomes
        // null.
        if (resolved == null && controllerConfigFile != null) {
            try {
                Element root = XmlUtil.parseDocument(new File(controllerConfigFile)).getDocumentElement();
                resolved = new String[] {XmlUtil.getTextValue(root, APPLICATION_ELEMENT),
                        XmlUtil.getTextValue(root, TIER_ELEMENT), XmlUtil.getTextValue(root, NODE_ELEMENT)};
            } catch (Exception e) {
                logger.error("Could not read the controller info file " + controllerConfigFile, e);
            }
        }
        if (resolved != null && resolved.length >= 3 && resolved[0] != null && resolved[1] != null
                && resolved[2] != null) {
            // The last argument marks the node name as fixed; array elements past the third are
            // ignored.
            result = new NodeNameSink(resolved[0], resolved[1], resolved[2], true);
        } else {
            result = null;
        }
    }

    public boolean isResolved() {
        return result != null;
    }

    public NodeNameSink getResult() {
        return result;
    }
}
