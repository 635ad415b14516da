/*
 * Fills the entry-point and exit-point tables that its caller passes in, as a kernel on top of
 * BaseTransactionKernel. registerEntryAndExitPoints lets the superclass populate the tables first,
 * then overwrites specific slots, indexed by each enum constant's ordinal, with concrete monitors.
 * It then adds keyed custom exit points: four fixed ones plus one for each annotated field of
 * ExitPointDescriptors, created by reflection. The shared AgentFlags.mode decides whether
 * registration flips AgentFlags.toggle and whether the annotated-field scan stops early. The
 * kernel also reports POJO types, supplies a TransactionBciEngine, applies a fixed log size limit
 * and adds hotspot counters.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.matchrule.MetricConstants;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransactionBciEngine;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractTransactionService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EjbEntryPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.AmazonClientMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.AWSExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.SqsMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.BinaryRemotingMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.WebSocketExitPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.MetricAggregator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletTransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcTransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsMonitoringConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsTransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqTransactionService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetworkExitPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.NamedExitCallCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RmiExitPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.SpringBeanEntryPoint2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.StrutsActionEntryPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendConfigurable;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceEntryPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceTransactionService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.util.BciEngine;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ExitPointDescriptors;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.FileSizeLimiter;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.javaspecific.ExitPointAnnotation;
import com.fenvetra.ee.util.javaspecific.ReflectionHelper;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public class TransactionMonitorKernel
        extends BaseTransactionKernel  {

    /**
     * Nine texts used by position: 0 is the kernel name, 1 is the file-size-limit argument, 2 to 5
     * are custom exit point keys, and 6 to 8 are error message prefixes for reflective
     * registration.
     */
    private static final String[] STRINGS;

    static
    {
        // Filled in the static block, so every entry is ready before any instance method reads
        // STRINGS.
        String[] strings = new String[] {
                decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""),
                decode(""), decode(""), decode("")
        };
        STRINGS = strings;
    }

    // Decodes an XOR-masked string constant
    private static String decode(String encoded)
    {
        // toCharArray copies the input. Each character is XORed with one of five keys chosen by
        // index mod 5, and the result is interned so equal texts share one instance.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 109;
                    break;
                case 1:
                    key = 51;
                    break;
                case 2:
                    key = 90;
                    break;
                case 3:
                    key = 37;
                    break;
                default:
                    key = 66;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void registerEntryAndExitPoints(EntryPointDelegate[] entryPoints,
                                     BackendConfigurable[] exitPoints,
                                     ConcurrentKeyedMap<String, BackendConfigurable> customInstrumentationExitPoints,
                                     AgentContext agentContext)
    {
        // Read once, before registration, and used at the end to decide whether to flip the shared
        // toggle.
        int mode = AgentFlags.mode;

        // The superclass runs first, so for every slot assigned below the instance set here is the
        // one left in the array.
        super.registerEntryAndExitPoints(entryPoints, exitPoints, customInstrumentationExitPoints, agentContext);

        // Each table is indexed by enum ordinal, so it must have at least as many slots as the
        // enum has constants; otherwise the assignment throws ArrayIndexOutOfBoundsException.
        entryPoints[TransactionEntryPointType.SERVLET.ordinal()] = new
                ServletTransactionMonitor
                (agentContext);

        entryPoints[TransactionEntryPointType.EJB.ordinal()] = new EjbEntryPoint(agentContext);
        entryPoints[TransactionEntryPointType.POJO.ordinal()] = new NamedExitCallCollector(agentContext);
        entryPoints[TransactionEntryPointType.STRUTS_ACTION.ordinal()] = new StrutsActionEntryPoint(agentContext);
        entryPoints[TransactionEntryPointType.JMS.ordinal()] = new JmsTransactionMonitor(agentContext);
        entryPoints[TransactionEntryPointType.SPRING_BEAN.ordinal()] = new SpringBeanEntryPoint2(agentContext);
        entryPoints[TransactionEntryPointType.WEB_SERVICE.ordinal()] = new WebServiceEntryPoint(agentContext);
        entryPoints[TransactionEntryPointType.BINARY_REMOTING.ordinal()] = new BinaryRemotingMonitorService(agentContext);
        // Exit points
        exitPoints[TransactionExitPointType.JMS.ordinal()] = new JmsMonitoringConfigurator();
        exitPoints[TransactionExitPointType.JDBC.ordinal()] = new JdbcTransactionMonitorService();
        exitPoints[TransactionExitPointType.HTTP.ordinal()] = new MetricAggregator();

        exitPoints[TransactionExitPointType.RMI.ordinal()] = new RmiExitPoint();

        exitPoints[TransactionExitPointType.WEB_SERVICE.ordinal()] = new WebServiceTransactionService();
        // The fully qualified names are used in place of imports; behaviour is the same as the
        // other assignments.
        exitPoints[TransactionExitPointType.MQ.ordinal()] = new com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsListenerConfigurator();
        exitPoints[TransactionExitPointType.THRIFT.ordinal()] = new com.fenvetra.ee.agent.appagent.services.transactionmonitor.RemotingConfigurator();
        exitPoints[TransactionExitPointType.RABBITMQ.ordinal()] = new RabbitMqTransactionService();
        exitPoints[TransactionExitPointType.NETWORK.ordinal()] = new NetworkExitPoint();
        exitPoints[TransactionExitPointType.WEBSOCKET.ordinal()] = new WebSocketExitPoint();

        // These four entries are keyed by fixed table strings, whereas annotated exit points are
        // keyed by the descriptor value's toString.
        customInstrumentationExitPoints.put(STRINGS[3],new AWSExitPointDelegate());
        customInstrumentationExitPoints.put(STRINGS[5],new SqsMonitorService());
        customInstrumentationExitPoints.put(STRINGS[4],new AmazonClientMonitorService());
        customInstrumentationExitPoints.put(STRINGS[2],new MongoDBExitPointDelegate());

        // register annotated exit points
        registerAnnotatedExitPoints(customInstrumentationExitPoints);

        // When mode is nonzero, each call flips the shared toggle that
        // AppAgentMetricSender.createMetricRequest checks before bumping AgentFlags.counter, so
        // two such calls restore its previous value.
        if (mode != 0)
        {
            AgentFlags.toggle = !AgentFlags.toggle;
        }
    }

    /**
     * Walks the fields of ExitPointDescriptors. Each one carrying an ExitPointAnnotation and a
     * non-null static value gets an instance of the annotated class, keyed by that value's string
     * form.
     */
    private void registerAnnotatedExitPoints(ConcurrentKeyedMap<String, BackendConfigurable> customInstrumentationExitPoints)
    {
        int mode = AgentFlags.mode;
        // The cast through the raw List turns whatever list getFields returns into List<Field>
        // without an element check.
        List<Field> fields = (List<Field>) (List) ReflectionHelper.getFields(ExitPointDescriptors.class);
        for(Field exitPointField : fields)
        {
            // Annotation gives us the class name and the Field provides the type
            ExitPointAnnotation exitPointAnnot =  exitPointField.getAnnotation(ExitPointAnnotation.class);
            try
            {
                // Reading with a null receiver only works for static fields; for an instance
                // field, Field.get throws NullPointerException, which none of the catch blocks
                // below handle.
                Object exitPointType = exitPointField.get(null);
                if(exitPointAnnot != null && exitPointType != null)
                {
                    // The named class must be loadable and instantiable through a no-argument
                    // constructor, and it must be an AbstractTransactionService. Otherwise the
                    // failure surfaces as one of the wrapped exceptions below, or as a
                    // ClassCastException.
                    Class exitPointServiceClass = Class.forName(exitPointAnnot.className());
                    AbstractTransactionService exitPointService = (AbstractTransactionService) exitPointServiceClass.newInstance();
                    customInstrumentationExitPoints.put(exitPointType.toString(), exitPointService);
                }
            }
            catch (IllegalAccessException e)
            {
                // Every reflective failure aborts the whole registration with a RuntimeException
                // that names the field or class involved.
                throw new RuntimeException(STRINGS[8] + exitPointField.getName(), e);

            }
            catch (ClassNotFoundException e)
            {
                throw new RuntimeException(STRINGS[7] + exitPointAnnot.className(), e);
            }
            catch (InstantiationException e)
            {
                throw new RuntimeException(STRINGS[6] + exitPointAnnot.className(), e);
            }
            // With mode nonzero, the loop ends after the first field, annotated or not, so at most
            // that one field can be registered.
            if (mode != 0)
            {
                break;
            }
        }
    }

    @Override
    public BusinessTransactionType getBusinessTransactionType() {
        return BusinessTransactionType.POJO;
    }

    @Override
    public TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.POJO;
    }

    @Override
    public  void applyFileSizeLimit(File dir[], FileSizeLimiter limiter , File logCopy, FileFilter aFilter) {
        // Ignores logCopy and aFilter and passes the same fixed limit, 131072000, on every call.
        limiter.applyLimit(dir, 131072000, STRINGS[1]);
    }

    @Override
    public BciEngine createBciEngine(String host, String port) {
        // The host and port arguments are not used.
        return new TransactionBciEngine();
    }

    @Override
    public void addPerformanceCounters(Map<BTPerformanceCounterType, String> performanceCounters) {
        // The superclass entries are added first. Because Map.put replaces existing values, any of
        // the four hotspot keys the superclass already set end up mapped to the values given here.
        super.addPerformanceCounters(performanceCounters);
        performanceCounters.put(BTPerformanceCounterType.HOTSPOT_CALLCOUNT, MetricConstants.CALLCOUNT_METRIC);
        performanceCounters.put(BTPerformanceCounterType.HOTSPOT_SNAP_COUNT, MetricConstants.SNAP_COUNT_METRIC);
        performanceCounters.put(BTPerformanceCounterType.HOTSPOT_SNAP_SENT_COUNT, MetricConstants.SNAP_SENT_COUNT_METRIC);
        performanceCounters.put(BTPerformanceCounterType.HOTSPOT_SNAP_DROP_COUNT, MetricConstants.SNAP_DROP_COUNT_METRIC);
    }

    @Override
    public Thread getThread(TransactionContext2 transactionContext) {
        return transactionContext.getThread();
    }

    @Override
    public String getKernelName() {
            // Always the first entry of the string table.
            return STRINGS[0];
    }
}
