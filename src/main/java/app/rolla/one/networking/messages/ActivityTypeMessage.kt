/*
 * Sent as setActivityType with the sim type's ordinal, e.g. JOGGING is 1.
 */
package app.rolla.one.networking.messages

import app.rolla.one.enums.SimTypes

class ActivityTypeMessage(val simType: SimTypes) : MessageBase(2200)
