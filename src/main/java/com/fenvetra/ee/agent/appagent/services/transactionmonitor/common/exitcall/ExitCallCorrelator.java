package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTStringConverter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTStringConverter.ConversionType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MapSerializer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNamingInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionStrings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallFormatter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitStats;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.string.JoinUtils;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.javaspecific.ArrayListFactory;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds correlation headers for outgoing exit calls and reads the
 * correlation headers of incoming calls.
 */
@Deprecated
public class ExitCallCorrelator {

	static {
		// This is the first static initializer, so LOGGER is assigned before the string table and
		// the self service status are set up; every method, including the failure path of
		// determineSelfServiceStatus, logs through it.
		LOGGER = Logger.getLogger(decodeString(toXorChars("")));
	}

	/**
	 * Added to the summed call counts in isOverLimit before comparing with the agent threshold;
	 * with counts summing to 10 the test is 10 + 51 = 61 against the threshold, so a threshold of
	 * 60 already marks the chain as over the limit.
	 */
	public static final int THRESHOLD_OFFSET = 51;

	/**
	 * Holds the header keys, log message parts and format patterns used by index everywhere in
	 * this class; the same index serves the writing and the reading side (for example index 10 is
	 * put with the call key and read back as the entry name in processIncomingHeader), so
	 * inserting, removing or reordering an entry shifts the meaning of every later index on both
	 * sides.
	 */
	private static final String[] encodedStrings = {
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
	};

	static {
		// Starts undetermined so that addNodeIdentity queries the configuration channel the first
		// time it needs the answer; if that query fails the value stays undetermined and the query
		// is repeated on the next call.
		selfServiceStatus = TransactionCorrelator.SelfServiceStatus.UNDETERMINED;
	}

	/**
	 * Asks the configuration channel whether self service is enabled.
	 * 
	 * @return ENABLED or DISABLED; UNDETERMINED if the channel could not be
	 *         queried.
	 */
	private static final TransactionCorrelator.SelfServiceStatus determineSelfServiceStatus() {
		// The default survives if anything in the lookup chain throws, which also covers a null
		// link in the chain producing a NullPointerException, because Throwable is caught.
		TransactionCorrelator.SelfServiceStatus value = TransactionCorrelator.SelfServiceStatus.UNDETERMINED;
		try {
			IConfigurationChannel channel = JavaAgent.getInstance()
					.getServices().getConfigManager().getIConfigChannel();
			value = channel.isSelfService() ? TransactionCorrelator.SelfServiceStatus.ENABLED
					: TransactionCorrelator.SelfServiceStatus.DISABLED;
		} catch (Throwable e) {
			// Table entry 31 is used as a String.format pattern with the exception as its
			// argument, and the exception is passed again so the stack trace is logged too.
			LOGGER.error(String.format(encodedStrings[31], e), e);
		}
		return value;
	}

	/**
	 * Generates a correlation header for the exit call described by the given
	 * node.
	 * 
	 * @param context
	 * @param node
	 * @return correlation header text
	 */
	public static String correlationHeader(TransactionContext context,
			TransactionNode node) {
		// The node's qualified flag decides generateAppIdAndNodeID, and the index comes from the
		// context's sequence through exitPointHeader.
		return exitPointHeader(context, node.getExitPointType(),
				node.getName2(), node.isQualified());
	}

	/**
	 * Generates the correlation header of the given exit call node; empty when
	 * there is no node or the context is not a request context.
	 */
	public static String correlationHeader(
			com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2 context,
			TransactionNode node) {
		// The instanceof test is also false for a null context, so both a null node and a null or
		// non-request context give the empty header instead of an exception.
		if (node == null || !(context instanceof TransactionContext)) {
			return emptyCorrelationHeader();
		}
		return correlationHeader((TransactionContext) context, node);
	}

	/**
	 * Generates a correlation header for an exit point, using the context's
	 * current sequence as index.
	 * 
	 * @param exitPoint
	 * @param id
	 * @return correlation header text
	 */

	public static String exitPointHeader(TransactionContext context,
			TransactionExitPointType exitPoint, String id,
			boolean generateAppIdAndNodeID) {
		// The index is read from the context's sequence counter at the moment of the call and ends
		// up in the call key built by buildCallKey.
		return exitPointHeaderAt(context, exitPoint, id,
				context.getSequence().get(), generateAppIdAndNodeID);
	}

	/**
	 * Generates a correlation header based on a specific exit point type and
	 * name.
	 * 
	 * @param exitPoint
	 * @param exitPointName
	 * @param index
	 * @param generateAppIdAndNodeID
	 * @return correlation header text
	 */
	public static String exitPointHeaderAt(TransactionContext context,
			TransactionExitPointType exitPoint, String exitPointName,
			int index, boolean generateAppIdAndNodeID) {
		// Non-flagged variant; isFlagged is passed as false.
		return exitPointHeaderFlagged(context, exitPoint, exitPointName, index,
				false, generateAppIdAndNodeID);
	}

	/**
	 * Generates a correlation header based on a specific exit point type and
	 * name.
	 * 
	 * @param exitPoint
	 * @param exitPointName
	 * @param index
	 * @param isFlagged
	 * @param generateAppIdAndNodeID
	 * 
	 * @return correlation header text
	 */
	public static String exitPointHeaderFlagged(TransactionContext context,
			TransactionExitPointType exitPoint, String exitPointName,
			int index, boolean isFlagged, boolean generateAppIdAndNodeID) {
		// Uses the plain header format, so no JMS format marker key is written.
		return exitPointHeaderExtended(context, exitPoint, exitPointName, index,
				isFlagged, false, generateAppIdAndNodeID);
	}

	/**
	 * Generates a correlation header based on a specific exit point type,
	 * exitPointName and the type name of the current node.
	 * 
	 * @param exitPoint
	 * @param exitPointName
	 * @param currentNodeType
	 * @param index
	 * @param isFlagged
	 * @param generateAppIdAndNodeID
	 * 
	 * @return correlation header text
	 */
	public static String exitPointHeaderNamed(TransactionContext context,
			TransactionExitPointType exitPoint, String exitPointName,
			String currentNodeType, int index, boolean isFlagged,
			boolean generateAppIdAndNodeID) {
		// cleanCorrelationHeader is passed as false here and becomes the isJmsCorrelationIdFormat
		// argument of buildExitPointHeader.
		return exitPointHeaderNamedExtended(context, exitPoint, exitPointName,
				currentNodeType, index, isFlagged, false,
				generateAppIdAndNodeID);
	}

	/**
	 * Generates a correlation header based on a specific exit point type,
	 * exitPointName and the type name of the current node.
	 * 
	 * @param exitPoint
	 * @param exitPointName
	 * @param currentNodeType
	 * @param index
	 * @param isFlagged
	 * @param cleanCorrelationHeader
	 * @param generateAppIdAndNodeID
	 * 
	 * @return correlation header text
	 */
	public static String exitPointHeaderNamedExtended(
			TransactionContext context, TransactionExitPointType exitPoint,
			String exitPointName, String currentNodeType, int index,
			boolean isFlagged, boolean cleanCorrelationHeader,
			boolean generateAppIdAndNodeID) {
		String result = null;

		try {
			// Arguments line up by position with buildExitPointHeader: exitPointName fills its
			// exitPointType slot, currentNodeType fills its exitPointName slot,
			// cleanCorrelationHeader fills isJmsCorrelationIdFormat, and the service's component
			// id string becomes currentNodeName.
			result = buildExitPointHeader(context, exitPoint, exitPointName,
					currentNodeType, index, isFlagged, cleanCorrelationHeader,
					generateAppIdAndNodeID,
					TransactionMonitorService4.getAgentContext()
							.getConfigChannel(),
					TransactionMonitorService4.getComponentIdString());
		} catch (CorrelationException t) {
			// Only CorrelationException is caught; it is logged through errorHeader and turned
			// into the empty header, while any other runtime exception reaches the caller.
			result = errorHeaderForRequest(t, context);
		}
		return result;
	}

