/*
 * Sent as addRollaWorldGuest with the game-data JSON, a route-and-device label and the sim type's
 * name.
 */
package app.rolla.one.networking.messages

import app.rolla.one.enums.SimTypes
import app.rolla.one.model.RouteModel
import app.rolla.one.model.UserAccount

class ActivePlayerDataMessage(val userAccount: UserAccount, val sessionId: Int, val routeModel: RouteModel, val simType: SimTypes) : MessageBase(200)
