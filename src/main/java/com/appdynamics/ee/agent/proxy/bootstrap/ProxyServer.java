/*
 * Starts a ZeroMQ reply server inside the JVM that handles start-node protobuf requests and turns
 * each request into agent configuration. All state is static and shared: one context, one bound
 * reply socket, the optional TCP port, the base and session directories, and a counter for
 * per-agent directories. A caller may first call setPort to choose TCP over a socket file, then
 * initialize to create the session directory, then start2 to bind and launch handler threads that
 * share the socket; shutdown closes the socket and ends the context. toProperties and
 * configureMultiAgent map a request to properties and to per-agent ports or directories.
 */
package com.appdynamics.ee.agent.proxy.bootstrap;

import appdynamics.pb.PHPAgentProtobufs.StartNodeRequest;

import com.appdynamics.ee.agent.proxy.PropertyUtils;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigurationException;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.util.FileCleaner;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

import com.appdynamics.ee.agent.proxy.bootstrap.multiagent.ProxyAgentLoader;

/**     The architecture of this protocol buffer socket server:
 *
 * <ol>
 *     <li>A context for the JVM.</li>
 *     <li>A socket which accepts and processes Start Node requests.
 *     Actually receiving on this socket takes place in a number of threads sharing this socket.</li>
 * </ol>
 *
 */
public class ProxyServer {

    /**
     * The logger name and the other text constants are built when the class loads, by passing each
     * literal through prepare and then decode.
     */
    static final Logger logger = Logger.getLogger(decode(prepare("")));
    private static final byte[] emptyBytes = "".getBytes();

    private static final int defaultThreadCount = 1;

    /**
     * One I/O thread serves the single context that every socket in this class comes from.
     */
    private static final ZMQ.Context context = ZMQ.context(1);

    private static final String socketPrefix = decode(prepare(""));
    private static final String socketSuffix = decode(prepare(""));
    private static final String tcpAddressPrefix = decode(prepare(""));

    /**
     * Assigned by start2 and closed by shutdown; it stays null if start2 never ran, which is why
     * shutdown checks it.
     */
    private static ZMQ.Socket socket;
    /**
     * Numbers the per-agent directories; incrementAndGet makes the first number 1 and keeps
     * numbers distinct across threads.
     */
    private static AtomicInteger sequence = new AtomicInteger(0);
    private static String baseDirectory;
    private static String sessionDirectory;
    /**
     * Zero means unset, so socket-file mode is used; setPort only accepts 1024-65535, so a port
     * that has been set is never zero.
     */
    private static int port;

