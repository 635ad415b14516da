package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.commonservices.metricgeneration.MetricGenerationEvents;

import java.util.Observable;
import java.util.Observer;

/**
 * Tells the registered parts each time the agent's metrics have been generated.
 */
public class ConfigNotifier extends Observable {

    public void register(Observer observer) {
        addObserver(observer);
    }

    public void generationComplete() {
        setChanged();
        notifyObservers(MetricGenerationEvents.GENERATION_COMPLETE);
    }
}
