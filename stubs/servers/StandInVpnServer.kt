// Stand-in for the app's VPN servers, which cannot be had here. It listens on loopback at the
// port that AppConstants.vpnConfigs name, hands each client a tunnel address, then echoes each
// packet back. It speaks the plain framing of OpenVpnService, not a real VPN protocol.
package servers

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

object StandInVpnServer {
    const val PORT = 1194
    private var clients = 1

    private var started = false

    /** Starts the server at the first call; later calls do nothing. */
    @Synchronized
    fun start() {
        if (started) return
        started = true
        val server = ServerSocket()
        server.reuseAddress = true
        server.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), PORT))
        thread(isDaemon = true) {
            while (true) {
                val client = server.accept()
                thread(isDaemon = true) { serve(client, "10.8.0.${++clients}") }
            }
        }
    }

    private fun serve(client: Socket, address: String) = try {
        client.use {
            val input = DataInputStream(client.getInputStream())
            val output = DataOutputStream(client.getOutputStream())
            output.writeUTF(address)
            val packet = ByteArray(65535)
            while (true) {
                val length = input.readUnsignedShort()
                input.readFully(packet, 0, length)
                output.writeShort(length)
                output.write(packet, 0, length)
                output.flush()
            }
        }
    } catch (e: Exception) {
    }
}
