/*
 * Feeds a RecyclerView grid with the wallpapers of one category or search and mixes in native ad
 * rows unless a preference marks ads as unlocked. Construction sets the preview size and item
 * layout from the screen type and saves the current list as JSON in default shared preferences
 * under the category name. It then either asks the server how many newer items exist or starts
 * paging. Each page is fetched and parsed on a background dispatcher, then merged into the shared
 * mValues list on the main thread, either appended at the end or prepended at the top. The loading
 * flag stops the scroll listener from starting a second request. Row positions and item indices
 * differ while ads are shown: every nineteenth row is an ad, and getItemCount, getItemViewType,
 * the span lookup and onBindViewHolder all follow that same rule.
 */
package com.mirilor.wallpaper.hd.walls4u.fragments

import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mirilor.walls4u.R
import com.mirilor.wallpaper.hd.walls4u.NetworkErrorSupport
import com.mirilor.wallpaper.hd.walls4u.custom.GlideApp
import com.mirilor.wallpaper.hd.walls4u.custom.Servers
import com.mirilor.wallpaper.hd.walls4u.data.AppConfig
import com.mirilor.wallpaper.hd.walls4u.data.CategoryItem
import com.mirilor.wallpaper.hd.walls4u.data.NewCount
import com.mirilor.wallpaper.hd.walls4u.data.ScreenType
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.security.SecureRandom
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * [RecyclerView.Adapter] that displays the [CategoryItem]s of a category, with a native ad at every 19th position.
 */
