/*
 * Sent as changeCamera with the mode as a string: 2 becomes "2".
 */
package app.rolla.one.networking.messages

class ChangeCameraMessage(val mode: Int) : MessageBase(401)
