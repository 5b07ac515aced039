/*
 * Sent as calories with the float unchanged, e.g. 250.5.
 */
package app.rolla.one.networking.messages

class CaloriesMessage(val calories: Float) : MessageBase(3300)
