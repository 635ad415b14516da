package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The JDBC methods the interceptors are bound to, as the java.sql interfaces declare them.
 */
public final class JdbcDriverTypes
{
    private static final String STRING = String.class.getName();
    private static final String INT = int.class.getName();

    /** Every parameter list the JDBC statement factories and execute methods take. */
    private static final String[][] VARIANTS = {
        {}, { STRING }, { STRING, INT }, { STRING, int[].class.getName() }, { STRING, String[].class.getName() },
        { STRING, INT, INT }, { STRING, INT, INT, INT }, { INT, INT }, { INT, INT, INT } };

    private JdbcDriverTypes() {
    }

    /** The given method with each JDBC parameter list; the lists a class does not declare simply match nothing. */
    public static List<MethodSignature> getSignatureVariants(String methodName, String returnType)
    {
        List<MethodSignature> signatures = new ArrayList<MethodSignature>(VARIANTS.length);
        for (String[] parameterTypes : VARIANTS) {
            signatures.add(new MethodSignature(methodName, returnType, parameterTypes));
        }
        return signatures;
    }

    /** getConnection() and getConnection(user, password) of data sources and pools. */
    public static List<MethodSignature> getConnectionMethods()
    {
        List<MethodSignature> signatures = new ArrayList<MethodSignature>(2);
        signatures.add(new MethodSignature("getConnection", Connection.class.getName(), new String[0]));
        signatures.add(new MethodSignature("getConnection", Connection.class.getName(), new String[] { STRING, STRING }));
        return signatures;
    }

    /** The setters that bind a value to a parameter index of a prepared statement. */
    public static List<MethodSignature> getSetterMethods()
    {
        List<MethodSignature> signatures = new ArrayList<MethodSignature>();
        for (Method m : setters()) {
            signatures.add(new MethodSignature(m.getName(), void.class.getName(),
                    new String[] { INT, m.getParameterTypes()[1].getName() }));
        }
        return signatures;
    }

    /** The names of the setters of getSetterMethods. */
    public static String[] getMethodNames()
    {
        Set<String> names = new LinkedHashSet<String>();
        for (Method m : setters()) {
            names.add(m.getName());
        }
        return names.toArray(new String[names.size()]);
    }

    private static List<Method> setters()
    {
        List<Method> setters = new ArrayList<Method>();
        for (Method m : PreparedStatement.class.getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            if (m.getName().startsWith("set") && types.length == 2 && types[0] == int.class) {
                setters.add(m);
            }
        }
        return setters;
    }

    public static List<MethodSignature> getCloseMethods()
    {
        List<MethodSignature> signatures = new ArrayList<MethodSignature>(1);
        signatures.add(new MethodSignature("close", void.class.getName(), new String[0]));
        return signatures;
    }

    /** addBatch() of prepared statements and addBatch(sql) of plain ones. */
    public static List<MethodSignature> getCommitMethods()
    {
        List<MethodSignature> signatures = new ArrayList<MethodSignature>(2);
        signatures.add(new MethodSignature("addBatch", void.class.getName(), new String[0]));
        signatures.add(new MethodSignature("addBatch", void.class.getName(), new String[] { STRING }));
        return signatures;
    }

    public static List<MethodSignature> getUpdateBatchMethods()
    {
        List<MethodSignature> signatures = new ArrayList<MethodSignature>(1);
        signatures.add(new MethodSignature("executeBatch", int[].class.getName(), new String[0]));
        return signatures;
    }
}
