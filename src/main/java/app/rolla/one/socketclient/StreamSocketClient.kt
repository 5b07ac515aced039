/*
 * Maintains a Socket.IO connection to a streaming session server and exchanges gameplay events
 * with it. connect turns an RTMP address into an https session URL, builds the socket with
 * reconnection options, and registers one listener per server event. Each listener unpacks the
 * event's first argument and passes it to NetworkCallback. Outgoing traffic goes through emitData,
 * which switches on the message type code and calls a private helper that sends a named event only
 * while isConnected is true. Readiness flags and three delayed coroutine jobs are shared state:
 * connect, a server disconnect and disconnect all cancel the jobs, and disconnect must run before
 * connect can build a new socket.
 */
package app.rolla.one.socketclient

import android.os.Build
import android.util.Log

import app.rolla.one.MainActivity
import app.rolla.one.blecentral.enums.DeviceType
import app.rolla.one.enums.SimTypes
import app.rolla.one.model.RouteModel
import app.rolla.one.model.UserAccount
import app.rolla.one.model.UserGameData
import app.rolla.one.networking.NetworkCallback
import app.rolla.one.networking.messages.ActivePlayerDataMessage
import app.rolla.one.networking.messages.ActivityTypeMessage
import app.rolla.one.networking.messages.AveragePaceMessage
import app.rolla.one.networking.messages.AverageSpeedMessage
import app.rolla.one.networking.messages.BatteryLevelMessage
import app.rolla.one.networking.messages.CadenceMessage
import app.rolla.one.networking.messages.CadenceUpdateTypeMessage
import app.rolla.one.networking.messages.CaloriesMessage
import app.rolla.one.networking.messages.ChangeCameraMessage
import app.rolla.one.networking.messages.CyclingCadenceMessage
import app.rolla.one.networking.messages.DeviceDataMessage
import app.rolla.one.networking.messages.HeartRateMessage
import app.rolla.one.networking.messages.MessageBase
import app.rolla.one.networking.messages.MovingTimeMessage
import app.rolla.one.networking.messages.PickedJunctionDirMessage
import app.rolla.one.networking.messages.PowerMessage
import app.rolla.one.networking.messages.PropulsionMessage
import app.rolla.one.networking.messages.SetTrainingTargetValueMultiplierMessage
import app.rolla.one.networking.messages.SimpleGoalMessage
import app.rolla.one.networking.messages.SimpleGoalTargetMessage
import app.rolla.one.networking.messages.SpeedMessage
import app.rolla.one.networking.messages.StepMessage
import app.rolla.one.networking.messages.UpdateTimeMessage
import app.rolla.one.socketclient.interfaces.RollaHttpClientCallback
import app.rolla.one.util.logError

import com.google.gson.Gson

import io.socket.client.IO
import io.socket.client.Socket

import java.net.URI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

import okhttp3.Response

class StreamSocketClient(private val networkCallback: NetworkCallback) {

    /**
     * Set true by connect and cleared by the first readyToJoin event, so only the first such event
     * after each connect is acted on. Later ones are ignored until connect runs again.
     */
    private var readyToJoin = false
    /**
     * Cleared by connect and set by the first "ready" event, so onReady's work runs at most once
     * per connect. A server disconnect and reconnection do not reset it.
     */
    private var streamReady = false
    /**
     * Only onServerConnect, onServerDisconnect and disconnect change this flag. Every emit helper
     * checks it, so anything sent before the connect event, or between a disconnect and a
     * reconnection, is dropped rather than queued.
     */
    private var isConnected = false
    /**
     * Non-null from createSocket until disconnect. While it is non-null, connect returns at once,
     * so a second socket is never created alongside it.
     */
    private var socket: Socket? = null
    /**
     * These three jobs are the delayed coroutines started by onReady, onReadyToJoin and
     * connectAndJoinToUUID. clearJobs cancels and forgets all of them.
     */
    private var streamReadyJob: Job? = null
    private var readyToJoinJob: Job? = null
    private var joinToUuidJob: Job? = null
    /**
     * Written by createSessionUrl. It is used as the socket URI and is also sent as a payload by
     * joinToUUID and disconnectFromInstance.
     */
    private var sessionUrl: String = ""

