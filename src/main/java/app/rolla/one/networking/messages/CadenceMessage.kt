/*
 * Sent as cadenceRCS, truncated to an integer: 87.9 goes out as 87.
 */
package app.rolla.one.networking.messages

class CadenceMessage(val cadence: Float) : MessageBase(2900)
