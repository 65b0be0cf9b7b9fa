// Stand-in for the DU ad network SDK's ad callback holder (outside library, not served by any registry): the type the MRAID controller keeps; it carries nothing here.
package com.duapps.ad;

public class AdCallbackHolder {
}
