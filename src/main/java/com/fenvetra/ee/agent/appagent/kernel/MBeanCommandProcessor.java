package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * <p> This class is responsible for processing MBean commands. It holds an instance of the MBean Manager and uses it
 * for MBean Server operations.</p> TODO: formalize and document error messages
 */
class MBeanCommandProcessor {

    //--------------------------------
    // static fields
    //--------------------------------

    private static Logger logger = Logger
            .getLogger(xorDecode(toXorChars("")));
    private static final String blank = "";
    private static final char separator = ';';

    // quotePattern is used to scan quoted strings
    private static final String quotePatternSource = xorDecode(toXorChars(""));
    private static final Pattern quotePattern = Pattern
            .compile(quotePatternSource);
    private static final String[] strings = new String[]{
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars(""))};

    //--------------------------------
    // instance fields
    //--------------------------------

    // the manager
    private final MBeanManager manager;

    // the output writer
    private Writer output;

    // the target server
    private MBeanServer server;

    // the target object
    private ObjectName target;

    // the current line being processed
    private String currentLine;

    private static Set<String> buildNumericTypes() {
        Set<String> types = new HashSet<String>();
        types.add(strings[21]);
        types.add(strings[19]);
        types.add(strings[18]);
        types.add(strings[20]);
        types.add(strings[16]);
        types.add(strings[17]);
        return types;
    }

    private static Set<String> numericTypes = buildNumericTypes();

    /**
     * <p> Constructor. </p>
     *
     * @param manager Parameter Type: MBeanManager
     */
    MBeanCommandProcessor(MBeanManager manager) {
        this.manager = manager;
    }

    //--------------------------------
    // package methods
    //--------------------------------

    /**
     * <p> Process a commands file. </p>
     *
     * @param commandFile Parameter Type: File
     * @param outputFile  Parameter Type: File
     * @return Return Type: int[]
     */
    int[] processFile(File commandFile, File outputFile) {
        // keep track of commands that succeed and commands that fail
        int successes = 0;
        int failures = 0;

        // open command file and process it
        LineNumberReader input = null;

        try {
            input = new LineNumberReader(new FileReader(commandFile));

            // open output file
            output = new BufferedWriter(new FileWriter(outputFile));

            String line;
            while ((line = input.readLine()) != null) {
                // echo the current line to the output file
                output.write(line + "\n");

                // process the current line
                currentLine = line.trim();
                if (currentLine.length() > 0 && !currentLine.startsWith(blank)) {
                    // split out the command parameters
                    String cmd[] = currentLine.split(blank);

                    // cmd is an array of strings; execute the command as needed
                    if (cmd.length >= 3) {
                        try {
                            // cmd[0] is the target
                            target = new ObjectName(cmd[0].trim());

                            // retrieve the server
                            server = manager.findMBeanServer(target);
                            if (server == null) {
                                // server not found
                                output.write(strings[23]
                                        + target.toString() + "\n");
                                failures++;
                            } else {
                                // cmd[1] contains the command type
                                String cmdType = cmd[1].trim();

                                // depending on the command type, invoke one of the
                                // general methods defined below
                                if (cmdType.equalsIgnoreCase(strings[27])) {
                                    if (cmd.length != 3) {
                                        output.write(strings[30]);
                                        failures++;
                                    } else {
                                        // try to print the attribute
                                        if (printAttribute(cmd[2].trim())) {
                                            successes++;
                                        } else {
                                            failures++;
                                        }
                                    }
                                } else if (cmdType.equalsIgnoreCase(strings[29])
                                        && cmd.length >= 4) {
                                    // try to set the attribute
                                    if (setAttribute(cmd[2].trim())) {
                                        successes++;
                                    } else {
                                        failures++;
                                    }
                                } else if (cmdType.equalsIgnoreCase(strings[26])
                                        && cmd.length >= 3) {
                                    // try to call the operation
                                    if (invokeOperation(cmd[2].trim())) {
                                        successes++;
                                    } else {
                                        failures++;
                                    }
                                } else {
                                    output.write(strings[25] + cmdType
                                            + "\n");
                                    failures++;
                                }
                            }
                        } catch (MalformedObjectNameException e) {
                            output.write(strings[22] + cmd[0].trim()
                                    + "\n");
                            failures++;
                        }
                    }
                }

                // write an extra line to the output file
                output.write("\n");
            }
        } catch (Throwable t) {
            logger.error(strings[28]
                    + commandFile.getAbsolutePath(), t);
            failures++;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                logger.error(strings[24]
                        + commandFile.getAbsolutePath(), e);
            }
        }

        return new int[]{successes, failures};
    }

    //--------------------------------
    // private getters/setters
    //--------------------------------

    /**
     * <p> Print an attribute. </p>
     *
     * @param attribute Parameter Type: String
     * @return Return Type: boolean true if the attribute was printed
     * @throws IOException
     */
    private boolean printAttribute(String attribute)
            throws IOException {
        try {
            Object value = server.getAttribute(target, attribute);
            output.write(strings[14] + attribute
                    + strings[15] + value.toString() + "\n");
        } catch (Exception e) {
            output.write(strings[13] + attribute
                    + strings[5] + e.toString() + "\n");
            if (logger.isDebugEnabled()) {
                logger.debug(strings[12], e);
            }
            return false;
        }

        return true;
    }

    /**
     * <p> Set an attribute. </p>
     *
     * @param attribute Parameter Type: String
     * @return Return Type: boolean true if the attribute was set
     * @throws IOException
     */
    private boolean setAttribute(String attribute)
            throws IOException {
        boolean retval = false;

        // get the remainder of the command line
        String args = skipFields(3).trim();

        try {
            // parse the arguments, if any
            Object[] params = parseArguments(args);
            if (params == null) {
                // parsing of arguments failed: invalid parameter types
            } else if (params.length == 1) {
                // try to set the attribute
                server.setAttribute(target, new Attribute(attribute,
                        params[0]));

                // attribute successfully set
                output.write(strings[14] + attribute
                        + strings[36] + params[0] + "\n");
                retval = true;
            } else {
                // a SET command should have exactly one parameter
                output.write(strings[35] + attribute + "\n");
            }
        } catch (CommandException c) {
            output.write(strings[33] + attribute
                    + strings[5] + c.toString() + "\n");
            if (logger.isDebugEnabled()) {
                logger.debug(strings[34], c);
            }
        } catch (Exception e) {
            output.write(strings[37] + attribute
                    + strings[5] + e.toString() + "\n");
            if (logger.isDebugEnabled()) {
                logger.debug(strings[34], e);
            }
        }

        return retval;
    }

    /**
     * <p> Invokes an operation. </p>
     *
     * @param operationName Parameter Type: String
     * @return Return Type: boolean true if the operation was invoked successfully
     * @throws IOException
     */
    private boolean invokeOperation(String operationName)
            throws IOException {
        boolean retval = false;

        // get the remainder of the command line
        String args = skipFields(3).trim();

        try {
            // arguments
            Object[] params = parseArguments(args);
            if (params == null) {
                // parsing of arguments failed: invalid parameter types
            } else {
                // signature
                String[] signature = new String[params.length];
                matchOperationSignature(params, signature, operationName);

                // invoke the operation specified
                Object result = server.invoke(target, operationName, params,
                        signature);

                // command successful
                output.write(strings[2] + operationName
                        + strings[8]
                        + ((result != null) ? result.toString() : strings[7])
                        + "\n");
                retval = true;
            }
        } catch (CommandException c) {
            output.write(strings[6]
                    + operationName + strings[5] + c.toString() + "\n");
            if (logger.isDebugEnabled()) {
                logger.debug(strings[4], c);
            }
        } catch (Exception e) {
            output.write(strings[3]
                    + operationName + strings[5] + e.toString() + "\n");
            if (logger.isDebugEnabled()) {
                logger.debug(strings[4], e);
            }
        }

        return retval;
    }

    /**
     * <p> Finds a matching signature for a particular method. Throws an exception if none can be found. </p> <p>On a
     * match, the passed argument array is modified in-place with reference to the correctly typed values, and the
     * signature string array is filled accordingly.</p>
     *
     * @param args          Parameter Type: Object[]
     * @param signature     Parameter Type: String[]
     * @param operationName Parameter Type: String
     * @throws CommandException
     */
    private void matchOperationSignature(Object[] args,
                                         String[] signature, String operationName)
            throws CommandException {
        boolean found = false;

        try {
            // find the operationName MBeanOperationInfo instance in the metadata
            MBeanInfo info = server.getMBeanInfo(target);
            MBeanOperationInfo[] ops = info.getOperations();
            for (final MBeanOperationInfo op : ops) {
                if (op.getName().equals(operationName)) {
                    // we have found the operationName; let's check the method signatures
                    MBeanParameterInfo[] infos = op.getSignature();
                    if (infos.length == args.length) {
                        // the number of arguments matches; let's check the argument types
                        found = true;
                        for (int i = 0; i < infos.length; i++) {
                            if (!isTypeCompatible(args[i], infos[i]
                                    .getType())) {
                                // not compatible (at this point we know that the
                                // metadata is correct)
                                found = false;
                                break;
                            }
                        }

                        // we know that we have found an operationName with the right
                        // number of arguments, and all of its arguments are
                        // compatible with those we have been given; let's reset
                        // all the arguments to the correct type
                        if (found) {
                            for (int i = 0; i < infos.length; i++) {
                                args[i] = coerceValue(args[i], infos[i]
                                        .getType());
                                signature[i] = infos[i].getType();
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new CommandException(e.toString(), e);
        }

        if (!found) {
            throw new CommandException(strings[10]
                    + operationName + strings[11]);
        }
    }

    /**
     * <p> Check if specified object and type are compatible. </p>
     *
     * @param obj  Parameter Type: Object
     * @param type Parameter Type: String
     * @return Return Type: boolean
     */
    private boolean isTypeCompatible(Object obj, String type) {
        // check if the object's type and the specified type are equivalent
        if (obj.getClass().getName().equals(type)) {
            return true;
        }

        // Boolean and Character values are only matched against specific type names
        if (type.equals(strings[1]) && obj instanceof Boolean) {
            return true;
        }
        if (type.equals(strings[0]) && obj instanceof Character) {
            return true;
        }

        // Number values are accepted for the numeric type names
        if (numericTypes.contains(type) && obj instanceof Number) {
            return true;
        }

        return false;
    }

    /**
     * <p> Coerce the passed value to match the passed type. This method assumes that the passed value and the passed
     * type are compatible.</p>
     *
     * @param obj  Parameter Type: Object
     * @param type Parameter Type: String
     * @return Return Type: Object
     */
    private Object coerceValue(Object obj, String type) {
        // object already has correct type
        if (obj.getClass().getName().equals(type)) {
            return obj;
        }

        // these types are passed through unchanged
        if (type.equals(strings[1])
                || type.equals(strings[0])) {
            return obj;
        }

        // we know that this is a number
        Number n = (Number) obj;

        Object result = obj;
        if (type.equals(strings[21])) {
            result = n.byteValue();
        }
        if (type.equals(strings[19])) {
            result = n.shortValue();
        }
        if (type.equals(strings[18])) {
            result = n.intValue();
        }
        if (type.equals(strings[20])) {
            result = n.longValue();
        }
        if (type.equals(strings[16])) {
            result = n.floatValue();
        }
        if (type.equals(strings[17])) {
            result = n.doubleValue();
        }

        return result;
    }

    /**
     * <p> Remove a number of fields from the current line and return the remaining part of the line. If there is no
     * remaining part, an empty string is returned.</p>
     *
     * @param n Parameter Type: int
     * @return Return Type: String
     */
    private String skipFields(int n) {
        String remaining = currentLine;

        while (n-- > 0) {
            int i = remaining.indexOf(separator);
            if (i >= 0) {
                remaining = remaining.substring(i + 1);
            } else {
                remaining = blank;
                break;
            }
        }

        return remaining;
    }

    /**
     * <p> Parses a string containing method or attribute arguments, and returns an array containing these arguments.
     * The arguments can be either quoted strings, integer numbers, or boolean keywords. </p> <p>Other values cause a
     * CommandException.</p>
     *
     * @param args Parameter Type: String
     * @return Return Type: Object[]
     * @throws CommandException
     */
    private Object[] parseArguments(String args)
            throws CommandException {
        List<Object> params = new ArrayList<Object>();

        // parse string
        StringBuilder remaining = new StringBuilder(args);
        while (remaining.length() > 0) {
            Object parm = parseValue(remaining);
            if (parm == null) {
                break;
            } else {
                params.add(parm);
            }
        }

        // return the array with the parsed parameters
        return params.toArray(new Object[params.size()]);
    }

    /**
     * @param s Parameter Type: StringBuilder
     * @return Return Type: Object
     * @throws CommandException
     */
    private Object parseValue(StringBuilder s)
            throws CommandException {
        Object value = null;

        try {
            if (s.charAt(0) == '"') {
                // argument is a quoted string
                value = parseQuotedString(s);
            } else {
                // argument is a simple value
                int p = s.indexOf(blank);
                String v;
                if (p < 0) {
                    v = s.toString();
                    s.setLength(0);
                } else {
                    v = s.substring(0, p);
                    s.delete(0, p + 1);
                }

                if (v.equalsIgnoreCase(strings[31])) {
                    value = Boolean.TRUE;
                } else if (v.equalsIgnoreCase(strings[32])) {
                    value = Boolean.FALSE;
                } else {
                    value = Long.parseLong(v);
                }
            }
        } catch (NumberFormatException e) {
            throw new CommandException(e.toString(), e);
        }

        return value;
    }

    /**
     * <p> Parse a quoted string and return the resulting string object, removing the parsed string from the passed
     * String Builder.</p>
     *
     * @param s Parameter Type: StringBuilder
     * @return Return Type: String
     * @throws CommandException
     */
    private String parseQuotedString(StringBuilder s)
            throws CommandException {
        StringBuilder result = new StringBuilder();
        boolean endFound = false;

        char ch0, ch1;
        int start;
        Matcher m = quotePattern.matcher(s.toString());
        int i = 1;
        while (m.find(i)) {
            // get the match
            start = m.start();

            // get the first two characters in the match
            ch0 = s.charAt(start);
            ch1 = (start == s.length() - 1 ? (char) 0 : s.charAt(start + 1));

            // append the intermediate string, if any
            if (start > i) {
                result.append(s.substring(i, start));
            }

            // switch on each character
            switch (ch0) {
                case '"':
                    // a closing quote must be followed by a separator or the end of the string
                    if (ch1 != separator && ch1 != (char) 0) {
                        throw new CommandException(strings[9] + s.toString());
                    }
                    endFound = true;
                    if (ch1 == (char) 0) {
                        s.setLength(0);
                    } else {
                        s.delete(0, start + 2);
                    }
                    break;
                case '\\':
                    // check if this is the start of a quoted escape sequence
                    if (ch1 == '"') {
                        result.append(ch1);
                        i = start + 2;
                    } else {
                        result.append(ch0);
                        i = start + 1;
                    }
                    break;
                default:
                    break;
            }

            // done?
            if (endFound) {
                break;
            }
            if (i >= s.length()) {
                throw new CommandException(strings[9] + s.toString());
            }
        }

        if (!endFound) {
            throw new CommandException(strings[9] + s.toString());
        }

        return result.toString();
    }

    private static char[] toXorChars(String from) {
        char[] c = from.toCharArray();
        if (c.length == 1)
            c[0] = (char) (c[0] ^ 85); // 'U'
        return c;
    }

    private static String xorDecode(char[] encoded) {
        for (int i = 0, len = encoded.length; i < len; i++)
            encoded[i] = (char) (encoded[i] ^ ((i % 5 == 0) ? 91 : (i % 5 == 1) ? 81 : (i % 5 == 2) ? 84 : (i % 5 == 3) ? 61 : 85));
        return new String(encoded).intern();
    }
}
