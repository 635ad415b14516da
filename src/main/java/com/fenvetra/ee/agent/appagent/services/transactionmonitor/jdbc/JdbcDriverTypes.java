/*
 * Gives the method signatures the JDBC interceptors bind to, built from the helpers and constants
 * of JdbcSignatureDefinitions; only the setter signatures are assembled here, from the setter
 * names. The private constructor keeps this a holder of static methods.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The JDBC methods the interceptors are bound to, built from the names and signatures of JdbcSignatureDefinitions.
 */
public final class JdbcDriverTypes extends JdbcSignatureDefinitions
{
    private JdbcDriverTypes() {
    }

    /** The given method with each parameter list of the statement factories and execute methods. */
    public static List<MethodSignature> getSignatureVariants(String methodName, String returnType)
    {
        return signatures(methodName, returnType);
    }

    public static List<MethodSignature> getConnectionMethods()
    {
        return connectSignatures();
    }

    public static List<MethodSignature> getCloseMethods()
    {
        return closeSignatures();
    }

    public static List<MethodSignature> getCommitMethods()
    {
        // Commit has one signature, wrapped in a one-element list that cannot be changed.
        return Collections.singletonList(commitSignature());
    }

    public static List<MethodSignature> getUpdateBatchMethods()
    {
        // The batch execute method takes no parameters, hence the empty array of parameter types.
        return Collections.singletonList(new MethodSignature(EXECUTE_BATCH_METHOD, new String[0]));
    }

    /** The names of the setters that bind a value to a parameter of a prepared statement. */
    public static String[] getMethodNames()
    {
        return getExitMethods();
    }

    /** Each setter of getMethodNames, taking the parameter index and the value. */
    public static List<MethodSignature> getSetterMethods()
    {
        // Builds a new, changeable list on every call, with one signature for each setter name.
        List<MethodSignature> signatures = new ArrayList<MethodSignature>();
        for (String name : getMethodNames()) {
            // The index is typed by the primitive name "int" and the value slot uses ARG_ANY,
            // giving one two-parameter signature per setter name.
            signatures.add(new MethodSignature(name, new String[] { int.class.getName(), ARG_ANY }));
        }
        return signatures;
    }
}
