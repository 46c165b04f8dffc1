/*
 * Runs ActionRunnable with a target object and an arm code, one test per arm, and checks what each
 * arm does to its target. A DeferredRunnable is run once and then emptied, a
 * MaterialBackOrchestrator starts listening for back events, a PersistedQueue is written to
 * SharedPreferences, an IntentDelivery's task is completed and a view is detached. Each test
 * builds its own target and looks only at that target afterwards.
 */
package core

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import androidx.activity.BackEventCompat
import androidx.activity.ComponentActivity
import com.google.android.material.motion.MaterialBackHandler
import com.google.android.material.motion.MaterialBackOrchestrator
import com.sytaro.zefoynew.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import prefs.PersistedQueue
import shared.IntentDelivery
import widget.DetachableView

/** Arms 3, 16, 25, 26 and 28; the others run through the app's screens. */
@RunWith(RobolectricTestRunner::class)
class ActionRunnableTest {
    @Before fun setUp() = TestSupport.freshProcess()

    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun deferredRunnableRunsOnceAndIsCleared() {
        var runs = 0
        val deferred = DeferredRunnable { runs++ }
        ActionRunnable(deferred, 3).run()
        // Both runs share one DeferredRunnable, and the first run nulls its runnable, so the
        // second has nothing to call and runs stays 1.
        ActionRunnable(deferred, 3).run()
        assertEquals(1, runs)
        assertNull(deferred.runnable)
    }

    @Test
    fun backOrchestratorListensOnceTheTaskRuns() {
        // setup() takes the activity through create, start and resume, so the view below is
        // attached to a live window.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val view = FrameLayout(activity).also { activity.setContentView(it) }
        val orchestrator = MaterialBackOrchestrator(object : MaterialBackHandler {
            override fun startBackProgress(backEvent: BackEventCompat) {}
            override fun updateBackProgress(backEvent: BackEventCompat) {}
            override fun handleBackInvoked() {}
            override fun cancelBackProgress() {}
        }, view)
        // The app does not opt in to OnBackInvokedCallback, so the window drops the registration; the
        // orchestrator's delegate still holds the callback it registered.
        val delegate = MaterialBackOrchestrator::class.java.getDeclaredField("backCallbackDelegate").apply { isAccessible = true }.get(orchestrator)!!
        val callback = delegate.javaClass.superclass.getDeclaredField("onBackInvokedCallback").apply { isAccessible = true }
        // Null here shows that building the orchestrator registered nothing; only the run does.
        assertNull(callback.get(delegate))
        ActionRunnable(orchestrator, 16).run()
        assertNotNull(callback.get(delegate))
    }

    @Test
    fun queueIsStoredWithATrailingSeparatorPerEntry() {
        val prefs = context.getSharedPreferences("queue", Context.MODE_PRIVATE)
        val queue = PersistedQueue(prefs, "pending", ",").apply { items.add("a"); items.add("b") }
        ActionRunnable(queue, 25).run()
        assertEquals("a,b,", prefs.getString("pending", null))
        queue.items.clear()
        ActionRunnable(queue, 25).run()
        // An emptied queue stores an empty string rather than removing the key, so getString gives
        // "" instead of its null default.
        assertEquals("", prefs.getString("pending", null))
    }

    @Test
    fun slowIntentIsFinishedWithANullResult() {
        val delivery = IntentDelivery(Intent("com.google.firebase.MESSAGING_EVENT"))
        ActionRunnable(delivery, 26).run()
        assertTrue(delivery.completion.task.isSuccessful)
        assertNull(delivery.completion.task.result)
    }

    @Test
    fun viewIsRemovedFromItsParent() {
        val parent = FrameLayout(context)
        val view = View(context).also { parent.addView(it) }
        ActionRunnable(DetachableView(view), 28).run()
        assertNull(view.parent)
        assertEquals(0, parent.childCount)
        // Running again on a view that has no parent must return normally; the test fails if it
        // throws.
        ActionRunnable(DetachableView(view), 28).run()
    }
}
