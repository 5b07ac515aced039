/*
 * Sent as speed with the float unchanged, e.g. 8.25.
 */
package app.rolla.one.networking.messages

class SpeedMessage(val speed: Float) : MessageBase(4400)
