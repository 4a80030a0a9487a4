/*
 * Feeds a RecyclerView of wallpaper previews and puts a native ad row at every 19th position
 * unless either ad-unlock preference is set. As the user nears the end, it pages in more items
 * from a web service. A scroll listener maps the last visible row back to an item, or to a
 * placeholder ad item, for the PageListener. The same listener calls loadNextPage, which starts a
 * coroutine that fetches nine items over HTTPS and appends them on the main thread. getItemCount,
 * getItemViewType, onBindViewHolder and the scroll listener all share the row-to-item mapping
 * position - position / 19, so they must change together. The list is also saved as JSON in
 * default SharedPreferences under the category name, and an unlock preference change rewrites that
 * JSON and redraws the list without ad rows.
 */
package com.mirilor.wallpaper.hd.walls4u.fragments

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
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
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.eyalbira.loadingdots.LoadingDots
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mirilor.wallpaper.hd.walls4u.NetworkErrorSupport
import com.mirilor.wallpaper.hd.walls4u.custom.GlideApp
import com.mirilor.wallpaper.hd.walls4u.custom.Servers
import com.mirilor.wallpaper.hd.walls4u.data.CategoryItem
import com.mirilor.wallpaper.hd.walls4u.data.ScreenType
import com.mirilor.walls4u.R
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.security.SecureRandom
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * recyclerView is used only in init, to attach the scroll listener, and its layoutManager must
 * already be a LinearLayoutManager or the cast there throws. nativeAds is read with !! whenever an
 * ad row binds, so it must be non-null while ads are shown.
 */
