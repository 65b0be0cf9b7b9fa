/*
 * Builds a looping banner pager inside a FrameLayout. After inflation it finds the pager and the
 * dot row, then fills datas from one of two fixed item lists, chosen by the
 * AppPrefs.FeatureGate.premiumBannerStyle value. It builds one page view per item, plus one dot
 * per item when there are several. The adapter reports a huge count and maps positions back onto
 * the items by modulo, reattaching and loading each page as it is instantiated. Page changes move
 * the selected dot and, once startAutoScroll has created the main-thread Handler, reschedule the
 * task that advances the pager; detaching clears pending posts.
 */
package com.torreza.view

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.android.absbase.utils.DensityUtils
import com.bumptech.glide.Glide
import com.torreza.AppPrefs
import com.torreza.task.TaskExecutor
import com.torreza.R
import com.torreza.state.TaskInfo
import com.torreza.state.TaskListener

class CarouselView : FrameLayout, ViewPager.OnPageChangeListener {

    /**
     * Null until startAutoScroll runs. onPageSelected and AutoScrollTask only post through it when
     * it is set, so page changes alone never start auto scrolling.
     */
    private var handler: Handler? = null
    /**
     * Last selected adapter position, kept unreduced; onPageSelected takes it modulo the dot count
     * to find the dot to clear.
     */
    private var currentPage = 0
    /**
     * Assigned in bindViews; reading these lateinit views before onFinishInflate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewPager: ViewPager
    private lateinit var navDotLayout: LinearLayout
    private lateinit var pagerAdapter: PagerAdapter
    /**
     * Page views in the same order as datas, so index n in both lists is the same item;
     * instantiateItem reuses these instances and creates no new ones.
     */
    private var imageViews = ArrayList<View>()
    private val intervalMillis: Long = 3500

    /**
     * Stays empty when the banner style is neither 1 nor 2.
     */
    private var datas = ArrayList<CarouselItem>()

    // 类型 4 为图片，3 为视频
    private val itemsWithVideo = arrayListOf(
        CarouselItem(type = 4, resId = R.drawable.premium_banner_01),
        CarouselItem(type = 3, path = "v/dyn.mp4"),
        CarouselItem(type = 4, resId = R.drawable.premium_banner_02),
        CarouselItem(type = 4, resId = R.drawable.premium_banner_03)
    )

    private val imageItems = arrayListOf(
        CarouselItem(type = 4, resId = R.drawable.premium_banner_01),
        CarouselItem(type = 4, resId = R.drawable.premium_banner_02),
        CarouselItem(type = 4, resId = R.drawable.premium_banner_03)
    )

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    constructor(
        context: Context, attrs: AttributeSet?, defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Children declared in XML exist only once inflation finishes, so they are looked up here
     * before the pager is filled.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        bindViews()
        setupPager()
    }

    private fun bindViews() {
        navDotLayout = findViewById(R.id.ll_nav_dot)
        viewPager = findViewById(R.id.vp_carouse)
        viewPager.addOnPageChangeListener(this)
    }

    /**
     *  有视频下载地址时下载后播放，下载失败则加载海报
     *  否则加载海报或播放内置视频
     */
    private fun loadVideo(mediaView: MediaView, item: CarouselItem) {
        // With a download URL set, the media view is shown and started only on a successful task.
        // An error falls back to loadPoster, and an unsuccessful completion leaves the placeholder
        // image showing.
        val url = ""
        if(!TextUtils.isEmpty(url)){
            TaskExecutor.execute(url, object :TaskListener{
                override fun onComplete(taskInfo: TaskInfo) {
                    if(taskInfo.isSuccess()){
                        mediaView.visibility = VISIBLE
                        mediaView.setDataSource(taskInfo.filePath())
                        mediaView.setLooping(true)
                        mediaView.start()
                    }
                }

                override fun onError(exception: Exception) {
                    loadPoster(mediaView, item)
                }
            })
            return
        }

        val uri = ""
        if(!TextUtils.isEmpty(uri)){
            loadPoster(mediaView, item)
            return
        }
        playVideo(mediaView, item)
    }

    /**
     * Plays item.path from assets, looping. This is where both poster failure paths in loadPoster
     * end up.
     */
    private fun playVideo(mediaView: MediaView, item: CarouselItem){
        mediaView.visibility = VISIBLE
        mediaView.setAssetDataSource(item.path)
        mediaView.setLooping(true)
        mediaView.start()
    }


    /**
     *  有海报下载地址时下载并显示海报，失败则播放内置视频
     *  否则直接播放内置视频
     */
    private fun loadPoster(mediaView: MediaView, item: CarouselItem) {
        val url = ""
        if(!TextUtils.isEmpty(url)){
            TaskExecutor.execute(url, object : TaskListener{
                override fun onComplete(taskInfo: TaskInfo) {
                    val bitmap = if (taskInfo.isSuccess()) {
                        BitmapFactory.decodeFile(taskInfo.filePath())
                    } else {
                        null
                    }
                    // Covers both an unsuccessful task and a file that BitmapFactory.decodeFile
                    // cannot decode, since it returns null for either.
                    if(bitmap == null){
                        playVideo(mediaView, item)
                    }else{
                       mediaView.setDefaultImage(bitmap)
                    }
                }

                override fun onError(exception: Exception) {
                    playVideo(mediaView, item)
                }

            })
            return
        }
        playVideo(mediaView, item)
    }

