/*
 * Holds the small application that the monitoring test weaves and runs, one Runnable per scenario.
 * Each run method is the entry that the test binds the POJO entry interceptor to. Inside it, the
 * class records what the agent shows (the current transaction, fork information) in static fields
 * of TransactionMonitoringTest, where the test reads them after joining the thread.
 * ConnectionPool.getConnection and AppLogger.error are the database exit call and the logged error
 * that the other interceptors count.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.lang.reflect.Proxy;
import java.sql.Connection;

/** The small application whose classes TransactionMonitoringTest weaves and runs. */
public class TransactionMonitoringApp {

    /** A logger of the application. */
    public static class AppLogger {
        private final String name;

        public AppLogger(String name) {
            this.name = name;
        }

        /**
         * The body is empty on purpose: only the call matters, as the point the logger interceptor
         * binds to.
         */
        public void error(String message) {
        }

        /**
         * NamedLoggerInterceptor takes this value as the logger's name.
         */
        public String toString() {
            return name;
        }
    }

    /** The application's pool of connections to its database, which the test's handler answers for. */
    public static class ConnectionPool {
        public Connection getConnection() {
            // Every call on this Connection goes to the test's database handler, which answers
            // with further java.sql proxies of its own.
            return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class},
                    TransactionMonitoringTest.database);
        }
    }

    /** An order: it takes a connection to the database and logs an error. */
    public static class Order implements Runnable {
        public void run() {
            // This is read inside run, after the entry interceptor began the transaction, so the
            // test gets the context even after it has ended.
            TransactionMonitoringTest.seen.set(AgentContext.getInstance().getCurrentTransaction());
            // The connection is discarded: the exit call itself is what the test checks.
            new ConnectionPool().getConnection();
            new AppLogger("orders").error("order refused");
        }
    }

    /** An order the agent gives up on while it runs, as the stall checker ends an abandoned transaction. */
    public static class AbandonedOrder implements Runnable {
        public void run() {
            TransactionContext transaction = AgentContext.getInstance().getCurrentTransaction();
            TransactionMonitoringTest.seen.set(transaction);
            // The transaction is ended by hand while its entry is still running. The entry
            // interceptor's own end follows when run returns.
            AgentContext.getInstance().endTransaction(transaction, null);
        }
    }

    /** Work an order hands to a thread of its own. */
    public static class Worker implements Runnable {
        /**
         * Both bodies are empty: fork and run exist only as points for the async exit and exit
         * call interceptors.
         */
        public void fork() {
        }

        public void run() {
        }
    }

    /** An order that hands the same work to a thread twice before the thread runs it. */
    public static class ForkingTwiceOrder implements Runnable {
        public void run() {
            Worker worker = new Worker();
            worker.fork();
            // The id is captured between the two forks so the test can compare it with the one
            // left after the second fork.
            TransactionMonitoringTest.firstForkSeen.set(AgentContext.getInstance().getForkedThreadInfo(worker).getTransactionId());
            worker.fork();
            TransactionMonitoringTest.forkSeen.set(AgentContext.getInstance().getForkedThreadInfo(worker));
        }
    }

    /** An order that forks its work. */
    public static class ForkingOrder implements Runnable {
        public void run() {
            TransactionMonitoringTest.seen.set(AgentContext.getInstance().getCurrentTransaction());
            Worker worker = new Worker();
            worker.fork();
            TransactionMonitoringTest.forkSeen.set(AgentContext.getInstance().getForkedThreadInfo(worker));
            Thread thread = new Thread(worker);
            thread.start();
            try {
                // The join keeps the order's entry open until the worker thread has finished.
                thread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
        }
    }
}
