/*
 * Interceptor ids form one integer space: the 181 constants of Id take their ordinals 0 to 180,
 * and an atomic counter starting at Id.values().length hands out every id above them. Class
 * initialization draws the first eight counter values for the named interceptor kinds, in field
 * order, so those are 181 to 188, and the first outside call of getNextId returns 189. Ids are
 * never handed out twice by the counter before it wraps, and because the named ids follow the
 * enum, adding any Id constant moves all of them up by one.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fixed interceptor ids (the ordinals of {@link Id}) and ids handed out past them at run time.
 */
public class FastInterceptorClassRegistry {

    /**
     * An id is the constant's ordinal, so a constant's position in this list matters and its name
     * does not. Inserting or removing a constant renumbers every later constant as well as all
     * counter ids, while appending at the end renumbers only the counter ids; renaming keeps the
     * ordinal.
     */
    public enum Id {
        /**
         * First constant, ordinal 0.
         */
        ActionInvocationInterceptor,
        Akka210RemoteActorIncomingCorrelationInterceptor,
        Akka210RemoteProtocolTransactionDecorator,
        Akka220RemoteActorIncomingCorrelationInterceptor,
        Akka220RemoteProtocolTransactionDecorator,
        AkkaConsumerInterceptor,
        AkkaExitPointInterceptor,
        AkkaLocalActorConsumerInterceptor,
        AkkaMarkerInterceptor,
        AkkaMessageDeserializerInterceptor,
        AnnotatedControllerInterceptor,
        ApacheHTTP4TransactionDecorator,
        ApacheHTTPTransactionDecorator,
        ApacheHttpNioInterceptor,
        AsyncHandOffExecutionInterceptor,
        Axis2ServiceInterceptor,
        AxisHTTPCorrelationInterceptor,
        AxisServiceInterceptor,
        BeanResolveInterceptor,
        BindingUnmarshalInterceptor,
        BoundHotspotInterceptor,
        CQLErrorInterceptor,
        CQLRemotingIncomingCorrelationInterceptor,
        CQLRemotingMessageMarkerInterceptor,
        CQLRemotingOutgoingCorrelationInterceptor,
        CQLRemotingResponseExitInterceptor,
        CQLRemotingTransactionContinuationInterceptor,
        CXFServiceInterceptor,
        CassandraBatchMutateExitPointInterceptor,
        CassandraGetCountExitPointInterceptor,
        CassandraGetExitPointInterceptor,
        CassandraGetIndexedSlicesExitPointInterceptor,
        CassandraGetRangeSlicesExitPointInterceptor,
        CassandraGetSliceExitPointInterceptor,
        CassandraInsertExitPointInterceptor,
        CassandraMultigetCountExitPointInterceptor,
        CassandraMultigetSliceExitPointInterceptor,
        CassandraRemoveExitPointInterceptor,
        CassandraSetKeyspaceInterceptor,
        CastorClassDescriptorResolverInterceptor,
        ClassInstanceCreationInterceptor,
        CommonsLog4jLoggerExceptionInterceptor,
        CompletionListenerInterceptor,
        CustomClassNameMethodInterceptor,
        CustomCorrelationIncomingInterceptor,
        CustomCorrelationMarkerInterceptor,
        CustomMemoryStructureGetMethodInterceptor,
        CustomMemoryStructureSetMethodInterceptor,
        CustomReceiverInterceptor,
        CustomXMLExitInterceptor,
        DBCamIntegrationStatementInterceptor,
        Datastax1ExitPointInterceptor,
        DatastaxExitPointInterceptor,
        DispatcherServletInterceptor,
        DocumentParseInterceptor,
        ETELatencyDemarcatorInterceptor,
        EUMGrailsAttributeBindInterceptor,
        EUMJspServiceMarker,
        EUMVelocityAttributeBindInterceptor,
        ForkingThreadInstanceTrackerInterceptor,
        ForkingThreadRunTrackerInterceptor,
        GenericTransactionMethodSplitter,
        GlueHTTPCorrelationInterceptor,
        GlueJavaToSOAPCallInterceptor,
        HTTPResponseTimeInterceptor,
        HotspotInterceptor,
        InitialContextInterceptor,
        JAXWSRIServiceInterceptor,
        JBossJRMPServerCorrelationInterceptor,
        JBossRemoting3ServerCorrelationInterceptor,
        JBossRemotingServerCorrelationInterceptor,
        JBossWSEntryInterceptor,
        JBossWSServiceInterceptor,
        JDBCConnectInterceptor,
        JDBCConnectionRollbackInteceptor,
        JDBCGetConnectionInteceptor,
        JDBCIdentificationInterceptor,
        JDBCPreparedStatementBindInterceptor,
        JDBCPreparedStatementCloseInterceptor,
        JDBCPreparedStatementInterceptor,
        JDBCResultSetCloseInterceptor,
        JDBCResultSetInterceptor,
        JDBCStatementInterceptor,
        JDBCUpdateBatchInteceptor,
        JMSEntryMarkerInterceptor,
        JRMPExitPointInterceptor,
        JRubyHttpCorrelationInterceptor,
        JRubyNetHttpExitInterceptor,
        JSONBindingInterceptor,
        JdbcPreparedStatementIdInterceptor,
        JdbcStatementIdInterceptor,
        LeafSamplingInterceptor,
        LocalPOJOEntryPointInterceptor,
        Log4j2LoggerExceptionInterceptor,
        Log4j2LoggerMessageInterceptor,
        Log4jAppenderInterceptor,
        Log4jLoggerExceptionInterceptor,
        Log4jLoggerMessageInterceptor,
        LogbackAppenderInterceptor,
        LoopReportInterceptor,
        MessageListenerInterceptor,
        MongoDBCommandFailedListenerInterceptor,
        MongoDBCommandStartListenerInterceptor,
        MongoDBCommandSucceededListenerInterceptor,
        MongoDBLastDitchCleanupInterceptor,
        MongoDBOptionsBuilderInterceptor,
        Mule34HTTPServerCorrelationInterceptor,
        MuleHTTPServerCorrelationInterceptor,
        NamingManagerInterceptor,
        NingAsyncHttpExitInterceptor,
        Oc4JHTTPCorrelationInterceptor,
        OkHttpResponseTimeInterceptor,
        OkHttpTransactionDecorator,
        OracleOSBHTTPResponseTimeInterceptor,
        POJOEntryPointInterceptor,
        PauseClockInterceptor,
        PlayEntryPointInterceptor,
        PlayForJavaHttpErrorCodeInterceptor,
        PlayFrameworkEntryPointInterceptor,
        RabbitMqClientCorrelationInterceptor,
        RabbitMqConsumerInterceptor,
        RabbitMqExitPointInterceptor,
        RibbonHttpExitInterceptor,
        SLF4JLoggerExceptionInterceptor,
        SNSExitInterceptor,
        SOAPIncomingInterceptor,
        SOAPOutgoingInterceptor,
        SQSEntryPoint,
        SQSExitPointInterceptor,
        SQSRequestSingularityMessageAttributeInterceptor,
        SQSSendMessageBatchExitInterceptor,
        ServletEUMContextInitInterceptor,
        ServletInterceptor,
        SprayEntryPointInterceptor,
        SpringAmqpConsumerInterceptor,
        SpringIntegrationMessageChannelExitInterceptor,
        SpringIntegrationMessageHandlerEntryInterceptor,
        SpringIntegrationReceiveEntryInterceptor,
        SpringIntegrationReceiveLoopEntryInterceptor,
        SpringRESTClientInterceptor,
        SpringRMIClientCorrelationInterceptor,
        SpringRMIEntryPointInterceptor,
        SpringWSInterceptor,
        SpringWSInterceptorPost2dot0,
        Struts2ResultInterceptor,
        StrutsActionInterceptor,
        StrutsActionProxyInterceptor,
        SynapseCallbackExecutionInterceptor,
        SynapseCallbackIdentificationInterceptor,
        SynapseContextCloneInterceptor,
        SynapseHttpCorrelationInterceptor,
        SynapseHttpDecorator,
        SynapseHttpNioDecorator,
        SynapseServerWorkerCorrelationInterceptor,
        SynapseWebServiceInterceptor,
        SynpaseHttpInterceptor,
        ThriftBinaryProtocolCorrelationReaderInterceptor,
        ThriftBinaryProtocolCorrelationWriterInterceptor,
        ThriftEntryPointInterceptor,
        ThriftExitPointInterceptor,
        ThriftMessageWriteBeginInterceptor,
        ThriftReadFieldBeginInterceptor,
        TibcoBWServletTransportDriverTransactionDecorator,
        TurboExitPointInterceptor,
        TurboPOJOIdentifier,
        WASIIOPServerCorrelationInterceptor,
        WASJAXRPCServiceInterceptor,
        WASJAXWSServiceInterceptor,
        WLSEJBInterceptor,
        WLSHTTPCorrelationInterceptor,
        WLSIIOPServerCorrelationInterceptor,
        WLSJAXRPCServiceInterceptor,
        WLSRMIClientCorrelationInterceptor,
        WebMethodsBrokerEntry,
        WebMethodsBrokerExit,
        WebMethodsHTTPClientInterceptor,
        WebMethodsServerCorrelationInterceptor,
        WebMethodsTransactionDecorator,
        WebSocketOnOpenInterceptor,
        WebSocketReceiveInterceptor,
        /**
         * Last constant, ordinal 180; the counter starts right after it, at 181.
         */
        XFireServiceInterceptor;
    }

