/*
 * Resolves each reflective member once, on first use of the object, through lookup, which turns
 * any failure into null. RecreateLifecycleCallbacks checks the two stop methods for null and reads
 * the fields with !! inside its own try.
 */
package recreate

import android.app.Activity
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.lang.reflect.Field
import java.lang.reflect.Method

/**
 * The ActivityThread members that relaunch an activity below API 28, looked up by reflection; each
 * is null where this platform lacks it.
 */
object RecreateReflection {
    /**
     * This handler lets any thread post work to the main thread.
     */
    @JvmField
    val mainHandler: Handler = Handler(Looper.getMainLooper())

    private val activityThreadClass: Class<*>? = lookup { Class.forName("android.app.ActivityThread") }

    /**
     * isAccessible lets these private Activity fields be read.
     */
    @JvmField
    val mainThreadField: Field? = lookup { Activity::class.java.getDeclaredField("mMainThread").apply { isAccessible = true } }

    @JvmField
    val tokenField: Field? = lookup { Activity::class.java.getDeclaredField("mToken").apply { isAccessible = true } }

    @JvmField
    val stopActivityCompatMethod: Method? = lookup {
        // If the ActivityThread class was not found, !! throws here and lookup yields null.
        activityThreadClass!!.getDeclaredMethod("performStopActivity", IBinder::class.java, Boolean::class.javaPrimitiveType, String::class.java)
            .apply { isAccessible = true }
    }

    @JvmField
    val stopActivityMethod: Method? = lookup {
        // This lookup uses the same method name as above, without the trailing String parameter.
        activityThreadClass!!.getDeclaredMethod("performStopActivity", IBinder::class.java, Boolean::class.javaPrimitiveType)
            .apply { isAccessible = true }
    }

    // Only API 26 and 27 relaunch through requestRelaunchActivity.
    @JvmField
    val relaunchActivityMethod: Method? = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) lookup {
        activityThreadClass!!.getDeclaredMethod(
            "requestRelaunchActivity", IBinder::class.java, List::class.java, List::class.java,
            Int::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Configuration::class.java,
            Configuration::class.java, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType
        ).apply { isAccessible = true }
    } else null

    /**
     * Catching Throwable means errors as well as exceptions become null.
     */
    private fun <T> lookup(find: () -> T): T? = try {
        find()
    } catch (e: Throwable) {
        null
    }
}