    /**
     * connect clears this and setDisplay reads it, and nothing else in the class assigns it. While
     * it is null, each field setDisplay interpolates appears as the text null.
     */
    var deviceData: DeviceDataMessage? = null

    /**
     * Returns with no effect if a socket already exists or the client is connected. Otherwise it
     * resets the readiness flags and device data so the new session starts fresh.
     */
    fun connect(rtmp: String, sessionToken: String) {
        if (isConnected || socket != null) return

        deviceData = null
        streamReady = false
        readyToJoin = true

        // Cancels delayed callbacks left over from an earlier session so they cannot fire into the
        // new one.
        clearJobs()

        // This must run before createSocket, which reads sessionUrl to build the socket URI.
        createSessionUrl(rtmp)
        createSocket(sessionToken)
    }

    /**
     * Sets up automatic reconnection: up to 20 attempts, starting 3000 ms apart and never more
     * than 4000 ms apart. The connection timeout is 300000 ms, which is five minutes.
     */
    private fun getIOOptions(sessionToken: String): IO.Options {
        val options = IO.Options()
        options.port = 8080
        options.reconnection = true
        options.timeout = 300000
        options.reconnectionAttempts = 20
        options.reconnectionDelay = 3000
        options.reconnectionDelayMax = 4000

        // The token query and the websocket-only transport are set only when a token is given.
        // With no token, the library's default transports are used and no query is sent.
        if (sessionToken.isNotEmpty()) {
            options.query = "token=$sessionToken"
            options.transports = arrayOf("websocket")
        }

        return options
    }

    /**
     * The listeners are attached before socket.connect(), so the connect event and any events the
     * server sends early are not missed. Each method reference is converted to the library's
     * listener interface and receives the event arguments as varargs.
     */
    private fun createSocket(sessionToken: String) {
        socket = IO.socket(URI(sessionUrl), getIOOptions(sessionToken))
        socket?.also { socket ->
            socket.on(Socket.EVENT_CONNECT, ::onServerConnect)
            socket.on(Socket.EVENT_CONNECT_ERROR, ::onError)
            socket.on(Socket.EVENT_DISCONNECT, ::onServerDisconnect)
            socket.on(
                "readyToJoin",
                ::onReadyToJoin
            )
            socket.on(
                "simIncline",
                ::onInclineReceived
            )
            socket.on(
                "turnChoicesDisplayed",
                ::onChoicesDisplayed
            )
            socket.on(
                "ready",
                ::onReady
            )
            socket.on(
                "routeInfoMessage",
                ::onRouteInfoMessage
            )
            socket.on(
                "mapLoaded",
                ::onMapLoaded
            )
            socket.on(
                "cadence",
                ::onCadenceReceived
            )
            socket.on(
                "distance",
                ::onDistanceReceived
            )

            socket.on(
                "calories",
                ::onCaloriesReceived
            )

            socket.on(
                "speed",
                ::onSpeedReceived
            )

            socket.on(
                "elevationGain",
                ::onElevationGainReceived
            )

            socket.on(
                "pingRO",
                ::onPingReceived
            )
            socket.on(
                "addAsset",
                ::onAddAsset
            )
            socket.on(
                "assetsValidated",
                ::onAssetsValidated
            )
            socket.on(
                "menuStructureMessage",
                ::onMenuStructure
            )
            socket.on(
                "eventCountdownFinished",
                ::onEventCountDownFinished
            )
            socket.on(
                "configurationMessage",
                ::onConfigurationMessage
            )
            socket.on(
                "avatarLocation",
                ::onAvatarLocation
            )

            socket.on(
                "onboardingFinished",
                ::onBoardingFinished
            )

            socket.on(
                "joggingTutorialFinished",
                ::joggingTutorialFinished
            )

            // connect() does not wait for the connection. isConnected becomes true only later, in
            // onServerConnect.
            socket.connect()
        }
    }