class MyBigViewRecyclerViewAdapter(
    private val mValues: MutableList<CategoryItem>,
    private val listener: PageListener?,
    private val activity: FragmentActivity?,
    private val mCategory: String,
    private val mSearchField: String,
    private val screenType: ScreenType,
    private val services: Servers.Services?,
    recyclerView: RecyclerView,
    private val nativeAds: List<NativeAd>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    SharedPreferences.OnSharedPreferenceChangeListener {


    /**
     * Set to true in loadNextPage and cleared when the request's coroutine ends. The scroll
     * listener checks it, so a new page is not requested while one is in flight.
     */
    private var isLoading = false
    private var itemLayoutRes = 0
    /**
     * Cached OR of the two unlock preferences. When true there are no ad rows, and row indexes
     * equal item indexes.
     */
    private var adsUnlocked: Boolean
    private var itemType = 0
    private var lastVisibleItem = 0
    private var totalItemCount = 0
    /**
     * onCreateViewHolder picks the holder type by comparing against this value and itemType (0).
     */
    private val adType = 1
    /**
     * Number of rows that may remain past the last visible row before the next page is requested.
     */
    private val visibleThreshold = 2

    init {
        // Stays registered until unregisterPreferenceListener is called.
        PreferenceManager.getDefaultSharedPreferences(activity)
            .registerOnSharedPreferenceChangeListener(this)
        val yearlyUnlocked =
            PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("ads_unlocked", false)
        val monthlyUnlocked =
            PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("ads_unlocked_month", false)
        adsUnlocked = yearlyUnlocked || monthlyUnlocked
        // Stores a snapshot of the initial list under the category name as the key;
        // onSharedPreferenceChanged writes the same key again.
        val json = Gson().toJson(mValues, object : TypeToken<List<CategoryItem>>() {}.type)
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putString(mCategory, json).apply()

        notifyDataSetChanged()
        itemLayoutRes = R.layout.fragment_bigview
        // The cast fails unless the RecyclerView already has a LinearLayoutManager attached.
        val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                totalItemCount = linearLayoutManager.itemCount
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()


                // NO_POSITION (-1) while no row shows
                if (lastVisibleItem >= 0) listener?.also {
                    // With ads hidden, the visible row index can be used directly as the item
                    // index.
                    if (adsUnlocked) {
                        it.onItemVisible(mValues[lastVisibleItem])
                    } else {
                        // Rows 18, 37, 56 and so on are ad rows, matching getItemViewType. For
                        // these rows a placeholder item flagged isAd is reported instead of a
                        // wallpaper.
                        if ((lastVisibleItem + 1) % 19 == 0 && lastVisibleItem > 0) {
                            it.onItemVisible(
                                CategoryItem(
                                    -1,
                                    1, "", "", "", "", "", "", -1, -1, "", "ad",
                                    isAd = true,
                                    adType = 0
                                )
                            )
                        } else {
                            // Subtracts the ad rows above this row. For example, row 39 maps to
                            // item 39 - 39 / 19 = 37.
                            it.onItemVisible(mValues[lastVisibleItem - lastVisibleItem / 19])
                        }
                    }
                }


                // Load the next page once the end of the list comes within the threshold
                if (!isLoading && totalItemCount <= lastVisibleItem + visibleThreshold) {
                    // With 40 rows, a page is requested once row 38 is visible, since 40 <= 38 +
                    // 2. Lists named My Wallpapers never page.
                    if (mCategory != "My Wallpapers") {
                        loadNextPage()
                    }
                }
            }
        })
    }

    /**
     * Callbacks to the host. onMessage receives an error text from a failed load. onStatusChanged
     * receives 0 when a page request starts and 1 after it ends. onItemVisible receives the item
     * under the last visible row.
     */
    interface PageListener {
        fun onMessage(message: String)
        fun onStatusChanged(status: Int)
        fun onItemVisible(item: CategoryItem)
    }


    /**
     * Only the first protocol name is used, so the list must not be empty. Passing null key and
     * trust managers makes init fall back to the platform defaults.
     */
    private fun createSslSocketFactory(protocols: List<String>): SSLSocketFactory {
        val sslContext = SSLContext.getInstance(protocols[0])
        sslContext.init(null, null, SecureRandom())
        return sslContext.socketFactory
    }


    /**
     * Runs on the main dispatcher and moves only the network read and JSON parse to IO. The list
     * change, the insert notification and the status callbacks then happen back on main, where
     * RecyclerView notifications must be made. A failed fetch leaves page empty, so nothing is
     * inserted.
     */
    private fun downloadDataBlockingLazy(
        mPackage: String,
        key: String,
        searchField: String,
        category: String?,
        getUnreleased: Boolean,
        limit: Int,
        offset: Int
    ) {
        GlobalScope.launch(Dispatchers.Main) {

            // Both values are written inside the IO block and read after it on main.
            var errorMessage: String? = null
            var page: List<CategoryItem> = ArrayList()
            withContext(Dispatchers.IO) {

                try {
                    val sb = StringBuilder()
                    // Builds a query string of URL-encoded name=value pairs; limit, offset and
                    // getUnreleased are appended as plain text.
                    sb.append("?")
                        .append(URLEncoder.encode("mPackage", "UTF-8"))
                        .append("=")
                        .append(URLEncoder.encode(mPackage, "UTF-8"))
                        .append("&")
                        .append(URLEncoder.encode("key", "UTF-8"))
                        .append("=")
                        .append(URLEncoder.encode(key, "UTF-8"))
                        .append("&")
                        .append(URLEncoder.encode("catName", "UTF-8"))
                        .append("=")
                        .append(URLEncoder.encode(category, "UTF-8"))
                        .append("&")
                        .append(URLEncoder.encode("searchField", "UTF-8"))
                        .append("=")
                        .append(URLEncoder.encode(searchField, "UTF-8"))
                        .append("&")
                        .append(URLEncoder.encode("limit", "UTF-8"))
                        .append("=")
                        .append(limit)
                        .append("&")
                        .append(URLEncoder.encode("offset", "UTF-8"))
                        .append("=")
                        .append(offset)
                        .append("&")
                        .append(URLEncoder.encode("getUnreleased", "UTF-8"))
                        .append("=")
                        .append(getUnreleased)

                    val url = URL(services?.SERVICE_URL + sb)
                    val urlConnection = url.openConnection() as HttpsURLConnection
                    // Forces a TLSv1.2 context for this one connection.
                    urlConnection.sslSocketFactory = createSslSocketFactory(listOf("TLSv1.2"))
                    urlConnection.requestMethod = "GET"

                    // use closes the reader, and with it the response stream, even when reading or
                    // parsing throws.
                    BufferedReader(InputStreamReader(urlConnection.inputStream)).use { bufferedReader ->
                        val response = StringBuffer()
                        var inputLine = bufferedReader.readLine()
                        while (inputLine != null) {
                            response.append(inputLine)
                            inputLine = bufferedReader.readLine()
                        }
                        Log.e("Response :", response.toString())
                        // The body must be a JSON array of CategoryItem. A malformed body throws a
                        // non-IO exception and falls into the code 3 branch below.
                        val tmpItems: List<CategoryItem> = Gson().fromJson(response.toString(), object : TypeToken<List<CategoryItem>>() {}.type
                        )
                        // The page is added on Main, together with its insert notification.
                        page = tmpItems
                    }
                } catch (e: Exception) {
                    // The main block below also clears this flag after every outcome.
                    isLoading = false

                    activity?.let {
                        e.printStackTrace()
                        Log.e("getting data error", e.toString())
                        // SocketTimeoutException is itself an IOException, so every network
                        // failure goes to the reachability check, while anything else gets code 3.
                        if (e !is IOException && e !is SocketTimeoutException) {
                            errorMessage = NetworkErrorSupport.helper.errorMessage(3, it)
                        } else {
                            // The result of isReachable(5000) picks code 2 when it returns true
                            // and code 1 when it returns false. The check runs on the IO
                            // dispatcher with the rest of this block.
                            if (NetworkErrorSupport.helper.isReachable(5000)) {
                                errorMessage = NetworkErrorSupport.helper.errorMessage(2, it)
                            } else {
                                errorMessage = NetworkErrorSupport.helper.errorMessage(1, it)
                            }
                        }


                    }
                }
            }



            // errorMessage is only set inside activity?.let above, so a null activity means no
            // message and no end status are sent.
            activity?.let {
                errorMessage?.also { msg ->
                    listener!!.onMessage(msg)
                }
                listener?.onStatusChanged(1)

            }

            if (page.isNotEmpty()) {
                // The new rows, ad rows among them, follow the old ones. For example, with 18
                // held and 9 loaded, this notifies (18, 10).
                val rows = itemCount
                // rows must be read before addAll, so that the difference in itemCount includes
                // any ad rows the new items create.
                mValues.addAll(page)
                notifyItemRangeInserted(rows, itemCount - rows)
            }
            // Cleared only after the insert, so the next scroll event already sees the larger
            // itemCount before it can request another page.
            isLoading = false
        }
    }

    private fun loadNextPage() {
        // Custom and My Wallpapers lists hold local file paths, which onBindViewHolder loads as a
        // File, so they never request server pages.
        if (mCategory != "My Wallpapers" && mCategory != "Custom") {
            isLoading = true
            listener?.onStatusChanged(0)
            // Requests nine items with mValues.size as the offset, so each page continues where
            // the last one ended. Ad rows do not count toward the offset.
            downloadDataBlockingLazy(
                "YOUR_PACKAGE_NAME",
                "YOUR_API_KEY", mSearchField, mCategory, false, 9, mValues.size
            )
        }
    }

    /**
     * Appends the item's file name for the current screen type to ITEMS_URL; any type other than
     * WIDE or FHD uses nameHD.
     */
    fun getImageUrl(item: CategoryItem): URL {
        return URL(
            when (screenType) {
                ScreenType.WIDE -> services?.ITEMS_URL + item.nameWide
                ScreenType.FHD -> services?.ITEMS_URL + item.nameFHD
                else -> services?.ITEMS_URL + item.nameHD
            }
        )
    }

    /**
     * Builds the thumbnail URL. For example, nameFHD "a_FHD.jpg" becomes PREVIEWS_URL +
     * "a_FHD_prev.jpg"; replace changes every occurrence of the suffix.
     */
    private fun getPreviewUrl(item: CategoryItem): URL {
        return URL(
            when (screenType) {
                ScreenType.WIDE -> services?.PREVIEWS_URL + item.nameWide.replace(
                    "_wide",
                    "_wide_prev"
                )
                ScreenType.FHD -> services?.PREVIEWS_URL + item.nameFHD.replace("_FHD", "_FHD_prev")
                else -> services?.PREVIEWS_URL + item.nameHD.replace("_HD", "_HD_prev")
            }
        )
    }


    /**
     * Undoes the registration made in init, so preference changes stop reaching this adapter.
     */
    fun unregisterPreferenceListener() {
            PreferenceManager.getDefaultSharedPreferences(activity)
                .unregisterOnSharedPreferenceChangeListener(this)

    }

    /**
     * One ad row after every 18 items. For example, 38 items give 38 + 2 = 40 rows.
     */
    override fun getItemCount(): Int {
        // Zero items give zero rows, because (0 - 1) / 18 truncates to 0.
        return if (adsUnlocked) {
            mValues.size
        } else
            mValues.size + (mValues.size - 1) / 18
    }


    override fun getItemViewType(position: Int): Int {
        return if (adsUnlocked) {
            itemType
        } else {

            // Position 18 is the first ad row, since (18 + 1) % 19 == 0; positions 0 to 17 are
            // wallpapers.
            if ((position + 1) % 19 == 0 && position > 0) {
                adType
            } else {
                itemType
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Nothing is bound while activity is null.
        activity?.also {

            if (holder.itemViewType == adType) {
                var ad: NativeAd? = null
                if (!adsUnlocked) {
                    // Row 18 takes ad 0 and row 37 takes ad 1. Once rows outnumber the ads, the
                    // first ad is reused.
                    if (nativeAds!!.size > position / 19) {
                        ad = nativeAds[position / 19]
                    } else {
                        if (nativeAds.isNotEmpty()) {
                            ad = nativeAds[0]
                        }
                    }
                }

                holder as AdViewHolder

                // With an empty ad list, binding stops here and the row keeps its current views.
                if (ad == null) return


                // A fresh NativeAdView is inflated on every bind, so the visibility and size
                // changes made below for missing assets never carry over to a recycled row. This
                // call must come before the view fields are read.
                holder.inflateAdView(it)

                // Asset views are registered here, filled below, and the ad is attached last with
                // setNativeAd.
                holder.adView?.iconView = holder.iconView
                holder.adView?.headlineView = holder.headlineView
                holder.adView?.advertiserView = holder.advertiserView
                holder.adView?.starRatingView = holder.starRatingView
                holder.adView?.storeView = holder.storeView
                holder.adView?.bodyView = holder.bodyView
                holder.adView?.mediaView = holder.mediaView
                holder.adView?.priceView = holder.priceView
                holder.adView?.callToActionView = holder.callToActionView


                // Check ad extras for social context
                if (ad.extras.containsKey("social_context")) {
                    val socialContext = ad.extras.getString("social_context")
                    if (socialContext != null && socialContext.isNotEmpty()) {
                        // Display and update social context view
                        holder.socialContextView?.layoutParams?.height =
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        holder.socialContextView?.visibility = View.VISIBLE
                        holder.socialContextView?.text = socialContext

                    } else {
                        // Hide social context view
                        holder.socialContextView?.layoutParams?.height = 0
                        holder.socialContextView?.visibility = View.GONE
                    }
                }

                if (ad.icon != null) {
                    // A missing icon also gets width 0, so the layout leaves no gap where it would
                    // be.
                    holder.iconView?.setImageDrawable(ad.icon.drawable)
                } else {
                    holder.iconView?.layoutParams?.width = 0
                    holder.iconView?.visibility = View.INVISIBLE
                }

                if (ad.mediaContent != null) {
                    holder.mediaView?.setMediaContent(ad.mediaContent)
                } else {
                    holder.mediaView?.visibility = View.INVISIBLE
                }

                if (ad.headline != null) {
                    holder.headlineView?.text = ad.headline
                } else {
                    holder.headlineView?.visibility = View.INVISIBLE
                }

                if (ad.advertiser != null) {
                    holder.advertiserView?.text = ad.advertiser
                } else {
                    holder.advertiserView?.visibility = View.INVISIBLE
                }

                if (ad.starRating != null ) {
                    // Rating and store are set VISIBLE explicitly; the other views rely on the
                    // fresh inflation for their default visibility.
                    holder.starRatingView?.visibility = View.VISIBLE
                    holder.starRatingView?.rating = ad.starRating!!.toFloat()
                } else {
                    holder.starRatingView?.visibility = View.INVISIBLE
                }

                if (ad.store != null) {
                    holder.storeView?.text = ad.store
                    holder.storeView?.visibility = View.VISIBLE
                } else {
                    holder.storeView?.visibility = View.INVISIBLE
                }

                if (ad.body != null) {
                    holder.bodyView?.text = ad.body
                } else {
                    holder.bodyView?.visibility = View.INVISIBLE
                }

                // A price of "0" is hidden just like a missing price.
                if (ad.price != null && ad.price !="0") {
                    holder.priceView?.text = ad.price
                } else {
                    holder.priceView?.visibility = View.INVISIBLE
                }

                if (ad.callToAction != null) {
                    holder.callToActionView?.text = ad.callToAction
                } else {
                    holder.callToActionView?.visibility = View.INVISIBLE
                }




                // This method tells the Google Mobile Ads SDK that you have finished populating your
                // native ad view with this native ad.

                holder.adView?.setNativeAd(ad)



            } else {

                // Shadows the parameter so it can be turned into an item index.
                var position = position;
                holder as PreviewViewHolder
                if (!adsUnlocked) {
                    // For example, row 20 becomes item 20 - 20 / 19 = 19.
                    position -= (position / 19)

                }
                // Clamps any row beyond the end of the list to the last item.
                position = if(position < mValues.size) { position } else {mValues.size-1}
                val item = mValues[position]
                // Local lists keep a file path in item.url and load it straight from disk with no
                // thumbnail. The dots are therefore hidden at once instead of waiting for a
                // listener.
                if (mCategory == "Custom" || mCategory == "My Wallpapers") {
                    it.runOnUiThread(HideProgressRunnable(holder))
                    val file = File(item.url)
                    GlideApp.with(it)
                        .load(file)
                        .listener(ImageLoadListener())
                        .into(holder.previewImage)

                } else {
                    // The dots stay visible until PreviewLoadListener hides them, on success or
                    // failure.
                    it.runOnUiThread(ShowProgressRunnable(holder))
                    // The small preview URL loads as a thumbnail while the full image for the
                    // screen type downloads.
                    GlideApp.with(it)
                        .load(getImageUrl(item))
                        .thumbnail(
                            Glide.with(it)
                                .load(getPreviewUrl(item))
                        )
                        .listener(PreviewLoadListener(it, holder))
                        .into(holder.previewImage)
                }
            }

        }



    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // Ad rows inflate only a CardView shell; the NativeAdView inside it is added later by
        // inflateAdView at bind time.
        return if (viewType == adType) {
            val adLayout = LayoutInflater.from(parent.context)
                .inflate(R.layout.ad_unified_parent_big, parent, false) as CardView
            AdViewHolder(adLayout)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(itemLayoutRes, parent, false)

            PreviewViewHolder(view)
        }
    }

    class PreviewViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        private val mView: View
        val previewImage: ImageView

        val loadingDots: LoadingDots

        init {
            this.mView = mView
            previewImage = mView.findViewById(R.id.big_preview2)
            loadingDots = mView.findViewById(R.id.indicator)
            loadingDots.visibility = View.INVISIBLE
            loadingDots.setDotsColor(Color.WHITE)
        }
    }

    /**
     * runOnUiThread runs this at once when called on the main thread and posts it otherwise.
     */
    private class ShowProgressRunnable internal constructor(private val holder: PreviewViewHolder) :
        Runnable {
        override fun run() {
            holder.loadingDots.visibility = View.VISIBLE
            holder.loadingDots.startAnimation()
        }

    }

    private class HideProgressRunnable internal constructor(private val holder: PreviewViewHolder) :
        Runnable {
        override fun run() {
            holder.loadingDots.stopAnimation()
            holder.loadingDots.visibility = View.INVISIBLE
        }

    }

    /**
     * Hides the dots on either outcome. Returning true from onLoadFailed tells Glide the failure
     * is handled, so the target does not receive an error drawable. Returning false from
     * onResourceReady lets Glide set the image on the target.
     */
    private class PreviewLoadListener internal constructor(
        private val activity: FragmentActivity,
        private val holder: PreviewViewHolder
    ) : RequestListener<Drawable?> {
        override fun onLoadFailed(
            e: GlideException?,
            model: Any,
            target: Target<Drawable?>,
            isFirstResource: Boolean
        ): Boolean {
            Log.e("Glide onLoadFailed", e?.message.toString())
            activity.runOnUiThread(HideProgressRunnable(holder))
            return true
        }

        override fun onResourceReady(
            resource: Drawable?,
            model: Any,
            target: Target<Drawable?>?,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            activity.runOnUiThread(HideProgressRunnable(holder))
            return false
        }
    }

    /**
     * Uses the same return contract for local-file loads but only logs failures, since no dots are
     * shown for them.
     */
    private class ImageLoadListener internal constructor() : RequestListener<Drawable?> {
        override fun onLoadFailed(
            e: GlideException?,
            model: Any,
            target: Target<Drawable?>,
            isFirstResource: Boolean
        ): Boolean {
            Log.e("Glide onLoadFailed", e?.message.toString())
            return true
        }

        override fun onResourceReady(
            resource: Drawable?,
            model: Any,
            target: Target<Drawable?>?,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            return false
        }
    }

    /**
     * The view fields stay null until inflateAdView runs, and each call replaces them with the
     * views of a newly inflated ad layout.
     */
    class AdViewHolder(parent: CardView) : RecyclerView.ViewHolder(parent) {
        private val cardView: CardView = parent

        var adView: NativeAdView? = null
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
        fun inflateAdView(context: Context) {
            val adLayout = cardView.findViewById<LinearLayout>(R.id.parent_big)
            val adView = LayoutInflater.from(context)
                .inflate(R.layout.ad_unified_big, adLayout, false) as NativeAdView
            // Removes the ad view from an earlier bind before adding the new one.
            adLayout.removeAllViews()
            adLayout.addView(adView)
            this.adView = adView
            iconView = adView.findViewById(R.id.ad_app_icon)
            headlineView = adView.findViewById(R.id.ad_headline)
            advertiserView = adView.findViewById(R.id.ad_advertiser)
            starRatingView = adView.findViewById(R.id.ad_stars)
            bodyView = adView.findViewById(R.id.ad_body)
            mediaView = adView.findViewById(R.id.ad_media)
            priceView = adView.findViewById(R.id.ad_price)
            storeView = adView.findViewById(R.id.ad_store)
            socialContextView = adView.findViewById(R.id.fb_social)
            callToActionView = adView.findViewById(R.id.ad_call_to_action)
        }
    }



    /**
     * adsUnlocked takes the new value of whichever flag changed. Only an unlock re-saves the list
     * and redraws the rows.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {

        when(key) {
            "ads_unlocked" -> {
                adsUnlocked = sharedPreferences!!.getBoolean(key, false)


                if (adsUnlocked) {
                    val json = Gson().toJson(
                        mValues,
                        object : TypeToken<List<CategoryItem>>() {}.type
                    )
                    sharedPreferences.edit().putString(mCategory, json).apply()
                    // A full refresh is needed because every position after the first ad row
                    // shifts once the ad rows vanish.
                    notifyDataSetChanged()
                }
            }
            "ads_unlocked_month" -> {
                adsUnlocked = sharedPreferences!!.getBoolean(key, false)

                if (adsUnlocked) {
                    val json = Gson().toJson(
                        mValues,
                        object : TypeToken<List<CategoryItem>>() {}.type
                    )
                    sharedPreferences.edit().putString(mCategory, json).apply()
                    notifyDataSetChanged()
                }
            }
        }


    }


}
