package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

interface RmiInterceptorMarker
{
}
