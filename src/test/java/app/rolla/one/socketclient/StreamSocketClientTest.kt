/*
 * Exercises StreamSocketClient against the StandIn server, with a Recorder as its callback. Before
 * each test, mark() stores the server's counts, so received and connections see only that test's
 * traffic; after each test the client is disconnected. Incoming events are triggered with
 * StandIn.emit and checked on the Recorder. Outgoing messages go through emitData and are
 * compared, in order, with what the server received. Together the tests fix event names, argument
 * shapes, number conversions and the delays on join and readiness.
 */
package app.rolla.one.socketclient

import app.rolla.one.MainActivity
import app.rolla.one.Recorder
import app.rolla.one.StandIn
import app.rolla.one.blecentral.BleCentral
import app.rolla.one.blecentral.enums.DeviceType
import app.rolla.one.enums.CadenceUpdateMode
import app.rolla.one.enums.PropulsionTypes
import app.rolla.one.enums.SimTypes
import app.rolla.one.eventually
import app.rolla.one.model.RouteModel
import app.rolla.one.model.UserAccount
import app.rolla.one.networking.messages.*

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamSocketClientTest {
    private val rtmp = "rtmp://localhost:1935/live/stream"
    private val recorder = Recorder()
    /**
     * JUnit makes a new instance for each test, so every test starts with an unconnected client.
     */
    private val client = StreamSocketClient(recorder.callback)

    @Before
    fun mark() = StandIn.mark()

    @After
    fun disconnect() = client.disconnect()

    private fun connected(token: String = "token-1") {
        client.connect(rtmp, token)
        // connect returns before the handshake, so this waits for onStreamSocketConnected before
        // anything is emitted.
        recorder.await("onStreamSocketConnected")
    }

    /** Sends each message through emitData and checks what reached the server, in order. */
    private fun assertSends(expected: List<Pair<String, List<Any?>>>, vararg messages: MessageBase, callback: () -> Unit = {}) {
        connected()
        messages.forEach { client.emitData(it, callback) }
        // Waits until at least as many events have arrived as expected, then compares the whole
        // list, so an extra or missing event fails.
        assertEquals(expected, eventually { StandIn.received().takeIf { it.size >= expected.size } })
    }

    /**
     * The payload for codes that go out serialized: four big-endian bytes, e.g. 160 gives 0, 0, 0,
     * -96.
     */
    private fun bytes(code: Int) = MessageBase(code).serialize().toList()

    @Test
    fun connectSendsTheTokenInTheHandshakeOverWebsocketOnly() {
        connected("token-1")
        val connection = StandIn.connections().single()
        assertEquals("token-1", connection.getJSONObject("query").getString("token"))
        assertEquals("websocket", connection.getString("transport"))
    }

    @Test
    fun connectWithAnEmptyTokenSendsNoQueryAndKeepsTheDefaultTransports() {
        connected("")
        val connection = StandIn.connections().single()
        assertTrue(!connection.getJSONObject("query").has("token"))
        assertEquals("polling", connection.getString("transport"))
    }

    @Test
    fun connectAndJoinToUuidJoinsTheSessionASecondAfterConnectOrOnceConnected() {
        val start = System.currentTimeMillis()
        client.connectAndJoinToUUID(rtmp, "token-1", SimTypes.JOGGING, "uuid-1")
        // args polls for the join; the elapsed-time check proves it was sent no sooner than 1000
        // ms after the call.
        assertEquals(listOf("token-1", "https://localhost", "JOGGING", "uuid-1"), StandIn.args("joinToUUID"))
        assertTrue(System.currentTimeMillis() - start >= 1000)
        client.disconnect()
        StandIn.mark()
        // The handshake is held back 1500 ms, longer than the one-second wait, and the join must
        // still arrive once the connection is up.
        StandIn.delayNextHandshake(1500)
        client.connectAndJoinToUUID(rtmp, "token-2", SimTypes.CYCLING, "uuid-2")
        assertEquals(listOf("token-2", "https://localhost", "CYCLING", "uuid-2"), StandIn.args("joinToUUID"))
    }

    @Test
    fun messagesSentBeforeTheConnectionIsUpAreDroppedAndPauseDoesNotCallBack() {
        var paused = 0
        client.connect(rtmp, "token-1")
        // These two messages, the pause callback and the early join below all come before
        // onStreamSocketConnected and are dropped.
        client.emitData(MessageBase(7))
        client.emitData(MessageBase(1200)) { paused++ }
        client.joinToUUID("token-1", SimTypes.CYCLING, "early")
        recorder.await("onStreamSocketConnected")
        client.emitData(MessageBase(150))
        // First wait for code 150's event; then, if it is the only event received, the three
        // earlier sends never reached the server.
        StandIn.args("enableOnboarding")
        assertEquals(listOf("enableOnboarding"), StandIn.received().map { it.first })
        assertEquals(0, paused)
    }

    @Test
    fun repeatedReadinessIsHandledOncePerConnectAfterItsDelays() {
        connected()
        val start = System.currentTimeMillis()
        // Each readiness event is sent twice, yet each callback may result only once.
        repeat(2) { StandIn.emit("readyToJoin") }
        repeat(2) { StandIn.emit("ready") }
        // Times are measured from before the emits: onReadyToJoin needs at least 2.5 s and
        // sendStreamReadyMessage at least 4 s.
        assertTrue(recorder.await("onReadyToJoin").millis - start >= 2500)
        assertTrue(recorder.await("sendStreamReadyMessage").millis - start >= 4000)
        val names = listOf("sendRollaCloudResponse", "onReadyToJoin", "onStreamReady", "sendStreamReadyMessage")
        // The callback name is the assertion message, so a failure says which callback repeated.
        names.forEach { assertEquals(it, 1, recorder.values(it).size) }
    }

    @Test
    fun disconnectCancelsTheDelayedReadinessCallbacks() {
        connected()
        StandIn.emit("readyToJoin")
        StandIn.emit("ready")
        recorder.await("onStreamReady")
        client.disconnect()
        // 4500 ms outlasts both delays, so any delayed callback that survived disconnect would
        // have fired by now.
        Thread.sleep(4500)
        assertEquals(emptyList<Any?>(), recorder.values("onReadyToJoin") + recorder.values("sendStreamReadyMessage"))
    }

    @Test
    fun liveNumbersArriveAsFloatsFromIntOrDoubleAndAnEmptyInclineIsIgnored() {
        connected()
        // cadence stays an Int, while distance, speed, elevationGain and incline become Floats
        // whether sent as int or double.
        StandIn.emit("cadence", 87)
        StandIn.emit("distance", 12.5)
        StandIn.emit("speed", 3)
        StandIn.emit("elevationGain", 4.5)
        StandIn.emit("calories", 5)
        StandIn.emit("simIncline")
        StandIn.emit("simIncline", 2)
        // The empty simIncline was emitted first, so seeing only 2f here shows it was ignored.
        recorder.await("handleIncline")
        assertEquals(listOf(87), recorder.values("handleCadence"))
        assertEquals(listOf(12.5f), recorder.values("handleDistance"))
        assertEquals(listOf(3f), recorder.values("handleSpeed"))
        assertEquals(listOf(4.5f), recorder.values("handleElevationGain"))
        assertEquals(listOf(2f), recorder.values("handleIncline"))
    }

    @Test
    fun gameEventsReachTheCallback() {
        connected()
        val events = listOf("turnChoicesDisplayed", "mapLoaded", "eventCountdownFinished", "onboardingFinished", "joggingTutorialFinished", "pingRO")
        events.forEach { if (it == "turnChoicesDisplayed") StandIn.emit(it, "left,right") else StandIn.emit(it) }
        recorder.await("onPingReceived")
        // drop(1) skips onStreamSocketConnected; the order must match the emit order.
        assertEquals(
            listOf("handleTurningDirection", "handleMapLoaded", "handleEventCountdownFinished", "handleOnBoardingFinished", "handleJoggingTutorial", "onPingReceived"),
            recorder.calls.map { it.name }.drop(1)
        )
        assertEquals(listOf("left,right"), recorder.values("handleTurningDirection"))
    }

    @Test
    fun binaryPayloadsReachTheCallbackWhole() {
        connected()
        val events = mapOf(
            "routeInfoMessage" to "handleRouteInfo", "addAsset" to "onAddAsset", "assetsValidated" to "onAssetsValidated",
            "menuStructureMessage" to "onMenuStructure", "configurationMessage" to "onCCConfigurationMessage", "avatarLocation" to "onAvatarLocation"
        )
        // Each payload starts with its index, so a mix-up between event and callback shows in the
        // comparison; -1 checks that signed bytes survive.
        events.keys.forEachIndexed { i, event -> StandIn.emit(event, byteArrayOf(i.toByte(), -1, 42)) }
        recorder.await("onAvatarLocation")
        events.values.forEachIndexed { i, callback -> assertEquals(listOf(listOf(i.toByte(), -1, 42)), recorder.values(callback)) }
    }

    /**
     * CadenceMessage(87.9f) goes out as 87 while CyclingCadenceMessage keeps 90.5; JOGGING, SPEED
     * and RCS each go as ordinal 1; UpdateTimeMessage is sent as sessionDuration.
     */
    @Test
    fun workoutNumbersGoOutWithCadenceTruncatedAndEnumsAsOrdinals() = assertSends(
        listOf(
            "setActivityType" to listOf(1), "step" to listOf(1200), "propulsion" to listOf(1), "heartRate" to listOf(72.5),
            "cadenceRCS" to listOf(87), "cadenceUpdateType" to listOf(1), "cadenceCycling" to listOf(90.5), "calories" to listOf(250.5),
            "sessionDuration" to listOf(60.5), "updateMovingTime" to listOf(55.5), "speed" to listOf(8.25), "averageSpeed" to listOf(7.75),
            "averagePace" to listOf(5.5), "power" to listOf(150.5), "battery" to listOf(80)
        ),
        ActivityTypeMessage(SimTypes.JOGGING), StepMessage(1200), PropulsionMessage(PropulsionTypes.SPEED), HeartRateMessage(72.5f),
        CadenceMessage(87.9f), CadenceUpdateTypeMessage(CadenceUpdateMode.RCS), CyclingCadenceMessage(90.5f), CaloriesMessage(250.5f),
        UpdateTimeMessage(60.5f), MovingTimeMessage(55.5f), SpeedMessage(8.25f), AverageSpeedMessage(7.75f),
        AveragePaceMessage(5.5f), PowerMessage(150.5f), BatteryLevelMessage(80)
    )

    @Test
    fun gameControlGoesOutAndPauseCallsBackWhenConnected() {
        var paused = 0
        // Codes 7, 8, 150, 1200 and 11000 carry no arguments; 160, 201, 202 and 1000 carry their
        // own four-byte code; ChangeCameraMessage's mode goes out as a string.
        assertSends(
            listOf(
                "firstJoggingActivity" to listOf(), "pingRW" to listOf(), "enableOnboarding" to listOf(), "startTraining" to listOf(bytes(160)),
                "setTrainingTargetMultiplier" to listOf(1.5), "startEvent" to listOf(bytes(201)), "startGpxRouteActivity" to listOf(bytes(202)),
                "goalProgress" to listOf(0.5), "setGoalTarget" to listOf("10 km"), "changeCamera" to listOf("2"),
                "changeRoute" to listOf(bytes(1000)), "pauseGame" to listOf(), "pauseGame" to listOf(), "pickedDir" to listOf("left")
            ),
            MessageBase(7), MessageBase(8), MessageBase(150), MessageBase(160), SetTrainingTargetValueMultiplierMessage(1.5f),
            MessageBase(201), MessageBase(202), SimpleGoalMessage(0.5f), SimpleGoalTargetMessage("10 km"), ChangeCameraMessage(2),
            MessageBase(1000), MessageBase(1200), MessageBase(11000), PickedJunctionDirMessage("left")
        ) { paused++ }
        // Only the two pauseGame sends, codes 1200 and 11000, call back, so paused reaches 2 out
        // of 14 messages.
        assertEquals(2, paused)
    }

    @Test
    fun joiningTheWorldAsAGuestSendsTheGameDataAndTheDeviceNames() {
        // The join label reads device names from the static MainActivity.bleCentral, so the test
        // sets it directly.
        MainActivity.bleCentral = BleCentral().apply {
            connectedDeviceNames[DeviceType.BIKE] = "Trainer"
            connectedDeviceNames[DeviceType.HR] = "Strap"
        }
        // The label joins the route name, BIKE name and HR name with " - ". The JSON holds userID
        // 7, session 11, routeId 3 and trackDirection 1. The sim type goes as its name, not its
        // ordinal.
        assertSends(
            listOf("addRollaWorldGuest" to listOf("""{"userID":7,"activitySessionID":11,"trackID":3,"trackDirection":1}""", "Alps - Trainer - Strap", "JOGGING")),
            ActivePlayerDataMessage(UserAccount(7), 11, RouteModel(3, 1, "Alps"), SimTypes.JOGGING)
        )
    }

    /**
     * Codes 20000 to 20450 carry their four-byte code; 20500 and 20501 go out with no arguments.
     */
    @Test
    fun characterCustomisationGoesOut() = assertSends(
        listOf(
            "validateAssets" to listOf(bytes(20000)), "applyAsset" to listOf(bytes(20200)), "characterCustomizationOpened" to listOf(bytes(20300)),
            "applyColor" to listOf(bytes(20350)), "applyDesign" to listOf(bytes(20450)), "saveConfiguration" to listOf(), "discardConfiguration" to listOf()
        ),
        MessageBase(20000), MessageBase(20200), MessageBase(20300), MessageBase(20350), MessageBase(20450), MessageBase(20500), MessageBase(20501)
    )

    @Test
    fun eventProgressArrivesAsAFloatOrZeroUntilTheObserverIsRemoved() {
        connected()
        client.addEventProgressObserver()
        StandIn.emit("eventProgress", 12.5)
        StandIn.emit("eventProgress", 3)
        // A non-numeric value still calls back, with 0f.
        StandIn.emit("eventProgress", "soon")
        // Waits for all three before removing the observer, so the removal cannot race them.
        eventually { recorder.values("handleEventProgress").size == 3 }
        client.removeEventProgressObserver()
        StandIn.emit("eventProgress", 7)
        // mapLoaded is emitted after the last eventProgress, so once it arrives an unignored
        // progress would have arrived too.
        StandIn.emit("mapLoaded")
        recorder.await("handleMapLoaded")
        assertEquals(listOf(12.5f, 3f, 0f), recorder.values("handleEventProgress"))
    }

    @Test
    fun disconnectFromInstanceSendsTheAccountTokenUrlAndUuid() {
        connected()
        client.disconnectFromInstance("token-1", "uuid-1", UserAccount(7))
        // The first argument is an empty string, and the account JSON holds only userID.
        assertEquals(listOf("", """{"userID":7}""", "token-1", "https://localhost", "uuid-1"), StandIn.args("disconnectFromInstance"))
    }

    @Test
    fun connectOpensNoSecondConnectionUntilDisconnect() {
        connected("token-1")
        client.connect(rtmp, "token-ignored")
        client.disconnect()
        client.connect(rtmp, "token-2")
        eventually { recorder.values("onStreamSocketConnected").size == 2 }
        // Only two handshakes arrived, in order, so the connect made while connected opened none.
        assertEquals(listOf("token-1", "token-2"), StandIn.connections().map { it.getJSONObject("query").getString("token") })
    }

    @Test
    fun setDeviceAndSetDisplayPostTheirFormsToTheStreamingApi() {
        // setDevice and setDisplay post forms over HTTP, so no socket connection is needed;
        // setDisplay builds its label from deviceData.
        client.deviceData = DeviceDataMessage("Screen", "Linux", "2.1")
        client.setDevice("device-1", "https://localhost")
        client.setDisplay("display-1", "https://localhost", true)
        client.setDisplay("display-2", "https://localhost", false)
        // The device label comes from the running device, Robolectric here, not from deviceData.
        assertEquals("robolectric robolectric - Android 35 - RO Version 4.10.7", StandIn.form("/streaming/set_device", "device-1").getString("device"))
        // With true the label is name - OS - RWP Version version; with false it is only OS -
        // version.
        assertEquals("Screen - Linux - RWP Version 2.1", StandIn.form("/streaming/set_display", "display-1").getString("display"))
        assertEquals("Linux - 2.1", StandIn.form("/streaming/set_display", "display-2").getString("display"))
    }
}
