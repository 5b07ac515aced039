package app.rolla.one

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Plays the Android host's part for a try of the app, and no more: launches MainActivity with the
 * session in the system properties rtmp, token, uuid and simType (without rtmp, no session), idles
 * the main looper for -Dseconds (default 30) while socket events arrive, printing the screen's new
 * lines and the Log output, then destroys the activity. Surefire's default patterns skip it; it runs
 * alone with mvn test -Dtest=AppLauncher (see README).
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun launch() {
        // Sends Log output, logError included, to the console.
        ShadowLog.stream = System.out
        val intent = Intent()
        for (key in listOf("rtmp", "token", "uuid", "simType")) {
            // An absent property leaves the extra out, so without rtmp MainActivity joins nothing.
            System.getProperty(key)?.let { intent.putExtra(key, it) }
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val screen = controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView

        var shown = 0
        // seconds must parse as an integer, or this throws before anything runs.
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("seconds") ?: "30").toInt()
        while (System.currentTimeMillis() < end) {
            // Runs the runOnUiThread posts that socket threads queued; without idling, the screen
            // never grows.
            shadowOf(Looper.getMainLooper()).idle()
            // Prints only the text added since the last pass.
            screen.text.substring(shown).lines().filter { it.isNotEmpty() }.forEach { println("screen: $it") }
            shown = screen.text.length
            Thread.sleep(100)
        }
        controller.destroy()
    }
}
