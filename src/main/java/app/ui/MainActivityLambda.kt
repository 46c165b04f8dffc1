/*
 * Adapts two unrelated two-argument callbacks to one Function2, chosen by selector. Selector 0
 * forwards the permission-denial lists to MainActivity, and any other value writes p2 into the
 * target array at the index held in extra, then advances that index.
 */
package app.ui

import android.content.SharedPreferences
import com.sytaro.zefoynew.MainActivity
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

class MainActivityLambda(
    val selector: Int,
    val target : Any,
    val extra: Any
): Function2<Any, Any, Unit> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any, p2: Any) {
        when(selector){
            0 -> MainActivity.onSomePermissionsDenied((target as MainActivity), (extra as SharedPreferences), p1 as List<String>, p2 as List<String>)
            else->{
                // Stores each folded context element at the next index
                (target as Array<CoroutineContext>)[(extra as Ref.IntRef).element++] = p2 as CoroutineContext.Element
            }
        }

    }



}
