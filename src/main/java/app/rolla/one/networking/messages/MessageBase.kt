package app.rolla.one.networking.messages

import java.nio.ByteBuffer

/**
 * A message for the stream server, routed by StreamSocketClient.emitData on messageType. A code
 * with no class of its own is sent as a MessageBase, serialized as its code.
 */
open class MessageBase(val messageType: Int) {
    /**
     * Four bytes, big-endian by ByteBuffer's default. Code 160 becomes 0, 0, 0, -96 as signed
     * bytes.
     */
    open fun serialize(): ByteArray = ByteBuffer.allocate(Int.SIZE_BYTES).putInt(messageType).array()
}
