// Stand-in for Google Mobile Ads' native ad views (not the real SDK): plain containers that keep
// the asset views and the ad that the app hands them.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.MediaContent

class NativeAdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var iconView: View? = null
    var headlineView: View? = null
    var advertiserView: View? = null
    var starRatingView: View? = null
    var storeView: View? = null
    var bodyView: View? = null
    var mediaView: MediaView? = null
    var priceView: View? = null
    var callToActionView: View? = null
    private var nativeAd: NativeAd? = null

    fun setNativeAd(ad: NativeAd) {
        nativeAd = ad
    }
}

class MediaView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var mediaContent: MediaContent? = null

    fun setMediaContent(content: MediaContent?) {
        mediaContent = content
    }
}