    /**
     * Shows the bundled banner drawable first, so the page has an image while loadVideo chooses
     * between a download, a poster and the asset video.
     */
    private fun showPlaceholder(mediaView: MediaView, item: CarouselItem){
        mediaView.setDefaultImage(R.drawable.main_premium_banner)
        loadVideo(mediaView, item)
    }


    private fun setupPager() {
        // Any other style value adds nothing, leaving the pager with no pages and no dots.
        when(AppPrefs.FeatureGate.premiumBannerStyle()){
            1->{
                datas.addAll(imageItems)
            }
            2->{
                datas.addAll(itemsWithVideo)
            }
        }

        // Taken once before the loop, so every iteration sees the full item count when deciding
        // whether to add dots.
        val count = datas.size
        val dotSize = DensityUtils.dp2px(context, 5f)
        datas.forEach { carouselItem ->
            if (carouselItem.type == 4) {
                ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    imageViews.add(this)
                }
            } else {
                // Inflated with a null parent, so layout params are set explicitly. The cast
                // throws ClassCastException if the layout's root is not a MediaView.
                LayoutInflater.from(context)
                    .inflate(R.layout.layout_media_view, null)
                    .apply {
                        (this as MediaView).run {
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            imageViews.add(this)
                        }
                    }
            }

            // A single item gets no dots, which matches the adapter reporting a real count of 1
            // instead of looping.
            if (count > 1) {
                ImageView(context).apply {
                    // Each dot is 5dp square and has a 5dp gap on its left. The first one starts
                    // selected, as the pager starts on page 0.
                    setImageResource(if (navDotLayout.childCount == 0) R.drawable.shape_carousel_dot_select_bg else R.drawable.shape_carousel_dot_normal_bg)
                    val dotParams = LinearLayout.LayoutParams(dotSize, dotSize)
                    dotParams.setMargins(dotSize, 0, 0, 0)
                    layoutParams = dotParams
                    navDotLayout.addView(this)
                }
            }
        }

        pagerAdapter = object : PagerAdapter() {

            override fun isViewFromObject(view: View, `object`: Any): Boolean {
                return view == `object`
            }

            override fun getCount(): Int {
                // With two or more items, this large count lets swipes and AutoScrollTask keep
                // moving forward as if the list wrapped; with one or zero items the real size is
                // used.
                return if (datas.size > 1) Integer.MAX_VALUE / 2 else datas.size
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                // Maps the virtual position onto datas; for example, position 9 with 4 items gives
                // index 1.
                var newPosition = position % datas.size
                if (newPosition < 0)
                    newPosition = datas.size + position
                val pageView = imageViews[newPosition]
                (pageView.parent as? ViewGroup)?.removeView(pageView)
                container.addView(pageView)

                val carouselItem = datas[newPosition]
                // Video pages rerun the placeholder and load sequence on each instantiation, and
                // image pages reload their drawable through Glide.
                when(carouselItem.type){
                    3->{
                        (pageView as? MediaView)?.run {
                            showPlaceholder(this, carouselItem)
                        }
                    }
                    4->{
                        (pageView as? ImageView)?.run {
                            Glide.with(this@CarouselView.context).load(carouselItem.resId).into(this)
                        }
                    }
                }
                return pageView
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {

            }

        }

        viewPager.adapter = pagerAdapter
        viewPager.currentItem = 0
    }

    override fun onPageSelected(position: Int) {
        // With two or more items the dot row has one child per item, so position modulo count
        // picks the dot for the item on screen. For example, moving from position 5 to 6 with 4
        // items selects dot 2 and clears dot 1.
        val count = navDotLayout.childCount
        (navDotLayout.getChildAt(position % count) as? ImageView)?.run {
            setImageResource(R.drawable.shape_carousel_dot_select_bg)
        }

        (navDotLayout.getChildAt(currentPage % count) as? ImageView)?.run {
            setImageResource(R.drawable.shape_carousel_dot_normal_bg)
        }
        currentPage = position

        handler?.let {
            // Every pending post is removed before the next advance is scheduled, so a manual
            // swipe delays the next automatic move by the full interval from that swipe.
            it.removeCallbacksAndMessages(null)
            it.postDelayed(autoScrollTask, intervalMillis)
        }
    }


    override fun onPageScrollStateChanged(state: Int) {

    }

    /**
     * The Handler is created once, on the main looper, but each call posts the task again.
     */
    fun startAutoScroll() {
        if (handler == null) {
            val looper = context.mainLooper
            handler = Handler(looper)
        }
        handler?.postDelayed(autoScrollTask, intervalMillis)
    }

    // Auto scroll ends with the view, so the task no longer holds it or its screen.
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        handler?.removeCallbacksAndMessages(null)
    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
    }

    /**
     * Initialized with the other properties during construction, so it exists before any page
     * change or startAutoScroll can post it.
     */
    private val autoScrollTask: AutoScrollTask = AutoScrollTask()

    private inner class AutoScrollTask : Runnable {

        override fun run() {
            // Moves one virtual position forward; the pager then calls onPageSelected, which
            // updates the dots and reschedules.
            viewPager.currentItem = viewPager.currentItem + 1
            // Reposts itself, so scrolling continues until onDetachedFromWindow removes the
            // handler's callbacks.
            handler?.postDelayed(this, intervalMillis)
        }
    }
}