class MyCategoryItemRecyclerViewAdapter(
        private val mValues: MutableList<CategoryItem>,
        private val mListener: OnItemActionListener?,
        private val mActivity: FragmentActivity?,
        private val mCategory: String,
        private val mSearchField: String,
        private val screenType: ScreenType,
        private val mServices: Servers.Services?,
        mRecyclerView: RecyclerView,
        private val nativeAds: List<NativeAd>?) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * View type returned for wallpaper rows; it stays 0, so it differs from adViewType.
     */
    private var itemViewType: Int = 0

    private object AllowHostVerifier : HostnameVerifier {
        override fun verify(hostname: String?, session: SSLSession?): Boolean {
            return "203.0.113.10" == hostname
        }
    }

    /**
     * Rows left past the first visible row at which the scroll listener asks for the next page.
     * With 39 rows and row 27 first visible, 39 <= 27 + 12 starts a load.
     */
    private val visibleThreshold = 12
    private var firstVisibleItem = 0
    private var totalItemCount = 0
    /**
     * Set before any request starts and cleared on the main thread when the request ends. While it
     * is true, the scroll listener does not start another page load.
     */
    private var loading = false
    /**
     * Size passed to Glide's override for local files in "Custom" and "My Wallpapers"; init
     * replaces it according to the screen type.
     */
    private var previewWidth = 360
    private var previewHeight = 640
    /**
     * True when either "ads_unlocked" or "ads_unlocked_month" was true at construction, or when a
     * change to one of them turned it on. While it is true there are no ad rows, and positions map
     * one to one onto mValues.
     */
    private var adsUnlocked = false
    private val adViewType = 1
    /**
     * Chosen in init from the screen type and inflated for every item row.
     */
    private var itemLayoutRes: Int = 0


    /**
     * Builds a socket factory from an SSLContext for the first entry of protocols, so an empty
     * list throws. Passing null key and trust managers to init makes the context use the platform
     * defaults.
     */
    private fun createSslSocketFactory(protocols: List<String>): SSLSocketFactory? {
        val sslContext = SSLContext.getInstance(protocols[0])
        sslContext.init(null, null, SecureRandom())

        return sslContext.socketFactory
    }

    /**
     * Fetches one page of items with a GET request. The query string carries the package, key,
     * category, search text, limit, offset and unreleased flag, and only the text values are
     * URL-encoded. The coroutine starts on the main thread, while the request and Gson parsing run
     * on Dispatchers.Default, so list changes and adapter notifications happen on the main thread.
     * On any exception, page stays empty and, if an activity exists, an error message is chosen
     * for the listener.
     */
    private fun downloadDataBlockingLazy(mPackage: String, key: String, searchField: String, category: String,
                                         getUnreleased: Boolean, limit: Int, offset: Int) = CoroutineScope(Dispatchers.Main).launch {
        var mError: String? = null
        var page: List<CategoryItem> = ArrayList()
        withContext(Dispatchers.Default) {
            try {
                var postData = "?" + URLEncoder.encode("mPackage", "UTF-8") + "=" + URLEncoder.encode(mPackage, "UTF-8")
                postData += "&" + URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode(key, "UTF-8")
                postData += "&" + URLEncoder.encode("catName", "UTF-8") + "=" + URLEncoder.encode(category, "UTF-8")
                postData += "&" + URLEncoder.encode("searchField", "UTF-8") + "=" + URLEncoder.encode(searchField, "UTF-8")
                postData += "&" + URLEncoder.encode("limit", "UTF-8") + "=" + limit
                postData += "&" + URLEncoder.encode("offset", "UTF-8") + "=" + offset
                postData += "&" + URLEncoder.encode("getUnreleased", "UTF-8") + "=" + getUnreleased
                val url = URL(mServices?.SERVICE_URL + postData)
                val con = url.openConnection() as HttpsURLConnection
                con.sslSocketFactory = createSslSocketFactory(listOf("TLSv1.2"))
                con.requestMethod = "GET"
                println("URL : " + mServices?.SERVICE_URL)
                BufferedReader(
                        InputStreamReader(con.inputStream)).use { `in` ->
                    var inputLine: String?
                    val response = StringBuffer()
                    // Lines are joined without their line breaks before parsing.
                    while (`in`.readLine().also { inputLine = it } != null) {
                        response.append(inputLine)
                    }

                    // The anonymous TypeToken keeps the generic List<CategoryItem> type, so Gson
                    // builds CategoryItem objects instead of maps.
                    page = Gson().fromJson<List<CategoryItem>>(response.toString(),
                            object : TypeToken<List<CategoryItem>>() {}.type)
                }

            } catch (e: Exception) {
                if (mActivity != null) {
                    e.printStackTrace()
                    Log.e("getting data error", Unit.toString())

                    // I/O failures and timeouts get message 1 when isReachable(5000) returns false
                    // and message 2 when it returns true; every other exception gets message 3.
                    mError = if (e is IOException || e is SocketTimeoutException) {
                        if (!NetworkErrorSupport.helper.isReachable(5000)) {
                            NetworkErrorSupport.helper.errorMessage(1, mActivity)
                        } else {
                            NetworkErrorSupport.helper.errorMessage(2, mActivity)
                        }
                    } else {
                        NetworkErrorSupport.helper.errorMessage(3, mActivity)
                    }
                }

            }
        }
        // Loading state 1 is reported once the request ends, whether it succeeded or not, but only
        // while an activity exists.
        if (mActivity != null) {
            mListener?.onLoadingState(1)
            if (mError != null) {
                mListener?.onErrorMessage(mError as String)
            }
        }
        // The page is added on the main thread with the notification of its rows, ad rows among them
        loading = false
        // Only the new rows are notified. With 18 items and ads shown there were 18 rows; adding
        // 27 items gives 45, and 45 + 44 / 18 = 47 rows, so 29 rows are inserted starting at row
        // 18.
        if (page.isNotEmpty()) {
            val rows = itemCount
            mValues.addAll(page)
            notifyItemRangeInserted(rows, itemCount - rows)
            // For the first configured category, the id of mValues[0] is saved as last_id_from_db;
            // mActivity is force-unwrapped here.
            if (mCategory == AppConfig.categories[0]) {
                PreferenceManager.getDefaultSharedPreferences(mActivity!!).edit().putInt("last_id_from_db", mValues[0].id).apply()
            }
        }
    }

    /**
     * Starts the next page for server categories, asking for 27 items from offset mValues.size;
     * "My Wallpapers" and "Custom" never load from the network. loading is set before the
     * coroutine starts, so a scroll event in between cannot start a second request.
     */
    private fun loadInitialData() {
        if (mCategory == "My Wallpapers" || mCategory == "Custom") {
            return
        }

        loading = true
        mListener?.onLoadingState(0)
        downloadDataBlockingLazy("com.example.walls4u", "YOUR_API_KEY",
                mSearchField, mCategory, false, 27, mValues.size)
    }

    /**
     * Fetches the items whose ids are greater than biggerThan from ON_TOP_URL and inserts them at
     * the front of mValues. It runs in GlobalScope with the network work on Dispatchers.IO. Unlike
     * the paging request, it reports loading state 1 whether or not mActivity exists.
     */
    private fun loadDataOnTop(mPackage: String, key: String, searchField: String, category: String, biggerThan: Int) = GlobalScope.launch(Dispatchers.Main) {
        var mError: String? = null
        var page: List<CategoryItem> = ArrayList()
        withContext(Dispatchers.IO) {
            try {
                var postData = "?" + URLEncoder.encode("mPackage", "UTF-8") + "=" + URLEncoder.encode(mPackage, "UTF-8")
                postData += "&" + URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode(key, "UTF-8")
                postData += "&" + URLEncoder.encode("catName", "UTF-8") + "=" + URLEncoder.encode(category, "UTF-8")
                postData += "&" + URLEncoder.encode("searchField", "UTF-8") + "=" + URLEncoder.encode(searchField, "UTF-8")
                postData += "&" + URLEncoder.encode("biggerThan", "UTF-8") + "=" + biggerThan
                val url = URL(mServices?.ON_TOP_URL + postData)

                val con = url.openConnection() as HttpsURLConnection
                con.sslSocketFactory = createSslSocketFactory(listOf("TLSv1.2"))
                con.requestMethod = "GET"
                println("URL : " + mServices?.ON_TOP_URL)
                BufferedReader(
                        InputStreamReader(con.inputStream)).use { `in` ->
                    var inputLine: String?
                    val response = StringBuffer()
                    while (`in`.readLine().also { inputLine = it } != null) {
                        response.append(inputLine)
                    }

                    Log.e("Response 3:", response.toString())

                    page = Gson().fromJson<List<CategoryItem>>(response.toString(),
                            object : TypeToken<List<CategoryItem>>() {}.type)
                }


            } catch (e: Exception) {
                if (mActivity != null) {
                    e.printStackTrace()
                    Log.e("getting data error", Unit.toString())

                    mError = if (e is IOException || e is SocketTimeoutException) {
                        if (!NetworkErrorSupport.helper.isReachable(5000)) {
                            NetworkErrorSupport.helper.errorMessage(1, mActivity)
                        } else {
                            NetworkErrorSupport.helper.errorMessage(2, mActivity)
                        }
                    } else {
                        NetworkErrorSupport.helper.errorMessage(3, mActivity)
                    }
                }

            }
        }

        if (mError != null) {
            mListener?.onErrorMessage(mError as String)
        }

        mListener?.onLoadingState(1)

        loading = false
        if (page.isNotEmpty()) {
            // With 18 items and 2 new ones, rows is 18 and the new count is 20 + 19 / 18 = 21, so
            // rows 0 to 17 change and rows 18 to 20 are inserted.
            val rows = itemCount
            mValues.addAll(0, page)
            if (mCategory == AppConfig.categories[0]) {
                PreferenceManager.getDefaultSharedPreferences(mActivity!!).edit().putInt("last_id_from_db", mValues[0].id).apply()
            }
            // Ad rows keep their positions, so every old row shows another item; the rows past
            // the old end are new
            notifyItemRangeChanged(0, rows)
            notifyItemRangeInserted(rows, itemCount - rows)
        }
    }

    /**
     * Order matters here. The preview size, adsUnlocked and itemLayoutRes must be set before the
     * first bind, and the span lookup and scroll listener are attached only if a GridLayoutManager
     * is already set on mRecyclerView. mActivity is force-unwrapped when the preference listener
     * is registered, so a null activity throws.
     */
    init {
        if (mActivity != null)
            NetworkErrorSupport.helper.initialize(mActivity.applicationContext)
        // FHD and WIDE keep a preview close to 9:16, while every other screen type gets a taller
        // 360 by 760.
        when (screenType) {
            ScreenType.FHD -> {
                previewWidth = 360
                previewHeight = 640
            }
            ScreenType.WIDE -> {
                previewWidth = 240
                previewHeight = 426
            }
            else -> {
                previewWidth = 360
                previewHeight = 760
            }
        }

        // The listener stays registered until unregisterPreferenceListener is called.
        PreferenceManager.getDefaultSharedPreferences(mActivity!!).registerOnSharedPreferenceChangeListener(this)
        adsUnlocked = (PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean("ads_unlocked", false)
                ||
                PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean("ads_unlocked_month", false))

        // The list passed in is stored as JSON under the category name and overwrites any earlier
        // copy for that category.
        val list = Gson().toJson(mValues,
                object : TypeToken<List<CategoryItem>>() {}.type)
        PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putString(mCategory, list).apply()
        notifyDataSetChanged()
        itemLayoutRes =
                if (screenType == ScreenType.WIDE)
                    R.layout.fragment_categoryitem_wide
                else
                    R.layout.fragment_categoryitem_fhd


        if (mRecyclerView.layoutManager is GridLayoutManager) {
            val layoutManager = mRecyclerView.layoutManager as GridLayoutManager
            // Ad rows take 3 spans and item rows take 1. The test matches getItemViewType, so rows
            // 18, 37, 56 and so on span 3 while ads are shown.
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if ((position + 1) % 19 == 0 && position > 0 && !adsUnlocked) 3 else 1
                }
            }
            if (mCategory != "My Wallpapers" && mCategory != "Custom") {
                // Paging on scroll is attached only for server categories.
                mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        totalItemCount = layoutManager.itemCount
                        firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                        // layoutManager.itemCount includes ad rows, so the threshold is measured
                        // in rows, not items.
                        if (!loading && totalItemCount <= firstVisibleItem + visibleThreshold) {
                            loadInitialData()
                        }
                    }
                })

                // When items are already present, the server is first asked how many items are
                // newer than mValues[0].id. loading stays true meanwhile, so scrolling cannot
                // start a page load.
                if (mValues.size > 0) {
                    val lastId = mValues[0].id
                    Log.e("latest id is :", lastId.toString())
                    loading = true
                    val scope = CoroutineScope(Dispatchers.Main)
                    scope.launch {
                        var newIds = 0L
                        var needReload = false
                        withContext(Dispatchers.Default) {
                            try {
                                var postData = "?" + URLEncoder.encode("mPackage", "UTF-8") + "=" + URLEncoder.encode("com.example.walls4u", "UTF-8")
                                postData += "&" + URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode("YOUR_API_KEY", "UTF-8")
                                postData += "&" + URLEncoder.encode("catName", "UTF-8") + "=" + URLEncoder.encode(mCategory, "UTF-8")
                                postData += "&" + URLEncoder.encode("searchField", "UTF-8") + "=" + URLEncoder.encode(mSearchField, "UTF-8")
                                postData += "&" + URLEncoder.encode("biggerThan", "UTF-8") + "=" + lastId
                                postData += "&" + URLEncoder.encode("getUnreleased", "UTF-8") + "=" + false
                                val url = URL(mServices?.NEW_SUM_URL + postData)
                                val con = url.openConnection() as HttpsURLConnection
                                con.hostnameVerifier = AllowHostVerifier
                                con.sslSocketFactory = createSslSocketFactory(listOf("TLSv1.2"))
                                con.requestMethod = "GET"

                                BufferedReader(
                                        InputStreamReader(con.inputStream)).use { `in` ->
                                    var inputLine: String?
                                    val response = StringBuffer()
                                    while (`in`.readLine().also { inputLine = it } != null) {
                                        response.append(inputLine)
                                    }
                                    `in`.close()

                                    Log.e("Response 1 :", response.toString())

                                    val list = Gson().fromJson<List<NewCount>>(response.toString(),
                                            object : TypeToken<List<NewCount>>() {}.type)
                                    // Only the first NewCount is read; an empty array throws and
                                    // ends up in the catch.
                                    newIds = list[0].ids
                                    Log.e("New Ids = :", newIds.toString())
                                    if (newIds > 0) {
                                        needReload = true
                                    }
                                }
                            } catch (e: Exception) {
                                // A failure sets needReload but leaves newIds at 0, so the else
                                // branch below just ends loading.
                                needReload = true
                                e.printStackTrace()
                            }
                        }
                        // From 1 to 49 new items are prepended, and 50 or more clear the list and
                        // page again from offset 0. No new items, or a failed check, only ends
                        // loading.
                        if (needReload && (newIds in 1..49)) {
                            loadDataOnTop("com.example.walls4u", "YOUR_API_KEY",
                                    mSearchField, mCategory, mValues[0].id)
                        } else if (needReload && newIds > 49) {
                            // The rows are cleared and notified before loadInitialData runs, so
                            // the new page starts at offset 0 on an empty list.
                            mValues.clear()
                            notifyDataSetChanged()
                            loadInitialData()
                        } else {
                            loading = false
                            mListener?.onLoadingState(1)
                        }
                    }


                } else {
                    // An empty list starts paging right away.
                    loadInitialData()
                }
            }
        }
    }

    /**
     * One ad row follows each full block of 18 items, except a block that ends the list: 18 items
     * give 18 rows, 19 give 20 and 37 give 39. For an empty list, (0 - 1) / 18 is 0 in integer
     * division, so the count is 0.
     */
    override fun getItemCount(): Int {
        return if (adsUnlocked) mValues.size else mValues.size + (mValues.size - 1) / 18
    }

    /**
     * A row is an ad when position + 1 is divisible by 19, which gives rows 18, 37, 56 and so on.
     */
    override fun getItemViewType(position: Int): Int {
        return if ((position + 1) % 19 == 0 && position > 0 && !adsUnlocked) adViewType else itemViewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == adViewType) {
            var nativeAd: NativeAd? = null
            if (!adsUnlocked) {
                // Ad row 18 uses nativeAds[0] and row 37 uses nativeAds[1]. When the list is
                // shorter, the first ad is reused, and with no ads loaded the row collapses below.
                // nativeAds is force-unwrapped, so a null list throws on the first ad row.
                if (nativeAds!!.size > position / 19) {
                    nativeAd = nativeAds[position / 19]
                } else {
                    if (nativeAds.isNotEmpty()) {
                        nativeAd = nativeAds[0]
                    }
                }
            }
            if (nativeAd != null) {
                val h = holder as AdViewHolder
                // The NativeAdView is inflated again on each bind and replaces the previous child.
                // Its asset views are registered before they are filled.
                h.inflateAdView(mActivity!!)
                h.nativeAdView?.iconView = h.iconView
                h.nativeAdView?.headlineView = h.headlineView
                h.nativeAdView?.advertiserView = h.advertiserView
                h.nativeAdView?.starRatingView = h.starRatingView
                h.nativeAdView?.storeView = h.storeView
                h.nativeAdView?.bodyView = h.bodyView
                h.nativeAdView?.mediaView = h.mediaView
                h.nativeAdView?.priceView = h.priceView
                h.nativeAdView?.callToActionView = h.callToActionView

                val extras = nativeAd.extras
                // The social context view changes only when the extras carry that key; otherwise
                // it keeps whatever the layout gave it.
                if (extras.containsKey("social_context")) {
                    val socialContext = extras.getString("social_context")
                    if (socialContext != null && socialContext.isNotEmpty()) {
                        h.socialContextView?.layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        h.socialContextView?.visibility = View.VISIBLE
                        h.socialContextView?.text = socialContext
                    } else {
                        h.socialContextView?.layoutParams?.height = 0
                        h.socialContextView?.visibility = View.GONE
                    }
                }
                if (nativeAd.icon != null) {
                    h.iconView?.setImageDrawable(nativeAd.icon!!.drawable)
                } else {
                    // A missing icon gives up its width as well as its visibility, so the other
                    // assets can use the space.
                    h.iconView?.layoutParams?.width = 0
                    h.iconView?.visibility = View.INVISIBLE
                }
                if (nativeAd.headline != null) {
                    h.headlineView?.text = nativeAd.headline
                } else {
                    h.headlineView?.visibility = View.INVISIBLE
                }
                if (nativeAd.advertiser != null) {
                    h.advertiserView?.text = nativeAd.advertiser
                } else {
                    h.advertiserView?.visibility = View.INVISIBLE
                }
                if (nativeAd.starRating != null) {
                    h.starRatingView?.visibility = View.VISIBLE
                    h.starRatingView?.rating = nativeAd.starRating!!.toFloat()
                } else {
                    h.starRatingView?.visibility = View.INVISIBLE
                }
                if (nativeAd.store != null) {
                    h.storeView?.text = nativeAd.store
                    h.storeView?.visibility = View.VISIBLE
                } else {
                    h.storeView?.visibility = View.INVISIBLE
                }
                if (nativeAd.body != null) {
                    h.bodyView?.text = nativeAd.body
                } else {
                    h.bodyView?.visibility = View.INVISIBLE
                }
                if (nativeAd.mediaContent != null) {
                    h.mediaView?.setMediaContent(nativeAd.mediaContent)
                } else {
                    h.mediaView?.visibility = View.INVISIBLE
                }
                // A price equal to "0" is hidden the same way as a missing one.
                if (nativeAd.price != null && nativeAd.price!="0") {
                    h.priceView?.text = nativeAd.price
                } else {
                    h.priceView?.visibility = View.INVISIBLE
                }

                if (nativeAd.callToAction != null) {
                    h.callToActionView?.text = nativeAd.callToAction
                } else {
                    h.callToActionView?.visibility = View.INVISIBLE

                }
                // setNativeAd comes last, after every asset view has been registered and filled.
                h.nativeAdView?.setNativeAd(nativeAd)
            } else {
                // Without an ad, the row keeps its position but gets height 0.
                holder.itemView.layoutParams.height = 0
            }
        } else {
            val h = holder as ItemViewHolder
            // An item index is the row position minus the ad rows before it: row 19 is item 18 and
            // row 38 is item 36. The result is clamped to the last item.
            val itemPos = if (adsUnlocked) position else position - position / 19
            val itemPos2 = if (itemPos >= mValues.size) mValues.size - 1 else itemPos
            // The spinner shows until Glide reports success or failure.
            h.loadingView.visibility = View.VISIBLE
            val p = mValues[itemPos2]

            if (mCategory == "Custom" || mCategory == "My Wallpapers") {
                // Local categories keep a file path in url.
                val imageFile = File(p.url)
                if (mActivity != null) {
                    GlideApp.with(mActivity)
                            .load(imageFile)
                            .apply(RequestOptions()
                                    .override(previewWidth, previewHeight))
                            .listener(object : RequestListener<Drawable> {
                                // Returning false lets Glide continue its default handling, so the
                                // target is still updated.
                                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                                    h.loadingView.visibility = View.INVISIBLE

                                    return false
                                }

                                override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                                    h.loadingView.visibility = View.INVISIBLE
                                    // The row grows from 0.75 by 0.25 to full size over 300 ms.
                                    h.itemView.scaleX = 0.75f
                                    h.itemView.scaleY = 0.75f
                                    h.itemView.animate().scaleXBy(0.25f).scaleYBy(0.25f).setDuration(300).start()
                                    return false
                                }

                            })
                            .into(h.previewImage)
                }
            } else {
                if (mActivity != null) {
                    GlideApp.with(mActivity)
                            .load(buildPreviewUrl(p))
                            .listener(object : RequestListener<Drawable> {
                                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                                    h.loadingView.visibility = View.INVISIBLE
                                    return false
                                }

                                override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                                    h.itemView.scaleX = 0.75f
                                    h.itemView.scaleY = 0.75f
                                    h.itemView.animate().scaleXBy(0.25f).scaleYBy(0.25f).setDuration(300).start()
                                    h.loadingView.visibility = View.INVISIBLE
                                    return false
                                }

                            })
                            .into(h.previewImage)
                }
            }
            with(h.itemView) {
                setOnClickListener {
                    // adapterPosition is read at click time. It is a row position that counts ad
                    // rows, not an index into mValues.
                    val clickPosition = h.adapterPosition
                    mListener?.onItemClick(clickPosition)
                }
            }
        }
    }

    /**
     * Wraps a LinearLayout from ad_unified_parent; the ad view and its asset fields stay null
     * until inflateAdView runs during binding.
     */
    inner class AdViewHolder(private val parentLayout: LinearLayout) : RecyclerView.ViewHolder(parentLayout) {
        var nativeAdView: NativeAdView? = null
        var iconView: ImageView? = null
        var headlineView: TextView? = null
        var advertiserView: TextView? = null
        var starRatingView: RatingBar? = null
        var bodyView: TextView? = null
        var mediaView: MediaView? = null
        var priceView: TextView? = null
        var storeView: TextView? = null
        var socialContextView: TextView? = null
        var callToActionView: Button? = null


        /**
         * Removes whatever the parent held, so a recycled holder shows only the newly inflated ad
         * view.
         */
        fun inflateAdView(context: Context) {
            nativeAdView = LayoutInflater.from(context).inflate(R.layout.ad_unified,
                    parentLayout, false) as NativeAdView
            parentLayout.removeAllViews()
            parentLayout.addView(nativeAdView)
            iconView = nativeAdView!!.findViewById(R.id.ad_app_icon)
            headlineView = nativeAdView!!.findViewById(R.id.ad_headline)
            advertiserView = nativeAdView!!.findViewById(R.id.ad_advertiser)
            starRatingView = nativeAdView!!.findViewById(R.id.ad_stars)
            bodyView = nativeAdView!!.findViewById(R.id.ad_body)
            mediaView = nativeAdView!!.findViewById(R.id.ad_media)
            priceView = nativeAdView!!.findViewById(R.id.ad_price)
            storeView = nativeAdView!!.findViewById(R.id.ad_store)
            socialContextView = nativeAdView!!.findViewById(R.id.fb_social)
            callToActionView = nativeAdView!!.findViewById(R.id.ad_call_to_action)
        }
    }

    /**
     * Holds the preview image and the loading spinner of an item row.
     */
    inner class ItemViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val previewImage: ImageView = mView.findViewById(R.id.big_preview)
        val loadingView: SpinKitView = mView.findViewById(R.id.loading)

    }


    /**
     * Adds "_prev" after the size tag of the file name for the current screen type and puts
     * PREVIEWS_URL in front, so "a_FHD.jpg" becomes PREVIEWS_URL + "a_FHD_prev.jpg". replace
     * changes every occurrence of the tag.
     */
    private fun buildPreviewUrl(p: CategoryItem): URL {
        return when (screenType) {
            ScreenType.FHD -> {
                URL(mServices?.PREVIEWS_URL + p.nameFHD.replace("_FHD", "_FHD_prev"))
            }
            ScreenType.WIDE -> {
                URL(mServices?.PREVIEWS_URL + p.nameWide.replace("_wide", "_wide_prev"))
            }
            ScreenType.HD -> {
                URL(mServices?.PREVIEWS_URL + p.nameHD.replace("_HD", "_HD_prev"))
            }

        }
    }

    /**
     * Ad rows get an empty LinearLayout that is filled during binding; item rows use the
     * itemLayoutRes chosen in init.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == adViewType) {
            val adLayout = LayoutInflater.from(parent.context)
                    .inflate(R.layout.ad_unified_parent, parent, false) as LinearLayout
            AdViewHolder(adLayout)
        } else {
            val layoutView = LayoutInflater.from(parent.context).inflate(itemLayoutRes, parent, false)
            ItemViewHolder(layoutView)
        }
    }


    /**
     * onLoadingState gets 0 when a request starts and 1 when it ends. onItemClick gets the clicked
     * row position.
     */
    interface OnItemActionListener {
        fun onItemClick(position: Int)
        fun onErrorMessage(message: String)
        fun onLoadingState(state: Int)
    }

    /**
     * Undoes the registration made in init; mActivity is force-unwrapped.
     */
    fun unregisterPreferenceListener() {
        PreferenceManager.getDefaultSharedPreferences(mActivity!!).unregisterOnSharedPreferenceChangeListener(this)
    }


    /**
     * Either key sets adsUnlocked to that key's own value. Turning it on removes every ad row, so
     * the whole list is refreshed and the current items are saved again under the category name.
     */
    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        when (key) {
            "ads_unlocked" -> {
                adsUnlocked = preferences!!.getBoolean(key, false)
                if (adsUnlocked) {
                    val list = Gson().toJson(mValues,
                            object : TypeToken<List<CategoryItem>>() {}.type)
                    preferences.edit().putString(mCategory, list).apply()
                    notifyDataSetChanged()
                }
            }
            "ads_unlocked_month" -> {
                adsUnlocked = preferences!!.getBoolean(key, false)
                if (adsUnlocked) {
                    val list = Gson().toJson(mValues,
                            object : TypeToken<List<CategoryItem>>() {}.type)
                    preferences.edit().putString(mCategory, list).apply()
                    notifyDataSetChanged()
                }
            }
        }
    }
}
