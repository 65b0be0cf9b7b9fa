/*
 * Shows a full-screen incoming-call screen styled by a downloaded plugin package, with two modes
 * chosen by whether callerName is set. With callerName, it previews the item looked up by
 * callerName and offers a bottom button to download, buy or apply it. Without it, it uses the item
 * stored under "current_package_key", and the answer and hang-up buttons act on the live call.
 * Construction runs initViews, which inflates the layout, picks the item, wires listeners and
 * starts the bounce loop. Once the item is downloaded, the plugin's icons, head image and video
 * are applied, either when the video surface is ready or when a download completes. Callers must
 * call release to stop the players and animators and unregister the close receiver.
 */
package com.torreza.ui.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.ContactsContract
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.android.absbase.utils.DensityUtils
import com.android.absbase.utils.ResUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.raltara.device.ConfigPrefs
import com.raltara.device.CallAnswerer
import com.raltara.device.CallEnder
import com.raltara.device.ContactLookup
import com.raltara.device.PermissionUtils
import com.raltara.download.DownloadListener
import com.raltara.download.DownloadTaskInfo
import com.raltara.download2.AppBean
import com.raltara.download2.DownloadManager
import com.raltara.plugin.IRaltaraPlugin
import com.raltara.plugin.PluginLoader
import com.raltara.ui.videoanimview.PluginVideoView
import com.raltara.ui.videoanimview.VideoView
import com.torreza.R
import com.torreza.billing.BillingActivity
import com.torreza.billing.BillingManager
import com.torreza.utils.PermissionDialogUtils

class CallInView : FrameLayout, View.OnClickListener, VideoView.VideoViewCallback {

    /**
     * Callbacks the host receives from the answer, hang-up and back buttons and from the close
     * broadcast; the answer and hang-up callbacks fire only when callerName is null.
     */
    interface CallActionListener {
        fun onCallOn()
        fun onCallOff()
        fun onClose()
    }

    companion object

    private var mainLayout: RelativeLayout? = null
    private var topLayout: RelativeLayout? = null
    private var callLayout: RelativeLayout? = null
    private var bottomLayout: RelativeLayout? = null
    private var progressLayout: LinearLayout? = null
    private var backView: ImageView? = null
    private var headView: ImageView? = null
    private var nameText: TextView? = null
    private var phoneText: TextView? = null
    private var getLabel: TextView? = null
    private var usedText: TextView? = null
    private var progressText: TextView? = null
    private var progressBar: ProgressBar? = null
    private var callOnView: ImageView? = null
    private var callOffView: ImageView? = null
    private var previewView: ImageView? = null
    private var crownView: ImageView? = null
    private var videoView: PluginVideoView? = null
    private var closeReceiver: CloseActivityReceiver? = null
    /**
     * Name found in the contacts for phoneNumber. loadPreview sets it only when callerName is null
     * and isPhoneDataMissing is true.
     */
    private var contactName: String? = null

    /**
     * Item whose plugin styles the screen. It is null if nothing matches the key, and every
     * DownloadManager check then receives null.
     */
    private var currentItem: AppBean? = null

    /**
     * Permission dialog kept so that dismissDialog and onDetachedFromWindow can close it later.
     */
    private var dialog: androidx.appcompat.app.AlertDialog? = null

    /**
     * Whether the top and bottom panels are on screen. It flips only when a collapse or expand
     * animation ends, so a tap during the animation repeats the same direction.
     */
    private var expanded = true
    /**
     * The two bounce sets restart each other from their end listeners, which keeps the answer icon
     * moving.
     */
    private val bounceForwardSet = AnimatorSet()
    private val bounceBackwardSet = AnimatorSet()
    /**
     * Shared by collapse and expand so that release can cancel a running panel animation.
     */
    private val collapseSet = AnimatorSet()
    private val expandSet = AnimatorSet()

    private var callListener: CallActionListener? = null
    private var callerName: String? = null
    private var phoneNumber: String? = null

