/*
 * Sent as step with the session's total step count, e.g. 1200.
 */
package app.rolla.one.networking.messages

class StepMessage(val totalSessionSteps: Int) : MessageBase(2600)