    /**
     * Messages and property names, used by index throughout the class and resolved once at class
     * load.
     */
    private static final String[] STRINGS = {
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare(""))
    };

    /**
     *  Set the port for TCP socket communication (in place of Unix Domain Sockets).  The port number
     *   must be a valid TCP port and is not checked for being available or not.
     * @param port in the valid TCP port range 1024-65535
     * @throws IllegalArgumentException if the port number is out of range
     */
    public static void setPort(int port) throws IllegalArgumentException {
        // Example: 8080 is stored, while 80 or 70000 throws and leaves any earlier port unchanged.
        if(port < 1024 || port > 65535) {
            throw new IllegalArgumentException(STRINGS[29]);
        }
        ProxyServer.port = port;
    }

    public static String buildAddress(int port) {
        return tcpAddressPrefix+port;
    }

    public static boolean isPortSet(){
        return port != 0;
    }

    /**
     * Creates a new session directory with a random name below the given directory.
     *
     *
     * @param directory  where the session directories will go
     * @throws IOException when the session directory can't be created
     */
    public static void initialize(String directory) throws IOException {
        baseDirectory = directory;
        // A random long keeps session directory names apart across runs, and Math.abs drops the
        // sign of negative draws.
        long random = new Random().nextLong();
        sessionDirectory = directory + File.separatorChar + STRINGS[1] + Math.abs(random);
        // Throws IOException if the directory can't be created, before the session path is logged.
        PropertyUtils.ensureDirectory(sessionDirectory);
        logger.info(STRINGS[0] + sessionDirectory);
    }

    /**
     * Requires initialize first when no port is set, because both the socket-file address and the
     * directory that gets cleaned are built from baseDirectory. The thread count falls back to one
     * when the property is absent, and that same count both configures the agent and sets how many
     * handler threads share the socket.
     */
    public static void start2(Properties proxyProperties) throws ConfigurationException{
        logger.info(STRINGS[12]);
        int threadCount = PropertyUtils.getIntProperty(proxyProperties, STRINGS[7], defaultThreadCount);
        AgentConfiguration.configure(threadCount, new LoggerAdapter(logger));
        String address;
        if(ProxyServer.isPortSet()) {
            address = ProxyServer.buildAddress(port);
        }
        else {
            // In socket-file mode the base directory is emptied before binding; a RuntimeException
            // from the cleaner becomes a logged ConfigurationException, so start aborts before any
            // socket exists.
            address = socketPrefix + baseDirectory + socketSuffix;
            try {
                FileCleaner.cleanDirectory(new File(baseDirectory), true, true);        // cleans up the base directory
            } catch(RuntimeException re) {
                String message = STRINGS[6];
                logger.error(message);
                throw new ConfigurationException(message, re);
            }
        }

        // bind the socket shared by the threads that process the incoming requests
        socket = context.socket(ZMQ.REP);
        socket.setIdentity(STRINGS[11].getBytes());
        try {
            // A bind failure, such as an address already in use, is rethrown with the address and
            // the ZeroMQ error text, and no handler threads are started.
            socket.bind(address);
        }
        catch(ZMQException ze) {
            throw new ConfigurationException(STRINGS[10] + address + STRINGS[9] + ze.toString());
        }
        logger.info(STRINGS[8] + address);

        // parse an empty request once before the handler threads start
        StartNodeRequest wrongProto = StartNodeRequest.newBuilder().build();

        // Any failure here is ignored, so this step can never stop the server from starting.
        try {
            StartNodeRequest.parseFrom(wrongProto.toByteArray());
        }
        catch(Exception e){
        }

        // Threads start only after a successful bind, and each handler gets the same socket.
        for(int i=0; i<threadCount; i++) {
            new Thread(new StartNodeRequestHandler(socket)).start();
        }
    }

    public static void shutdown(){
        if (socket != null) {
            // The socket is closed before the context is terminated, because ZeroMQ's term waits
            // for the sockets still open on that context.
            socket.close();
        }
        if (context != null) {
            context.term();
        }
    }

    /**
     * Copies the six fields that are always present, then optional ones only when set: the access
     * key only with an account name, and the proxy port, user and password file only with a proxy
     * host. In TCP mode a request missing either the request or reporting port is rejected rather
     * than returning partial properties; configureMultiAgent later reads those two ports under the
     * same keys.
     */
    public static Properties toProperties(StartNodeRequest request) throws ConfigurationException {
        Properties properties = new Properties();
        properties.put(STRINGS[30], request.getControllerHost());
        properties.put(STRINGS[36], Integer.toString(request.getControllerPort()));
        properties.put(STRINGS[39], request.getAppName());
        properties.put(STRINGS[34], request.getTierName());
        properties.put(STRINGS[37], request.getNodeName());
        properties.put(STRINGS[32], Boolean.toString(request.getSslEnabled()));

        if(request.hasLogsDir()) {
            properties.put(STRINGS[43], request.getLogsDir());
        }
        if(request.hasAccountName()) {
            properties.put(STRINGS[31], request.getAccountName());
            if(request.hasAccountAccessKey()) {
                properties.put(STRINGS[33], request.getAccountAccessKey());
            }
        }
        if(request.hasHttpProxyHost()) {
            properties.put(STRINGS[41], request.getHttpProxyHost());
            properties.put(STRINGS[35], Integer.toString(request.getHttpProxyPort()));
            if(request.hasHttpProxyUser()) {
                properties.put(STRINGS[38], request.getHttpProxyUser());
            }
            if(request.hasHttpProxyPasswordFile()) {
                properties.put(STRINGS[42], request.getHttpProxyPasswordFile());
            }
        }
        if(isPortSet()) {       // both ports are required when a TCP port is set
            if(!request.hasRequestPort() || !request.hasReportingPort()) {
                throw new ConfigurationException(STRINGS[40]);
            }
            properties.put(STRINGS[28], Integer.toString(request.getRequestPort()));
            properties.put(STRINGS[27], Integer.toString(request.getReportingPort()));
        }
        return properties;
    }

    /** Comments:
     * 1. Properties are not cleared out after processing, so subsequent agents
     * could get values from previous agents.
     *
     *
     * @param request the {@link StartNodeRequest} describing this agent.
     */
    private static void setSystemProperties(StartNodeRequest request){
        // Follows the same nesting of optional fields as toProperties, but writes under different
        // keys into JVM-wide system properties.
        if(logger.isDebugEnabled()) {
            logger.debug(STRINGS[16]);
        }
        System.setProperty(STRINGS[20], request.getControllerHost());
        System.setProperty(STRINGS[19], Integer.toString(request.getControllerPort()));
        System.setProperty(STRINGS[26], request.getAppName());
        System.setProperty(STRINGS[17], request.getTierName());
        System.setProperty(STRINGS[24], request.getNodeName());
        System.setProperty(STRINGS[23], Boolean.toString(request.getSslEnabled()));

        if(request.hasLogsDir()) {
            System.setProperty(STRINGS[25], request.getLogsDir());
        }
        if(request.hasAccountName()) {
            System.setProperty(STRINGS[13], request.getAccountName());
            if(request.hasAccountAccessKey()) {
                System.setProperty(STRINGS[21], request.getAccountAccessKey());
            }
        }
        if(request.hasHttpProxyHost()) {
            System.setProperty(STRINGS[18], request.getHttpProxyHost());
            System.setProperty(STRINGS[14], Integer.toString(request.getHttpProxyPort()));
            if(request.hasHttpProxyUser()) {
                System.setProperty(STRINGS[22], request.getHttpProxyUser());
            }
            if(request.hasHttpProxyPasswordFile()) {
                System.setProperty(STRINGS[15], request.getHttpProxyPasswordFile());
            }
        }
    }

    /**
     * Checks in order: a missing key, then non-numeric text, then range. For example "abc" fails
     * parsing and the value goes into the message, while "80" parses but fails the 1024-65535
     * check.
     */
    private static int getPortProperty(Properties properties, String portProperty) throws ConfigurationException {
        String value = properties.getProperty(portProperty);
        if(value == null) {
            throw new ConfigurationException(STRINGS[5] + portProperty);
        }
        int port;
        try {
            port = Integer.parseInt(value);
        }
        catch(NumberFormatException nfe) {
            throw new ConfigurationException(STRINGS[4] + portProperty + STRINGS[3] + value);
        }
        if(port<1024 || port>65535) {
            throw new ConfigurationException(STRINGS[4] + portProperty + STRINGS[2]);
        }
        return port;
    }

    public static void configureMultiAgent(ProxyAgentLoader pap, Properties proxyProperties) throws ConfigurationException, IOException {
        // In TCP mode the agent gets the request and reporting ports that toProperties stored;
        // otherwise it gets a fresh numbered directory under the session directory, so initialize
        // must have run first.
        if (isPortSet()) {
            pap.setIds(getPortProperty(proxyProperties, STRINGS[28]), getPortProperty(proxyProperties, STRINGS[27]));
        }
        else {
            pap.setAgentConfig(newSessionDirectory());
        }
    }

    private static String newSessionDirectory() throws IOException {
        // With session directory S, successive calls give S/1, then S/2, and so on, even when
        // called from several threads.
        String directoryPath = sessionDirectory + File.separatorChar + "" + sequence.incrementAndGet();
        PropertyUtils.ensureDirectory(directoryPath);
        return directoryPath;
    }

    /**
     * Returns the shared array itself, not a copy.
     */
    static byte[] getEmptyBytes() {
        return emptyBytes;
    }

    // first step of decoding the stored strings
    private static char[] prepare(String text) {
        char[] chars = text.toCharArray();
        // Only a one-character input gets this extra XOR with 0xd; longer input passes to decode
        // unchanged.
        if (chars.length == 1) {
            chars[0] ^= 0xd;
        }
        return chars;
    }

    // second step of decoding: xor with a five-step repeating key
    private static String decode(char[] chars) {
        // Each character is XORed with the key chosen by its position mod 5, so positions 0, 5 and
        // 10 share key 62 and position 6 uses 4.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 62;
                    break;
                case 1:
                    key = 4;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 13;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

}
