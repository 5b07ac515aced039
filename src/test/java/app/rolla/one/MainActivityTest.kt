/*
 * Runs MainActivity under Robolectric against the StandIn server. A session intent must connect,
 * join with the extras, show incoming events on screen and answer a ping with pingRW. Each check
 * idles the main looper first, because show posts its lines there.
 */
package app.rolla.one

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startJoinsTheSessionShowsWhatTheServerSendsAndAnswersPings() {
        StandIn.mark()
        val intent = Intent()
            .putExtra("rtmp", "rtmp://localhost:1935/live/key")
            .putExtra("token", "start-token")
            .putExtra("uuid", "start-uuid")
            .putExtra("simType", "JOGGING")
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val screen = controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        fun shows(line: String) = eventually {
            shadowOf(Looper.getMainLooper()).idle()
            screen.text.contains(line)
        }

        shows("onStreamSocketConnected")
        assertEquals(listOf("start-token", "https://localhost", "JOGGING", "start-uuid"), StandIn.args("joinToUUID"))

        StandIn.emit("cadence", 87)
        StandIn.emit("routeInfoMessage", byteArrayOf(1, 2, 3))
        shows("handleCadence 87")
        shows("handleRouteInfo 3 bytes")

        StandIn.emit("pingRO")
        shows("onPingReceived")
        // StandIn.args polls until pingRW appears, so this line also waits for the reply; the
        // empty list means the reply had no arguments.
        assertEquals(emptyList<Any?>(), StandIn.args("pingRW"))

        controller.destroy()
    }
}
