/*
 * Sent as propulsion with the type's ordinal: SPEED is 1.
 */
package app.rolla.one.networking.messages

import app.rolla.one.enums.PropulsionTypes

class PropulsionMessage(val propulsionTypes: PropulsionTypes) : MessageBase(2700)
