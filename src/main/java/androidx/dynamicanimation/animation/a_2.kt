package androidx.dynamicanimation.animation

import android.animation.ValueAnimator
import android.content.SharedPreferences
import android.os.Build
import android.os.SystemClock
import android.os.Trace
import android.util.Log
import android.view.Choreographer
import android.view.ViewGroup
import androidx.work.CoroutineWorker
import billing.PurchaseClient
import com.applovin.adview.AppLovinFullscreenActivity
import com.applovin.impl.communicator.CommunicatorMessageImpl
import com.applovin.impl.communicator.MessagingServiceImpl
import com.applovin.impl.mediation.ads.MaxFullscreenAdImpl
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.adPlacer.MaxAdPlacer
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.material.button.MaterialButton
import com.google.android.material.carousel.CarouselLayoutManager
import com.google.android.material.motion.MaterialBackOrchestrator
import com.google.firebase.appcheck.internal.DefaultTokenRefresher
import com.google.firebase.installations.FirebaseInstallations
import com.sytaro.zefoynew.SettingsActivity
import com.sytaro.zefoynew.ads.AdSdkInitializer
import com.sytaro.zefoynew.ads.AppOpenAdManager
import com.sytaro.zefoynew.auth.AuthStateManager
import com.onesignal.common.threading.Waiter
import com.onesignal.core.internal.application.impl.ApplicationService
import com.onesignal.core.internal.purchases.impl.TrackGooglePurchase
import com.onesignal.core.internal.startup.StartupService
import common.QueryContext
import core.DeferredRunnable
import core.PendingTask
import core.PurchasesQueryListener
import emoji.FontMetadataLoader
import prefs.PersistedQueue
import shared.EmojiMetadata
import shared.IntentDelivery
import storage.BufferUtils
import store.PurchaseClientImpl
import tracing.TraceSupport
import typeface.TypefaceSupport
import widget.DetachableView
import java.util.ArrayDeque

/**
 * Runs one action chosen by kind. The target must have the type that the chosen branch casts it
 * to, or run() throws ClassCastException. Kinds with no branch treat the target as a String.
 */
class a_2(target: Any?, kind: Int) : Runnable {
    @JvmField
    val a_5: Int = kind

    @JvmField
    val b: Any? = target

    // Writes the queued strings, each followed by the separator, to preferences.
    private fun a() {
        val queue = b as PersistedQueue
        // Holding the deque's monitor stops writers that lock it from changing the queue mid-join.
        // Every entry gets a trailing separator: ["a","b"] with "," stores "a,b,". An empty queue
        // stores an empty string.
        synchronized(queue.items as ArrayDeque<*>) {
            val editor = (queue.preferences as SharedPreferences).edit()
            val key = queue.key as String
            val builder = StringBuilder()
            for (s in queue.items as ArrayDeque<String>) {
                builder.append(s)
                builder.append(queue.separator as String)
            }
            // commit() writes synchronously, so the calling thread blocks until the value is
            // stored.
            editor.putString(key, builder.toString()).commit()
        }
    }

