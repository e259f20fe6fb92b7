package com.cynoro.client.desktop

import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.StandardOpenOption
import java.util.logging.Logger
import kotlin.concurrent.thread

/**
 * One Cynoro per user. The first copy holds a lock file and listens on a loopback port written to a port file; a
 * later copy that can't get the lock connects to that port so the running one can show itself.
 */
class SingleInstance private constructor(
    private val lock: FileLock,
    private val server: ServerSocket,
) {
    fun release() {
        runCatching { server.close() }
        runCatching { lock.release() }
        // Closing the server socket ends the listener loop; closing the channel lets the next
        // start take the lock.
        runCatching { lock.channel().close() }
    }

    companion object {
        private val log = Logger.getLogger(SingleInstance::class.java.name)
        private const val LOCK_FILE = "instance.lock"
        private const val PORT_FILE = "instance.port"

        /**
         * @return the guard for a first instance, with [onActivate] called every time a later copy is started —
         * or null when one is already running, which this process has just asked to show itself.
         */
        fun claim(dir: File, onActivate: () -> Unit): SingleInstance? {
            dir.mkdirs()
            val channel = FileChannel.open(
                File(dir, LOCK_FILE).toPath(),
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
            )
            val lock = try {
                // Returns null at once, without waiting, when another process holds the lock.
                channel.tryLock()
            } catch (e: OverlappingFileLockException) {
                null // a lock already held by this same process: still "running"
            }
            if (lock == null) {
                channel.close()
                activateRunning(dir)
                return null
            }

            // Port 0 takes any free port. Binding to loopback keeps connections local, and the
            // port file tells later copies where to connect.
            val server = ServerSocket(0, 0, InetAddress.getLoopbackAddress())
            File(dir, PORT_FILE).writeText(server.localPort.toString())
            thread(isDaemon = true, name = "single-instance") {
                while (!server.isClosed) {
                    try {
                        // The connection carries no data; accepting it is the signal. onActivate
                        // runs on this listener thread.
                        server.accept().use { onActivate() }
                    } catch (e: IOException) {
                        // Socket closed on shutdown, or a failed connection; keep listening while open.
                    }
                }
            }
            // The channel stays open for as long as this guard lives, since closing it would drop
            // the lock.
            return SingleInstance(lock, server)
        }

        private fun activateRunning(dir: File) {
            // With a missing or unreadable port file, for example before the first copy has
            // written it, nothing is activated and this copy still returns null.
            val port = runCatching { File(dir, PORT_FILE).readText().trim().toInt() }.getOrNull()
            if (port != null) {
                try {
                    Socket(InetAddress.getLoopbackAddress(), port).close()
                } catch (e: IOException) {
                    log.warning("Another copy of Cynoro is running but didn't answer (${e.message})")
                }
            }
        }
    }
}
