/*
 * Lets only one process hold a lock file in the user's home directory. Later launches send their
 * argument list to that process and return true. The lock holder opens a loopback server socket on
 * a random port, writes the port to a second home file, and reads each incoming connection on a
 * background thread. Its own arguments and forwarded ones both go through tryHandleAuthFile. A
 * shutdown hook closes the socket and releases the lock.
 */
package io.valsario.agent.util

import com.fasterxml.jackson.core.type.TypeReference
import io.valsario.agent.SettingsService
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import javax.annotation.PreDestroy
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Component

@Component
class SingleInstanceUtil(private val settingsService: SettingsService) {
    /**
     * Loopback address used by both the listening socket and the forwarding client, so only local
     * processes connect.
     */
    private val localhost: InetAddress = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))
    private val lockFilePath: Path = Path.of(System.getProperty("user.home"), ".roster-lock")
    private val portFilePath: Path = Path.of(System.getProperty("user.home"), ".roster-port")

    private var file: File = lockFilePath.toFile()
    private var socket: ServerSocket? = null

    companion object {
        private val log = LoggerFactory.getLogger(SingleInstanceUtil::class.java)
    }

    open fun handleSingleInstance(args: List<String>): Boolean {
        file = lockFilePath.toFile()
        if (!file.exists()) {
            file.createNewFile()
        }
        val channel = FileChannel.open(
            lockFilePath,
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE,
            StandardOpenOption.READ
        )
        // tryLock returns null without blocking when another process holds the lock.
        val lock = channel.tryLock()
        if (lock == null) {
            // Another instance holds the lock: forward the arguments to it
            val portFile = portFilePath.toFile()
            // The owning instance writes this file after its socket binds; a missing or
            // non-numeric file throws here.
            val connPort = portFile.readText().toInt()
            Socket(localhost, connPort).getOutputStream().use { os ->
                os.write(Mapper.mapper.writeValueAsBytes(args))
                os.flush()
            }
            channel.close()
            return true
        }


        // Up to eleven attempts, each picking a port from 10000 to 59999; a bind failure is logged
        // and the next attempt runs.
        for (i in 0..10) {
            try {
                val port = 10000 + (50000 * Math.random()).toInt()
                socket = ServerSocket(port, 10, localhost)
                val portFile = portFilePath.toFile()
                portFile.writeText(port.toString())
                break
            } catch (ex: Exception) {
                log.error("Fail", ex)
            }
        }

            val socket = this.socket
            if (socket == null) {
                log.error("Could not establish a socket")
                return false
            }

            Thread {
                while (!socket.isClosed) {
                    try {
                        val client = socket.accept()
                        // readAllBytes returns once the sender closes its stream, which the
                        // forwarding branch does when its use block ends.
                        client.getInputStream().use { inStream ->
                            val input = inStream.readAllBytes()
                            val forwardedArgs = Mapper.mapper.readValue(input, object : TypeReference<List<String>>() {})
                            tryHandleAuthFile(forwardedArgs)
                        }
                    } catch (ex: Exception) {
                        // Closing the socket from the shutdown hook or destroy makes accept throw;
                        // this check keeps that expected case out of the log.
                        if (ex.message != "Socket closed") {
                            log.error("Socket exception", ex)
                        }
                    }
                }
            }.start()

            Runtime.getRuntime().addShutdownHook(Thread {
                try {
                    socket.close()
                    lock.release()
                    channel.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            })

            // The process's own arguments are handled only after the listener thread is running.
            tryHandleAuthFile(args)
            return false
    }

    open fun tryHandleAuthFile(args: List<String>) {
            for (arg in args) {
                // The break sits inside the exists check, so scanning stops at the first matching
                // argument that names an existing file.
                if (arg.endsWith("roster")) {
                    try {
                        val path = Paths.get(arg)
                        if (path.toFile().exists()) {
                            settingsService.tryLoadAuth(path.toFile())
                            break
                        }
                    } catch (ex: Exception) {
                        log.error("Invalid path passed: $arg", ex)
                    }
                }
            }
    }

    @PreDestroy
    open fun destroy() {
        try {
            socket?.close()
        } catch (e: Exception) {
            // Ignored
        }
    }
}
