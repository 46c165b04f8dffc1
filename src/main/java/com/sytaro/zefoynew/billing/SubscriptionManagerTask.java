/*
 * Runnable that forwards its SubscriptionManager to one of seven static handlers chosen by mode.
 * Values 0 to 5 select purchase completion, the failure and cancellation toasts, and the UI
 * notifications.
 */
package com.sytaro.zefoynew.billing;

public final class SubscriptionManagerTask implements Runnable {
    public final int mode;
    public final SubscriptionManager manager;

    public SubscriptionManagerTask(SubscriptionManager manager, int mode) {
        this.manager = manager;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0 -> SubscriptionManager.notifyPurchaseCompleted(this.manager);
            case 1 -> SubscriptionManager.showDetailsFailedToast(this.manager);
            case 2 -> SubscriptionManager.showPurchaseCancelledToast(this.manager);
            case 3 -> SubscriptionManager.showPurchaseFailedToast(this.manager);
            case 4 -> SubscriptionManager.notifyPurchaseUpdatedOnUi(this.manager);
            case 5 -> SubscriptionManager.notifyPurchaseFailedUi(this.manager);
            // Any mode outside 0 to 5, such as 6 or -1, shows the subscription unavailable toast.
            default -> SubscriptionManager.showSubscriptionUnavailableToast(this.manager);
        }
    }
}
