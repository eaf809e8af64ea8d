/*
 * Gives each job test the same setup and a set of short helpers. The cloud is reset before every
 * test. Activities are launched and then followed through the intents they start, views are
 * clicked or filled in, and the latest alert or toast is read back. Most helpers end by running
 * the main looper, so posted and delayed work has finished before a test asserts.
 */
package tw.rendalia.orbis

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.aylanetworks.aylasdk.AylaCloud
import com.norsatra.frontier.MyApplication
import com.norsatra.frontier.util.AccountManager
import com.norsatra.frontier.util.ErrorListener
import com.norsatra.frontier.util.SuccessListener
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** What every job test shares: a fresh stand-in cloud, the app, and short ways to drive screens. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Casts the Robolectric application, so the test run must use MyApplication or every use of
     * app throws.
     */
    val app: MyApplication get() = RuntimeEnvironment.getApplication() as MyApplication

    @Before
    fun resetCloud() = AylaCloud.reset()

    /** Runs the main looper for [ms] of simulated time, delayed posts included. */
    fun idle(ms: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Uses the given intent, so its extras reach the activity, or else a bare intent aimed at cls.
     * setup drives the activity to resumed, and idle then lets 500 ms of startup posts run.
     */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent ?: Intent(app, cls)).setup().get().also { idle() }

    /** Opens the activity that [from] started last, as the system would. */
    fun open(from: Activity): Activity {
        // Takes the most recent start off Robolectric's record of started activities, so a later
        // started or open on the same activity will not see it again.
        val next = shadowOf(from).nextStartedActivity ?: error("${from.javaClass.simpleName} started nothing")
        return launch(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next)
    }

    fun started(from: Activity): Intent? = shadowOf(from).nextStartedActivity

    fun click(a: Activity, id: Int) {
        a.findViewById<View>(id).performClick(); idle()
    }

    fun type(a: Activity, id: Int, text: String) = a.findViewById<TextView>(id).setText(text)

    /**
     * Null when no dialog has been shown yet, when the latest dialog is not an AlertDialog, or
     * when it has no message.
     */
    fun alertMessage(): String? = (ShadowAlertDialog.getLatestDialog() as? AlertDialog)
        ?.let { shadowOf(it).message?.toString() }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** A confirmed account signed in through the app's own AccountManager. */
    fun signIn(email: String = "ann@example.com", password: String = "Secret123"): String {
        AylaCloud.createAccount(email, password)
        var error: Exception? = null
        // The listeners only record a failure. idle lets the login complete, and then any recorded
        // error is rethrown so that a failed sign-in fails the test.
        AccountManager.instance.login(app, email, password, object : SuccessListener<Void> {
            override fun onSuccess(obj: Void?) {}
        }, object : ErrorListener {
            override fun onError(e: Exception) { error = e }
        })
        idle()
        error?.let { throw it }
        return email
    }
}
