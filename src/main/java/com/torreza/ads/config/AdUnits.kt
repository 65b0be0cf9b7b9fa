/*
 * Every lookup asks AdUnitConfig afresh, so ids follow whatever that config lists at the moment.
 */
package com.torreza.ads.config

import com.adcore.unit.config.AdUnitConfig

/** The app's ad units, read from the ids the shipped ad settings list under each ad type. */
object AdUnits {
    /** Ad types, as the adapters report them in getAdType(). */
    const val BANNER = 100
    const val INTERSTITIAL = 101
    const val DU_INTERSTITIAL = 121

    fun mainBanner(): String = firstId(BANNER)

    /** The DU interstitial when one is listed, else the IronSource one. */
    fun flashlightSwitch(): String = firstId(DU_INTERSTITIAL).ifEmpty { firstId(INTERSTITIAL) }

    /** The interstitial type an id is listed under. */
    fun interstitialType(unitId: String): Int =
        if (unitId in AdUnitConfig.getInstance().getAdIds(DU_INTERSTITIAL)) DU_INTERSTITIAL else INTERSTITIAL

    /**
     * Yields an empty string when the type lists no ids, which flashlightSwitch tests for before
     * falling back.
     */
    private fun firstId(type: Int): String = AdUnitConfig.getInstance().getAdIds(type).firstOrNull() ?: ""
}
