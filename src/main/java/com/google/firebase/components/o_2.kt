package com.google.firebase.components

import android.util.Log
import android.view.View
import androidx.appcompat.widget.z_2
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.firebase.abt.component.AbtRegistrar
import com.google.firebase.concurrent.ExecutorsRegistrar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.internal.model.CrashlyticsReport
import com.google.firebase.crashlytics.internal.send.DataTransportCrashlyticsReportSender
import com.google.firebase.datatransport.TransportRegistrar
import com.google.firebase.installations.FirebaseInstallationsRegistrar
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.internal.ConfigContainer
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler
import com.google.firebase.sessions.FirebaseSessionsRegistrar
import com.sytaro.zefoynew.MainActivity
import com.sytaro.zefoynew.firebase.FirebaseManager
import config.ConfigTarget
import config.Configurator
import eventcodec.EventCodec
import events.EncodableEvent
import executors.SharedExecutor
import hooks.Hook
import platform.LibraryVersion
import platform.UserAgentPublisher
import platform.VersionRegistrar
import sessions.EventLogger
import sessions.EventType
import sessions.SessionEvent
import sessions.SessionEvents
import transport.PayloadTransformer
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.ScheduledExecutorService

/**
 * _type picks the branch each interface method takes, so an instance is only meaningful for the
 * interfaces its type code was chosen for.
 */
class o_2(val _type: Int) : Configurator,
  OnFailureListener,
  PayloadTransformer,
  ComponentFactory<Any>,
  SuccessContinuation<Any?, Any?>,
  Continuation<Any?, Any?>,
  Hook,
  OnApplyWindowInsetsListener,
  OnCompleteListener<Any?> {

  /**
   * The logger is not kept. This instance always gets type 12, which apply handles in the
   * session-event branch.
   */
  constructor(logger: EventLogger) : this(12)

  /**
   * Every type other than 2 and 10 takes the session-event branch, so a mismatched input throws
   * ClassCastException at the cast.
   */
  override fun apply(input: Any): Any {
    return when (_type) {
      2 -> DataTransportCrashlyticsReportSender.a(input as CrashlyticsReport)

      10 -> {
        val report = input as EncodableEvent
        val transform = EventCodec.encoder
        val os = ByteArrayOutputStream()
        try {
          transform.encode(report, os)
        } catch (e: IOException) {
          // Encoding errors are ignored; whatever was written is returned
        }
        os.toByteArray()
      }

      else -> {
        val sessionInfo = input as SessionEvent
        val protoString = SessionEvents.encoder.encode(sessionInfo).toString()
        // The logged type is always SESSION_START; it is not read from sessionInfo.
        val eventType = EventType.SESSION_START
        Log.d("FirebaseSessions", "Session Event Type: ${eventType.name}")
        // Encoding as UTF-8 makes the bytes independent of the platform default charset.
        val bytes = protoString.toByteArray(Charsets.UTF_8)
        bytes
      }
    }
  }

  /**
   * Each branch returns a Task of its own result type; the unchecked cast exposes it as
   * Task<Any?>.
   */
  @Suppress("UNCHECKED_CAST")
  override fun then(input: Any?): Task<Any?> {
    return when (_type) {
      4 -> FirebaseRemoteConfig.g(input as ConfigFetchHandler.FetchResponse)
      5 -> FirebaseRemoteConfig.d(input as ConfigContainer)
      else -> FirebaseRemoteConfig.f(input as ConfigFetchHandler.FetchResponse)
    } as Task<Any?>
  }

  /**
   * The task's result and exception are never read: type 7 always yields 403 and every other type
   * yields -1.
   */
  override fun then(task: Task<Any?>): Any? {
    return when (_type) {
      7 -> 403
      else -> -1
    }
  }

  override fun configure(target: ConfigTarget?) {
  }

  override fun create(container: ComponentContainer): Any? {
    return when (_type) {
      3 -> FirebaseInstallationsRegistrar.a(container as z_2)
      11 -> {
        val backend = (container as z_2).c(Qualified.unqualified(LibraryVersion::class.java))
        // Double-checked: the field is read again inside the lock, so two threads that both saw
        // null don't each create a VersionRegistrar.
        var instance = VersionRegistrar.instance
        if (instance == null) {
          synchronized(VersionRegistrar::class.java) {
            instance = VersionRegistrar.instance
            if (instance == null) {
              instance = VersionRegistrar(0)
              VersionRegistrar.instance = instance
            }
          }
        }
        // Both null paths above assign instance, so the non-null assertion holds here.
        UserAgentPublisher(backend, instance!!)
      }
      14 -> FirebaseSessionsRegistrar.b(container as z_2)
      15 -> FirebaseSessionsRegistrar.a(container as z_2)
      21 -> AbtRegistrar.a(container as z_2)
      23 -> ExecutorsRegistrar.a.get() as ScheduledExecutorService
      24 -> ExecutorsRegistrar.c.get() as ScheduledExecutorService
      25 -> ExecutorsRegistrar.b.get() as ScheduledExecutorService
      26 -> SharedExecutor.INSTANCE
      28 -> TransportRegistrar.c(container as z_2)
      else -> TransportRegistrar.b(container as z_2)
    }
  }

  override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
    return when (_type) {
      20 -> MainActivity.applyInsets(view, insets)
      else -> {
        // The padding comes from the insets selected by mask 519. The insets are returned
        // unconsumed, so child views still receive them.
        val d = insets.a.g(519)
        view.setPadding(d.left, d.top, d.right, d.bottom)
        insets
      }
    }
  }

  override fun onComplete(task: Task<Any?>) {
    FirebaseManager.onTaskComplete(task)
  }

  override fun onFailure(exception: Exception) {
    FirebaseCrashlytics.a(exception)
  }
}
