/*
 * Binds to OpenVpnService when constructed. Once the connection is made, it registers itself in
 * the service's listener list, and the service then calls update. update turns the service's
 * running byte totals into per-update differences before calling onServiceUpdate. The baseline is
 * taken at connection time, so the first update reports zero traffic.
 */
package app.elvitix.freevpn.proxyvpnmaster.core_files_elvitix

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

/** Binds to [OpenVpnService] and hands each of its updates to [onServiceUpdate]. */
abstract class SampleServiceListener(private val context: Context, isStatusActivity: Boolean) {
    /**
     * Set only in onServiceConnected. update needs it, and removeListener checks it so that it can
     * be called before binding completes.
     */
    lateinit var service: OpenVpnService

    /** The bytes received and sent since the previous update. */
    val trafficStats = TrafficStats()

    class TrafficStats {
        var rxBytes = 0L
        var txBytes = 0L
    }

    private var rxTotal = 0L
    private var txTotal = 0L

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            service = (binder as OpenVpnService.LocalBinder).service
            rxTotal = service.rxBytes
            txTotal = service.txBytes
            service.listeners.add(this@SampleServiceListener)
            update()
        }

        override fun onServiceDisconnected(name: ComponentName) {}
    }

    init {
        context.bindService(Intent(context, OpenVpnService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    abstract fun onServiceUpdate(service: OpenVpnService)

    internal fun update() {
        // For example, totals of 5000 and then 8000 give rxBytes 3000, after which rxTotal is 8000
        // for the next update.
        trafficStats.rxBytes = service.rxBytes - rxTotal
        trafficStats.txBytes = service.txBytes - txTotal
        rxTotal += trafficStats.rxBytes
        txTotal += trafficStats.txBytes
        onServiceUpdate(service)
    }

    fun removeListener() {
        if (::service.isInitialized) service.listeners.remove(this)
    }

    fun unbind() {
        context.unbindService(connection)
    }
}
