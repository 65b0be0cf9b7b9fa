// Stand-in for the DU ad network SDK's ad types (outside library, not served by any registry).
package com.duapps.ad;

public enum AdType {
    INTERSTITIAL
}
