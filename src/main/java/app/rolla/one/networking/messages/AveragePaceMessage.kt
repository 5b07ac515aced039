/*
 * Sent as averagePace with the float unchanged, e.g. 5.5.
 */
package app.rolla.one.networking.messages

class AveragePaceMessage(val averagePace: Float) : MessageBase(4411)
