// Stand-in for the DU ad network SDK's ad data (outside library, not served by any registry): the ids the trackers report, handed to the ad screen in its intent.
package com.duapps.ad;

import java.io.Serializable;

public class AdData implements Serializable {
    public int sourceId;
    public String adKey;
    public int adId;
    public String logId;
    /** A positive value keeps the back key from closing the ad. */
    public int backKeyLock;
}
