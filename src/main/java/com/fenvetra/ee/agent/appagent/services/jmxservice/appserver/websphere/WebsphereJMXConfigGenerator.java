/*
 * Connects to an application server's admin client through reflection and writes an XML file that
 * describes the MBean resources the agent should collect. The constructor reads a properties file
 * into instance fields and opens a log file. execute then obtains the admin service instance and
 * fills a DOM document held by ElementUtil. In one mode the code asks the server for resource
 * beans, groups attribute results by a getter's value, and writes one resource element per bean;
 * in the other it turns a user descriptor file into resource elements. Failures while loading,
 * initializing or writing are logged and end in closeAndExit, which stops the JVM.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.ElementUtil;
import com.fenvetra.ee.util.XmlUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.ObjectName;
import javax.management.QueryExp;

/**
 * The WebsphereJMXConfigGenerator queries Websphere to get a list of MBeans that matter for the agent. Once it generates that list
 * it saves the list in a xml file.
 */

public class WebsphereJMXConfigGenerator implements ConfigGenerator {
    /**
     * Log output for the run. It stays null until loadConfiguration opens a file in the configured
     * log directory, so messages written before that point go to System.err instead.
     */
    private PrintStream logStream = null;

    /**
     * Input stream over the properties file. It is left open after loading and is closed only by
     * closeAndExit.
     */
    private BufferedInputStream configStream = null;

    /**
     * Class name loaded with Class.forName in initializeAdminService. Its public static String
     * fields supply the client property keys, and its methods are looked up and called on the
     * admin service instance.
     */
    private static final String adminControlClassName = decodeChars(prepareChars(""));

    /**
     * Class whose static factory method takes the client Properties and returns the admin service
     * instance.
     */
    private static final String initializerClassName = decodeChars(prepareChars(""));
    
    /**
     * Class used as the second parameter type when the query method is looked up in
     * writeConfigDocument.
     */
    private static final String queryClassName = decodeChars(prepareChars(""));

    /**
     * Parameter types of the four-argument invoke method looked up on the admin class: target
     * ObjectName, operation name, argument array and signature array.
     */
    private static final Class[] invokeParamTypes = new Class[] {ObjectName.class, String.class, Object[].class, String[].class};

    /**
     * Single-parameter signature of the initializer's factory method, which takes the client
     * Properties.
     */
    private static final Class[] propertiesParamTypes = new Class[] {java.util.Properties.class};

    /**
     * Shared admin service handle, set once by initializeAdminService. Every reflective query and
     * invoke in this class uses it as the call target, so it must be set before
     * writeConfigDocument runs.
     */
    private static Object adminServiceInstance;

    /**
     * Loaded admin class. Like the service instance, it stays null until initializeAdminService
     * runs.
     */
    private static Class adminControlClass = null;

    /**
     * One of four type names that writeMBeanEntry compares, ignoring case, against each bean
     * attribute's extracted type to decide whether to write a category reference.
     */
    private static final String serverTypeName = decodeChars(prepareChars(""));

    private static final String clusterTypeName = decodeChars(prepareChars(""));

    private static final String nodeTypeName = decodeChars(prepareChars(""));
    private static final String applicationTypeName = decodeChars(prepareChars(""));

    /**
     * Tag name of a resource element. It is used both when reading the descriptor file and for
     * each resource written to the output.
     */
    private static final String resourceTagName = decodeChars(prepareChars(""));

    /**
     * Tag name of the root in query mode and of the element under the root in descriptor mode.
     */
    private static final String rootTagName = decodeChars(prepareChars(""));

    private static final String uniqueIdAttribute = decodeChars(prepareChars(""));

    /**
     * Root tag name in descriptor mode.
     */
    private static final String configTagName = decodeChars(prepareChars(""));

    private static final String sourceAttribute = decodeChars(prepareChars(""));

    private static final String propertyTagName = decodeChars(prepareChars(""));

    private static final String attributeTagName = decodeChars(prepareChars(""));

    /**
     * Names of the child elements written under each attribute element in descriptor mode. The
     * name child and the type child both receive the same attribute text.
     */
    private static final String nameKey = decodeChars(prepareChars(""));

    private static final String typeKey = decodeChars(prepareChars(""));

    private static final String secondaryKey = decodeChars(prepareChars(""));

    private static final String descriptionKey = decodeChars(prepareChars(""));

    private static final String tertiaryKey = decodeChars(prepareChars(""));

    private static final String valueKey = decodeChars(prepareChars(""));

    /**
     * Attribute that holds a resource's key. It is read from descriptor resources and written on
     * every output resource element.
     */
    private static final String keyAttribute = decodeChars(prepareChars(""));

    /**
     * Attribute that carries the value with each '>' replaced by '|'.
     */
    private static final String escapedValueAttribute = decodeChars(prepareChars(""));

    private static final String childTagName = decodeChars(prepareChars(""));

    private static final String childListTagName = decodeChars(prepareChars(""));

    private static final String referenceAttribute = decodeChars(prepareChars(""));

    /**
     * Tag name of the values container. It is read from the descriptor in descriptor mode and
     * written under each resource in query mode.
     */
    private static final String valuesTagName = decodeChars(prepareChars(""));

