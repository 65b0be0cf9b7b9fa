// Stand-in for the DU ad network SDK's page lifecycle events (outside library, not served by any registry): the script that tells an ad page each event, as a DOM event.
package com.duapps.ad;

public enum LifecycleEvent {
    WEB_VIEW_DID_APPEAR("webviewDidAppear"),
    WEB_VIEW_DID_CLOSE("webviewDidClose");

    public final String script;

    LifecycleEvent(String eventName) {
        this.script = "window.dispatchEvent(new Event('" + eventName + "'));";
    }
}
