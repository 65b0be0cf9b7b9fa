package com.torreza.setting

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.toolkit.core.ads.BatiStateWatcher
import com.toolkit.core.ads.loader.BatiLoader
import com.toolkit.core.feedback.FeedbackHelper
import com.android.absbase.AppContextHolder
import com.android.absbase.utils.DensityUtils
import com.android.absbase.utils.StatusBarUtils
import com.torreza.AppPrefs
import com.torreza.R
import com.torreza.ads.AdHolder
import com.torreza.ads.AdManager
import com.torreza.ads.config.AdConfig
import com.torreza.billing.BillingActivity
import com.torreza.billing.BillingManager
import com.torreza.flash.FlashlightControlService
import com.torreza.flash.ui.CallscreenListActivity
import com.torreza.notification.NotificationConfirmDialog
import com.torreza.ui.BaseActivity
import com.torreza.ui.NormalDialog
import com.torreza.utils.AccessibilityUtils
import com.torreza.utils.KeyguardUtils

/**
 * Settings screen that registers itself as the click listener for every setting item and the
 * toolbar title; item check states are refreshed from AppPrefs on each resume, and a banner ad is
 * requested once in initData and destroyed in onDestroy.
 */
class SettingsActivity : BaseActivity(), View.OnClickListener {
    private var toolbar: Toolbar? = null
    private var msgRemindItem: SettingItem? = null
    private var billingItem: SettingItem? = null
    private var showNotificationItem: SettingItem? = null
    private var feedbackItem: SettingItem? = null
    private var aboutItem: SettingItem? = null
    private var adLayout: FrameLayout? = null
    private var raltaRaItem: SettingItem? = null
    /**
     * Recomputed from the lock-screen state on every onResume and read only there, so it never
     * carries a stale value into the prompt decision.
     */
    private var deviceSecure = false
    /**
     * Consumed in onResume and reset to false there on every resume, so a pending prompt can lead
     * to at most one dialog.
     */
    private var pendingKeyguardPrompt = false
    /**
     * Built lazily on the first prompt and kept afterwards, so later prompts show the same dialog
     * instance again.
     */
    private var keyguardDialog: NormalDialog? = null
    /**
     * Holds the current banner; loadBanner destroys the previous holder before replacing it, and
     * onDestroy releases it.
     */
    private var bannerAd: AdHolder? = null

