/*
 * Watches an XML configuration file and turns each reload into calls to per-service property
 * listeners and per-service handlers. Values arrive two ways: from the file, through doOnChange,
 * dispatchToHandlers and applyConfig, and from REST requests, through applyFromRequest and
 * applyProperties. Both paths end in removeStale and then notifyChanged, which compare new values
 * with resolvedProperties so that only changed keys reach a listener. The enabled flag, read from
 * the file's agent properties, decides which path wins: when it is true, request properties are
 * ignored, and when it is false, file reloads after the first one skip the service updates.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.ConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.config.AgentConfig;
import com.fenvetra.ee.agent.appagent.kernel.config.TopicEventBus;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ConfigNormalizer;
import com.fenvetra.ee.agent.util.scrub.ScrubbingRules;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.rest.controller.request.NodeProperties;
import com.fenvetra.ee.rest.controller.request.RestRequest;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.ee.util.TimeFormatter;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.ElementUtil;
import com.fenvetra.ee.util.collections.CollectionEquality;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.javaspecific.KeyIterator;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;
import com.fenvetra.util.org.apache.log4j.helpers.FileWatchdog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Watches the agent configuration file and passes service property changes to registered listeners.
 */
public class XmlConfigWatcher extends FileWatchdog implements ConfigListener {

	/**
	 * Shared by every instance and created at the end of the static block.
	 */
	static Logger logger;

	/**
	 * Key looked up in AgentConfig on each reload to set enabled.
	 */
	public static final String flagKey;

	/**
	 * Service name to property key to listener; filled by addListener and read by notifyChanged
	 * and removeStale.
	 */
	private final ConcurrentKeyedMap<String, Map<String, ServicePropertyListener>> listenersByService = new ConcurrentKeyedMap<String, Map<String, ServicePropertyListener>>();

	/**
	 * Service name to the handler that receives that service's platform element, filled by
	 * registerHandler.
	 */
	private final ConcurrentKeyedMap<String, com.fenvetra.ee.agent.appagent.kernel.spi.ConfigListener> handlersByName = new ConcurrentKeyedMap<String, com.fenvetra.ee.agent.appagent.kernel.spi.ConfigListener>();

	//last values seen per service
	private final ConcurrentKeyedMap<String, Map<String, String>> resolvedProperties = new ConcurrentKeyedMap<String, Map<String, String>>();

	/**
	 * Attribute maps of each property element, keyed by its name attribute; applyProperties reads
	 * them to decide whether an incoming value replaces the file value.
	 */
	private final ConcurrentKeyedMap<String, Map<String, String>> rawProperties = new ConcurrentKeyedMap<String, Map<String, String>>();

	/**
	 * Records listener registrations and maps property keys to their service names in
	 * applyProperties.
	 */
	XmlConfig resolver;

	/**
	 * Set from flagKey whenever the file has an agent properties element.
	 */
	private boolean enabled;

	/**
	 * doOnChange returns early while this is false, so no reload runs until the constructor has
	 * set resolver.
	 */
	private boolean active = false;

	/**
	 * False until applyConfig has run once; the first run only collects and logs.
	 */
	private boolean initialized = false;

	/**
	 * Reported by sendProperties; set by applyFromRequest and reset to 0 by applyConfig when
	 * disabled.
	 */
	private long timestamp = 0;

	/**
	 * Receives registered events from onEvent and takes dispatches of keys and values that no
	 * service claims or that change.
	 */
	private TopicEventBus propertyStore = new TopicEventBus();

	/**
	 * Snapshot of the last request properties applied, read by getProperty; null until
	 * applyProperties first gets past its enabled check.
	 */
	private Map<String, String> currentProperties;

	/**
	 * Creates new XmlConfigWatcher
	 */
	public XmlConfigWatcher(String filename, XmlConfig resolver) {
		// Passes the file path to the watchdog superclass.
		super(filename);
		setName(strings[35]);
		this.resolver = resolver;
		// Set before the explicit reload, because doOnChange does nothing while active is false.
		active = true;

		//force an initial file load
		doOnChange();
	}

