// Stand-in for the DU ad network SDK's disposal helper (outside library, not served by any registry): closes a resource, ignoring a missing one and errors on close.
package com.duapps.ad;

import java.io.Closeable;
import java.io.IOException;

public final class Disposer {

    private Disposer() {
    }

    public static void dispose(Closeable disposable) {
        if (disposable == null) {
            return;
        }
        try {
            disposable.close();
        } catch (IOException ignored) {
            // nothing left to release
        }
    }
}
