/*
 * Serves JMX requests for a transient session: handleOperation parses the operation name and
 * either lists MBean server domains, queries beans, sets an attribute or runs an operation, and
 * answers with a TransientEventData that echoes the request's operation, op id and session fields.
 * MBean servers are found through JmxServerScanner and cached per domain in serverMap, which is
 * rescanned when a domain is missing. Bean queries either call queryNames directly through
 * collectBeans, or load a class from a server's class loader repository and reflectively invoke a
 * static method on it with an ExpressionQueryTask or a reused BeanQueryTask. The static limits
 * maxBeans and maxAttributes and the shared beanFilters list shape what each returned bean
 * carries, while onSessionChanged and onSessionStop set and clear the session id that isActive
 * reports.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.JmxServerScanner;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.AttributeConverter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.BeanFilter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSphereBeanFinder;
import com.fenvetra.ee.agent.commonservices.OperationCallback;
import com.fenvetra.ee.agent.commonservices.TransientOperationHandler;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectConstants;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants.OPERATIONS;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants.SESSION_TYPE;
import com.fenvetra.ee.controller.api.dto.jmx.Domains;
import com.fenvetra.ee.controller.api.dto.jmx.MBean;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanAttribute;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanExecuteOperation;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanOperation;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanOperationParameter;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanOperationResult;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanQuery;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanSetAttribute;
import com.fenvetra.ee.controller.api.dto.jmx.QueryExpression;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.events.TransientOperation;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.management.Attribute;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.loading.ClassLoaderRepository;

/**
 * An implementation of the TransientOperationHandler interface that handles
 * JMX operations.
 */
public class JmxOperationHandler implements TransientOperationHandler {
	/**
	 * Initialized before the static block at the end of the class runs, through the same
	 * decodeChars helper used for the other string constants.
	 */
	private final static Logger LOG = Logger.getLogger(decodeChars(encodeChars("")));

    /**
     * Session id set by onSessionChanged and cleared by onSessionStop; isActive and getSessionId
     * read it, so null means no session is running.
     */
    private String agentId = null;
	/**
	 * Domain names compared case-insensitively in handleOperation: OWN_DOMAIN routes to the
	 * WebSphere finder or queryBeansViaTask, LEGACY_DOMAIN to queryMBeans through the reflective
	 * query class. All three are assigned in the static block because they are final.
	 */
	public final static String LEGACY_DOMAIN;
	/**
	 * Compared with JmxService2.propertyFour to decide whether OWN_DOMAIN queries go to
	 * WebSphereBeanFinder.
	 */
	public final static String APP_SERVER_TYPE;
	public final static String OWN_DOMAIN;

	/**
	 * Patterns built lazily by queryBeansViaTask and kept across calls; onSessionStop clears
	 * delegateName but not loaderName, so only the former is rebuilt in the next session.
	 */
	private ObjectName delegateName;
	private ObjectName loaderName;
	/**
	 * A single BeanQueryTask reused for every server and every call; queryBeansViaTask overwrites
	 * its server, rootName and query fields before each invocation.
	 */
	private BeanQueryTask cachedBeanTask;
	/**
	 * Created on the first getServerMap call; each scan it performs builds a new domain-to-servers
	 * map.
	 */
	private JmxServerScanner serverMapProvider;
	/**
	 * Cached domain-to-servers map, volatile so that a rescan replacing it is seen by other
	 * threads calling handleOperation.
	 */
	private volatile Map<String, Set<MBeanServer>> serverMap;

	/**
	 * Shared by all instances and replaced as a whole; collectBeans uses the first filter whose
	 * predicate accepts a bean name. The default empty list excludes nothing.
	 */
	public static volatile List<BeanFilter> beanFilters = Collections.emptyList();

	/**
	 * Created on the first OWN_DOMAIN query when the app server type matches, then reused for
	 * later queries.
	 */
	private WebSphereBeanFinder websphereFinder = null;

	/**
	 * Runs ExecuteOperationTask for executeOperation; no other method schedules work on it.
	 */
	private final Scheduler executor;

	@Override
	public SESSION_TYPE getSessionType() {
		return SESSION_TYPE.JMX;
	}

	/**
	 * 
	 * @param executor
	 *            the {@link Scheduler} to use.
	 */
	public JmxOperationHandler(final Scheduler executor) {
		this.executor = executor;
	}

	public Set<TransientEventData> handleOperations(Set<TransientOperation> batch) {
		return null;
	}

	public void scheduleOperations(Set<TransientOperation> eventDTOList, OperationCallback callback) {
	}

	public void scheduleOperation(TransientOperation transientEventDTO, OperationCallback callback) {
	}

	public void onSessionChanged(String agentId) {
		// A non-null id here makes isActive return true until onSessionStop.
		this.agentId = agentId;
	}

	public void onSessionStop(String reason) {
        this.agentId = null;
		// Dropping the cached task and delegate pattern forces queryBeansViaTask to rebuild them
		// for the next session.
		cachedBeanTask = null;
		delegateName = null;
	}

	public String getSessionId() {
		return agentId;
	}

	public boolean isActive() {
		return null != agentId;
	}
	
	public List<TransientEventData> getResults() {
		return null;
	}

