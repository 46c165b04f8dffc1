/*
 * Supplies Firebase components with coroutine dispatchers built from executors registered under
 * the Background, Lightweight, Blocking and UiThread qualifiers. Each of the four shared companion
 * instances fixes one kind. The create method maps that kind to its qualifier, looks up the
 * Executor in the container and wraps it.
 */
package firebase.executors

import com.google.firebase.annotations.concurrent.Background
import com.google.firebase.annotations.concurrent.Blocking
import com.google.firebase.annotations.concurrent.Lightweight
import com.google.firebase.annotations.concurrent.UiThread
import com.google.firebase.components.ComponentContainer
import com.google.firebase.components.ComponentFactory
import com.google.firebase.components.Qualified
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

/** Executor [ComponentFactory] implementation. */
class ExecutorComponentFactory(val kind:Int): ComponentFactory<CoroutineDispatcher> {
    /**
     * The create method sends any kind other than 0, 1 or 2 to UiThread, so a new kind must add
     * its own branch there.
     */
    companion object{
        val background : ExecutorComponentFactory = ExecutorComponentFactory(0)
        val lightweight : ExecutorComponentFactory = ExecutorComponentFactory(1)
        val blocking : ExecutorComponentFactory = ExecutorComponentFactory(2)
        val uiThread : ExecutorComponentFactory = ExecutorComponentFactory(3)
    }
    override fun create(container: ComponentContainer): CoroutineDispatcher {
        return when(kind){
            0->dispatcher(container, Background::class.java)
            1->dispatcher(container, Lightweight::class.java)
            2->dispatcher(container, Blocking::class.java)
            else->dispatcher(container, UiThread::class.java)
        }
    }

    /**
     * Looks up the Executor registered under the given annotation and wraps it in a
     * CoroutineDispatcher.
     */
    fun dispatcher(container: ComponentContainer, annotation:Class<out Annotation>): CoroutineDispatcher {
        // Each call wraps the executor again with asCoroutineDispatcher; the resulting dispatcher
        // is not cached here.
        return container.get(Qualified(annotation, Executor::class.java)).asCoroutineDispatcher()

    }


}
