// Stand-in for the IronSource mediation SDK's banner size (outside library, not served by any registry): k is the standard 320x50 dp banner.
package com.ironsource.mediationsdk;

public class l {
    public static final l k = new l(320, 50);

    final int widthDp;
    final int heightDp;

    l(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }
}