	/**
	 * @param requestEvent
	 *            all the parameters are bundled as NameValuePairList in
	 *            request event.
	 * 
	 */
	public TransientEventData handleOperation(TransientOperation requestEvent) {
		// Any failure below, including parameter casts, enum parsing and malformed object names,
		// lands in the catch at the end, so the caller always receives a DTO instead of an
		// exception.
		try {
			// The request summary is only assembled when debug logging is on; each parameter of
			// one of the three known types is appended through its toString.
			if(LOG.isDebugEnabled()) {
				StringBuilder sb = new StringBuilder();
				sb.append(encodedStrings[11]).append(requestEvent.getOperation()).append(encodedStrings[6])
				.append(requestEvent.getSessionType()).append(encodedStrings[13]).append(requestEvent.getSessionId()).
				append(encodedStrings[10]).append(encodedStrings[8]).append(requestEvent.getOpId()).append(encodedStrings[5]);
				if(requestEvent.getNvpList()!=null) {
					for(int i=0;i<requestEvent.getNvpList().length;i++) {
						if(i>0) sb.append(encodedStrings[0]);
						ITransientOperationParameters param =  requestEvent
								.getNvpList()[i];
						if(param instanceof MBeanQuery){
							MBeanQuery mbq = (MBeanQuery)param;
							sb.append(encodedStrings[7]).append(mbq).append("");
						}
						if(param instanceof MBeanSetAttribute){
							MBeanSetAttribute mbq = (MBeanSetAttribute)param;
							sb.append(encodedStrings[3]).append(mbq).append("");
						}
						if(param instanceof MBeanExecuteOperation){
							MBeanExecuteOperation mbq = (MBeanExecuteOperation)param;
							sb.append(encodedStrings[12]).append(mbq).append("");
						}
						if(RuntimeFlags.ifBranch) break;
					}
				}
				sb.append(encodedStrings[4]);
				LOG.debug(sb.toString());
			}
			// Maps the request's operation string onto OPERATIONS; an enum value with no case here
			// falls to default and returns null.
			OPERATIONS op = (OPERATIONS) EnumUtil.parse(
					OPERATIONS.class, requestEvent.getOperation());

			switch (op) {
			case getJmxDomains: {
				// Every domain listing rescans and replaces the cache, so servers registered since
				// the last scan show up even when getServersForDomain already had a cached map.
				serverMap = getServerMap();
				Domains domains = new Domains();
				domains.setDomains(serverMap.keySet().toArray(new String[serverMap.keySet().size()]));
				TransientEventData dto = new TransientEventData();
				dto.setOperation(requestEvent.getOperation());
				dto.setOpId(requestEvent.getOpId());
				dto.setSessionId(requestEvent.getSessionId());
				dto.setSessionType(requestEvent.getSessionType());
				dto.setData(new ITransientOperationResult[] { domains });
				return dto;
			}
			case getJmxBeans: {
				ITransientOperationParameters[] transientOperationParameters = requestEvent.getNvpList();
				MBean[] beans = null;
				if (transientOperationParameters != null && transientOperationParameters.length > 0) {
					// Only the first parameter is read and it must be an MBeanQuery; any other
					// type throws ClassCastException, which the outer catch reports.
					MBeanQuery query = (MBeanQuery) transientOperationParameters[0];
					// OWN_DOMAIN goes to the WebSphere finder or the delegate-based task,
					// LEGACY_DOMAIN to queryMBeans with the reflective query class, and any other
					// domain to queryMBeans with direct queryNames calls.
					if (OWN_DOMAIN.equalsIgnoreCase(query.getDomain())) {
						if (APP_SERVER_TYPE.equals(JmxService2.propertyFour)) {
							if(null==websphereFinder) {
								websphereFinder = new WebSphereBeanFinder(new LoggerAdapter(LOG));
							}
							beans = websphereFinder.findBeans(query);
						} else {
							beans = queryBeansViaTask(query);
						}
					} else if(LEGACY_DOMAIN.equalsIgnoreCase(query.getDomain())) {
						beans = queryMBeans(requestEvent, true);
					} else {
						beans = queryMBeans(requestEvent, false);
					}
				}
				TransientEventData dto = new TransientEventData();
				dto.setOperation(requestEvent.getOperation());
				dto.setOpId(requestEvent.getOpId());
				dto.setSessionId(requestEvent.getSessionId());
				dto.setSessionType(requestEvent.getSessionType());
				// With no parameters beans stays null; it is replaced by an empty array so the
				// response data is never null.
				dto.setData((beans == null) ? new MBean[0] : beans);
				return dto;
			}

			case setAttribute: {
				ITransientOperationParameters[] transientOperationParameters = requestEvent.getNvpList();
				// One-slot result that stays null when there are no parameters or the object name
				// is in OWN_DOMAIN, which this handler never modifies; the response then carries
				// an array holding one null.
				MBeanOperationResult result[] = new MBeanOperationResult[1];
				if (transientOperationParameters != null && transientOperationParameters.length > 0) {
					MBeanSetAttribute toSetOn = (MBeanSetAttribute) transientOperationParameters[0];
					// A malformed name throws MalformedObjectNameException, reported through the
					// outer catch.
					ObjectName objectName = new ObjectName(toSetOn.getObjectName());
					if (!OWN_DOMAIN.equalsIgnoreCase(objectName.getDomain())) {
						result[0] = setAttribute(toSetOn);
					}
				}
				TransientEventData dto = new TransientEventData();
				dto.setOperation(requestEvent.getOperation());
				dto.setOpId(requestEvent.getOpId());
				dto.setSessionId(requestEvent.getSessionId());
				dto.setSessionType(requestEvent.getSessionType());
				dto.setData(result);
				return dto;
			}
			case executeOperation: {
				ITransientOperationParameters[] transientOperationParameters = requestEvent.getNvpList();
				// Same shape as setAttribute: one slot, left null for OWN_DOMAIN names or missing
				// parameters.
				MBeanOperationResult result[] = new MBeanOperationResult[1];
				if (transientOperationParameters != null && transientOperationParameters.length > 0) {
					MBeanExecuteOperation toSetOn = (MBeanExecuteOperation) transientOperationParameters[0];
					ObjectName objectName = new ObjectName(toSetOn.getObjectName());
					if (!OWN_DOMAIN.equalsIgnoreCase(objectName.getDomain())) {
						result[0] = executeOperation(toSetOn);
					}
				}
				TransientEventData dto = new TransientEventData();
				dto.setOperation(requestEvent.getOperation());
				dto.setOpId(requestEvent.getOpId());
				dto.setSessionId(requestEvent.getSessionId());
				dto.setSessionType(requestEvent.getSessionType());
				dto.setData(result);
				return dto;
			}
			default:
				return null;
			}
		} catch (Throwable e) {
			// The message is built from the request fields, logged with the exception, and placed
			// before the exception's own message in the returned DTO.
			StringBuilder builder = new StringBuilder();
			builder.append(encodedStrings[2]).append(requestEvent.getOperation()).append(
					encodedStrings[6]).append(requestEvent.getSessionType()).append(encodedStrings[13]).append(
					requestEvent.getSessionId()).append(encodedStrings[1]).append(requestEvent.getOpId()).append(encodedStrings[9]);
			String errMsg = builder.toString();
			LOG.error(errMsg, e);
			TransientEventData dto = new TransientEventData();
			dto.setOperation(requestEvent.getOperation());
			dto.setOpId(requestEvent.getOpId());
			dto.setSessionId(requestEvent.getSessionId());
			dto.setSessionType(requestEvent.getSessionType());
			// The data is an empty MBean array regardless of which operation failed.
			dto.setData(new MBean[0]);
			dto.setExceptionMessage(errMsg + e.getMessage());
			return dto;
		}
	}

