/*
 * Reads, toggles and watches the mobile data setting through hidden platform methods found by
 * reflection. The constructor resolves ConnectivityManager's get and set mobile data methods and
 * several internal telephony methods, registers a content observer on the "mobile_data" secure
 * setting and reports the current state once. Setting changes and toggles both go through Handler
 * message 0 into notifyState, which reads the state and passes it to the StateListener; release
 * unregisters the observer and drops pending messages. A listener set after construction hears
 * only later changes, not the first report.
 */
package com.torreza.utils;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MobileDataManager {
  /**
   * Null when the method is absent; toggleMobileData then does nothing.
   */
  private Method setMobileDataEnabledMethod;
  /**
   * Null when the method is absent; getMobileDataState then reports 0, meaning off.
   */
  private Method getMobileDataEnabledMethod;
  private Context context;
  private ConnectivityManager connectivityManager;

  private Method enableApnTypeMethod;
  private Method disableApnTypeMethod;
  private Method enableDataConnectivityMethod;
  private Method disableDataConnectivityMethod;
  private TelephonyManager telephonyManager;
  /**
   * Internal telephony object from TelephonyManager.getITelephony, or null if reflection fails.
   */
  private Object telephony;
  private static final String tokens[] = {"arima89" + "_we_s" + "_jb" + "2"};

  public MobileDataManager(Context context) {
    // With a null context every field stays null, nothing is registered and release has nothing to
    // undo.
    if (context == null) {
      return;
    }
    this.context = context;
    connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    // Methods and handler are set up before the observer exists, because the observer posts to the
    // handler and notifyState reads through the methods.
    initMethods();
    initHandler();
    observer = new MobileDataObserver(handler);
    context.getContentResolver().registerContentObserver(
        Settings.Secure.getUriFor("mobile_data"), false, observer);
    notifyState();
  }

  private StateListener listener;

  public void setListener(StateListener listener) {
    this.listener = listener;
  }

  /**
   * Stops watching the setting and drops pending reports; the owner calls this when it is done.
   */
  public void release() {
    if (context != null) {
      // Removing message 0 also cancels a delayed re-check queued by toggleMobileData.
      context.getContentResolver().unregisterContentObserver(observer);
      handler.removeMessages(0);
    }
  }

  private Handler handler;

  class MobileDataObserver extends ContentObserver {
    public MobileDataObserver(Handler handler) {
      super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
      super.onChange(selfChange);
      if (handler != null) {
        // Bursts of changes collapse into one report: any queued message 0 is removed before a new
        // one is sent.
        handler.removeMessages(0);
        handler.sendEmptyMessage(0);
      }
    }
  }

  private MobileDataObserver observer;

  private void initHandler() {
    // The no-argument Handler binds to the constructing thread's Looper, so the manager must be
    // built on a thread that has one, such as the main thread.
    handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        super.handleMessage(msg);
        notifyState();
      }
    };
  }

  private Object getTelephonyInterface() throws ClassNotFoundException,
      IllegalArgumentException, IllegalAccessException,
      InvocationTargetException, SecurityException, NoSuchMethodException {
    Method getITelephonyMethod;
    getITelephonyMethod = Class.forName(telephonyManager.getClass().getName()).getDeclaredMethod("getITelephony");
    // The accessibility flag is put back after the call.
    boolean wasAccessible = getITelephonyMethod.isAccessible();
    getITelephonyMethod.setAccessible(true);
    Object iTelephony = getITelephonyMethod.invoke(telephonyManager);
    getITelephonyMethod.setAccessible(wasAccessible);
    return iTelephony;
  }

  private void initMethods() {
    Class<?> boolArg;
    // The component type of boolean[] is the primitive boolean class, which matches the setter's
    // parameter type.
    boolArg = new boolean[]{}.getClass().getComponentType();
    {
      try {
        setMobileDataEnabledMethod = ConnectivityManager.class.getMethod("setMobileDataEnabled",
            boolArg);
      } catch (SecurityException e) {
        e.printStackTrace();
      } catch (NoSuchMethodException e) {
        e.printStackTrace();
      }
      try {
        getMobileDataEnabledMethod = ConnectivityManager.class.getMethod("getMobileDataEnabled");
      } catch (SecurityException e) {
        e.printStackTrace();
      } catch (NoSuchMethodException e) {
        e.printStackTrace();
      }
    }
    {
      try {
        // A failure here leaves telephony null, and the method lookups below still run.
        telephony = getTelephonyInterface();
      } catch (Exception e) {
        e.printStackTrace();
      }

      Class<?> telService = null;
      try {
        telService = Class.forName("com.android.internal.telephony.ITelephony");
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      }
      // The telephony class may be missing on this device
      if (telService == null) {
        return;
      }
      // Each lookup is tried on its own, so one missing method does not stop the rest.
      Class<?>[] stringParam = new Class<?>[]{String.class};
      try {
        enableApnTypeMethod = telService.getDeclaredMethod("enableApnType", stringParam);
      } catch (SecurityException e) {
        e.printStackTrace();
      } catch (NoSuchMethodException e) {
        e.printStackTrace();
      }
      try {
        disableApnTypeMethod = telService.getDeclaredMethod("disableApnType", stringParam);
      } catch (SecurityException e) {
        e.printStackTrace();
      } catch (NoSuchMethodException e) {
        e.printStackTrace();
      }
      try {
        enableDataConnectivityMethod = telService.getDeclaredMethod("enableDataConnectivity");
      } catch (SecurityException e) {
        e.printStackTrace();
      } catch (NoSuchMethodException e) {
        e.printStackTrace();
      }
      try {
        disableDataConnectivityMethod = telService.getDeclaredMethod("disableDataConnectivity");
      } catch (SecurityException e) {
        e.printStackTrace();
      } catch (NoSuchMethodException e) {
        e.printStackTrace();
      }
    }
  }

  public boolean isSimReady() {
    if (telephonyManager == null) {
      return false;
    }
    // Only SIM_STATE_READY counts; an absent, locked or unknown SIM gives false.
    return (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY);
  }

  /**
   * notify state
   */
  public void notifyState() {
    if (listener != null) {
      // State 1 means enabled; anything else, including a failed read, is reported as false.
      boolean state = getMobileDataState() == 1;
      listener.onStateChanged(state);
    }
  }

  public void toggleMobileData() {
    // Flips the reading: 1 turns data off, 0 turns it on. After the call, message 0 is posted 3000
    // ms later so the listener gets the state read once the change has had time to apply.
    int state = getMobileDataState();
    if (state == 1) {
      try {
        if (setMobileDataEnabledMethod != null && handler != null) {
          Object[] values = new Object[1];
          values[0] = false;
          boolean wasAccessible = setMobileDataEnabledMethod.isAccessible();
          setMobileDataEnabledMethod.setAccessible(true);
          setMobileDataEnabledMethod.invoke(connectivityManager, values);
          setMobileDataEnabledMethod.setAccessible(wasAccessible);
          handler.sendEmptyMessageDelayed(0, 3000);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (state == 0) {
      try {
        if (setMobileDataEnabledMethod != null && handler != null) {
          Object[] values = new Object[1];
          values[0] = true;
          boolean wasAccessible = setMobileDataEnabledMethod.isAccessible();
          setMobileDataEnabledMethod.setAccessible(true);
          setMobileDataEnabledMethod.invoke(connectivityManager, values);
          setMobileDataEnabledMethod.setAccessible(wasAccessible);
          handler.sendEmptyMessageDelayed(0, 3000);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public int getMobileDataState() {
    int state = 0;
    try {
      if (getMobileDataEnabledMethod != null) {
        // Any reflection failure is caught and leaves the state at 0.
        boolean enabled = (Boolean) getMobileDataEnabledMethod.invoke(connectivityManager);
        if (enabled) {
          state = 1;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return state;
  }

  public static void openDataRoamingSettings(Context context) {
    if (context == null) {
      return;
    }
    // The new-task flag lets a non-Activity context start the screen; if the roaming screen cannot
    // start, the general settings screen is tried instead.
    Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      context.startActivity(intent);
      // Returns on success so the fallback only runs after a failure.
      return;
    } catch (Exception e) {
      e.printStackTrace();
    }
    try {
      intent.setAction(Settings.ACTION_SETTINGS);
      context.startActivity(intent);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
