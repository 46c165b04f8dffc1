/*
 * Checks ActivityRecreateTask on a bare ComponentActivity. Run on a live activity, it destroys
 * that activity, and after the looper drains, the controller holds a new instance. Run on a
 * finishing activity, it leaves that instance in place and not destroyed.
 */
package com.sytaro.zefoynew.billing

import androidx.activity.ComponentActivity
import com.sytaro.zefoynew.TestSupport
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivityRecreateTaskTest {
    @Before fun setUp() = TestSupport.freshProcess()

    @Test
    fun recreatesTheActivityUnlessItIsFinishing() {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val first = controller.get()
        ActivityRecreateTask(first, 1).run()
        TestSupport.idle()
        assertTrue(first.isDestroyed)
        val second = controller.get()
        assertNotSame(first, second)
        // Finishing first is the case where the task must do nothing.
        second.finish()
        ActivityRecreateTask(second, 1).run()
        TestSupport.idle()
        assertSame(second, controller.get())
        assertFalse(second.isDestroyed)
    }
}
