/*
 * Sent as averageSpeed with the float unchanged, e.g. 7.75.
 */
package app.rolla.one.networking.messages

class AverageSpeedMessage(val averageSpeed: Float) : MessageBase(4401)
