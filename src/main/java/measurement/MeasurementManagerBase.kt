/*
 * Subclasses supply each operation, and callers listen to the returned future instead of blocking.
 */
package measurement

import android.net.Uri
import android.view.InputEvent
import com.google.common.util.concurrent.ListenableFuture

/**
 * The measurement calls offered as ListenableFutures.
 */
abstract class MeasurementManagerBase {
    /**
     * The future carries the status as an Int.
     */
    abstract fun getMeasurementApiStatus(): ListenableFuture<Int>

    abstract fun registerSource(attributionSource: Uri, event: InputEvent?): ListenableFuture<Unit>

    abstract fun registerTrigger(trigger: Uri): ListenableFuture<Unit>
}
