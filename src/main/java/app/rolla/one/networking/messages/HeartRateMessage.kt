/*
 * Sent as heartRate with the float unchanged, e.g. 72.5.
 */
package app.rolla.one.networking.messages

class HeartRateMessage(val heartRate: Float) : MessageBase(2800)
