package app.rolla.one.networking

/**
 * Receives what StreamSocketClient gets from the stream server. Called from Socket.IO's and the
 * coroutines' threads, never on the main thread.
 */
interface NetworkCallback {
    fun onStreamSocketConnected()
    /**
     * Only cadence stays an Int; the other live numbers arrive as Floats, whether sent as integers
     * or decimals.
     */
    fun handleCadence(cadence: Int)
    fun handleDistance(distance: Float)
    fun handleSpeed(speed: Float)
    fun handleElevationGain(elevationGain: Float)
    /**
     * Not called when simIncline arrives without a value.
     */
    fun handleIncline(incline: Float)
    fun handleTurningDirection(choices: String)
    fun handleEventCountdownFinished()
    fun handleMapLoaded()
    fun handleRouteInfo(data: ByteArray)
    fun onPingReceived()
    fun onAddAsset(data: ByteArray)
    fun onAssetsValidated(data: ByteArray)
    fun onMenuStructure(data: ByteArray)
    fun onCCConfigurationMessage(data: ByteArray)
    fun onAvatarLocation(data: ByteArray)
    fun handleOnBoardingFinished()
    fun handleJoggingTutorial()
    fun onStreamReady()
    fun sendStreamReadyMessage()
    fun sendRollaCloudResponse()
    fun onReadyToJoin()
    /**
     * Called only while the event progress observer is added; a non-numeric value arrives as 0.
     */
    fun handleEventProgress(finishTime: Float)
}