    /**
     * Must stay declared before the fields below. Static initializers run in text order, and a
     * getNextId call made while this field is still null would throw NullPointerException during
     * class initialization. Starting at the constant count keeps every counter id clear of every
     * ordinal.
     */
    private static final AtomicInteger nextId = new AtomicInteger(Id.values().length);
    /**
     * Takes the first counter value, 181; each following field takes the next value, so reordering
     * these lines swaps their ids.
     */
    private static final int transactionInterceptorId = getNextId();
    /**
     * Second counter value, 182.
     */
    private static final int transactionContinuationInterceptorId = getNextId();
    /**
     * Third counter value, 183.
     */
    private static final int tracingInterceptorId = getNextId();
    /**
     * Fourth counter value, 184.
     */
    private static final int pojoInterceptorId = getNextId();
    /**
     * Fifth counter value, 185.
     */
    private static final int interceptorId = getNextId();
    /**
     * Sixth counter value, 186.
     */
    private static final int infoPointInterceptorId = getNextId();
    /**
     * Seventh counter value, 187.
     */
    private static final int correlationInterceptorId = getNextId();
    /**
     * Eighth and last value drawn at class initialization, 188; run-time callers of getNextId
     * start from 189.
     */
    private static final int activityInterceptorId = getNextId();

    /**
     * getAndIncrement returns the current value and advances it in one atomic step, so concurrent
     * callers each get a different id. After Integer.MAX_VALUE the counter wraps to
     * Integer.MIN_VALUE and carries on, so further ids are negative.
     */
    public static int getNextId() {
        return nextId.getAndIncrement();
    }

    /**
     * Returns 181, fixed during class initialization; like the getters below, it needs no
     * synchronization because the field is final.
     */
    public static int getTransactionInterceptorId() {
        return transactionInterceptorId;
    }

    /**
     * Returns 182, fixed for the life of the class.
     */
    public static int getTransactionContinuationInterceptorId() {
        return transactionContinuationInterceptorId;
    }

    /**
     * Returns 183, fixed for the life of the class.
     */
    public static int getTracingInterceptorId() {
        return tracingInterceptorId;
    }

    /**
     * Returns 184, fixed for the life of the class.
     */
    public static int getPojoInterceptorId() {
        return pojoInterceptorId;
    }

    /**
     * Returns 185, fixed for the life of the class.
     */
    public static int getInterceptorId() {
        return interceptorId;
    }

    /**
     * Returns 186, fixed for the life of the class.
     */
    public static int getInfoPointInterceptorId() {
        return infoPointInterceptorId;
    }

    /**
     * Returns 187, fixed for the life of the class.
     */
    public static int getCorrelationInterceptorId() {
        return correlationInterceptorId;
    }

    /**
     * Returns 188, the last fixed id.
     */
    public static int getActivityInterceptorId() {
        return activityInterceptorId;
    }
}
