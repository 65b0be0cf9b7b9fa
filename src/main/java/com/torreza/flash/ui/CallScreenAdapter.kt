/*
 * Binds AppBean items to call-screen grid rows, each showing a rounded cover, a name, a score and
 * a download icon. On every bind, DownloadManager's version check decides whether a row tap opens
 * CallScreenActivity or the update dialog, and whether the icon starts a download or shows that
 * dialog. A DownloadClickListener keeps the row's ring and icon views and pushes download progress
 * into them. The one update dialog is built on first use and reused after that.
 */
package com.torreza.flash.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.android.absbase.AppContextHolder
import com.android.absbase.helper.log.Logger
import com.android.absbase.ui.widget.RippleButton
import com.android.absbase.utils.DisplayUtils
import com.android.absbase.utils.MarketUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.raltara.adapter.BeanAdapter
import com.raltara.adapter.BeanViewHolder
import com.raltara.device.ConfigPrefs
import com.raltara.download.DownloadListener
import com.raltara.download.DownloadTaskInfo
import com.raltara.download2.AppBean
import com.raltara.download2.DownloadManager
import com.raltara.widget.RingProgressView
import com.torreza.R

/**
 * appContext also serves as the context for AlertDialog.Builder, which needs an Activity theme;
 * the list screen passes itself.
 */
class CallScreenAdapter(private val appContext: Context) : BeanAdapter<AppBean>() {
    private var dialog: AlertDialog? = null

    fun getContext(): Context {
        return appContext
    }

    /**
     * Ids are just positions, so a bean that moves to another index gets a different id.
     */
    override fun getItemId(index: Int): Long {
        return index.toLong()
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        itemType: Int
    ): RecyclerView.ViewHolder {
        return createItemHolder(parent, itemType)
    }

    protected fun createItemHolder(
        parent: ViewGroup,
        itemType: Int
    ): BeanViewHolder {
        // itemType is ignored, so every row uses the item_callscreen layout.
        return BeanViewHolder.create(
            appContext, parent,
            R.layout.item_callscreen
        )
    }

    override fun bindItem(
        viewHolder: RecyclerView.ViewHolder?,
        index: Int
    ) {
        val appBean = mItems[index]
        val holder: BeanViewHolder = viewHolder as BeanViewHolder
        // Scales the cover center-inside, then rounds the corners by 10dp converted to pixels,
        // which is 30px at density 3.0.
        val requestOptions = RequestOptions.centerInsideTransform()
            .transform(RoundedCorners(DisplayUtils.dip2px(appContext, 10F)))
        // The caller photo drawable shows while the cover loads and again if the load fails.
        Glide.with(appContext).load(appBean?.mediumImg)
            .apply(requestOptions)
            .placeholder(R.drawable.icon_caller_photo)
            .error(R.drawable.icon_caller_photo)
            .listener(CoverLoadListener())
            .into(holder.getView<ImageView>(R.id.ivCallScreenCover))
        val nameTextView: TextView = holder.getView(R.id.item_name)
        nameTextView.text = appBean.name
        val mScoreTextView: TextView = holder.getView(R.id.tv_score)
        mScoreTextView.text = appBean.score
        val mRingProgressView: RingProgressView = holder.getView(R.id.ring_view)
        val ivDownload: ImageView = holder.getView(R.id.iv_download)

        // Picks one of three icons. "Selected" is used when the bean id matches the
        // "current_package_key" pref, which reads as the string "null" when unset. "On" is used
        // for other downloaded beans, and "off" when the bean is not downloaded.
        val isDownload = DownloadManager.isDownloaded(appBean)
        // Holds this row's views so the download callbacks can update them directly.
        val downloadListener = DownloadClickListener(appBean, mRingProgressView, ivDownload)
        val dialogListener = View.OnClickListener {
            showDialog(getContext())
        }
        val callScreenListener = View.OnClickListener {
            CallScreenActivity.Navigator.launch(getContext(), appBean.id)
        }
        // If the bean fails the version check against the app's SDK version, a row tap opens the
        // update dialog instead of the call screen.
        if (DownloadManager.isVersionSupported(appBean, AppContextHolder.getSdkVersion())) {
            holder.getView<LinearLayout>(R.id.llItemCallScreen)
                .setOnClickListener(callScreenListener)
        } else {
            holder.getView<LinearLayout>(R.id.llItemCallScreen)
                .setOnClickListener(dialogListener)
        }
        // A recycled row drops the download tap of the item it showed before.
        ivDownload.setOnClickListener(null)
        ivDownload.isClickable = false
        // On downloaded rows the icon stays unclickable; only its background changes.
        if (isDownload) {
            if (ConfigPrefs.get(
                    appContext,
                    "current_package_key",
                    "null"
                ) == appBean.id
            ) {
                ivDownload.setBackgroundResource(R.drawable.caller_icon_download_select)
            } else {
                ivDownload.setBackgroundResource(R.drawable.caller_icon_download_on)
            }
        } else {
            ivDownload.setBackgroundResource(R.drawable.caller_icon_download_off)
            // When isRunning returns true, the download restarts straight away during binding,
            // with no click and a null view.
            if (DownloadManager.isRunning(appBean)) {
                downloadListener.onClick(null)
            } else {
                // The same version check as the row tap decides whether the icon starts a download
                // or shows the update dialog.
                if (DownloadManager.isVersionSupported(appBean, AppContextHolder.getSdkVersion())) {
                    holder.getView<ImageView>(R.id.iv_download)
                        .setOnClickListener(downloadListener)
                } else {
                    holder.getView<ImageView>(R.id.iv_download)
                        .setOnClickListener(dialogListener)
                }
            }
        }
    }

