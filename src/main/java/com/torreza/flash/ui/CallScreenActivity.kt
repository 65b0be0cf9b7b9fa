/*
 * Shows a full-screen CallInView built from the item id and phone number in the launch intent. The
 * activity listens for the view's call actions and finishes on accept, reject or close. It
 * releases the view when destroyed.
 */
package com.torreza.flash.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.android.absbase.ui.BaseActivity
import com.torreza.ui.widget.CallInView
import com.torreza.ui.widget.CallInView.CallActionListener

class CallScreenActivity : BaseActivity(), CallActionListener {
    private var callView: CallInView? = null
    private var itemId: String? = null
    private var phoneNumber: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        itemId = intent.getStringExtra(EXTRA_ITEM)
        // launch does not set the "number" extra, so it is null unless another caller adds it.
        phoneNumber = intent.getStringExtra("number")
        callView = CallInView(this, itemId, phoneNumber)
        callView?.setOnCallClickListener(this)
        setContentView(callView)
    }

    override fun onResume() {
        super.onResume()
        // Closes any dialog the view left open each time the screen returns to the foreground.
        callView?.dismissDialog()
    }

    override fun onCallOn() {
        finish()
    }

    override fun onCallOff() {
        finish()
    }

    override fun onClose() {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        callView?.release()
    }

    /** Navigate to [CallScreenActivity] */
    companion object Navigator {
        const val EXTRA_ITEM = "extra_item"

        /**
         * Puts the bean id under EXTRA_ITEM. This adds no NEW_TASK flag, so the context must be an
         * Activity, or startActivity throws.
         */
        fun launch(context: Context, onlineDataBeanId: String) {
            val intent = Intent(context, CallScreenActivity::class.java)
            intent.putExtra(EXTRA_ITEM, onlineDataBeanId)
            context.startActivity(intent)
        }
    }
}
