/*
 * Forwards every broadcast it receives to its one listener, ignoring the intent's content. ACTION
 * names the purchase-update broadcast it is meant to be registered for.
 */
package app.elvitix.freevpn.proxyvpnmaster.helper_rushvpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Hands the Play Store's purchase-update broadcast on to its listener. */
class IabBroadcastReceiver(private val listener: BroadcastListener) : BroadcastReceiver() {
    interface BroadcastListener {
        fun onBroadcastReceived()
    }

    override fun onReceive(context: Context, intent: Intent) {
        listener.onBroadcastReceived()
    }

    companion object {
        const val ACTION = "com.android.vending.billing.PURCHASES_UPDATED"
    }
}
