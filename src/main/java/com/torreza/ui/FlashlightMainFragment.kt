/*
 * Runs the flashlight screen: the power switch and the gear slider pass the user's choices to a
 * FlashlightStateHandler, and the handler's callbacks update the switch, the indicator and the
 * light mask. For users who have not purchased, a daily usage counter and the gear number are
 * checked before the light is turned on, and BillingActivity opens once the limit is hit. The
 * counter and its date live in PrefsStore and are re-read before each check. Camera permission is
 * requested before a state is applied, and EventBus events are received only between onStart and
 * onStop. A banner loads with the data, and an interstitial is preloaded and then shown on a later
 * switch-off.
 */
package com.torreza.ui

import android.Manifest
import android.animation.AnimatorSet
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.adsdk.core.ad.AdListener
import com.adsdk.core.ad.model.AdObject
import com.adsdk.core.display.policy.DisplayCallback
import com.android.absbase.AppContextHolder
import com.android.absbase.utils.PrefsStore
import com.android.permissions.compat.PermissionCallbacks
import com.android.permissions.compat.PermissionsCompat
import com.raltara.RaltaRaManager
import com.torreza.AppApplication
import com.torreza.AppPrefs.FeatureGate
import com.torreza.R
import com.torreza.ads.AdHolder
import com.torreza.ads.AdManager
import com.torreza.ads.config.AdUnits
import com.torreza.billing.BillingActivity
import com.torreza.billing.BillingManager
import com.torreza.event.FlashlightStateEvent
import com.torreza.event.OffEvent
import com.torreza.flash.FlashlightStateHandler
import com.torreza.setting.SettingsActivity
import com.torreza.ui.widget.StarIcon
import com.torreza.utils.DisplayPolicy
import com.torreza.utils.SoundPlayer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Acts as the listener for its own switch, gear slider, buttons, permission results and
 * flash-state callbacks, so each callback below runs on user input or on the presenter's reports.
 */
class FlashlightMainFragment : BaseFragment(), View.OnClickListener, PermissionCallbacks, FlashlightStateHandler.FlashListener, FlashlightGearPositionView.OnGearChangeListener, FlashlightSwitchButton.OnSwitchStateListener {

    /**
     * The view fields stay null if bindViews gets no view or a layout without these ids, so every
     * use below null-checks them.
     */
    private var gearPositionView: FlashlightGearPositionView? = null
    private var indicatorView: ImageView? = null
    private var flashMask: ImageView? = null
    private var flashSwitchButton: FlashlightSwitchButton? = null

    /**
     * Has no meaning in this class beyond being written to and read back from the saved instance
     * state under one fixed key.
     */
    private var savedTimestamp: Long = 0
    private var flashPresenter: FlashlightStateHandler? = null

    private var billingButton: View? = null
    private var settingButton: View? = null

    private var starIcon: StarIcon? = null
    private var adLayout: ViewGroup? = null
    private var animatorSet: AnimatorSet? = null
    /**
     * Holds an interstitial that has been requested but not yet shown, and showInterstitial(true)
     * consumes it.
     */
    private var nextInterstitialAd: AdHolder? = null
    /**
     * Despite its name, this holds the interstitial most recently shown, and it is destroyed when
     * the next one is shown or when the view is destroyed.
     */
    private var previousBanner: AdHolder? = null
    private var mainBanner: AdHolder? = null
    /**
     * Today's counted uses, mirrored in PrefsStore under flashLimitKey. Three or more blocks free
     * use.
     */
    private var flashClickCount: Int = 0
    /**
     * The default can never equal a formatted real date, so on the first run resetDailyCount
     * treats the day as new.
     */
    private var lastDate: String = "0000-00-00"
    private val flashLimitKey = "flashLimited"
    private val dateKey = "dateTag"
    /**
     * Set when a limit check opens BillingActivity. onStart uses it once to turn the switch off
     * when the user comes back.
     */
    private var billingShown: Boolean = false
    private val billingKey = "billingTag"
    private var settingRedDot: View? = null

    /**
     * Replaced in initData by the entrance flag and cleared after the first onResume, so the star
     * wobble is scheduled at most once.
     */
    private var firstResume = true

