/*
 * Runnable that, by mode, either shows the unavailable toast or restarts an activity. On API 28
 * and up the restart is plain recreate(). Below that, it tries a relaunch through reflected
 * activity thread members, registering lifecycle callbacks and posting two steps to the reflected
 * handler around the attempt. A missing reflected member, a null token or thread, or any thrown
 * error falls back to recreate().
 */
package com.sytaro.zefoynew.billing;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Handler;

import java.lang.reflect.Method;

import recreate.RecreateLifecycleCallbacks;
import recreate.RecreateReflection;
import recreate.RecreateStep;

public final class ActivityRecreateTask implements Runnable {
    public final Activity activity;
    public final int mode;

    public ActivityRecreateTask(Activity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void run() {
        // Mode 0 only shows the toast; every other mode takes the restart path below.
        switch (mode) {
            case 0 -> SubscriptionManager.showUnavailableToast(this.activity);
            default -> {
                Activity activity = this.activity;
                // Nothing is done for an activity that is already finishing.
                if (activity.isFinishing()) {
                    return;
                }

                Handler mainHandler = RecreateReflection.mainHandler;
                Method restartActivityByTokenMethod = RecreateReflection.relaunchActivityMethod;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    activity.recreate();
                    return;
                }

                // Below API 28, relaunch through the reflected activity thread; fall back to recreate() otherwise
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
                    if (restartActivityByTokenMethod == null) {
                        activity.recreate();
                        return;
                    }

                }
                // With neither stop method available, the reflected path is skipped entirely.
                if ((RecreateReflection.stopActivityCompatMethod == null && RecreateReflection.stopActivityMethod == null)) {
                    activity.recreate();
                    return;
                }
                try
                {
                    // Only API 26 and 27 invoke the reflected relaunch; older versions still
                    // register the callbacks and post both steps, but call recreate() themselves
                    // inside the try.
                    boolean isModern = Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1;
                    Object token = RecreateReflection.tokenField.get(activity);
                    if (token == null) {
                        activity.recreate();
                        return;
                    }

                    Object activityThread = RecreateReflection.mainThreadField.get(activity);
                    if (activityThread == null) {
                        activity.recreate();
                        return;
                    }

                    Application application = activity.getApplication();
                    // The callbacks are registered before any relaunch is attempted, and the same
                    // instance is handed to both posted steps.
                    RecreateLifecycleCallbacks callbacks = new RecreateLifecycleCallbacks(activity);
                    application.registerActivityLifecycleCallbacks(callbacks);

                    // Step 15 is queued before the relaunch call and step 16 after it, so the
                    // handler receives them in that order.
                    mainHandler.post(new RecreateStep(15, callbacks, token));

                    try
                    {
                        if (isModern) {
                            // The Booleans are boxed because Method.invoke takes its arguments as
                            // Objects.
                            restartActivityByTokenMethod.invoke(
                                    activityThread,
                                    token,
                                    null, null, 0,
                                    Boolean.FALSE,
                                    null, null,
                                    Boolean.FALSE,
                                    Boolean.FALSE);
                        } else {
                            activity.recreate();
                        }
                    }
                    finally
                    {
                        // Because this post sits in finally, step 16 is queued even when the
                        // relaunch throws; the throw then reaches the catch below and ends in
                        // recreate().
                        mainHandler.post(
                                new RecreateStep(16, application, callbacks));
                    }
                    return;

                }
                catch (Throwable ignored) {}
                // Reached only when a reflected call threw, since every successful branch above
                // returns first.
                activity.recreate();
            }
        }
    }
}
