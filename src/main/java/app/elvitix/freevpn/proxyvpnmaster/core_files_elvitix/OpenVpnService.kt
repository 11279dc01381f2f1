/*
 * Runs a VPN tunnel over one TCP connection per start. onStartCommand closes any running
 * connection, stores a new socket and hands it to a worker thread. That thread connects, reads the
 * tunnel address, establishes the TUN interface and copies packets from the socket into it, while
 * a daemon thread copies packets from the TUN back to the socket. State and the byte counters are
 * written from these threads, and bound listeners are notified through main-thread messages. Each
 * worker checks by identity whether its socket is still the current one before resetting state, so
 * a replaced connection cannot overwrite the newer one's state.
 */
package app.elvitix.freevpn.proxyvpnmaster.core_files_elvitix

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/**
 * The VPN tunnel. States: 1 connecting, 5 connected, 6 disconnected. Bound listeners get an
 * update on the main thread at each state change and once a second while connected.
 */
class OpenVpnService : VpnService() {
    /**
     * Starts at 6 (disconnected). It is volatile because worker threads write it while the main
     * thread reads it.
     */
    @Volatile private var state = 6
    /**
     * The current connection's socket. connect compares it by identity to tell a superseded worker
     * from the current one.
     */
    @Volatile private var socket: Socket? = null
    /**
     * A running total of bytes written into the TUN. The shown code never resets it between
     * connections, so listeners work from differences.
     */
    @Volatile var rxBytes = 0L
        private set
    @Volatile var txBytes = 0L
        private set
    private var activity: Activity? = null
    private var connectedDate: Date? = null
    internal val listeners = mutableListOf<SampleServiceListener>()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every second only while state is 5; once the state changes it returns without
     * reposting, which ends the loop.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (state != 5) return
            notifyListeners()
            main.postDelayed(this, 1000)
        }
    }

    inner class LocalBinder : Binder() {
        val service get() = this@OpenVpnService
    }

    fun getState() = state

    fun attachActivity(activity: Activity) {
        this.activity = activity
    }

    fun setConnectedDate(date: Date) {
        connectedDate = date
    }

    /**
     * The system binds with SERVICE_INTERFACE and gets VpnService's own binder; any other intent,
     * such as the app's bind, gets LocalBinder for direct access to this instance.
     */
    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == SERVICE_INTERFACE) super.onBind(intent) else LocalBinder()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val uuid = intent?.getStringExtra("app.elvitix.freevpn.proxyvpnmaster.UUID")
        // A missing or unknown UUID leaves profile null; connect then throws at profile!!, the
        // exception is caught, and the attempt ends in state 6.
        val profile = VpnProfileManager.profiles.find { it.getUUID().toString() == uuid }
        // A new start replaces the running connection.
        disconnect()
        // The socket is stored before the worker starts, so a disconnect in between closes it and
        // the later connect call fails.
        val socket = Socket()
        this.socket = socket
        state = 1
        notifyListeners()
        thread { connect(profile, socket) }
        return START_NOT_STICKY
    }

    fun disconnect() {
        // Closing the socket makes the blocked reads and writes in both tunnel threads throw,
        // which ends them. It does nothing when there is no connection.
        socket?.close()
    }

    /**
     * Iterates over a copy, so a listener may remove itself during update without a
     * concurrent-modification error.
     */
    private fun notifyListeners() = listeners.toList().forEach { it.update() }

    private fun setState(newState: Int) {
        state = newState
        // The notification is posted because setState runs on the worker thread while listeners
        // update the UI.
        main.post { notifyListeners() }
        if (newState == 5) main.postDelayed(tick, 1000)
    }

    /**
     * The real VPN servers' wire protocol is not rebuilt here. The tunnel speaks a plain framing,
     * as the stand-in server in stubs/ does: the server first sends the tunnel address (writeUTF),
     * then each packet goes either way as a 2-byte length and its bytes.
     */
    private fun connect(profile: VpnProfileManager.VpnProfile?, socket: Socket) {
        try {
            socket.use {
                socket.connect(InetSocketAddress(profile!!.host, profile.port))
                // protect keeps the tunnel's own socket outside the VPN, so its traffic does not
                // loop back into the TUN.
                protect(socket)
                val input = DataInputStream(socket.getInputStream())
                val output = DataOutputStream(socket.getOutputStream())
                val address = InetAddress.getByName(input.readUTF())
                val tun = Builder().addAddress(address, 32)
                    .addRoute(InetAddress.getByAddress(ByteArray(4)), 0)
                    .setSession(profile.host)
                    .establish()!!
                tun.use {
                    // State 5 is set only once the interface exists, so listeners only see
                    // connected when a tunnel is actually up.
                    setState(5)
                    thread(isDaemon = true) { sendPackets(tun, socket, output) }
                    val toTun = FileOutputStream(tun.fileDescriptor)
                    val packet = ByteArray(MAX_PACKET)
                    while (true) {
                        // Each frame is an unsigned 2-byte length (0 to 65535, the size of
                        // MAX_PACKET) followed by that many bytes. An end of stream throws here,
                        // which leaves the loop.
                        val length = input.readUnsignedShort()
                        input.readFully(packet, 0, length)
                        toTun.write(packet, 0, length)
                        rxBytes += length
                    }
                }
            }
        } catch (e: Exception) {
            Log.d("OpenVpnService", "tunnel closed: $e")
        }
        // A replaced connection leaves the state to the one that replaced it.
        if (this.socket !== socket) return
        this.socket = null
        setState(6)
    }

    private fun sendPackets(tun: ParcelFileDescriptor, socket: Socket, output: DataOutputStream) {
        val fromTun = FileInputStream(tun.fileDescriptor)
        val packet = ByteArray(MAX_PACKET)
        try {
            while (true) {
                val length = fromTun.read(packet)
                // read returns -1 at end of stream, which ends the loop without an exception.
                if (length < 0) break
                // writeShort keeps the low 16 bits, which matches the receiver's
                // readUnsignedShort.
                output.writeShort(length)
                output.write(packet, 0, length)
                output.flush()
                txBytes += length
            }
        } catch (e: Exception) {
            Log.d("OpenVpnService", "tunnel closed: $e")
        }
        // Closing the shared socket also ends the receive loop in connect, so a failure in either
        // direction takes down the whole connection.
        socket.close()
    }

    companion object {
        private const val MAX_PACKET = 65535

        /** Bits per second (bps / Kbps / Mbps / Gbps) with [mbit], else bytes (B / KB / MB / GB). */
        fun formatBytes(bytes: Long, mbit: Boolean): String {
            // With mbit the bytes become bits and the base is 1000; otherwise bytes are divided by
            // 1024. For example, 125 bytes is 1000 bits, which reaches the base, so one division
            // gives 1.0 Kbps, while 124 bytes is 992 bits and stays 992 bps.
            val units = if (mbit) arrayOf("bps", "Kbps", "Mbps", "Gbps") else arrayOf("B", "KB", "MB", "GB")
            val base = if (mbit) 1000.0 else 1024.0
            var value = if (mbit) bytes * 8.0 else bytes.toDouble()
            var unit = 0
            // The unit index stops at the last unit, so values beyond GB keep growing in GB
            // instead of moving to a larger unit.
            while (value >= base && unit < units.size - 1) {
                value /= base
                unit++
            }
            // The base unit is shown as a truncated whole number; larger units get one decimal in
            // Locale.US, so the decimal mark is always a dot.
            return if (unit == 0) "${value.toLong()} ${units[0]}" else String.format(Locale.US, "%.1f %s", value, units[unit])
        }
    }
}
