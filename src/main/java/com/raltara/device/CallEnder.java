/*
 * Ends the current call. From Android P it uses TelecomManager and does nothing when that service
 * is null. Earlier versions fetch the telephony binder from the hidden ServiceManager and call
 * endCall on its ITelephony interface, and any failure there is only printed.
 */
package com.raltara.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.telecom.TelecomManager;

import java.lang.reflect.Method;

public class CallEnder {

    /**
     * Before Android P the call is ended through the hidden telephony binder.
     */
    @SuppressLint("MissingPermission")
    public static void endCall(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (tm != null) {
                tm.endCall();
            }
        } else {
            try {
                Class serviceManagerClass = Class.forName("android.os.ServiceManager");
                Method getService = serviceManagerClass.getMethod("getService", String.class);
                // getService is static, so it is invoked with a null receiver.
                IBinder binder = (IBinder) getService.invoke(null, new Object[]{Context.TELEPHONY_SERVICE});
                // ITelephony.Stub is referenced directly rather than by reflection, so the class
                // must be on the build classpath.
                com.android.internal.telephony.ITelephony.Stub.asInterface(binder).endCall();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
