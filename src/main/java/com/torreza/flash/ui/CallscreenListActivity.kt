/*
 * Shows the call-screen beans from RaltaRaManager's config in a two-column grid backed by
 * CallScreenAdapter. onCreate builds the views and the adapter before the first load. onResume
 * refills the shared items list each time the screen comes back, so download state and the
 * selected icon are bound again. The close button finishes the screen.
 */
package com.torreza.flash.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.absbase.ui.BaseActivity
import com.raltara.RaltaRaManager
import com.raltara.adapter.GridSpacingDecoration
import com.raltara.download2.AppBean
import com.torreza.R

class CallscreenListActivity : BaseActivity(), View.OnClickListener {
    private var recyclerView: RecyclerView? = null
    private var closeButton: ImageView? = null

    private val columnCount = 10

    private var adapter: CallScreenAdapter? = null
    /**
     * The same list is cleared, refilled and handed to the adapter on every load.
     */
    private val items: MutableList<AppBean> = ArrayList()
    private var dataLoaded = false

    override fun onResume() {
        super.onResume()
        if(adapter != null) {
            // Clearing first keeps items from doubling. This also runs on the first resume after
            // onCreate, so that second load replaces the first.
            items.clear()
            loadCallBeans()
            adapter?.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_callscreen_list)
        initViews()
        loadCallBeans()
    }

    private fun initViews() {
        recyclerView = findViewById(R.id.rvCallScreenList)
        closeButton = findViewById(R.id.iv_close)
        closeButton?.setOnClickListener(this)
        // Two columns per row.
        val gridLayoutManager = GridLayoutManager(applicationContext, 2)
        recyclerView?.setLayoutManager(gridLayoutManager)
        val itemDecoration = GridSpacingDecoration()
        recyclerView?.addItemDecoration(itemDecoration)
        adapter = CallScreenAdapter(this)
        recyclerView?.setAdapter(adapter)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_close -> {
                finish()
            }
        }
    }

    private fun loadCallBeans() {
        // When dataLoaded is true the load is skipped and items stays as it is.
        if (dataLoaded) return
        val config = RaltaRaManager.getConfig()
        // A null config or null children leaves items empty, and the adapter still receives the
        // empty list.
        val list = config?.children
        if(list != null) {
            items.addAll(list)
        }
        adapter?.setData(items)
    }

    /** Starts [CallscreenListActivity]. */
    companion object Launcher {
        fun start(context: Context?) {
            // A null context is ignored and nothing starts.
            if (context != null) {
                val intent = Intent(context, CallscreenListActivity::class.java)
                context.startActivity(intent)
            }
        }
    }
}
