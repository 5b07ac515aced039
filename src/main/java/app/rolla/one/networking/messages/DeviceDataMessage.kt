package app.rolla.one.networking.messages

/** The display's device, read by StreamSocketClient.setDisplay for its label. */
class DeviceDataMessage(val name: String, val OS: String, val version: String)