    private static final String secondaryValue = decodeChars(prepareChars(""));

    private static final String tertiaryValue = decodeChars(prepareChars(""));

    private static final String defaultValue = decodeChars(prepareChars(""));

    /**
     * ObjectName pattern for the first query in writeConfigDocument. In descriptor mode it is also
     * written as the source attribute of each resource.
     */
    private static final String mbeanQueryPattern = decodeChars(prepareChars(""));
    
    /**
     * Empty signature and argument arrays, shared by every no-argument getter call made through
     * ReflectionUtil.
     */
    private Class[] emptyArgTypes = new Class[] {};
    
    private Object[] emptyArgs = new Object[] {};

    /**
     * Passed as the boolean argument in operationArgs and in each per-bean query of
     * buildAttributeMap.
     */
    private static final Boolean trueValue = new Boolean(true);

    /**
     * Operation invoked in buildAttributeMap with the name returned by nameGetterName. It yields
     * the object whose getter supplies the grouping key.
     */
    private static final String attributeName = decodeChars(prepareChars(""));

    /**
     * Operation invoked on the first queried name to fetch the array of resource beans written in
     * query mode.
     */
    private static final String invokeOperationName = decodeChars(prepareChars(""));

    /**
     * No-argument getter. Its result names a resource in writeMBeanEntry and is the grouping key
     * in buildAttributeMap; because both sides use it, the map lookup joins on this getter's
     * value.
     */
    private static final String getterName = decodeChars(prepareChars(""));

    /**
     * Operation whose result array is the input to buildAttributeMap.
     */
    private static final String secondOperationName = decodeChars(prepareChars(""));

    private static final String nameGetterName = decodeChars(prepareChars(""));

    /**
     * Operation invoked for each bean in buildAttributeMap to list its attribute objects.
     */
    private static final String operationKey = decodeChars(prepareChars(""));

    /**
     * stringTable is declared further down, but the static block fills it during class
     * initialization, which finishes before any instance field initializer runs, so these indexes
     * already hold decoded values. Each signature array here pairs with the argument array beside
     * it.
     */
    private String[] invokeSignatureNames = {stringTable[74]};

    /**
     * Single argument for invokeOperationName; the one slot stays null.
     */
    private Object[] invokeArgs = new Object[] {null};

    private String[] operationSignatureNames = {stringTable[75], stringTable[72]};

    /**
     * Arguments for secondOperationName: a null first slot and the shared true value, matching the
     * two names in operationSignatureNames.
     */
    private Object[] operationArgs = new Object[] {null, trueValue};

    /**
     * Signature names for the per-bean operationKey call in buildAttributeMap, which passes a
     * one-element bean array and true.
     */
    private String[] attributeSignatureNames = {stringTable[76], stringTable[72]};

    /**
     * Signature for the attributeName call, which passes the single string returned by
     * nameGetterName.
     */
    private String[] keySignatureNames = {stringTable[73]};

    private String hostName = null;

    private String portNumber = null;

    /**
     * True only when the configured input type equals stringTable[57] exactly. It selects between
     * querying the server, which needs targetName, and converting a descriptor, which needs
     * sourceFilePath and destinationName.
     */
    private boolean useMBeanQuery = false;

    private String sourceFilePath = null;

    private String targetName = null;

    private String destinationName = null;

    /**
     * Raw text of the security switch. It is passed to the client properties unchanged and is
     * parsed with Boolean.parseBoolean to decide whether the user and store settings are required.
     */
    private String securityEnabledText = null;

    private String securityUser = null;

    private String securityPassword = null;

    private String trustStoreType = null;

    private String trustStorePath = null;

    private String trustStorePassword = null;

    private String keyStoreType = null;

    private String keyStorePath = null;

    private String keyStorePassword = null;

    /**
     * Renames descriptor keys in writeDescriptorElements. It is filled in the static block, and a
     * key with no entry is written unchanged.
     */
    private static final java.util.Map<String, String> attributeNameMap = new java.util.HashMap<String, String>();

    /**
     * Creates the generator and loads the configuration file.
     * 
     * @param configFilename The filename of the configuration file
     */
    public WebsphereJMXConfigGenerator(String configFilename) {
        super();
        // Configuration is loaded during construction, so a missing or blank required setting ends
        // the JVM before execute can be called.
        loadConfiguration(configFilename);
    }

    /**
     * Begins processing. An initialization phase is run first, followed by the main generation phase.
     */
    public void execute() {
        // The admin service must exist first, because writeConfigDocument calls methods on
        // adminControlClass with adminServiceInstance as the target, and this step sets both.
        startGeneration();
        writeConfigDocument();
    }
    
    /**
     * The initialization phase logs the start and initializes the Admin Service.
     */
    private void startGeneration() {
        // logStream is open here, because loadConfiguration exits whenever it cannot open the log.
        logStream.println(stringTable[3]);
        initializeAdminService();
    }

