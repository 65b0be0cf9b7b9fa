/*
 * Shows an About screen with the app version, two links that open web pages, and a close icon.
 * setupWindow sets the content view, initViews finds the views, sends their clicks to this
 * activity's onClick and makes the status bar transparent, and initData fills in the title and
 * version text. The companion launch opens the screen from any Context.
 */
package com.torreza.setting

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.android.absbase.AppContextHolder
import com.torreza.R
import com.torreza.ui.BaseActivity
import com.torreza.utils.WebUtils

class AboutActivity : BaseActivity(), View.OnClickListener {
    private var titleView: TextView? = null
    private var versionView: TextView? = null

    override fun setupWindow(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_about)
    }

    /**
     * Views are looked up by id, so this must run after setupWindow has set the content view. An
     * id missing from the layout gives null, which the safe calls skip.
     */
    override fun initViews(savedInstanceState: Bundle?) {
        titleView = findViewById(R.id.toolbar_title)
        versionView = findViewById(R.id.about_version)
        titleView?.setOnClickListener(this)

        findViewById<TextView>(R.id.about_ad_choice)?.setOnClickListener(this)
        findViewById<TextView>(R.id.about_privacy)?.setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_close)?.setOnClickListener(this)
        // Let the layout draw behind a transparent status bar
        val window = getWindow()
        // From Lollipop on, clearing the translucent flag and adding the system-bar-backgrounds
        // flag lets statusBarColor take effect, while the layout flags let content extend under
        // the bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        titleView?.setText(getString(R.string.about))
        // For example, a version name of 1.2 shows as v1.2.
        versionView?.text = "v" + AppContextHolder.getVersionName()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.about_ad_choice -> WebUtils.openUrl(this, "https://m.facebook.com/ads/audience_network/")
            R.id.about_privacy -> WebUtils.openUrl(this, "https://privacy.example/policy")
            R.id.iv_close -> finish()
        }
    }

    companion object Launcher {

        fun launch(context: Context) {
            val intent = Intent(context, AboutActivity::class.java)
            // Starting an activity from a context that is not an Activity, such as the application
            // context, needs FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

}
