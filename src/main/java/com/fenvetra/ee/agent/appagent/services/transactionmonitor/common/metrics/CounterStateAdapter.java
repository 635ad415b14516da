/*
 * Answers each counter query by forwarding it to the source inherited from CounterAdapter; a
 * current sample exists exactly when getCurrentSample returns non-null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

class CounterStateAdapter extends CounterAdapter {

    CounterStateAdapter(ThresholdSource source) {
        super(source);
    }

    @Override
    boolean hasCurrentSample() {
        return source.getCurrentSample() != null;
    }

    @Override
    boolean isStalled() {
        return source.isStalled();
    }

    @Override
    float getAverage() {
        return source.getAverage();
    }

    @Override
    float getPeak() {
        return source.getPeak();
    }

    @Override
    int getCount() {
        return source.getCount();
    }

    @Override
    int getTotal() {
        return source.getTotal();
    }

}
