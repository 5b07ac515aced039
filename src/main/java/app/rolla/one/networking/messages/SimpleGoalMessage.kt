/*
 * Sent as goalProgress with the float unchanged, e.g. 0.5.
 */
package app.rolla.one.networking.messages

class SimpleGoalMessage(val goalProgress: Float) : MessageBase(333)