    private fun createSessionUrl(rtmp: String) {
        val parts = rtmp.split("/")

        var host = parts[2]

        // Only the text before the first colon is kept, so any port in the RTMP address is
        // dropped.
        host = if (host.contains(":")) {
            host.split(":")[0]
        } else {
            host
        }

        // The session URL always uses https, whatever scheme the RTMP address had.
        sessionUrl = "https://$host"
        logError("session url", sessionUrl)
    }

    /**
     * Connection errors are only logged. Retries are left to the reconnection options set in
     * getIOOptions.
     */
    private fun onError(vararg args: Any?) {
        logError("error", "error $args")
    }

    /**
     * Each off call removes every listener of its event: a new function reference would not match
     * the registered one. So the old socket's disconnect event reaches nothing, and this clears
     * isConnected and the pending jobs itself. Setting socket to null is what lets connect run
     * again.
     */
    fun disconnect() {
        socket?.disconnect()
        socket?.off(Socket.EVENT_CONNECT)
        socket?.off(Socket.EVENT_CONNECT_ERROR)
        socket?.off(Socket.EVENT_DISCONNECT)
        socket?.off(
            "readyToJoin"
        )
        socket?.off(
            "simIncline"
        )
        socket?.off(
            "turnChoicesDisplayed"
        )
        socket?.off(
            "ready"
        )
        socket?.off(
            "routeInfoMessage"
        )
        socket?.off(
            "mapLoaded"
        )
        socket?.off(
            "cadence"
        )
        socket?.off(
            "distance"
        )

        socket?.off(
            "calories"
        )

        socket?.off(
            "speed"
        )

        socket?.off(
            "elevationGain"
        )

        socket?.off(
            "pingRO"
        )
        socket?.off(
            "addAsset"
        )
        socket?.off(
            "assetsValidated"
        )
        socket?.off(
            "menuStructureMessage"
        )
        socket?.off(
            "eventCountdownFinished"
        )
        socket?.off(
            "configurationMessage"
        )
        socket?.off(
            "avatarLocation"
        )

        socket?.off(
            "onboardingFinished"
        )

        socket?.off(
            "joggingTutorialFinished"
        )

        isConnected = false
        clearJobs()
        socket = null
    }

    /**
     * Runs on the first connect and again after each automatic reconnection, so
     * onStreamSocketConnected can be called several times in one session.
     */
    private fun onServerConnect(vararg args: Any?) {
        Log.e("StreamSocketClient", "server connected")
        isConnected = true

        networkCallback.onStreamSocketConnected()
    }

    /**
     * Cancels pending delayed callbacks, so a ready-to-join or join still waiting in its delay
     * never fires. The readiness flags stay as they were, so after a reconnection repeated ready
     * events are ignored until connect runs again.
     */
    private fun onServerDisconnect(vararg args: Any?) {
        Log.e("StreamSocketClient", "server disconnected")
        isConnected = false
        clearJobs()
    }

    /**
     * Cancelling a job that is still in its delay stops it there, before its callback runs.
     * Cancelling a finished job has no effect. Each field is set to null so the next caller starts
     * from an empty slot.
     */
    private fun clearJobs() {
        readyToJoinJob?.cancel()
        readyToJoinJob = null

        streamReadyJob?.cancel()
        streamReadyJob = null

        joinToUuidJob?.cancel()
        joinToUuidJob = null
    }

    private fun onCaloriesReceived(vararg args: Any?) {

    }

    /**
     * The cadence must arrive as an Int. Unlike distance and speed, no Double form is accepted.
     */
    private fun onCadenceReceived(vararg args: Any?) {
        val cadence = args[0] as Int
        networkCallback.handleCadence(cadence)
    }

    /**
     * Numbers from the server can arrive as Int when they are whole and as Double otherwise, and
     * both become Float: 12 becomes 12.0f and 12.5 becomes 12.5f. Any other type makes the cast
     * throw ClassCastException. Speed and elevation gain are handled the same way.
     */
    private fun onDistanceReceived(vararg args: Any?) {
        val distance = args[0]
        networkCallback.handleDistance(if (distance is Int) distance.toFloat() else (distance as Double).toFloat())
    }