    /**
     * This method closes the streams defined for this service - the configuration and logging streams - and exits with the given status.
     * 
     * @param status The exit status. If this is a 1 then an additional message is printed to standard output.
     */
    private void closeAndExit(int status) {
        // The config stream is closed first and each stream is set to null after closing, so a
        // later call skips streams that are already closed.
        try {
            if (null != configStream) {
                configStream.close();
                configStream = null;
            }

            if (null != logStream) {
                logStream.close();
                logStream = null;
            }
        }
        catch (Exception e) {
            if (null != logStream) {
                logStream.println(stringTable[20] + e.getMessage());
            }
            else {
                System.err.println(stringTable[20] + e.getMessage());
            }
        }
        finally {
            // System.exit sits in finally, so this method never returns to its caller, whether or
            // not closing failed. Callers depend on this: the code after each closeAndExit call
            // assumes the checked value is present.
            if (status == 1) {
                System.out.println(stringTable[21]);
            }
            System.exit(status);
        }
    }

    /**
     * This method loads the properties found in the config file passed in to the WebsphereJMXConfigGenerator. The properties are loaded in to local
     * variables of the WebsphereJMXConfigGenerator class.
     * 
     * @param configFilename The filename of the properties
     */
    private void loadConfiguration(String configFilename) {
        System.out.println(stringTable[30] + configFilename);
        try {

            // load config properties
            Properties configProperties = new Properties();
            File configFile = new File(configFilename);
            // A missing or unreadable file ends the run here, before any stream is opened.
            if (!configFile.canRead()) {
                System.err.println(stringTable[34]);
                closeAndExit(1);
            }
            configStream = new BufferedInputStream(new java.io.FileInputStream(configFile));
            configProperties.load(configStream);

            // initialize a logging output stream
            String logDirectoryPath = configProperties.getProperty(stringTable[51]);
            if (isBlank(logDirectoryPath)) {
                System.err.println(stringTable[40]);
                closeAndExit(1);
            }
            else {
                // The log file name is fixed, and FileOutputStream truncates an existing file, so
                // each run replaces the previous log.
                String logFilePath = logDirectoryPath + File.separator + stringTable[36];
                File logFile = new File(logFilePath);
                logStream = new PrintStream(new BufferedOutputStream(new java.io.FileOutputStream(logFile)));
            }

            // get host name
            hostName = configProperties.getProperty(stringTable[53]);
            // Host and port are required in both modes, because initializeAdminService places them
            // in the client properties.
            if (isBlank(hostName)) {
                logStream.println(stringTable[29]);
                closeAndExit(1);
            }

            // get port
            portNumber = configProperties.getProperty(stringTable[42]);
            if (isBlank(portNumber)) {
                logStream.println(stringTable[54]);
                closeAndExit(1);
            }

            // get input type
            String inputTypeName = configProperties.getProperty(stringTable[55]);
            // Calling equals on the constant side makes an absent property give false, which
            // selects descriptor mode.
            useMBeanQuery = stringTable[57].equals(inputTypeName);

            // Only the settings of the chosen mode are required; the other mode's fields stay
            // null.
            if (!useMBeanQuery) {
                // get source file path
                sourceFilePath = configProperties.getProperty(stringTable[38]);
                if (isBlank(sourceFilePath)) {
                    logStream.println(stringTable[44]);
                    closeAndExit(1);
                }
                // get destination name
                destinationName = configProperties.getProperty(stringTable[45]);
                if (isBlank(destinationName)) {
                    logStream.println(stringTable[31]);
                    closeAndExit(1);
                }
            }
            else {
                // get target name
                targetName = configProperties.getProperty(stringTable[41]);
                if (isBlank(targetName)) {
                    logStream.println(stringTable[33]);
                    closeAndExit(1);
                }
            }

            // get security enable
            securityEnabledText = configProperties.getProperty(stringTable[49]);
            if (isBlank(securityEnabledText)) {
                logStream.println(stringTable[48]);
                closeAndExit(1);
            }

            // Get the security properties
            if (Boolean.parseBoolean(securityEnabledText)) {
                securityUser = configProperties.getProperty(stringTable[39]);
                if (isBlank(securityUser)) {
                    logStream.println(stringTable[27]);
                    closeAndExit(1);
                }
                securityPassword = configProperties.getProperty(stringTable[37]);
                if (isBlank(securityPassword)) {
                    logStream.println(stringTable[52]);
                    closeAndExit(1);
                }
                // trust store
                trustStoreType = configProperties.getProperty(stringTable[7]);
                if (isBlank(trustStoreType)) {
                    logStream.println(stringTable[46]);
                    closeAndExit(1);
                }
                trustStorePath = configProperties.getProperty(stringTable[18]);
                if (isBlank(trustStorePath)) {
                    logStream.println(stringTable[56]);
                    closeAndExit(1);
                }
                trustStorePassword = configProperties.getProperty(stringTable[19]);
                if (isBlank(trustStorePassword)) {
                    logStream.println(stringTable[47]);
                    closeAndExit(1);
                }

                // key store config
                keyStoreType = configProperties.getProperty(stringTable[6]);
                if (isBlank(keyStoreType)) {
                    logStream.println(stringTable[28]);
                    closeAndExit(1);
                }
                keyStorePath = configProperties.getProperty(stringTable[5]);
                if (isBlank(keyStorePath)) {
                    logStream.println(stringTable[50]);
                    closeAndExit(1);
                }
                keyStorePassword = configProperties.getProperty(stringTable[10]);
                if (isBlank(keyStorePassword)) {
                    logStream.println(stringTable[35]);
                    closeAndExit(1);
                }
            }

            logStream.println(stringTable[32] + configFilename);
        }
        catch (Exception e) {
            // An exception thrown before the log stream exists, such as a failure while reading
            // the file, falls back to System.err.
            if (null != logStream) {
                logStream.println(stringTable[43] + configFilename);
                e.printStackTrace(logStream);
            }
            else {
                System.err.println(stringTable[43] + configFilename);
                e.printStackTrace();
            }
            closeAndExit(1);
        }
    }

