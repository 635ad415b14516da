/*
 * Runnable that performs one reporting pass for a TransactionStatsReporter. Each run returns early
 * while TransactionStatsReporter reports itself paused; otherwise it passes the held reporter to
 * TransactionStatsReporter.drainInstance. Any Throwable is caught and logged with a fixed message,
 * so a failing pass never propagates out of run.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.util.javaspecific.Runnable;

class ReportTask implements Runnable
{
    private final TransactionStatsReporter reporter;

    ReportTask(TransactionStatsReporter reporter)
    {
        this.reporter = reporter;
    }

    private static final String MSG = xorDecode("".toCharArray());
    public void run()
    {
        try
        {
            // Pause is checked on every run, so while paused each scheduled run returns without
            // draining.
            if (TransactionStatsReporter.isPaused())
                return;

            TransactionStatsReporter.drainInstance(reporter);
        } catch (Throwable t)
        {
            // Catching Throwable, Errors included, keeps a failure from escaping to the thread
            // that runs this task.
            TransactionStatsReporter.getLogger().error(MSG, t);
        }
    }

                // Unmasks a string constant XOR-ed with a repeating five-value key.
                private static String xorDecode(char[] array)
                {
                    for (int i = 0; i < array.length; i++)
                    {
                        int key;
                        switch (i % 5)
                        {
                            case 0:
                                key = 103;
                                break;
                            case 1:
                                key = 74;
                                break;
                            case 2:
                                key = 53;
                                break;
                            case 3:
                                key = 52;
                                break;
                            default:
                                key = 33;
                                break;
                        }
                        array[i] = (char) (array[i] ^ key);
                    }

                    return new String(array).intern();
                }

            }
