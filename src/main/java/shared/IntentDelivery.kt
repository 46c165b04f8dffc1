package shared

import android.content.Intent
import com.google.android.gms.tasks.TaskCompletionSource

/**
 * An intent handed to a service, with the completion that is resolved once it is processed.
 */
class IntentDelivery(@JvmField val intent: Intent) {
    @JvmField
    val completion: TaskCompletionSource<Void?> = TaskCompletionSource()
}
