/*
 * Answers a ringing call by choosing one route from the API level and device state, and drops into
 * a chain of fallbacks if that route throws. From Android O it asks TelecomManager. On Lollipop to
 * N it can send a media button to the telecom media session, but only when the notification
 * listener is enabled. Otherwise it injects headset-hook key events through AudioManager, or
 * through a shell command before KitKat. The fallback chain tries the hidden telephony binder,
 * then the shell key command, then ordered MEDIA_BUTTON broadcasts. Every route reads the shared
 * context from AppContextHolder.
 */
package com.raltara.device;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.util.Log;
import android.view.KeyEvent;

import com.android.absbase.AppContextHolder;
import com.raltara.receiver.NotificationService;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

public class CallAnswerer {

    /**
     * Answers the ringing call with the best method available on this API level.
     */
    public static void answerIncomingCall() {
        try {
            // The branches are ordered from newest to oldest API, so only the first route that
            // applies runs; for example, API 28 goes straight to TelecomManager even when the
            // listener is enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                answerViaTelecom(AppContextHolder.getContext());
            } else if (canUseMediaSession()) {
                answerViaMediaSession();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                answerViaAudioKeys();
            } else {
                Runtime.getRuntime().exec("input keyevent " + Integer.toString(KeyEvent
                        .KEYCODE_HEADSETHOOK));
            }
        } catch (Throwable e) {
            e.printStackTrace();

            answerViaFallbacks();
        }
    }

    public static boolean isRaltaraListenerEnabled() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }
        String enabledPackages = Settings.Secure.getString(AppContextHolder.getContext().getContentResolver(),
                "enabled_notification_listeners");
        // The check is a substring match on the colon-separated component list, so any enabled
        // listener whose name contains that text counts.
        return enabledPackages != null && enabledPackages.contains("com.raltara");
    }

    /**
     * Both conditions are needed because getActiveSessions takes a listener component and rejects
     * the call when that component is not enabled.
     */
    public static boolean canUseMediaSession() {
        return Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT
                && isRaltaraListenerEnabled();
    }

    private static void answerViaMediaSession() {
        try {
            MediaSessionManager mediaSessionManager = (MediaSessionManager) AppContextHolder.getContext().getSystemService
                    (Context.MEDIA_SESSION_SERVICE);
            // The NotificationService component is passed as the listener whose enabled state
            // grants access; if access is denied, the SecurityException sends control to
            // answerViaAudioKeys.
            List<MediaController> controllers = mediaSessionManager.getActiveSessions(new ComponentName
                    (AppContextHolder.getContext(), NotificationService.class));
            for (MediaController mediaController : controllers) {
                // Only sessions owned by the telecom package get the key, and each one gets only
                // an ACTION_UP headset-hook event.
                if ("com.android.server.telecom".equals(mediaController.getPackageName())) {
                    mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent
                            .KEYCODE_HEADSETHOOK));
                }
            }
        } catch (SecurityException e) {

            answerViaAudioKeys();
        }

    }

    /**
     * A down event followed by an up event forms one full headset-hook press; sending only one of
     * them would leave the press incomplete.
     */
    private static void answerViaAudioKeys() {
        AudioManager audioManager = (AudioManager) AppContextHolder.getContext().getSystemService(Context.AUDIO_SERVICE);
        KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
        audioManager.dispatchMediaKeyEvent(downEvent);
        audioManager.dispatchMediaKeyEvent(upEvent);
    }

    @SuppressLint("MissingPermission")
    private static void answerViaTelecom(Context context) {
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        telecomManager.acceptRingingCall();
    }


    /**
     * Runs only after the primary route threw. answerViaTelephonyStub rethrows as
     * RuntimeException, so its failure is what reaches the key and broadcast steps.
     */
    private static void answerViaFallbacks() {
        try {
            answerViaTelephonyStub();
        } catch (Exception e) {
            e.printStackTrace();

            Log.w("CallLED", "tryAnswer: hook Sm failed");
            AudioManager audioManager =
                    (AudioManager) AppContextHolder.getContext().getSystemService(Context.AUDIO_SERVICE);
            // True only on HTC devices with no wired headset connected; on other makers both
            // headset-plug broadcasts are skipped.
            boolean isWired = "HTC".equalsIgnoreCase(Build.MANUFACTURER) && !audioManager.isWiredHeadsetOn();
            if (isWired) {
                sendHeadsetPlug(false);
            }
            try {
                // If the shell command fails to start (IOException), the same headset-hook press
                // is sent as two ordered MEDIA_BUTTON broadcasts instead.
                Runtime.getRuntime().exec("input keyevent " + Integer.toString(KeyEvent
                        .KEYCODE_HEADSETHOOK));
            } catch (IOException ioe) {
                Intent buttonDown = new Intent("android.intent.action.MEDIA_BUTTON");
                buttonDown.putExtra("android" + ".intent" +
                        ".extra.KEY_EVENT", new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
                // Down and up are sent as separate ordered broadcasts, and only receivers holding
                // CALL_PRIVILEGED get them.
                AppContextHolder.getContext().sendOrderedBroadcast(buttonDown,
                        "android" + "" + ".permission" +
                                "" + ".CALL_PRIVILEGED");

                Intent buttonUp = new Intent("android.intent.action.MEDIA_BUTTON");
                buttonUp.putExtra("android" + ".intent.extra.KEY_EVENT", new KeyEvent(KeyEvent.ACTION_UP,
                        KeyEvent.KEYCODE_HEADSETHOOK));
                AppContextHolder.getContext().sendOrderedBroadcast(buttonUp, "android" + ".permission" +
                        "" + ".CALL_PRIVILEGED");
            } finally {
                // Runs whether the shell command or the broadcasts were used, and sends the same
                // state-0 headset-plug broadcast as before.
                if (isWired) {
                    sendHeadsetPlug(false);
                }
            }
        }
    }

    /**
     * Sends an ordered HEADSET_PLUG broadcast to registered receivers only, with state 1 or 0; a
     * failure to send is swallowed.
     */
    private static void sendHeadsetPlug(boolean state) {
        Intent i = new Intent(Intent.ACTION_HEADSET_PLUG);
        i.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        i.putExtra("state", state ? 1 : 0);
        i.putExtra("name", "mysms");
        try {
            AppContextHolder.getContext().sendOrderedBroadcast(i, null);
        } catch (Exception e) {

        }
    }

    /**
     * Answers through the telephony binder reached by reflection. A failure is logged and thrown
     * on, so answerViaFallbacks goes on to the key injection and broadcasts.
     */
    private static void answerViaTelephonyStub() {
        try {
            Class telephonyClass = Class.forName("com.android.internal.telephony.ITelephony");


            final Class[] innerClass = telephonyClass.getClasses();
            // The Stub is taken as the first nested class returned by getClasses, so the answer
            // depends on that array's order.
            Class stubClass = innerClass[0];
            Class serviceManagerClass = Class.forName("android.os.ServiceManager");
            Class smNativeClass = Class.forName("android.os.ServiceManager" + "" + "Native");
            Method getService = serviceManagerClass.getMethod("getService", String.class);
            Method asInterface = smNativeClass.getMethod("asInterface", IBinder.class);
            // A fresh local Binder is wrapped by ServiceManagerNative.asInterface, and getService
            // is called on that wrapper with the telephony service name.
            Binder token = new Binder();
            token.attachInterface(null, "fake");
            Object smn = asInterface.invoke(null, new Object[]{token});
            IBinder tmpBinder = ((IBinder) getService.invoke(smn, new Object[]{Context.TELEPHONY_SERVICE}));
            Method stubAsInterface = stubClass.getMethod("asInterface", IBinder.class);
            Object telephonyService = stubAsInterface.invoke(null, new Object[]{tmpBinder});
            Method answerRingingCall = telephonyClass.getMethod("answerRingingCall");
            answerRingingCall.invoke(telephonyService);
        } catch (Exception e) {
            e.printStackTrace();

            Log.e("CallLED", "FATAL ERROR: could not connect to telephony subsystem");
            Log.e("CallLED", "Exception object: " + e);
            throw new RuntimeException(e);
        }
    }
}