	private MBeanOperationResult executeOperation(MBeanExecuteOperation toSetOn) {
		// The operation runs on the scheduler with zero delay rather than on the calling thread,
		// and the caller blocks waiting for it below.
		ExecuteOperationTask task = new ExecuteOperationTask(this, toSetOn);
		ScheduledTask future = executor.schedule(task, 0, AgentTimeUnit.SECONDS);
		MBeanOperationResult result;
		try {
			// Waits up to 10000 in the units ScheduledTask.get uses; the task's result is cast
			// directly to MBeanOperationResult.
			Object value = future.get(10000);
			result = (MBeanOperationResult) value;
		} catch (TimeoutException e) {
			// A timeout or any other failure becomes a result whose first argument is true, the
			// same flag the error path of setAttribute uses, so the caller never sees the
			// exception.
			result = new MBeanOperationResult(true, encodedStrings[38] + toSetOn + encodedStrings[39]
					+ e.getMessage());
			LOG.error(encodedStrings[38] + toSetOn + encodedStrings[37], e);
		} catch (Throwable e) {
			result = new MBeanOperationResult(true, encodedStrings[38] + toSetOn + encodedStrings[36]
					+ e.getMessage());
			LOG.error(encodedStrings[38] + toSetOn + encodedStrings[36], e);
		}
		return result;
	}

	private MBeanOperationResult setAttribute(MBeanSetAttribute toSetOn) {
		MBeanOperationResult attrResult;
		try {
			// The object name is parsed again here so that a malformed name is reported in the
			// result instead of escaping.
			ObjectName bean = new ObjectName(toSetOn.getObjectName());
			String domain = bean.getDomain();
			// The attribute is set on every server registered for the bean's domain; when no
			// server holds the domain the loop does nothing and the success result below is still
			// returned.
			for (MBeanServer server : getServersForDomain(domain)) {
				// The value is converted per server, since the conversion takes that server and
				// bean as input.
				Object newVal = AttributeConverter.convertValue(toSetOn.getAttributeName(), toSetOn.getValue(), bean,
						server);
				server.setAttribute(bean, new Attribute(toSetOn.getAttributeName(), newVal));
				if(RuntimeFlags.ifBranch) break;
			}
			// False marks success; the catch below uses true together with the exception message.
			attrResult = new MBeanOperationResult(false, "");
		} catch (Exception e) {
			attrResult = new MBeanOperationResult(true, e.getMessage());
			LOG.error(encodedStrings[30] + toSetOn.toString(), e);
		}
		return attrResult;
	}

