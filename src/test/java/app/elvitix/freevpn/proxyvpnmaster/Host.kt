package app.elvitix.freevpn.proxyvpnmaster

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.IVpnManager
import android.os.Looper
import android.os.ParcelFileDescriptor
import app.elvitix.freevpn.proxyvpnmaster.core_files_elvitix.OpenVpnService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowServiceManager
import servers.StandInFeedbackServer
import servers.StandInVpnServer
import java.io.FileDescriptor
import java.lang.reflect.Proxy
import kotlin.concurrent.thread
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files

/** Android's part under Robolectric, with the stand-in servers started (see the README). */
object Host {
    /** The system's end of the last VPN tunnel. */
    lateinit var tunnel: SocketChannel
    private val ends = mutableListOf<SocketChannel>()
    lateinit var service: OpenVpnService

    fun launch(): ActivityController<MainActivity> {
        StandInVpnServer.start()
        StandInFeedbackServer.start()
        val app = RuntimeEnvironment.getApplication()
        val vpnManager = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IVpnManager::class.java)) { _, method, _ ->
            if (method.name == "establishVpn") tunnelDescriptor() else null
        }
        ShadowServiceManager.addBinderService("vpn_management", IVpnManager::class.java, vpnManager as IVpnManager)
        // One service per app, kept across launches, as Android keeps a running service.
        if (!::service.isInitialized || service.application !== app) service = Robolectric.buildService(OpenVpnService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, OpenVpnService::class.java), service.onBind(Intent(app, OpenVpnService::class.java)))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Robolectric records bindService among the started services; binding starts nothing.
        shadowOf(app).clearStartedServices()
        return controller.also { pump(it.get()) }
    }

    /** Answers what [activity] asked of the system, then runs the main thread's work. */
    fun pump(activity: MainActivity) {
        idle()
        shadowOf(activity).nextStartedActivityForResult?.let { shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, null) }
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedService?.let { service.onStartCommand(it, 0, 1) }
    }

    /** Runs the main thread's work until [done], waiting for the service's worker thread. */
    fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(10)
        }
        idle()
    }

    /**
     * A connected pair of Unix sockets stands in for the TUN device: Robolectric's
     * ParcelFileDescriptor.createSocketPair gives no usable descriptor.
     */
    private fun tunnelDescriptor(): ParcelFileDescriptor {
        val path = UnixDomainSocketAddress.of(Files.createTempDirectory("tun").resolve("tun"))
        ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(path).use { server ->
            val app = SocketChannel.open(path)
            tunnel = server.accept()
            ends += listOf(app, tunnel)
            // The system takes in each packet that the tunnel writes.
            val drain = tunnel
            thread(isDaemon = true) { runCatching { while (drain.read(ByteBuffer.allocate(65535)) >= 0) Unit } }
            return ParcelFileDescriptor(app.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(app) as FileDescriptor)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