	private Document openConfigDocument()
			throws
			IOException,
			SAXException,
			ParserConfigurationException {
		// The agent context decides whether the document comes from the classpath or from the
		// watched file path.
		if (AgentKernel.getContext().isClasspathConfig()) {
			return XmlUtil.parse(CollectionFactory.openClasspathConfig());
		} else {
			return XmlUtil.parse(new File(filename));
		}
	}

	/**
	 * Reloads the configuration file.
	 */
	protected void doOnChange() {
		// Guards against reloads that arrive before construction is complete.
		if (!active) {
			return;
		}

		if (logger.isDebugEnabled()) {
			logger.debug(strings[6] + TimeFormatter.format(AgentIdentity.getCurrentTime()) + "");
		}

		try {
			Document doc = openConfigDocument();
			Element root = doc.getDocumentElement();

			if (logger.isTraceEnabled()) {
				logger.trace(strings[13] + ElementUtil.toXmlString(root));
			}

			// Agent properties are applied first so that enabled holds the new file value before
			// applyConfig reads it.
			Element agentProperties = XmlUtil.findChild(root, strings[7]);
			if (agentProperties != null) {
				Map<String, String> props = XmlUtil.getChildAttributes(agentProperties, strings[14]);
				AgentConfig.getInstance().updateProperties(props);
				enabled = AgentConfig.getInstance().getBoolean(flagKey, false);
				logger.info(strings[11] + enabled);
			}

			// A bad scrubber rule only logs a warning here, so handler dispatch and service
			// updates still run.
			try {
				Set scrubbers = ScrubbingRules.collectScrubbers(root);
				AgentConfig.getInstance().setScrubbers(scrubbers);
				logger.info(strings[8] + scrubbers.size() + strings[12]);
			} catch (IllegalArgumentException e) {
				logger.warn(strings[9], e);
			}

			//have all the handlers process the document
			dispatchToHandlers(doc);

			applyConfig(doc);
		} catch (Throwable e) {
			// Any failure, including a parse error, is logged and swallowed, which leaves the
			// previous listeners' values and the enabled flag as they were.
			logger.warn(strings[10], e);
		}
	}

	@SuppressWarnings("unchecked")
	private Map<String, String> collectRawProperties(Element serviceProperties) {
		// When flagB is nonzero, the loop below stops after the first property element.
		boolean keyObtained = AgentFlags.flagB != 0;

		List propertyElts = XmlUtil.findChildren(serviceProperties, strings[14]);
		for (Iterator j = propertyElts.iterator(); j.hasNext();) {
			Element sp = (Element) j.next();
			String key = sp.getAttribute(strings[30]);

			Map<String, String> attributes = XmlUtil.getAttributes(sp);
			// The first element for a key stores its attribute map as is; later elements with the
			// same name merge their attributes into that map, so later attributes win.
			Map<String, String> propertyAttributes = rawProperties.get(key);
			if (propertyAttributes == null) {
				rawProperties.put(key, attributes);
				if (keyObtained)
					propertyAttributes.putAll(attributes);
			} else {
				propertyAttributes.putAll(attributes);
			}

			if (keyObtained)
				break;
		}

		// The returned map comes from the same property children through
		// XmlUtil.getChildAttributes, not from rawProperties.
		Map<String, String> props = XmlUtil.getChildAttributes(serviceProperties, strings[14]);
		return props;
	}

