/*
 * Drives the app the way a launch would. Each pass builds the named activity through its full
 * lifecycle, lets the main looper run, and follows whatever it starts next. The last screen
 * reached is rendered into a bitmap sized to its laid-out decor view and written as a PNG. Its
 * shown texts are printed in view-tree order.
 */
package host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The start (the host's part only): boots the manifest's application in Robolectric, starts the
 * launcher activity, follows the activities it starts until one waits for the user, then prints
 * that screen's class and visible texts and saves a PNG of it (path: -Dscreenshot=..., default
 * target/screen.png). Not a test: the README's start command runs it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        while (intent != null) {
            val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(cls, intent).setup().get()
            intent = null
            // Up to 20 idles of 500 ms, 10 s of looper time, wait for a start from the activity or
            // the application. A finishing activity with nothing started ends the walk and stays
            // the screen reported.
            for (i in 0 until 20) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
                intent = shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity
                if (intent != null || activity.isFinishing) break
            }
        }
        val root = activity!!.window.decorView.rootView
        println("Screen: ${activity.javaClass.name}")
        texts(root).forEach { println("  $it") }
        // The qualifiers fix 360x640 dp at xhdpi, twice the base density, so the screen is
        // 720x1280 px.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("screenshot", "target/screen.png"))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        // An empty text falls back to the hint; blank results are dropped, and hidden views are
        // skipped with their whole subtree.
        view is TextView -> listOfNotNull((view.text.ifEmpty { view.hint ?: "" }).toString().takeIf { it.isNotBlank() })
        else -> emptyList()
    }
}
