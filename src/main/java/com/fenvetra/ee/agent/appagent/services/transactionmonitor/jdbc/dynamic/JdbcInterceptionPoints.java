/*
 * Builds groups of method signatures paired with JDBC type names. Each group yields a matcher that
 * accepts a class listing one of those types among its interfaces. with concatenates two groups
 * into a new one and leaves both operands unchanged. combine joins the statement and commit groups
 * with a given group. The type and method constants come from JdbcSignatureDefinitions.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInstrumentationEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcSignatureDefinitions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The JDBC methods the classes found at run time are instrumented on, in groups, each with the JDBC types whose
 * implementations the group is about.
 */
final class JdbcInterceptionPoints extends JdbcSignatureDefinitions {

    static final JdbcInterceptionPoints interceptionPoints = new JdbcInterceptionPoints();

    /** A group of method signatures and the types whose direct implementations they are looked for in. */
    static final class Group {
        private final List<MethodSignature> signatures;
        private final List<String> typeNames;

        Group(List<MethodSignature> signatures, List<String> typeNames) {
            this.signatures = signatures;
            this.typeNames = typeNames;
        }

        List<MethodSignature> getMethodSignatures() {
            return signatures;
        }

        ClassMatcher getClassMatcher() {
            return new ClassMatcher() {
                @Override
                public boolean isInstrumentable(ClassInfo classInfo) {
                    // Only a ClassInstrumentationEvent exposes interface names, so other ClassInfo
                    // kinds never match. A hit on any one listed type is enough.
                    if (!(classInfo instanceof ClassInstrumentationEvent)) {
                        return false;
                    }
                    for (String name : ((ClassInstrumentationEvent) classInfo).getInterfaceNames()) {
                        if (typeNames.contains(name)) {
                            return true;
                        }
                    }
                    return false;
                }
            };
        }

        /**
         * Example: a group of two signatures on STATEMENT_CLASS joined with a group of one
         * signature on BATCH_CLASS gives three signatures and both types. Duplicate entries are
         * kept.
         */
        Group with(Group other) {
            List<MethodSignature> allSignatures = new ArrayList<MethodSignature>(signatures);
            allSignatures.addAll(other.signatures);
            List<String> allTypes = new ArrayList<String>(typeNames);
            allTypes.addAll(other.typeNames);
            return new Group(allSignatures, allTypes);
        }
    }

    private JdbcInterceptionPoints() {
    }

    private static Group group(String typeName, MethodSignature... signatures) {
        // The signatures are copied into an ArrayList so they can be appended to later, as
        // preparedStatementClosePoints does. The type list from Arrays.asList is fixed-size, but
        // with copies it before adding.
        return new Group(new ArrayList<MethodSignature>(Arrays.asList(signatures)), Arrays.asList(typeName));
    }

    Group statementPoints() {
        // The execute signature comes from executeSignature; EXECUTE_QUERY_METHOD is matched with
        // one ARG_ANY argument.
        return group(STATEMENT_CLASS, executeSignature(), new MethodSignature(EXECUTE_QUERY_METHOD, new String[] {ARG_ANY}));
    }

    Group commitPoints() {
        // Matched on implementations of STATEMENT_CLASS, the same type as statementPoints.
        return group(STATEMENT_CLASS, commitSignature());
    }

    Group updateBatchPoints() {
        // EXECUTE_BATCH_METHOD takes no arguments; BATCH_METHOD takes one ARG_ANY argument.
        return group(BATCH_CLASS, new MethodSignature(EXECUTE_BATCH_METHOD, new String[0]),
                new MethodSignature(BATCH_METHOD, new String[] {ARG_ANY}));
    }

    Group connectionTrackerPoints() {
        // Only the argument-less forms of EXECUTE_METHOD and EXECUTE_QUERY_METHOD match here.
        return group(PREPARED_CLASS, new MethodSignature(EXECUTE_METHOD, new String[0]),
                new MethodSignature(EXECUTE_QUERY_METHOD, new String[0]));
    }

    Group preparedStatementClosePoints() {
        // Starts with no signatures and then appends closeSignatures. This works only because
        // group copies the signatures into a mutable list.
        Group close = group(PREPARED_CLASS);
        close.signatures.addAll(closeSignatures());
        return close;
    }

    /** The statement and connection points together with the group given. */
    Group combine(Group other) {
        // Every call builds fresh groups, so repeated calls never grow the statement or commit
        // groups.
        return statementPoints().with(commitPoints()).with(other);
    }
}
