// Stand-in for the banner ad SDK (an ad service, not rebuilt): loads always; the ad says "Ad".
package com.ss.common.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView

abstract class AbsBannerAdsAgent {

    interface AdListener {
        fun onAdLoaded(ad: AbsBannerAdsAgent?)
        fun onError(ad: AbsBannerAdsAgent?, error: String?)
        fun onAdClicked(ad: AbsBannerAdsAgent?)
    }

    private var listener: AdListener? = null

    fun init(context: Context, adId: String) {}

    fun setAdListener(listener: AdListener) {
        this.listener = listener
    }

    fun loadAd() {
        Handler(Looper.getMainLooper()).post { listener?.onAdLoaded(this) }
    }

    fun display(context: Context, onClosed: () -> Unit): View = TextView(context).apply { text = "Ad" }
}
