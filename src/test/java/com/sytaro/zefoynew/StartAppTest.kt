/*
 * Walks the app from SplashActivity the way a launch would. After a fresh process, it builds each
 * activity, runs the looper until that activity starts another, prints the visible texts and saves
 * a PNG of the screen. It then builds the next activity from the started intent. The walk stops
 * when nothing is started or after four screens, and the test checks that the second screen is
 * onboarding. Native graphics and the fixed qualifiers (360×640 dp at xhdpi, so 720×1280 px) let
 * the window draw into a real bitmap.
 */
package com.sytaro.zefoynew

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sytaro.zefoynew.ui.onboarding.OnboardingActivity
import com.sytaro.zefoynew.ui.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The README's start command: Robolectric hosts the app. Launches SplashActivity through the manifest's
 * ZefoyApplication, lets time pass, follows each started activity, prints what each screen shows and
 * writes it to target/screens/<n>-<Activity>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartAppTest {

    @Test
    fun appStartsAndReachesItsFirstScreen() {
        // A fresh process, keeping the settings (system properties) the start command was given
        val settings = System.getProperties().clone() as java.util.Properties
        // freshProcess clears some system properties. The copy taken just before is restored right
        // after, so the run keeps every property it was started with.
        TestSupport.freshProcess()
        System.setProperties(settings)
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val screens = mutableListOf<String>()
        var next: Intent? = runUntilNextActivity(activity)
        show(activity, screens.size).also { screens += it }
        // The cap of four screens ends the walk even if activities keep starting one another.
        while (next != null && screens.size < 4) {
            // The next class is loaded from the intent's component name; asSubclass fails at once
            // if it is not an Activity.
            val type = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(type, next).setup().get()
            next = runUntilNextActivity(activity)
            show(activity, screens.size).also { screens += it }
        }
        // Screen 0 is the splash; the one after it must be onboarding.
        assertEquals(OnboardingActivity::class.java.simpleName, screens[1])
    }

    // Lets the main looper and the app's background work run for up to 15 s of app time.
    private fun runUntilNextActivity(activity: Activity): Intent? {
        // 150 rounds of 100 ms app time give up to 15 s of app time. The 20 ms sleeps add about 3
        // s of real time for background threads.
        repeat(150) {
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // One last check after the loop; null means the activity started nothing.
        return shadowOf(activity).nextStartedActivity
    }

    private fun show(activity: Activity, index: Int): String {
        val name = activity.javaClass.simpleName
        val root = activity.window.decorView
        println("=== Screen $index: $name")
        printTexts(root)
        // Screens that have not been laid out are not drawn, since a bitmap needs a width and
        // height above zero.
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // For example, "target/screens/1-OnboardingActivity.png"; missing parent folders are
            // created.
            val file = File("target/screens/$index-$name.png").apply { parentFile?.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("    (screenshot: ${file.path})")
        }
        return name
    }

    private fun printTexts(view: View) {
        // A hidden view is skipped together with its whole subtree.
        if (!view.isShown) return
        // A TextView prints its text; any other view prints its content description in brackets.
        // Children are visited depth first.
        if (view is TextView && view.text.isNotEmpty()) println("    ${view.javaClass.simpleName}: ${view.text}")
        else if (!view.contentDescription.isNullOrEmpty()) println("    ${view.javaClass.simpleName} [${view.contentDescription}]")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
