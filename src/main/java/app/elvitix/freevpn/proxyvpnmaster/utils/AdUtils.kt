package app.elvitix.freevpn.proxyvpnmaster.utils

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.InterstitialAdLoadCallback
import com.redcliffapps.freevpn.proxyvpnmaster.R

/** Holds the home screen's banner and the next interstitial, one instance for the app. */
class AdUtils private constructor() {
    var mAdView: AdView? = null
    var mInterstitialAd: InterstitialAd? = null

    /** Loads the banner of the home screen [context] and requests an interstitial. */
    fun loadAds(context: Context) {
        mAdView = (context as Activity).findViewById(R.id.adView)
        mAdView!!.loadAd(AdRequest.Builder().build())
        initMobileAds(context)
    }

    /** Requests an interstitial, which is kept in [mInterstitialAd] once loaded. */
    fun initMobileAds(context: Context) {
        InterstitialAd.load(context, INTERSTITIAL_UNIT, AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    mInterstitialAd = ad
                }
            })
    }

    companion object {
        private const val INTERSTITIAL_UNIT = "interstitial_home"
        private val instance = AdUtils()

        fun getInstance(): AdUtils? = instance
    }
}