    private val windowManager: WindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    // ==================== Constructors ====================

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        initViews()
    }

    /**
     * Constructor that selects the mode. callerName and phoneNumber are assigned before initViews
     * because initViews and loadPreview read them. The two XML constructors leave callerName null.
     */
    constructor(context: Context, callerName: String?, phoneNumber: String?): super(context) {
        this.callerName = callerName
        this.phoneNumber = phoneNumber
        initViews()
    }

    // ==================== Lifecycle ====================

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Closes the permission dialog so it does not stay on screen after this view leaves its
        // window.
        dialog?.dismiss()
    }

    // ==================== VideoViewCallback ====================

    override fun onSurfaceReady(holder: SurfaceHolder) {
        // Loads the plugin once a surface exists to play its video on. In this path the task key
        // is passed where onCompleted passes a directory and file name.
        if (DownloadManager.isDownloaded(currentItem)) {
            val task = currentItem ?: return
            val taskKey = DownloadManager.getTaskKey(task)
            loadPlugin(taskKey)
        }
    }

    override fun onVideoInfo() {
        // Keeps the static preview image up until the player reports video info, so the screen
        // never shows an empty surface.
        if (DownloadManager.isDownloaded(currentItem) && previewView?.visibility == View.VISIBLE) {
            previewView?.visibility = View.GONE
        }
    }

    // ==================== OnClickListener ====================

    override fun onClick(v: View?) {
        if (v == mainLayout) {
            if (callerName != null) {
                // Collapsing and expanding only happen in callerName mode. Without callerName, the
                // top and bottom panels are already gone.
                if (expanded) collapse() else expand()
            }
        } else if (v == bottomLayout) {
            // Item not downloaded yet: the button slides away, and its end listener turns
            // isEnabled off so the progress bar shows. The download starts after 500 ms, when that
            // slide has finished.
            if (!DownloadManager.isDownloaded(currentItem)) {
                hideBottomLayout()
                postDelayed({ startDownload() }, 500)
            } else if (BillingManager.isPremium()) {
                // The item is applied only when hasOverlayPermission is false and
                // isFlashlightListenerEnabled is true. In that case the item's id is stored under
                // "current_package_key", and updateViews then shows the "used" label and keeps the
                // button disabled.
                if (!PermissionUtils.hasOverlayPermission(context) && PermissionUtils.isFlashlightListenerEnabled()) {
                    bottomLayout?.isEnabled = false
                    ConfigPrefs.put(context, "current_package_key", currentItem?.id)
                    updateViews()
                } else {
                    // Show permission dialog
                    dialog = PermissionDialogUtils.createPermissionDialog(context)
                }
            } else {
                // Users who are not premium are sent to the billing screen, tagged with
                // "callScreen".
                BillingActivity.BillingLauncher.start(context, "callScreen")
            }
        } else if (v == callOnView) {
            if (callerName == null) {
                CallAnswerer.answerIncomingCall()
                callListener?.onCallOn()
            }
        } else if (v == callOffView) {
            if (callerName == null) {
                CallEnder.endCall(context)
                callListener?.onCallOff()
            }
        } else if (v == backView) {
            callListener?.onClose()
        }
    }

    // ==================== Init ====================

    fun initViews() {
        // Inflating must come first, because every findViewById below, including the one in
        // loadPreview, searches the inflated children.
        LayoutInflater.from(context).inflate(R.layout.activity_callscreen, this)
        // loadPreview runs before the text views are filled, because it sets currentItem and
        // contactName, which the name text reads.
        loadPreview()
        // init close receiver
        closeReceiver = CloseActivityReceiver()
        // On API 33 and later, a receiver registered at runtime must declare whether it is
        // exported. This one is not exported, so only broadcasts from this app reach it. release
        // undoes the registration.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) context.registerReceiver(closeReceiver, IntentFilter("flashlight.n.action.close.CallScreenActivity"), Context.RECEIVER_NOT_EXPORTED) else context.registerReceiver(closeReceiver, IntentFilter("flashlight.n.action.close.CallScreenActivity"))
        // init video view and set callback
        videoView = findViewById<PluginVideoView>(R.id.videoView).apply { setCallback(this@CallInView) }
        // init layouts and view
        mainLayout = findViewById<RelativeLayout>(R.id.rl_main).apply {
            setOnClickListener(this@CallInView)
        }
        topLayout = findViewById<RelativeLayout>(R.id.rl_top).apply {
            // The top bar and the bottom button exist only in callerName mode.
            visibility = if (callerName != null) View.VISIBLE else View.GONE
        }
        callLayout = findViewById<RelativeLayout>(R.id.rl_call).apply {
            val callParam = layoutParams
            if (callParam is ViewGroup.MarginLayoutParams && callerName != null) {
                // In callerName mode, the call buttons are raised 42 dp to make room for the
                // bottom button. collapse then moves them down by the same 42 dp.
                callParam.bottomMargin += DensityUtils.dp2px(42f)
                layoutParams = callParam
            }
        }
        crownView = findViewById<ImageView>(R.id.iv_crown)
        bottomLayout = findViewById<RelativeLayout>(R.id.fl_bottom).apply {
            visibility = if (callerName != null) View.VISIBLE else View.GONE
            isEnabled = true
            setOnClickListener(this@CallInView)
        }
        progressLayout = findViewById(R.id.ll_progress)
        backView = findViewById(R.id.iv_back)
        headView = findViewById<ImageView>(R.id.iv_head).apply {
            val headParam = layoutParams
            if (headParam is ViewGroup.MarginLayoutParams && callerName == null) {
                // Without callerName, the head image gets an extra 4 dp bottom margin.
                headParam.bottomMargin += DensityUtils.dp2px(4f)
                layoutParams = headParam
            }
        }
        callOnView = findViewById(R.id.iv_call_on)
        callOffView = findViewById(R.id.iv_call_off)
        previewView = findViewById(R.id.ivPreview)
        nameText = findViewById<TextView>(R.id.tv_name).apply {
            // Without callerName, the contact's name is shown, or "UnKnown" when no contact was
            // found. In callerName mode, the item's name is shown.
            text = if (callerName == null) contactName ?: "UnKnown" else currentItem?.name
        }
        phoneText = findViewById<TextView>(R.id.tv_phone).apply {
            text = phoneNumber ?: "123-456-789"
        }
        getLabel = findViewById(R.id.tv_get)
        usedText = findViewById(R.id.tv_used)
        progressText = findViewById(R.id.tv_progress)
        progressBar = findViewById(R.id.pb_progress)
        // set listener
        callOnView?.setOnClickListener(this)
        callOffView?.setOnClickListener(this)
        backView?.setOnClickListener(this)
        // start animation
        updateViews()
        startBounce()
        // press the bottom button automatically while the item's download is running
        if (callerName != null && currentItem != null) {
            // Reopening the screen during a download reruns the bottom-button click, which hides
            // the button and calls DownloadManager.download again with a listener that drives this
            // view's progress bar.
            if (DownloadManager.isRunning(currentItem!!)) onClick(bottomLayout)
        }
    }


    // ==================== Preview ====================

    private fun loadPreview() {
        if (callerName != null) {
            // In callerName mode, callerName is the lookup key for the item. The preview image
            // goes into ivPreview directly, because previewView is not bound yet.
            currentItem = DownloadManager.getBean(callerName!!)
            Glide.with(this).load(currentItem?.mediumImg).into(findViewById<ImageView>(R.id.ivPreview))
        } else {
            val key = ConfigPrefs.get(context, "current_package_key", "")
            // Without callerName, the item comes from the key the bottom button stored. With no
            // stored item, nothing else is loaded and the contact name stays null.
            currentItem = DownloadManager.getBean(key)
            if (currentItem == null) return
            Glide.with(this).load(currentItem?.mediumImg).into(findViewById<ImageView>(R.id.ivPreview))
            if (PermissionUtils.isPhoneDataMissing(context)) {
                // Contacts are searched only when a non-empty number exists and isPhoneDataMissing
                // is true.
                if (phoneNumber != null && phoneNumber!!.isNotEmpty()) {
                    val contact = ContactLookup.lookupContact(context, phoneNumber)
                    contactName = contact?.userName
                }
            }
        }
    }

    // ==================== Public API ====================

    fun setOnCallClickListener(onCallClickListener: CallActionListener) {
        callListener = onCallClickListener
    }

    /**
     * Stops everything started in initViews and in applyPlugin. It is meant to run once: the
     * receiver was registered once, and unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered.
     */
    fun release() {
        videoView?.releasePlayers()
        if (bounceForwardSet.isRunning) bounceForwardSet.cancel()
        if (bounceBackwardSet.isRunning) bounceBackwardSet.cancel()
        if (collapseSet.isRunning) collapseSet.cancel()
        if (expandSet.isRunning) expandSet.cancel()
        context.unregisterReceiver(closeReceiver)
    }

    /**
     * Recomputes the bottom area from three inputs: bottomLayout.isEnabled, whether the item is
     * downloaded, and whether its id equals the stored key. For example, a downloaded but unused
     * item with the button enabled shows the "use" label, and the crown too if the user is not
     * premium.
     */
    private fun updateViews() {
        // progress Layout
        progressLayout?.let {
            // The progress row shows only while the button is disabled and the item is not yet
            // downloaded, which is the state during a download.
            it.visibility = if (bottomLayout != null && !bottomLayout!!.isEnabled && !DownloadManager.isDownloaded(currentItem)) View.VISIBLE else View.GONE
        }
        // button text
        getLabel?.let {
            // The get/use label is INVISIBLE rather than GONE, so the button keeps its size while
            // the label is hidden.
            it.visibility = if (bottomLayout != null && bottomLayout!!.isEnabled && currentItem?.id != ConfigPrefs.get(it.context, "current_package_key", "")) View.VISIBLE else View.INVISIBLE
            it.text = ResUtils.getString(if (DownloadManager.isDownloaded(currentItem)) R.string.preview_use else R.string.preview_get)
            // premium flag
            if (DownloadManager.isDownloaded(currentItem) && !BillingManager.isPremium()) {
                crownView?.visibility = View.VISIBLE
            } else {
                crownView?.visibility = View.GONE
            }
        }
        // previewing label
        usedText?.let {
            if (DownloadManager.isDownloaded(currentItem) && currentItem?.id == ConfigPrefs.get(it.context, "current_package_key", "")) {
                // Disabling the button here stops the item already in use from being applied
                // again.
                bottomLayout?.isEnabled = false
                it.visibility = View.VISIBLE
            } else it.visibility = View.GONE
        }
    }

    /**
     * Meant to run after the user comes back from permission settings. It refreshes the dialog and
     * closes it once the same permission condition as the apply branch in onClick holds.
     */
    fun dismissDialog() {
        dialog?.apply {
            if (isShowing) {
                PermissionDialogUtils.refreshDialogState(this, this@CallInView.context)
                if (!PermissionUtils.hasOverlayPermission(this@CallInView.context) && PermissionUtils.isFlashlightListenerEnabled()) dismiss()
            }
        }
    }

    // ==================== Plugin ====================

    private fun startDownload() {
        val task: AppBean = currentItem ?: return
        val onDownloadListener = object : DownloadListener {
            override fun onProgress(totalLength: Long) {}
            override fun onStart() {}
            override fun onBlockProgress(loadedBytes: Long, totalBytes: Long) {
                // For example, 512 of 2048 bytes gives 25 for both the bar and the text. With
                // totalBytes of zero, the float division gives infinity or NaN, which toInt turns
                // into Int.MAX_VALUE or 0.
                progressBar?.progress = (loadedBytes.toFloat() / totalBytes * 100).toInt()
                progressText?.text = "${(loadedBytes.toFloat() / totalBytes * 100).toInt()}%"
            }
            override fun onCanceled(info: DownloadTaskInfo?) {}

            override fun onCompleted(task: DownloadTaskInfo?) {
                // The slide-out end listener flips isEnabled back to true, which swaps the
                // progress row for the "use" label. The extra updateViews after 500 ms runs when
                // that slide ends.
                hideBottomLayout()
                postDelayed({ updateViews() }, 500)
                // Builds the plugin location from the finished task's directory and file name. If
                // task is null, the path contains the text "null".
                val apkPath = "${task?.path}/${task?.fileName}"
                loadPlugin(apkPath)
            }

            override fun onError(e: Exception?) {
                // On error the button slides back enabled, so the user can tap it to try again.
                hideBottomLayout()
                postDelayed({ updateViews() }, 500)
            }
        }
        DownloadManager.download(task, onDownloadListener)
    }

    private fun loadPlugin(apkPath: String?) {
        if (apkPath == null) return
        // Nothing is applied when PluginLoader.load returns null.
        PluginLoader.load(context, apkPath)?.let { applyPlugin(it) }
    }

    private fun applyPlugin(pluginInfo: PluginLoader.LoadedPlugin?) {
        // Creates the plugin entry class by name. Its ids resolve against the plugin's own
        // Resources, not against this app's resources.
        var plugin = pluginInfo?.newInstance("com.raltara.plugin.RaltaraPlugin") as IRaltaraPlugin
        var resource: Resources? = pluginInfo?.getResources()
        val requestOptions = RequestOptions.circleCropTransform()
        // head
        if (callerName != null) Glide.with(context).load(resource?.getDrawable(plugin.headResId)).apply(requestOptions).into(headView!!)
        else Glide.with(context).load(img).apply(requestOptions).into(headView!!)
        // call icon
        callOnView?.setImageDrawable(resource?.getDrawable(plugin.callOnResId))
        // The icon drawables replace the default answer and hang-up images, while the bounce
        // animation keeps running on callOnView.
        callOffView?.setImageDrawable(resource?.getDrawable(plugin.callOffResId))
        // play
        videoView?.setResources(resource)
        // setResources must come before setRawSource, because the raw id exists only in the
        // plugin's resources.
        videoView?.setRawSource(plugin.videoRawId)
        videoView?.startPlayback()
    }

    // ==================== Contact photo ====================

    private val img: Bitmap
        get() {
            // Looks up the phone number through the contacts phone filter, takes contact_id from
            // the first match and opens that contact's photo stream. The head image falls back to
            // icon_head when there is no match or no photo.
            val uri: Uri = Uri.parse("content://com.android.contacts/data/phones/filter/$phoneNumber")
            val contentResolver: ContentResolver = context.contentResolver
            val cursor: Cursor = contentResolver.query(uri, null, null, null, null)
            var photo: Bitmap? = null
            cursor.apply {
                if (count > 0) {
                    moveToFirst()
                    val contactId: Long = getLong(getColumnIndex("contact_id"))
                    val photoUri: Uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)
                    val photoIS = ContactsContract.Contacts.openContactPhotoInputStream(context.contentResolver, photoUri)
                    photo = BitmapFactory.decodeStream(photoIS)
                    photoIS?.close()
                }
                close()
            }
            // fall back to the default head when the contact has no photo
            return photo ?: BitmapFactory.decodeResource(resources, R.drawable.icon_head)
        }

    // ==================== Animations ====================

    private fun hideBottomLayout() {
        // Slides the bottom button below the screen by 42 dp plus its height plus 20 px. If
        // dp2px(42f) gives 84 and the height is 120, it moves 224 px. At the end, isEnabled is
        // toggled, updateViews runs, and showBottomLayout brings the button back.
        val animator: ObjectAnimator = ObjectAnimator.ofFloat(bottomLayout, "translationY", 0f, DensityUtils.dp2px(42f) + (bottomLayout?.height ?: 0) + 20f)
        animator.duration = 500
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                // This toggle is the only place a download turns the button off and back on: it is
                // disabled after the first slide and enabled again after the slide that runs on
                // completion or error.
                bottomLayout?.isEnabled = bottomLayout != null && !bottomLayout!!.isEnabled
                updateViews()
                showBottomLayout()
            }
        })
        animator.start()
    }

    private fun showBottomLayout() {
        // Reverses the offset from hideBottomLayout over the same 500 ms.
        val animator: ObjectAnimator = ObjectAnimator.ofFloat(bottomLayout, "translationY", DensityUtils.dp2px(42f) + (bottomLayout?.height ?: 0) + 20f, 0f)
        animator.duration = 500
        if (bottomLayout != null) bottomLayout?.visibility = View.VISIBLE
        animator.start()
    }

    private fun collapse() {
        // The top bar slides up by its own height, the bottom button slides down by the hide
        // offset, and the call buttons drop 42 dp, all over 500 ms.
        val topTm: ObjectAnimator = ObjectAnimator.ofFloat(topLayout, "translationY", 0f, -(topLayout?.height ?: 0).toFloat())
        topTm.duration = 500
        val bottomTm: ObjectAnimator = ObjectAnimator.ofFloat(bottomLayout, "translationY", 0f, DensityUtils.dp2px(42f) + (bottomLayout?.height ?: 0) + 20f)
        bottomTm.duration = 500
        val headTm: ObjectAnimator = ObjectAnimator.ofFloat(callLayout, "translationY", 0f, DensityUtils.dp2px(42f).toFloat())
        headTm.duration = 500
        collapseSet.playTogether(topTm, bottomTm, headTm)
        collapseSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(a: Animator) {
                super.onAnimationEnd(a)
                expanded = false
            }
        })
        collapseSet.start()
    }

    private fun expand() {
        // Exact reverse of collapse, returning all three layouts to a translation of zero.
        val topTm: ObjectAnimator = ObjectAnimator.ofFloat(topLayout, "translationY", -(topLayout?.height ?: 0).toFloat(), 0f)
        topTm.duration = 500
        val bottomTm: ObjectAnimator = ObjectAnimator.ofFloat(bottomLayout, "translationY", DensityUtils.dp2px(42f) + (bottomLayout?.height ?: 0) + 20f, 0f)
        bottomTm.duration = 500
        val headTm: ObjectAnimator = ObjectAnimator.ofFloat(callLayout, "translationY", DensityUtils.dp2px(42f).toFloat(), 0f)
        headTm.duration = 500
        expandSet.playTogether(topTm, bottomTm, headTm)
        expandSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(a: Animator) {
                super.onAnimationEnd(a)
                expanded = true
            }
        })
        expandSet.start()
    }

    private fun startBounce() {
        bounceForwardSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                bounceBackwardSet.start()
            }
        })
        // The answer icon rises a third of 60 dp while tilting -30 degrees over 200 ms; at a
        // density of 3, that is 60 px. The backward set then undoes both, giving a 400 ms bounce
        // cycle.
        val transactionY1 = ObjectAnimator.ofFloat(callOnView, "translationY", 0f, -DensityUtils.dp2px(60f) / 3f)
        transactionY1.duration = 200
        val rotation1 = ObjectAnimator.ofFloat(callOnView, "rotation", 0f, -30f)
        rotation1.duration = 200
        bounceForwardSet.playTogether(transactionY1, rotation1)
        bounceBackwardSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                bounceForwardSet.start()
            }
        })
        val transactionY = ObjectAnimator.ofFloat(callOnView, "translationY", -DensityUtils.dp2px(60f) / 3f, 0f)
        transactionY.duration = 200
        val rotation = ObjectAnimator.ofFloat(callOnView, "rotation", -30f, 0f)
        rotation.duration = 200
        bounceBackwardSet.playTogether(transactionY, rotation)
        bounceForwardSet.start()
    }

    // ==================== Inner Classes ====================

    inner class CloseActivityReceiver : BroadcastReceiver() {
        /**
         * Any broadcast with the close action is passed on to the host as onClose, the same as
         * pressing the back button.
         */
        override fun onReceive(context: Context, intent: Intent) {
            callListener?.onClose()
        }
    }
}
