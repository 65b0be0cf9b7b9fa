/*
 * Gives callers the ad's view, or null, to place in their own layout.
 */
package com.ads

import android.view.View

/** An adapter whose ad is a view the app places itself. */
interface Banner {
    fun getView(): View?
}
