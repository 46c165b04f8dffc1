package firebase.executors

import androidx.appcompat.widget.z_2
import com.google.firebase.annotations.concurrent.Background
import com.google.firebase.annotations.concurrent.Blocking
import com.google.firebase.annotations.concurrent.Lightweight
import com.google.firebase.annotations.concurrent.UiThread
import com.google.firebase.components.ComponentContainer
import com.google.firebase.components.ComponentFactory
import com.google.firebase.components.Qualified
import java.util.concurrent.Executor
import m6.t0_2

/** Executor [ComponentFactory] implementation. */
class ExecutorComponentFactory(val kind:Int): ComponentFactory {
    /**
     * These are shared instances, one per executor qualifier. kind tells create() which qualifier
     * to look up.
     */
    companion object{
        val background : ExecutorComponentFactory = ExecutorComponentFactory(0);
        val lightweight : ExecutorComponentFactory = ExecutorComponentFactory(1);
        val blocking : ExecutorComponentFactory = ExecutorComponentFactory(2);
        val uiThread : ExecutorComponentFactory = ExecutorComponentFactory(3);
    }
    override fun create(container: ComponentContainer): Any {
        // Any kind outside 0..2 falls back to the UiThread qualifier.
        return when(kind){
            0->dispatcher(container, Background::class.java)
            1->dispatcher(container, Lightweight::class.java)
            2->dispatcher(container, Blocking::class.java)
            else->dispatcher(container, UiThread::class.java)
        }
    }

    /**
     * Looks up the Executor registered under the given annotation and wraps it in t0_2. container
     * must be a z_2, otherwise the cast throws ClassCastException.
     */
    fun dispatcher(container: ComponentContainer, annotation:Class<out Annotation>): t0_2 {
        val q = Qualified(annotation,Executor::class.java);
        return t0_2((container as z_2).e(q) as Executor);

    }


}
