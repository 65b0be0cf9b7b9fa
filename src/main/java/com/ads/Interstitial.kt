/*
 * Lets a caller show a loaded ad on demand; AdHolder.show calls it.
 */
package com.ads

/** An adapter whose ad shows in its own screen. */
interface Interstitial {
    fun show()
}
