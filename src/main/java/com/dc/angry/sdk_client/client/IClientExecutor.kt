/*
 * NClient makes one executor per connect from its factory and reads it only on its own thread.
 */
package com.dc.angry.sdk_client.client

/**
 * Moves frames over one connection: open, write a frame, read the next frame (blocking), close.
 */
interface IClientExecutor {
    fun open(connectTimeout: Int, writeTimeout: Int)

    fun write(frame: ByteArray)

    fun read(): ByteArray

    fun close()
}
