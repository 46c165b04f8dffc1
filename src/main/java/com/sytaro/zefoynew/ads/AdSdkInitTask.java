/*
 * Wraps one of three ad SDK setup calls in a Runnable, chosen by mode and passed the stored
 * application.
 */
package com.sytaro.zefoynew.ads;

import android.app.Application;

public final class AdSdkInitTask implements Runnable {
    public final Application application;
    public final int mode;

    public AdSdkInitTask(Application application, int mode) {
        this.application = application;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0 -> AdSdkInitializer.startInitializationOnMainThread(this.application);
            case 1 -> AdSdkInitializer.initializeNetworks(this.application);
            // Any mode other than 0 or 1, negatives included, runs the mobile ads initialization.
            default -> AdSdkInitializer.initializeMobileAds(this.application);
        }
    }
}
