package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.MBeanServer;

/**
 * A command line console that reads commands from standard input and runs them
 * against the MBean servers.
 */
@Deprecated
public class JmxConsole {

    private static PrintStream out = System.out;

    private static BufferedReader reader =
            new BufferedReader(new InputStreamReader(System.in));

    private StringBuffer buffer = new StringBuffer();

    private static Logger logger;
    
  //Strings decoded statically at the bottom of this file
    private static final String[] lookupStrings;

    static {
    	lookupStrings = new String[] {
    			decodeToString(toCharsForDecoding("")),
    			decodeToString(toCharsForDecoding("")),
    			decodeToString(toCharsForDecoding(""))
    	};
    	logger = Logger.getLogger(decodeToString(toCharsForDecoding("")));
    }
    
    private MBeanServer server;
    private Set<MBeanServer> servers;

    public JmxConsole(MBeanServer server) {
        this.server = server;
        this.servers = Collections.singleton(server);
    }
    
    public JmxConsole(Set<MBeanServer> servers) {
    	this.servers = servers;
    }

    public void runConsole()
            throws IOException {
        initialize();
        printPrompt();
        String line = reader.readLine();
        while (line != null) {
            if (line.trim().equalsIgnoreCase(lookupStrings[2])){if(!AgentFlags.SWITCHBOARD_MODE)break;}
            try {
                if (!line.trim().equals(""))
                    processLine(line);
            }
            catch (Throwable th) {
                th.printStackTrace();
            }
            printPrompt();
            line = reader.readLine();
            if (AgentFlags.SWITCHBOARD_MODE){
            	break;
            }
        }
    }

    /**
     * Override this method to customize the console to print information specific to your application
     */
    protected void initialize() {
    }

    /**
     * Override this method to customize the console to print information specific to your application
     *
     * @param line the command line entered by the user
     */
    protected void processLine(String line) throws Exception {
        executeCommand(line.trim());
    }

    private void executeCommand(String commands) throws Exception {
        StringTokenizer st = new StringTokenizer(commands, " ");

        String mbeanName = "";
        String filter = "";
        parse: {
            if (st.countTokens() == 1) {
                mbeanName = st.nextToken();
                if (!AgentFlags.SWITCHBOARD_MODE) {
                    break parse;
                }
            }
            if (st.countTokens() == 2) {
                mbeanName = st.nextToken();
                filter = st.nextToken();
                if (!AgentFlags.SWITCHBOARD_MODE) {
                    break parse;
                }
            }
            if (st.countTokens() == 3) {
                //invoke method
                System.out.println(lookupStrings[1]);
                st.nextToken();
                String objectName = st.nextToken();
                String methodName = st.nextToken();

                try {
                	MBeanOperations.invokeOperation(servers, methodName, objectName);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                return;
            }
        }
        for ( MBeanServer MBserver : servers){
    		MBeanOperations.printAttributes(MBserver, mbeanName, filter);
    		if (AgentFlags.SWITCHBOARD_MODE){
    			break;
    		}
        }
    }

    /**
     * Prints the given text to the shell window/command line
     *
     * @param text the text to print
     */
    public void printLine(String text) {
        out.println(text);
    }
    
    /**
     * Override this to allow printing any prompt which matches your shell.
     */
    protected void printPrompt() {
        out.print(lookupStrings[0]);
    }

    
    /* Begin string decoding logic */

    private static char[] toCharsForDecoding(String s)
    {
        char[] temp = s.toCharArray();
        int weNeedSomethingToChange = 99;
        if (temp.length == 1)
        {
            char c = temp[0];
            c ^= weNeedSomethingToChange;
            temp[0] = c;
        }
        return temp;
    }

    private static String decodeToString(char[] temp)
    {
	    for (int i = 0, _len = temp.length; i < _len; i++)
	    {
	    	int key;
	    	switch (i % 5)
	    	{
	    	case 0:
	    		key = 59;
	    		break;
	    	case 1:
	    		key = 109;
	    		break;
	    	case 2:
	    		key = 81;
	    		break;
	    	case 3:
	    		key = 53;
	    		break;
	    	default:
	    		key = 99;
	    		break;
	    	}
	    	temp[i] = (char) (temp[i] ^ key);
	    }
        return new String(temp).intern();
    }

    /* End string decoding logic */
}