    /**
     * This method builds the admin client properties from the loaded configuration and uses them to obtain the admin service instance
     * of the Websphere Application Server.
     */
    private void initializeAdminService() {
        try {

            // load classes
            adminControlClass = Class.forName(adminControlClassName);
            Class initializerClass = Class.forName(initializerClassName);

            // generate admin client properties
            Properties clientProperties = new Properties();

            // Each client property key is the value of a public static String field read from the
            // admin class. get receives the class object, which Field.get ignores for a static
            // field. The third property's value is itself read from another such field.
            clientProperties.setProperty(((String) adminControlClass.getField(stringTable[11]).get(adminControlClass)), hostName);
            clientProperties.setProperty(((String) adminControlClass.getField(stringTable[12]).get(adminControlClass)), portNumber);
            clientProperties.setProperty(((String) adminControlClass.getField(stringTable[13]).get(adminControlClass)), ((String) adminControlClass.getField(stringTable[17]).get(adminControlClass)));
            clientProperties.setProperty(((String) adminControlClass.getField(stringTable[16]).get(adminControlClass)), securityEnabledText);

            // Set the security properties
            if (Boolean.parseBoolean(securityEnabledText)) {
                // These two settings go into JVM-wide java.security.Security properties, under the
                // same names as their configuration keys, rather than into the client properties.
                // The key store type is the only key store setting placed in the client
                // properties.
                Security.setProperty(stringTable[5], keyStorePath);
                Security.setProperty(stringTable[10], keyStorePassword);

                clientProperties.setProperty(((String) adminControlClass.getField(stringTable[14]).get(adminControlClass)), securityUser);
                clientProperties.setProperty(((String) adminControlClass.getField(stringTable[8]).get(adminControlClass)), securityPassword);
                // trust store
                clientProperties.setProperty(stringTable[7], trustStoreType);
                clientProperties.setProperty(stringTable[18], trustStorePath);
                clientProperties.setProperty(stringTable[19], trustStorePassword);
                
                // key store config
                clientProperties.setProperty(stringTable[6], keyStoreType);
            }

            // initialize initializer
            adminServiceInstance = initializerClass.getMethod(stringTable[9], propertiesParamTypes).invoke(initializerClass,
                    new Object[] {clientProperties});

            logStream.println(stringTable[4]);
        }
        catch (Exception e) {
            logStream.println(stringTable[15]);
            e.printStackTrace(logStream);
            closeAndExit(1);
        }
    }

    /**
     * This method starts the job of actually generating the xml file.
     */
    private void writeConfigDocument() {

        logStream.println(stringTable[62]);
        String nameString = null;
        try {
            // start by creating a DOM document
            ElementUtil eu = new ElementUtil();

            // get all names matching the query pattern
            Class queryClass = Class.forName(queryClassName);
            // The query method is looked up by name with the parameter types (ObjectName,
            // queryClass) and called with a null second argument. Its result is treated as a Set
            // of ObjectName.
            Object objectNames = adminControlClass.getMethod(stringTable[61], ObjectName.class,queryClass)
                    .invoke(adminServiceInstance, new Object[] {new ObjectName(mbeanQueryPattern), null});

            // A null result ends the run before the set is read.
            if (null == objectNames) {
                logStream.println(stringTable[63]);
                closeAndExit(1);
            }

            // take the first matching ObjectName
            ObjectName version = null;
            // Only the first name the Set's iterator yields is used. When several names match,
            // which one comes first depends on the Set implementation returned. An empty set ends
            // the run.
            Iterator versionNames = ((java.util.Set) objectNames).iterator();
            if (versionNames.hasNext()) {
                version = (ObjectName) versionNames.next();
            }
            else {
                logStream.println(stringTable[58]);
                closeAndExit(1);
            }

            // select among document types
            if (useMBeanQuery) {
                // nameString holds the output path for writeToFile and also appears in the failure
                // message. If an exception occurs before this assignment, the message shows null.
                nameString = targetName;

                // get relevant methods through reflection
                Method invokeMethod = adminControlClass.getMethod(stringTable[60], invokeParamTypes);

                // generate DOM Element for root node
                Element rootElement = eu.createElement(rootTagName);
                Element configElement = eu.createElement(childTagName);
                rootElement.appendChild(configElement);
                eu.getDocument().appendChild(rootElement);

                // add product version attribute to the root element
                String productVersion = queryProductVersion();
                System.out.println(uniqueIdAttribute+productVersion);
                if (null != productVersion) {
                    rootElement.setAttribute(uniqueIdAttribute, productVersion);
                }

                // get admin resource beans data
                Object beanArray = invokeMethod.invoke(adminServiceInstance, new Object[] {version, invokeOperationName, invokeArgs,
                        invokeSignatureNames});

                // get attribute map
                Map attributeMap = buildAttributeMap(invokeMethod.invoke(adminServiceInstance, new Object[] {version, secondOperationName,
                        operationArgs, operationSignatureNames}), version, invokeMethod);

                // iterate over mbeans for processing.
                int size = Array.getLength(beanArray);
                for (int i = 0; i < size; i++) {
                    writeMBeanEntry(Array.get(beanArray, i), eu, configElement, attributeMap);
                }

            }
            else {
                nameString = destinationName;
                // generate DOM Element for root node
                Element rootElement = eu.createElement(configTagName);
                eu.getDocument().appendChild(rootElement);
                Element configElement = eu.createChildElement(rootTagName, rootElement);

                // process descriptor file
                writeDescriptorElements(new File(sourceFilePath), eu, configElement, mbeanQueryPattern);
            }

            // write document to a file
            eu.writeToFile(nameString);
            logStream.println(stringTable[64] + nameString);
            System.out.println(stringTable[64] + nameString);
        }
        catch (Exception e) {
            logStream.println(stringTable[59] + nameString + e.getMessage());
            e.printStackTrace(logStream);
            closeAndExit(1);
        }
    }

