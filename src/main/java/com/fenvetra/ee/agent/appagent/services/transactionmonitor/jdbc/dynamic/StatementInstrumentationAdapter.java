/*
 * A class listener that forwards each class name it is told of to the manager's recordStatement.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

/** Hands the classes JdbcPreparedStatementInterceptorInfo sees to the manager as statement classes. */
class StatementInstrumentationAdapter implements InterceptorDescriptor.ClassListener
{
    private final JdbcInstrumentationManager manager;

    StatementInstrumentationAdapter(JdbcInstrumentationManager manager)
    {
        this.manager = manager;
    }

    public void classSeen(String className)
    {
        // The name is passed on as given; the manager decides what a repeated name means.
        manager.recordStatement(className);
    }
}
