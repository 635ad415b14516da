package com.fenvetra.ee.agent.appagent.kernel;

/**
* Shuts down the owner's instance, if any, and clears it.
*/
class ShutdownThread extends Thread {
    final KernelHolder owner;

    ShutdownThread(KernelHolder owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.instance != null) {
            owner.instance.shutdown();
            owner.instance = null;
        }
    }
}
