/*
 * Sent as setGoalTarget with the text as given, e.g. 10 km.
 */
package app.rolla.one.networking.messages

class SimpleGoalTargetMessage(val goalInfo: String) : MessageBase(334)
