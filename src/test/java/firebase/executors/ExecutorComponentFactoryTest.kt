/*
 * Builds a Firebase ComponentRuntime with four distinct executors, one under each of the
 * Background, Lightweight, Blocking and UiThread qualifiers. It then checks that each
 * ExecutorComponentFactory creates an ExecutorCoroutineDispatcher wrapping the very executor of
 * its qualifier.
 */
package firebase.executors

import com.google.firebase.annotations.concurrent.Background
import com.google.firebase.annotations.concurrent.Blocking
import com.google.firebase.annotations.concurrent.Lightweight
import com.google.firebase.annotations.concurrent.UiThread
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRuntime
import com.google.firebase.components.Qualified
import com.sytaro.zefoynew.TestSupport
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class ExecutorComponentFactoryTest {
    @Before fun setUp() = TestSupport.freshProcess()

    @Test
    fun eachFactoryWrapsTheExecutorOfItsQualifier() {
        val qualifiers = listOf(Background::class.java, Lightweight::class.java, Blocking::class.java, UiThread::class.java)
        // Each Executor(Runnable::run) call makes a new object, so assertSame can tell the four
        // apart even though all of them run tasks inline.
        val executors = qualifiers.map { Executor(Runnable::run) }
        val builder = ComponentRuntime.builder(Executor(Runnable::run))
        qualifiers.zip(executors).forEach { (q, e) -> builder.addComponent(Component.of(e, Qualified.qualified(q, Executor::class.java))) }
        val runtime = builder.build()
        // The factories follow the qualifier order, so zipping them with executors pairs each
        // factory with its own executor; the factory built from 7 is checked against executors[3].
        val factories = with(ExecutorComponentFactory) { listOf(background, lightweight, blocking, uiThread, ExecutorComponentFactory(7)) }
        // Any other kind falls back to the UiThread executor.
        (executors + executors[3]).zip(factories).forEach { (executor, factory) ->
            assertSame(executor, (factory.create(runtime) as ExecutorCoroutineDispatcher).executor)
        }
    }
}
