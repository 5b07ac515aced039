/*
 * Sent as sessionDuration with the float unchanged, e.g. 60.5.
 */
package app.rolla.one.networking.messages

class UpdateTimeMessage(val time: Float) : MessageBase(3600)
