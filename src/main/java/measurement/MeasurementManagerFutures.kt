/*
 * Exposes the suspend-based MeasurementManager through ListenableFuture results, for callers that
 * do not use coroutines. Every method starts an async job on Dispatchers.Default in a fresh
 * CoroutineScope, calls the matching delegate method and converts the Deferred with
 * asListenableFuture. As a result, a delegate exception surfaces when the future is read.
 */
package measurement

import android.net.Uri
import android.view.InputEvent
import androidx.privacysandbox.ads.adservices.common.ExperimentalFeatures
import androidx.privacysandbox.ads.adservices.measurement.DeletionRequest
import androidx.privacysandbox.ads.adservices.measurement.MeasurementManager
import androidx.privacysandbox.ads.adservices.measurement.SourceRegistrationRequest
import androidx.privacysandbox.ads.adservices.measurement.WebSourceRegistrationRequest
import androidx.privacysandbox.ads.adservices.measurement.WebTriggerRegistrationRequest
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.guava.asListenableFuture

/**
 * The scopes have no parent job, so a running call stops early only when its returned future is
 * cancelled.
 */
class MeasurementManagerFutures(val delegate: MeasurementManager) : MeasurementManagerBase() {
    override fun getMeasurementApiStatus(): ListenableFuture<Int> {
        // The Int is the delegate's measurement API status value, passed through unchanged.
        return CoroutineScope(Dispatchers.Default).async { delegate.getMeasurementApiStatus() }.asListenableFuture()
    }
    override fun registerSource(attributionSource: Uri, event: InputEvent?): ListenableFuture<Unit> {
        return CoroutineScope(Dispatchers.Default).async { delegate.registerSource(attributionSource, event) }.asListenableFuture()
    }

    override fun registerTrigger(trigger: Uri): ListenableFuture<Unit> {
        return CoroutineScope(Dispatchers.Default).async { delegate.registerTrigger(trigger) }.asListenableFuture()
    }
    fun deleteRegistrations(deletionRequest: DeletionRequest): ListenableFuture<Unit>{
        return CoroutineScope(Dispatchers.Default).async { delegate.deleteRegistrations(deletionRequest) }.asListenableFuture()
    }
    /**
     * Callers must opt in to RegisterSourceOptIn, as the annotation requires.
     */
    @ExperimentalFeatures.RegisterSourceOptIn
    fun registerWebSource(request: WebSourceRegistrationRequest): ListenableFuture<Unit> {
        return CoroutineScope(Dispatchers.Default).async { delegate.registerWebSource(request) }.asListenableFuture()
    }
    fun registerWebTrigger(request: WebTriggerRegistrationRequest): ListenableFuture<Unit> {
        return CoroutineScope(Dispatchers.Default).async { delegate.registerWebTrigger(request) }.asListenableFuture()
    }

    /**
     * Takes a SourceRegistrationRequest and calls the delegate's registerSource overload for that
     * request type.
     */
    fun registerAttributionRequest(request: SourceRegistrationRequest): ListenableFuture<Unit> {
        return CoroutineScope(Dispatchers.Default).async { delegate.registerSource(request) }.asListenableFuture()
    }


}
