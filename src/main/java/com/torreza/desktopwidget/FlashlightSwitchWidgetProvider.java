/*
 * Draws a one-button home-screen widget that shows the torch state and switches it. A tap comes
 * back to onReceive, which drops taps within 500 ms of the last one and otherwise posts toggle
 * events through StateBroadcaster. The icon changes only when a flash state broadcast is handled,
 * which sets the static torchOn and redraws. onUpdate asks the flash service to query the state
 * and draws the last known one at once.
 */
package com.torreza.desktopwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.android.absbase.AppContextHolder;
import com.torreza.AppApplication;
import com.torreza.R;
import com.torreza.event.EventFactory;
import com.torreza.event.FlashlightStateEvent;
import com.torreza.flash.FlashStateMapper;
import com.torreza.flash.FlashlightControlService;

import org.greenrobot.eventbus.EventBus;

public class FlashlightSwitchWidgetProvider extends AppWidgetProvider {
    /**
     * TORCH. Static, as Android makes a new provider for each broadcast and every one of them must
     * draw the last reported state.
     */
    private static boolean torchOn = false;
    private StateBroadcaster torchRunnable = new StateBroadcaster();
    private static boolean torchPending = false;

    /**
     * Posts two toggle events to the default EventBus, first with true and then with false, both
     * with 0. ControlWidgetProvider runs this same class for its torch button.
     */
    public static class StateBroadcaster implements Runnable {

        @Override
        public void run() {
            EventBus.getDefault().post(EventFactory.newToggleEvent(true, 0));
            EventBus.getDefault().post(EventFactory.newToggleEvent(false, 0));
        }
    }

    /**
     * Static like the click time in ControlWidgetProvider, as each tap reaches a new provider.
     */
    private static long lastClickTime = 0;
    /**
     * Explicit component so the click broadcast is delivered to this provider class.
     */
    private ComponentName componentName = new ComponentName("flashlight.n", FlashlightSwitchWidgetProvider.class.getName());

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        FlashlightControlService.queryFlashState(AppApplication.ActivityTracker.getContext());
        updateWidget(context, appWidgetManager);
    }

    /**
     * Uses the AppContextHolder context when one is set and falls back to the one passed in.
     * updateAppWidget replaces the layout of every instance of this provider, rebinding the click
     * and setting the icon from torchOn.
     */
    private void updateWidget(Context context, AppWidgetManager appWidgetManager) {
        if (AppContextHolder.getContext() != null) {
            context = AppContextHolder.getContext();
        }
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget_flash);

        final String clickAction = "flashlight.n.widgetprovider.ACTION_CLICK_FLASH";
        bindClickIntent(context, views, R.id.widget_flash_single, clickAction);
        if (torchOn) {
            views.setImageViewResource(R.id.widget_flash_single, R.drawable.widgets_icon_switch_on);
        } else {
            views.setImageViewResource(R.id.widget_flash_single, R.drawable.widgets_icon_switch_off);
        }
        appWidgetManager.updateAppWidget(new ComponentName(
                context, FlashlightSwitchWidgetProvider.class), views);
    }

    /**
     * Request code 0 is enough because this layout has one button. FLAG_UPDATE_CURRENT reuses the
     * matching PendingIntent and replaces its extras.
     */
    private void bindClickIntent(Context context, RemoteViews views, int viewId, String action) {
        if (views == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(action);
        intent.setComponent(componentName);
        views.setOnClickPendingIntent(viewId, PendingIntent.getBroadcast(context,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Keeps its own timer, separate from ControlWidgetProvider's, so a tap on each widget within
     * 500 ms is not dropped. For example, a second tap here 200 ms after the first returns true
     * and is ignored. The timestamp is updated either way.
     */
    public boolean isRapidClick() {
        boolean rapidClick = (System.currentTimeMillis() - lastClickTime) < 500;
        lastClickTime = System.currentTimeMillis();
        return rapidClick;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action = intent.getAction();
        // After super has dispatched the standard broadcasts, an intent with no action stops here,
        // before the switch, which would throw on a null string.
        if (TextUtils.isEmpty(action)) {
            return;
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        switch (action) {
            case "flashlight.n.widgetprovider.ACTION_CLICK_FLASH": {
                if (isRapidClick()) {
                    return;
                }
                // Marks a toggle as pending and posts the events. The icon is redrawn only when a
                // state broadcast arrives.
                torchPending = true;
                torchRunnable.run();
                break;
            }
            case "flashlight.n.push.flashlight.state":
            case "flashlight.n.request.flashlight.state": {
                handleFlashState(context, intent);
                updateWidget(context, appWidgetManager);
                break;
            }
        }
    }

    /**
     * Uses the same mapping as ControlWidgetProvider: code 1 sets torchOn, codes 2 and 3 clear it,
     * and any other code keeps it. The pending flag is cleared either way.
     */
    private void handleFlashState(Context context, Intent intent) {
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

        torchPending = false;
    }

}
