/*
 * Starts the remote configuration and call-state watching from one entry point. init seeds the
 * remote config key "online_config" with the bundled store.json, requests a fetch and parses the
 * current value at once; each successful fetch parses it again through configCallback. A
 * PhoneStateListener shows an incoming-call window while ringing and broadcasts a close action
 * when calls go idle. permissions lists the phone and contact permissions this needs.
 */
package com.raltara

import android.Manifest.permission
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.ServiceState
import android.telephony.TelephonyManager
import com.android.absbase.AppContextHolder
import com.android.absbase.helper.log.Logger
import com.raltara.download2.AppBean
import com.raltara.download2.DownloadManager
import com.raltara.firebase.RemoteConfigHelper
import com.torreza.utils.PermissionDialogUtils

object RaltaRaManager {
    private val TAG = RaltaRaManager::class.java.name

    /**
     * Order matters: the defaults are set before the fetch and before the first fetchOnlineConfig,
     * so the first parse always has at least the bundled JSON to read.
     */
    fun init(debugMode: Boolean) {
        RemoteConfigHelper.applySettings(
            RemoteConfigHelper.RemoteConfigSettings(debugMode, fetchTimeoutInSeconds = 5)
        )
        val assets = AppContextHolder.context.resources.assets
        val json = DownloadManager.readAll(assets.open("store.json"))
        RemoteConfigHelper.setDefaults(RemoteConfigHelper.DefaultsBuilder().put("online_config",
            json
        ).getDefaults())
        RemoteConfigHelper.fetch(true, callback = configCallback)
        // Parses now rather than waiting for the fetch, which may finish later or fail.
        fetchOnlineConfig()

        listenCallState()
    }


    /**
     * Failure and cancellation do nothing, so whatever was parsed last stays in effect.
     */
    private val configCallback: RemoteConfigHelper.FetchCallback = object : RemoteConfigHelper.FetchCallback {

        override fun onFailure(err: String) {
        }

        override fun onCanceled() {}
        override fun onSuccess() {
            fetchOnlineConfig()
        }

    }

    /**
     * Synchronized so calls from init and from the fetch callback do not parse at the same time. A
     * null or empty value is skipped.
     */
    @Synchronized
    fun fetchOnlineConfig() {
        val data = RemoteConfigHelper.getString("online_config")
        if (!data.isNullOrEmpty()) {
            DownloadManager.parseJson(data)
        }
    }

    fun getConfig(): AppBean? {
        return DownloadManager.getBean("1")
    }


    /**
     * If no TelephonyManager is returned, the safe call skips listen and no listener is
     * registered.
     */
    fun listenCallState(){
        val context = AppContextHolder.context
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        val callStateListener = CallStateListener(context)
        telephonyManager?.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE)
    }

    class CallStateListener(private val context: Context): PhoneStateListener(){
        override fun onServiceStateChanged(serviceState: ServiceState?) {
            super.onServiceStateChanged(serviceState)
            Logger.debug(TAG, "onServiceStateChanged")
        }

        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            super.onCallStateChanged(state, phoneNumber)
            Logger.debug(TAG, "onCallStateChanged: $state   $phoneNumber")

            when(state){
                TelephonyManager.CALL_STATE_IDLE ->{
                    Logger.debug(TAG, "CALL_STATE_IDLE")
                    // setPackage limits the broadcast to receivers in this app's own package.
                    context.sendBroadcast(Intent("flashlight.n.action.close.CallScreenActivity").setPackage(context.packageName))
                }
                TelephonyManager.CALL_STATE_RINGING ->{
                    Logger.debug(TAG, "CALL_STATE_RINGING")
                    // A null number is passed as an empty string.
                    PermissionDialogUtils.showCallInWindow(context.applicationContext, phoneNumber ?: "")
                }
                TelephonyManager.CALL_STATE_OFFHOOK ->{
                    Logger.debug(TAG, "CALL_STATE_OFFHOOK")
                }
            }
        }
    }

    /**
     * ANSWER_PHONE_CALLS is included only from API 26 (O), where that permission exists.
     */
    val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        arrayOf(
            permission.READ_PHONE_STATE,
            permission.ANSWER_PHONE_CALLS,
            permission.CALL_PHONE,
            permission.READ_CONTACTS,
            permission.PROCESS_OUTGOING_CALLS
        )
    } else {
        arrayOf<String>(
            permission.READ_PHONE_STATE,
            permission.CALL_PHONE,
            permission.READ_CONTACTS,
            permission.PROCESS_OUTGOING_CALLS
        )
    }
}
