/*
 * Runs as a foreground service that owns the flashlight controller and an ongoing notification
 * with flashlight, Wi-Fi, mobile data, Bluetooth and rotation buttons. Requests arrive on three
 * paths: start intents from the static helpers, handled in onStartCommand; broadcasts from
 * notification buttons and system state changes, handled by StateReceiver; and EventBus events,
 * handled by the @Subscribe methods. Flashlight requests on every path end in calls on the
 * FlashController, and hardware state flows back through onFlashStateChanged to the
 * FlashlightDispatcher. Icon changes edit the one shared Notification and re-post it through
 * startForeground with id 4097. For non-premium users, turn-ons from the notification button are
 * counted per day in preferences by FlashLimitTask and capped in the receiver.
 */
package com.torreza.flash;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.android.absbase.helper.log.Logger;
import com.android.absbase.utils.PrefsHelper;
import com.android.absbase.utils.ToastUtils;
import com.torreza.AppApplication;
import com.torreza.AppPrefs;
import com.torreza.R;
import com.torreza.billing.BillingActivity;
import com.torreza.billing.BillingManager;
import com.torreza.desktopwidget.bluetooth.AutoRotationHelper;
import com.torreza.desktopwidget.bluetooth.BluetoothToggle;
import com.torreza.event.EventFactory;
import com.torreza.event.FlagEvent;
import com.torreza.event.FlashlightStateEvent;
import com.torreza.event.LevelEvent;
import com.torreza.event.StartEvent;
import com.torreza.event.StopEvent;
import com.torreza.event.ToggleEvent;
import com.torreza.event.ToggleStateEvent;
import com.torreza.flash.driver.FlashDriverFactory;
import com.torreza.flash.driver.request.FlashRequest;
import com.torreza.flash.presenter.FlashController;
import com.torreza.flash.hardware.state.FlashState;
import com.torreza.flash.hardware.state.FlashStateListener;
import com.torreza.notification.NotificationChannelHelper;
import com.torreza.ui.MainActivity;
import com.torreza.utils.MobileDataManager;
import com.torreza.utils.StateListener;
import com.torreza.utils.StatusBarUtils;
import com.torreza.utils.WifiUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.Subscribe;

