/*
 * Sets up the DuAd SDK from the app's config: it reads an app key, gathers the ad ids of four ad
 * unit configs into one JSON string, and passes both to DuAdNetwork.init. toPidArray turns each id
 * list into objects with a "pid" field, and addPids appends them all to a single "native" array.
 * The initialized flag is set only after DuAdNetwork.init returns, and callers such as
 * DuInterstitial check isInitialized before loading.
 */
package com.ads.duad

import android.app.Activity

import com.adcore.AdSdk
import com.adcore.DebugMode
import com.adcore.unit.config.AdUnitConfig
import com.android.absbase.AppContextHolder
import com.android.absbase.helper.log.Logger
import com.android.absbase.utils.BuildUtils
import com.duapps.ad.InterstitialAdActivity
import com.duapps.ad.base.DuAdNetwork
import com.torreza.ads.config.AdUnits

import org.json.JSONArray
import org.json.JSONObject

object DuAdManager {

    private val TAG = DuAdManager::class.java.name

    private val debug = BuildUtils.isDebug() || DebugMode.isEnabled()

    /**
     * Stays false when the key or all ids are missing; nothing here sets it back to false once it
     * is true.
     */
    private var initialized = false
    fun isInitialized() = initialized


    fun init() {
        val appKey: String? = AdSdk.getConfigManager().getConfig().getDuAppKey()
        if (appKey.isNullOrEmpty()) {
            if (debug) {
                Logger.d(TAG, "app key is null")
            }
            return
        }

        val nativeJsonArray = buildRequestJson(
                AdUnitConfig.getInstance().getAdIds(120),
                AdUnitConfig.getInstance().getAdIds(AdUnits.DU_INTERSTITIAL),
                AdUnitConfig.getInstance().getAdIds(122),
                AdUnitConfig.getInstance().getAdIds(123))
        // The string is parsed back only to count its keys. When every list is empty no "native"
        // key was added, so the string is "{}", its length is 0, and init stops before the SDK is
        // touched.
        if (JSONObject(nativeJsonArray).length() == 0) {
            if (debug) {
                Logger.d(TAG, "unit ids is null")
            }
            return
        }

        DuAdNetwork.init(AppContextHolder.getContext(), appKey, nativeJsonArray)

        initialized = true
    }

    /**
     * An empty list gives null so callers can skip it; ["1","2"] becomes
     * [{"pid":"1"},{"pid":"2"}].
     */
    private fun toPidArray(idsArray: List<String>): JSONArray? {
        if (idsArray.isEmpty()) {
            return null
        }
        val jsonArray = JSONArray()
        idsArray.forEach {
            val jsonObject = JSONObject()
            jsonObject.put("pid", it)
            jsonArray.put(jsonObject)
        }
        return jsonArray;
    }

    // Every non-empty id list is added to the one "native" list, so each ad type's ids reach the SDK.
    private fun buildRequestJson(vararg idsArray: List<String>): String {
        val json = JSONObject()
        // Each index is checked against the size, so fewer than four lists are accepted; lists
        // past the fourth are not read.
        if (idsArray.isNotEmpty()) {
            val jsonArray = toPidArray(idsArray[0])
            if (jsonArray != null) {
                addPids(json, jsonArray)
            }
        }

        if (idsArray.size > 1) {
            val jsonArray = toPidArray(idsArray[1])
            if (jsonArray != null) {
                addPids(json, jsonArray)
            }
        }

        if (idsArray.size > 2) {
            val jsonArray = toPidArray(idsArray[2])
            if (jsonArray != null) {
                addPids(json, jsonArray)
            }
        }

        if (idsArray.size > 3) {
            val jsonArray = toPidArray(idsArray[3])
            if (jsonArray != null) {
                addPids(json, jsonArray)
            }
        }

        return json.toString()
    }

    private fun addPids(json: JSONObject, jsonArray: JSONArray) {
        // The "native" array is created and stored on first use, so later calls append to it;
        // lists ["1"] and ["2"] give {"native":[{"pid":"1"},{"pid":"2"}]}.
        val all = json.optJSONArray("native") ?: JSONArray().also { json.put("native", it) }
        for (i in 0 until jsonArray.length()) {
            all.put(jsonArray.get(i))
        }
    }

    /**
     * Gives false for null.
     */
    fun isInterstitialActivity(activity: Activity?) =
            activity is InterstitialAdActivity

}