	@SuppressWarnings("unchecked")
	Map<String, Map<String, String>> collectServices(Document doc) {
		// A nonzero flagB makes both loops stop after their first element and keeps empty results.
		boolean gotCollectionValue = AgentFlags.flagB != 0;

		//track which services define properties, with the values read for each
		Map<String, Map<String, String>> updatedServices = new HashMap<String, Map<String, String>>();
		Element services = XmlUtil.findChild(doc.getDocumentElement(), strings[32]);
		List<Element> serviceElts = XmlUtil.findChildren(services, strings[34]);
		for (Iterator<Element> i = serviceElts.iterator(); i.hasNext();) {
			Element e = i.next();
			// Only service elements whose enable attribute parses true under Boolean.valueOf
			// count; a missing attribute gives false.
			String serviceName = XmlUtil.getAttributes(e).get(strings[30]);

			boolean enabledService = Boolean.valueOf(XmlUtil.getAttributes(e).get(strings[31]));
			if (enabledService) {
				Element ss = XmlUtil.findChild(e, strings[7]);
				if (ss != null) {
					Map<String, String> props = collectRawProperties(ss);
					if (props.isEmpty() && !gotCollectionValue) {
						continue;
					}

					// An existing entry is left untouched here, so notifyChanged can still see the
					// difference between old and new values.
					Map<String, String> properties = resolvedProperties.get(serviceName);
					if (properties == null) {
						properties = new HashMap<String, String>();
						properties.putAll(props);
						resolvedProperties.put(serviceName, properties);
					}
					updatedServices.put(serviceName, props);
				}
			}
			if (gotCollectionValue)
				break;
		}

		// Second pass: root-level property elements name their service by attribute, and their
		// values are merged into that service's resolved map.
		List propertyElts = XmlUtil.findChildren(doc.getDocumentElement(), strings[38]);
		for (Iterator j = propertyElts.iterator(); j.hasNext();) {
			Element sp = (Element) j.next();
			String key = XmlUtil.getAttributes(sp).get(strings[34]);

			if (StringUtils.isEmpty(key) && !gotCollectionValue)
				continue;

			Map<String, String> props = collectRawProperties(sp);
			if (props.isEmpty() && !gotCollectionValue)
				continue;

			// getServiceProperties returns the live map when one exists, so putAll updates
			// resolvedProperties in place; unlike the first pass, updatedServices gets the whole
			// merged map, so removeStale drops no key this service already had.
			Map<String, String> properties = getServiceProperties(key);
			properties.putAll(props);
			resolvedProperties.put(key, properties);

			updatedServices.put(key, properties);
			if (gotCollectionValue)
				break;

		}

		return updatedServices;
	}

	@SuppressWarnings("unchecked")
	private void applyConfig(Document doc) {
		// When flagB is nonzero, loops stop after one item and the update branch falls through to
		// the startup logging.
		boolean keyUpdateSucceed = AgentFlags.flagB != 0;

		if (initialized) {
			//dont process any inner elements if we're in disabled state
			if (!enabled) {
				logger.info(strings[39]);
				// Zeroing the timestamp makes sendProperties report 0 until a request sets it
				// again.
				timestamp = 0;
				return;
			}

			logger.info(strings[41]);
			logger.info(strings[44]);
			Map<String, Map<String, String>> updatedServices = collectServices(doc);
			for (Iterator<String> i = updatedServices.keySet().iterator(); i.hasNext();) {
				String serviceName = i.next();

				Map<String, String> values = updatedServices.get(serviceName);
				if (logger.isDebugEnabled()) {
					logger.debug(strings[46] + values + strings[3] + serviceName + "");
				}

				// Stale keys go first: for old {a=1,b=2} and new {a=3}, b's listener gets "" and b
				// is dropped, then notifyChanged gives a's listener 3.
				removeStale(serviceName, values);
				notifyChanged(serviceName, values);
				if (keyUpdateSucceed)
					break;
			}
			logger.info(strings[40]);
			if (!keyUpdateSucceed)
				return;
		}

		//print all properties on startup
		Map<String, Map<String, String>> updatedServices = collectServices(doc);

		if (logger.isDebugEnabled()) {
			for (Iterator<String> i = updatedServices.keySet().iterator(); i.hasNext();) {
				String service = i.next();
				logger.debug(strings[43] + resolvedProperties.get(service) + "");
				if (keyUpdateSucceed)
					break;
			}
		}

		if (logger.isInfoEnabled()) {
			for (KeyIterator i = resolvedProperties.keyIterator(); i.hasNext();) {
				String key = (String) i.next();
				logger.info(strings[45] + key + strings[42] + resolvedProperties.get(key) + "");
				if (keyUpdateSucceed)
					break;
			}
		}
		// From now on, each reload takes the update branch above.
		initialized = true;
	}