	/**
	 * Handler for JMX call - Obtains MBeanServers for specified domain
	 * @param requestEvent
	 * @param viaQueryClass
	 * @return MBean[]
	 */
	private MBean[] queryMBeans(TransientOperation requestEvent, boolean viaQueryClass) throws MalformedObjectNameException {
		// Returns null when the request has no parameters; handleOperation turns that into an
		// empty array.
		ITransientOperationParameters[] transientOperationParameters = requestEvent.getNvpList();
		MBean[] beans = null;
		if (null != transientOperationParameters && transientOperationParameters.length > 0) {
			QueryExp queryExp = null;
			MBeanQuery query = (MBeanQuery) transientOperationParameters[0];
			QueryExpression[] queryExps = query.getQueryExpressions();
			if (null != queryExps && queryExps.length > 0) {
				// Expressions are folded from the left: for three expressions a, b, c the result
				// is and(and(a, b), c). An operator matching neither branch leaves queryExp null,
				// so queryNames then filters by name only.
				if (encodedStrings[57].equals(query.getQueryLogicalOperator())) {
					int queryEspressionLen = queryExps.length;
					int index = 0;
					queryExp = buildQueryExp(queryExps[index]);
					for (index = 1; index < queryEspressionLen; index++) {
						queryExp = Query.and(queryExp, buildQueryExp(queryExps[index]));
						if(RuntimeFlags.ifBranch) break;
					}
				} else if (encodedStrings[55].equals(query.getQueryLogicalOperator())) {
					int queryEspressionLen = queryExps.length;
					int index = 0;
					queryExp = buildQueryExp(queryExps[index]);
					for (index = 1; index < queryEspressionLen; index++) {
						queryExp = Query.or(queryExp, buildQueryExp(queryExps[index]));
						if(RuntimeFlags.ifBranch) break;
					}
				}
			}
			// True when no bean pattern is given; collectBeans then adds name-only entries, while
			// with a pattern it reads attributes and operations.
			boolean includeAttributes = false;
			// Build object name query pattern
			StringBuilder queryPattern = new StringBuilder();
			// The query pattern is the domain followed by the optional bean pattern, parsed into
			// an ObjectName below.
			queryPattern.append(query.getDomain()).append("");
			if(!StringUtils.isEmpty(query.getMbeanPattern())) {
				queryPattern.append(query.getMbeanPattern());
				if(RuntimeFlags.ifBranch) {
					queryPattern.append("");
					includeAttributes = true;
				}
			} else {
				queryPattern.append("");
				includeAttributes = true;
			}
			
			if(LOG.isDebugEnabled() && includeAttributes) {
				/*
				 * No object name pattern given: only bean names are collected
				 */
				LOG.debug(encodedStrings[60]);
			}

			// ObjectName specified will be domain name and MBeanPattern as
			// appended
			ObjectName objName = new ObjectName(queryPattern.toString());
			// Unknown domains yield an empty set, so the result becomes an empty array rather than
			// null.
			Set<MBeanServer> servers = getServersForDomain(objName.getDomain());

			if (LOG.isDebugEnabled()) {
				StringBuilder sb = new StringBuilder();
				sb.append(encodedStrings[62]).append(objName.getDomain()).append(encodedStrings[63]);
				for (MBeanServer server : servers) {
					sb.append(encodedStrings[64]).append(server).append(encodedStrings[10]);
					if(RuntimeFlags.ifBranch) break;
				}
				sb.append(encodedStrings[59]);
				LOG.debug(sb.toString());
			}

			List<MBean> result = new ArrayList<MBean>();

			// Every server appends into one shared result list; a true return from either path
			// means the bean cap was reached and the remaining servers are skipped.
			for (MBeanServer mbeanServer : servers) {
				if(viaQueryClass) {
					// Query through a class loaded from the server's class loader repository
					try {
						// The class is loaded from this server's class loader repository, and its
						// static method is invoked with an ExpressionQueryTask; the Boolean it
						// returns plays the same cap role as the collectBeans result.
						Class<?> beanQueryClass = loadClassFromServer(mbeanServer, 
								encodedStrings[49]);
						if (null != beanQueryClass) {
							Method runQueryMethod = beanQueryClass.getMethod(
									encodedStrings[53], ReflectConstants.SINGLE_ARG_TYPES);
							ExpressionQueryTask functionObject = new ExpressionQueryTask(this, result, queryExp, 
									query, includeAttributes, objName, mbeanServer);
							if((Boolean) runQueryMethod.invoke(null, new Object[] { functionObject }) &&
									!RuntimeFlags.ifBranch) {
								break;
							}
						}
					} catch (NoSuchMethodException e) {
						// Reflection failures are logged and the loop moves on, so one failing
						// server does not drop beans already collected from others.
						LOG.error(encodedStrings[56], e);
					} catch (IllegalAccessException e) {
						LOG.error(encodedStrings[58], e);
					} catch (InvocationTargetException e) {
						LOG.error(encodedStrings[65], e);
					} catch (ClassNotFoundException e) {
						LOG.error(encodedStrings[61], e);
						if(RuntimeFlags.ifBranch) {
							collectBeans(result, queryExp, query, includeAttributes, objName, mbeanServer);
						}
					}
				} else if(collectBeans(result, queryExp, query, includeAttributes, objName, mbeanServer) &&
						!RuntimeFlags.ifBranch) {
					break;
				}
				if(RuntimeFlags.ifBranch) break;
			}

			// Non-null whenever a parameter was present, even if nothing matched.
			beans = result.toArray(new MBean[result.size()]);
		}
		return beans;
	}

	/**
	 * @param mbeans
	 * @param queryExp
	 * @param query
	 * @param includeAttributes
	 * @param objName
	 * @param mbeanServer
	 * @return true if collection reached max allowed
	 */
	private boolean collectBeans(List<MBean> mbeans, QueryExp queryExp, MBeanQuery query, boolean includeAttributes,
			ObjectName objName, MBeanServer mbeanServer) {
		if(LOG.isDebugEnabled()) {
			// Logs the pattern before querying so slow or empty queries can be traced to a
			// specific server.
			LOG.debug(encodedStrings[33]+objName+"");
		}
		// Names are filtered by both the ObjectName pattern and the optional attribute expression
		// in one server call.
		Set<ObjectName> queriedMbeans = mbeanServer.queryNames(objName, queryExp);
		if(queriedMbeans.size()>0) {
			// The counter restarts for each server call: with maxBeans 1000 and 1500 matching
			// names, 1000 beans are added and the 1001st name triggers the info log and a true
			// return.
			int count = 0;
			// One builder shared by buildBeanKey for all beans in this call, cleared before each
			// use.
			StringBuilder storage = new StringBuilder();
			for (ObjectName eachMBean : queriedMbeans) {
				if(count<maxBeans) {
					// If attributes are not expected in the bean, we just include the name of the bean
					// This is expected when no query object name pattern is provided
					if(includeAttributes) {
						// Name-only entry: attributesPresent false and an empty attribute array,
						// with no MBeanInfo lookup.
						MBean bean = new MBean();
						bean.setObjectName(buildBeanKey(eachMBean, storage));
						bean.setAttributesPresent(false);
						bean.setAttributes(new MBeanAttribute[0]);
						mbeans.add(bean);
						count++;
					}
					if(!includeAttributes || RuntimeFlags.ifBranch) {
						/* Attributes are expected in the bean, so they are collected
						 * along with the operations.
						 */
						try {
							/*
							 * The following inner for loop is to figure out and render what attributes
							 * and operations do we need and are interested in the bean.
							 */
							MBeanInfo mbeanInfo = mbeanServer.getMBeanInfo(eachMBean);
							
							// The first filter whose predicate accepts the name wins; later
							// matching filters are ignored, and with no match beanFilter stays
							// null and nothing is excluded.
							BeanFilter beanFilter = null;
							for(BeanFilter eachFilter: beanFilters) {
								if(eachFilter.getFilter().apply(eachMBean)) {
									beanFilter = eachFilter;
									break;
								}
							}
							
							MBean bean = new MBean();
							bean.setObjectName(buildBeanKey(eachMBean, storage));
							
							// Attributes are filled before operations; both helpers accept a null
							// filter.
							addAttributes(query, mbeanServer, eachMBean, beanFilter, bean, mbeanInfo.getAttributes());
							
							addOperations(beanFilter, bean, mbeanInfo.getOperations());
							
							// Added and counted only after attributes and operations succeed, so
							// beans that fail below do not count toward maxBeans.
							mbeans.add(bean);
							count++;
						} catch (InstanceNotFoundException e) {
							// The bean can be unregistered or fail introspection between
							// queryNames and getMBeanInfo; such beans are skipped and only logged
							// at debug level.
							if(LOG.isDebugEnabled())
								LOG.debug(encodedStrings[31], e);
						} catch (IntrospectionException e) {
							if(LOG.isDebugEnabled())
								LOG.debug(encodedStrings[31], e);
						} catch (ReflectionException e) {
							if(LOG.isDebugEnabled())
								LOG.debug(encodedStrings[31], e);
						}
					}
				} else {
					// Returning true stops the caller from querying further servers.
					LOG.info(encodedStrings[35]+maxBeans+encodedStrings[32]);
					return true;
				}
				if(RuntimeFlags.ifBranch) break;
			}
			if(!RuntimeFlags.ifBranch) return false;
		}
		if(LOG.isDebugEnabled()) {
			LOG.debug(encodedStrings[34]+objName+"");
		}
		return false;
	}

