/*
 * Hosts the app's only screen and its stream session. onCreate builds a scrolling TextView, a
 * fresh BleCentral and the StreamSocketClient, then passes the intent's session extras to
 * connectAndJoinToUUID. Every NetworkCallback method ends in show, which appends a line on the UI
 * thread. onPingReceived also replies through the same client, and onDestroy disconnects it.
 */
package app.rolla.one

import android.app.Activity
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.widget.TextView

import app.rolla.one.blecentral.BleCentral
import app.rolla.one.enums.SimTypes
import app.rolla.one.networking.NetworkCallback
import app.rolla.one.networking.messages.MessageBase
import app.rolla.one.socketclient.StreamSocketClient

/**
 * The start. With a session in its intent (extras rtmp, token, uuid and simType) it connects to
 * the stream server and joins the session; it shows a line for each callback that arrives, binary
 * payloads by size. Without a session it connects to nothing.
 */
class MainActivity : Activity(), NetworkCallback {

    companion object {
        /**
         * Static, so the client can reach it: as StreamSocketClientTest shows, the guest-join
         * label takes the BIKE and HR device names from here.
         */
        var bleCentral: BleCentral? = null
    }

    private lateinit var screen: TextView
    private lateinit var streamSocketClient: StreamSocketClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        screen = TextView(this)
        screen.movementMethod = ScrollingMovementMethod()
        setContentView(screen)

        bleCentral = BleCentral()
        // Built before the rtmp check, so onDestroy can still disconnect it when onCreate returns
        // early.
        streamSocketClient = StreamSocketClient(this)

        val rtmp = intent.getStringExtra("rtmp") ?: return
        // A missing token becomes an empty string, which connects without a token query. A missing
        // simType or uuid throws, and simType must be an exact SimTypes name such as JOGGING.
        streamSocketClient.connectAndJoinToUUID(
            rtmp,
            intent.getStringExtra("token").orEmpty(),
            SimTypes.valueOf(intent.getStringExtra("simType")!!),
            intent.getStringExtra("uuid")!!
        )
    }

    override fun onDestroy() {
        // Disconnecting also cancels the readiness callbacks that are still waiting out their
        // delays.
        streamSocketClient.disconnect()
        super.onDestroy()
    }

    private fun show(line: String) {
        // Callbacks arrive off the main thread, so the append is posted to it. Under Robolectric
        // the line appears only once the main looper idles.
        runOnUiThread { screen.append("$line\n") }
    }

    override fun onStreamSocketConnected() = show("onStreamSocketConnected")
    override fun handleCadence(cadence: Int) = show("handleCadence $cadence")
    override fun handleDistance(distance: Float) = show("handleDistance $distance")
    override fun handleSpeed(speed: Float) = show("handleSpeed $speed")
    override fun handleElevationGain(elevationGain: Float) = show("handleElevationGain $elevationGain")
    override fun handleIncline(incline: Float) = show("handleIncline $incline")
    override fun handleTurningDirection(choices: String) = show("handleTurningDirection $choices")
    override fun handleEventCountdownFinished() = show("handleEventCountdownFinished")
    override fun handleMapLoaded() = show("handleMapLoaded")
    override fun handleRouteInfo(data: ByteArray) = show("handleRouteInfo ${data.size} bytes")
    override fun onAddAsset(data: ByteArray) = show("onAddAsset ${data.size} bytes")
    override fun onAssetsValidated(data: ByteArray) = show("onAssetsValidated ${data.size} bytes")
    override fun onMenuStructure(data: ByteArray) = show("onMenuStructure ${data.size} bytes")
    override fun onCCConfigurationMessage(data: ByteArray) = show("onCCConfigurationMessage ${data.size} bytes")
    override fun onAvatarLocation(data: ByteArray) = show("onAvatarLocation ${data.size} bytes")
    override fun handleOnBoardingFinished() = show("handleOnBoardingFinished")
    override fun handleJoggingTutorial() = show("handleJoggingTutorial")
    override fun onStreamReady() = show("onStreamReady")
    override fun sendStreamReadyMessage() = show("sendStreamReadyMessage")
    override fun sendRollaCloudResponse() = show("sendRollaCloudResponse")
    override fun onReadyToJoin() = show("onReadyToJoin")
    override fun handleEventProgress(finishTime: Float) = show("handleEventProgress $finishTime")

    /** pingRO and pingRW are the keep-alive pair: each ping is answered with code 8. */
    override fun onPingReceived() {
        show("onPingReceived")
        // emitData sends code 8 as pingRW with no arguments.
        streamSocketClient.emitData(MessageBase(8))
    }
}
