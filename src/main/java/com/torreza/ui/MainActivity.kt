/*
 * Runs the app's main screen: a non-swipeable pager that holds one flashlight fragment, chosen by
 * the launch "entrance" extra. Lifecycle hooks post flag and stop events on EventBus, set up and
 * release the shared BillingManager, and may start billing in onStart depending on AppPrefs
 * feature flags. A permission dialog is created in onCreate and checked again 500 ms after each
 * resume. Back presses go to the home fragment first; otherwise a second press within 2500 ms is
 * needed to leave.
 */
package com.torreza.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.android.absbase.utils.ToastUtils
import com.raltara.device.PermissionUtils
import com.torreza.AppApplication
import com.torreza.AppPrefs
import com.torreza.R
import com.torreza.billing.BillingManager
import com.torreza.event.EventFactory
import com.torreza.utils.PermissionDialogUtils
import com.torreza.utils.SoundPlayer
import org.greenrobot.eventbus.EventBus

class MainActivity : BaseActivity() {

    // 承载Fragment的集合
    private var fragments: MutableList<Fragment>? = null

    // 首页Fragment
    private var homeFragment: FlashlightMainFragment? = null

    private var dialog: AlertDialog? = null
    private var entrance: Int = 0

    private var lastBackPressed: Long = 0

    private var viewPager: CustomViewPager? = null

    /**
     * One shared billing instance; init in onCreate pairs with release in onDestroy.
     */
    private val billingManager = BillingManager.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        SoundPlayer.loadSound()
        super.onCreate(savedInstanceState)
        billingManager.init(this, false)

        // The dialog is made when overlay permission is present or the flashlight listener is off;
        // onResume dismisses it only in the opposite state.
        if (PermissionUtils.hasOverlayPermission(this) || !PermissionUtils.isFlashlightListenerEnabled()) {
            dialog = PermissionDialogUtils.createPermissionDialog(this)
        }
    }

    override fun setupWindow(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_main)
    }

    override fun initViews(savedInstanceState: Bundle?) {
        val intent = intent ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        // A missing extra gives -1, so only an entrance of exactly 1 passes false to newInstance;
        // start() defaults to 0, which passes true.
        entrance = intent.getIntExtra("entrance", -1)
        fragments = ArrayList()
        homeFragment = FlashlightMainFragment.newInstance(entrance != 1)
        fragments?.add(homeFragment!!)
        viewPager = findViewById<View>(R.id.main_pager) as? CustomViewPager
        viewPager?.let {
            it.adapter = CustomViewPager.FragmentListAdapter(
                supportFragmentManager,
                fragments
            )
        }
        // 设置不可以滑动
        viewPager?.supportScroll = false
        // The list holds just the home fragment, so index 0 is the only page.
        viewPager?.currentItem = 0
    }

    override fun initData(savedInstanceState: Bundle?) {

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls return this one, not the launch
        // intent.
        setIntent(intent)
    }

    override fun onStart() {
        // The true flag event is posted before super.onStart, and onStop posts false before
        // super.onStop.
        EventBus.getDefault().post(EventFactory.newFlagEvent(true))
        super.onStart()
        maybeShowBilling()
    }

    override fun onStop() {
        EventBus.getDefault().post(EventFactory.newFlagEvent(false))
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        AppApplication.ActivityTracker.onResumed(this)

        // After 500 ms the dialog's state is refreshed if it is still showing; a dialog that is
        // null or already closed is skipped.
        postDelayed(Runnable {
            dialog?.let { permissionDialog ->
                if (!permissionDialog.isShowing) return@Runnable

                PermissionDialogUtils.refreshDialogState(permissionDialog, this)

                if (!PermissionUtils.hasOverlayPermission(this) &&
                    PermissionUtils.isFlashlightListenerEnabled()) {
                    permissionDialog.dismiss()
                }
            }
        }, 500)
    }

    override fun onPause() {
        super.onPause()
        AppApplication.ActivityTracker.onPaused(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().post(EventFactory.newStopEvent())
        EventBus.getDefault().unregister(this)
        super.onDestroy()
        billingManager.release()
        dialog?.dismiss()
    }

    override fun onBackPressed() {
        // The home fragment gets first chance; if it reports the press handled, nothing else
        // happens.
        if (homeFragment?.isBackHandled() == true) return

        // Example: lastBackPressed 0 and a press at 10000 ms give 10000 > 2500, so a toast shows
        // and 10000 is stored; a press at 11500 gives 1500, which falls through to a real back.
        if (System.currentTimeMillis() - lastBackPressed > 2500) {
            val exitMsg = this.resources.getString(R.string.double_click_exit_app)
            ToastUtils.show(this, exitMsg)
            lastBackPressed = System.currentTimeMillis()
        } else {
            try {
                super.onBackPressed()
            } catch (e: IllegalStateException) {
                // An IllegalStateException from the normal back path falls back to finishing the
                // activity.
                finish()
            }
        }
    }

    private fun maybeShowBilling() {
        // Billing starts only when billingMode is 1 and billingLevel is zero or more.
        if (AppPrefs.FeatureGate.billingMode() == 1 && AppPrefs.FeatureGate.billingLevel() >= 0) {
            billingManager.startBilling()
        }
    }

    companion object Launcher {
        fun start(context: Context, entrance: Int = 0) {
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra("entrance", entrance)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        /**
         * Starts MainActivity with no entrance extra, which initViews reads as -1.
         */
        fun startWithMode(context: Context, mainBtnEntrance: String) {
            val intent = Intent(context, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
