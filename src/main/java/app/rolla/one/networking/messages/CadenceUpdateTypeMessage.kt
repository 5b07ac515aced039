/*
 * Sent as cadenceUpdateType with the mode's ordinal: RCS is 1.
 */
package app.rolla.one.networking.messages

import app.rolla.one.enums.CadenceUpdateMode

class CadenceUpdateTypeMessage(val updateMode: CadenceUpdateMode) : MessageBase(2901)
