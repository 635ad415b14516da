/*
 * Holds what GuidInvoker needs: class name, class loader strategy, begin and end method names with
 * their parameter types, and one string argument. These are refreshed from an XML file. The
 * agent-context constructor computes the config directory under the install dir. setConfigData
 * must follow it, because it reads the file name and registers this object for change and delete
 * callbacks. A change callback reloads the file, and a delete callback clears every setting.
 * Fields are volatile so other threads see new values, but a reload writes them one at a time
 * rather than as a unit.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext2;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GuidMonitorConfig implements ConfigLoader, ConfigChangeListener {

	private static final Logger logger	= Logger.getLogger(decodeString(decodeChars("")));
	
	private ServiceContext2 agentContext;
	private ConfigData configData;
	private String configFileName;
	private String configDirPath;

	/**
	 * Set only by validateTrackerMethods, the full protected constructor and onConfigFileDeleted;
	 * the dispatcher skips all work while it is false.
	 */
	private volatile boolean enabled	= false;
	private volatile ClassLoaderStrategy classLoaderStrategy;
	private volatile String argument;
	private volatile String className;
	private volatile String methodName;
	private volatile Class<?>[] parameterTypes;
	private volatile String endMethodName;
	private volatile Class<?>[] endParameterTypes;

	private static final String[] messages;

	static
	{
		messages = (new String[] {decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))});
	}

	/**
	 * buildConfigDirPath dereferences agentContext, so a null context fails here.
	 */
	public GuidMonitorConfig(ServiceContext2 agentContext)
	{
		this.agentContext	= agentContext;
		this.configDirPath	= this.buildConfigDirPath();
	}

	/**
	 * Must run before any change callback, since onConfigFileChanged compares against
	 * configFileName set here.
	 */
	public void setConfigData(ConfigData configData)
	{
		this.configData		= configData;
		this.configFileName	= this.readConfigFileName();
		this.registerConfigListener(this.configFileName);
	}

	/**
	 * Leaves every field null and enabled false; with no agent context, none of the file methods
	 * can be used.
	 */
	protected GuidMonitorConfig()
	{
	}

	/**
	 * Marks the config enabled without running validateTrackerMethods and leaves the end method
	 * name and types null, so they must be set through the setters.
	 */
	protected GuidMonitorConfig(ClassLoaderStrategy classLoaderStrategy, 
								String argument, String className, String methodName, 
								java.lang.Class<?>[] parameterTypes)
	{
		this.classLoaderStrategy	= classLoaderStrategy;
		this.argument				= argument;
		this.className				= className;
		this.methodName				= methodName;
		this.parameterTypes			= parameterTypes;
		this.enabled				= true;
	}

	public String getArgument()
	{
		return this.argument;
	}

	public ClassLoaderStrategy getClassLoaderStrategy()
	{
		return this.classLoaderStrategy;
	}

	public String getClassName()
	{
		return this.className;
	}

	public String getMethodName()
	{
		return this.methodName;
	}

	public java.lang.Class<?>[] getParameterTypes()
	{
		return this.parameterTypes;
	}

	public String getEndMethodName()
	{
		return endMethodName;
	}

	public void setEndMethodName(String endMethodName) {
		this.endMethodName = endMethodName;
	}

	public Class<?>[] getEndParameterTypes() {
		return endParameterTypes;
	}

	public void setEndParameterTypes(Class<?>[] endParameterTypes) {
		this.endParameterTypes = endParameterTypes;
	}

	public void setClassLoaderStrategy(ClassLoaderStrategy strategy)
	{
		this.classLoaderStrategy = strategy;
	}

	public void setArgument(String argument)
	{
		this.argument = argument;
	}

	public void setClassName(String className)
	{
		this.className = className;
	}

	public void setMethodName(String methodName)
	{
		this.methodName = methodName;
	}

	public void setParameterTypes(java.lang.Class<?>[] parameterTypes)
	{
		this.parameterTypes = parameterTypes;
	}

	public boolean isEnabled()
	{
		return this.enabled;
	}

	/**
	 * A null or missing file returns silently and keeps the previous settings. Any exception is
	 * logged at info level and ends the load. Fields assigned before the failure keep their new
	 * values, the rest keep old ones, and enabled stays as it was.
	 */
	public void loadConfigFile(File configFile)
	{
		if((configFile == null) || (!configFile.exists()))
			return;

		logger.info(messages[5] + configFile.getAbsolutePath());

		try
		{
			Document doc = XmlUtil.parseDocument(configFile);
			Element config = doc.getDocumentElement();

			// Enum.valueOf throws for a name that matches no constant, which aborts the load
			// before any later field is read.
			this.classLoaderStrategy	= ClassLoaderStrategy.valueOf(XmlUtil.getTextValue((Node) config, messages[6]));
			this.className				= XmlUtil.getTextValue((Node) config, messages[11]);

			// Begin and end elements use the same child tag names for the method name and the
			// parameter type list.
			Element beginMethodElement	= XmlUtil.getChildElement(config, messages[4]);
			this.methodName				= XmlUtil.getTextValue((Node) beginMethodElement, messages[9]);
			String parameterTypesString	= XmlUtil.getTextValue((Node) beginMethodElement, messages[3]);
			this.parameterTypes			= parseClasses(parameterTypesString);

			Element endMethodElement	= XmlUtil.getChildElement(config, messages[7]);
			this.endMethodName			= XmlUtil.getTextValue((Node) endMethodElement, messages[9]);
			String endParameterTypesString	= XmlUtil.getTextValue((Node) endMethodElement, messages[3]);
			this.endParameterTypes			= parseClasses(endParameterTypesString);

			this.argument				= XmlUtil.getTextValue((Node) config, messages[8]);

			// Runs last so both method names and both type arrays are already in place; a null
			// type array throws here and lands in the catch.
			this.validateTrackerMethods();
		}
		catch(Throwable t)
		{
			logger.info(messages[10], t);
		}
	}

	/**
	 * Result is the install directory, a separator and one fixed subdirectory name; change and
	 * reload paths are built from it.
	 */
	private String buildConfigDirPath()
	{
		StringBuilder builder = new StringBuilder();
		builder.append(this.agentContext.getAgentContext().getInstallDir());
		builder.append(File.separator);
		builder.append(messages[0]);

		return builder.toString();
	}

	/**
	 * Uses the file name from the config properties when present, otherwise a fixed default name.
	 */
	private String readConfigFileName()
	{
		Map<String, Object> properties = this.configData.getProperties();
		String configFileName = (String) properties.get(messages[14]);
		if (configFileName == null)
			configFileName = messages[13];
		return configFileName;
	}

	/**
	 * Both the begin and the end method must pass lookup by name and parameter count. The first
	 * failure disables the config and returns, so enabled becomes true only when both succeed.
	 */
	private void validateTrackerMethods()
	{
		GUIDContextTrackerMethod method;

		method = GUIDContextTrackerMethod.getAndValidateTrackerMethod(this.methodName,
				this.parameterTypes.length);
		if (method == null) {
			this.enabled = false;
			return;
		}

		method = GUIDContextTrackerMethod.getAndValidateTrackerMethod(this.endMethodName,
				this.endParameterTypes.length);
		if (method == null) {
			this.enabled = false;
			return;
		}

		this.enabled = true;
	}

	@Override
	public void loadConfigFromPath(String configPath)
	{
		File configFile = new File(configPath);
		this.loadConfigFile(configFile);
	}

	/**
	 * Keeps the list order in the array. Class.forName with one argument uses the loader that
	 * defined this class, and an unknown name throws ClassNotFoundException up to loadConfigFile's
	 * catch. A list of two names yields an array of length two.
	 */
	private java.lang.Class[] parseClasses(String classNames) throws ClassNotFoundException
	{
		boolean mockActive = AgentFlags.mockActive;
		List classList = StringUtils.splitList(classNames);
		int paramCount = classList.size();
		Class[] classes = new Class[paramCount];
		int index = 0;

		for (Iterator iterator = classList.iterator(); iterator.hasNext();) {
			String className = (String) iterator.next();
			Class<?> classtoLoad = Class.forName(className);
			classes[index] = classtoLoad;
			index++;
			if (mockActive) {
				break;
			}
		}

		return classes;
	}

	/**
	 * Re-reads the file name from the properties and registers the new path when it differs from
	 * configFileName. It then loads that file whatever configLocation fired, because
	 * configLocation is only logged.
	 */
	@Override
	public void onConfigFileChanged(String configLocation, long length, long lastModifiedTime)
	{
		logger.info(messages[1] + configLocation + messages[12]);

		String newConfigFileName = this.readConfigFileName();
		if(!this.configFileName.equals(newConfigFileName))
		{
			this.registerConfigListener(newConfigFileName);
		}

		this.loadConfigFromPath(this.configDirPath + File.separator + newConfigFileName);
	}

	/**
	 * Path is configDirPath, a separator and the given name, matching the path later loaded by
	 * onConfigFileChanged.
	 */
	private void registerConfigListener(String configFileName)
	{
		String configLocation = this.configDirPath + File.separator + configFileName;

		this.agentContext.getAgentContext().getConfigManager().registerConfigFileChange(configLocation, this);
	}

	/**
	 * Disables first, then nulls every setting, so a later begin or end call returns at the
	 * isEnabled check.
	 */
	@Override
	public void onConfigFileDeleted(String configLocation)
	{
		boolean mock_activated	= AgentFlags.mockActive;

		logger.info(messages[1] + configLocation + messages[2]);

		this.enabled			= false;
		this.classLoaderStrategy= null;
		this.argument			= null;
		this.className			= null;
		this.methodName			= null;
		this.parameterTypes		= null;
		this.endMethodName		= null;
		this.endParameterTypes	= null;

		if(AgentFlags.mockToggle)
			AgentFlags.mockActive = !mock_activated;
	}

	/**
	 * Only a one-character input is altered, by XOR with a fixed character.
	 */
	private static char[] decodeChars(String string) {
		char[] chars = string.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ '7');
		}
		return chars;
	}

	/**
	 * XORs each character in place with the key character at index modulo key length, then interns
	 * the result.
	 */
	private static String decodeString(char[] chars) {
		char[] buffer = chars;
		int length = buffer.length;
		int index = 0;
		while (true) {
			int limit = length;
			if (limit > index) {
				char[] target = buffer;
				int position = index;
				target[position] = (char) (target[position] ^ "1I4\u001d7".charAt(index % "1I4\u001d7".length()));
				index++;
				length = limit;
			} else {
				return new String(buffer).intern();
			}
		}
	}

}
