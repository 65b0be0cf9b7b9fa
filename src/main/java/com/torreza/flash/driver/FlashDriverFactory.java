/*
 * Builds a FlashDriver over the application context's camera service, so the driver holds no
 * activity.
 */
package com.torreza.flash.driver;

import android.content.Context;
import android.hardware.camera2.CameraManager;

public class FlashDriverFactory {
    public static FlashDriver create(Context context) {
        return new FlashDriver((CameraManager) context.getApplicationContext().getSystemService(Context.CAMERA_SERVICE));
    }
}
