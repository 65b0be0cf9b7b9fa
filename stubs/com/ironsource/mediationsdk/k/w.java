// Stand-in for the IronSource mediation SDK's banner listener (outside library, not served by any registry): w() loaded, w(error) failed, B() clicked.
package com.ironsource.mediationsdk.k;

import com.ironsource.mediationsdk.logger.B;

public interface w {
    void w();

    void w(B error);

    void B();
}
