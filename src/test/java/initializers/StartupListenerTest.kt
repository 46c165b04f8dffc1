/*
 * Checks that StartupListener, applied to a view's window insets, pads the view by the system-bar
 * insets and returns the same insets object it was given.
 */
package initializers

import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import com.sytaro.zefoynew.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartupListenerTest {
    @Before fun setUp() = TestSupport.freshProcess()

    @Test
    fun viewIsPaddedBySystemBarsAndInsetsPassOn() {
        val view = View(RuntimeEnvironment.getApplication())
        // The 300 px IME inset is there to show that it is ignored: the bottom padding stays at
        // the system-bar value of 4.
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
            .build()
        assertSame(insets, StartupListener().onApplyWindowInsets(view, insets))
        assertEquals(listOf(1, 2, 3, 4), listOf(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom))
    }
}