	/**
	 * Returns the most recently seen service properties
	 */
	public Map<String, String> getServiceProperties(String service) {
		// The returned map is the live stored one when present; a new empty map is not stored, so
		// writes to it are lost unless the caller puts it back.
		Map<String, String> p = resolvedProperties.get(service);
		if (p == null) {
			p = new HashMap<String, String>();
		}
		return p;
	}

	/**
	 * Registers the handler that receives a service's platform element.
	 */
	public void registerHandler(String name, com.fenvetra.ee.agent.appagent.kernel.spi.ConfigListener handler) {
		handlersByName.put(name, handler);
	}

	public void addListener(String service, String key, ServicePropertyListener listener) {

		// The resolver is told first, before the per-service map is created.
		resolver.recordListener(service, key);

		Map<String, ServicePropertyListener> listeners = listenersByService.get(service);
		// The per-service map is created on first use; a later listener for the same service and
		// key replaces the earlier one.
		if (listeners == null) {
			listeners = new HashMap<String, ServicePropertyListener>();
			if (logger.isTraceEnabled()) {
				logger.trace(strings[4] + key + strings[3] + service + strings[5] + listener + "");
			}
			listeners.put(key, listener);
			listenersByService.put(service, listeners);
			if (AgentFlags.flagB == 0) {
				return;
			}
		}

		if (logger.isTraceEnabled()) {
			logger.trace(strings[4] + key + strings[3] + service + strings[5] + listener + "");
		}
		listeners.put(key, listener);
	}

	/**
	 * Dispatches platform document elements to their appropriate handlers.
	 */
	@SuppressWarnings("unchecked")
	private void dispatchToHandlers(Document doc) {
		boolean keySuccess = AgentFlags.flagB != 0;

		if (logger.isDebugEnabled()) {
			logger.debug(strings[33]);
		}

		// Uses the same enabled-service filter as collectServices, but passes each service's
		// platform child element instead of its properties.
		Element services = XmlUtil.findChild(doc.getDocumentElement(), strings[32]);
		List<Element> serviceElts = XmlUtil.findChildren(services, strings[34]);
		for (Iterator<Element> i = serviceElts.iterator(); i.hasNext();) {
			Element e = i.next();
			String serviceName = XmlUtil.getAttributes(e).get(strings[30]);

			boolean enabledService = Boolean.valueOf(XmlUtil.getAttributes(e).get(strings[31]));
			if (enabledService) {
				Element platform = XmlUtil.findChild(e, strings[29]);
				if (platform != null) {
					if (logger.isDebugEnabled()) {
						logger.debug(strings[28] + serviceName);
					}
					dispatchElement(serviceName, platform);
				}
			}
			if (keySuccess)
				break;
		}
	}

	public void onEvent(Object event) {
		// The event becomes available to later propertyStore.dispatch calls in this class.
		propertyStore.register(event);
	}

	public String getProperty(String key) {
		// Returns null both before any request has been applied and for absent keys.
		return currentProperties != null ? currentProperties.get(key) : null;
	}