    private fun onSpeedReceived(vararg args: Any?) {
        val speed = args[0]
        networkCallback.handleSpeed(if (speed is Int) speed.toFloat() else (speed as Double).toFloat())
    }

    private fun onElevationGainReceived(vararg args: Any?) {
        val elevationGain = args[0]
        networkCallback.handleElevationGain(if (elevationGain is Int) elevationGain.toFloat() else (elevationGain as Double).toFloat())
    }

    /**
     * This is the only numeric handler that guards against an event with no arguments. Such an
     * incline event is ignored.
     */
    private fun onInclineReceived(vararg args: Any?) {
        if (args.isEmpty()) {
            return
        }

        val incline = args[0]
        networkCallback.handleIncline(if (incline is Int) incline.toFloat() else (incline as Double).toFloat())
    }

    /**
     * The first argument must be a String, and it is passed to the callback unchanged.
     */
    private fun onChoicesDisplayed(vararg args: Any?) {
        networkCallback.handleTurningDirection(args[0] as String)
    }

    private fun onEventCountDownFinished(vararg args: Any?) {
        networkCallback.handleEventCountdownFinished()
    }

    private fun onMapLoaded(vararg args: Any?) {
        logError("Per Streamer", "on map loaded")
        networkCallback.handleMapLoaded()
    }

    /**
     * Binary payloads arrive as ByteArray and are passed on without being parsed, so decoding them
     * is up to NetworkCallback. The asset, menu, configuration and avatar handlers below work the
     * same way.
     */
    private fun onRouteInfoMessage(vararg args: Any?) {
        logError("Per Streamer", "on route info message")
        networkCallback.handleRouteInfo(args[0] as ByteArray)
    }

    /**
     * The server's ping arrives as pingRO. The app's own ping goes out as pingRW, through emitPing
     * for message type 8.
     */
    private fun onPingReceived(vararg args: Any?) {
        networkCallback.onPingReceived()
    }

    private fun onAddAsset(vararg args: Any?) {
        networkCallback.onAddAsset(args[0] as ByteArray)
    }

    private fun onAssetsValidated(vararg args: Any?) {
        networkCallback.onAssetsValidated(args[0] as ByteArray)
    }

    private fun onMenuStructure(vararg args: Any?) {
        networkCallback.onMenuStructure(args[0] as ByteArray)
    }

    private fun onConfigurationMessage(vararg args: Any?) {
        networkCallback.onCCConfigurationMessage(args[0] as ByteArray)
    }

    private fun onAvatarLocation(vararg args: Any?) {
        networkCallback.onAvatarLocation(args[0] as ByteArray)
    }

    private fun onBoardingFinished(vararg args: Any?) {
        logError("Per Streamer", "on boarding finished")
        networkCallback.handleOnBoardingFinished()
    }

    private fun joggingTutorialFinished(vararg args: Any?) {
        logError("Per Streamer", "jogging tutorial finished")
        networkCallback.handleJoggingTutorial()
    }

    /**
     * On the first "ready" after connect, onStreamReady is called at once on the socket's event
     * thread. sendStreamReadyMessage follows 4000 ms later on an IO dispatcher thread. If
     * clearJobs runs within those 4 s, the delayed send is dropped.
     */
    private fun onReady(vararg args: Any?) {
        logError("Per Streamer", "ready")
        if (!streamReady) {
            streamReady = true

            streamReadyJob = CoroutineScope(Dispatchers.IO).async {
                delay(4000)
                networkCallback.sendStreamReadyMessage()
            }

            networkCallback.onStreamReady()
        }
    }

    /**
     * On the first readyToJoin after connect, sendRollaCloudResponse is called immediately and
     * onReadyToJoin 2500 ms later. That delayed call runs on an IO thread and is dropped if
     * clearJobs runs first.
     */
    private fun onReadyToJoin(vararg args: Any?) {
        logError("Per Streamer", "on ready to join")
        if (readyToJoin) {
            readyToJoin = false
            networkCallback.sendRollaCloudResponse()

            readyToJoinJob?.cancel()

            readyToJoinJob = CoroutineScope(Dispatchers.IO).async {
                delay(2500)
                networkCallback.onReadyToJoin()
            }
        }
    }