public class FlashlightControlService extends Service
        implements FlashStateListener, StateListener {
    public static final String serviceClassName = FlashlightControlService.class.getName();
    private static final String logTag = FlashlightControlService.class.getSimpleName();
    /**
     * Static, so the level saved before a period run outlives this instance and is shared by every
     * instance in the process; onFlashControllerWithPeriodEvent writes it and hands it back when
     * current is 0.
     */
    private static int lastFlashLevel = 0;
    /**
     * Created when the service object is constructed, which Android does on the main thread, so
     * the limit task is posted to and runs on the main looper.
     */
    private Handler handler = new Handler();
    /**
     * One reusable task instance, so removeCallbacks in scheduleFlashCheck can cancel an earlier
     * post before the next one.
     */
    private FlashLimitTask limitCheckTask;
    /**
     * Count of flashlight turn-ons from the notification button today, mirrored in preferences
     * under flashLimitKey.
     */
    private int flashUsageCount = 0;
    /**
     * Preference keys for the daily count, the date that count belongs to, and a flag set when the
     * billing screen is opened.
     */
    private String flashLimitKey = "flashLimited";
    private String dateKey = "dateTag";
    private String billingKey = "billingTag";
    private String lastDate = "0000-00-00";
    /**
     * The shared toggle notification; null when the feature gate is off or after the user
     * dismissed it, and while null every icon update does nothing.
     */
    private Notification notification;
    private Context context;
    private StateReceiver stateReceiver;
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;
    private FlashlightDispatcher stateNotifier;
    private FlashController flashController;
    private AutoRotationHelper rotationToggle;
    private RotationObserver rotationObserver;
    private BluetoothToggle bluetoothToggle;
    private MobileDataManager dataManager;

    public FlashlightControlService() {
        limitCheckTask = new FlashLimitTask();
    }

    /**
     * On API 26 and up startForegroundService obliges the service to call startForeground soon
     * after starting, which onCreate and onStartCommand do through ensureForeground.
     */
    public static void startService(Context context) {
        Intent intent = new Intent(context, FlashlightControlService.class);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stopService(Context context) {
        context.stopService(new Intent(context, FlashlightControlService.class));
    }

    /**
     * A null context is ignored; otherwise the start command carries the query action, which
     * onStartCommand answers through sendFlashState.
     */
    public static void queryFlashState(Context context) {
        if (context == null) return;
        Intent intent = new Intent(context, FlashlightControlService.class);
        intent.setAction("flashlight.n.flashlight.query.state");
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * show=true rebuilds the notification if it is missing, false removes it; see
     * updateForeground.
     */
    public static void dismissNotify(Context context, boolean show) {
        Intent intent = new Intent(context, FlashlightControlService.class);
        intent.setAction("flashlight.n.flashlight.dismiss_notify");
        intent.putExtra("EXTRA_KEY_NOTIFICATION", show);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        dataManager = new com.torreza.utils.MobileDataManager(getBaseContext());
        dataManager.setListener(this);
        bluetoothToggle = new com.torreza.desktopwidget.bluetooth.BluetoothToggle();
        rotationToggle = new com.torreza.desktopwidget.bluetooth.AutoRotationHelper();
        rotationObserver = new RotationObserver();
        // Watches the auto-rotate setting, descendants included, so a change made outside this
        // service also refreshes the rotation icon.
        getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, rotationObserver);
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        // The receiver must exist before registerActions passes it to registerReceiver.
        createStateReceiver();
        registerActions();
        // The notification is built before the dispatcher and controller exist, so building it
        // reads no flash state.
        showNotification();
        stateNotifier = new FlashlightDispatcher(this);
        stateNotifier.start();
        powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        flashController = new FlashController(FlashDriverFactory.create(this), this);
        flashController.initialize();

        // If the feature gate left notification null, this posts the minimal notification instead,
        // so the foreground requirement is still met.
        ensureForeground();

        // The usage counter is kept per day and starts over when the date changes.
        flashUsageCount = PrefsHelper.getInstance().getInt(flashLimitKey, 0);
        // Example: a stored date that differs from today's yyyy-MM-dd string zeroes the count both
        // in memory and in preferences; a matching date keeps the stored count.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        lastDate = PrefsHelper.getInstance().getString(dateKey, "0000-00-00");
        assert lastDate != null;
        if (!lastDate.equals(today)) {
            flashUsageCount = 0;
            PrefsHelper.getInstance().putInt(flashLimitKey, 0);
        } else {
            flashUsageCount = PrefsHelper.getInstance().getInt(flashLimitKey, 0);
        }
        // Today's date is written on every creation, so the next onCreate compares against it.
        PrefsHelper.getInstance().putString(dateKey, today);
    }

    /**
     * Puts the toggle notification (id 4097) in the foreground when there is one, else a minimal
     * notification on channel NC_SERVICE with id 1. Does nothing below API 26.
     */
    private void ensureForeground() {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        if (notification != null) {
            startForeground(4097, notification);
            return;
        }
        String channelId = com.torreza.notification.NotificationChannelHelper.INSTANCE.getChannelId("NC_SERVICE", com.torreza.notification.NotificationChannelHelper.INSTANCE.getImportanceMin());
        android.app.Notification.Builder builder = new android.app.Notification.Builder(getApplicationContext(), channelId);
        startForeground(1, builder.build());
    }

    private boolean isFeatureEnabled() {
        return AppPrefs.FeatureGate.isEnabled();
    }

    private void showNotification() {
        // With the gate off nothing is built, notification stays null and the foreground relies on
        // ensureForeground's minimal notification.
        if (!isFeatureEnabled()) return;
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notify_page);
        // Only the "on" images are set here; otherwise the layout's own images show until a state
        // broadcast or listener call replaces them.
        if (WifiUtils.isWifiActive()) {
            remoteViews.setImageViewResource(R.id.notify_img_wifi, R.drawable.notification_icon_wifi_on);
        }
        if (isDataConnected()) {
            remoteViews.setImageViewResource(R.id.notify_img_gprs, R.drawable.notification_icon_netword_on);
        }
        refreshBluetoothIcon();
        refreshRotationIcon();
        bindClickAction(remoteViews, R.id.notify_item_wifi, "flashlight.n.flashlight.change.wifi");
        bindClickAction(remoteViews, R.id.notify_item_gprs, "flashlight.n.flashlight.change.data.flow");
        bindClickAction(remoteViews, R.id.notify_item_flash_light, "flashlight.n.flashlight.notify.on.off");
        bindClickAction(remoteViews, R.id.notify_item_screen_rotation, "flashlight.n.flashlight.notify.screen.rotation");
        bindClickAction(remoteViews, R.id.notify_item_bluetooth, "flashlight.n.flashlight.change.bluetooth");
        notification = new NotificationCompat.Builder(getApplicationContext(), com.torreza.notification.NotificationChannelHelper.INSTANCE.getChannelId("NC_DEF", NotificationChannelHelper.INSTANCE.getImportanceMin()))
                .setContent(remoteViews)
                .setContentTitle(getResources().getString(R.string.noti_on))
                .setSmallIcon(notificationIcon())
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_MIN)
                .setOngoing(true)
                .build();
        // FLAG_NO_CLEAR, together with setOngoing, keeps the notification through a clear-all.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        startForeground(4097, notification);
    }

    private void bindClickAction(RemoteViews views, int viewId, String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        // setPackage limits the broadcast to this app, where StateReceiver picks it up. Every
        // button uses request code 0, but their actions differ, so each keeps its own
        // PendingIntent under FLAG_UPDATE_CURRENT.
        intent.setPackage(getPackageName());
        views.setOnClickPendingIntent(viewId, PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private int notificationIcon() {
        boolean aboveLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return aboveLollipop ? R.drawable.status_bar_icon_flashlight : R.mipmap.ic_launcher;
    }

    private void createStateReceiver() {
        stateReceiver = new StateReceiver();
    }

    private void registerActions() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("flashlight.n.flashlight.on.off");
        filter.addAction("flashlight.n.flashlight.notify.on.off");
        filter.addAction("flashlight.n.flashlight.blink");
        filter.addAction("flashlight.n.flashlight.screen");
        filter.addAction("flashlight.n.flashlight.app.home");
        filter.addAction("flashlight.n.flashlight.query.state");
        filter.addAction("flashlight.n.flashlight.notify.screen.rotation");
        filter.addAction("flashlight.n.flashlight.force.stop");
        filter.addAction("flashlight.n.flashlight.dismiss_notify");
        filter.addAction("flashlight.n.flashlight.change.bluetooth");
        filter.addAction("flashlight.n.flashlight.change.data.flow");
        filter.addAction("flashlight.n.flashlight.notify.speedup");
        filter.addAction("flashlight.n.flashlight.notify.camera");
        filter.addAction("flashlight.n.flashlight.change.wifi");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // On API 33 and up, RECEIVER_NOT_EXPORTED lets only this app and the system deliver to the
        // receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(stateReceiver, filter, RECEIVER_NOT_EXPORTED); else registerReceiver(stateReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command enters the foreground first, as a startForegroundService caller
        // expects even when the service is already running. After dismiss_notify has cleared the
        // notification, this posts the minimal notification with id 1.
        ensureForeground();
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case "flashlight.n.flashlight.query.state":
                    sendFlashState();
                    break;
                case "flashlight.n.flashlight.dismiss_notify":
                    updateForeground(intent.getBooleanExtra("EXTRA_KEY_NOTIFICATION", true));
                    break;
                default:
                    Logger.warn(logTag, "onStartCommand: unknown action name of " + intent.getAction());
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    public void onFlashStateChanged(FlashState state) {
        // stateNotifier is nulled in onDestroy, so hardware callbacks that arrive after it are
        // dropped.
        if (stateNotifier != null) {
            stateNotifier.onFlashStateChanged(state);
        }
    }

    public void onFlashlightStateEvent(FlashlightStateEvent event) {
        // Nothing changes when on, available and blinking are all false. on alone counts as off
        // and releases the wake lock. available or blinking counts as lit and acquires it.
        if (event.on || event.available || event.blinking) {
            if (!event.available && !event.blinking) {
                turnOffNotification();
            } else {
                turnOnNotification();
            }
        }
    }

    private void turnOffNotification() {
        // The wake lock and the app-wide flag change even when there is no notification to update.
        releaseWakeLock();
        AppApplication.getInstance().setFlashOn(false);
        if (!isFeatureEnabled() || notification == null) return;
        notification.contentView.setImageViewResource(R.id.notify_flashlight_bg, R.drawable.notification_icon_bg_off);
        notification.contentView.setImageViewResource(R.id.notify_img_flash_light, R.drawable.notification_icon_light_off);
        // Re-posting with the same id 4097 is how the edited RemoteViews reach the shade.
        startForeground(4097, notification);
    }

    private void turnOnNotification() {
        acquireWakeLock();
        AppApplication.getInstance().setFlashOn(true);
        if (!isFeatureEnabled() || notification == null) return;
        notification.contentView.setImageViewResource(R.id.notify_flashlight_bg, R.drawable.notification_item_bg_flashlight);
        notification.contentView.setImageViewResource(R.id.notify_img_flash_light, R.drawable.notification_icon_light_on);
        startForeground(4097, notification);
    }

    private boolean isBlinkIdle() {
        FlashState flashState = flashController.getState();
        FlashRequest flashRequest = flashController.getRequest();
        // True only for mode 4 with the state active and the current request's max level 0; level
        // events are then ignored.
        return flashState.mode == 4 && flashState.active && flashRequest.getMaxLevel() == 0;
    }

    private void acquireWakeLock() {
        // Created lazily on first use and again after each release, with ON_AFTER_RELEASE passed
        // alongside the partial lock.
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, logTag);
        }
        // A WakeLock counts references by default, so checking isHeld keeps a single release in
        // releaseWakeLock enough to drop it.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            // Nulling it makes the next acquireWakeLock build a fresh lock.
            wakeLock = null;
        }
    }

    @Subscribe
    public void onFlashControllerEvent(ToggleEvent event) {
        if (flashController == null) {
            Logger.warn(logTag, "onFlashControllerEvent: FlashlightPresenter null!!");
            return;
        }
        // enabled=true only stores a request at the event's level and does not switch the flash;
        // enabled=false flips the flash with whatever request is set.
        if (event.enabled) {
            FlashRequest request = new FlashRequest();
            request.setLevel(event.level);
            flashController.setRequest(request);
        } else {
            flashController.toggle();
        }
    }

    /**
     * Example: level 3 is active and LevelEvent(current=5, max=10) arrives. lastFlashLevel
     * becomes 3, the flash runs with level 5 / max 10, and a later current=0 hands 3 back in a
     * toggle event with enabled=true, then turns off. A negative current does nothing.
     */
    @Subscribe
    public void onFlashControllerWithPeriodEvent(LevelEvent event) {
        if (flashController == null) {
            Logger.error(logTag, "onFlashControllerWithPeriodEvent: FlashlightPresenter null!!");
            return;
        }

        if (isBlinkIdle()) return;

        if (event.current == 0) {
            org.greenrobot.eventbus.EventBus.getDefault().post(EventFactory.newToggleEvent(true, lastFlashLevel));
            flashController.turnOff();
        } else if (event.current > 0) {
            // Turning off first makes the toggle below switch the flash on with the new request
            // rather than off.
            if (flashController.isOn()) {
                flashController.turnOff();
            }
            lastFlashLevel = flashController.getLevel();
            FlashRequest request = new FlashRequest();
            request.setLevel(event.current);
            request.setMaxLevel(event.max);
            flashController.setRequest(request);
            flashController.toggle();
        }
    }

    @Subscribe
    public void onFlashForceStopEvent(StopEvent stopEvent) {
        // Same steps as the force.stop broadcast: the request is cleared, then the flash is turned
        // off.
        flashController.setRequest(null);
        flashController.turnOff();
    }

    @Subscribe
    public void onFlashForceEvent(ToggleStateEvent event) {
        if (event.value) {
            flashController.setRequest(null);
            // Toggles only when off, so repeated true events leave the flash on instead of
            // flipping it.
            if (!flashController.isOn()) flashController.toggle();
        } else {
            flashController.turnOff();
        }
    }

    @Subscribe
    public void onFlashStateQueryEvent(StartEvent event) {
        // Answers a StartEvent on the bus, such as the one FlashlightStateHandler.onStateReset
        // posts, with a FlashlightStateEvent; a null state sends nothing.
        FlashState state = flashController.getState();
        if (state != null) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new FlashlightStateEvent(state));
        }
    }

    @Subscribe
    public void onCameraHoldEvent(FlagEvent event) {
        flashController.setCameraHold(event.value);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        // Cancels a pending limit task so that it cannot toggle the controller that is released
        // below.
        handler.removeCallbacks(limitCheckTask);
        if (stateReceiver != null) {
            unregisterReceiver(stateReceiver);
        }
        if (rotationObserver != null) {
            getContentResolver().unregisterContentObserver(rotationObserver);
        }
        if (dataManager != null) dataManager.release();
        if (stateNotifier != null) {
            stateNotifier.stop();
            stateNotifier = null;
        }
        if (flashController != null) flashController.release();
        // Released last, after the controller is released, so the wake lock does not outlive the
        // service.
        releaseWakeLock();
    }

    @Override
    public void onStateChanged(boolean enabled) {
        if (enabled) {
            setNotificationIcon(R.id.notify_img_gprs, R.drawable.notification_icon_netword_on);
        } else {
            setNotificationIcon(R.id.notify_img_gprs, R.drawable.notification_icon_netword_off);
        }
    }

    private void toggleDataConnection() {
        // With a SIM, API 21 and up opens the system settings screen through MobileDataManager
        // instead of toggling directly, and the icon shows "opening" until onStateChanged or a
        // connectivity broadcast sets the final state. Without a SIM, a toast is shown 200 ms
        // later on the UI executor.
        if (dataManager.isSimReady()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MobileDataManager.openDataRoamingSettings(getBaseContext());
            } else {
                dataManager.toggleMobileData();
            }
            setNotificationIcon(R.id.notify_img_gprs, R.drawable.notification_icon_netword_opening);
        } else {
            AppApplication.uiExecutor.runDelayed(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.Companion.show(getResources().getString(R.string.no_sim_card));
                }
            }, 200L);
        }
    }

    private void refreshDataIcon() {
        if (isDataConnected()) {
            setNotificationIcon(R.id.notify_img_gprs, R.drawable.notification_icon_netword_on);
        } else {
            setNotificationIcon(R.id.notify_img_gprs, R.drawable.notification_icon_netword_off);
        }
    }

    /**
     * Taps less than the delay apart replace each other, so only the last one leads to a
     * FlashLimitTask run; checkLimits is stored in the task's pending field.
     */
    private void scheduleFlashCheck(long delayMillis, boolean checkLimits) {
        limitCheckTask.setPending(checkLimits);
        handler.removeCallbacks(limitCheckTask);
        handler.postDelayed(limitCheckTask, delayMillis);
    }

    private void openMainActivity() {
        MainActivity.Launcher.start(getBaseContext(), 1);
        // A failure to collapse the status bar is printed and ignored, so the activity launch
        // still stands.
        try {
            StatusBarUtils.collapseStatusBar();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateWifiIcon(boolean wifiOn) {
        if (wifiOn) {
            setNotificationIcon(R.id.notify_img_wifi, R.drawable.notification_icon_wifi_on);
        } else {
            setNotificationIcon(R.id.notify_img_wifi, R.drawable.notification_icon_wifi_off);
        }
    }

    private void toggleWifi() {
        boolean on = WifiUtils.isWifiEnabled(this);
        // When the direct switch reports failure, the Wi-Fi settings screen opens instead; the
        // icon follows later from WIFI_STATE_CHANGED_ACTION.
        if (!WifiUtils.setWifiEnabled(this, !on)) {
            WifiUtils.openWifiSettings(this);
        }
    }

    private void toggleBluetooth() {
        if (bluetoothToggle != null) {
            bluetoothToggle.setEnabled(!bluetoothToggle.isEnabled());
        }
        // The "opening" icon stays until ACTION_STATE_CHANGED triggers refreshBluetoothIcon.
        setNotificationIcon(R.id.notify_img_bluetooth, R.drawable.notification_icon_bluetooth_opening);
    }

    private void refreshBluetoothIcon() {
        // The changing state is checked first, so a switch in progress shows "opening" rather than
        // the old state.
        if (bluetoothToggle.isStateChanging()) {
            setNotificationIcon(R.id.notify_img_bluetooth, R.drawable.notification_icon_bluetooth_opening);
        } else if (bluetoothToggle.isEnabled()) {
            setNotificationIcon(R.id.notify_img_bluetooth, R.drawable.notification_icon_bluetooth_on);
        } else {
            setNotificationIcon(R.id.notify_img_bluetooth, R.drawable.notification_icon_bluetooth_off);
        }
    }

    private void toggleRotation() {
        if (rotationToggle != null) {
            rotationToggle.setAutoRotationEnabled(!rotationToggle.isAutoRotationEnabled());
        }
        // Refreshed at once; RotationObserver refreshes again when the setting change is written.
        refreshRotationIcon();
    }

    private void refreshRotationIcon() {
        if (rotationToggle.isAutoRotationEnabled()) {
            setNotificationIcon(R.id.notify_img_screen_rotation, R.drawable.notification_icon_auto_rotate);
        } else {
            setNotificationIcon(R.id.notify_img_screen_rotation, R.drawable.notification_icon_portrait);
        }
    }

    private void sendFlashState() {
        if (flashController != null) {
            FlashState state = flashController.getState();
            FlashlightStateEvent event = new FlashlightStateEvent(state);
            // Sent through the dispatcher with the flag true rather than posted on EventBus
            // directly.
            stateNotifier.broadcastState(event, true);
        }
    }

    private void setNotificationIcon(int viewId, int resId) {
        // Does nothing while the notification is absent, so icon changes made while it is
        // dismissed are not kept.
        if (notification != null && notification.contentView != null) {
            notification.contentView.setImageViewResource(viewId, resId);
            startForeground(4097, notification);
        }
    }

    private boolean isDataConnected() {
        // Connected only when the manager reports data state 1 and the SIM is ready.
        return (dataManager.getMobileDataState() == 1) && dataManager.isSimReady();
    }

    private void updateForeground(boolean enabled) {
        if (enabled) {
            if (notification == null) {
                showNotification();
            }
        } else {
            // stopForeground(true) removes the notification as well as the foreground state; later
            // start commands fall back to ensureForeground's minimal notification.
            if (notification != null) {
                notification = null;
                stopForeground(true);
            }
        }
    }

    private void openMainFromContext(Context context) {
        MainActivity.Launcher.start(context, 1);
        try {
            StatusBarUtils.collapseStatusBar();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the notification button clicks and the connectivity, Bluetooth and Wi-Fi changes
     * that registerActions subscribes to.
     */
    class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            FlashlightControlService.this.context = context;
            switch (action) {
                case "flashlight.n.flashlight.notify.on.off":
                    // Premium users always get the 100 ms delayed toggle; other users are capped
                    // by the daily count. Example with count 2: a tap while off runs
                    // FlashLimitTask, which turns the flash on and stores 3; a tap while on still
                    // passes and turns it off; the next tap while off finds 3 and opens
                    // BillingActivity instead.
                    if (BillingManager.Companion.isPremium()) {
                        scheduleFlashCheck(100L, false);
                    } else {
                        // Re-read from preferences, which FlashLimitTask and onCreate write.
                        flashUsageCount = PrefsHelper.getInstance().getInt(flashLimitKey, 0);
                        if (flashUsageCount < 3 || flashController.isOn()) {
                            scheduleFlashCheck(100L, false);
                        } else {
                            BillingActivity.start(context);
                            PrefsHelper.getInstance().putBoolean(billingKey, true);
                            if (flashController.isOn()) {
                                scheduleFlashCheck(100L, false);
                            }
                        }
                    }
                    break;
                case "flashlight.n.flashlight.on.off":
                    if (flashController != null) {
                        flashController.toggle();
                    }
                    break;
                case "flashlight.n.flashlight.blink":
                    if (flashController != null) {
                        // A missing extra gives level 0. Only the request is set here; the flash
                        // is not toggled.
                        int level = intent.getIntExtra("EXTRA_KEY_BLINK_LEVEL", 0);
                        FlashRequest request = new FlashRequest(level);
                        flashController.setRequest(request);
                    }
                    break;
                case "flashlight.n.flashlight.screen":
                    // A lit flash is switched off with a level-0 request before the main screen
                    // opens.
                    if (flashController != null && flashController.isOn()) {
                        FlashRequest request = new FlashRequest(0);
                        flashController.setRequest(request);
                        flashController.toggle();
                    }
                    openMainFromContext(context);
                    break;
                case "flashlight.n.flashlight.notify.speedup":
                case "flashlight.n.flashlight.notify.camera":
                    break;
                case "flashlight.n.flashlight.app.home":
                    openMainFromContext(context);
                    break;
                case "flashlight.n.flashlight.query.state":
                    sendFlashState();
                    break;
                case "flashlight.n.flashlight.force.stop":
                    // Same effect as a StopEvent on the bus.
                    flashController.setRequest(null);
                    flashController.turnOff();
                    break;
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    refreshDataIcon();
                    break;
                case "flashlight.n.flashlight.notify.screen":
                    openMainActivity();
                    break;
                case "flashlight.n.flashlight.change.data.flow":
                    toggleDataConnection();
                    try {
                        StatusBarUtils.collapseStatusBar();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "flashlight.n.flashlight.open.clock":
                    break;
                case "flashlight.n.flashlight.change.wifi":
                    toggleWifi();
                    break;
                case "flashlight.n.flashlight.change.bluetooth":
                    toggleBluetooth();
                    break;
                case "flashlight.n.flashlight.notify.screen.rotation":
                    toggleRotation();
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    refreshBluetoothIcon();
                    break;
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    // Only WIFI_STATE_ENABLED counts as on; enabling, disabling and unknown states
                    // show the off icon, and a missing extra counts as disabled.
                    int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
                    boolean wifiOn = wifiState == WifiManager.WIFI_STATE_ENABLED;
                    updateWifiIcon(wifiOn);
                    break;
            }
        }
    }

    class RotationObserver extends ContentObserver {

        public RotationObserver() {
            // The Handler binds to the thread that creates the observer, the main thread in
            // onCreate, so onChange runs there.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            refreshRotationIcon();
        }
    }

    private class FlashLimitTask implements Runnable {
        boolean pending;


        public void setPending(boolean pending) {
            this.pending = pending;
        }

        @Override
        public void run() {
            // Runs 100 ms after a notification tap. When turning on, the count is incremented and
            // saved, an off event is posted and a level-0 request is set before the toggle; when
            // turning off, only the toggle runs.
            if (flashController != null) {
                if (!flashController.isOn()) {
                    flashUsageCount++;
                    PrefsHelper.getInstance().putInt(flashLimitKey, flashUsageCount);
                    org.greenrobot.eventbus.EventBus.getDefault().post(EventFactory.newOffEvent());
                    flashController.setRequest(new FlashRequest(0));
                }
                flashController.toggle();
            }
        }
    }
}
