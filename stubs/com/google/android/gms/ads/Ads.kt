// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which is an ad service and not
// served here. It has only the members that the app calls and serves a plain placeholder: no
// network, no real ads.
package com.google.android.gms.ads

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

private val main = Handler(Looper.getMainLooper())

object MobileAds {
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        main.post { listener.onInitializationComplete(InitializationStatus()) }
    }
}

class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
}

/** Shows a full-screen placeholder marked as an ad; closing it reports the dismissal. */
class InterstitialAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) {
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(TextView(activity).apply {
            text = "Ad (stand-in)\n\nTap to close"
            gravity = Gravity.CENTER
            textSize = 24f
            setTextColor(Color.WHITE)
            setOnClickListener { dialog.dismiss() }
        })
        dialog.setOnDismissListener { fullScreenContentCallback?.onAdDismissedFullScreenContent() }
        dialog.show()
    }

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            main.post { callback.onAdLoaded(InterstitialAd()) }
        }
    }
}

/** A banner placeholder: a grey strip that reads "Ad" once loaded. */
class AdView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    fun loadAd(request: AdRequest) {
        text = "Ad (stand-in banner)"
        gravity = Gravity.CENTER
        setBackgroundColor(Color.LTGRAY)
    }

    fun pause() {}

    fun resume() {}

    fun destroy() {}
}
