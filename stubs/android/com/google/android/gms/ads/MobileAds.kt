// Stand-in for Google Mobile Ads (not the real SDK): a plain ad service that keeps the request
// configuration and never fills an ad. The project's code runs through it unchanged.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    private var requestConfiguration = RequestConfiguration.Builder().build()

    @JvmStatic
    fun getRequestConfiguration(): RequestConfiguration = requestConfiguration

    @JvmStatic
    fun setRequestConfiguration(configuration: RequestConfiguration) {
        requestConfiguration = configuration
    }

    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        // The listener is called at once on the caller's thread with an empty status here. The
        // Mobile Ads SDK calls it later, once initialization has completed.
        listener.onInitializationComplete(InitializationStatus())
    }
}

class RequestConfiguration private constructor(
    val tagForChildDirectedTreatment: Int,
    val maxAdContentRating: String,
    val tagForUnderAgeOfConsent: Int
) {
    fun toBuilder() = Builder().setTagForChildDirectedTreatment(tagForChildDirectedTreatment)
        .setMaxAdContentRating(maxAdContentRating).setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent)

    class Builder {
        private var childDirected = -1
        private var rating = ""
        private var underAge = -1
        fun setTagForChildDirectedTreatment(tag: Int) = apply { childDirected = tag }
        fun setMaxAdContentRating(rating: String) = apply { this.rating = rating }
        fun setTagForUnderAgeOfConsent(tag: Int) = apply { underAge = tag }
        fun build() = RequestConfiguration(childDirected, rating, underAge)
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class LoadAdError(val code: Int, val message: String)

interface MediaContent