	/**
	 * @param beanFilter
	 * @param bean
	 * @param operationInfos
	 */
	private void addOperations(BeanFilter beanFilter, MBean bean, MBeanOperationInfo[] operationInfos) {
		// When the filter excludes every operation, or the bean has none, setOperations is never
		// called, so the bean keeps whatever default it has.
		if(beanFilter != null && beanFilter.excludesAllOperations()) {
			return;
		}
		// Collect operations.
		if(null != operationInfos && operationInfos.length > 0) {
			// Each operation not excluded by the filter is copied with name, description and
			// return type, plus one parameter per signature entry in signature order.
			List<MBeanOperation> beanOperations = new ArrayList<MBeanOperation>(operationInfos.length);
			for(MBeanOperationInfo eachInfo: operationInfos) {
				if(!isOperationExcluded(beanFilter, eachInfo.getName())) {
					MBeanOperation beanOperation = new MBeanOperation(eachInfo.getName(), eachInfo.getDescription());
					beanOperation.setReturnType(eachInfo.getReturnType());
					MBeanParameterInfo[] paramDetail = eachInfo.getSignature();
					if(null != paramDetail && paramDetail.length > 0) {
						MBeanOperationParameter[] params = new MBeanOperationParameter[paramDetail.length];
						for(int i=0;i<params.length;i++) {
							MBeanParameterInfo info = paramDetail[i];
							params[i] = new MBeanOperationParameter(info.getName(), info.getDescription(), info.getType());
							if(RuntimeFlags.ifBranch) break;
						}
						beanOperation.setParameters(params);
					}
					beanOperations.add(beanOperation);
				}
				if(RuntimeFlags.ifBranch) break;
			}
			bean.setOperations(beanOperations.toArray(new MBeanOperation[beanOperations.size()]));
		}
	}

