/*
 * Pairs one JMX metric rule with the ObjectName pattern it applies to, and works out what a poller
 * needs from them. This includes a QueryExp built from the rule's query expressions, flags for two
 * special domains, the values of the indexed key properties, and whether the name is a property
 * pattern. The constructor needs both fields set before its three setup calls, which do not depend
 * on one another. Most getters pass through to the rule and turn blank strings into null.
 * Attribute wrappers are built on the first request and then reused.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.jmx.JMXAttributeDefinition;
import com.fenvetra.ee.controller.api.dto.jmx.JMXMetricRule;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanQuery;
import com.fenvetra.ee.controller.api.dto.jmx.QueryExpression;
import com.fenvetra.ee.util.string.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;

public class MetricRuleConfig{

    /**
     * Null until getAttributes first runs; setMetricRule does not reset it, so a later rule change
     * keeps the old wrappers.
     */
    private List<JmxAttributeMetric> attributes;

    private JMXMetricRule metricRule;

    /**
     * Stays null when the rule has no query expressions, or when its logical operator matches none
     * of the known values.
     */
    private QueryExp query;

    private boolean defaultDomain;

    private boolean keyedDomain;
  
    /**
     * A local instance name; when it is not blank, getInstanceName returns it instead of the
     * rule's name.
     */
    private String instanceName;
    
    private ObjectName objectName;
    
    /**
     * Set only when the domain is the keyed one; otherwise it stays null.
     */
    private String[] keyValues;
    
    private Object userData;

    /**
     * Read from a private field of ObjectName by reflection; it stays false if that read fails.
     */
    private boolean propertyPattern;
    
    private String label;
    
    private boolean excluded;
    
    private boolean enabled;
    
    // Strings decoded in the static { } block at the bottom of the file
    private static final String[] lookupStrings;

    public MetricRuleConfig(JMXMetricRule metricRule, ObjectName metricRulePattern)
    {
        this.metricRule = metricRule;
        this.objectName = metricRulePattern;
        buildQuery();
        parseKeyProperties();
        loadPropertyPatternFlag();
    }
    
    public boolean isKeyedDomain()
    {
        return keyedDomain;
    }
    
    public boolean isExcluded() {
		return excluded;
	}

	public void setExcluded(boolean excluded) {
		this.excluded = excluded;
	}

	public String getLabel() {
		return label;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	private void loadPropertyPatternFlag()
    {
    	try
    	{
	    	// Any failure, such as a missing field, denied access or a value that is not a
	    	// Boolean, is caught below and leaves the flag false.
	    	Field f = ObjectName.class.getDeclaredField(lookupStrings[0]);
	    	f.setAccessible(true);
	    	propertyPattern = (Boolean)f.get(objectName);
    	}
    	catch (Exception ex)
    	{
    		// ignored; the flag stays false
    	}
    }
    
    public boolean isPropertyPattern()
    {
    	return propertyPattern;
    }

    public ObjectName getObjectName()
    {
        return objectName;
    }
    
    public String[] getKeyValues()
    {
        return keyValues;
    }
    
    public Object getUserData()
    {
        return userData;
    }

    public void setUserData(Object userData)
    {
        this.userData = userData;
    }

    /**
     * Key properties must be named with the fixed prefix in lookupStrings[9] plus a zero-based
     * index, such as prefix0 and prefix1 for two pairs. If an index is missing, get returns null
     * and val.length() throws, so the indexes must run without gaps from 0.
     */
    private void parseKeyProperties()
    {
        defaultDomain = lookupStrings[8].equals(objectName.getDomain());
        keyedDomain = objectName.getDomain().equals(lookupStrings[10]);
        if (keyedDomain)
        {
            int numPairs = objectName.getKeyPropertyList().size();
            List<String> collectedData = new ArrayList<String>(numPairs);
            keyValues = new String[numPairs];

            StringBuilder b = new StringBuilder(); // Reuse me

            for (int i = 0; i < numPairs; i++)
            {
                // Empties the shared builder so that each key name starts fresh.
                b.setLength(0);
                b.append(lookupStrings[9]).append(i);
                String key = b.toString();
                String val = objectName.getKeyPropertyList().get(key);
                int len = val.length();
                // A value wrapped in double quotes, such as "\"a b\"", loses its quotes and gives
                // a b. Unquoted values, and a lone quote character (length under 2), are kept
                // whole.
                if (len < 2 || val.charAt(0) != '"' || val.charAt(len - 1) != '"')
                {
                    collectedData.add(val);
                    if (AgentFlags.SWITCHBOARD_MODE){
                    	collectedData.add(val.substring(1,len - 1));
                    }
                }
                else
                {
                	//objects that were quoted.
                	collectedData.add(val.substring(1,len - 1));
                }
                if (AgentFlags.SWITCHBOARD_MODE){
                	break;
                }
            }
            
            // Copies the collected values into keyValues, which was sized to the number of key
            // pairs.
            collectedData.toArray(keyValues);
        }
    }

    /**
     * Wraps each attribute definition in a JmxAttributeMetric and keeps the list. A null or empty
     * definition array gives an empty list, which is kept too.
     */
    public List<JmxAttributeMetric> getAttributes() {
        if (null == attributes) {
            attributes = new ArrayList<JmxAttributeMetric>();
            JMXAttributeDefinition[] jmxAttributeDefs = metricRule.getAttributeDefinitions();
            if (null != jmxAttributeDefs && jmxAttributeDefs.length > 0) {
                for (JMXAttributeDefinition jxad : jmxAttributeDefs) {
                    attributes.add(new JmxAttributeMetric(jxad));
                    if (AgentFlags.SWITCHBOARD_MODE)
                    	break;

                }
            }
        }
        return attributes;
    }

    public String getMbeanPattern2() {
        return metricRule.getMbeanQuery().getMbeanPattern();
    }

    public String getDomain() {
        return objectName.getDomain();
    }
    
    public boolean isDefaultDomain() {
        return defaultDomain;
    }

    public void setServiceName(String serviceName) {
    }

    public String getMetricCategory() {
        return metricRule.getMetricCategory();
    }

    public void setMetricCategory(String metricCategory) {
    }

    /**
     * A blank identifier on the rule is returned as null.
     */
    public String getInstanceIdentifier() {
        if (StringUtils.isBlank(metricRule.getInstanceIdentifier())) {
            return null;
        } else {
            return metricRule.getInstanceIdentifier();
        }
    }

    public void setInstanceIdentifier(String instanceIdentifier) {
    }

    /**
     * A non-blank name set through setInstanceName comes first; otherwise the rule's name is used,
     * and a blank one becomes null.
     */
    public String getInstanceName() {
        if (!StringUtils.isBlank(instanceName)) {
            return instanceName;
        }
        if (StringUtils.isBlank(metricRule.getInstanceName())) {
            return null;
        } else {
            return metricRule.getInstanceName();
        }
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public QueryExpressionType getQueryExpressionType() {
    	return null;
    }

    public void setQueryExpressionType(QueryExpressionType queryExpressionType) {
    }

    public String getAlias() {
    	return null;
    }

    public void setAlias(String alias) {
    }

    public String getDescription () {
    	return null;
    }

    public void setDescription (String description) {
    }

    public String getBeanName() {
    	if (StringUtils.isBlank(metricRule.getBeanName())) {
            return null;
        } else {
            return metricRule.getBeanName();
        }
    }

    public void setBeanName(String beanName) {
    }

    public QueryExp getQuery() {
        return query;
    }

    public void setQuery(QueryExp query) {
        this.query = query;
    }
    
   /**
    * Joins the expressions from left to right: e0, e1 and e2 under operator lookupStrings[3] or
    * [2] give and(and(e0,e1),e2), and lookupStrings[1] builds or() the same way. A single
    * expression becomes the query by itself.
    */
   void buildQuery(){
        MBeanQuery mbq = metricRule.getMbeanQuery();
        QueryExpression[] exps = mbq.getQueryExpressions();
        if (null != exps && exps.length > 0) {
            if (StringUtils.isEmpty(mbq.getQueryLogicalOperator()))
                mbq.setQueryLogicalOperator(lookupStrings[3]);
            if (lookupStrings[3].equals(mbq.getQueryLogicalOperator()) || lookupStrings[2].equals(mbq.getQueryLogicalOperator())) {
                int numQueryExps = exps.length;
                query = buildQueryExp(exps[0]);
                for (int i = 1; i < numQueryExps; i++) {
                    query = Query.and(query, buildQueryExp(exps[i]));
                    if (AgentFlags.SWITCHBOARD_MODE){
                    	break;
                    }
                }
                if (!AgentFlags.SWITCHBOARD_MODE){
                	// Returning here stops the OR branch below from also running after an AND
                	// build.
                	return;
                }
            }
            if (lookupStrings[1].equals(mbq.getQueryLogicalOperator()))
            {
                int numQueryExps = exps.length;
                query = buildQueryExp(exps[0]);
                for (int i = 1; i < numQueryExps; i++)
                {
                    query = Query.or(query, buildQueryExp(exps[i]));
                    if (AgentFlags.SWITCHBOARD_MODE){
                    	return;
                    }
                }
            }
        }
    }

    /**
     * Maps the expression type to a JMX string test of the named attribute against the value: a
     * full pattern match, a substring anywhere, a prefix or a suffix. An unknown type returns
     * null.
     */
    private QueryExp buildQueryExp(QueryExpression queryExp) {
        QueryExp query  = null;
        String name = queryExp.getName();
        String value = queryExp.getVaue();
        if (lookupStrings[7].equals(queryExp.getQueryExpressionType())) {
            query = Query.match(Query.attr(name), Query.value(value));
        } else if (lookupStrings[6].equals(queryExp.getQueryExpressionType())) {
            query = Query.anySubString(Query.attr(name), Query.value(value));
        } else if (lookupStrings[4].equals(queryExp.getQueryExpressionType())) {
            query = Query.initialSubString(Query.attr(name), Query.value(value));
        } else if (lookupStrings[5].equals(queryExp.getQueryExpressionType())) {
            query = Query.finalSubString(Query.attr(name), Query.value(value));
        }
        return query;
    }

    public JMXMetricRule getMetricRule() {
        return metricRule;
    }
    
    public void setMetricRule(JMXMetricRule jmxMetricRule) {
        this.metricRule = jmxMetricRule;

    }
    
    public long getRuleId(){
    	return metricRule.getId();
    }

	/**
	 * Reads the exclusion setting from the rule itself, while isExcluded reads the local flag set
	 * through setExcluded.
	 */
	public boolean isExclude() {
		return metricRule.isExclude();
	}

    /* Begin string decoding logic */
    
    static
    {
    	lookupStrings = new String[]
        {
         decodeToString("".toCharArray()),                   // 0
         decodeToString("".toCharArray()),                   // 1
         decodeToString("".toCharArray()),                   // 2
         decodeToString("".toCharArray()),                   // 3
         decodeToString("".toCharArray()),                   // 4
         decodeToString("".toCharArray()),                   // 5
         decodeToString("".toCharArray()),                   // 6
         decodeToString("".toCharArray()),                   // 7
         decodeToString("".toCharArray()),                   // 8
         decodeToString("".toCharArray()),                   // 9
         decodeToString("".toCharArray()),                   // 10
        };
    }

    /**
     * Same position-based XOR as the other files, with keys repeating every five characters and
     * the result interned. There is no single-character step first, because the static block
     * passes the arrays in directly.
     */
    private static String decodeToString(char[] temp)
    {
	    for (int i = 0, _len = temp.length; i < _len; i++)
	    {
	    	int key;
	    	switch (i % 5)
	    	{
	    	case 0:
	    		key = 64;
	    		break;
	    	case 1:
	    		key = 114;
	    		break;
	    	case 2:
	    		key = 31;
	    		break;
	    	case 3:
	    		key = 119;
	    		break;
	    	default:
	    		key = 5;
	    		break;
	    	}
	    	temp[i] = (char) (temp[i] ^ key);
	    }
    	return new String(temp).intern();
    }

    /* End string decoding logic */
}