    /**
     * Receives an enum ordinal from emitData, so reordering the enum changes the value sent to the
     * server.
     */
    private fun setActivityType(simType: Int) {
        if (isConnected) {
            socket?.emit("setActivityType", simType)
        }
    }

    private fun startGpxRouteActivity(byteArray: ByteArray) {
        if (isConnected) {
            socket?.emit("startGpxRouteActivity", byteArray)
        }
    }

    private fun emitCyclingCadence(cadence: Float) {
        if (isConnected) {
            socket?.emit("cadenceCycling", cadence)
        }
    }

    private fun emitSpeed(speed: Float) {
        if (isConnected) {
            socket?.emit("speed", speed)
        }
    }

    private fun emitAveragePace(averagePace: Float) {
        if (isConnected) {
            socket?.emit("averagePace", averagePace)
        }
    }

    private fun emitAverageSpeed(averageSpeed: Float) {
        if (isConnected) {
            socket?.emit("averageSpeed", averageSpeed)
        }
    }

    private fun emitPower(power: Float) {
        if (isConnected) {
            socket?.emit("power", power)
        }
    }

    private fun emitPropulsionType(propulsionType: Int) {
        if (isConnected) {
            socket?.emit("propulsion", propulsionType)
        }
    }

    /**
     * Float.toInt truncates toward zero, so a cadence of 87.9 is sent as 87.
     */
    private fun emitCadenceRcs(cadence: Float) {
        if (isConnected) {
            socket?.emit("cadenceRCS", cadence.toInt())
        }
    }

    private fun emitHeartRate(heartRate: Float) {
        if (isConnected) {
            socket?.emit("heartRate", heartRate)
        }
    }

    /**
     * The step count is sent as a Float: 1234 becomes 1234.0.
     */
    private fun emitStep(numOfSteps: Int) {
        if (isConnected) {
            socket?.emit("step", numOfSteps.toFloat())
        }
    }

    private fun emitTurningDirection(dir: String) {
        if (isConnected) {
            socket?.emit("pickedDir", dir)
        }
    }

    /**
     * Sends four arguments: the token, sessionUrl, the toString form of simType and the session
     * UUID. A call made before the connect event is dropped, which is why connectAndJoinToUUID
     * waits for isConnected before calling this.
     */
    fun joinToUUID(sessionToken: String, simType: SimTypes, sessionUuid: String) {
        if (isConnected) {
            socket?.emit("joinToUUID", sessionToken, sessionUrl, simType.toString(), sessionUuid)
        }
    }

    /**
     * The callback runs right after the emit, without waiting for any server acknowledgement. When
     * the client is not connected, nothing is sent and the callback never runs.
     */
    private fun pauseGame(callback: (() -> Unit)? = null) {
        if (isConnected) {
            socket?.emit("pauseGame")
            callback?.invoke()
        }
    }

    private fun emitChangeCamera(cameraMode: String) {
        if (isConnected) {
            socket?.emit("changeCamera", cameraMode)
        }
    }

    private fun emitGoalProgress(progress: Float) {
        if (isConnected) {
            socket?.emit("goalProgress", progress)
        }
    }

    private fun emitChangeRoute(byteArray: ByteArray) {
        if (isConnected) {
            socket?.emit("changeRoute", byteArray)
        }
    }

    private fun emitApplyAsset(byteArray: ByteArray) {
        if (isConnected) {
            socket?.emit("applyAsset", byteArray)
        }
    }

    private fun emitApplyColor(byteArray: ByteArray) {
        if (isConnected) {
            socket?.emit("applyColor", byteArray)
        }
    }

    private fun emitApplyDesign(byteArray: ByteArray) {
        if (isConnected) {
            socket?.emit("applyDesign", byteArray)
        }
    }

    private fun emitSaveConfiguration() {
        if (isConnected) {
            socket?.emit("saveConfiguration")
        }
    }

    private fun emitDiscardConfiguration() {
        if (isConnected) {
            socket?.emit("discardConfiguration")
        }
    }

