/*
 * Implements IClientExecutor on one java.net.Socket. open connects and wraps the streams; write
 * sends one framed payload under a watchdog; read blocks for the next frame and checks its mark
 * and length; close shuts the socket. open must run before write or read, because the streams are
 * lateinit.
 */
package com.dc.angry.s_client

import com.dc.angry.sdk_client.client.IClientExecutor
import com.dc.angry.sdk_client.utils.ClientThreadManager
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Frames over a plain socket: a mark byte 0xD2, the payload's length (4 bytes, big-endian), the
 * payload. A write that blocks past the write timeout closes the socket.
 */
class SClientExecutor(private val host: String, private val port: Int) : IClientExecutor {
    /**
     * A Socket can't reconnect once closed, so each executor serves one connection.
     */
    private val socket = Socket()
    private var writeTimeout = 0
    private lateinit var input: DataInputStream
    private lateinit var output: DataOutputStream

    override fun open(connectTimeout: Int, writeTimeout: Int) {
        this.writeTimeout = writeTimeout
        // Turns off Nagle's algorithm, so small frames leave at once.
        socket.tcpNoDelay = true
        socket.connect(InetSocketAddress(host, port), connectTimeout)
        input = DataInputStream(BufferedInputStream(socket.getInputStream()))
        output = DataOutputStream(socket.getOutputStream())
    }

    /**
     * Synchronized, so frames written from different threads never interleave.
     */
    @Synchronized
    override fun write(frame: ByteArray) {
        // The watchdog closes the socket if writing takes longer than writeTimeout ms;
        // cancel(false) stops it once the write returns.
        val watchdog = ClientThreadManager.postDelay(Runnable { close() }, writeTimeout.toLong())
        try {
            val bytes = ByteArray(5 + frame.size)
            bytes[0] = MARK.toByte()
            // Writes the length big-endian. For 300 bytes (0x12C), i = 0..3 shifts by 24, 16, 8
            // and 0, giving 00 00 01 2C.
            for (i in 0..3) bytes[1 + i] = (frame.size ushr (24 - 8 * i)).toByte()
            frame.copyInto(bytes, 5)
            output.write(bytes)
            output.flush()
        } finally {
            watchdog.cancel(false)
        }
    }

    override fun read(): ByteArray {
        // readUnsignedByte yields 0..255, so it compares directly with MARK.
        val mark = input.readUnsignedByte()
        if (mark != MARK) throw IOException("frame mark expected, got $mark")
        val length = input.readInt()
        // Caps a frame at 16777216 bytes before allocating. readFully then blocks until every byte
        // arrives, or throws EOFException at the end of the stream.
        if (length < 0 || length > MAX_FRAME) throw IOException("frame length out of range: $length")
        return ByteArray(length).also { input.readFully(it) }
    }

    override fun close() {
        // Errors are swallowed, so the watchdog and NClient can close without handling them.
        try {
            socket.close()
        } catch (ignore: IOException) {
        }
    }

    private companion object {
        const val MARK = 0xD2
        const val MAX_FRAME = 16 * 1024 * 1024
    }
}
