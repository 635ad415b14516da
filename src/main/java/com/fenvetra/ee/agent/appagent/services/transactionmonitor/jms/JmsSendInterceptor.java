package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

/** The exit call of a message sent: tracked as the other JMS exit points, with the destination of the sender. */
public class JmsSendInterceptor extends JmsExitPointInterceptor {
}
