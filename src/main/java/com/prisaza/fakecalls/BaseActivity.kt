package com.prisaza.fakecalls

import androidx.appcompat.app.AppCompatActivity
import intellije.com.news.ads.ie.IEInterstitialAdsAgent

open class BaseActivity : AppCompatActivity() {

    private var interstitialAd: IEInterstitialAdsAgent? = null

    fun loadInterstitialAd(onLoaded: () -> Unit = {}) {
        val agent = IEInterstitialAdsAgent()
        agent.loadAd {
            interstitialAd = agent
            onLoaded()
        }
    }

    // For showInterstitialAd { shown -> }, as a trailing lambda binds the last parameter.
    fun showInterstitialAd(onShown: (Boolean) -> Unit) = showInterstitialAd(onShown, {})

    // With no ad loaded, onShown gets false and onClosed runs at once.
    fun showInterstitialAd(onShown: (Boolean) -> Unit, onClosed: () -> Unit) {
        val ad = interstitialAd
        if (ad == null) {
            onShown(false)
            onClosed()
        } else {
            ad.show(onShown, onClosed)
        }
    }
}
