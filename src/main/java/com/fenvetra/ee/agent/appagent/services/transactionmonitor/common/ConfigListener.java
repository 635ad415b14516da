/*
 * On any notification, whatever its source or argument, resets all request counters through
 * RequestCounter.resetAll.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.Observable;
import java.util.Observer;

/** Takes up the request counter limits again each time the snapshot settings change. */
class ConfigListener implements Observer {

    ConfigListener(RequestCounter owner) {
    }

    public void update(Observable observable, Object argument) {
        RequestCounter.resetAll();
    }
}
