// Stand-in for the IronSource mediation SDK's interstitial listener (outside library, not served by any registry): Q() ready, Q(error) load failed, k() opened, q() shown, k(error) show failed, j() clicked, h() closed.
package com.ironsource.mediationsdk.k;

import com.ironsource.mediationsdk.logger.B;

public interface v {
    void Q();

    void Q(B error);

    void k();

    void q();

    void k(B error);

    void j();

    void h();
}
