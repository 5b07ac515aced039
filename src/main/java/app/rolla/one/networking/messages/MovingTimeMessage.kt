/*
 * Sent as updateMovingTime with the float unchanged, e.g. 55.5.
 */
package app.rolla.one.networking.messages

class MovingTimeMessage(val time: Float) : MessageBase(3601)