    /**
     * This method queries the matching MBeans for the version of the Application Server.
     * 
     * @return Returns the version string, or null if none was found.
     */
    private String queryProductVersion() {

        try {
            // Unlike the first query, this lookup uses QueryExp as the second parameter type. A
            // null or failing result lands in the catch, which logs and falls through to return
            // null instead of exiting.
            Object objectNames = adminControlClass.getMethod(stringTable[61], ObjectName.class, QueryExp.class)
			        .invoke(adminServiceInstance, new Object[] {new ObjectName(stringTable[71]), null});

            // Returns the first non-null value of the version attribute among the matching names;
            // names whose value is null are skipped.
            for (Iterator versionNames = ((java.util.Set) objectNames).iterator(); versionNames.hasNext();) {
                ObjectName version = (ObjectName) versionNames.next();
                Object prodVersion = adminControlClass.getMethod(stringTable[68], ObjectName.class, String.class).invoke(
                        adminServiceInstance, new Object[] {version, stringTable[69]});

                if (null != prodVersion) {
                    return (String) prodVersion;
                }
            }
        }
        catch (Exception e) {
            logStream.println(stringTable[70] + e);
        }
        return null;
    }

    /**
     * This method writes Resource Elements to the xml document.
     * 
     * @param sourceFile The input file, a descriptor that has been provided by the user
     * @param eu The ElementUtil created for the current xml document.
     * @param configElement The top level element of the xml document, which the Resource Elements will be added to
     * @param queryName The value of the source attribute of each resource element
     */
    private void writeDescriptorElements(File sourceFile, ElementUtil eu, Element configElement, String queryName) {
        try {
            // iterate over resource elements in the source file
            Element elementResource = null;
            // Each resource element in the parsed descriptor is processed in document order.
            NodeList resourceElements = XmlUtil.parse(sourceFile).getElementsByTagName(resourceTagName);
            // One empty attribute map is shared by every addChildElement call, so the added
            // children carry no attributes.
            Map<String, String> nullMap = Collections.emptyMap();
            if (null != resourceElements) {
                for (int i = 0, size = resourceElements.getLength(); i < size; i++) {
                    Node resourceNode = resourceElements.item(i);
                    Map<String, String> hash = XmlUtil.getAttributes((Element) resourceNode);
                    String resourceName = hash.get(keyAttribute);
                    // If a resource lacks its values child and getChildNode returns null, the
                    // getChildNodes call throws and the catch ends the run.
                    Node categoryNode = (Node) XmlUtil.getChildNode(resourceNode, childListTagName);
                    Node valuesNode = (Node) XmlUtil.getChildNode(resourceNode, valuesTagName);
                    NodeList valuesChildren = valuesNode.getChildNodes();
                    // The child nodes include whitespace text between elements; isBlank skips
                    // those, so only nodes with visible text produce output. Example: a values
                    // node with two entries and a category node with three give two resource
                    // elements, each holding a property element with three attribute elements.
                    for (int j = 0, n = valuesChildren.getLength(); j < n; j++) {

                        String descriptionText = (valuesChildren.item(j)).getTextContent();
                        if (isBlank(descriptionText)) {
                            continue;
                        }

                        // create resource element and add to document
                        elementResource = eu.createChildElement(resourceTagName, configElement);
                        elementResource.setAttribute(sourceAttribute, queryName);
                        // use the mapped name where one exists
                        String attributeName = attributeNameMap.get(resourceName);
                        if (null == attributeName) {
                            elementResource.setAttribute(keyAttribute, resourceName);
                        }
                        else {
                            elementResource.setAttribute(keyAttribute, attributeName);
                        }
                        elementResource.setAttribute(valueKey, descriptionText);
                        // replace swaps every '>' for '|'. For a value "a>b>c", the escaped
                        // attribute holds "a|b|c" while the plain value keeps "a>b>c".
                        String encodedValue = descriptionText.replace('>', '|');
                        elementResource.setAttribute(escapedValueAttribute, encodedValue);
                        // add property node to resource and populate
                        Element elementProperty = eu.createChildElement(propertyTagName, elementResource);
                        NodeList properties = categoryNode.getChildNodes();
                        for (int k = 0, count = properties.getLength(); k < count; k++) {
                            String attributeNameText = properties.item(k).getTextContent();
                            if (isBlank(attributeNameText)) {
                                continue;
                            }

                            // Create and set child attributeName tag
                            Element attributeElement = eu.createChildElement(attributeTagName, elementProperty);
                            // Each attribute element gets five children in a fixed order: name and
                            // type, both set to the same text, then the default, secondary and
                            // tertiary constants.
                            eu.addChildElement(attributeElement, nameKey, attributeNameText, nullMap);

                            // set attributeName type
                            eu.addChildElement(attributeElement, typeKey, attributeNameText, nullMap);
                            // set attributeName default text
                            eu.addChildElement(attributeElement, descriptionKey, defaultValue, nullMap);
                            eu.addChildElement(attributeElement, secondaryKey, secondaryValue, nullMap);
                            eu.addChildElement(attributeElement, tertiaryKey, tertiaryValue, nullMap);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            logStream.println(stringTable[65] + e.getMessage());
            e.printStackTrace(logStream);
            closeAndExit(1);
        }
    }

    /**
     * @param mbeanObjectNames The MBean objects
     * @param mbean The ObjectName of the MBean that is invoked
     * @param invoker The invoke method of the admin service
     * @return Returns a map of attributes for each Name
     */
    // we query the property values for each mbean, and record its attributes
    private Map<String, List<String>> buildAttributeMap(Object mbeanObjectNames, ObjectName mbean, Method invoker) {

        // Maps each key returned by getterName to the string forms of all beans that resolved to
        // it, in input order. Example: beans A, B and C resolving to x, y and x give {x: [A, C],
        // y: [B]}. An empty input returns an empty map.
        Map<String, List<String>> attributeMap = new HashMap<String, List<String>>();
        // This local array shadows the invokeArgs field. It is reused for both calls in every
        // iteration: slot 0 always holds the given mbean, and slots 1 to 3 are overwritten before
        // each invoke.
        Object[] invokeArgs = new Object[4];
        try {
            // iterate over the array
            int size = Array.getLength(mbeanObjectNames);
            if (size > 0) {
                // initiate a 1-dimensional array with space for 1 element
                Object mbeanObjectName = Array.newInstance(Array.get(mbeanObjectNames, 0).getClass(), 1);
                Object operationArguments = new Object[2];
                Object attributeArguments = new Object[1];

                for (int i = 0; i < size; i++) {
                    // set MBean ObjectName element to array
                    Object currentValue = Array.get(mbeanObjectNames, i);
                    Array.set(mbeanObjectName, 0, currentValue);

                    Array.set(operationArguments, 0, mbeanObjectName);
                    Array.set(operationArguments, 1, trueValue);

                    // query attributeNames of MBean
                    Array.set(invokeArgs, 0, mbean);
                    Array.set(invokeArgs, 1, operationKey);
                    Array.set(invokeArgs, 2, operationArguments);
                    Array.set(invokeArgs, 3, attributeSignatureNames);
                    Object attributeNames = invoker.invoke(adminServiceInstance, invokeArgs);
                    // A bean with no attribute objects is logged and left out of the map instead
                    // of ending the run.
                    if (null == attributeNames || Array.getLength(attributeNames) < 1) {
                        logStream.println(stringTable[66] + currentValue);
                        continue;
                    }
                    // Only the first attribute object is used. Its name-getter result becomes the
                    // argument of the second call.
                    Object attributeName = Array.get(attributeNames, 0);
                    String cint = (String) ReflectionUtil.invokeMethod(attributeName, nameGetterName,emptyArgTypes,emptyArgs);

                    // set attributeValue in array
                    Array.set(attributeArguments, 0, cint);

                    // query attribute value of MBean
                    Array.set(invokeArgs, 1, WebsphereJMXConfigGenerator.attributeName);
                    Array.set(invokeArgs, 2, attributeArguments);
                    Array.set(invokeArgs, 3, keySignatureNames);
                    Object attributeObjArray = invoker.invoke(adminServiceInstance, invokeArgs);
                    String descriptionText = (String) ReflectionUtil.invokeMethod(attributeObjArray, getterName,emptyArgTypes,emptyArgs);

                    // add attribute, and record if necessary
                    if (!attributeMap.containsKey(descriptionText)) {
                        attributeMap.put(descriptionText, new ArrayList<String>());
                    }
                    attributeMap.get(descriptionText).add(currentValue.toString());
                }
            }
        }
        catch (Exception e) {
            logStream.println(stringTable[67] + e.getMessage());
            e.printStackTrace(logStream);
            // Any exception ends the JVM, so the return below is reached only after every bean has
            // been processed.
            closeAndExit(1);
        }
        return attributeMap;
    }

    /**
     * @param mbeanObjectName The current MBean object we're processing
     * @param eu The ElementUtil of the current xml document
     * @param configElement The top level element of the xml document the resource elements will be added to
     * @param attributeMap The list of attributes for this bean
     */
    private void writeMBeanEntry(Object mbeanObjectName, ElementUtil eu, Element configElement, Map<String, List<String>> attributeMap) {

        try {
            // create resource element
            String resourceName = (String) ReflectionUtil.invokeMethod(mbeanObjectName, getterName,emptyArgTypes,emptyArgs);
            Element resourceElement = eu.createChildElement(resourceTagName, configElement);
            resourceElement.setAttribute(keyAttribute, resourceName);
            Element categoryListElement = eu.createChildElement(childListTagName, resourceElement);

            // populate with category references
            Object attributeObjArray = ReflectionUtil.invokeMethod(mbeanObjectName, stringTable[23],emptyArgTypes,emptyArgs);
            for (int i = 0, length = Array.getLength(attributeObjArray); i < length; i++) {
                Object attributeObj = Array.get(attributeObjArray, i);
                String attributeType = (String) ReflectionUtil.invokeMethod(attributeObj, stringTable[25],emptyArgTypes,emptyArgs);

                // extract the type that follows the marker
                int start = attributeType.indexOf(stringTable[22]);
                int start2 = start + 5;
                attributeType = attributeType.substring(start2, attributeType.indexOf("", start));

                // check if type matches relevant classifications
                if (serverTypeName.equalsIgnoreCase(attributeType) || clusterTypeName.equalsIgnoreCase(attributeType)
                        || nodeTypeName.equalsIgnoreCase(attributeType) || applicationTypeName.equalsIgnoreCase(attributeType)) {
                    // set category reference
                    String value = (String) ReflectionUtil.invokeMethod(attributeObj, stringTable[24],emptyArgTypes,emptyArgs);

                    eu.addChildElement(categoryListElement, referenceAttribute, value, Collections.<String, String>emptyMap());
                }
            }

            // populate with property references
            Element valuesElement = eu.createChildElement(valuesTagName, resourceElement);
            List<String> elements = attributeMap.get(resourceName);
            if (null != elements) {
                // iterate attribute
                for (String string : elements) {
                    eu.addTextChild(valuesElement, valueKey, string);
                }
            }
        }
        catch (Exception e) {
            logStream.println(stringTable[26] + e.getMessage());
            e.printStackTrace(logStream);
            closeAndExit(1);
        }
    }

    /**
     * Main entry point.
     * 
     * @param args a single argument: the path to the configuration file
     */
    public static void main(String[] args) {

        WebsphereJMXConfigGenerator WebsphereJMXConfigGenerator = null;
        try {
            // A null array, or any argument count other than one, prints a message and exits with
            // status 1.
            if (null == args || args.length != 1) {
                System.err.println(stringTable[2]);
                System.exit(1);
            }

            String configFilename = args[0];
            System.out.println(configFilename);
            if (isBlank(configFilename)) {
                System.err.println(stringTable[1]);
                System.exit(1);
            }

            // Construction loads the configuration, and execute runs both phases; either step can
            // end the JVM through closeAndExit.
            WebsphereJMXConfigGenerator = new WebsphereJMXConfigGenerator(configFilename);
            WebsphereJMXConfigGenerator.execute();
        }
        catch (Throwable t) {
            System.err.println(stringTable[0]);
            t.printStackTrace();
            // If the failure happened during construction, the generator is still null and
            // closeAndExit is not called, so main returns after printing the stack trace.
            if (null != WebsphereJMXConfigGenerator) {
                WebsphereJMXConfigGenerator.closeAndExit(1);
            }
        }
    }

    private static boolean isBlank(String s) {
        // Null counts as blank, and so does text made only of characters that String.trim removes,
        // such as spaces and tabs.
        return (s == null || s.trim().length() == 0);
    }

    /**
     * Message texts and property, method and field names, used by index throughout the class. The
     * static block below fills them.
     */
    private static final String[] stringTable = new String[77]; 
    static {
        stringTable[0] = decodeChars(prepareChars(""));
        stringTable[1] = decodeChars(prepareChars(""));
        stringTable[2] = decodeChars(prepareChars(""));
        stringTable[3] = decodeChars(prepareChars(""));
        stringTable[4] = decodeChars(prepareChars(""));
        stringTable[5] = decodeChars(prepareChars(""));
        stringTable[6] = decodeChars(prepareChars(""));
        stringTable[7] = decodeChars(prepareChars(""));
        stringTable[8] = decodeChars(prepareChars(""));
        stringTable[9] = decodeChars(prepareChars(""));
        stringTable[10] = decodeChars(prepareChars(""));
        stringTable[11] = decodeChars(prepareChars(""));
        stringTable[12] = decodeChars(prepareChars(""));
        stringTable[13] = decodeChars(prepareChars(""));
        stringTable[14] = decodeChars(prepareChars(""));
        stringTable[15] = decodeChars(prepareChars(""));
        stringTable[16] = decodeChars(prepareChars(""));
        stringTable[17] = decodeChars(prepareChars(""));
        stringTable[18] = decodeChars(prepareChars(""));
        stringTable[19] = decodeChars(prepareChars(""));
        stringTable[20] = decodeChars(prepareChars(""));
        stringTable[21] = decodeChars(prepareChars(""));
        stringTable[22] = decodeChars(prepareChars(""));
        stringTable[23] = decodeChars(prepareChars(""));
        stringTable[24] = decodeChars(prepareChars(""));
        stringTable[25] = decodeChars(prepareChars(""));
        stringTable[26] = decodeChars(prepareChars(""));
        stringTable[27] = decodeChars(prepareChars(""));
        stringTable[28] = decodeChars(prepareChars(""));
        stringTable[29] = decodeChars(prepareChars(""));
        stringTable[30] = decodeChars(prepareChars(""));
        stringTable[31] = decodeChars(prepareChars(""));
        stringTable[32] = decodeChars(prepareChars(""));
        stringTable[33] = decodeChars(prepareChars(""));
        stringTable[34] = decodeChars(prepareChars(""));
        stringTable[35] = decodeChars(prepareChars(""));
        stringTable[36] = decodeChars(prepareChars(""));
        stringTable[37] = decodeChars(prepareChars(""));
        stringTable[38] = decodeChars(prepareChars(""));
        stringTable[39] = decodeChars(prepareChars(""));
        stringTable[40] = decodeChars(prepareChars(""));
        stringTable[41] = decodeChars(prepareChars(""));
        stringTable[42] = decodeChars(prepareChars(""));
        stringTable[43] = decodeChars(prepareChars(""));
        stringTable[44] = decodeChars(prepareChars(""));
        stringTable[45] = decodeChars(prepareChars(""));
        stringTable[46] = decodeChars(prepareChars(""));
        stringTable[47] = decodeChars(prepareChars(""));
        stringTable[48] = decodeChars(prepareChars(""));
        stringTable[49] = decodeChars(prepareChars(""));
        stringTable[50] = decodeChars(prepareChars(""));
        stringTable[51] = decodeChars(prepareChars(""));
        stringTable[52] = decodeChars(prepareChars(""));
        stringTable[53] = decodeChars(prepareChars(""));
        stringTable[54] = decodeChars(prepareChars(""));
        stringTable[55] = decodeChars(prepareChars(""));
        stringTable[56] = decodeChars(prepareChars(""));
        stringTable[57] = decodeChars(prepareChars(""));
        stringTable[58] = decodeChars(prepareChars(""));
        stringTable[59] = decodeChars(prepareChars(""));
        stringTable[60] = decodeChars(prepareChars(""));
        stringTable[61] = decodeChars(prepareChars(""));
        stringTable[62] = decodeChars(prepareChars(""));
        stringTable[63] = decodeChars(prepareChars(""));
        stringTable[64] = decodeChars(prepareChars(""));
        stringTable[65] = decodeChars(prepareChars(""));
        stringTable[66] = decodeChars(prepareChars(""));
        stringTable[67] = decodeChars(prepareChars(""));
        stringTable[68] = decodeChars(prepareChars(""));
        stringTable[69] = decodeChars(prepareChars(""));
        stringTable[70] = decodeChars(prepareChars(""));
        stringTable[71] = decodeChars(prepareChars(""));
        stringTable[72] = decodeChars(prepareChars(""));
        stringTable[73] = decodeChars(prepareChars(""));
        stringTable[74] = decodeChars(prepareChars(""));
        stringTable[75] = decodeChars(prepareChars(""));
        stringTable[76] = decodeChars(prepareChars(""));

        // names from the descriptor file mapped to the names written to the generated file
        java.util.Map attributeMap = attributeNameMap;
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        // This entry maps rootTagName to itself, so a descriptor key equal to it is written
        // unchanged.
        attributeNameMap.put(rootTagName, rootTagName);
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
        attributeMap.put(decodeChars(prepareChars("")), decodeChars(prepareChars("")));
    }
    
    private static char[] prepareChars(String chars) {
        char[] ans;
        // A one-character array has its only char XORed with 0x19 before decoding; longer arrays
        // pass through unchanged.
        ans = chars.toCharArray();
        if (ans.length == 1) ans[0] ^= 0x19;
        return ans;
    }
    
    private static String decodeChars(char[] cArray) {
        
        // Each char is XORed in place with one of five keys chosen by its index modulo 5. Indexes
        // 0, 5 and 10 use 0x55, while indexes 4 and 9 use 0x19. For a one-character input, the two
        // steps combine into a single XOR with 0x55 ^ 0x19 = 0x4C.
        for (int i = 0, len = cArray.length; i < len; i++) {
            switch (i%5) {
                case 0:
                    cArray[i] ^= 0x55;
                    break;
                case 1:
                    cArray[i] ^= 0x62;
                    break;
                case 2:
                    cArray[i] ^= 0x10;
                    break;
                case 3:
                    cArray[i] ^= 0x4a;
                    break;
                default:
                    cArray[i] ^= 0x19;
                    break;
            }
        }
        // intern makes equal decoded texts share one String instance.
        return new String(cArray).intern();
    }
}
