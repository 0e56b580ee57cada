// Stand-in for the IE banner ad agent (an ad service, not rebuilt): see AbsBannerAdsAgent.
package intellije.com.news.ads.ie

import com.ss.common.ads.AbsBannerAdsAgent

class IEBannerAdsAgent : AbsBannerAdsAgent()
