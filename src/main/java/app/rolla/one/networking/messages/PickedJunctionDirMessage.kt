/*
 * Sent as pickedDir with the direction string as given.
 */
package app.rolla.one.networking.messages

class PickedJunctionDirMessage(val dir: String) : MessageBase(4300)
