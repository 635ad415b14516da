/*
 * A class listener that forwards each class name it is told of to the manager's
 * recordPreparedStatement.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

/** Hands the classes JdbcStatementInterceptorInfo sees to the manager as prepared statement classes. */
class ConnectionInstrumentationAdapter implements InterceptorDescriptor.ClassListener
{
    private final JdbcInstrumentationManager manager;

    ConnectionInstrumentationAdapter(JdbcInstrumentationManager manager)
    {
        this.manager = manager;
    }

    public void classSeen(String className)
    {
        // The name is passed on as given; the manager decides what a repeated name means.
        manager.recordPreparedStatement(className);
    }
}