    private fun showDialog(context: Context) {
        // The dialog is created once and cached. Later calls only show it again, so its texts and
        // listeners are set a single time.
        if (dialog == null) {
            dialog = AlertDialog.Builder(context).create()
            // show() runs before the window's content is replaced, because the dialog window is
            // set up during the first show.
            dialog?.show()
            val window: Window? = dialog?.window
            window?.setContentView(R.layout.layout_alert_dialog)
            val mRaltaRaTitle: TextView? = window?.findViewById(R.id.call_flash_title)
            val mRaltaRaDetail: TextView? = window?.findViewById(R.id.call_flash_detail)
            val mBtnCancel: RippleButton? = window?.findViewById(R.id.btn_cancel)
            val mBtnOk: RippleButton? = window?.findViewById(R.id.btn_ok)

            mRaltaRaTitle?.setText(
                context.resources.getString(R.string.raltara_dialog_title)
            )
            mRaltaRaDetail?.setText(
                context.resources.getString(R.string.raltara_dialog_message)
            )
            mBtnCancel?.setText(
                context.resources.getString(R.string.raltara_dialog_cancel)
            )
            mBtnCancel?.setOnClickListener(View.OnClickListener { dialog?.dismiss() })
            mBtnOk?.setText(context.resources.getString(R.string.raltara_dialog_update))
            // OK opens the market page for this app's own package, then closes the dialog.
            mBtnOk?.setOnClickListener(View.OnClickListener {
                MarketUtils.openMarket(
                    AppContextHolder.getPackageName()
                )
                dialog?.dismiss()
            })
            // The dialog closes on the back button and on a touch outside it.
            dialog?.setCancelable(true)
            dialog?.setCanceledOnTouchOutside(true)
            return
        }
        dialog?.show()
    }

    class CoverLoadListener : RequestListener<Drawable> {
        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>,
            isFirstResource: Boolean
        ): Boolean {
            // Returning false lets Glide go on to apply the error drawable to the target.
            Logger.printException(e)
            return false
        }

        override fun onResourceReady(
            resource: Drawable,
            model: Any,
            target: Target<Drawable>?,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            // Returning false lets Glide set the loaded drawable on the view itself.
            return false
        }
    }


    class DownloadClickListener(
        private val bean: AppBean,
        private val ringView: RingProgressView,
        private val downloadImage: ImageView
    ) : View.OnClickListener {

        /**
         * convertView is never read, which lets bindItem call onClick(null) to resume a running
         * download.
         */
        override fun onClick(convertView: View?) {
            DownloadManager.download(bean, object : DownloadListener {
                override fun onStart() {}
                // Each progress callback hides the icon and shows the ring, setting its max and
                // current values from the byte counts converted with toInt.
                override fun onBlockProgress(currentLength: Long, totalLength: Long) {
                    ringView.setVisibility(View.VISIBLE)
                    downloadImage.setVisibility(View.GONE)
                    ringView.setMax(totalLength.toInt())
                    ringView.setCurrentProgress(currentLength.toInt())
                }
                override fun onProgress(totalLength: Long) {}
                // The icon switches to the downloaded state here, not in onCanceled, which does
                // nothing.
                override fun onCompleted(info: DownloadTaskInfo) {
                    ringView.setVisibility(View.GONE)
                    downloadImage.setVisibility(View.VISIBLE)
                    downloadImage.setBackgroundResource(R.drawable.caller_icon_download_on)
                }
                // On error the ring is hidden and the "off" icon returns, so the row looks not
                // downloaded again.
                override fun onError(e: Exception) {
                    ringView.setVisibility(View.GONE)
                    downloadImage.setVisibility(View.VISIBLE)
                    downloadImage.setBackgroundResource(R.drawable.caller_icon_download_off)
                }
                override fun onCanceled(info: DownloadTaskInfo) {}
            })
        }
    }
}
