/*
 * Each log method packs its parameters into a Bundle and sends a named event through the
 * FirebaseAnalytics instance kept in the companion object. If no instance is set, the Firebase
 * part is skipped without error. Because that instance is static, one setAnalytics call serves
 * every AnalyticsLogger. It has to happen before events can reach Firebase.
 */
package com.mirilor.wallpaper.hd.walls4u.custom

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Sends app events to Firebase Analytics once an instance has been set,
 * and mirrors most of them to the log.
 */
class AnalyticsLogger {

    fun logViewItemList(list: String) {
        analytics?.let {
            val bundle = Bundle()
            bundle.putString("category", list)
            it.logEvent("view_item_list", bundle)
        }
        // This runs whether or not analytics is set, so the log entry appears even before
        // setAnalytics is called.
        android.util.Log.e("addEventList", list)
    }

    fun logGetItem(id: Int, item: String) {
        analytics?.let {
            val bundle = Bundle()
            bundle.putString("item", item)
            bundle.putInt("id", id)
            it.logEvent("get_item", bundle)
        }
        android.util.Log.e("addEventGet", item)
    }

    fun logSetItem(id: Int, item: String) {
        analytics?.let {
            val bundle = Bundle()
            bundle.putString("item", item)
            bundle.putInt("id", id)
            it.logEvent("set_item", bundle)
        }
        android.util.Log.e("addEventSet", item)
    }

    /**
     * Sends only a timestamp in milliseconds and, unlike the item and shop events, writes nothing
     * to the log.
     */
    fun logRemoteConfigError() {
        analytics?.let {
            val bundle = Bundle()
            bundle.putLong("t_stamp", System.currentTimeMillis())
            it.logEvent("addEventRemoteConfigError", bundle)
        }
    }

    fun logRemoteConfigOk() {
        analytics?.let {
            val bundle = Bundle()
            bundle.putLong("t_stamp", System.currentTimeMillis())
            it.logEvent("addEventRemoteConfigOk", bundle)
        }
    }

    /**
     * Reported under the add_to_cart event name, with the opening time in milliseconds as its only
     * parameter.
     */
    fun logShopOpened() {
        analytics?.let {
            val bundle = Bundle()
            bundle.putLong("time", System.currentTimeMillis())
            it.logEvent("add_to_cart", bundle)
        }
        android.util.Log.e("shopOpened", "shopOpened")
    }

    /**
     * The SKU goes into shop_item and the current time in milliseconds into purchase_time.
     */
    fun logShopItemPurchased(sku: String) {
        analytics?.let {
            val bundle = Bundle()
            bundle.putString("shop_item", sku)
            bundle.putLong("purchase_time", System.currentTimeMillis())
            it.logEvent("ecommerce_purchase", bundle)
        }
        android.util.Log.e("shopItemPurchased", sku)
    }

    companion object {
        /**
         * Shared by all instances and read on every call, so a later setAnalytics changes where
         * already-created loggers send events.
         */
        private var analytics: FirebaseAnalytics? = null

        /**
         * Passing null turns Firebase reporting off again; after that, only the methods that also
         * log will leave any trace.
         */
        fun setAnalytics(analytics: FirebaseAnalytics?) {
            this.analytics = analytics
        }
    }
}