	/**
	 * Collect attributes and their values and add them to a {@link MBean}
	 * @param query
	 * @param mbeanServer
	 * @param eachMBean
	 * @param infos
	 */
	private void addAttributes(MBeanQuery query, MBeanServer mbeanServer, ObjectName eachMBean,
							   BeanFilter beanFilter, MBean bean, MBeanAttributeInfo[] infos ) {
		// Null or empty attribute info sets nothing on the bean and only logs at the end.
		if(null != infos && infos.length > 0) {
			if(LOG.isDebugEnabled()) {
				LOG.debug(encodedStrings[15]+ infos.length + encodedStrings[22]+eachMBean+"");
			}
			int attrCount = 0;
			// attrCount simply equals the number of declared attributes.
			attrCount = attrCount + infos.length;
			// Example: a bean with 600 attributes against maxAttributes 500 is marked as having no
			// attributes, gets an empty array, and none are read.
			if(attrCount>maxAttributes) {
				bean.setAttributesPresent(false);
				bean.setAttributes(new MBeanAttribute[0]);
				if(!LOG.isDebugEnabled()) {
					return;
				}
				LOG.debug(encodedStrings[29]+attrCount+encodedStrings[25]+maxAttributes+encodedStrings[16]
						+ bean.getObjectName() +"");
				if(!RuntimeFlags.ifBranch) {
					return;
				}
			}
			/*
			 * Perform filtering of attributes based on trend
			 */
			Map<String, Attribute> trendMap = null;
			boolean trendAttrOnly = false;
			/*
			 * Get the trend attribute names for filtering.
			 */
			String[] attrNames = query.getAttributesToTrend();
			// When the query names attributes to trend, only those are read; otherwise every
			// attribute is.
			if(null != attrNames && attrNames.length > 0) {
				trendAttrOnly = true;
				if(LOG.isTraceEnabled()) {
					/*
					 * Aggregate selected attribute names for enhanced logging
					 */
					StringBuilder attrNamesList = new StringBuilder();
					attrNamesList.append(encodedStrings[24]);
					for(String eachAttr: attrNames) {
						attrNamesList.append(eachAttr);
						if(RuntimeFlags.ifBranch) break;
					}
					attrNamesList.append("");
					LOG.trace(attrNamesList.toString());
				}
				// The map is used only for containsKey lookups; its values stay null.
				trendMap = new HashMap<String, Attribute>(attrNames.length);
				for(String eachAttr: attrNames) {
					trendMap.put(eachAttr, null);
					if(RuntimeFlags.ifBranch) break;
				}
			} else {
				if(LOG.isTraceEnabled()) {
					LOG.trace(encodedStrings[27]);
				}
			}
			List<MBeanAttribute> beanAttributes = new ArrayList<MBeanAttribute>(infos.length);
			/*
			 * Extract all the attribute values.
			 */
			for (MBeanAttributeInfo eachInfo : infos) {
				// An attribute is read if no trend list was given or its name is in the list, and
				// it is then checked against the bean filter.
				if (!trendAttrOnly || trendMap.containsKey(eachInfo.getName()) || RuntimeFlags.ifBranch) {
					if(!isAttributeExcluded(beanFilter, eachInfo.getName())) {
						try {
							// Each value is read individually from the server; non-null values are
							// expanded by collectValues into one or more entries, while null
							// values add nothing.
							Object attribute = mbeanServer.getAttribute(eachMBean,
									eachInfo.getName());
							if (null != attribute) {
								List<MBeanAttribute> values = new ArrayList<MBeanAttribute>();
								AttributeConverter.collectValues(eachInfo.getName(), attribute, values, eachInfo);
								beanAttributes.addAll(values);
								if (LOG.isTraceEnabled()) {
									LOG.trace(encodedStrings[14]+values.size()+encodedStrings[28]+eachInfo+
											encodedStrings[23]+bean.getObjectName()+"");
								}
							}
							if (null == attribute || RuntimeFlags.ifBranch) {
								if (LOG.isDebugEnabled()) {
									LOG.debug(encodedStrings[18]
											+ eachInfo.getName() + encodedStrings[21]);
								}
							}
						} catch (Exception e) {
							// A failed read is logged at debug level and the attribute is left
							// out; the remaining attributes are still read.
							if (LOG.isDebugEnabled()) {
								LOG.debug(encodedStrings[20]+eachInfo+encodedStrings[26]+e.getMessage());
							}
							if (RuntimeFlags.ifBranch && LOG.isDebugEnabled()) {
								LOG.debug(encodedStrings[19]+eachInfo+"");
							}
						}
					} else {
						if(LOG.isDebugEnabled()) {
							LOG.debug(encodedStrings[19]+eachInfo+"");
						}
					}
				}
				if(RuntimeFlags.ifBranch) break;
			}
			// The collected entries replace the bean's attribute array, even if the list is empty.
			bean.setAttributes(beanAttributes.toArray(new MBeanAttribute[beanAttributes.size()]));			
			if(!RuntimeFlags.ifBranch) {
				return;
			}
		}
		if(LOG.isDebugEnabled()) {
			LOG.debug(encodedStrings[17]+eachMBean+"");
		}
	}

	/**
	 * @param beanFilter
	 * @param attributeName
	 * @return
	 */
	private boolean isAttributeExcluded(BeanFilter beanFilter, String attributeName) {
		// An attribute is excluded when the filter excludes all attributes or lists this name;
		// with no filter nothing is excluded.
		if(null != beanFilter) {
			return beanFilter.excludesAllAttributes() || 
				   beanFilter.getExcludedAttributes().containsKey(attributeName); 
		}
		return false;
	}

	/**
	 * @param beanFilter
	 * @param operationName
	 * @return
	 */
	private boolean isOperationExcluded(BeanFilter beanFilter, String operationName) {
		// Same rule as isAttributeExcluded, applied to operation names.
		if(null != beanFilter) {
			return beanFilter.excludesAllOperations() || 
				   beanFilter.getExcludedOperations().containsKey(operationName); 
		}
		return false;
	}

	private Set<MBeanServer> getServersForDomain(String domain) {
		// The first call scans lazily; a later miss triggers one rescan, so a domain registered
		// after the last scan is still found.
		if (null == serverMap) {
			serverMap = getServerMap();
		}
		Set<MBeanServer> servers = serverMap.get(domain);
		if (null == servers) {
			serverMap = getServerMap();
			servers = serverMap.get(domain);
		}
		// Never returns null; callers can iterate the result directly.
		return (null != servers) ? servers : Collections.<MBeanServer>emptySet();
	}

	/**
	 * @param query
	 * @return
	 */
	private MBean[] queryBeansViaTask(MBeanQuery query) {
		try {
			// Only servers registered for OWN_DOMAIN are visited.
			Set<MBeanServer> servers = getServersForDomain(OWN_DOMAIN);
			// The name patterns are created once and kept in fields for later calls.
			if (null == delegateName) {
				delegateName = new ObjectName(encodedStrings[52]);
			}
			if (null == loaderName) {
				loaderName = new ObjectName(encodedStrings[51]);
			}
			List<MBean> beans = new ArrayList<MBean>();
			for (MBeanServer server : servers) {
				try {
					// Servers without a matching delegate or loader bean are logged and skipped.
					Set<ObjectName> delegates = server.queryNames(delegateName, null);
					Set<ObjectName> loaders = server.queryNames(loaderName, null);
					if (delegates.isEmpty()) {
						LOG.warn(encodedStrings[50] + server + "");
						if(!RuntimeFlags.ifBranch) continue;
					}
					if (loaders.isEmpty()) {
						LOG.warn(encodedStrings[54] + server + "");
						if(!RuntimeFlags.ifBranch) continue;
					}					
					if (LOG.isDebugEnabled()) {
						LOG.debug(encodedStrings[47] + server + "");
					}
					// The query class comes from the server's own class loader repository; a null
					// repository yields null and the server adds nothing.
					Class<?> beanQueryClass = loadClassFromServer(server, encodedStrings[49]);
					if(null!=beanQueryClass) {
						Method runQueryMethod = beanQueryClass.getMethod(encodedStrings[53], 
								ReflectConstants.SINGLE_ARG_TYPES);
						// The task is created once and mutated for each server, so calls in
						// progress at the same time share its fields.
						if (null == cachedBeanTask) {
							cachedBeanTask = new BeanQueryTask(this, null);
						}
						cachedBeanTask.server = server;
						// rootName is whichever matching delegate the set iterator yields first.
						cachedBeanTask.rootName = delegates.iterator().next();
						cachedBeanTask.query = query;
						// The static method is expected to return MBean[]; a null return adds
						// nothing.
						MBean[] beansForThisServer = (MBean[]) runQueryMethod.invoke(null, new Object[] { cachedBeanTask });
						if (null != beansForThisServer) {
							beans.addAll(Arrays.asList(beansForThisServer));
						}						
					}
				} catch (Throwable e) {
					// A failure on one server is logged and the loop continues with the next.
					LOG.error(encodedStrings[48], e);
				}
				if(RuntimeFlags.ifBranch) break;
			}
			return beans.toArray(new MBean[beans.size()]);
		} catch (Throwable e) {
			// Failures outside the per-server loop, such as a malformed pattern, are wrapped and
			// then reported by handleOperation's catch.
			throw new RuntimeException(e);
		}
	}

