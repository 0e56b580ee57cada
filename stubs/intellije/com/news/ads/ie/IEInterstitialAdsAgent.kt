// Stand-in for the IE interstitial ad (an ad service, not rebuilt): loads always, shows, then closes.
package intellije.com.news.ads.ie

import android.os.Handler
import android.os.Looper

class IEInterstitialAdsAgent {

    fun loadAd(onLoaded: () -> Unit) {
        Handler(Looper.getMainLooper()).post(onLoaded)
    }

    fun show(onShown: (Boolean) -> Unit, onClosed: () -> Unit) {
        onShown(true)
        onClosed()
    }
}