    override fun run() {
        when (a_5) {
            0 -> {
                // Advances every running animation by one frame.
                val handler = (b as d_2).c.b as d_2
                val frameTime = SystemClock.uptimeMillis()
                val animations = handler.b
                val currentTime = SystemClock.uptimeMillis()
                var index = 0
                while (index < animations.size) {
                    val animation = animations[index] as j_2?
                    index++
                    if (animation != null) {
                        val delays = handler.a
                        val startTime = delays.get(animation) as Long?
                        if (startTime != null) {
                            if (startTime >= currentTime) {
                                continue
                            }
                            delays.remove(animation)
                        }
                        val lastFrameTime = animation.g
                        // A zero last-frame time marks the first frame. Only the time is recorded
                        // and the current value reported, without advancing.
                        if (lastFrameTime == 0L) {
                            animation.g = frameTime
                            animation.c(animation.b)
                        } else {
                            animation.g = frameTime
                            val durationScale = j_2.b().g
                            // Elapsed time is stretched by the animator duration scale, so 16 ms
                            // at scale 0.5 steps 32 ms. Scale 0 uses the largest Int as the step,
                            // so the animation jumps toward its end in one frame.
                            val deltaT = if (durationScale == 0.0f) 2147483647L else ((frameTime - lastFrameTime) / durationScale).toLong()
                            var finished = false
                            // m asks to skip to the end. Any pending final position is applied,
                            // the value snaps to the final position with zero velocity, and the
                            // animation finishes this frame.
                            if (animation.m) {
                                val pendingPosition = animation.l
                                if (pendingPosition != Float.MAX_VALUE) {
                                    animation.k.i = pendingPosition.toDouble()
                                    animation.l = Float.MAX_VALUE
                                }
                                animation.b = animation.k.i.toFloat()
                                animation.a = 0.0f
                                animation.m = false
                                finished = true
                            } else {
                                // l holds a final position set while running; MAX_VALUE means
                                // none. The step is split: the first half moves toward the old
                                // target and the second half toward the new one. The halves use
                                // integer division, so 17 ms becomes two 8 ms steps.
                                if (animation.l != Float.MAX_VALUE) {
                                    val spring = animation.k
                                    val value = animation.b.toDouble()
                                    val velocity = animation.a.toDouble()
                                    val halfDeltaT = deltaT / 2L
                                    val state = spring.c(value, velocity, halfDeltaT)
                                    val spring2 = animation.k
                                    spring2.i = animation.l.toDouble()
                                    animation.l = Float.MAX_VALUE
                                    val state2 = spring2.c(state.a.toDouble(), state.b.toDouble(), halfDeltaT)
                                    animation.b = state2.a
                                    animation.a = state2.b
                                } else {
                                    val state = animation.k.c(animation.b.toDouble(), animation.a.toDouble(), deltaT)
                                    animation.b = state.a
                                    animation.a = state.b
                                }
                                // Keeps the value finite; -3.4028235E38f is -Float.MAX_VALUE.
                                animation.b = Math.max(animation.b, -3.4028235E38f)
                                animation.b = Math.min(animation.b, Float.MAX_VALUE)
                                val position = animation.b
                                val velocity = animation.a
                                val spring = animation.k
                                // The animation is at rest when both speed and distance to the
                                // final position are under the spring's thresholds. Snapping then
                                // ends the run instead of stepping on by tiny amounts.
                                if (Math.abs(velocity) < spring.e && Math.abs(position - spring.i.toFloat()) < spring.d) {
                                    animation.b = animation.k.i.toFloat()
                                    animation.a = 0.0f
                                    finished = true
                                }
                            }
                            animation.b = Math.max(Math.min(animation.b, Float.MAX_VALUE), -3.4028235E38f)
                            animation.c(animation.b)
                            if (finished) {
                                val listeners = animation.i
                                animation.f = false
                                val animationHandler = j_2.b()
                                animationHandler.a.remove(animation)
                                val runningAnimations = animationHandler.b
                                val position = runningAnimations.indexOf(animation)
                                // The slot is nulled rather than removed so the outer loop's index
                                // stays valid. f marks the list for compaction after the loop.
                                if (position >= 0) {
                                    runningAnimations[position] = null
                                    animationHandler.f = true
                                }
                                // Zeroing g makes a later start treat its next frame as a first
                                // frame.
                                animation.g = 0L
                                animation.c = false
                                for (i in 0 until listeners.size) {
                                    if (listeners[i] != null) {
                                        throw com.google.android.gms.measurement.internal.a_2.c(listeners, i)
                                    }
                                }
                                // Walking backwards keeps removals from shifting entries still to
                                // be checked.
                                for (i in listeners.size - 1 downTo 0) {
                                    if (listeners[i] == null) {
                                        listeners.removeAt(i)
                                    }
                                }
                            }
                        }
                    }
                }
                if (handler.f) {
                    // Backwards for the same reason: removing a null must not skip the entry after
                    // it.
                    for (i in animations.size - 1 downTo 0) {
                        if (animations[i] == null) {
                            animations.removeAt(i)
                        }
                    }
                    // With nothing running, the duration-scale listener is dropped. That
                    // ValueAnimator listener API exists only from API 33.
                    if (animations.size == 0 && Build.VERSION.SDK_INT >= 33) {
                        val scaleListenerHolder = handler.h
                        ValueAnimator.unregisterDurationScaleChangeListener(scaleListenerHolder.listener as b_2)
                        scaleListenerHolder.listener = null
                    }
                    handler.f = false
                }
                // A new frame is requested only while animations remain, so the loop stops once
                // all have finished.
                if (animations.size > 0) {
                    val scheduler = handler.e
                    val callback = handler.d
                    (scheduler.choreographer as Choreographer).postFrameCallback(c_2(callback))
                }
            }
            1 -> CoroutineWorker.a(b as CoroutineWorker)
            2 -> {
                val loader = b as FontMetadataLoader
                synchronized(loader.lock) {
                    // With no callback there is nobody to report to, so the fetch is skipped.
                    if (loader.loaderCallback == null) {
                        return
                    }
                }
                try {
                    val fontInfo = loader.fetchFonts()
                    val resultCode = fontInfo.resultCode
                    if (resultCode == 2) {
                        synchronized(loader.lock) {}
                    }
                    // Any non-zero result counts as failure. The throw lands in the outer catch
                    // and is reported through onFailed.
                    if (resultCode != 0) {
                        throw RuntimeException("fetchFonts result is not OK. (" + resultCode + ")")
                    }
                    val metadata = try {
                        val traceVersion = TraceSupport.version
                        // Each beginSection is matched by an endSection on both the success path
                        // and the error path, keeping this thread's trace sections balanced.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        val context = loader.context
                        val fontInfos = arrayOf(fontInfo)
                        val typefaceImpl = TypefaceSupport.impl
                        com.google.common.util.concurrent.a_2.G("TypefaceCompat.createFromFontInfo")
                        val typeface = try {
                            TypefaceSupport.impl.createFromFontInfo(context, fontInfos, 0)
                        } catch (e: Throwable) {
                            Trace.endSection()
                            throw e
                        }
                        Trace.endSection()
                        val buffer = BufferUtils.mapFile(loader.context, fontInfo.uri)
                        // A missing buffer or typeface fails the whole load, so no partial
                        // metadata is built.
                        if (buffer == null || typeface == null) {
                            throw RuntimeException("Unable to open file.")
                        }
                        val repo = try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            EmojiMetadata(typeface, com.google.common.util.concurrent.a_2.g0(buffer))
                        } catch (e: Throwable) {
                            val version = TraceSupport.version
                            Trace.endSection()
                            throw e
                        }
                        Trace.endSection()
                        repo
                    } catch (e: Throwable) {
                        val version = TraceSupport.version
                        Trace.endSection()
                        throw e
                    }
                    Trace.endSection()
                    // The callback is read and called under the lock, so it cannot race a change
                    // to loaderCallback. cleanUp runs after either outcome.
                    synchronized(loader.lock) {
                        loader.loaderCallback?.onLoaded(metadata)
                    }
                    loader.cleanUp()
                    return
                } catch (e: Throwable) {
                    synchronized(loader.lock) {
                        loader.loaderCallback?.onFailed(e)
                    }
                    loader.cleanUp()
                    return
                }
            }
            3 -> {
                val deferred = b as DeferredRunnable
                val runnable = deferred.runnable
                // The runnable is cleared only after it returns, so one that throws stays set.
                if (runnable != null) {
                    runnable.run()
                    deferred.runnable = null
                }
            }
            4 -> PendingTask.process(b as PendingTask)
            5 -> AppLovinFullscreenActivity.b(b as AppLovinFullscreenActivity)
            6 -> MessagingServiceImpl.d(b as CommunicatorMessageImpl)
            7 -> MaxFullscreenAdImpl.m(b as MaxFullscreenAdImpl)
            8 -> MaxFullscreenAdImpl.b_2.d(b as MaxFullscreenAdImpl.b_2)
            9 -> com.applovin.impl.sdk.b_2.a(b as com.applovin.impl.sdk.b_2)
            10 -> com.applovin.impl.sdk.f_2.a(b as com.applovin.impl.sdk.f_2)
            11 -> com.applovin.impl.sdk.network.b_2.d(b as com.applovin.impl.sdk.network.b_2)
            12 -> MaxNativeAdView.c(b as MaxNativeAdView)
            13 -> MaxAdPlacer.c(b as MaxAdPlacer)
            14 -> MaterialButton.a(b as MaterialButton)
            15 -> CarouselLayoutManager.d(b as CarouselLayoutManager)
            16 -> (b as MaterialBackOrchestrator).startListeningForBackCallbacksWithPriorityOverlay()
            17 -> DefaultTokenRefresher.b(b as DefaultTokenRefresher)
            18 -> FirebaseInstallations.d(b as FirebaseInstallations)
            19 -> AdSdkInitializer.dispatchInitializationStatus(b as InitializationStatus)
            20 -> AppOpenAdManager.runPostedTask(b as kotlin.jvm.internal.p_2)
            21 -> ApplicationService.b(b as Waiter)
            22 -> TrackGooglePurchase.a(b as TrackGooglePurchase)
            23 -> StartupService.a(b as StartupService)
            24 -> {
                val query = b as QueryContext
                val client = query.client as PurchaseClient
                val listener = PurchasesQueryListener(query, 24)
                (client as PurchaseClientImpl).queryPurchases(listener)
            }
            25 -> a()
            26 -> {
                val delivery = b as IntentDelivery
                Log.w("FirebaseMessaging", "Service took too long to process intent: " + delivery.intent.action + " finishing.")
                // Resolves the completion with null, ending the wait even though processing did
                // not report back.
                delivery.completion.trySetResult(null)
            }
            27 -> {
                // Restarts the app from its launch activity.
                val settingsActivity = b as SettingsActivity
                val flags = SettingsActivity.NO_FLAGS
                val launchIntentForPackage = settingsActivity.packageManager.getLaunchIntentForPackage(settingsActivity.packageName)
                if (launchIntentForPackage != null) {
                    // The flags are clear top (67108864), new task (268435456) and clear task
                    // (32768). Together they start the launch activity in a fresh task with
                    // nothing left above it.
                    launchIntentForPackage.addFlags(67108864)
                }
                if (launchIntentForPackage != null) {
                    launchIntentForPackage.addFlags(268435456)
                }
                if (launchIntentForPackage != null) {
                    launchIntentForPackage.addFlags(32768)
                }
                settingsActivity.startActivity(launchIntentForPackage)
                settingsActivity.finish()
                // Ending the process right after the start request means the app comes back up
                // with no in-memory state carried over.
                Runtime.getRuntime().exit(0)
            }
            28 -> {
                val view = (b as DetachableView).view
                val parent = view.parent
                // A view with no parent, or whose parent is not a ViewGroup, is left as it is.
                if (parent is ViewGroup) {
                    parent.removeView(view)
                }
            }
            else -> AuthStateManager.notifyAuthenticationFailed(b as String)
        }
    }
}