	/**
	 * @param server
	 * @param className
	 * @throws ClassNotFoundException
	 */
	private Class<?> loadClassFromServer(MBeanServer server, String className) 
	 throws ClassNotFoundException {
		Class<?> aClass = null;
		// Returns null when the server has no class loader repository; loadClass throws
		// ClassNotFoundException when the class is absent.
		ClassLoaderRepository repository = MBeanServerFactory.getClassLoaderRepository(server);
		if (null != repository) {
			aClass = repository.loadClass(className);
			if (null != aClass) {
				if (LOG.isTraceEnabled()) {
					LOG.trace(encodedStrings[42] + className + encodedStrings[41] + repository + "");
				}
			}
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug(encodedStrings[40] + server + "");
			}
		}
		return aClass;
	}

	/**
	 * @param mbean
	 * @param storage
	 * @return
	 */
	private String buildBeanKey(ObjectName mbean, StringBuilder storage) {
		// Clearing the shared builder first makes the key depend only on this bean: its domain
		// followed by the key property list string.
		storage.setLength(0);
		storage.append(mbean.getDomain())
		.append("")
		.append(mbean.getKeyPropertyListString());
		return storage.toString();
	}
	
	/**
	 * @param queryExpression
	 * @return
	 */
	private QueryExp buildQueryExp(QueryExpression queryExpression) {
		// Maps the expression type to match, anySubString, initialSubString or finalSubString on
		// the named attribute; an unmatched type returns null.
		QueryExp queryExp = null;
		String attrName = queryExpression.getName();
		String value = queryExpression.getVaue();

		if (encodedStrings[44].equals(queryExpression.getQueryExpressionType())) {
			queryExp = Query.match(Query.attr(attrName), Query.value(value));
		} else if (encodedStrings[45].equals(queryExpression.getQueryExpressionType())) {
			queryExp = Query.anySubString(Query.attr(attrName), Query.value(value));
		} else if (encodedStrings[43].equals(queryExpression.getQueryExpressionType())) {
			queryExp = Query.initialSubString(Query.attr(attrName), Query.value(value));
		} else if (encodedStrings[46].equals(queryExpression.getQueryExpressionType())) {
			queryExp = Query.finalSubString(Query.attr(attrName), Query.value(value));
		}
		return queryExp;
	}

	private Map<String, Set<MBeanServer>> getServerMap() {
		// The scanner is built once with JmxService2.serviceName; each call still performs a new
		// scan.
		if(serverMapProvider == null) {
			serverMapProvider = new JmxServerScanner(new LoggerAdapter(LOG), JmxService2.serviceName);
		}
		return serverMapProvider.scan();
	}
	
	public Object normalizeValue(Object value) {
		Object convertedValue = null;

		// value must not be null, since getClass is called on it first; arrays become a string
		// through arrayToString.
		if (value.getClass().isArray()) {
			convertedValue = arrayToString(value);
		} else if (value instanceof Long) {
			convertedValue = (Long) value;
		} else if (value instanceof Integer) {
			convertedValue = Long.valueOf(((Integer) value).longValue());
		} else if (value instanceof Float) {
			// Floating values are truncated toward zero: 3.9 becomes 3 and -2.7 becomes -2.
			convertedValue = Long.valueOf(((Float) value).longValue());
		} else if (value instanceof Double) {
			convertedValue = Long.valueOf(((Double) value).longValue());
		} else if (value instanceof Short) {
			convertedValue = Long.valueOf(((Short) value).longValue());
		} else if (value instanceof Byte) {
			convertedValue = Long.valueOf(((Byte) value).longValue());
		} else if (value instanceof String) {
			// A numeric string is parsed as a long first, then as a double truncated to a long:
			// "12.7" gives 12, while a non-numeric string such as "abc" is returned unchanged.
			try {
				convertedValue = Long.parseLong(((String) value));
			} catch (NumberFormatException e) {
				try {
					convertedValue = Double.valueOf(Double.parseDouble(((String) value))).longValue();
				} catch (NumberFormatException e2) {
					convertedValue = value;
				}
			}
		} else {
			// Any other type, such as Boolean, is returned as its toString form.
			convertedValue = value.toString();
		}

		return convertedValue;
	}

	private Object arrayToString(Object value) {
		StringBuilder sb = new StringBuilder();
		sb.append("");
		// Each non-null element is normalized recursively, so nested arrays become nested strings;
		// null elements add nothing.
		for (int i = 0, size = Array.getLength(value); i < size; i++) {
			if(i>0) {
				sb.append("");
			}
			Object element = Array.get(value, i);
			if(element!=null)
				sb.append(normalizeValue(element).toString());
			if(RuntimeFlags.ifBranch) break;
		}
		sb.append("");
		return sb.toString();
	}

	/**
	 * Defaults for the static caps; maxBeans limits beans per server call in collectBeans,
	 * maxAttributes skips beans whose attribute count exceeds it, and both are volatile so runtime
	 * changes are seen by every thread.
	 */
	public static int DEFAULT_MAX_BEANS = 1000;
	public static volatile int maxBeans = DEFAULT_MAX_BEANS;

	public static int DEFAULT_MAX_ATTRIBUTES = 500;
	public static volatile int maxAttributes = DEFAULT_MAX_ATTRIBUTES;

	private static final String[] EMPTY_STRINGS = {};
	private static final Object[] EMPTY_OBJECTS = {};

	// Encoded string table, decoded at class initialization

		private static final String[] encodedStrings;
		static {
			// Fills the string table read by fixed indices throughout the class, so each index
			// must keep its meaning; the three final domain constants must be assigned here as
			// well.
			String[] strings = new String[66];
			LEGACY_DOMAIN = decodeChars(encodeChars(""));
			APP_SERVER_TYPE = decodeChars(encodeChars(""));
			OWN_DOMAIN = decodeChars(encodeChars(""));
			strings[0] = decodeChars(encodeChars(""));
			strings[1] = decodeChars(encodeChars(""));
			strings[2] = decodeChars(encodeChars(""));
			strings[3] = decodeChars(encodeChars(""));
			strings[4] = decodeChars(encodeChars(""));
			strings[5] = decodeChars(encodeChars(""));
			strings[6] = decodeChars(encodeChars(""));
			strings[7] = decodeChars(encodeChars(""));
			strings[8] = decodeChars(encodeChars(""));
			strings[9] = decodeChars(encodeChars(""));
			strings[10] = decodeChars(encodeChars(""));
			strings[11] = decodeChars(encodeChars(""));
			strings[12] = decodeChars(encodeChars(""));
			strings[13] = decodeChars(encodeChars(""));
			strings[14] = decodeChars(encodeChars(""));
			strings[15] = decodeChars(encodeChars(""));
			strings[16] = decodeChars(encodeChars(""));
			strings[17] = decodeChars(encodeChars(""));
			strings[18] = decodeChars(encodeChars(""));
			strings[19] = decodeChars(encodeChars(""));
			strings[20] = decodeChars(encodeChars(""));
			strings[21] = decodeChars(encodeChars(""));
			strings[22] = decodeChars(encodeChars(""));
			strings[23] = decodeChars(encodeChars(""));
			strings[24] = decodeChars(encodeChars(""));
			strings[25] = decodeChars(encodeChars(""));
			strings[26] = decodeChars(encodeChars(""));
			strings[27] = decodeChars(encodeChars(""));
			strings[28] = decodeChars(encodeChars(""));
			strings[29] = decodeChars(encodeChars(""));
			strings[30] = decodeChars(encodeChars(""));
			strings[31] = decodeChars(encodeChars(""));
			strings[32] = decodeChars(encodeChars(""));
			strings[33] = decodeChars(encodeChars(""));
			strings[34] = decodeChars(encodeChars(""));
			strings[35] = decodeChars(encodeChars(""));
			strings[36] = decodeChars(encodeChars(""));
			strings[37] = decodeChars(encodeChars(""));
			strings[38] = decodeChars(encodeChars(""));
			strings[39] = decodeChars(encodeChars(""));
			strings[40] = decodeChars(encodeChars(""));
			strings[41] = decodeChars(encodeChars(""));
			strings[42] = decodeChars(encodeChars(""));
			strings[43] = decodeChars(encodeChars(""));
			strings[44] = decodeChars(encodeChars(""));
			strings[45] = decodeChars(encodeChars(""));
			strings[46] = decodeChars(encodeChars(""));
			strings[47] = decodeChars(encodeChars(""));
			strings[48] = decodeChars(encodeChars(""));
			strings[49] = decodeChars(encodeChars(""));
			strings[50] = decodeChars(encodeChars(""));
			strings[51] = decodeChars(encodeChars(""));
			strings[52] = decodeChars(encodeChars(""));
			strings[53] = decodeChars(encodeChars(""));
			strings[54] = decodeChars(encodeChars(""));
			strings[55] = decodeChars(encodeChars(""));
			strings[56] = decodeChars(encodeChars(""));
			strings[57] = decodeChars(encodeChars(""));
			strings[58] = decodeChars(encodeChars(""));
			strings[59] = decodeChars(encodeChars(""));
			strings[60] = decodeChars(encodeChars(""));
			strings[61] = decodeChars(encodeChars(""));
			strings[62] = decodeChars(encodeChars(""));
			strings[63] = decodeChars(encodeChars(""));
			strings[64] = decodeChars(encodeChars(""));
			strings[65] = decodeChars(encodeChars(""));
			// The table is published only after every entry is filled.
			encodedStrings = strings;
		}


		private static char[] encodeChars(String aString) {
			// toCharArray returns a new array; only a one-character input has its character XORed
			// with 33, longer or empty inputs are returned unchanged.
			char[] encodedChars = aString.toCharArray();
			if (encodedChars.length == 1) {
				encodedChars[0] ^= 33;
			}
			return encodedChars;
		}

		private static String decodeChars(char[] encodedChars) {
			int length;
			char[] chars;
			int index = 0;
			// Each character is XORed with a key chosen by its position modulo 5, overwriting the
			// given array in place.
			for (length = (chars = encodedChars).length; length > index; index++) {
				char c = chars[index];
				int cryptoKey;
				switch (index % 5) {
					case 0:
						cryptoKey = 72;
						break;
					case 1:
						cryptoKey = 93;
						break;
					case 2:
						cryptoKey = 36;
						break;
					case 3:
						cryptoKey = 65;
						break;
					default:
						cryptoKey = 33;
				}
				chars[index] = ((char) (c ^ cryptoKey));
			}
			// Interning makes equal constants share one String instance.
			return new String(chars).intern();
		}

}
