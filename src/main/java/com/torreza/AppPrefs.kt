/*
 * Every read and write opens the one prefs file through AppApplication's context, so nothing here
 * works before attachBaseContext. The outer object and FeatureGate share that file:
 * FeatureGate.isSettingsVisited reads the flag that setSettingsOpened writes, and
 * FeatureGate.isEnabled reads the outer show-notification switch. Writes use apply, which updates
 * the in-memory values at once and saves to disk in the background.
 */
package com.torreza

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's own settings, kept in SharedPreferences. FeatureGate holds the switches and counters
 * that gate features; the defaults keep every feature reachable.
 */
object AppPrefs {
    private const val FILE = "app_prefs"
    private const val KEY_SETTINGS_OPENED = "settings_opened"
    private const val KEY_MSG_REMIND = "msg_remind_switch"
    private const val KEY_NOTIFICATION_ACCESS = "notification_access"
    private const val KEY_SHOW_NOTIFICATION = "show_notification"

    /**
     * A getter, not a stored value: each access asks the context again, and the platform hands
     * back the same instance for the same file name within a process.
     */
    private val prefs: SharedPreferences
        get() = AppApplication.ActivityTracker.context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    @JvmStatic
    fun setSettingsOpened(opened: Boolean) = prefs.edit().putBoolean(KEY_SETTINGS_OPENED, opened).apply()

    /**
     * The reminder is on only while both its switch and the notification access are stored on.
     * The switch defaults to on, so access granted from the reminder row turns the reminder on.
     */
    @JvmStatic
    fun isMsgRemindEnabled(): Boolean =
        prefs.getBoolean(KEY_MSG_REMIND, true) && prefs.getBoolean(KEY_NOTIFICATION_ACCESS, false)

    @JvmStatic
    fun setMsgRemindSwitch(on: Boolean) = prefs.edit().putBoolean(KEY_MSG_REMIND, on).apply()

    @JvmStatic
    fun setNotificationAccess(granted: Boolean) = prefs.edit().putBoolean(KEY_NOTIFICATION_ACCESS, granted).apply()

    /**
     * Reads as on until a false is stored.
     */
    @JvmStatic
    fun isShowNotification(): Boolean = prefs.getBoolean(KEY_SHOW_NOTIFICATION, true)

    @JvmStatic
    fun setShowNotification(show: Boolean) = prefs.edit().putBoolean(KEY_SHOW_NOTIFICATION, show).apply()

    object FeatureGate {
        // These keys live in the same file as the outer object's, so reusing a key from above
        // would make two accessors share one value.
        private const val KEY_PRIVACY_ACCEPTED = "privacy_accepted"
        private const val KEY_LAUNCH_COUNT = "launch_count"
        private const val KEY_BILLING_MODE = "billing_mode"
        private const val KEY_BILLING_LEVEL = "billing_level"
        private const val KEY_SHORTCUT_USED = "shortcut_used_count"
        private const val KEY_UNLOCKED = "feature_unlocked"
        private const val KEY_BANNER_STYLE = "premium_banner_style"
        private const val KEY_INTERSTITIAL = "interstitial_enabled"
        private const val KEY_GUIDE_SHOWN = "guide_shown"
        private const val KEY_GUIDE_SKIPPED = "guide_skipped"
        private const val KEY_GUIDE_NEEDED = "guide_needed"
        private const val KEY_MAIN_PAUSED = "main_paused"
        private const val KEY_SWITCH_OFF_COUNT = "switch_off_count"

        @Volatile
        private var launching = false

        /** Opens the prefs file, so later reads find it ready. */
        @JvmStatic
        fun init() {
            prefs
        }

        @JvmStatic
        fun setLaunching(launching: Boolean) {
            this.launching = launching
        }

        // Defaults to false, so a fresh install reads as not accepted.
        @JvmStatic
        fun isPrivacyAccepted(): Boolean = prefs.getBoolean(KEY_PRIVACY_ACCEPTED, false)

        @JvmStatic
        fun setPrivacyAccepted(accepted: Boolean) = prefs.edit().putBoolean(KEY_PRIVACY_ACCEPTED, accepted).apply()

        @JvmStatic
        fun launchCount(): Int = prefs.getInt(KEY_LAUNCH_COUNT, 0)

        // Stores the count as given; the caller does the incrementing. The count starts at 0.
        @JvmStatic
        fun setLaunchCount(count: Int) = prefs.edit().putInt(KEY_LAUNCH_COUNT, count).apply()

        /** How often the app was opened: the launch count the splash keeps. */
        @JvmStatic
        fun getOpenCount(): Int = launchCount()

        @JvmStatic
        fun getShortcutUsedCount(): Int = prefs.getInt(KEY_SHORTCUT_USED, 0)

        // Without stored values, billingMode and premiumBannerStyle read 1 and billingLevel reads
        // 0.
        @JvmStatic
        fun billingMode(): Int = prefs.getInt(KEY_BILLING_MODE, 1)

        @JvmStatic
        fun billingLevel(): Int = prefs.getInt(KEY_BILLING_LEVEL, 0)

        @JvmStatic
        fun premiumBannerStyle(): Int = prefs.getInt(KEY_BANNER_STYLE, 1)

        /** The show-notification setting. */
        @JvmStatic
        fun isEnabled(): Boolean = isShowNotification()

        // Reads false until true is stored.
        @JvmStatic
        fun isUnlocked(): Boolean = prefs.getBoolean(KEY_UNLOCKED, false)

        // Interstitials default to on, unlike the other boolean switches in FeatureGate.
        @JvmStatic
        fun isInterstitialEnabled(): Boolean = prefs.getBoolean(KEY_INTERSTITIAL, true)

        // Both guide flags default to false.
        @JvmStatic
        fun isGuideShown(): Boolean = prefs.getBoolean(KEY_GUIDE_SHOWN, false)

        @JvmStatic
        fun isGuideSkipped(): Boolean = prefs.getBoolean(KEY_GUIDE_SKIPPED, false)

        @JvmStatic
        fun setGuideNeeded(needed: Boolean) = prefs.edit().putBoolean(KEY_GUIDE_NEEDED, needed).apply()

        /** Whether the settings screen was opened, as SettingsActivity stores it. */
        @JvmStatic
        fun isSettingsVisited(): Boolean = prefs.getBoolean(KEY_SETTINGS_OPENED, false)

        @JvmStatic
        fun setMainPaused(paused: Boolean) = prefs.edit().putBoolean(KEY_MAIN_PAUSED, paused).apply()

        // Callers count up by reading, adding and writing back; the value starts at 0.
        @JvmStatic
        fun getSwitchOffCount(): Int = prefs.getInt(KEY_SWITCH_OFF_COUNT, 0)

        @JvmStatic
        fun setSwitchOffCount(count: Int) = prefs.edit().putInt(KEY_SWITCH_OFF_COUNT, count).apply()
    }
}
