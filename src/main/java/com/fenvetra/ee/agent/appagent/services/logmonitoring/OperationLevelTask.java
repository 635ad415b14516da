package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.OperationRequest;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.util.javaspecific.Runnable;
import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.util.org.apache.log4j.Logger;

class OperationLevelTask implements Runnable {

    final MonitorService monitor;

    private static final String[] strings = {
            decode("".toCharArray()),
            decode("".toCharArray()),
            decode("".toCharArray()),
            decode("".toCharArray())};

    private OperationLevelTask(MonitorService paramMonitorService)
    {
        this.monitor = paramMonitorService;
    }

    public void run()
    {
        boolean bool = RuntimeFlags.controlFlag;

        if (MonitorService.isStopped(this.monitor))
            return;
        try
        {
            OperationRequest localOperationRequest = MonitorService.getOperationQueue(this.monitor).poll();

            if (localOperationRequest != null) {
                handled:
                {
                    if (localOperationRequest.isCompleted()) {
                        boolean bool1 = MonitorService.getOperationQueue(this.monitor).isSuccessful();

                        completedStatus:
                        if (localOperationRequest.getId() != -1L) {
                            if (bool1) {
                                MonitorService.getOperationStatuses(this.monitor).put(Long.valueOf(localOperationRequest.getId()), AppAgentOperationStatus.SUCCESSFUL);

                                MonitorService.getLogger(this.monitor).info(strings[3] + localOperationRequest + strings[0]);
                                if (!bool) {
                                    break completedStatus;
                                }
                            }
                            MonitorService.getOperationStatuses(this.monitor).put(Long.valueOf(localOperationRequest.getId()), AppAgentOperationStatus.FAILED);

                            MonitorService.getLogger(this.monitor).info(strings[3] + localOperationRequest + strings[2]);
                        }

                        MonitorService.getOperationQueue(this.monitor).setCurrentOperation(null);
                        if (!bool) {
                            break handled;
                        }
                    }
                    if (System.currentTimeMillis() >= localOperationRequest.getStartTime() + localOperationRequest.getDelay())
                    {
                        String str = localOperationRequest.getLoggerName();
                        Level localLevel = localOperationRequest.getLevel();
                        Logger.getLogger(str).setLevel(localLevel);

                        boolean bool2 = MonitorService.getOperationQueue(this.monitor).isSuccessful();

                        timedStatus:
                        if (localOperationRequest.getId() != -1L) {
                            if (bool2) {
                                MonitorService.getOperationStatuses(this.monitor).put(Long.valueOf(localOperationRequest.getId()), AppAgentOperationStatus.SUCCESSFUL);

                                MonitorService.getLogger(this.monitor).info(strings[3] + localOperationRequest + strings[0]);
                                if (!bool) {
                                    break timedStatus;
                                }
                            }
                            MonitorService.getOperationStatuses(this.monitor).put(Long.valueOf(localOperationRequest.getId()), AppAgentOperationStatus.FAILED);

                            MonitorService.getLogger(this.monitor).info(strings[3] + localOperationRequest + strings[2]);
                        }

                        MonitorService.getOperationQueue(this.monitor).setCurrentOperation(null);
                    }
                }
            }

            MonitorService.getOperationProcessor(this.monitor).process();
        } catch (Throwable localThrowable) {
            MonitorService.getLogger(this.monitor).error(strings[1], localThrowable);
        }
    }

    OperationLevelTask(MonitorService paramMonitorService, AccessMarker paramAccessMarker)
    {
        this(paramMonitorService);
    }

    private static String decode(char[] paramArrayOfChar) {
        for (int i = 0; i < paramArrayOfChar.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 30;
                break;
            case 1:
                key = 118;
                break;
            case 2:
                key = 91;
                break;
            case 3:
                key = 32;
                break;
            default:
                key = 10;
                break;
            }
            paramArrayOfChar[i] = (char) (paramArrayOfChar[i] ^ key);
        }
        return new String(paramArrayOfChar).intern();
    }
}
