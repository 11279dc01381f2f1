package app.elvitix.freevpn.proxyvpnmaster

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import app.elvitix.freevpn.proxyvpnmaster.core_files_elvitix.OpenVpnService
import app.elvitix.freevpn.proxyvpnmaster.core_files_elvitix.VpnProfileManager
import app.elvitix.freevpn.proxyvpnmaster.helper_rushvpn.IabBroadcastReceiver
import app.elvitix.freevpn.proxyvpnmaster.utils.AdUtils
import com.codemybrainsout.ratingdialog.R as RatingR
import com.google.android.material.navigation.NavigationView
import com.redcliffapps.freevpn.proxyvpnmaster.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import servers.StandInFeedbackServer
import java.nio.ByteBuffer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Launched afresh for each test instance; relaunches within one test reuse Host's service
     * because the application object stays the same.
     */
    private var controller = Host.launch()
    private val activity get() = controller.get()
    private val button get() = activity.findViewById<ImageView>(R.id.img_stts)
    /**
     * The most recently created dialog, so what it refers to changes with each step of a test.
     */
    private val dialog: Dialog get() = ShadowDialog.getLatestDialog()

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        Host.pump(activity)
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Treats the content frame's first child as a TextView, which holds for the text-only screens
     * and the ad stub's dialog.
     */
    private fun content(window: android.view.Window) =
        (window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text.toString()

    /**
     * Reads an int from the app_data preferences; a key that was never written reads as 0.
     */
    private fun saved(key: String) = PrefsHelper(activity, "app_data", "read").readInt(key)

    private fun state() = Host.service.getState()

    /**
     * Compares the resource id that Robolectric recorded for the drawable, not its pixels.
     */
    private fun looks(drawable: Int) = assertEquals(drawable, shadowOf(button.drawable).createdFromResId)

    /** Waits until the screen has taken in the service's posted update. */
    private fun awaitLook(drawable: Int) = Host.await { shadowOf(button.drawable).createdFromResId == drawable }

    /** Lets a second pass; drawing runs the drawer's slide, as each frame would. */
    private fun settle() = repeat(2) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        activity.window.decorView.let { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }
    }

    private fun closeAd() {
        // The interstitial stub's dialog is recognised by its text. Dismissing it triggers the
        // ad's dismissal callback, which the idle call then lets run.
        assertTrue(content(dialog.window!!).startsWith("Ad (stand-in)"))
        dialog.dismiss()
        Host.idle()
    }

    private fun connect() {
        click(R.id.img_stts)
        // Straight after the click the button already shows connecting and is disabled, before the
        // worker thread has connected.
        looks(R.drawable.connecting_icon)
        assertFalse(button.isEnabled)
        awaitLook(R.drawable.conn_btn)
        closeAd()
    }

    @Test
    fun launchShowsEntryZeroAtRestAndCountsOpens() {
        // On first launch nothing is saved, so entry 0 of the country arrays is shown and the rate
        // reads 0 Mbps.
        assertEquals(AppConstants.countryNames[0], text(activity, R.id.location_view))
        assertEquals(AppConstants.countryFlags[0], shadowOf(activity.findViewById<ImageView>(R.id.img_flg).drawable).createdFromResId)
        looks(R.drawable.disconn_btn)
        assertEquals("0 Mbps", text(activity, R.id.textView22))
        assertEquals(1, saved("open_count"))
        // A second launch in the same application adds one to open_count, which shows the count
        // persists.
        Host.launch()
        assertEquals(2, saved("open_count"))
    }

    @Test
    fun quickConnectShowsConnectedDialogAndTrafficRates() {
        connect()
        assertEquals(AppConstants.countryNames[0], dialog.findViewById<TextView>(R.id.connection_county_name).text)
        Host.tunnel.write(ByteBuffer.allocate(1000))
        Host.await { Host.service.rxBytes == 1000L }
        // Advances the looper's clock by a second in total, so the service's once-a-second tick
        // runs and listeners take in the new counters.
        settle()
        // 1000 bytes in one update is 8000 bits, and one division by 1000 gives 8.0 Kbps.
        assertEquals("8.0 Kbps", text(activity, R.id.textView7))
        assertEquals("8.0 Kbps", text(activity, R.id.textView22))
    }

    @Test
    fun chosenCountryIsSavedConnectedAndRestoredOnReturn() {
        connect()
        // Counting the shown dialogs shows that opening the country list first brings up an
        // interstitial.
        val shown = ShadowDialog.getShownDialogs().size
        click(R.id.imageView7)
        val ad = AdUtils.getInstance()!!.mInterstitialAd
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size)
        closeAd()
        // Asserts that the held interstitial has been replaced by a newly loaded one after the ad
        // was shown.
        assertNotSame(ad, AdUtils.getInstance()!!.mInterstitialAd!!)
        val list = dialog.findViewById<RecyclerView>(R.id.rv)
        assertEquals(AppConstants.countryNames.size, list.adapter!!.itemCount)
        // Position 2 is Germany in AppConstants' aligned arrays.
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        Host.pump(activity)
        assertEquals(2, saved("spiner_index"))
        assertEquals("Germany", text(activity, R.id.location_view))
        // Choosing a country while connected ends in a new connection; single() asserts that only
        // the de profile is loaded.
        awaitLook(R.drawable.conn_btn)
        assertEquals("de.freevpn.test", VpnProfileManager.profiles.single().host)
        closeAd()
        assertEquals("Germany", dialog.findViewById<TextView>(R.id.connection_county_name).text)
        // Destroying and relaunching checks that the saved country and the running service's state
        // come back.
        controller.pause().stop().destroy()
        controller = Host.launch()
        assertEquals("Germany", text(activity, R.id.location_view))
        looks(R.drawable.conn_btn)
    }

    @Test
    fun disconnectAfterConfirmShowsDisconnectedDialogAndRest() {
        connect()
        click(R.id.img_stts)
        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Idling runs the cancel; the connection must still be in state 5.
        Host.idle()
        assertEquals(5, state())
        click(R.id.img_stts)
        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming closes the socket; the worker then sets state 6 and posts it, which awaitLook
        // waits for.
        awaitLook(R.drawable.disconn_btn)
        closeAd()
        assertTrue(dialog.findViewById<View>(R.id.country_image_connected).isShown)
        assertEquals("0 Mbps", text(activity, R.id.textView7))
    }

    @Test
    fun refusedPermissionStartsNoService() {
        // Clicking without pump leaves the permission request unanswered, so the test can refuse
        // it itself.
        button.performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(activity.application).nextStartedService)
    }

    @Test
    fun refusedOrUnresolvedServerReturnsToRest() {
        // vpnConfigs is an array shared through an object, so it is copied here and restored in
        // finally for the other tests.
        val configs = AppConstants.vpnConfigs.copyOf()
        try {
            // The test expects port 1 to refuse the connection and the unknown host not to
            // resolve. Either way connect throws and the service ends in state 6.
            for (remote in listOf("remote us.freevpn.test 1", "remote nowhere.freevpn.test 1194")) {
                // With every entry filled, whichever config is used, random or chosen, has this
                // remote.
                AppConstants.vpnConfigs.fill(remote)
                click(R.id.img_stts)
                looks(R.drawable.connecting_icon)
                awaitLook(R.drawable.disconn_btn)
                assertTrue(button.isEnabled)
            }
        } finally {
            configs.copyInto(AppConstants.vpnConfigs)
        }
    }

    @Test
    fun drawerOpensItsScreensAndShares() {
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        // Each drawer item starts its screen; building that activity from the captured intent
        // checks that it shows the matching text.
        for ((item, text) in listOf(R.id.nav_privacy to R.string.privacy_policy, R.id.nav_about to R.string.about_us)) {
            menu.performIdentifierAction(item, 0)
            val screen = shadowOf(activity).nextStartedActivity
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(screen.component!!.className) as Class<Activity>
            assertEquals(activity.getString(text), content(Robolectric.buildActivity(type, screen).setup().get().window))
        }
        menu.performIdentifierAction(R.id.nav_contact_us, 0)
        // Contact goes through a chooser, and share sends text that ends with the package name.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        menu.performIdentifierAction(R.id.nav_share, 0)
        assertTrue(shadowOf(activity).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(activity.packageName))
    }

    @Test
    fun lowRatingFeedbackReachesServer() {
        click(R.id.rate_us_tv)
        dialog.findViewById<RatingBar>(RatingR.id.dialog_rating_rating_bar).rating = 2f
        dialog.findViewById<EditText>(RatingR.id.dialog_rating_feedback).setText("too slow")
        dialog.findViewById<View>(RatingR.id.dialog_rating_button_feedback_submit).performClick()
        Host.await { "too slow" in StandInFeedbackServer.messages }
    }

    @Test
    fun backClosesDrawerThenShowsExitDialog() {
        val drawer = activity.findViewById<DrawerLayout>(R.id.activity_main)
        // Here share_us_tv opens the drawer, and settle draws frames so the slide animation
        // finishes.
        click(R.id.share_us_tv)
        settle()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        activity.onBackPressed()
        settle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        // The first back press only closes the drawer and shows no dialog.
        assertNull(ShadowDialog.getLatestDialog())
        activity.onBackPressed()
        // Cancelling the exit dialog dismisses it; confirming instead moves the task to the back.
        dialog.findViewById<View>(R.id.cancel_rate).performClick()
        assertFalse(dialog.isShowing)
        activity.onBackPressed()
        dialog.findViewById<View>(R.id.rate).performClick()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun purchaseBroadcastReachesListener() {
        activity.sendBroadcast(Intent(IabBroadcastReceiver.ACTION))
        Host.idle()
        // The broadcast is detected through the log line it produces under the OpenConnect tag.
        assertTrue(ShadowLog.getLogsForTag("OpenConnect").any { it.msg.startsWith("Received broadcast") })
    }

    @Test
    fun updateResultsShowTheirMessages() {
        for ((code, message) in listOf(Activity.RESULT_CANCELED to "Update canceled", Activity.RESULT_FIRST_USER to "Update Failed!", Activity.RESULT_OK to "Update success!")) {
            // Feeds each result code for request 124 straight to onActivityResult and checks the
            // toast it raises.
            shadowOf(activity).callOnActivityResult(124, code, null)
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(message))
        }
    }

    @Test
    fun formatBytesPicksUnitAtItsBoundaries() {
        assertEquals("992 bps", OpenVpnService.formatBytes(124, true))
        assertEquals("1.0 Kbps", OpenVpnService.formatBytes(125, true))
        // 1023 bytes stays in whole bytes, while 1024 bytes takes one division to 1.0 KB.
        assertEquals("1023 B", OpenVpnService.formatBytes(1023, false))
        assertEquals("1.0 KB", OpenVpnService.formatBytes(1024, false))
        // 2^40 bytes divides by 1024 three times to reach 1024.0 and stops there, because GB is
        // the last unit.
        assertEquals("1024.0 GB", OpenVpnService.formatBytes(1L shl 40, false))
    }
}
