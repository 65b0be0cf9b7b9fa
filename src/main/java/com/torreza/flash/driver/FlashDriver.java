/*
 * Switches the camera torch on or off through CameraManager and reports the outcome as an int
 * code. The id of a camera with a flash unit is looked up lazily and kept once found, so hasFlash
 * and setTorch share one lookup. Both treat a null from findCamera as no usable torch.
 */
package com.torreza.flash.driver;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

/**
 * Torch over CameraManager.setTorchMode on the first camera that has a flash unit.
 */
public class FlashDriver {
    public static final int OK = 0;
    public static final int NO_TORCH = 1;
    public static final int OPEN_ERROR = 2;

    private final CameraManager cameraManager;
    private String cameraId;

    /**
     * Package-private, so other packages get a driver through FlashDriverFactory; a null manager
     * makes hasFlash false and setTorch return NO_TORCH.
     */
    FlashDriver(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    public boolean hasFlash() {
        return findCamera() != null;
    }

    /**
     * Returns OK, NO_TORCH when no camera has a flash unit, or OPEN_ERROR when the camera
     * refuses (CameraAccessException, camera in use).
     */
    public int setTorch(boolean on) {
        String id = findCamera();
        if (id == null) return NO_TORCH;
        try {
            cameraManager.setTorchMode(id, on);
            return OK;
        } catch (CameraAccessException | RuntimeException e) {
            return OPEN_ERROR;
        }
    }

    /** Looked up again while none is found, so a camera that appears later is still used. */
    private String findCamera() {
        // Below API 23 setTorchMode does not exist, so the lookup is skipped and null comes back,
        // which setTorch turns into NO_TORCH.
        if (cameraId != null || cameraManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return cameraId;
        try {
            for (String id : cameraManager.getCameraIdList()) {
                Boolean flash = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (Boolean.TRUE.equals(flash)) {
                    cameraId = id;
                    break;
                }
            }
        } catch (CameraAccessException | RuntimeException e) {
            e.printStackTrace();
        }
        return cameraId;
    }
}