	/**
	 * Generates a correlation header based on a specific exit point, using the
	 * default agent context.
	 * 
	 * @param context
	 * @param exitPoint
	 * @param exitPointName
	 * @param index
	 * @param isFlagged
	 * @param isJmsCorrelationIdFormat
	 * @param generateAppIdAndNodeID
	 * 
	 * @return correlation header text
	 */
	public static String exitPointHeaderExtended(TransactionContext context,
			TransactionExitPointType exitPoint, String exitPointName,
			int index, boolean isFlagged, boolean isJmsCorrelationIdFormat,
			boolean generateAppIdAndNodeID) {
		// Same as exitPointHeaderWithManager, using the agent context held by
		// TransactionMonitorService4.
		return exitPointHeaderWithManager(context, exitPoint, exitPointName,
				index, isFlagged, isJmsCorrelationIdFormat,
				generateAppIdAndNodeID, TransactionMonitorService4
						.getAgentContext());
	}

	/**
	 * Generates a correlation header based on a specific exit point, using the
	 * configuration channel of the given agent context.
	 * 
	 * @param context
	 * @param exitPoint
	 * @param exitPointName
	 * @param index
	 * @param isFlagged
	 * @param isJmsCorrelationIdFormat
	 * @param generateAppIdAndNodeID
	 * @param manager
	 * 
	 * @return correlation header text
	 */
	public static String exitPointHeaderWithManager(TransactionContext context,
			TransactionExitPointType exitPoint, String exitPointName,
			int index, boolean isFlagged, boolean isJmsCorrelationIdFormat,
			boolean generateAppIdAndNodeID, AgentContext manager) {
		String result = null;

		try {
			// The type label of exitPoint fills the exitPointType slot and the given name the
			// exitPointName slot; unlike exitPointHeaderNamedExtended, the component id comes from
			// the given manager's channel instead of the service.
			result = buildExitPointHeader(context, exitPoint,
					EnumUtil.typeLabelOf(exitPoint, exitPoint), exitPointName,
					index, isFlagged, isJmsCorrelationIdFormat,
					generateAppIdAndNodeID, manager.getConfigChannel(), manager
							.getConfigChannel().getComponentIDString());
		} catch (CorrelationException t) {
			result = errorHeaderForRequest(t, context);
		}
		return result;
	}

	/**
	 * Creates the exit point header. If the context already holds naming
	 * information, the stored header is extended; otherwise a new header is
	 * built.
	 * 
	 * @param context
	 * @param exitPoint
	 * @param exitPointType
	 * @param exitPointName
	 * @param index
	 * @param isFlagged
	 * @param isJmsCorrelationIdFormat
	 * @param generateAppIdAndNodeID
	 * @param configChannel
	 * @param currentNodeName
	 * 
	 * @return correlation header text
	 */
	protected static String buildExitPointHeader(TransactionContext context,
			TransactionExitPointType exitPoint, String exitPointType,
			String exitPointName, int index, boolean isFlagged,
			boolean isJmsCorrelationIdFormat, boolean generateAppIdAndNodeID,
			IConfigurationChannel configChannel, String currentNodeName)
			throws CorrelationException {
		// Remains null only until one of the three branches below assigns it, so the method never
		// returns null unless CorrelationHeaders.build does.
		String header = null;

		TransactionNamingInfo namingInfo = null;
		boolean USE_CMD = AgentFlags.controlFlowFlag;
		// Read once so that the same flagged state is written in whichever branch builds the
		// header.
		boolean isFlaggedTransaction = context.isFlagged();

		TransactionNode exitPointNode = context.getCurrentNode();
		// When the context's current node is enabled, no correlation data is sent and the empty
		// header is returned.
		if (exitPointNode != null && exitPointNode.isEnabled()) {
			header = emptyCorrelationHeader();
		} else {

			if (generateAppIdAndNodeID && !exitPointName.startsWith("")) {
				exitPointName = "" + exitPointName;
			}

			// Non-null naming info means an earlier call in this context already built and cached
			// the entry part of the header, so this branch only adds the per-call keys instead of
			// rescanning the business transaction and caller chain.
			namingInfo = context.getNamingInfo();
			if (namingInfo != null) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(encodedStrings[60] + namingInfo.toString());
				}
				StringBuilder correlationHeader = new StringBuilder(128);
				correlationHeader.append(namingInfo.getEntryName());

				// Seeding the builder with the cached entry text makes each following put extend
				// that text rather than start a new header.
				CorrelationHeaders headers = new CorrelationHeaders(
						correlationHeader);
				if (isJmsCorrelationIdFormat)
					headers.put(encodedStrings[34], encodedStrings[63]);

				// The call key is added per call and is left out of the cached entry name, so each
				// exit call carries its own index.
				headers.put(encodedStrings[10],
						buildCallKey(context, index));

				headers.put(encodedStrings[61],
						currentNodeWeight(context));

				// The propagation key is added here only when the cached entry does not already
				// hold it: enable() is called at the point where the fresh branch writes that key,
				// so an enabled naming info means the key is part of the cached text.
				if (!namingInfo.isEnabled() && context.isPropagated()
						&& !context.isLocal()) {
					headers.put(encodedStrings[12], Boolean.TRUE.toString());
				}
				if (isFlaggedTransaction) {
					headers.put(encodedStrings[18], Boolean.TRUE.toString());
				}

				// The lists come from the naming info fields that appendExitPointLists stored with
				// setHostName, setServiceName and setNamingScheme, so a later call reproduces the
				// first call's lists without walking the caller chain again.
				appendExitPointDetails(exitPoint, exitPointType, exitPointName,
						namingInfo.getMatchedNames(), namingInfo.getNameHint(),
						namingInfo.getHostName(), namingInfo.getServiceName(),
						namingInfo.getNamingScheme(), headers,
						isFlagged, namingInfo.getSuffix());

				// This debug text is built before addEntryPointFlag runs, so it can lack the
				// detached key that the returned header has.
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(encodedStrings[19]
							+ headers.build() + "");
				}

