/*
 * Detects the state of overlay permission and notification-listener access, and opens the matching
 * settings screen. Overlay detection uses Settings.canDrawOverlays from Android M, an app-ops
 * check via reflection on KitKat to Lollipop, and then vendor rules for MIUI, Huawei and Meizu.
 * The vendor is recognised from Build fields, and the MIUI version comes from build.prop via
 * BuildProperties. openPermissionSettings picks a settings screen in the same vendor order. The
 * class also checks whether the contacts phone table returns data on some vendors.
 */
package com.raltara.device;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.absbase.AppContextHolder;

import java.io.IOException;
import java.lang.reflect.Method;

public class PermissionUtils {

    static final String manufacturer = Build.MANUFACTURER;
    /**
     * Evaluated once when the class loads, as are manufacturer and host.
     */
    private static final boolean isApi16 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    private static final String host = Build.HOST;
    /**
     * Models in these lists are never treated as pads, whatever their screen size.
     */
    private static final String[] xmModels = new String[]{"XM50h"};
    private static final String[] mediaPadModels = new String[]{"MediaPad X1 7.0"};
    private static int cachedVersion = -1;

    public static boolean isFlashlightListenerEnabled() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }
        String enabledPackages = Settings.Secure.getString(AppContextHolder.getContext().getContentResolver(),
                "enabled_notification_listeners");
        // A substring match on the enabled-listener list, in the same way as in CallAnswerer.
        return enabledPackages != null && enabledPackages.contains("flashlight" + ".n");
    }

    private static boolean hasOverlayOp(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 24 is the app-ops code for drawing over other apps
            return checkOpPermission(context, 24);
        }

        // Before KitKat the check is true only when that bit of the application flags is set.
        return (context.getApplicationInfo().flags & 0x8000000) == 134217728;
    }

    private static boolean checkOpPermission(Context context, int op) {
        final int MODE_ALLOWED = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                Object result = invokeAppOpsMethod(manager, "checkOp", op, Binder.getCallingUid(), context
                        .getPackageName());
                // invokeAppOpsMethod returns -1 on failure, so a failed lookup reads as not
                // allowed; a null result fails the cast, is logged, and also gives false.
                return (Integer) result == MODE_ALLOWED;
            } catch (Exception ignore) {
                Log.w("PermissionUtils", "checkOp: " + ignore.toString());
            }
        }
        return false;
    }

    /**
     * Looks up the method on the manager's class by name with an (int, int, String) signature and
     * invokes it; any reflection failure is printed and -1 is returned.
     */
    public static Object invokeAppOpsMethod(AppOpsManager manager, String methodName, int op, int uid, String
            packageName) {
        Method method;
        try {
            method = manager.getClass().getDeclaredMethod(methodName, int.class, int.class, String.class);
            return method.invoke(manager, op, uid, packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns true when the overlay permission still has to be granted.
     */
    public static boolean hasOverlayPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From M the system answer decides the result on its own, and the vendor rules below
            // are never reached.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return !Settings.canDrawOverlays(context);
            }

            // On KitKat to Lollipop an allowed op ends the check; a denied op falls through to the
            // vendor rules, as does every version before KitKat.
            if (hasOverlayOp(context)) {
                return false;
            }
        }

        // MIUI V6 to V8 always need the grant, whatever the app-ops result.
        if (isMiui() && isMiuiV6Plus()) {
            return true;
        }


        if (isMiui() && isMiuiV5()) {
            // On MIUI V5, any one condition is enough: a pad layout, API 19 or higher, or the app
            // not being the top task.
            if (isPadLayout(context) || Build
                    .VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT || !isAppOnTop(context)) {
                return true;
            }
        } else if (isHuawei()) {

            if (!isAppOnTop(context)) {
                return true;
            }
        } else if (isMeizu()) {
            return true;
        }
        // Devices matching no vendor rule report no grant needed.
        return false;
    }

    public static boolean isMeizu() {
        boolean hookForMeizu = Build.MANUFACTURER != null && Build.MANUFACTURER.equalsIgnoreCase("Meizu");
        return (Build.BRAND != null && Build.BRAND.equalsIgnoreCase("Meizu")) ||
                hookForMeizu;
    }

    public static boolean isHuawei() {
        return Build.BRAND != null && Build.BRAND.equalsIgnoreCase("Huawei");
    }

    /**
     * Compares the base activity of the top running task with this package; any exception,
     * including an empty task list, gives false.
     */
    public static boolean isAppOnTop(Context context) {
        boolean isOnTop = false;
        try {

            final ActivityManager.RunningTaskInfo runningTaskInfo = ((ActivityManager) context.getSystemService
                    (Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0);
            isOnTop = context.getPackageName().equalsIgnoreCase(runningTaskInfo.baseActivity.getPackageName());
        } catch (Exception e) {
        }

        return isOnTop;
    }

    /**
     * Large screens count as pads, except for the listed models.
     */
    public static boolean isPadLayout(Context context) {
        boolean isPadModel = false;
        if (!(isModelIn(xmModels) || isModelIn(mediaPadModels))) {
            int screenSize = context.getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK;
            // Screen sizes large and above count, so both large and xlarge layouts count as pads.
            isPadModel = screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        }

        return isPadModel;
    }

    public static boolean isModelIn(String[] models) {
        String deviceModel = Build.MODEL;
        if (deviceModel == null) {
            return false;
        }

        try {
            for (String model : models) {
                // Matches the model exactly, or its all-lowercase or all-uppercase form; "xm50h"
                // matches "XM50h", but "Xm50H" does not.
                if (deviceModel.equals(model) || deviceModel.equals(model.toLowerCase()) || deviceModel.equals(model
                        .toUpperCase())) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    public static boolean isMiuiV5() {
        try {
            BuildProperties prop = BuildProperties.load();
            // A missing property gives null, and so false; an unreadable build.prop is caught and
            // also gives false.
            String ver = prop.getProperty("ro.miui.ui.version.name", null);
            if (ver == null) {
                return false;
            }
            return TextUtils.equals("V5", ver);
        } catch (IOException ignore) {
        }

        return false;
    }

    public static boolean isMiuiV6Plus() {
        try {
            BuildProperties prop = BuildProperties.load();
            String ver = prop.getProperty("ro.miui.ui.version.name", null);
            if (ver == null) {
                return false;
            }
            // Only V6, V7 and V8 match, so "V9" or "V10" returns false.
            return TextUtils.equals("V6", ver) || TextUtils.equals("V7", ver) || TextUtils.equals("V8", ver);
        } catch (IOException ignore) {
        }

        return false;
    }

    public static boolean isMiui() {
        // A case-insensitive search for "miui" in the build host, checked only on API 16 and
        // above.
        return isApi16 && (host != null && (host.toLowerCase() != null && host.toLowerCase().contains("miui")));
    }

    public static void openNotificationSettings(Context context) {
        try {
            // Below API 18 nothing is opened, and any launch failure is only printed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    public static void openPermissionSettings(Context context) {
        // On M and above the overlay screen opens for every vendor; below M a device matching no
        // vendor opens nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            openOverlaySettings(context);
        } else if (isMiui()) {
            openMiuiPermissionEditor(context);
        } else if (isHuawei()) {
            openHuaweiNotificationSettings(context);
        } else if (isMeizu()) {
            openAppDetailsSettings(context);
        }
    }

    /**
     * Targets the MIUI security-center permission editor for this package. If that activity is
     * missing, the app details screen opens instead; any other failure shows a toast.
     */
    public static void openMiuiPermissionEditor(Context context) {
        try {
            Intent i = new Intent("emui.intent.action.APP_PERM_EDITOR");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions" +
                    ".AppPermissionsEditorActivity");
            i.putExtra("extra_pkgname", context.getPackageName());
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.fromParts("package", context.getPackageName(), null));
            context.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context,
                    "\u6253\u5f00\u5931\u8d25\uff0c\u8bf7\u524d\u5f80\u7cfb\u7edf\u8bbe\u7f6e\u81ea\u884c\u6253\u5f00\u60ac\u6d6e\u7a97\u6743\u9650",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only ActivityNotFoundException is caught here, so other launch failures reach the caller.
     */
    public static void openHuaweiNotificationSettings(Context context) {
        try {
            Intent i = new Intent();
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setClassName("com.huawei.systemmanager", "com.huawei.notificationmanager.ui" +
                    ".NotificationManagmentActivity");
            i.putExtra("extra_pkgname", context.getPackageName());
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context,
                    "\u6253\u5f00\u5931\u8d25\uff0c\u8bf7\u524d\u5f80\u7cfb\u7edf\u8bbe\u7f6e\u81ea\u884c\u6253\u5f00\u60ac\u6d6e\u7a97\u6743\u9650",
                    Toast.LENGTH_SHORT).show();
        }
    }

    public static void openAppDetailsSettings(Context context) {
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.fromParts("package", context.getPackageName(), null));
            context.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context,
                    "\u6253\u5f00\u5931\u8d25\uff0c\u8bf7\u524d\u5f80\u7cfb\u7edf\u8bbe\u7f6e\u81ea\u884c\u6253\u5f00\u60ac\u6d6e\u7a97\u6743\u9650",
                    Toast.LENGTH_SHORT).show();
        }
    }

    private static void openOverlaySettings(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The package URI opens the overlay toggle for this app directly.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Returns false when the phone table can't be queried or, on Meizu, Xiaomi and Smartisan,
     * yields no number.
     */
    public static boolean isPhoneDataMissing(Context context) {
        ContentResolver cr = context.getContentResolver() ;
        Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,
                null,null,null);
        if (phones == null)
                return false ;

        boolean isPermissionOff = false;
        // The manufacturer strings are compared case-sensitively, so for example "Xiaomi" does not
        // match "XIAOMI" and skips the emptiness check.
        if ("meizu".equals(manufacturer) || "XIAOMI".equals(manufacturer) || "smartisan".equals(manufacturer)) {
            int phone_index = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            if (isCursorDataEmpty(phones, phone_index)) {
                isPermissionOff = true;
            }
        }

        // Both branches close the cursor before returning.
        if (isPermissionOff) {
            phones.close();
            return false;
        }

        phones.close();
        return true;
    }

    /**
     * Returns true when the cursor has no rows; otherwise it moves to the next row, the first one
     * for a fresh cursor, and checks only that row's column for an empty value.
     */
    private static boolean isCursorDataEmpty(Cursor cursor, int col) {
        int count = cursor.getCount();
        if (count <= 0) {
            return true;
        }
        boolean result = false;
        if (cursor.moveToNext()) {
            result = TextUtils.isEmpty(cursor.getString(col));
        }


        return result;
    }
}
