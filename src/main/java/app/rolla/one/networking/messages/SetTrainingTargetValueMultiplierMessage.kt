/*
 * Sent as setTrainingTargetMultiplier with the float unchanged, e.g. 1.5.
 */
package app.rolla.one.networking.messages

class SetTrainingTargetValueMultiplierMessage(val multiplier: Float) : MessageBase(161)
