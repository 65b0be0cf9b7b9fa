// Stand-in for the toolkit's ad state watcher (outside library, not served by any registry): an ad's events; all but onAdPrepared default to nothing.
package com.toolkit.core.ads;

import com.toolkit.core.ads.loader.BatiLoader;

public interface BatiStateWatcher {
    void onAdPrepared(BatiLoader obj);

    default void onAdFailed(String err) {
    }

    default void onAdShown(BatiLoader obj) {
    }

    default void onAdClicked(BatiLoader obj) {
    }

    default void onAdClosed(BatiLoader obj) {
    }
}