				addEntryPointFlag(context, headers);
				header = headers.build();

			} else {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(encodedStrings[58]);
				}
				// Fresh header: nothing is cached yet, so the full identity, business transaction
				// and list keys are written.
				CorrelationHeaders headers = new CorrelationHeaders();

				String idString = configChannel.getApplicationID();
				// The application id is written first; processIncomingHeader compares it with the
				// receiver's own application id to tell calls from this application apart from
				// calls from other applications.
				headers.put(encodedStrings[13], idString);

				addControllerIdentity(headers);
				addNodeIdentity(headers);
				// The session id is sent only when the context has no session flag and holds a
				// session id.
				if ((!context.hasSessionFlag())
						&& context.getSessionId() != null) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(encodedStrings[24] + context.getSessionId());
					}
					headers.put(encodedStrings[8], String.valueOf(context
							.getSessionId()));
				}

				BusinessTransaction2 bt = context.getBusinessTransaction();

				// Breaking out of this labelled block skips the fallback part that writes the
				// naming keys, id, propagation and call key for a business transaction that is
				// absent or not valid.
				btEntries: {
					if (bt != null && bt.isValid()) {
						namingInfo = new TransactionNamingInfo();
						// Storing the new naming info in the context makes the next header for
						// this context take the cached branch above.
						context.setNamingInfo(namingInfo);
						String btID = BusinessTransactionStrings.convert(bt,
								BTStringConverter.ConversionType.ID);
						headers.put(encodedStrings[11], btID);

						// a cross app call does not carry the propagation flag
						crossApp: {
							// For a cross-app call the propagation key is written only when the
							// control flow flag is set; without it the inner block is left and the
							// naming info is not enabled.
							if (context.isCrossApp()) {
								if (LOGGER.isDebugEnabled()) {
									LOGGER.debug(encodedStrings[62]
											+ context.toString());
								}
								headers.put(encodedStrings[57],
										Boolean.TRUE.toString());
								if (!USE_CMD) {
									break crossApp;
								}
							}
							if (context.isPropagated()) {
								headers.put(encodedStrings[12],
										Boolean.TRUE.toString());
								// Marks that the cached entry already holds the propagation key,
								// which the cached branch checks before adding it again.
								namingInfo.enable();
							}
						}
						if (context.hasEntryFlag()) {
							headers.put(encodedStrings[64],
									Boolean.TRUE.toString());
						}

						headers.put(encodedStrings[16], context.getId());
						// The entry name is snapshotted here, before the call key is put, so the
						// cached entry holds everything except the per-call index.
						namingInfo.setEntryName(headers.build());

						headers.put(encodedStrings[10],
								buildCallKey(context, index));
						// Without the control flow flag the valid business transaction path ends
						// here; with the flag it carries on and also writes the id, propagation
						// and call key keys of the fallback path.
						if (!USE_CMD) {
							break btEntries;
						}
					}

					// for a BT that is not valid, send its naming keys instead
					// of its id
					if (bt != null && !bt.isValid()) {
						// A business transaction that is not valid is sent by its name, component,
						// type and match criteria instead of an id.
						addBusinessTransactionKeys(headers, bt);
					}

					// Also reached when there is no business transaction at all; then naming info
					// stays null, nothing is cached, and every later call builds the whole header
					// again.
					headers.put(encodedStrings[16], context.getId());
					if (context.isPropagated()) {
						headers.put(encodedStrings[12], Boolean.TRUE.toString());
					}
					headers.put(encodedStrings[10],
							buildCallKey(context, index));
				}

				// The JMS format marker pairs key 34 with table entry 63; processIncomingHeader
				// and parseExitPoints read key 34 as the async-registered flag.
				if (isJmsCorrelationIdFormat)
					headers.put(encodedStrings[34], encodedStrings[63]);

				headers.put(encodedStrings[61],
						currentNodeWeight(context));

				// By position, exitPointType becomes callerDetail, exitPointName becomes
				// calleeDetail and currentNodeName goes last in the name list.
				appendExitPointLists(context, headers, exitPoint, exitPointType,
						exitPointName, namingInfo, isFlagged,
						currentNodeName);

				if (isFlaggedTransaction) {
					headers.put(encodedStrings[18], Boolean.TRUE.toString());
				}
				// Added after all other keys so that the detached key is part of the returned
				// header.
				addEntryPointFlag(context, headers);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(encodedStrings[59] + (namingInfo != null ? namingInfo.toString()
							: null));
					LOGGER.debug(encodedStrings[21]
							+ headers.build() + "");
				}
				header = headers.build();
			}

		}

		return header;
	}

	/**
	 * Marks the header as detached when the context2 of the transaction has
	 * exit stats that hold no data.
	 *
	 * @param context
	 * @param headers
	 * @throws CorrelationException
	 *
	 */
	private static void addEntryPointFlag(TransactionContext context,
			CorrelationHeaders headers) throws CorrelationException {
		// The detached key is written only when the transaction has a context2 whose exit stats
		// exist and hold no data; processIncomingHeader reads the same key and passes its value to
		// setDetached.
		TransactionContext2 transaction = context.getContext2();
		if (transaction != null) {
			ExitStats discovered = transaction.getExitStats();
			if (null != discovered) {
				if (!discovered.hasData()) {
					headers.put(encodedStrings[37],
							Boolean.TRUE.toString());
				}
			}
		}
	}

	/**
	 * Adds the controller and account GUIDs, each only when non-null; a receiver from another
	 * application uses both to decide whether to record a cross-app breadcrumb.
	 */
	private static void addControllerIdentity(CorrelationHeaders headers)
			throws CorrelationException {
		AgentContext agentContext = TransactionMonitorService4
				.getAgentContext();
		IConfigurationChannel channel = agentContext.getConfigChannel();
		if (channel != null) {
			String controllerID = channel.getControllerGUID();
			if (controllerID != null) {
				headers.put(encodedStrings[29], controllerID);
			}
			String accountID = channel.getAccountGUID();
			if (accountID != null) {
				headers.put(encodedStrings[28], accountID);
			}
		}
	}

	/**
	 * Adds the node id only when self service is enabled; the status is looked up once and kept in
	 * the static field, and is looked up again only while it is still undetermined.
	 */
	private static void addNodeIdentity(CorrelationHeaders headers)
			throws CorrelationException {
		if (selfServiceStatus == TransactionCorrelator.SelfServiceStatus.UNDETERMINED) {
			selfServiceStatus = determineSelfServiceStatus();
		}
		if (selfServiceStatus == TransactionCorrelator.SelfServiceStatus.ENABLED) {
			AgentContext agentContext = TransactionMonitorService4
					.getAgentContext();
			IConfigurationChannel channel = agentContext.getConfigChannel();
			if (channel != null) {
				String nodeID = channel.getNodeIDString();
				if (nodeID != null) {
					headers.put(encodedStrings[30], nodeID);
				}
			}
		}
	}

	/**
	 * Returns the weight of the current node as text, or an empty string when
	 * there is no current node.
	 * 
	 * @return the weight text
	 */
	private static String currentNodeWeight(TransactionContext context) {

		// With no current node an empty string is sent, so the weight key is still present but
		// carries no value.
		TransactionNode currentNode = context.getCurrentNode();
		String correlationValue = currentNode != null ? String
				.valueOf(currentNode.getWeight()) : "";

		return correlationValue;

	}

	/**
	 * Writes five keys taken from the business transaction; processIncomingHeader reads keys 5, 4,
	 * 6, 3 and 2 back into the lists it passes to createTransactionContext.
	 */
	private static void addBusinessTransactionKeys(CorrelationHeaders headers,
			BusinessTransaction2 bt) throws CorrelationException {
		String btName = BusinessTransactionStrings.convert(bt,
				BTStringConverter.ConversionType.NAME);
		String component = BusinessTransactionStrings.convert(bt,
				BTStringConverter.ConversionType.COMPONENT);
		String btType = BusinessTransactionStrings.convert(bt,
				BTStringConverter.ConversionType.TYPE);
		String matchType = BusinessTransactionStrings.convert(bt,
				BTStringConverter.ConversionType.MATCH_CRITERIA_TYPE);
		String matchValue = BusinessTransactionStrings.convert(bt,
				BTStringConverter.ConversionType.MATCH_CRITERIA_VALUE);
		headers.put(encodedStrings[5], btName);
		headers.put(encodedStrings[4], component);
		headers.put(encodedStrings[6], btType);
		headers.put(encodedStrings[3], matchType);
		headers.put(encodedStrings[2], matchValue);
	}

	/**
	 * Adds the exit point lists built from the caller chain of the context to
	 * the header and stores them in the naming information, if any.
	 * 
	 * @param context
	 * @param header
	 * @param x
	 * @param callerDetail
	 * @param calleeDetail
	 * @param namingInfo
	 * @param generateCorrelationHdr
	 * @param currentNodeName
	 */
	private static void appendExitPointLists(TransactionContext context,
			CorrelationHeaders header, TransactionExitPointType x,
			String callerDetail, String calleeDetail,
			TransactionNamingInfo namingInfo, boolean generateCorrelationHdr,
			String currentNodeName) throws CorrelationException {

		// Builds four parallel lists from the caller chain, then adds the current node name to the
		// name list only, so that list ends up one element longer than the other three.
		boolean USE_CMD = AgentFlags.controlFlowFlag;

		List<CallerChainEntry> callerChain = context.getCallerChain();
		// Capacity is the chain size plus one for the current node; without a caller chain it is
		// 1.
		int listSize = context.hasCallerChain() ? callerChain.size() + 1 : 1;

		List<String> ecpNameList = new ArrayList<String>(listSize);
		List<String> ecpTypeList = new ArrayList<String>(listSize);
		List<String> ecpAgentTypeList = new ArrayList<String>(listSize);
		List<String> ecpDetailList = new ArrayList<String>(listSize);
		Map<Integer, String> componentMap = null;

		String asyncName = null;
		if (context.getCallerChain() != null) {
			for (int i = 0; i < context.getCallerChain().size(); i++) {
				CallerChainEntry entry = context.getCallerChain().get(i);
				entryLists: {
					// An async entry only records its async name and, without the control flow
					// flag, adds nothing to the lists or the component map; a later async entry
					// overwrites the name kept from an earlier one.
					if (entry.isAsync()) {
						asyncName = entry.getAsyncName();
						if (!USE_CMD) {
							break entryLists;
						}
					}
					ecpNameList.add(entry.getName());

					// A TransactionExitPointType is written as its type label, which
					// parseExitPoints parses back with EnumUtil.parseEnum.
					String epType = EnumUtil.typeLabelOf(entry.getExitType(),
							entry.getExitType());

					ecpTypeList.add(epType);

					// the custom type falls back to the exit point type
					String eumType = entry.getCustomType();
					if (eumType == null) {
						eumType = epType;
					}
					ecpAgentTypeList.add(eumType);

					ecpDetailList.add(entry.getDetail());

					if (null != entry.getAsyncName()) {
						if (null == componentMap) {
							componentMap = new HashMap<Integer, String>(4);
						}
						// Keys are 1-based positions in the caller chain, not in the lists: for
						// the chain A, async B, C without the flag, the lists hold A and C, but an
						// async name on C is stored under key 3.
						componentMap.put((i + 1), entry.getAsyncName());
					}
				}

				// With the control flow flag set, only the first caller chain entry is processed.
				if (USE_CMD)
					break;
			}
		}

		// the current node goes last
		ecpNameList.add(currentNodeName);

		// Each list is joined with commas; parseExitPoints splits the same keys back into lists of
		// matching size.
		String ecpNameJoined = JoinUtils.join(
				ecpNameList, ',');
		String ecpTypeJoined = JoinUtils.join(
				ecpTypeList, ',');
		String ecpAgentTypeJoined = JoinUtils.join(
				ecpAgentTypeList, ',');

		String epComponentDetail = JoinUtils.join(
				ecpDetailList, ',');
		// the map is only sent when there is something in it
		if ((null != componentMap && !componentMap.isEmpty())
				|| (null != asyncName)) {
			// The size argument is the number of types plus one, counting the exit call being
			// made; the async name kept from the loop is passed along with the map.
			String serializedMap = MapSerializer.serialize(componentMap,
					ecpTypeList.size() + 1, asyncName);
			header.put(encodedStrings[14], serializedMap);

			// Cached as the suffix so that the cached branch of buildExitPointHeader can send the
			// same serialized map again.
			if(null != namingInfo)
				namingInfo.setSuffix(serializedMap);
		}

		if (namingInfo != null) {
			// These stored values are the ones the cached branch of buildExitPointHeader passes
			// back into appendExitPointDetails.
			namingInfo.setMatches(ecpNameList, ecpNameJoined);
			namingInfo.setHostName(ecpTypeJoined);
			namingInfo.setServiceName(ecpAgentTypeJoined);
			namingInfo.setNamingScheme(epComponentDetail);
		}

		// The cached suffix is passed as the last argument, where appendExitPointDetails writes it
		// as the serialized map key.
		appendExitPointDetails(
				x, 
				callerDetail,
				calleeDetail,
				ecpNameList,
				ecpNameJoined, 
				ecpTypeJoined,
				ecpAgentTypeJoined,
				epComponentDetail,
				header,
				generateCorrelationHdr,
				null != namingInfo ?namingInfo.getSuffix() : null);

	}

	/**
	 * Puts the exit point name, type, agent type and detail lists into the
	 * correlation header, adding the current exit call to them.
	 * 
	 * @param x
	 * @param callerDetail
	 * @param calleeDetail
	 * @param ecpNameList
	 * @param ecpNameJoined
	 * @param ecpTypeJoined
	 * @param ecpAgentTypeJoined
	 * @param epComponentDetail
	 * @param header
	 * @param generateCorrelationHdr
	 * @param currentNodeName
	 */
	private static void appendExitPointDetails(TransactionExitPointType x,
			String callerDetail, String calleeDetail,
			List<String> ecpNameList, String ecpNameJoined,
			String ecpTypeJoined, String ecpAgentTypeJoined,
			String epComponentDetail, CorrelationHeaders header,
			boolean generateCorrelationHdr, String currentNodeName)
			throws CorrelationException {

		// The last name is the current node name added by appendExitPointLists, or the last
		// matched name on the cached branch.
		String lastEcpName = ecpNameList.get(ecpNameList.size() - 1);
		// The type label of the exit point is what gets appended to the type list below.
		String exitPointName = EnumUtil.typeLabelOf(x, x);
		// the lists already end with this exit call: leave the last name out
		if (generateCorrelationHdr && lastEcpName.equals(calleeDetail)
				&& ecpTypeJoined.endsWith(exitPointName)
				&& epComponentDetail.endsWith(calleeDetail)) {
			String detailHeader = JoinUtils
					.joinRange(ecpNameList, 0, ecpNameList.size() - 2, ',');

			header.put(encodedStrings[15], detailHeader);

			header.put(encodedStrings[9], ecpTypeJoined);
			header.put(encodedStrings[27],
					ecpAgentTypeJoined);
			header.put(encodedStrings[17],
					epComponentDetail);
			// Without the control flow flag the method ends here; with it, execution goes on and
			// puts the same keys again with the appended values below.
			if (!AgentFlags.controlFlowFlag) {
				return;
			}
		}

		// Otherwise the full name list, including the current node, is sent, and each of the other
		// three lists gets one more element for this exit call.
		header.put(encodedStrings[15], ecpNameJoined);

		StringBuilder epListStr = new StringBuilder(ecpTypeJoined);
		// A comma is added only after existing text, so a joined list "A" becomes "A,B" while an
		// empty list becomes just "B".
		if (epListStr.length() > 0) {
			epListStr.append(',');
		}
		epListStr.append(exitPointName);
		header.put(encodedStrings[9], epListStr.toString());

		StringBuilder epNameStr = new StringBuilder(ecpAgentTypeJoined);
		if (epNameStr.length() > 0) {
			epNameStr.append(',');
		}
		// The agent type list written under key 27 is extended with callerDetail, which
		// parseExitPoints reads back as its detail list.
		epNameStr.append(callerDetail);

		header.put(encodedStrings[27], epNameStr.toString());

		StringBuilder epAgentTypeStr = new StringBuilder(epComponentDetail);
		if (epAgentTypeStr.length() > 0) {
			epAgentTypeStr.append(',');
		}
		// The list under key 17 is extended with calleeDetail and is read back by parseExitPoints
		// as its agent type names; its length must match the name list or the receiver drops the
		// whole chain.
		epAgentTypeStr.append(calleeDetail);

		header.put(encodedStrings[17], epAgentTypeStr.toString());

		// only add the suffix if there is one
		if (StringUtils.hasText(currentNodeName)) {
			header.put(encodedStrings[14], currentNodeName);
		}
	}

	/**
	 * Returns the index alone when the context has no instance id, so index 3 gives "3"; otherwise
	 * the instance id is followed by the index.
	 */
	private static String buildCallKey(TransactionContext context, int index) {

		String localId = context.getInstanceId();
		return localId == null ? String.valueOf(index) : localId
				+ "" + index;
	}

	/**
	 * Generates the correlation header of an exit call the context makes, at
	 * the context's current sequence number; empty when the context's business
	 * transaction is not correlated.
	 */
	public static String buildCorrelationHeader(
			com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2 context,
			TransactionExitPointType exitPoint, long businessTransactionId,
			String requestGuid, boolean async, boolean correlated) {
		// Uses the context's sequence number as index, the exit point's type label as name, the
		// async flag as the JMS format flag, and always asks for application and node ids.
		if (!correlated || !(context instanceof TransactionContext)) {
			return emptyCorrelationHeader();
		}
		return exitPointHeaderExtended((TransactionContext) context, exitPoint,
				EnumUtil.typeLabelOf(exitPoint, exitPoint),
				context.getSequenceNumber(), false, async, true);
	}

	/**
	 * Generates the correlation header of an exit call the context makes to
	 * the given component, at the given sequence number.
	 */
	public static String buildCorrelationString(
			com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2 context,
			TransactionExitPointType exitPoint, String componentId,
			com.fenvetra.ee.util.javaspecific.BoundedCounter sequence,
			boolean isFlagged, boolean generateAppIdAndNodeID) {
		// componentId is passed in the currentNodeType slot, which buildExitPointHeader receives
		// as its exit point name; the index is the bounded counter's current value.
		if (!(context instanceof TransactionContext)) {
			return emptyCorrelationHeader();
		}
		return exitPointHeaderNamedExtended((TransactionContext) context,
				exitPoint, EnumUtil.typeLabelOf(exitPoint, exitPoint),
				componentId, sequence.get(), isFlagged, false,
				generateAppIdAndNodeID);
	}

	/**
	 * Generates the correlation header a remote call of the context carries:
	 * that of the exit call the context is making, or the empty header when it
	 * makes none. The header is built from the context's caller chain; the
	 * correlation id the context holds adds nothing to it.
	 */
	public static String addCorrelationEntry(
			com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2 context,
			String correlationId) {
		// A context with no current exit node gets the empty header through the correlationHeader
		// overload that checks for null.
		return correlationHeader(context, context.getCurrentExitNode());
	}

	/**
	 * Every path that gives up on correlation returns this single table entry, with a debug
	 * message each time.
	 */
	public static String emptyCorrelationHeader() {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(encodedStrings[1]);
		}
		return encodedStrings[0];

	}

	/**
	 * Only CorrelationException is caught; it becomes the empty header through
	 * errorHeaderForAsync.
	 */
	public static String asyncCorrelationHeader(TransactionContext2 transaction) {
		String header = null;
		try {
			header = buildAsyncHeader(transaction);
		} catch (CorrelationException t) {
			header = errorHeaderForAsync(t, transaction);
		}
		return header;
	}

	private static String buildAsyncHeader(TransactionContext2 transaction)
			throws CorrelationException {

		boolean USE_CMD = AgentFlags.controlFlowFlag;

		// Starts from an empty builder; nothing is cached for async headers, so each call builds
		// the whole header.
		CorrelationHeaders headers = new CorrelationHeaders(
				new StringBuilder());
		headers.put(encodedStrings[13], TransactionMonitorService4
				.getAgentContext().getConfigChannel().getApplicationID());

		// The start time goes under key 11, the slot the request path uses for the business
		// transaction id.
		headers.put(encodedStrings[11], String.valueOf(transaction
				.getStartTime()));

		if (transaction.isAsync()) {
			headers.put(encodedStrings[12], Boolean.TRUE.toString());
			// With the control flow flag set, the propagation key is put a second time with false
			// after true.
			if (USE_CMD)
				headers.put(encodedStrings[12], Boolean.FALSE.toString());
		} else {
			headers.put(encodedStrings[12], Boolean.FALSE.toString());
		}
		// Display name and identifier fill the id and call key slots (keys 16 and 10) that
		// processIncomingHeader reads with setId and setEntryName.
		headers.put(encodedStrings[16], transaction.getDisplayName());
		headers.put(encodedStrings[10], transaction.getIdentifier());

		List<CallerChainEntry> componentsList = transaction.getComponents();
		int listSize = componentsList.size();

		List<String> ecpNameList = new ArrayList<String>(listSize);
		List<String> ecpTypeList = new ArrayList<String>(listSize);
		List<String> ecpDetailList = new ArrayList<String>(listSize);
		Map<Integer, String> componentMap = null;

		for (int i = 0; i < componentsList.size(); i++) {
			CallerChainEntry currentComponent = componentsList.get(i);

			// An async component adds this agent's component id, the CUSTOM_ASYNC name and the
			// component id again as detail; only with the control flow flag does it also add its
			// own name, type and detail.
			if (currentComponent.isAsync()) {
				ecpNameList.add(TransactionMonitorService4.getComponentIdString());
				ecpTypeList.add(EnumUtil.nameOf(
						TransactionExitPointType.CUSTOM_ASYNC,
						TransactionExitPointType.CUSTOM_ASYNC));
				ecpDetailList.add(TransactionMonitorService4.getComponentIdString());
				if (USE_CMD) {
					ecpNameList.add(currentComponent.getName());
					ecpTypeList.add(EnumUtil.typeLabelOf(
							currentComponent.getExitType(),
							currentComponent.getExitType()));
					ecpDetailList.add(currentComponent.getDetail());
				}
			} else {

				ecpNameList.add(currentComponent.getName());
				ecpTypeList.add(EnumUtil.typeLabelOf(
						currentComponent.getExitType(),
						currentComponent.getExitType()));
				ecpDetailList.add(currentComponent.getDetail());
			}
			// Keys are 1-based component positions, so the second component's async name is stored
			// under key 2.
			if (null != currentComponent.getAsyncName()) {
				if (null == componentMap) {
					componentMap = new HashMap<Integer, String>(4);
				}
				componentMap.put((i + 1), currentComponent.getAsyncName());
			}

			// With the control flow flag set, only the first component is processed.
			if (USE_CMD)
				break;
		}

		String ecpNameJoined = JoinUtils.join(
				ecpNameList, ',');
		String ecpTypeJoined = JoinUtils.join(
				ecpTypeList, ',');
		String epComponentDetail = JoinUtils.join(
				ecpDetailList, ',');

		if (null != componentMap && !componentMap.isEmpty()) {
			String suffix = MapSerializer.serialize(componentMap,
					ecpTypeList.size() + 1, null);
			headers.put(encodedStrings[14], suffix);
		}

		// No agent type list (key 27) is written here; on the receiving side parseExitPoints then
		// fills that list from the type list.
		headers.put(encodedStrings[15], ecpNameJoined);
		headers.put(encodedStrings[9], ecpTypeJoined);
		headers.put(encodedStrings[17],
				epComponentDetail);

		// The snapshot id goes under key 8, the key processIncomingHeader reads into setSessionId.
		if (null != transaction.getSnapshotId()) {
			headers.put(encodedStrings[8],
					transaction.getSnapshotId());
		}
		return headers.build();
	}

	public static String correlationHeaderWithId(TransactionContext context,
			int index, Long id) {
		String result = null;
		try {
			// Only CorrelationException is caught and turned into the empty header through
			// errorHeaderForRequest.
			result = buildHeaderWithId(context, index, id);
		} catch (CorrelationException t) {
			result = errorHeaderForRequest(t, context);
		}
		return result;
	}

	private static String errorHeaderForAsync(CorrelationException t,
			TransactionContext2 transaction) {
		return errorHeader(t, transaction.toString());
	}

	private static String errorHeaderForRequest(CorrelationException t, TransactionContext context) {
		return errorHeader(t, context.toString());
	}

	private static String errorHeader(CorrelationException t, String contextMesg) {
		AgentContext agentContext = TransactionMonitorService4
				.getAgentContext();
		// When shouldWarn is false the error is logged as a warning with the current error count
		// and the count is raised; the message shows the count before this error is added.
		if (!agentContext.shouldWarn()) {
			String errorMsg = formatError(t, agentContext.getErrorCount(),
					contextMesg);
			LOGGER.warn(errorMsg);
			agentContext.incrementErrorCount();
			// Without the control flow flag this returns at once; with it the debug message below
			// is logged as well.
			if (!AgentFlags.controlFlowFlag) {
				return emptyCorrelationHeader();
			}
		}

		if (LOGGER.isDebugEnabled()) {
			String errorMsg = formatError(t, agentContext.getErrorCount(),
					contextMesg);
			LOGGER.debug(errorMsg);
		}

		// Every path returns the empty header, so a failed correlation never reaches the caller as
		// an exception.
		return emptyCorrelationHeader();
	}

	private static String formatError(CorrelationException t, int errorCount,
			String contextMesg) {
		String msg = t.getDetail();
		// Table entry 7 is the format pattern, filled with the detail, the detail's length, the
		// error count, the reason and the context text, in that order.
		String result = String.format(encodedStrings[7], msg,
				msg.length(), errorCount, t.getReason(), contextMesg);
		return result;
	}

	/**
	 * Builds a correlation header for the context; a given exit point id
	 * overrides the async name taken from the caller chain.
	 * 
	 * @param context
	 * @param index
	 * @param exitPointId
	 * @return correlation header text
	 */
	private static String buildHeaderWithId(TransactionContext context,
			int index, Long exitPointId) throws CorrelationException {
		boolean USE_CMD = AgentFlags.controlFlowFlag;

		boolean isFlagged = context.isFlagged();

		TransactionNamingInfo namingInfo = context.getNamingInfo();
		// The call key is built once and used in both branches.
		String callKey = buildCallKey(context, index);

		// As in buildExitPointHeader, cached naming info means only the per-call keys are appended
		// to the stored entry text.
		if (namingInfo != null) {

			StringBuilder correlationHeader = new StringBuilder(128);

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(encodedStrings[23] + namingInfo.toString()
						+ encodedStrings[20] + context.toString()
						+ encodedStrings[22]
						+ (namingInfo.getEntryName() != null ? namingInfo
								.getEntryName() : encodedStrings[26]));
			}
			correlationHeader.append(namingInfo.getEntryName());
			CorrelationHeaders headers = new CorrelationHeaders(
					correlationHeader);

			// Appended after the cached entry, which never holds a call key.
			headers.put(encodedStrings[10], callKey);

			// Propagation is added only when the cached entry does not already hold it, the same
			// rule as in buildExitPointHeader.
			if (!namingInfo.isEnabled() && context.isPropagated()
					&& !context.isLocal())
				headers.put(encodedStrings[12], Boolean.TRUE.toString());

			if (isFlagged)
				headers.put(encodedStrings[18], Boolean.TRUE.toString());

			final List<CallerChainEntry> callerChain = context.getCallerChain();

			String componentIdSuffixToApply = null;
			// Only the last caller entry is checked here, and its async name is used only if that
			// entry is async.
			if (!callerChain.isEmpty()) {
				CallerChainEntry callerEntry = callerChain.get(callerChain
						.size() - 1);
				if (callerEntry.isAsync()) {
					componentIdSuffixToApply = callerEntry.getAsyncName();
				}
			}

			// A given exitPointId always takes precedence over the async name of the caller chain.
			if (null != exitPointId) {
				componentIdSuffixToApply = String.valueOf(exitPointId);
			}

			if (null != componentIdSuffixToApply) {
				// Key 25 is the one processIncomingHeader reads as its session identifier and
				// passes to the private addCorrelationEntry.
				headers.put(encodedStrings[25], componentIdSuffixToApply);
			}

			// On this cached branch the controller and node identity are added after the stored
			// entry; the fresh branch below adds only the controller identity.
			addControllerIdentity(headers);
			addNodeIdentity(headers);

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(encodedStrings[19]
						+ headers.build() + "");
			}
			return headers.build();
		} else {
			CorrelationHeaders headers = new CorrelationHeaders();

			String idString = TransactionMonitorService4.getAgentContext()
					.getConfigChannel().getApplicationID();
			headers.put(encodedStrings[13], idString);

			addControllerIdentity(headers);

			BusinessTransaction2 bt = context.getBusinessTransaction();

			// Unlike buildExitPointHeader, the business transaction is not checked for validity
			// here, and a new naming info is always stored in the context.
			namingInfo = new TransactionNamingInfo();
			context.setNamingInfo(namingInfo);

			String btID = BusinessTransactionStrings.convert(bt,
					BTStringConverter.ConversionType.ID);
			headers.put(encodedStrings[11], btID);

			if (context.isPropagated()) {
				headers.put(encodedStrings[12], Boolean.TRUE.toString());
				namingInfo.enable();
			}

			headers.put(encodedStrings[16], context.getId());

			// The session id is sent whenever present, without the session flag check that
			// buildExitPointHeader makes.
			if (context.getSessionId() != null) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(encodedStrings[24]
							+ context.getSessionId());
				}
				headers.put(encodedStrings[8], String.valueOf(context
						.getSessionId()));
			}

			// Cached before the call key is put, so the session id is part of the stored entry and
			// is repeated by the cached branch on later calls.
			namingInfo.setEntryName(headers.build());

			headers.put(encodedStrings[10], callKey);

			final List<CallerChainEntry> callerChain = context.getCallerChain();

			String componentIdSuffixToApply = null;
			if (!callerChain.isEmpty()) {
				List<String> ecpNameList = new ArrayList<String>(2);
				List<String> ecpTypeList = new ArrayList<String>(2);
				List<String> ecpAgentTypeList = new ArrayList<String>(2);
				List<String> ecpDetailList = new ArrayList<String>(2);
				Map<Integer, String> componentMap = null;

				for (int i = 0; i < context.getCallerChain().size(); i++) {
					CallerChainEntry currentComponent = context
							.getCallerChain().get(i);

					entryLists: {
						// An async entry sets the suffix and, without the control flow flag, is
						// left out of the lists; a later async entry overwrites an earlier suffix.
						if (currentComponent.isAsync()) {
							componentIdSuffixToApply = currentComponent
									.getAsyncName();
							if (!USE_CMD) {
								break entryLists;
							}
						}
						ecpNameList.add(currentComponent.getName());
						String epType = EnumUtil.typeLabelOf(
								currentComponent.getExitType(),
								currentComponent.getExitType());
						ecpTypeList.add(epType);
						// the custom type falls back to the exit point type
						String agentType = currentComponent.getCustomType();
						if (agentType == null) {
							agentType = epType;
						}
						ecpAgentTypeList.add(agentType);
						ecpDetailList.add(currentComponent.getDetail());

						if (null != currentComponent.getAsyncName()) {
							if (null == componentMap) {
								componentMap = new HashMap<Integer, String>(4);
							}
							// The key is the 1-based chain position, counting async entries that
							// were left out of the lists.
							componentMap.put((i + 1),
									currentComponent.getAsyncName());
						}
					}
					// With the control flow flag set, only the first caller chain entry is
					// processed.
					if (USE_CMD)
						break;
				}

				String ecpNameJoined = JoinUtils
						.join(ecpNameList, ',');
				String ecpTypeJoined = JoinUtils
						.join(ecpTypeList, ',');
				String ecpAgentTypeJoined = JoinUtils
						.join(ecpAgentTypeList, ',');

				String epComponentDetail = JoinUtils
						.join(ecpDetailList, ',');

				headers.put(encodedStrings[15], ecpNameJoined);
				headers.put(encodedStrings[9], ecpTypeJoined);
				headers.put(encodedStrings[27], ecpAgentTypeJoined);
				headers.put(encodedStrings[17],
						epComponentDetail);

				if (null != componentMap && !componentMap.isEmpty()) {
					String suffix = MapSerializer.serialize(componentMap,
							ecpTypeList.size() + 1, null);
					headers.put(encodedStrings[14], suffix);
				}

				// Stored so that later calls on this context take the cached branch, which does
				// not rebuild the lists.
				namingInfo.setMatches(ecpNameList, ecpNameJoined);
				namingInfo.setHostName(ecpTypeJoined);
				namingInfo.setServiceName(ecpAgentTypeJoined);
				namingInfo.setNamingScheme(epComponentDetail);
			}

			// Same precedence as on the cached branch: a given exitPointId replaces the async name
			// from the chain.
			if (null != exitPointId) {
				componentIdSuffixToApply = String.valueOf(exitPointId);
			}

			if (null != componentIdSuffixToApply) {
				headers.put(encodedStrings[25], componentIdSuffixToApply);
			}

			if (isFlagged)
				headers.put(encodedStrings[18], Boolean.TRUE.toString());
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(encodedStrings[21]
						+ headers.build() + "");
			}

			return headers.build();
		}
	}

	/**
	 * A null chain is never over the limit; otherwise the call counts of all entries are summed,
	 * or only the first entry's count when the control flow flag is set.
	 */
	public static boolean isOverLimit(List<CallerChainEntry> callerChain) {
		boolean tentativeUseCmd = AgentFlags.controlFlowFlag;
		if (null != callerChain) {
			int totalLevels = 0;
			for (CallerChainEntry entry : callerChain) {
				totalLevels += entry.getCallCount();
				if (tentativeUseCmd)
					break;
			}

			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(encodedStrings[33]
						+ CollectionUtils.describe(callerChain) + encodedStrings[32]
						+ totalLevels + "");
			}

			// For example, a summed count of 10 with a threshold of 61 gives 61 > 61, which is
			// false, so the chain is accepted; a threshold of 60 rejects it.
			if ((totalLevels + THRESHOLD_OFFSET) > TransactionMonitorService4
					.getAgentContext().getThreshold()) {
				return true;
			}
		}
		return false;
	}

	public static TransactionContext transactionFromHeader(String headerValue) {
		// Returns null both when the header is rejected and when no context could be created;
		// otherwise it returns the agent context's active transaction.
		return processIncomingHeader(headerValue) ? TransactionMonitorService4
				.getAgentContext().getActiveTransaction() : null;
	}

	/**
	 * Processes an incoming correlation header and, when it belongs to this
	 * application, creates and registers a transaction from it.
	 * 
	 * @param header
	 * @return true if a transaction was created
	 */
	public static boolean processIncomingHeader(String header) {

		boolean hasTransactionContext = false;

		AgentContext agent = TransactionMonitorService4
				.getAgentContext();
		// A null or empty header returns false before anything is parsed.
		if (StringUtils.isEmpty(header))
			return hasTransactionContext;

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(encodedStrings[42] + header);
		}

		// Enabled discovery only produces a debug message here; it does not change the processing.
		if (null != agent.getDiscovery() && agent.getDiscovery().isEnabled()) {
			LOGGER.debug(encodedStrings[55]);
		}

		CorrelationHeaders headersExtracted = new CorrelationHeaders(header);

		boolean pojo = parseBooleanOrDefault(
				encodedStrings[44],
				headersExtracted.get(encodedStrings[44]),
				false, LOGGER);

		// A header with the key 44 flag set marks the agent uncorrelated with POJO entry and
		// business transaction types and creates no context.
		if (pojo) {
			LOGGER.debug(encodedStrings[47]);
			agent.markUncorrelated(TransactionEntryPointType.POJO,
					BusinessTransactionType.POJO);
			return hasTransactionContext;
		}

		String appIdHeader = headersExtracted
				.get(encodedStrings[13]);
		String applicationId = agent.getConfigChannel().getApplicationID();

		String jmsCorrelationIDHeader = headersExtracted
				.get(encodedStrings[25]);
		// The presence of key 25 counts as having a session id; it keeps a header without exit
		// point lists in processing and blocks caller chain recording below.
		boolean hasSessionId = !StringUtils.isEmpty(jmsCorrelationIDHeader);

		String callerNode = headersExtracted.get(encodedStrings[4]);
		List<CallerChainEntry> callChain = parseExitPoints(headersExtracted);

		String protoStr = headersExtracted.get(encodedStrings[11]);

		// without a caller chain or a session id there is nothing to correlate
		if (callChain.size() == 0 && !hasSessionId) {

			LOGGER.info(encodedStrings[43] + header + encodedStrings[52]);

			agent.markUncorrelated(TransactionEntryPointType.POJO,
					BusinessTransactionType.POJO);
			return hasTransactionContext;
		}

		CallerChainEntry lastCall = callChain.get(callChain.size() - 1);
		boolean isAsyncRegistered = StringUtils.toBoolean(
				headersExtracted.get(encodedStrings[34]), false);

		// Processing by Application ID
		if (appIdHeader != null && applicationId != null) {
			if (!appIdHeader.equals(applicationId)) {
				LOGGER.debug(encodedStrings[53] + applicationId
						+ encodedStrings[48] + appIdHeader + "");

				IConfigurationChannel channel = agent.getConfigChannel();
				String accountId = channel.getAccountGUID();
				String controllerId = channel.getControllerGUID();

				String cApp = headersExtracted
						.get(encodedStrings[28]);
				String sApp = headersExtracted
						.get(encodedStrings[29]);

				// A breadcrumb is recorded and the transaction context flushed only when the
				// header's controller and account GUIDs both match this agent's and monitoring is
				// enabled.
				if (controllerId != null
						&& StringUtils.equals(sApp, controllerId)) {
					if (accountId != null
							&& StringUtils.equals(cApp, accountId)) {
						if (TransactionMonitorService4.monitoringEnabled) {
							AbstractTransactionDiscovery.recordCrossAppBreadCrumb(
									appIdHeader, lastCall, headersExtracted, channel,
									isAsyncRegistered);
							agent.getTransactionContext().flush();
						}
					}
				}
				return hasTransactionContext;
			}
		} else {
			// When either id is missing, an error is logged and processing continues as if the
			// call came from this application.
			LOGGER.error(encodedStrings[56]
					+ header + encodedStrings[40]
					+ encodedStrings[45] + applicationId
					+ encodedStrings[48] + appIdHeader + "");
		}

		String epNameList = headersExtracted.get(encodedStrings[5]);
		String epTypeList = headersExtracted.get(encodedStrings[6]);

		String callerType = headersExtracted.get(encodedStrings[3]);
		String callerName = headersExtracted.get(encodedStrings[2]);
		String cannedCrossApp = headersExtracted.get(encodedStrings[18]);

		// The name, type and match lists written by addBusinessTransactionKeys are split back into
		// lists for createTransactionContext, together with the id list from key 11.
		List<String> epList = splitList(epNameList);
		List<String> epTypes = splitList(epTypeList);
		List<String> callerNames = splitList(callerNode);
		List<String> callerTypes = splitList(callerType);
		List<String> callerValues = splitList(callerName);
		List<String> springCallerValues = splitList(protoStr);

		if (callChain.size() == 0 && !hasSessionId) {
			LOGGER.info(encodedStrings[43] + header + encodedStrings[52]);

			agent.markUncorrelated(TransactionEntryPointType.POJO,
					BusinessTransactionType.POJO);
			return hasTransactionContext;
		}

		// Callers are recorded only for a non-JMS last call that is neither async-registered nor
		// carrying key 25.
		boolean isJmsCorrelationIdFormat = lastCall.getExitType() == TransactionExitPointType.JMS;
		boolean shouldRecordCallers = !isJmsCorrelationIdFormat
				&& !isAsyncRegistered && !hasSessionId;

		if (shouldRecordCallers) {
			agent.recordCallerChain(callChain);
		}

		// A chain over the limit is rejected after any caller recording above, so the recorded
		// chain remains even though no context is created.
		if (isOverLimit(callChain)) {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug(encodedStrings[54]
						+ CollectionUtils.describe(callChain));
			hasTransactionContext = false;
			return hasTransactionContext;
		}

		TransactionContext context = (TransactionContext) agent.createTransactionContext(epList, epTypes,
				callerNames, callerTypes, callerValues, springCallerValues,
				BusinessTransactionType.POJO, TransactionEntryPointType.POJO,
				callChain);

		// A null context from the agent means no transaction is created, and the method returns
		// false.
		if (context == null) {
			hasTransactionContext = false;
			return hasTransactionContext;
		}

		context.setAsync(isAsyncRegistered);

		if (cannedCrossApp != null) {
			// Only the exact text "true" under key 18 sets the context as flagged.
			if (Boolean.TRUE.toString().equals(cannedCrossApp)) {
				context.setFlagged(true);
			}
		}
		String epFlag = headersExtracted.get(encodedStrings[37]);
		// The detached state is set only when the sender wrote the key, which addEntryPointFlag
		// does when the exit stats hold no data.
		if (null != epFlag) {
			boolean epDetached = StringUtils.toBoolean(epFlag, false);
			context.setDetached(epDetached);
		}
		String btId = headersExtracted.get(encodedStrings[16]);
		String debug = headersExtracted.get(encodedStrings[12]);

		// The propagation key is parsed leniently: missing or empty means false.
		boolean debugFlag = parseBooleanOrDefault(encodedStrings[12],
				debug, false, LOGGER);

		context.setId(btId);
		// The sender's call key, built by buildCallKey, becomes the entry name of the new context,
		// and the whole header is kept as its name hint.
		context.setEntryName(headersExtracted.get(encodedStrings[10]));
		context.setNameHint(header);

		// The context is tracked by id only when the component map is not in use.
		if (!TransactionMonitorService4.useMatchMap) {
			TransactionMonitorService4.getTransactionTracker()
					.track(context, btId);
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(encodedStrings[51]
					+ headersExtracted.get(encodedStrings[8]));
		}
		String sessionIdentifier = headersExtracted
				.get(encodedStrings[8]);

		if (sessionIdentifier != null) {
			// The session id is set only when the header carries key 8, which both header builders
			// write when they have a session or snapshot id.
			context.setSessionId(sessionIdentifier);
		}

		hasTransactionContext = true;
		if (debugFlag) {
			context.setPropagated(true);
		}

		// The context is a TransactionContext, so this call resolves to the private two-argument
		// overload, which extends the caller chain with the key 25 value.
		addCorrelationEntry(context, jmsCorrelationIDHeader);

		// Registration comes last, after every field of the context has been set from the header.
		agent.registerTransaction(context);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(encodedStrings[41] + epNameList
					+ "" + protoStr + "");
			LOGGER.debug(encodedStrings[50]
					+ ExitCallFormatter.format(callChain));
			LOGGER.debug(encodedStrings[49]
					+ btId + "");
			LOGGER.debug(encodedStrings[46] + debugFlag
					+ "");
		}
		return hasTransactionContext;
	}

	private static List<CallerChainEntry> parseExitPoints(
			CorrelationHeaders headers) {

		boolean USE_CMD = AgentFlags.controlFlowFlag;

		List<CallerChainEntry> result = new ArrayListFactory();

		// The four lists are read from keys 15, 9, 27 and 17, which appendExitPointDetails and
		// buildAsyncHeader write.
		String cloudPoint = headers.get(encodedStrings[15]);
		List<String> nodeExitPoints = splitList(cloudPoint);

		String nodeExitPointType = headers.get(encodedStrings[9]);
		List<String> ecpTypes = splitList(nodeExitPointType);

		String portnumber = headers.get(encodedStrings[27]);
		List<String> ecpDetails = splitList(portnumber);

		String epDetails = headers.get(encodedStrings[17]);
		List<String> ecpAgentTypeNames = splitList(epDetails);

		Map<Integer, String> remoteEndpoints = null;

		boolean useMap = TransactionMonitorService4.useMatchMap;
		// The serialized component map is read only when the match map is in use; otherwise no
		// entry gets an async name.
		if (useMap) {
			String mashupValues = headers
					.get(encodedStrings[14]);
			remoteEndpoints = parseComponentMap(mashupValues);
		}

		// Name and key 17 lists of different length make the whole header unusable, so a warning
		// is logged and an empty chain returned.
		if (nodeExitPoints.size() != ecpAgentTypeNames.size()) {
			LOGGER.warn(encodedStrings[35]
					+ StringUtils.join(nodeExitPoints) + encodedStrings[36]
					+ StringUtils.join(ecpAgentTypeNames));
			return result;
		}

		// A sender that wrote no key 27 list, as buildAsyncHeader does, gets the type list copied
		// in its place, which keeps the length check below equal.
		if (ecpDetails.size() == 0) {
			// no detail list: fall back to the type list
			ecpDetails = new ArrayList<String>();
			CollectionUtils.addAll(ecpDetails, ecpTypes);
		}

		if (ecpTypes.size() != ecpDetails.size()) {
			LOGGER.warn(encodedStrings[35]
					+ StringUtils.join(ecpTypes) + encodedStrings[36]
					+ StringUtils.join(ecpDetails));
			return result;
		}

		for (int i = 0; i < nodeExitPoints.size(); i++) {
			// Each type label is parsed back into a TransactionExitPointType.
			TransactionExitPointType type = (TransactionExitPointType) EnumUtil.parseEnum(
					TransactionExitPointType.class, ecpTypes.get(i));

			String detail = ecpDetails.get(i);
			// The entry takes the name, the key 17 element, the parsed type and the key 27 element
			// for the same position.
			CallerChainEntry entry = new CallerChainEntry(
					nodeExitPoints.get(i), ecpAgentTypeNames.get(i), type,
					detail);

			if (useMap) {
				if (null != remoteEndpoints) {
					// Map keys are 1-based, matching the i + 1 keys the senders use, so the first
					// entry looks up key 1.
					entry.setAsyncName(remoteEndpoints.get((i + 1)));
				}
			}
			result.add(entry);
			// With the control flow flag set, only the first exit point is turned into an entry.
			if (USE_CMD)
				break;
		}

		// a header without exit point lists has no last exit call
		if (ecpTypes.isEmpty()) {
			return result;
		}

		boolean isAsyncRegistered = StringUtils.toBoolean(
				headers.get(encodedStrings[34]), false);

		// exit point type
		TransactionExitPointType lastExitPointType = (TransactionExitPointType) EnumUtil.parseEnum(
				TransactionExitPointType.class,
				ecpTypes.get(ecpTypes.size() - 1));

		// An async-registered header or a JMS last call adds one more entry for this agent: the
		// last key 17 element as its name, this agent's component id, the last type and the last
		// detail.
		if ((isAsyncRegistered)
				|| lastExitPointType == TransactionExitPointType.JMS) {
			String exitDetail = ecpDetails.get(ecpDetails.size() - 1);
			CallerChainEntry entry = new CallerChainEntry(
					ecpAgentTypeNames.get(ecpAgentTypeNames.size() - 1),
					TransactionMonitorService4.getComponentIdString(),
					lastExitPointType, exitDetail);
			result.add(entry);
		}
		return result;
	}

	private static Map<Integer, String> parseComponentMap(String urlsMashup) {
		// Turns the serialized component map back into a map keyed by 1-based position, the form
		// MapSerializer.serialize was given by the senders.
		return MapSerializer.deserialize(urlsMashup);
	}

	private static List<String> splitList(String value) {
		// Splits one of the comma-joined header values into a list; parseExitPoints relies on the
		// resulting sizes for its checks.
		return StringUtils.splitList(value);
	}

	private static void addCorrelationEntry(TransactionContext context,
			String jmsCorrelationIDHeader) {

		boolean USE_CMD = AgentFlags.controlFlowFlag;
		// An empty or missing value leaves the caller chain unchanged.
		if (!StringUtils.isEmpty(jmsCorrelationIDHeader)) {
			List<CallerChainEntry> callerChain = context.getCallerChain();
			// An empty chain gets one entry with this agent's component id and the value; without
			// the control flow flag that is all.
			if (callerChain.isEmpty()) {
				callerChain
						.add(new CallerChainEntry(TransactionMonitorService4
								.getComponentIdString(), jmsCorrelationIDHeader, (String) null,
								(TransactionExitPointType) null));
				if (!USE_CMD)
					return;
			}

			CallerChainEntry lastEntry = callerChain
					.get(callerChain.size() - 1);

			// When the last entry is async, the value becomes its async name and, without the
			// control flow flag, no entry is added.
			if (lastEntry.isAsync()) {
				lastEntry.setAsyncName(jmsCorrelationIDHeader);
				if (!USE_CMD)
					return;
			}

			// Otherwise, or after the steps above when the control flow flag is set, a new entry
			// with this agent's component id and the value is appended to the chain.
			callerChain.add(new CallerChainEntry(TransactionMonitorService4
					.getComponentIdString(), jmsCorrelationIDHeader, (String) null,
					(TransactionExitPointType) null));
		}
	}

	private static boolean parseBooleanOrDefault(String element, String token,
			boolean defVal, Logger LOGGER) {
		boolean value = defVal;
		// A missing or empty token returns the default without parsing.
		if (StringUtils.isEmpty(token)) {
			return value;
		}
		try {
			// Boolean.parseBoolean is true only for "true" in any letter case, so any other
			// non-empty text gives false.
			value = Boolean.parseBoolean(token);
		} catch (Exception parseError) {
			LOGGER.warn(encodedStrings[39] + element
					+ encodedStrings[38] + token);
		}
		return value;

	}

	private static char[] toXorChars(String toEncode) {
		// Converts the text to a new array; only a one-character array has its single character
		// XORed with 's', longer ones are returned unchanged.
		char[] chars = toEncode.toCharArray();
		if (chars.length == 1)
			chars[0] ^= 's';
		return chars;
	}

	private static String decodeString(char[] encodedChars) {
		// Each character is XORed in place with one of five keys chosen by its index modulo 5, and
		// the result is interned; the array passed in is changed, which matters only because
		// toXorChars always hands in a new one.
		int length = encodedChars.length;
		char[] arr = encodedChars;
		for (int i = 0; i < length; i++) {
			char[] ch = arr;
			int i1 = i;
			char c = arr[i];
			int x;
			switch (i % 5) {
			case 0:
				x = 5;
				break;
			case 1:
				x = 73;
				break;
			case 2:
				x = 4;
				break;
			case 3:
				x = 122;
				break;
			default:
				x = 's';
				break;
			}
			ch[i1] = (char) (c ^ x);
		}
		return new String(arr).intern();
	}

	/**
	 * Declared without an initializer and assigned in the first static block, which Java allows
	 * for a static final field.
	 */
	private static final Logger LOGGER;
	/**
	 * Written by addNodeIdentity on first use, and again after any lookup that left it
	 * undetermined.
	 */
	private static TransactionCorrelator.SelfServiceStatus selfServiceStatus;

}
