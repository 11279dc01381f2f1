/*
 * Runs the home screen of a VPN client by following the numeric state of an OpenVpnService and
 * starting that service once the platform's VPN consent is granted. Connecting always goes the
 * same way, whether it starts from the connect button or from a country chosen in the location
 * dialog: pendingConnect is set, requestVpnPermission asks for consent, and onActivityResult loads
 * the chosen config and starts the service with the profile's UUID. A SampleServiceListener is
 * created on each resume and removed and unbound on pause, and its onServiceUpdate callback feeds
 * updateVpnState, which redraws the button, flag, label and traffic counters. The selected country
 * index is shared by the UI, the stored "spiner_index" preference and the name, flag and config
 * lists, so all of them must stay aligned by index. When an interstitial ad is loaded, it is shown
 * before the location, connected and disconnected dialogs, and an immediate in-app update check
 * runs at creation.
 */
package app.elvitix.freevpn.proxyvpnmaster

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.VpnService
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.elvitix.freevpn.proxyvpnmaster.core_files_elvitix.OpenVpnService
import app.elvitix.freevpn.proxyvpnmaster.core_files_elvitix.SampleServiceListener
import app.elvitix.freevpn.proxyvpnmaster.core_files_elvitix.VpnProfileManager
import app.elvitix.freevpn.proxyvpnmaster.helper_rushvpn.IabBroadcastReceiver
import app.elvitix.freevpn.proxyvpnmaster.utils.AdUtils
import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MobileAds
import com.google.android.material.navigation.NavigationView
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.redcliffapps.freevpn.proxyvpnmaster.R
import com.codemybrainsout.ratingdialog.RatingDialog
import java.util.Date
import java.util.HashMap
import java.util.Random

/**
 * Plain platform Activity that handles drawer menu items and broadcast notifications itself, and
 * is also passed as the listener for dialog clicks.
 */