    private val starRunnable = object : Runnable {
        override fun run() {
            starIcon?.startWobble()
        }
    }
    private val permissionHelper = PermissionsCompat.newHelper()

    /**
     * Passes false for attachToRoot so that the fragment machinery adds the view itself.
     */
    override fun createContentView(inflater: LayoutInflater?, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_flashlight, parent, false)
    }

    @SuppressLint("SimpleDateFormat")
    override fun bindViews(view: View?) {
        if (view == null) {
            return
        }
        flashSwitchButton = view.findViewById<FlashlightSwitchButton>(R.id.main_btn_flash_open)
        indicatorView = view.findViewById<ImageView>(R.id.flash_indicator)
        flashMask = view.findViewById<ImageView>(R.id.flash_mask)
        gearPositionView = view.findViewById<FlashlightGearPositionView>(R.id.flash_slideview)
        starIcon = view.findViewById<StarIcon>(R.id.ad_star)
        settingButton = view.findViewById<View>(R.id.setting_btn)
        billingButton = view.findViewById<View>(R.id.billing_btn)
        if (BillingManager.isPurchased()) billingButton ?.setVisibility(View.GONE) else billingButton ?.setVisibility(View.VISIBLE)
        settingRedDot = view.findViewById<View>(R.id.setting_red_dot)
        adLayout = view.findViewById<ViewGroup>(R.id.ad_layout)
        gearPositionView?.setIsBilling(BillingManager.isPurchased())
        // When any of these three core views is missing, the method stops here and no listeners
        // are attached.
        if (flashSwitchButton == null || indicatorView == null || gearPositionView == null) {
            return
        }
        // The gear listener is attached on a later message-loop turn instead of now, and the
        // isAdded check skips it if the fragment has already been detached by then.
        view.post(object : Runnable {
            override fun run() {
                if (isAdded) {
                    gearPositionView?.onGearChangeListener = this@FlashlightMainFragment
                }
            }
        })
        flashSwitchButton ?.setOnSwitchStateListener(this)
        indicatorView ?.setSelected(false)
        settingButton ?.setOnClickListener(this)
        billingButton ?.setOnClickListener(this)
        starIcon ?.setOnClickListener(this)
        // Makes sure the counter read in onStart belongs to today before any check uses it.
        resetDailyCount()
    }

    override fun initData() {
        // True only when the interstitial feature is on and the entrance flag is absent or true.
        // For example, newInstance(false) gives false, so neither the preload nor the star wobble
        // happens.
        val isFirstResume = FeatureGate.isInterstitialEnabled() && (arguments == null || arguments!!.getBoolean("entrance:main", true))
        // The presenter is created only once, so it survives view recreation while the fragment
        // instance lives.
        if (flashPresenter == null) {
            flashPresenter = FlashlightStateHandler(activity, this, isFirstResume)
        }
        firstResume = isFirstResume
        loadMainBanner()
        if (isFirstResume) {
            // With showNow false, this only preloads, and only when the switch-off count is a
            // non-zero multiple of five.
            showInterstitial(false)
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with the unregister in onStop. The @Subscribe methods below receive events only
        // while the fragment is started.
        EventBus.getDefault().register(this)
        val context = getContext() ?: AppContextHolder.getContext()
        if (!permissionHelper.hasPermissions(context, *requiredPermissions)) {
            val rationale = getResources().getString(R.string.tips_camara_permission)
            // Request code 2 marks a start-up request. onRequestPermissionsResult then only
            // enables the service and does not re-apply the switch state.
            permissionHelper.requestPermissions(this, rationale, 2, *allPermissions)
        } else {
            flashPresenter ?.enableService(false)
        }
        flashClickCount = PrefsStore.getInstance().getInt(flashLimitKey, 0)
        billingShown = PrefsStore.getInstance().getBoolean(billingKey, false)
        // On return from a billing screen opened because of the limit, the switch is turned off
        // once and the flag is cleared. If billing was opened only for gear 3 or 4 with fewer than
        // three uses, this branch does not run.
        if (flashClickCount >= 3 && billingShown) {
            flashSwitchButton ?.isChecked = false
            billingShown = false
            PrefsStore.getInstance().putBoolean(billingKey, billingShown)
        }
        if (!FeatureGate.isGuideShown() && !FeatureGate.isGuideSkipped()) {
            FeatureGate.setGuideNeeded(true)
        }
    }

    override fun onResume() {
        super.onResume()
        refreshSettingRedDot()
        if (indicatorView != null) {
            indicatorView!!.setSelected(false)
        }
        if (firstResume) {
            if (starIcon != null) {
                // Starts the star wobble one second after the first resume. onStop removes the
                // runnable if it has not run yet.
                starIcon!!.postDelayed(starRunnable, 1000)
            }
            firstResume = false
        }
        // Runs again here so that a day change while the fragment was in the background resets the
        // counter.
        resetDailyCount()
        refreshBillingButtons()
    }

    /**
     * Re-reads the purchase state on each resume, because a purchase may have finished in
     * BillingActivity in the meantime.
     */
    private fun refreshBillingButtons() {
        if (billingButton == null || gearPositionView == null) return
        if (BillingManager.isPurchased()) billingButton ?.setVisibility(View.GONE) else billingButton ?.setVisibility(View.VISIBLE)
        gearPositionView ?.updateBilling(BillingManager.isPurchased())
    }

    private fun refreshSettingRedDot() {
        if (settingRedDot == null) return
        if (FeatureGate.isSettingsVisited()) settingRedDot ?.setVisibility(View.GONE) else settingRedDot ?.setVisibility(View.VISIBLE)
    }

    override fun onPause() {
        super.onPause()
        FeatureGate.setMainPaused(true)
    }

    override fun onStop() {
        // Unregistered before super.onStop, matching the registration in onStart.
        EventBus.getDefault().unregister(this)
        super.onStop()
        if (starIcon != null) {
            starIcon!!.stopWobble()
            starIcon!!.removeCallbacks(starRunnable)
        }
        if (animatorSet != null && animatorSet!!.isRunning()) {
            animatorSet!!.cancel()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearState()
        if (adLayout != null) {
            // Drops the banner view from the container before the holders below are destroyed.
            adLayout!!.removeAllViews()
        }
        // All ad holders are destroyed and cleared along with the view. initData loads a new
        // banner when the view is rebuilt.
        if (mainBanner != null) {
            mainBanner!!.destroy()
        }
        mainBanner = null
        if (nextInterstitialAd != null) {
            nextInterstitialAd!!.destroy()
        }
        nextInterstitialAd = null
        previousBanner?.destroy()
        previousBanner = null
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            savedTimestamp = savedInstanceState.getLong("E_fjwiekdfnf")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong("E_fjwiekdfnf", savedTimestamp)
    }

    /**
     * Forwards results so the permission helper can finish flows it started, such as a return from
     * the app settings screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        permissionHelper.onActivityResult(requestCode, resultCode, data, null)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The helper is told first and calls back onPermissionsGranted or onPermissionsDenied. The
        // check below then decides on its own whether both required permissions were granted.
        permissionHelper.onPermissionsResult(requestCode, permissions, grantResults, this)
        val presenter = flashPresenter ?: return
        val isGranted = requiredPermissions.all {
            // A result of 0 means granted. A permission missing from the result arrays (an
            // interrupted request) gives null here, and null counts as denied.
            grantResults.getOrNull(permissions.indexOf(it)) == PackageManager.PERMISSION_GRANTED
        }
        if (isGranted) {
            presenter.enableService(true)
            // Only code 1, which comes from a switch toggle, re-sends the current switch and gear
            // to the presenter. Code 2, from onStart, only enables the service above.
            when (requestCode) {
                1 -> {
                    val isOn = flashSwitchButton ?.isChecked ?: false
                    val gearPosition = gearPositionView ?.selectedGear ?: 0
                    presenter.notifyFlashState(isOn, gearPosition)
                }
                else -> {
                }
            }
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {}

    /**
     * Only a permanently denied storage permission opens the app settings. A camera denial alone
     * causes no action here.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        if (perms.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (permissionHelper.somePermissionPermanentlyDenied(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissionHelper.openAppSettings(this)
            }
        }
    }

    /**
     * There are three paths. Unpurchased with the switch on, the use is either blocked or counted.
     * Unpurchased with the switch off, an off event is sent. Purchased, the current state is sent
     * with no counting. For example, with the count at 2 and gear 1, the light stays on and the
     * count becomes 3. The next gear change while the switch is on is then blocked and opens
     * billing.
     */
    override fun onGearChanged(gearPosition: Int, isNewAction: Boolean) {
        if (!BillingManager.isPurchased()) {
            if (flashSwitchButton ?.isChecked == true) {
                flashClickCount = PrefsStore.getInstance().getInt(flashLimitKey, 0)
                // Gears 3 and 4 and more than three uses a day need a purchase
                if (gearPosition == 3 || gearPosition == 4 || flashClickCount >= 3) {
                    flashSwitchButton ?.isChecked = false
                    flashPresenter ?.applyState(false, gearPosition)
                    BillingActivity.start(requireContext(), "main")
                    billingShown = true
                    PrefsStore.getInstance().putBoolean(billingKey, billingShown)
                    // Writes back the count that was just read, unchanged, because blocked uses
                    // are not counted.
                    PrefsStore.getInstance().putInt(flashLimitKey, flashClickCount)
                } else {
                    flashPresenter ?.sendOnEvent(true, gearPosition)
                    flashClickCount = flashClickCount + 1
                    PrefsStore.getInstance().putInt(flashLimitKey, flashClickCount)
                }
            } else {
                flashPresenter ?.sendOnEvent(false, gearPosition)
            }
        } else {
            flashPresenter ?.sendOnEvent(flashSwitchButton ?.isChecked ?: false, gearPosition)
        }
    }

    override fun onStateChanged(buttonView: View, isChecked: Boolean) {
        if (indicatorView == null || flashPresenter == null) {
            return
        }
        indicatorView ?.setSelected(isChecked)
        // The limit applies only when turning the switch on. This method does not increment the
        // counter, which is done in onGearChanged and onFlashlightStateEvent.
        if (isChecked && !BillingManager.isPurchased()) {
            flashClickCount = PrefsStore.getInstance().getInt(flashLimitKey, 0)
            val shouldBlock = gearPositionView ?.selectedGear == 3 ||
                              gearPositionView ?.selectedGear == 4 ||
                              flashClickCount >= 3
            // When blocked, only the indicator is reset and the presenter is never called. The
            // switch stays checked until onStart clears it, but only when the count has reached 3.
            if (shouldBlock) {
                indicatorView ?.setSelected(false)
                BillingActivity.start(requireContext(), "main")
                billingShown = true
                PrefsStore.getInstance().putBoolean(billingKey, billingShown)
                return
            }
        }
        // Either applies the current switch and gear through the presenter or starts a permission
        // request with code 1.
        requestCameraPermission()
        SoundPlayer.playFeedback()
        var context = getContext()
        if (context == null) {
            context = AppContextHolder.getContext()
        }
        // On switch-off, the counter goes up and each DisplayPolicy outcome, or a false result,
        // calls showInterstitial(true). After the first call shows the held ad, the slot is empty,
        // so repeated callbacks do nothing more. For example, after the fifth switch-off the next
        // switch-on preloads an ad, and the sixth switch-off shows it.
        if (!isChecked) {
            FeatureGate.setSwitchOffCount(FeatureGate.getSwitchOffCount() + 1)
            val showAd = DisplayPolicy.check(context, false, object : DisplayCallback {
                override fun onDisplayed(): Boolean {
                    showInterstitial(true)
                    return true
                }
                override fun onDismissed(): Boolean {
                    showInterstitial(true)
                    return true
                }
                override fun onError(code: Int): Boolean {
                    showInterstitial(true)
                    return true
                }
            })
            if (!showAd) {
                showInterstitial(true)
            }
        } else {
            showInterstitial(false)
        }
    }

    private fun requestCameraPermission() {
        if (flashPresenter == null) return
        val context = getContext() ?: AppContextHolder.getContext()
        if (!permissionHelper.hasPermissions(context, *requiredPermissions)) {
            val rationale = getResources().getString(R.string.tips_camara_permission)
            // Uses request code 1, so a successful grant re-applies the switch and gear that were
            // current when the result arrived.
            permissionHelper.requestPermissions(this, rationale, 1, *allPermissions)
        } else {
            flashPresenter ?.applyState(flashSwitchButton ?.isChecked ?: false, gearPositionView ?.selectedGear ?: 0)
        }
    }

    @Subscribe
    fun onFlashlightStateEvent(event: FlashlightStateEvent?) {
        if (flashPresenter == null || flashSwitchButton == null) {
            return
        }
        // Each event reporting the light on and available counts as one use and is stored at once.
        // With the count at 2, such an event raises it to 3 and is then not forwarded below.
        if (event != null && event.on && event.available) {
            flashClickCount = flashClickCount + 1
            PrefsStore.getInstance().putInt(flashLimitKey, flashClickCount)
        }
        // Reloads from PrefsStore so the check uses the stored value, which resetDailyCount or
        // another path may have written.
        flashClickCount = PrefsStore.getInstance().getInt(flashLimitKey, 0)
        if (flashClickCount >= 3 && !BillingManager.isPurchased()) {
            return
        }
        if (flashPresenter != null) {
            val isChecked = flashSwitchButton ?.isChecked ?: false
            flashPresenter ?.handleStateEvent(event, isChecked)
        }
    }

    /**
     * Forwards the event, which may be null, to the presenter without any limit check.
     */
    @Subscribe
    fun onBlinkStateChange(event: OffEvent?) {
        flashPresenter ?.onStateReset(event)
    }

    override fun onFlashBlinkStop() {
        if (indicatorView != null) {
            indicatorView ?.setSelected(false)
        }
    }

    override fun onFlashBlinkStart() {
        if (indicatorView != null) {
            indicatorView ?.setSelected(true)
        }
    }

    override fun onFlashStopped() {
        if (flashSwitchButton == null || indicatorView == null || flashMask == null) {
            return
        }
        flashSwitchButton ?.isChecked = false
        indicatorView ?.setSelected(false)
        flashMask ?.setImageResource(R.drawable.flashlight_main_effect_off)
    }

    /**
     * The switch animation starts at once, while the lit mask, the indicator and the sound follow
     * 300 ms later on the mask's message queue.
     */
    override fun onFlashFirstOn() {
        if (flashMask == null || indicatorView == null || flashSwitchButton == null) {
            return
        }
        if (flashMask != null) {
            flashMask ?.postDelayed(object : Runnable {
                override fun run() {
                    flashMask ?.setImageResource(R.drawable.flashlight_main_effect_on)
                    indicatorView ?.setSelected(true)
                    SoundPlayer.playFeedback()
                }
            }, 300)
        }
        flashSwitchButton ?.animateCheck()
    }

    override fun onFlashOn() {
        if (flashMask == null || indicatorView == null || flashSwitchButton == null) {
            return
        }
        if (flashMask != null) {
            flashMask ?.setImageResource(R.drawable.flashlight_main_effect_on)
        }
        // Only an unchecked switch is changed, so repeated on-callbacks leave an already checked
        // switch alone.
        if (flashSwitchButton ?.isChecked == false) {
            flashSwitchButton ?.isChecked = true
            indicatorView ?.setSelected(true)
        }
    }

    /**
     * Puts the slider back on the gear reported by the presenter. It is posted so that this runs
     * after the current callback returns.
     */
    override fun onFlashError(gear: Int) {
        if (gearPositionView == null) {
            return
        }
        if (gearPositionView != null) {
            gearPositionView ?.post(object : Runnable {
                override fun run() {
                    gearPositionView ?.selectGear(gear, false)
                }
            })
        }
    }

    /**
     * Returning false leaves back presses to the host's default handling.
     */
    override fun isBackHandled(): Boolean {
        return false
    }

    override fun onClick(view: View) {
        when (view.getId()) {
            R.id.billing_btn -> {
                BillingActivity.start(requireContext(), "main")
                return
            }
            R.id.ad_star -> {
                return
            }
            // Starts the settings screen through the application's current activity. The custom
            // transition is applied only while this fragment is attached to an activity.
            R.id.setting_btn -> {
                SettingsActivity.start(AppApplication.getCurrentActivity())
                if (activity != null) {
                    activity ?.overridePendingTransition(R.anim.activity_open_enter_translate, R.anim.activity_open_exit)
                    return
                }
                return
            }
            else -> {
                return
            }
        }
    }

    /**
     * Any earlier banner holder is destroyed first, so at most one main banner exists at a time.
     * On load, the holder's existing view is used, and otherwise the in-app banner layout is
     * inflated, then added to the container and made visible.
     */
    private fun loadMainBanner() {
        if (mainBanner != null) {
            mainBanner ?.destroy()
        }
        mainBanner = AdManager.loadBanner("main_banner", AdUnits.mainBanner(), object : AdListener {
            override fun onAdLoaded(obj: AdObject) {
                var bannerView = mainBanner ?.getAdView()
                if (bannerView == null) {
                    bannerView = mainBanner ?.inflateAdView(R.layout.sc_layout_banner_inapp)
                }
                if (bannerView != null) {
                    if (adLayout != null) {
                        adLayout ?.visibility = View.VISIBLE
                    }
                    if (adLayout != null) {
                        adLayout ?.addView(bannerView)
                    }
                    AdManager.release(bannerView)
                }
            }
        })
    }

    private fun showInterstitial(showNow: Boolean) {
        // A held interstitial is shown only when showNow is true. Once shown, it moves to
        // previousBanner (destroying the one shown before) and the slot is emptied so a new one
        // can load.
        if (nextInterstitialAd != null) {
            if (showNow) {
                val view = nextInterstitialAd ?.show()
                AdManager.release(view)
                previousBanner?.destroy()
                previousBanner = nextInterstitialAd
                nextInterstitialAd = null
            }
            return
        }
        // With showNow true and nothing held, nothing is shown and nothing is loaded.
        if (showNow) {
            return
        }
        // Preload an interstitial on every fifth switch-off
        val clickCount = FeatureGate.getSwitchOffCount()
        // Zero is excluded explicitly because 0 % 5 is also 0. The counter is the one raised in
        // onStateChanged on each switch-off.
        if (clickCount != 0) {
            if (clickCount % 5 == 0) {
                nextInterstitialAd = AdManager.loadInterstitial("flashlight_switch", AdUnits.flashlightSwitch(), object : AdListener {
                    override fun onAdLoaded(obj: AdObject) {
                        // The captured showNow is always false here, because loading is only
                        // reached on that path. A loaded ad therefore waits for the next
                        // showInterstitial(true).
                        if (showNow) {
                            showInterstitial(true)
                        }
                    }

                    override fun onAdClicked(obj: AdObject) {
                    }

                    override fun onAdShown(obj: AdObject) {
                    }

                    override fun onAdClosed(obj: AdObject) {
                    }

                    override fun onAdFailed(err: String) {
                    }
                })
            }
        }
    }

    // Resets the usage counter when the stored date is not today
    private fun resetDailyCount() {
        val nowTime = SimpleDateFormat("yyyy-MM-dd").format(Date()).toString()
        lastDate = PrefsStore.getInstance().getString(dateKey, "0000-00-00").toString()
        if (lastDate != nowTime) {
            flashClickCount = 0
            PrefsStore.getInstance().putInt(flashLimitKey, flashClickCount)
        } else {
            flashClickCount = PrefsStore.getInstance().getInt(flashLimitKey, 0)
        }
        // Stores today's date on every call, so only the first call of a new day resets the
        // counter.
        PrefsStore.getInstance().putString(dateKey, nowTime)
    }

    private fun clearState() {}

    companion object {
        /**
         * Both permissions must be granted before the presenter is used directly, and the result
         * check looks up only these two.
         */
        private val requiredPermissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        private val basePermissions = RaltaRaManager.permissions
        /**
         * The requested list puts RaltaRaManager's permissions first, followed by the two required
         * ones.
         */
        private val allPermissions = (basePermissions.toList() + requiredPermissions.toList()).toTypedArray()

        /**
         * The flag is stored under the key that initData reads. False there turns off the entrance
         * interstitial preload and the one-time star wobble.
         */
        fun newInstance(showAd: Boolean): FlashlightMainFragment {
            val bundle = Bundle()
            bundle.putBoolean("entrance:main", showAd)
            val fragment = FlashlightMainFragment()
            fragment.setArguments(bundle)
            return fragment
        }
    }
}
