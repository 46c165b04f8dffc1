/*
 * Runnable that hands its callback to SubscriptionManager.invokeCallback. Mode 0, mode 1 and any
 * other value all make that same call, so mode has no effect on behavior.
 */
package com.sytaro.zefoynew.billing;

import callback.SubscriptionCallback;

public final class SubscriptionInitTask implements Runnable {
    public final int mode;
    public final SubscriptionCallback callback;

    public SubscriptionInitTask(SubscriptionCallback callback, int mode) {
        this.callback = callback;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0 -> SubscriptionManager.invokeCallback(this.callback);
            case 1 -> SubscriptionManager.invokeCallback(this.callback);
            default -> SubscriptionManager.invokeCallback(this.callback);
        }
    }
}