    private fun emitCharacterCustomizationOpened(byteArray: ByteArray) {
        if (isConnected) {
            socket?.emit("characterCustomizationOpened", byteArray)
        }
    }

    private fun emitValidateAssets(byteArray: ByteArray) {
        if (isConnected) {
            socket?.emit("validateAssets", byteArray)
        }
    }

    private fun emitCadenceUpdateMode(cadenceUpdateMode: Int) {
        if (isConnected) {
            socket?.emit("cadenceUpdateType", cadenceUpdateMode)
        }
    }

    private fun emitPing() {
        if (isConnected) {
            socket?.emit("pingRW")
        }
    }

    private fun emitStartEventMessage(byteArray: ByteArray) {
        if (isConnected) {
            socket?.emit("startEvent", byteArray)
        }
    }

    /**
     * Converts the first argument to Float and passes it on: 95 becomes 95.0f and 95.5 becomes
     * 95.5f. If there is no argument, or it is not an Int, Float or Double, 0f is reported
     * instead.
     */
    private fun eventProgress(vararg args: Any?) {
        val finishTime = if (args.isEmpty()) {
            0f
        } else {
            when (val time = args[0]) {
                is Int -> {
                    time.toFloat()
                }
                is Float -> {
                    time
                }
                is Double -> {
                    time.toFloat()
                }
                else -> {
                    0f
                }
            }
        }
        networkCallback.handleEventProgress(finishTime)
    }

    /**
     * Registers on the current socket only, and does nothing when socket is null. disconnect drops
     * the socket, so this must be called again after a new connect. Each call adds another
     * listener, so calling it twice makes every event report twice.
     */
    fun addEventProgressObserver() {
        logError("event progress", "add observer")
        socket?.on("eventProgress", ::eventProgress)
    }

    fun removeEventProgressObserver() {
        logError("event progress", "remove observer")
        // A new ::eventProgress reference would not match the registered listener, so every
        // listener for the event is removed.
        socket?.off("eventProgress")
    }

    /**
     * Removes every listener for the eventStatusListener event on the current socket. It does
     * nothing when socket is null.
     */
    fun removeEventStatusListener() {
        socket?.off("eventStatusListener")
    }

    /**
     * Sends whenever a socket exists, without the isConnected check the other senders use. The
     * five arguments are a fixed first value, the user account serialised to JSON by Gson, the
     * token, sessionUrl and the session UUID.
     */
    fun disconnectFromInstance(sessionToken: String, sessionUuid: String, userAccount: UserAccount) {
        logError("Disconnect", "disconnect from instance")

        socket?.apply {
            emit(
                "disconnectFromInstance",
                "",
                Gson().toJson(userAccount, UserAccount::class.java),
                sessionToken,
                sessionUrl,
                sessionUuid
            )
        }
    }