    override fun setupWindow(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_settings)
    }

    override fun initViews(savedInstanceState: Bundle?) {
        toolbar = findViewById<View>(R.id.setting_toolbar) as? Toolbar
        msgRemindItem = findViewById<View>(R.id.setting_notification_msg_remind) as? SettingItem
        billingItem = findViewById<View>(R.id.setting_notification_billing) as? SettingItem
        raltaRaItem = findViewById<View>(R.id.setting_call_flash) as? SettingItem
        showNotificationItem = findViewById<View>(R.id.setting_show_notification) as? SettingItem
        feedbackItem = findViewById<View>(R.id.setting_feedback) as? SettingItem
        aboutItem = findViewById<View>(R.id.setting_about) as? SettingItem
        adLayout = findViewById<View>(R.id.ad_layout) as? FrameLayout

        msgRemindItem?.setOnClickListener(this)
        billingItem?.setOnClickListener(this)
        showNotificationItem?.setOnClickListener(this)
        feedbackItem?.setOnClickListener(this)
        aboutItem?.setOnClickListener(this)
        raltaRaItem?.setOnClickListener(this)
        findViewById<TextView>(R.id.toolbar_title)?.setOnClickListener(this)
        // Premium users get setTitleImg(false) on the reminder and call-flash rows and everyone
        // else gets true, matching onClick, where a non-premium tap on the reminder row opens the
        // billing screen.
        if(BillingManager.isPremium()) {
            msgRemindItem?.setTitleImg(false)
            raltaRaItem?.setTitleImg(false)

        }else {
            msgRemindItem?.setTitleImg(true)
            raltaRaItem?.setTitleImg(true)
        }

        // When the billing row is GONE, the call-flash row gets a 20dp top margin, converted to
        // pixels by DensityUtils, and the changed params are set back on the view so the new
        // margin is applied.
        if (BillingManager.isBillingEntryHidden()) {
            billingItem?.visibility = View.GONE
            val params = raltaRaItem?.layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = DensityUtils.dp2px(20f)
            raltaRaItem?.layoutParams = params
        }else {
            billingItem?.visibility = View.VISIBLE
        }

        StatusBarUtils.setColor(this, resources.getColor(R.color.colorPrimary))
    }

    override fun initData(savedInstanceState: Bundle?) {
        AppPrefs.setSettingsOpened(true)
        loadBanner()
    }

    /**
     * Check states are reapplied on every resume, so changes made elsewhere (billing, notification
     * access in system settings) show up when the user returns.
     */
    override fun onResume() {
        super.onResume()
        billingItem?.setCheck(false)
        msgRemindItem?.setCheck(AppPrefs.isMsgRemindEnabled())
        showNotificationItem?.setCheck(AppPrefs.isShowNotification())
        feedbackItem?.setCheckAble(false)
        aboutItem?.setCheckAble(false)
        // On API 23 and later the platform KeyguardManager decides, and a missing service counts
        // as not secure; older versions defer to KeyguardUtils.
        deviceSecure = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
            keyguardManager != null && keyguardManager.isDeviceSecure
        } else {
            KeyguardUtils.isDeviceSecured(this)
        }
        // The dialog appears only if a prompt was pending and the device has no secure lock; the
        // flag is cleared either way.
        if (!deviceSecure && pendingKeyguardPrompt) {
            showKeyguardDialog()
        }
        pendingKeyguardPrompt = false
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * The OK button only dismisses the dialog, and the default buttons are hidden, so OK is the
     * single way out through a button.
     */
    private fun showKeyguardDialog() {
        if (null == keyguardDialog) {
            val dialog = NormalDialog(this)
            keyguardDialog = dialog
            dialog.setTitleText(getString(R.string.disable_sys_keyguard_suc))
            dialog.setTitleTextSize(resources.getDimensionPixelSize(R.dimen.dimen_16sp))
            dialog.setButtonsVisible(false)
            dialog.setOkButton(getString(R.string.dialog_screen_lock_yes)) { dialog.dismiss() }
        }
        keyguardDialog?.show()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.setting_notification_msg_remind -> {
                if (msgRemindItem == null) return
                // Three cases: non-premium opens billing with source "main"; premium with the
                // reminder on turns off both the access flag and the switch and unchecks the row;
                // premium with it off goes through requestNotificationAccess, which may switch it
                // on.
                if (!BillingManager.isPremium()) BillingActivity.start(this, "main") else if (AppPrefs.isMsgRemindEnabled()) {
                    AppPrefs.setNotificationAccess(false)
                    msgRemindItem!!.setCheck(false)
                    AppPrefs.setMsgRemindSwitch(false)
                } else {
                    requestNotificationAccess()
                }
            }
            R.id.setting_notification_billing -> {
                if (billingItem == null) return
                BillingActivity.start(this, "setting")
            }
            R.id.setting_call_flash -> {
                CallscreenListActivity.start(this)
            }
            // The new state comes from the row itself rather than from prefs; for example a
            // checked row becomes false, and that false goes to the row, to AppPrefs and to
            // FlashlightControlService in that order.
            R.id.setting_show_notification -> {
                if (showNotificationItem == null) return
                val checked = showNotificationItem!!.isChecked()
                showNotificationItem!!.setCheck(!checked)
                AppPrefs.setShowNotification(!checked)
                FlashlightControlService.dismissNotify(this, !checked)
            }
            R.id.setting_feedback -> {
                // The app name and contact address are set on FeedbackHelper on every tap, just
                // before send.
                FeedbackHelper.setAppName(AppContextHolder.getContext().getString(R.string.app_name))
                FeedbackHelper.setEmail("support@feedback.example")
                FeedbackHelper.send(this)
            }
            R.id.setting_about -> {

                AboutActivity.launch(this)
            }
            // Tapping the title closes the screen through the overridden finish, so the custom
            // close animation plays.
            R.id.toolbar_title -> finish()
        }
    }

    /**
     * The row is captured as a non-null local so the dismiss callback can use it later without
     * null checks; with the listener already enabled the switch is turned on at once, otherwise
     * the outcome is applied when the dialog closes.
     */
    private fun requestNotificationAccess() {
        val item = msgRemindItem ?: return
        if (AccessibilityUtils.isNotificationListenerEnabled()) {
            // In this branch the listener check is true, so the stored access flag becomes true.
            AppPrefs.setNotificationAccess(AccessibilityUtils.isNotificationListenerEnabled())
            AppPrefs.setMsgRemindSwitch(true)
            item.setCheck(AppPrefs.isMsgRemindEnabled())
        } else {
            val dialog = NotificationConfirmDialog.builder().build()
            dialog.setDismissListener(object : NotificationConfirmDialog.DismissListener {
                override fun onDismiss() {
                    // This rereads the listener state after the dialog closes, because access may
                    // have been granted or refused in system settings meanwhile. Granted, the
                    // switch the user asked for is turned on too.
                    val granted = AccessibilityUtils.isNotificationListenerEnabled()
                    AppPrefs.setNotificationAccess(granted)
                    if (granted) AppPrefs.setMsgRemindSwitch(true)
                    item.setCheck(AppPrefs.isMsgRemindEnabled())
                }
            })

            // The dialog is shown through the activity's platform fragmentManager, tagged with the
            // dialog class's simple name.
            dialog.show(fragmentManager, NotificationConfirmDialog::class.java.simpleName)
        }
    }

    /**
     * The transition is overridden right after super.finish, so this exit uses the close
     * animations instead of the default one.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the banner holder; this runs after super.onDestroy.
        bannerAd?.destroy()
    }

    /**
     * Any earlier holder is destroyed first, so repeated calls keep only one banner alive.
     */
    private fun loadBanner() {
        bannerAd?.destroy()
        bannerAd = AdManager.loadAd("setting_banner", AdConfig.bannerConfig(), object : BatiStateWatcher {
            // Shows the loaded banner, inflating a fallback layout when the ad has no view of its own
            override fun onAdPrepared(obj: BatiLoader) {
                // The container is made visible only once a view exists; if both the ad's own view
                // and the inflated fallback are null, the layout keeps its current visibility and
                // nothing is registered.
                val adView: View? = bannerAd?.getAdView() ?: bannerAd?.inflateAdView(R.layout.sc_layout_style_inapp2)
                if (adView != null) {
                    adLayout?.visibility = View.VISIBLE
                    adLayout?.addView(adView)

                    AdManager.registerAdView(adView)
                }
            }
        })
    }

    /**
     * A caller that is not an Activity, such as a service or the application context, has no task
     * to join, so FLAG_ACTIVITY_NEW_TASK is added; the platform requires it when starting an
     * activity from such a context.
     */
    companion object Launcher {
        fun start(context: Context) {
            val starter = Intent(context, SettingsActivity::class.java)
            if (context !is Activity) {
                starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(starter)
        }
    }
}
