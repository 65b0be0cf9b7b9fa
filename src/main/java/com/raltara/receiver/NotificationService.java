/*
 * A notification listener service that, when created, checks whether the system is already running
 * it in this process. If it is not, the service disables and then re-enables its own component so
 * that the listener gets bound again. On Android O and later, it first enters the foreground with
 * an empty notification. The posted and removed callbacks, as well as onDestroy, do nothing.
 */
package com.raltara.receiver;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationService extends NotificationListenerService {

    String channelId = "channelId";
    String channelName = "channelName";

    public static Intent createStartIntent(Context context) {
        return new Intent(context, NotificationService.class);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ensureCollectorRunning();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent; the intent is never read here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

    }

    private void ensureCollectorRunning() {
        // NotificationChannel and startForeground with a channel notification are needed only from
        // API 26, so older versions skip straight to the running check.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager mNotificationService = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationService.createNotificationChannel(channel);
            Notification notification = new NotificationCompat.Builder(this, channelId).setContentTitle("").setContentText("").build();
            // The id must be non-zero, and reposting id 1 replaces the existing notification
            // instead of adding a second one.
            startForeground(1, notification);
        }
        ComponentName collectorComponent = new ComponentName(this, NotificationService.class);
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        boolean collectorRunning = false;
        // On newer Android versions this call returns only the caller's own services, which is
        // enough to find this component.
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
        if (runningServices == null) {
            return;
        }
        for (ActivityManager.RunningServiceInfo service : runningServices) {
            if (service.service.equals(collectorComponent)) {
                Log.w("NotificationService", "ensureCollectorRunning service - pid: " + service.pid + ", currentPID: " + Process.myPid() + ", clientPackage: " + service.clientPackage + ", clientCount: " + service.clientCount + ", clientLabel: " + ((service.clientLabel == 0) ? "0" : ("(" + getResources().getString(service.clientLabel) + ")")));
                // A record in another pid does not count as running; only this process's pid sets
                // the flag.
                if (service.pid == Process.myPid()) {
                    collectorRunning = true;
                }
            }
        }
        if (collectorRunning) {
            return;
        }
        // Reached when no matching record has this pid, even if other records exist; a null list
        // returned earlier without toggling.
        toggleComponentEnabled();
    }

    private void toggleComponentEnabled() {
        ComponentName collectorComponent = new ComponentName(this, NotificationService.class);
        PackageManager pm = getPackageManager();
        // Disabling and then enabling the component makes the system unbind and rebind the
        // listener, and DONT_KILL_APP keeps this process alive through both changes.
        pm.setComponentEnabledSetting(collectorComponent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(collectorComponent, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

}
