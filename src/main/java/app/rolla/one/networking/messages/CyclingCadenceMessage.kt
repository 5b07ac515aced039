/*
 * Sent as cadenceCycling, which keeps the fraction: 90.5 stays 90.5.
 */
package app.rolla.one.networking.messages

class CyclingCadenceMessage(val cadence: Float) : MessageBase(3000)
