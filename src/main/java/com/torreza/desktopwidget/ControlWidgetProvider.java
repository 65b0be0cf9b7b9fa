/*
 * Draws a home-screen control bar with buttons for the torch, Wi-Fi, mobile data and auto-rotation
 * plus a clock, and turns taps on it into actions. Taps come back as broadcasts to onReceive,
 * which acts on them and then redraws through updateWidgets. Wi-Fi, data and rotation icons are
 * read live on each redraw, while the torch icon comes from torchOn, which is set only when a
 * flash state broadcast is handled. Android makes a fresh provider per broadcast, so the watchers
 * that outlive one call sit in static fields. onEnabled sets up the time tick receiver, rotation
 * observer and data controller, and onDisabled tears them down. The data controller and rotation
 * observer call back into the widget, so changes made outside it also trigger a redraw.
 */
package com.torreza.desktopwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.android.absbase.AppContextHolder;
import com.torreza.AppApplication;
import com.torreza.R;
import com.torreza.desktopwidget.bluetooth.AutoRotationHelper;
import com.torreza.event.FlashlightStateEvent;
import com.torreza.flash.FlashStateMapper;
import com.torreza.flash.FlashlightControlService;
import com.torreza.utils.MobileDataManager;
import com.torreza.utils.StateListener;
import com.torreza.utils.WifiUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ControlWidgetProvider extends AppWidgetProvider implements StateListener {
    /**
     * TORCH. Static, as Android makes a new provider for each broadcast and every one of them must
     * draw the last reported state.
     */
    private static boolean torchOn = false;
    /**
     * A tap only posts events through the shared StateBroadcaster; the torch icon does not change
     * until a flash state broadcast arrives and handleFlashState updates torchOn.
     */
    private FlashlightSwitchWidgetProvider.StateBroadcaster torchRunnable = new FlashlightSwitchWidgetProvider.StateBroadcaster();
    private static boolean torchClickPending = false;
    /**
     * Static and created lazily by initStateMonitor, so all provider instances share one
     * controller. The instance that creates it becomes its listener, and onDisabled releases it
     * and sets it back to null so a later setup builds a new one.
     */
    private static MobileDataManager mobileDataController;

    /**
     * Static so onDisabled, which runs on a different provider instance than onEnabled, can still
     * unregister it.
     */
    private static RotationObserver rotationObserver;
    /**
     * Per instance, so it is usually null in a fresh provider; the rotation click and
     * isRotationEnabled create it on demand.
     */
    private AutoRotationHelper rotationSetting;

    /**
     * Time of the last torch tap in milliseconds, static so the 500 ms check in isRapidClick spans
     * provider instances.
     */
    public static long lastClickTime = 0;

    /**
     * Also serves as the setup marker: onReceive reruns onEnabled only while this is null and
     * widgets of this provider are placed.
     */
    private static BroadcastReceiver timeTickReceiver;
    /**
     * Explicit component so each click broadcast is delivered to this provider class.
     */
    private ComponentName componentName = new ComponentName("flashlight.n", ControlWidgetProvider.class.getName());

    /**
     * Starts the data controller, the minute tick receiver and an observer on the auto-rotation
     * setting, with descendant URIs included. onReceive may also call it after a process restart;
     * the static null checks keep the controller and the tick receiver from being made twice.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        initStateMonitor();
        registerTimeTick();
        rotationSetting = new AutoRotationHelper();
        rotationObserver = new RotationObserver();
        context.getContentResolver().registerContentObserver(Settings.System.getUriFor
                (Settings.System.ACCELEROMETER_ROTATION), true, rotationObserver);
    }

    /**
     * Runs when the last widget of this provider is removed. Releasing the controller and nulling
     * it lets a later onEnabled create a fresh one.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        unregisterTimeTick();
        if (rotationObserver != null) {
            context.getContentResolver().unregisterContentObserver(rotationObserver);
        }
        if (mobileDataController != null) {
            mobileDataController.release();
            mobileDataController = null;
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * Asks the flash service to query the state, then redraws at once from the last known torchOn.
     * The torch icon changes only once a flash state broadcast reaches onReceive.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        FlashlightControlService.queryFlashState(AppApplication.ActivityTracker.getContext());
        updateWidgets(context, appWidgetManager);
    }

    /**
     * Rebuilds the whole layout and pushes it to every instance of this provider through
     * updateAppWidget, so each call rebinds all click intents along with the icons. It ignores the
     * context argument and uses the tracker context, returning without drawing when that context
     * or the manager is null.
     */
    private void updateWidgets(Context context, AppWidgetManager appWidgetManager) {
        Context ctx = AppApplication.ActivityTracker.getContext();
        if (ctx == null || appWidgetManager == null) {
            return;
        }
        RemoteViews views = new RemoteViews(ctx.getPackageName(),
                R.layout.widget_flash_switch);

        bindClickIntent(ctx, views, R.id.widget_flash_flash,
                "flashlight.n.widgetprovider.ACTION_CLICK_TORCH");
        bindClickIntent(ctx, views, R.id.widget_flash_wifi,
                "flashlight.n.widgetprovider.ACTION_CLICK_WIFI");
        bindClickIntent(ctx, views, R.id.widget_flash_screenrotation,
                "flashlight.n.widgetprovider.ACTION_CLICK_SCREENROTATION");
        updateRotationIcon(views);
        bindClickIntent(ctx, views, R.id.widget_flash_data,
                "flashlight.n.widgetprovider.ACTION_CLICK_GPRS");
        updateClock(ctx, views);

        // The Wi-Fi, data and rotation icons are read from live state on each redraw, while the
        // torch icon uses only the cached torchOn.
        if (WifiUtils.isWifiActive()) {
            views.setImageViewResource(R.id.widget_flash_wifi, R.drawable.notification_icon_wifi_on);
        } else {
            views.setImageViewResource(R.id.widget_flash_wifi, R.drawable.notification_icon_wifi_off);
        }

        if (isDataEnabled()) {
            views.setImageViewResource(R.id.widget_flash_data, R.drawable.notification_icon_netword_on);
        } else {
            views.setImageViewResource(R.id.widget_flash_data, R.drawable.notification_icon_netword_off);
        }

        if (torchOn) {
            views.setImageViewResource(R.id.widget_flash_flash, R.drawable.widgetbar_icon_switch_on);
        } else {
            views.setImageViewResource(R.id.widget_flash_flash, R.drawable.widgetbar_icon_switch_off);
        }

        appWidgetManager.updateAppWidget(new ComponentName(
                AppApplication.ActivityTracker.getContext(), ControlWidgetProvider.class), views);
    }

    /**
     * Redraws only the Wi-Fi button after a toggle. partiallyUpdateAppWidget merges this into the
     * current views, so the other buttons and the clock keep their content. The icon shows the
     * state passed in, not a fresh read, and the click intent is rebound along with it.
     */
    private void updateWifiIcon(boolean connected, Context context, AppWidgetManager
            appWidgetManager) {
        if (context == null || appWidgetManager == null) {
            return;
        }
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget_flash_switch);
        bindClickIntent(context, views, R.id.widget_flash_wifi,
                "flashlight.n.widgetprovider.ACTION_CLICK_WIFI");
        if (connected) {
            views.setImageViewResource(R.id.widget_flash_wifi, R.drawable.notification_icon_wifi_on);
        } else {
            views.setImageViewResource(R.id.widget_flash_wifi, R.drawable.notification_icon_wifi_off);
        }
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(
                AppApplication.ActivityTracker.getContext(), ControlWidgetProvider.class)), views);
    }

    /**
     * The view id doubles as the request code, so each button keeps its own PendingIntent.
     * FLAG_UPDATE_CURRENT reuses a matching one and replaces its extras. A null views object is
     * ignored.
     */
    private void bindClickIntent(Context context, RemoteViews views, int viewId, String action) {
        if (views == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(action);
        intent.setComponent(componentName);
        views.setOnClickPendingIntent(viewId, PendingIntent.getBroadcast(context,
                viewId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Returns true when less than 500 ms have passed since the previous call. For example, taps at
     * 1000 ms and 1300 ms give 300 < 500, so the second tap is dropped. The time is stored even
     * for a dropped tap, so taps every 400 ms keep being dropped until a gap of 500 ms or more
     * occurs.
     */
    public boolean isRapidClick() {
        boolean rapidClick = (System.currentTimeMillis() - lastClickTime) < 500;
        lastClickTime = System.currentTimeMillis();
        return rapidClick;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget broadcasts, such as update and enable, before the
        // custom actions below are checked.
        super.onReceive(context, intent);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(AppApplication.ActivityTracker.getContext());
        Context ctx = AppApplication.ActivityTracker.getContext();
        // A process started while widgets are placed gets no onEnabled, so its watchers are set up
        // here.
        if (timeTickReceiver == null && appWidgetManager.getAppWidgetIds(componentName).length > 0) {
            onEnabled(context);
        }

        // Most cases redraw after acting. The torch tap waits for a state broadcast instead, and
        // the Wi-Fi tap redraws only its own button.
        switch (intent.getAction()) {
            case "flashlight.n.widgetprovider.ACTION_CLICK_TORCH": {
                // A tap within 500 ms of the previous one is dropped without posting anything.
                if (isRapidClick()) {
                    return;
                }
                torchRunnable.run();
                torchClickPending = true;
                break;
            }
            case "flashlight.n.widgetprovider.ACTION_CLICK_CAMERA": {
                handleCameraClick(ctx, appWidgetManager);
                break;
            }
            case "flashlight.n.widgetprovider.ACTION_CLICK_SCREENROTATION": {
                // Flips the system auto-rotation setting, then redraws. The rotation observer may
                // redraw again once the setting changes.
                if (rotationSetting == null) {
                    rotationSetting = new AutoRotationHelper();
                }
                rotationSetting.setAutoRotationEnabled(!rotationSetting.isAutoRotationEnabled());
                updateWidgets(ctx, appWidgetManager);
                break;
            }
            case "flashlight.n.widgetprovider.ACTION_CLICK_WIFI": {
                toggleWifi(ctx, appWidgetManager);
                break;
            }
            case "flashlight.n.widgetprovider.ACTION_CLICK_GPRS": {
                // Makes sure the controller exists before its SIM check. On Lollipop and later it
                // opens the settings screen instead of toggling data directly, and with no SIM
                // ready it only shows a toast. The redraw runs in every case.
                initStateMonitor();
                if (mobileDataController.isSimReady()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        MobileDataManager.openDataRoamingSettings(ctx);
                    } else {
                        mobileDataController.toggleMobileData();
                    }
                } else {
                    Toast.makeText(AppApplication.ActivityTracker.getContext(), R.string.no_sim_card, Toast.LENGTH_SHORT).show();
                }
                updateWidgets(ctx, appWidgetManager);
                break;
            }
            // Pushed and requested states are handled alike: update torchOn, then redraw
            // everything.
            case "flashlight.n.push.flashlight.state":
            case "flashlight.n.request.flashlight.state": {
                handleFlashState(ctx, intent);
                updateWidgets(ctx, appWidgetManager);
                break;
            }
            // System changes to Wi-Fi, time, date, time zone and connectivity all fall through to
            // a full redraw, so the icons and clock catch up.
            case WifiManager.WIFI_STATE_CHANGED_ACTION:
                // Control widget
            case Intent.ACTION_TIME_TICK:
            case Intent.ACTION_DATE_CHANGED:
            case Intent.ACTION_TIME_CHANGED:
            case Intent.ACTION_TIMEZONE_CHANGED:
            case ConnectivityManager.CONNECTIVITY_ACTION:
                updateWidgets(ctx, appWidgetManager);
                break;
        }
    }

    private void handleCameraClick(Context context, AppWidgetManager appWidgetManager) {

    }

    /**
     * The handled codes are the same values as ENABLED, DISABLED and FAILED in
     * StateCallback.States. Code 1 turns torchOn on, codes 2 and 3 turn it off, and any other code
     * leaves it as it was. The pending flag is cleared in every case, including an unhandled code.
     */
    private void handleFlashState(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        FlashlightStateEvent flashlightStateEvent = intent.getParcelableExtra("EXTRA_FLASH_STATE");
        switch (FlashStateMapper.Converter.convert(flashlightStateEvent)) {
            case 1: // enabled
                torchOn = true;
                break;
            case 2: // disabled
                torchOn = false;
                break;
            case 3: // failed
                torchOn = false;
                break;
            default:
                break;
        }

        torchClickPending = false;
    }

    /**
     * Requests the opposite of the current Wi-Fi state. If the request fails, it opens the Wi-Fi
     * settings and leaves the icon alone. If it succeeds, it redraws only the Wi-Fi button with
     * the requested state.
     */
    private void toggleWifi(Context context, AppWidgetManager appWidgetManager) {
        boolean enabled = WifiUtils.isWifiEnabled(context);
        boolean success = WifiUtils.setWifiEnabled(context, !enabled);

        if (!success) {
            WifiUtils.openWifiSettings(context);
        } else {
            updateWifiIcon(!enabled, context, appWidgetManager);
        }
    }

    /**
     * The time follows the device's 24-hour setting. The 12-hour pattern has no AM/PM marker, so
     * at 14:05 a 12-hour device shows 02:05, the same as at 02:05. The date uses a pattern read
     * from a string resource and is formatted by the Android DateFormat at the same instant as the
     * time.
     */
    private void updateClock(final Context context, RemoteViews views) {
        if (context == null || views == null) {
            return;
        }
        String format = "";
        if (android.text.format.DateFormat.is24HourFormat(AppApplication.ActivityTracker.getContext())) {
            format = "HH:mm";
        } else {
            format = "hh:mm";
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());
        long currentTime = System.currentTimeMillis();
        String time = simpleDateFormat.format(currentTime);
        DateFormat dateFormat = new DateFormat();
        String date = (String) dateFormat.format(AppApplication.ActivityTracker.getContext().getResources().getString(R.string.time_format_date),
                currentTime);
        views.setTextViewText(R.id.widget_date, date);
        views.setTextViewText(R.id.widget_time, time);
    }

    /**
     * ACTION_TIME_TICK reaches only receivers registered at runtime, so it is registered here. The
     * static field's null check stops a second registration from any instance. A failed
     * registration is logged and the receiver field stays set.
     */
    private void registerTimeTick() {
        if (timeTickReceiver == null) {
            // Register real time update broadcast receiver
            timeTickReceiver = new BroadcastReceiver() {
                // Redraws the whole widget on each tick, which the system sends once a minute,
                // keeping the clock current.
                @Override
                public void onReceive(final Context context, Intent intent) {
                    String action = intent.getAction();
                    if (Intent.ACTION_TIME_TICK.equals(action)) {
                        updateWidgets(AppApplication.ActivityTracker.getContext(), AppWidgetManager.getInstance(AppApplication.ActivityTracker.getContext()));
                    }
                }
            };

            // Register a receiver to listen on the real time update broadcast.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_TIME_TICK);
            try {
                AppApplication.ActivityTracker.getContext().registerReceiver(timeTickReceiver, intentFilter);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * The field is cleared only after a successful unregister. If unregistering throws, the field
     * stays set, so onReceive will not rerun onEnabled.
     */
    private void unregisterTimeTick() {
        if (timeTickReceiver != null) {
            // Unregister timeTickReceiver.
            try {
                AppApplication.ActivityTracker.getContext().unregisterReceiver(timeTickReceiver);
                timeTickReceiver = null;
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Called by the data controller, which set this provider as its listener. The connected flag
     * is ignored, and the whole widget is redrawn from live state.
     */
    @Override
    public void onStateChanged(boolean connected) {
        updateWidgets(AppApplication.ActivityTracker.getContext(), AppWidgetManager.getInstance(AppApplication.ActivityTracker.getContext()));
    }

    /**
     * Reports data as on only when the controller exists, reports state code 1 and has a SIM
     * ready. If creating the controller throws, the icon reads as off.
     */
    private boolean isDataEnabled() {
        if (mobileDataController == null) {
            initStateMonitor();
        }
        return mobileDataController != null && mobileDataController.getMobileDataState() == 1 && mobileDataController.isSimReady();
    }

    /**
     * Creates the helper lazily, because a fresh provider instance starts without one.
     */
    private boolean isRotationEnabled() {
        if (rotationSetting == null) {
            rotationSetting = new AutoRotationHelper();
        }
        return rotationSetting != null && rotationSetting.isAutoRotationEnabled();
    }

    private void updateRotationIcon(RemoteViews views) {
        if (views == null) {
            return;
        }
        if (isRotationEnabled()) {
            views.setImageViewResource(R.id.widget_flash_screenrotation, R.drawable.notification_icon_auto_rotate);
        } else {
            views.setImageViewResource(R.id.widget_flash_screenrotation, R.drawable.notification_icon_portrait);
        }
    }

    /**
     * Handler() binds to the looper of the thread that constructs the observer, and onChange is
     * delivered there. Any change to the watched setting redraws the whole widget.
     */
    class RotationObserver extends ContentObserver {

        public RotationObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(AppApplication.ActivityTracker.getContext());
            updateWidgets(AppApplication.ActivityTracker.getContext(), appWidgetManager);
        }
    }

    /**
     * Builds the controller at most once across instances. If the constructor throws, the error is
     * printed and the field stays null, so the next call tries again.
     */
    private void initStateMonitor() {
        if (mobileDataController == null) {
            try {
                mobileDataController = new MobileDataManager(AppApplication.ActivityTracker.getContext());
                mobileDataController.setListener(this);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
