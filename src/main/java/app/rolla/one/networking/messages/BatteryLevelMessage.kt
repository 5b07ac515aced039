/*
 * Sent as battery with the integer level, e.g. 80.
 */
package app.rolla.one.networking.messages

class BatteryLevelMessage(val batteryLevel: Int) : MessageBase(4800)