	private void dispatchElement(String serviceName, Element e) {
		// Handlers are found by service name, so a handler must be registered under the same name
		// the file uses for the service.
		com.fenvetra.ee.agent.appagent.kernel.spi.ConfigListener handler = handlersByName.get(serviceName);
		if (handler != null) {
			handler.onConfigChanged(new ConfigChangeEvent(e));
			if (AgentFlags.flagB == 0) {
				return;
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug(strings[37] + serviceName);
		}
	}

	/**
	 * @see ConfigListener
	 */
	@SuppressWarnings("unchecked")
	public void applyProperties(Map<String, String> props) {
		boolean canProcessProperty = AgentFlags.flagB != 0;

		logger.info(strings[17]);
		// While the file sets enabled, request properties are dropped whole, and currentProperties
		// keeps its previous snapshot.
		if (enabled) {
			logger.info(strings[23]);
			return;
		}

		// Normalization runs before any key is resolved to a service.
		ConfigNormalizer.normalize(props);

		//prepare all new properties to be applied
		Map<String, Map<String, String>> collectedProperties = new HashMap<String, Map<String, String>>();
		Map<String, String> agentProperties = new HashMap<String, String>();
		Map<String, String> restProperties = new HashMap<String, String>();

		for (String key : props.keySet()) {
			String serviceName = resolver.resolveKey(key);

			//properties without a service go to the property store
			if (StringUtils.isBlank(serviceName)) {

				// A key with no service is dropped if propertyStore accepts it and only logged
				// otherwise.
				if (propertyStore.dispatch(key, props.get(key))) {
					continue;
				}
				logger.info(strings[20] + key + strings[19]);
				if (!canProcessProperty)
					continue;
			}

			String value;
			Map<String, String> propertyAttributes = rawProperties.get(key);
			// With flagB zero, the request value is used when the key has no raw attributes or its
			// strings[16] attribute passes StringUtils.isTrue; otherwise the file's resolved value
			// is kept and queued for write-back.
			if ((propertyAttributes == null || StringUtils.isTrue(propertyAttributes.get(strings[16]), true)) && !canProcessProperty) {
				value = props.get(key);
			} else {
				value = getServiceProperties(serviceName).get(key);
				restProperties.put(key, value);
				logger.info(strings[15] + key + strings[18] + value + "");
			}

			// The strings[22] service feeds AgentConfig and, with flagB zero, gets no listener
			// notifications.
			if (serviceName.equals(strings[22])) {
				agentProperties.put(key, value);
				if (!canProcessProperty)
					continue;
			}

			Map<String, String> propsForService = collectedProperties.get(serviceName);
			if (propsForService == null) {
				propsForService = new HashMap<String, String>();
				collectedProperties.put(serviceName, propsForService);
			}
			propsForService.put(key, value);
			if (canProcessProperty)
				break;

		}

		// Write-back makes the snapshot below hold the kept file values instead of the request
		// values.
		props.putAll(restProperties);

		if (agentProperties.size() > 0) {
			AgentConfig.getInstance().updateProperties(agentProperties);
		}

		currentProperties = CollectionUtils.copyOf(props);

		logger.info(strings[24]);
		for (String name : collectedProperties.keySet()) {
			Map<String, String> values = collectedProperties.get(name);
			// Same order as applyConfig: stale keys are cleared before changed keys are notified.
			removeStale(name, values);
			notifyChanged(name, values);
			if (canProcessProperty)
				break;
		}
		logger.info(strings[21]);
	}

	@SuppressWarnings("unchecked")
	private void notifyChanged(String serviceName, Map<String, String> values) {
		boolean canProcessProperty = AgentFlags.flagB != 0;

		// A service with no listeners is skipped entirely, and its resolved map is not updated.
		Map<String, String> properties = resolvedProperties.get(serviceName);
		Map<String, ServicePropertyListener> listeners = listenersByService.get(serviceName);
		if (listeners == null)
			return;

		for (Iterator i = values.keySet().iterator(); i.hasNext();) {
			String key = (String) i.next();
			try {
				if (listeners.containsKey(key)) {
					// A key not yet resolved is delivered by pushProperty, which may store a new
					// map, so properties is read again after the call.
					boolean recover = pushProperty(serviceName, properties, values, key, listeners.get(key));
					properties = resolvedProperties.get(serviceName);
					if (recover && !canProcessProperty)
						continue;

					String value = values.get(key);

					if (logger.isDebugEnabled()) {
						logger.debug(strings[48] + properties.get(key) + "" + value);
					}
					// A listener is called only when the new value differs from the stored one;
					// the stored value is updated after the listener and propertyStore have been
					// told.
					if (!CollectionEquality.equals(properties.get(key), value)) {
						logger.debug(strings[47] + serviceName + "" + strings[2] + key + strings[1] + value + "");
						listeners.get(key).servicePropertyChanged(serviceName, key, value);
						propertyStore.dispatch(key, value);
						properties.put(key, value);
					}
				}
			} catch (Exception e) {
				// A failing listener is logged, and the remaining keys are still processed.
				logger.error(strings[49] + key, e);
			}
			if (canProcessProperty)
				break;
		}
	}

	@SuppressWarnings("unchecked")
	private boolean pushProperty(
			String serviceName,
			Map<String, String> properties,
			Map<String, String> values,
			String key,
			ServicePropertyListener listener) {
		//the first value seen for a key goes straight to its listener
		if (properties == null || properties.isEmpty() || !properties.containsKey(key)) {

			String value = values.get(key);
			logger.debug(strings[0] + serviceName + "" + strings[2] + key + strings[1] + value + "");
			listener.servicePropertyChanged(serviceName, key, value);
			propertyStore.dispatch(key, value);

			if (properties == null) {
				properties = new HashMap<String, String>();
			}
			properties.put(key, value);

			// Stores the map again because it may have been created just above.
			resolvedProperties.put(serviceName, properties);

			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private boolean removeStale(String serviceName, Map<String, String> values) {
		boolean canProcessProperty = AgentFlags.flagB != 0;

		// Without a resolved map or listeners for the service, nothing is cleared and no one is
		// notified.
		Map<String, String> properties = resolvedProperties.get(serviceName);
		if (properties == null) {
			return false;
		}

		Map<String, ServicePropertyListener> listeners = listenersByService.get(serviceName);
		if (listeners == null) {
			return false;
		}

		//listeners of keys missing from the new values are told the value is now empty
		List<String> removed = new ArrayList<String>();
		for (Iterator i = properties.keySet().iterator(); i.hasNext();) {
			String key = (String) i.next();
			// Only keys that have a listener and are missing from the new values are cleared; keys
			// without a listener stay in the map.
			if (listeners.containsKey(key) && properties.containsKey(key) && !values.containsKey(key)) {
				logger.debug(strings[36] + serviceName + "" + strings[2] + key + "");

				removed.add(key);

				//alert handlers of the change to an empty value
				listeners.get(key).servicePropertyChanged(serviceName, key, "");

				propertyStore.dispatch(key, "");
			}
			if (canProcessProperty)
				break;
		}

		//remove old properties
		for (Iterator<String> i = removed.iterator(); i.hasNext();) {
			// Removal happens after the loop so that the key set is not changed while it is being
			// iterated.
			properties.remove(i.next());
			if (canProcessProperty)
				break;
		}
		// Both paths return false, whether or not keys were removed.
		return false;
	}

	public void sendProperties(RestRequest request) {
		NodeProperties properties;
		// A reset request reports timestamp -1 in place of the stored one.
		if (request.isResetRequested()) {
			properties = new NodeProperties(-1L, null);
			if (AgentFlags.flagB == 0) {
				request.setNodeProperties(properties);
				return;
			}
		}

		properties = new NodeProperties(timestamp, null);
		request.setNodeProperties(properties);
	}

	@SuppressWarnings("unchecked")
	public void applyFromRequest(RestRequest request) {
		boolean gotPropertyMap = AgentFlags.flagB != 0;

		NodeProperties nodeProperties = request.getNodeProperties();
		if (nodeProperties == null) {
			return;
		}

		// The timestamp is stored before the properties are applied, even if applyProperties then
		// ignores them because enabled is set.
		timestamp = nodeProperties.getTimestamp();
		Map<String, String> props = NameValuePair.convertNameValuePairsToMap(nodeProperties.getNameValuePairs());
		if (logger.isDebugEnabled()) {
			logger.debug(strings[25] + timestamp);
			logger.debug(strings[26]);
			for (Iterator i = props.keySet().iterator(); i.hasNext();) {
				String key = (String) i.next();
				logger.debug(strings[27] + key + strings[18] + props.get(key) + "");
				if (gotPropertyMap)
					break;
			}
		}
		applyProperties(props);
	}

	private static char[] toScrambledChars(String original) {
		char[] chars = original.toCharArray();

		// A one-character input gets an extra XOR; longer inputs pass through unchanged.
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 0x17);
		}

		return chars;
	}

	private static String decodeString(char[] chars) {
		// Each char is XORed with one of five masks picked by its index modulo 5, and the result
		// is interned.
		for (int i = 0, length = chars.length; i < length; i++) {
			char current = chars[i];
			int mask;
			switch (i % 5) {
				case 0:
					mask = 0x6a;
					break;
				case 1:
					mask = 0x21;
					break;
				case 2:
					mask = 0x51;
					break;
				case 3:
					mask = 0x76;
					break;
				default:
					mask = 0x17;
					break;
			}
			chars[i] = (char) (current ^ mask);
		}
		return new String(chars).intern();
	}

	private static final String[] strings;

	static {
		// Runs once at class load, so flagKey, strings and logger are set before any constructor
		// runs.
		flagKey = decodeString(toScrambledChars(""));
		strings = new String[50];
		strings[0] = decodeString(toScrambledChars(""));
		strings[1] = decodeString(toScrambledChars(""));
		strings[2] = decodeString(toScrambledChars(""));
		strings[3] = decodeString(toScrambledChars(""));
		strings[4] = decodeString(toScrambledChars(""));
		strings[5] = decodeString(toScrambledChars(""));
		strings[6] = decodeString(toScrambledChars(""));
		strings[7] = decodeString(toScrambledChars(""));
		strings[8] = decodeString(toScrambledChars(""));
		strings[9] = decodeString(toScrambledChars(""));
		strings[10] = decodeString(toScrambledChars(""));
		strings[11] = decodeString(toScrambledChars(""));
		strings[12] = decodeString(toScrambledChars(""));
		strings[13] = decodeString(toScrambledChars(""));
		strings[14] = decodeString(toScrambledChars(""));
		strings[15] = decodeString(toScrambledChars(""));
		strings[16] = decodeString(toScrambledChars(""));
		strings[17] = decodeString(toScrambledChars(""));
		strings[18] = decodeString(toScrambledChars(""));
		strings[19] = decodeString(toScrambledChars(""));
		strings[20] = decodeString(toScrambledChars(""));
		strings[21] = decodeString(toScrambledChars(""));
		strings[22] = decodeString(toScrambledChars(""));
		strings[23] = decodeString(toScrambledChars(""));
		strings[24] = decodeString(toScrambledChars(""));
		strings[25] = decodeString(toScrambledChars(""));
		strings[26] = decodeString(toScrambledChars(""));
		strings[27] = decodeString(toScrambledChars(""));
		strings[28] = decodeString(toScrambledChars(""));
		strings[29] = decodeString(toScrambledChars(""));
		strings[30] = decodeString(toScrambledChars(""));
		strings[31] = decodeString(toScrambledChars(""));
		strings[32] = decodeString(toScrambledChars(""));
		strings[33] = decodeString(toScrambledChars(""));
		strings[34] = decodeString(toScrambledChars(""));
		strings[35] = decodeString(toScrambledChars(""));
		strings[36] = decodeString(toScrambledChars(""));
		strings[37] = decodeString(toScrambledChars(""));
		strings[38] = decodeString(toScrambledChars(""));
		strings[39] = decodeString(toScrambledChars(""));
		strings[40] = decodeString(toScrambledChars(""));
		strings[41] = decodeString(toScrambledChars(""));
		strings[42] = decodeString(toScrambledChars(""));
		strings[43] = decodeString(toScrambledChars(""));
		strings[44] = decodeString(toScrambledChars(""));
		strings[45] = decodeString(toScrambledChars(""));
		strings[46] = decodeString(toScrambledChars(""));
		strings[47] = decodeString(toScrambledChars(""));
		strings[48] = decodeString(toScrambledChars(""));
		strings[49] = decodeString(toScrambledChars(""));
		logger = Logger.getLogger(decodeString(toScrambledChars("")));
	}
}
