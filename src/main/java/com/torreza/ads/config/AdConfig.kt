/*
 * bannerConfig pairs the first listed banner id with the BANNER type.
 */
package com.torreza.ads.config

/** One unit to load: its id and the ad type that picks the adapter. */
class AdConfig(val unitId: String, val adType: Int) {
    companion object {
        fun bannerConfig() = AdConfig(AdUnits.mainBanner(), AdUnits.BANNER)
    }
}