class MainActivity : Activity(), NavigationView.OnNavigationItemSelectedListener,
    IabBroadcastReceiver.BroadcastListener, DialogInterface.OnClickListener {
    private var contentView: View? = null
    private var locationDialog: Dialog? = null
    private var disconnectedDialog: Dialog? = null
    private var locationLayout: RelativeLayout? = null
    private var txSpeedView: TextView? = null
    private var rxSpeedView: TextView? = null
    private var locationView: TextView? = null
    private var flagView: ImageView? = null
    private var mainLayout: RelativeLayout? = null
    private var connectedDialog: Dialog? = null
    private var connectedCountryName: TextView? = null
    private var prefs: PrefsHelper? = null
    private var connectedFlag: ImageView? = null
    private var disconnectedFlag: ImageView? = null
    private var connectButton: ImageView? = null

    /**
     * Index into AppConstants.countryNames, countryFlags and vpnConfigs. The value 0 doubles as
     * the default choice, for which onActivityResult picks a random config.
     */
    private var selectedIndex: Int = 0
    /**
     * Gates the traffic counter refresh in updateVpnState. It is true only after a connected
     * transition was handled here or restored at the first service update.
     */
    private var connected: Boolean = false
    /**
     * Set whenever the user asks to connect. The connected branch of updateVpnState only
     * re-enables the UI and shows the connected dialog while this is true, so a service found
     * already connected does not replay that screen.
     */
    private var pendingConnect: Boolean = false
    /**
     * Starts at the disconnected value so that a first update reporting state 6 skips the
     * transition block and only zeroes the counters.
     */
    private var lastState: Int = 6 // disconnected state
    private var rateButton: ImageView? = null
    private var menuButton: ImageView? = null
    private var openCount: Int = 0

    private var drawerLayout: DrawerLayout? = null
    private var navigationView: NavigationView? = null

    private var appContext: Context? = null
    private var vpnService: OpenVpnService? = null
    private val updateRequestCode: Int = 124

    private var appUpdateManager: AppUpdateManager? = null
    private var locationList: RecyclerView? = null
    /**
     * Set to false in onCreate; in the disconnected branch of updateVpnState that false value
     * makes the connect button's alpha reset to full.
     */
    private var buttonEnabled: Boolean? = null
    private var exitDialog: Dialog? = null
    /**
     * Set in onCreate and cleared after the first service update that follows, so the
     * saved-country restore runs once per activity instance.
     */
    private var firstUpdate: Boolean = false
    private var serviceListener: SampleServiceListener? = null
    /**
     * Registered in onCreate and unregistered in onDestroy, so each activity instance holds
     * exactly one registration.
     */
    private val iabReceiver = IabBroadcastReceiver(this)

    fun setView(r: View){
        contentView = r
    }

    /**
     * Returns the activity itself once onCreate has run, and null before that; the ad dismissal
     * callbacks dereference it with !!.
     */
    fun currentContext(): Context? {
        return appContext
    }

    @SuppressLint("CutPasteId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


       // *************************************Home Screen View************************************//
        setContentView(R.layout.activityhome_elvitix)

        // The manager must exist before checkForUpdate runs, because that method dereferences it
        // with !!.
        appUpdateManager = AppUpdateManagerFactory.create(applicationContext)
        checkForUpdate()

        appContext = this

        // Ads are loaded only from the SDK's initialization callback, so no load is attempted
        // before MobileAds is ready.
        MobileAds.initialize(this) {
            AdUtils.getInstance()?.loadAds(this)
        }
        firstUpdate = true
        registerReceiver(iabReceiver, IntentFilter(IabBroadcastReceiver.ACTION), RECEIVER_EXPORTED)
        menuButton = findViewById(R.id.share_us_tv)

        // Built once here so that onBackPressed can show it later without rebuilding it.
        setupExitDialog()

        drawerLayout = findViewById(R.id.activity_main)

        val toggle = ActionBarDrawerToggle(
            this, drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close)

        drawerLayout?.addDrawerListener(toggle)
        toggle.syncState()
        rateButton = findViewById(R.id.rate_us_tv)
        rateButton!!.setOnClickListener { showRateDialog() }

        connectButton = findViewById(R.id.img_stts)
        val icon = findViewById<ImageView>(R.id.icon_status)

        rxSpeedView = findViewById(R.id.textView7)
        txSpeedView = findViewById(R.id.textView22)
        locationView = findViewById(R.id.location_view)
        flagView = findViewById(R.id.img_flg)
        locationLayout = findViewById(R.id.imageView7)
        mainLayout = findViewById(R.id.main_layout)
        val progressbar = findViewById<ProgressBar>(R.id.progress_bar)


        navigationView = findViewById(R.id.nav_view)
        navigationView?.setNavigationItemSelectedListener(this)


        mainLayout?.visibility = View.VISIBLE


// **************************************End Home Screen**************************************//

// *************************************location Screen View************************************//

setupLocationDialog()

        buttonEnabled = false

        menuButton?.setOnClickListener {
            // isDrawerOpen returns a plain Boolean, but the safe call makes the expression
            // nullable; the !! turns a missing drawer into an exception.
            if (!drawerLayout?.isDrawerOpen(GravityCompat.START)!!) {
                drawerLayout?.openDrawer(GravityCompat.START)
            } else {
                drawerLayout?.closeDrawer(GravityCompat.START)
            }
        }

        locationLayout?.setOnClickListener {
            // The ad is shown first and its callback attached afterwards. On dismissal the
            // location dialog opens, the used ad is dropped and a new one is requested, so the
            // same ad is never shown twice.
            if (AdUtils.getInstance()?.mInterstitialAd != null) {
                AdUtils.getInstance()?.mInterstitialAd!!.show(this)
                AdUtils.getInstance()?.mInterstitialAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent()
                        showLocationDialog()
                        AdUtils.getInstance()?.mInterstitialAd = null
                        AdUtils.getInstance()?.initMobileAds(currentContext()!!)
                    }
                }
            } else {
                showLocationDialog()
            }
        }

        connectButton?.setOnClickListener {
            // 5: connected
            if (vpnService!!.getState() == 5) {
                showDisconnectConfirm()
            } else {
                pendingConnect = true
                requestVpnPermission()
            }
        }
        // Preferences are opened in "read" mode to load the counter and reopened in "edit" mode to
        // write it. For example, a stored count of 3 becomes 4 after this launch.
        prefs = PrefsHelper(baseContext, "app_data", "read")

        // Count how many times the user opened the app
        openCount = prefs!!.readInt("open_count")
        prefs!!.readInt("rate_index")
        openCount += 1
        prefs = PrefsHelper(baseContext, "app_data", "edit")
        // Put index back to preference
        prefs!!.writeInt("open_count",  openCount)

    }

    /**
     * Exit moves the whole task to the background instead of finishing the activity. With
     * cancelable set to false, only its three buttons can close the dialog.
     */
    private fun setupExitDialog() {
        exitDialog = Dialog(this)

        exitDialog!!.setContentView(R.layout.exit_dialog)
        val cancel = exitDialog!!.findViewById<TextView>(R.id.cancel_rate)
        val exit = exitDialog!!.findViewById<TextView>(R.id.rate)
        val rate = exitDialog!!.findViewById<TextView>(R.id.rating)
        exitDialog!!.findViewById<View>(R.id.exit_ad)

        exit.setOnClickListener {
            moveTaskToBack(true)
            exitDialog!!.dismiss()
        }
        rate.setOnClickListener { showRateDialog() }
        cancel.setOnClickListener { exitDialog!!.dismiss() }
        exitDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        exitDialog!!.setCancelable(false)
    }

    /**
     * Created once and reused by showLocationDialog. The adapter gets the name and flag lists side
     * by side, and passes a row's position to onLocationSelected when that row is tapped.
     */
    private fun setupLocationDialog() {
        locationDialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar)
        locationDialog!!.setContentView(R.layout.location_screen_elvitix)

        locationList = locationDialog!!.findViewById(R.id.rv)

        // use a linear layout manager since the cards are vertically scrollable

        locationList?.layoutManager = LinearLayoutManager(this)

        // list all countries in the recycler view
        locationList?.adapter = LocationAdapter(AppConstants.countryNames, AppConstants.countryFlags) { onLocationSelected(it) }
        locationDialog!!.findViewById<ImageView>(R.id.ic_back_tv).setOnClickListener {
            locationDialog!!.dismiss()
        }
    }
    override fun onResume() {
        super.onResume()

         // A new listener is built on every resume because onPause unbinds the previous one. Its
         // callback stores the service, then lets updateVpnState redraw the screen.
         serviceListener = object : SampleServiceListener(this@MainActivity, false) {
            @SuppressLint("ResourceAsColor", "SetTextI18n")
            override fun onServiceUpdate(service: OpenVpnService) {
                vpnService = service
                updateVpnState(service)
                // firstUpdate is set only in onCreate and cleared after the first update. So
                // restoring the saved country, or resetting it, happens once per activity creation
                // rather than on every resume.
                if (firstUpdate) {
                    // 5: connected
                    if (vpnService!!.getState() == 5) {
                        // If the service is already connected, the stored index is restored so the
                        // label and flag show the country in use. Otherwise the index is reset to
                        // 0 and that reset is saved.
                        prefs = PrefsHelper(baseContext, "app_data", "read")
                        selectedIndex =
                            prefs!!.readInt("spiner_index")
                        connectButton!!.setImageResource(R.drawable.conn_btn)
                        connected = true
                    } else {
                        prefs = PrefsHelper(baseContext, "app_data", "edit")
                        selectedIndex = 0
                        prefs!!.writeInt("spiner_index", selectedIndex)
                        connected = false

                    }

                    // Runs after either branch, so the label and flag always match selectedIndex
                    // after the first update.
                    if (AppConstants.countryNames != null) {
                        locationView!!.text = AppConstants.countryNames[selectedIndex]
                        flagView!!.setImageResource(AppConstants.countryFlags[selectedIndex])
                    }
                    firstUpdate = false
                }
            }


        }

        if (AdUtils.getInstance()?.mAdView != null) {
            AdUtils.getInstance()?.mAdView!!.resume()
        }

    }

    /**
     * An open drawer takes the back press first. Only a closed drawer leads to the exit dialog.
     */
    override fun onBackPressed() {
        if (drawerLayout!!.isDrawerOpen(GravityCompat.START)) {
            drawerLayout!!.closeDrawer(GravityCompat.START)
        } else {
            setResult(RESULT_CANCELED)
            exitDialog!!.show()
        }
    }

    /**
     * The listener is removed and unbound before super.onPause, so no service update reaches a
     * paused screen. onResume creates a new one.
     */
    override fun onPause() {
        serviceListener!!.removeListener()
        serviceListener!!.unbind()
        if (AdUtils.getInstance()?.mAdView != null) {
            AdUtils.getInstance()?.mAdView!!.pause()
        }
        super.onPause()
    }
    /**
     * Items that are not handled return true without closing the drawer. Handled items fall
     * through to the closeDrawer call below.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            R.id.nav_share -> {
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                // The shared text is the app name plus a store link built from this package's
                // name.
                sendIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    "Download "+ resources.getString(R.string.app_name) +" : https://play.google.com/store/apps/details?id=" + packageName
                )
                sendIntent.type = "text/plain"
                startActivity(sendIntent)
            }
            R.id.nav_contact_us -> {
                sendContactEmail()
            }
            R.id.nav_privacy -> {
                startActivity(Intent(this, PrivacyPolicyRushVPN::class.java))
            }

            R.id.nav_about -> {
                startActivity(Intent(this, AboutusActivityRushVPN::class.java))
            }

            R.id.nav_rate -> {
                showRateDialog()
            }

            else -> return true
        }

        drawerLayout!!.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * The intent is limited to one mail app package and still wrapped in a chooser. The recipient,
     * the subject (the app name) and empty body and CC fields are filled in.
     */
    private fun sendContactEmail() {
        val i = Intent(Intent.ACTION_SEND)
        i.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
        i.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.app_name))
        i.putExtra(Intent.EXTRA_TEXT, "")
        i.putExtra(Intent.EXTRA_CC, "")

        i.type = "text/html"

        i.setPackage("com.google.android.gm")

        this.startActivity(Intent.createChooser(i, "Send mail"))

    }

    private fun showRateDialog() {

        // The colours are resource ids passed to the builder. When the user submits the form, its
        // text is sent to sendFeedback.
        RatingDialog.Builder(this)
            .titleTextColor(R.color.colorPrimary)
            .positiveButtonTextColor(R.color.colorPrimary)
            .threshold(4.0f)
            .ratingBarColor(R.color.colorPrimary)
            .onRatingBarFormSumbit { feedback -> sendFeedback(feedback) }
            .build().show()

    }

    private fun sendFeedback(feedback: String) {
        // The request is fire-and-forget: the success and error listeners only stop its queue. The
        // feedback text goes as the form field "msg".
        val queue = Volley.newRequestQueue(applicationContext)
        // An anonymous StringRequest subclass overrides getParams so that Volley sends the single
        // "msg" field as the POST body.
        val sr = object : StringRequest(
            Request.Method.POST, AppConstants.feedbackUrl,
            Response.Listener<String> { response: String? ->
                queue.stop()
            },
            Response.ErrorListener { error: VolleyError? ->
                queue.stop()
            }) {
            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["msg"] = feedback
                return params
            }
        }

        // Adding the request starts the queue's dispatch. A new queue is made for each call and
        // stopped by whichever listener fires.
        queue.add(sr)
    }

    fun showLocationDialog() {
        locationDialog!!.show()
    }

    /**
     * adapter click handler
     * saves the chosen country and starts connecting to it.
     *
     * @param position position of the view.
     */
    private fun onLocationSelected(position: Int) {
        // The index is set and saved before requestVpnPermission. When consent already exists,
        // that call runs onActivityResult at once, and onActivityResult reads selectedIndex to
        // pick the config.
        prefs = PrefsHelper(baseContext, "app_data", "edit")
        selectedIndex = position
        prefs!!.writeInt("spiner_index", selectedIndex)
        locationView!!.text = AppConstants.countryNames[selectedIndex]
        flagView!!.setImageResource(AppConstants.countryFlags[selectedIndex])
        pendingConnect = true

        requestVpnPermission()
        // The dialog is dismissed only after the connect request was made. If the consent screen
        // opens, it appears over this dialog as it closes.
        locationDialog!!.dismiss()
    }

    /**
     * Updates the home screen for the service's current connection state.
     *
     * @param service the bound VPN service
     */
    @SuppressLint("ResourceAsColor", "SetTextI18n")
    fun updateVpnState(service: OpenVpnService) {
        var state: Int = service.getState()
        // The activity is attached to the service on every update, not only when the state
        // changes.
        service.attachActivity(this)
        // The transition block runs only when the state differs from the last one seen. For
        // example, the sequence 6, 1, 5 first disables the controls at 1, then re-enables them and
        // opens the connected dialog at 5 if pendingConnect is set.
        if (lastState != state) {
            when (state) {
                // Connected state, bring connected screen
                5 -> {
                    if (pendingConnect) {
                        connectButton!!.isEnabled = true
                        pendingConnect = false
                        locationView!!.isEnabled = true
                        flagView!!.isEnabled = true
                        flagView!!.imageAlpha = 255
                        connectButton!!.imageAlpha = 255
                        connectButton!!.setImageResource(R.drawable.conn_btn)
                        // The connection time is stamped on the service only here, when a
                        // connection this screen asked for completes.
                        service.setConnectedDate(Date())
                        connected = true

                        if (AdUtils.getInstance()?.mInterstitialAd != null) {
                            AdUtils.getInstance()?.mInterstitialAd!!.show(this)
                            AdUtils.getInstance()?.mInterstitialAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                                override fun onAdDismissedFullScreenContent() {
                                    super.onAdDismissedFullScreenContent()
                                    // showConnectedDialog only builds a fresh dialog, so it must
                                    // be shown straight after.
                                    showConnectedDialog()
                                    connectedDialog!!.show()
                                    AdUtils.getInstance()?.mInterstitialAd = null
                                    AdUtils.getInstance()?.initMobileAds(currentContext()!!)
                                }
                            }
                        } else {
                            Log.d("OpenConnect", "country: " + AppConstants.countryNames[selectedIndex])
                            showConnectedDialog()
                            connectedDialog!!.show()

                        }
                    }
                }


                // Connecting or reconnecting
                1, 4 -> {
                    // The button, label and flag are disabled so the user cannot change country or
                    // tap connect again while the connection is being made.
                    connectButton!!.isEnabled = false
                    connectButton!!.setImageResource(R.drawable.connecting_icon)
                    locationView!!.isEnabled = false
                    flagView!!.isEnabled = false
                    flagView!!.imageAlpha = 100
                }

                // Shut down state, clean connected flags
                6 -> {

                    connectButton!!.setImageResource(R.drawable.disconn_btn)
                    connectButton!!.isEnabled = true
                    // With buttonEnabled false, as set in onCreate, the button's alpha returns to
                    // full here.
                    if (!buttonEnabled!!) {
                        connectButton!!.imageAlpha = 255
                    }
                    locationView!!.isEnabled = true
                    flagView!!.isEnabled = true

                    flagView!!.imageAlpha = 255

                    connected = false
                }
            }

            lastState = state
        }

        // Runs on every update, including repeated ones in the same state, so the counters refresh
        // even when nothing changed in the state.
        when (state) {
            5 -> {
                // Counters are shown only once the connected state has been accepted by this
                // screen.
                if(!connected)return
                // The byte totals come from the listener's trafficStats, not from the service
                // passed in.
                rxSpeedView!!.text = OpenVpnService.formatBytes(serviceListener!!.trafficStats.rxBytes, true)
                txSpeedView!!.text = OpenVpnService.formatBytes(serviceListener!!.trafficStats.txBytes, true)
            }
            6 -> {
                connected = false
                rxSpeedView!!.text = "0 Mbps"
                txSpeedView!!.text = "0 Mbps"
            }
        }

    }

    private fun requestVpnPermission() {
        val i: Intent?
        try {
            // prepare returns null when consent is already granted, and otherwise an intent for
            // the system consent screen. If prepare throws, the method returns without starting
            // anything.
            i = VpnService.prepare(this)
        } catch (e: Exception) {
            return
        }
        if (i != null) {
            try {
                // Request code 0 sends the consent result to the VPN start branch of
                // onActivityResult.
                startActivityForResult(i, 0)
            } catch (e: Exception) {
                pendingConnect = false
                Toast.makeText(applicationContext, "VPN permission could not be requested", Toast.LENGTH_LONG).show()
                return
            }
        } else {
            // With consent already granted, the result is handled at once as a successful request
            // 0, so both paths start the service in the same place.
            onActivityResult(0, Activity.RESULT_OK, null)
        }


    }

    /**
     * starts the VPN once permission is granted and reports in-app update results
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A local copy is used, so a random pick for index 0 changes only the config and leaves
        // the saved and shown country unchanged.
        var selected = selectedIndex

        setResult(resultCode)
        if (requestCode == 0 && resultCode == RESULT_OK) {
            // Default selection
            if (selected == 0) {
                Log.d("spinerIndex_1", "" + selectedIndex)
                // nextInt(size) returns a value from 0 to size minus 1. With 10 configs, any of
                // indices 0 through 9 may be chosen, including 0 itself.
                selected = Random().nextInt(AppConstants.vpnConfigs.size)
            }
            // The profile collection is emptied before loading, so only the newly loaded profile
            // remains in it.
            VpnProfileManager.profiles.clear()
            val uuid = VpnProfileManager.loadProfile(AppConstants.vpnConfigs[selected]).getUUID().toString()

            // start vpn service
            val i = Intent(baseContext, OpenVpnService::class.java)
            // The service is told which profile to run through this UUID extra.
            i.putExtra("app.elvitix.freevpn.proxyvpnmaster.UUID", uuid)
            startService(i)

        }

        // Code 124 comes from startUpdateFlow. A cancel only shows a message, while any other
        // failure shows a message and checks for an update again.
        if (requestCode == updateRequestCode) {
            if (resultCode != RESULT_OK) {
                if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(
                        applicationContext,
                        "Update canceled by user! Result Code: $resultCode",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    Toast.makeText(
                        applicationContext,
                        "Update Failed! Result Code: $resultCode",
                        Toast.LENGTH_LONG
                    ).show()
                    checkForUpdate()
                }

            } else {
                Toast.makeText(
                    applicationContext,
                    "Update success! Result Code: $resultCode",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Only logs the broadcast; nothing else happens here.
     */
    override fun onBroadcastReceived() {
        Log.d("OpenConnect", "Received broadcast notification. Querying inventory.")
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
    }


    private fun checkForUpdate() {

        // The update info is fetched asynchronously, and only a successful result is handled. A
        // failure does nothing.
        val appUpdateInfoTask = appUpdateManager!!.appUpdateInfo


// Checks that the platform will allow the specified type of update.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability()
                == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            ) {
                // Request the update.
                startUpdateFlow(appUpdateInfo)
            }
            // Checked separately from the first condition, so an immediate update that was already
            // started is resumed at launch.
            if (appUpdateInfo.updateAvailability()
                == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
            ) {
                // If an in-app update is already running, resume the update.
                startUpdateFlow(appUpdateInfo)
            }
        }
    }

    private fun startUpdateFlow(appUpdateInfo: AppUpdateInfo) {
        try {
            // The update's result comes back to onActivityResult with updateRequestCode. A failure
            // to send the intent is only printed.
            appUpdateManager!!.startUpdateFlowForResult(
                appUpdateInfo, AppUpdateType.IMMEDIATE, this, updateRequestCode)
        } catch (e: IntentSender.SendIntentException) {
            e.printStackTrace()
        }
    }


    /**
     * A new dialog is built on every call and not shown here; callers show it. The flag and name
     * come from selectedIndex when it is built.
     */
    private fun showConnectedDialog() {
        connectedDialog = Dialog(this, android.R.style.Theme_Light_NoTitleBar)

        connectedDialog!!.setContentView(R.layout.vpn_connected_activity_elvitix)

        connectedFlag = connectedDialog!!.findViewById(R.id.image_connected)
        connectedCountryName =
            connectedDialog!!.findViewById(R.id.connection_county_name)

        connectedFlag!!.setImageResource(AppConstants.countryFlags[selectedIndex])
        connectedCountryName!!.text = AppConstants.countryNames[selectedIndex]

        // handle ImageView click event
        connectedDialog!!.findViewById<ImageView>(R.id.toolbar_back_button)
            .setOnClickListener {
                connectedDialog!!.dismiss()
            }
    }

    /**
     * Like showConnectedDialog, a new dialog is built on each call and the callers show it.
     */
    private fun showDisconnectedDialog() {
        disconnectedDialog = Dialog(this, android.R.style.Theme_Light_NoTitleBar)
        disconnectedDialog!!.setContentView(R.layout.vpn_disconnected_activity_elvitix)

        disconnectedFlag =
            disconnectedDialog!!.findViewById(R.id.country_image_connected)

        disconnectedFlag!!.setImageResource(AppConstants.countryFlags[selectedIndex])

        // handle ImageView click event
        disconnectedDialog!!.findViewById<ImageView>(R.id.toolbar_back_button)
            .setOnClickListener {
                disconnectedDialog!!.dismiss()
            }
    }

    private fun showDisconnectConfirm() {
        // The disconnect is sent through the listener's service before any ad or dialog appears.
        // The dialog cannot be cancelled, and "No" only closes it.
        AlertDialog.Builder(this, R.style.disconnectdialog)
            .setCancelable(false)
            .setMessage(R.string.wantToDisconnect)
            .setPositiveButton("Yes") { _, _ ->
                serviceListener!!.service.disconnect()

                if (AdUtils.getInstance()?.mInterstitialAd != null) {
                    AdUtils.getInstance()?.mInterstitialAd!!.show(this)

                    AdUtils.getInstance()?.mInterstitialAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent()
                            showDisconnectedDialog()
                            disconnectedDialog!!.show()
                            AdUtils.getInstance()?.mInterstitialAd = null
                            AdUtils.getInstance()?.initMobileAds(currentContext()!!)
                        }
                    }
                } else {
                    Log.d("OpenConnect", "country: " + AppConstants.countryNames[selectedIndex])
                    showDisconnectedDialog()
                    disconnectedDialog!!.show()

                }

            }
            .setNegativeButton("No") { _, _ -> }
            .show()
    }

    /**
     * Releases the ad view
     */
    override fun onDestroy() {
        if (AdUtils.getInstance()?.mAdView != null) {
            AdUtils.getInstance()?.mAdView!!.destroy()
        }
        // Matches the registration made in onCreate, and both run once per activity instance.
        unregisterReceiver(iabReceiver)
        super.onDestroy()
    }

}
