// Stand-in for the DU ad network SDK's ad request (outside library, not served by any registry): the type the MRAID loader checks and tracks; it carries nothing here.
package com.duapps.ad;

public class AdRequest {
}
