/*
 * Keeps one running instance per application name with an OS file lock on a file in the temp
 * directory. The first instance takes the lock, opens a loopback server socket on a free port and
 * writes that port into the lock file. Later instances fail to get the lock, read the port, send a
 * bring-to-front command and get false so they can exit. A daemon thread serves incoming commands
 * by calling the registered callback, and a shutdown hook closes the socket and releases the lock.
 */
package ixlavik

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileLock

import kotlin.concurrent.thread

import ixlavik.utils.data

object SingleAppInstanceManager {
    /**
     * Written ahead of the port, so a reader can tell a lock file holding a port from one that was
     * never written.
     */
    private const val LOCK_FILE_MAGIC_NUMBER = 0xc0de
    private const val PROTOCOL_VERSION = 1
    private const val COMMAND_BRING_TO_FRONT = 1

    private var lockFile: RandomAccessFile? = null
    private var lock: FileLock? = null
    private var serverSocket: ServerSocket? = null
    private var bringToFront: (() -> Unit)? = null
    /**
     * Volatile because the shutdown hook thread sets it while the listener thread reads it.
     */
    @Volatile private var closed = false

    fun ensureFirstAppInstance(applicationName: String): Boolean {
        lockFile = RandomAccessFile(
            File(System.getProperty("java.io.tmpdir"), "$applicationName.lock"), "rw"
        )
        // tryLock returns null rather than blocking when another process holds the lock.
        lock = lockFile!!.channel.tryLock()

        if (lock == null) {
            try {
                // An empty lock file, written before the first instance stored its port, makes
                // readInt throw EOFException, which is caught below.
                val port = lockFile!!.use(::readPortFromLockFile)
                signalExistingInstance(port)
            }
            catch (e: IOException) {
                e.printStackTrace()
            }

            return false
        }
        else thread(isDaemon = true) {
            // Port 0 lets the OS choose a free port, with a backlog of 10 pending connections;
            // binding to loopback keeps other hosts out.
            serverSocket = ServerSocket(0, 10, InetAddress.getLoopbackAddress())
            writePortToLockFile(lockFile!!, serverSocket!!.localPort)

            listenToIncomingCommands()
        }.also {
            // The hook thread is created unstarted, as addShutdownHook requires.
            Runtime.getRuntime().addShutdownHook(thread(start = false) {
                close()
            })
        }

        return true
    }

    fun setBringToFrontCallback(bringToFront: () -> Unit) {
        this.bringToFront = bringToFront
    }

    private fun writePortToLockFile(file: RandomAccessFile, port: Int) {
        // Truncating first leaves exactly eight bytes: the magic number, then the port.
        file.setLength(0L)
        file.writeInt(LOCK_FILE_MAGIC_NUMBER)
        file.writeInt(port)
        // Syncing pushes the port to the file so a second process reading it sees the written
        // bytes.
        file.fd.sync()
    }

    private fun readPortFromLockFile(file: RandomAccessFile): Int {
        file.seek(0)

        if (file.readInt() != LOCK_FILE_MAGIC_NUMBER) {
            throw IOException("Corrupt lock file")
        }
        else {
            return file.readInt()
        }
    }

    private fun listenToIncomingCommands() {
        while (!closed) {
            try {
                (serverSocket ?: return).accept().use { socket ->
                    val input = socket.getInputStream().data()
                    // Each connection carries one message of two ints, protocol version then
                    // command, and is closed after it is handled.
                    val version = input.readInt()

                    if (version != PROTOCOL_VERSION) {
                        System.err.println(
                            "Received unexpected version number via socket: $version"
                        )
                    }
                    else {
                        when (val command = input.readInt()) {
                            // The callback runs on this listener thread; commands that arrive
                            // before setBringToFrontCallback is called are dropped.
                            COMMAND_BRING_TO_FRONT -> bringToFront?.invoke()
                            else -> System.err.println(
                                "Received unknown command via socket: $command"
                            )
                        }
                    }
                }
            }
            catch (e: Exception) {
                // Closing the server socket on shutdown makes accept() throw; don't report that
                if (!closed) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun signalExistingInstance(port: Int) {
        Socket(InetAddress.getLoopbackAddress(), port).use { socket ->
            val output = socket.getOutputStream().data()

            output.writeInt(PROTOCOL_VERSION)
            output.writeInt(COMMAND_BRING_TO_FRONT)
            output.flush()
        }
    }

    private fun close() {
        if (!closed) {
            try {
                // Set before the socket is closed so the accept() failure it causes is recognised
                // as shutdown and not printed.
                closed = true
                serverSocket?.close()
                lock?.release()
                lockFile?.close()
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
