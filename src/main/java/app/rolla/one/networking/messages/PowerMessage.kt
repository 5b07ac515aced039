/*
 * Sent as power with the float unchanged, e.g. 150.5.
 */
package app.rolla.one.networking.messages

class PowerMessage(val power: Float) : MessageBase(4500)