    /**
     * The log line is written even when the client is not connected. The guest is only sent once
     * isConnected is true.
     */
    private fun addRollaWorldGuest(
            userId: Int,
            sessionId: Int,
            routeModel: RouteModel,
            simType: SimTypes
    ) {
        logError(
                "Socket Client",
                "add rolla world guest $userId $sessionId $routeModel ${simType.name} - $isConnected"
        )
        if (isConnected) {
            val userGameData = UserGameData()
            userGameData.userID = userId
            userGameData.activitySessionID = sessionId
            // The route id and track direction are converted with toShort before being stored in
            // the game data.
            userGameData.trackID = routeModel.routeId.toShort()
            userGameData.trackDirection = routeModel.trackDirection.toShort()

            // The second argument is a label of the route name followed by the bike and heart-rate
            // device names. When MainActivity.bleCentral is null, each device name appears as the
            // text null.
            socket?.apply {
                emit(
                        "addRollaWorldGuest",
                        Gson().toJson(userGameData, UserGameData::class.java),
                        "${routeModel.name} - ${MainActivity.bleCentral?.getDeviceName(DeviceType.BIKE)} - ${MainActivity.bleCentral?.getDeviceName(
                            DeviceType.HR)}",
                        simType.toString()
                )
            }
        }
    }

    /**
     * The session duration goes out under the event name sessionDuration, and moving time under
     * updateMovingTime.
     */
    private fun emitTime(sessionDuration: Float) {
        if (isConnected) {
            socket?.emit("sessionDuration", sessionDuration)
        }
    }

    private fun emitMovingTime(movingTime: Float) {
        if (isConnected) {
            socket?.emit("updateMovingTime", movingTime)
        }
    }

    private fun emitCalories(calories: Float) {
        if (isConnected) {
            socket?.emit("calories", calories)
        }
    }

    private fun emitBattery(batteryLevel: Int) {
        if (isConnected) {
            socket?.emit("battery", batteryLevel)
        }
    }

    private fun emitFirstJoggingActivity() {
        if (isConnected) {
            socket?.emit("firstJoggingActivity")
        }
    }

    private fun emitEnableOnBoarding() {
        if (isConnected) {
            socket?.emit("enableOnboarding")
        }
    }

    private fun emitSetGoalTarget(goalInfo: String) {
        if (isConnected) {
            socket?.emit("setGoalTarget", goalInfo)
        }
    }

    private fun emitStartTraining(byteArray: ByteArray) {
        if (isConnected) {
            socket?.emit("startTraining", byteArray)
        }
    }

    private fun emitSetTrainingTargetMultiplier(multiplier: Float) {
        if (isConnected) {
            socket?.emit("setTrainingTargetMultiplier", multiplier)
        }
    }

    /**
     * Posts the session UUID together with a description built from Build.MANUFACTURER,
     * Build.MODEL and the SDK level. The success callback does nothing with the response.
     */
    fun setDevice(sessionUuid: String, url: String) {
        RollaHttpClient.request(
            "POST",
            "$url/streaming/set_device",
            null,
            null,
            hashMapOf<String, String?>().apply {
                put("uuid", sessionUuid)
                put(
                    "device",
                    "${Build.MANUFACTURER} ${Build.MODEL} - Android ${Build.VERSION.SDK_INT} - RO Version 4.10.7"
                )
            },
            false,
            object : RollaHttpClientCallback {
                override fun onSuccess(response: Response) {
                }
            })
    }

    /**
     * A streamer's display text includes the device name, OS and version, while a non-streamer's
     * has only OS and version. The text is built from deviceData at the moment of the call.
     */
    fun setDisplay(sessionUuid: String, url: String, isStreamer: Boolean) {
        RollaHttpClient.request(
            "POST",
            "$url/streaming/set_display",
            null,
            null,
            hashMapOf<String, String?>().apply {
                put("uuid", sessionUuid)
                if (isStreamer) {
                    put("display", "${deviceData?.name} - ${deviceData?.OS} - RWP Version ${deviceData?.version}")
                } else {
                    put("display", "${deviceData?.OS} - ${deviceData?.version}")
                }
            },
            false,
            object : RollaHttpClientCallback {
                override fun onSuccess(response: Response) {
                    // The !! operator throws NullPointerException when the response has no body.
                    // string() reads the body and consumes it.
                    logError("Success display", response.body!!.string())
                }
            })
    }

    /**
     * The join is scheduled 1 s after connect. If the connection isn't up by then, it waits for
     * the connect event; a disconnect cancels it. When connect returns early because a
     * socket already exists, this still schedules a join and replaces any pending join job without
     * cancelling it.
     */
    fun connectAndJoinToUUID(
            rtmp: String,
            sessionToken: String,
            simType: SimTypes,
            sessionUuid: String
    ) {
        // When a socket already exists this call returns at once, but the join below is still
        // scheduled.
        connect(rtmp, sessionToken)

        // The job waits 1000 ms and then checks isConnected every 100 ms. For example, if the
        // socket connects 1.35 s after the call, the join is sent at the next check, at about 1.4
        // s.
        joinToUuidJob = CoroutineScope(Dispatchers.IO).async {
            delay(1000)
            while (!isConnected) delay(100)
            joinToUUID(
                    sessionToken,
                    simType,
                    sessionUuid
            )
        }
    }

    /**
     * Dispatches on messageType, and a type with no matching branch is ignored without any log
     * beyond this line. Each branch casts message to the class it expects, so a type code paired
     * with the wrong class throws ClassCastException. Only the pause types 1200 and 11000 use
     * callback.
     */
    fun emitData(message: MessageBase, callback: (() -> Unit)? = null) {
        logError("Per streamer", "emit data ${message.messageType} - $isConnected")
        when (message.messageType) {
            7 -> {
                emitFirstJoggingActivity()
            }
            8 -> {
                emitPing()
            }
            150 -> {
                emitEnableOnBoarding()
            }
            160 -> {
                // The branches that call serialize() send the message's own binary form. The
                // others send a single field.
                emitStartTraining(message.serialize())
            }
            161 -> {
                emitSetTrainingTargetMultiplier((message as SetTrainingTargetValueMultiplierMessage).multiplier)
            }
            // Type 200 adds a guest from the message's user id, session id, route and sim type.
            200 -> {
                val activePlayerDataMessage = message as ActivePlayerDataMessage
                addRollaWorldGuest(
                    activePlayerDataMessage.userAccount.userID,
                    activePlayerDataMessage.sessionId,
                    activePlayerDataMessage.routeModel,
                    activePlayerDataMessage.simType
                )
            }
            201 -> {
                emitStartEventMessage(message.serialize())
            }
            202 -> {
                startGpxRouteActivity(message.serialize())
            }
            333 -> {
                emitGoalProgress((message as SimpleGoalMessage).goalProgress)
            }
            334 -> {
                emitSetGoalTarget((message as SimpleGoalTargetMessage).goalInfo)
            }
            401 -> {
                emitChangeCamera((message as ChangeCameraMessage).mode.toString())
            }
            1000 -> {
                emitChangeRoute(message.serialize())
            }
            1200 -> {
                pauseGame(callback)
            }
            2200 -> {
                // Enum values are sent as their ordinal here and in the propulsion and
                // cadence-update-mode branches below.
                setActivityType((message as ActivityTypeMessage).simType.ordinal)
            }
            2600 -> {
                emitStep((message as StepMessage).totalSessionSteps)
            }
            2700 -> {
                emitPropulsionType((message as PropulsionMessage).propulsionTypes.ordinal)
            }
            2800 -> {
                emitHeartRate((message as HeartRateMessage).heartRate)
            }
            2900 -> {
                emitCadenceRcs((message as CadenceMessage).cadence)
            }
            2901 -> {
                emitCadenceUpdateMode((message as CadenceUpdateTypeMessage).updateMode.ordinal)
            }
            3000 -> {
                emitCyclingCadence((message as CyclingCadenceMessage).cadence)
            }
            3300 -> {
                emitCalories((message as CaloriesMessage).calories)
            }
            3600 -> {
                emitTime((message as UpdateTimeMessage).time)
            }
            3601 -> {
                emitMovingTime((message as MovingTimeMessage).time)
            }
            4300 -> {
                emitTurningDirection((message as PickedJunctionDirMessage).dir)
            }
            4400 -> {
                emitSpeed((message as SpeedMessage).speed)
            }
            4401 -> {
                emitAverageSpeed((message as AverageSpeedMessage).averageSpeed)
            }
            4411 -> {
                emitAveragePace((message as AveragePaceMessage).averagePace)
            }
            4500 -> {
                emitPower((message as PowerMessage).power)
            }
            4800 -> {
                emitBattery((message as BatteryLevelMessage).batteryLevel)
            }
            11000 -> {
                pauseGame(callback)
            }
            20000 -> {
                emitValidateAssets(message.serialize())
            }
            20200 -> {
                emitApplyAsset(message.serialize())
            }
            20300 -> {
                emitCharacterCustomizationOpened(message.serialize())
            }
            20350 -> {
                emitApplyColor(message.serialize())
            }
            20450 -> {
                emitApplyDesign(message.serialize())
            }
            20500 -> {
                emitSaveConfiguration()
            }
            20501 -> {
                emitDiscardConfiguration()
            }
        }
    }
}
