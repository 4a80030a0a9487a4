/*
 * Runs the app's main screen. On create it sorts the display into a screen type, builds the
 * expandable menu and schedules a background job. When the server config callback returns, it
 * builds the services on the IO dispatcher and then opens the first entry of AppConfig.categories.
 * Every screen change goes through showFragment, which first closes any open big view and then
 * replaces R.id.content. A list fragment calls onCategoryOpened to lay the big pager over its own
 * items. The pageListener reports the visible item back, and the edit button sends that item to
 * PhotoEdit. The activity, its lists and its pagers share services, nativeAds, bigViewCategory and
 * visibleItem.
 */
package com.mirilor.wallpaper.hd.walls4u

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.NativeAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.mirilor.walls4u.R
import com.mirilor.wallpaper.hd.walls4u.custom.AnalyticsLogger
import com.mirilor.wallpaper.hd.walls4u.custom.ExpandableMenuAdapter
import com.mirilor.wallpaper.hd.walls4u.custom.Servers
import com.mirilor.wallpaper.hd.walls4u.data.AppConfig
import com.mirilor.wallpaper.hd.walls4u.data.CategoryItem
import com.mirilor.wallpaper.hd.walls4u.data.CategoryStorage
import com.mirilor.wallpaper.hd.walls4u.data.MenuModel
import com.mirilor.wallpaper.hd.walls4u.data.ScreenType
import com.mirilor.wallpaper.hd.walls4u.fragments.CategoryListFragment
import com.mirilor.wallpaper.hd.walls4u.fragments.MyBigViewRecyclerViewAdapter
import com.mirilor.wallpaper.hd.walls4u.fragments.SettingsFragment
import com.mirilor.wallpaper.hd.walls4u.notifications.QueryNewService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The main screen: the menu (behind the action bar's home button), the list of the chosen category
 * or colour, and the big view of an opened item with its button to the editor.
 */
class MainActivity : AppCompatActivity(), CategoryListFragment.OnCategoryInteractionListener {
    companion object {
        /**
         * Read only in onCreate, and only when the launching intent carries the Splash extra;
         * nothing is shown while it is null.
         */
        var preloadedInterstitial: InterstitialAd? = null
    }

    var progressBar: ProgressBar? = null
    var screenType = ScreenType.FHD
    /**
     * Stays null until the server callback has built the services, so a list opened from the menu
     * before that receives null.
     */
    private var services: Servers.Services? = null
    /**
     * This same list instance is handed to every list fragment and every big-view adapter, so they
     * all share the native ads.
     */
    private val nativeAds = ArrayList<NativeAd>()
    private lateinit var menu: ExpandableListView
    private lateinit var bigView: RecyclerView
    private lateinit var editButton: Button
    /**
     * Set by onCategoryOpened; openEditor compares it with "Custom" and "My Wallpapers" to tell
     * local files from server items.
     */
    private var bigViewCategory = ""
    /**
     * Reset to null each time a big view opens, so the edit button does nothing until the pager
     * reports an item.
     */
    private var visibleItem: CategoryItem? = null

    private val pageListener = object : MyBigViewRecyclerViewAdapter.PageListener {
        override fun onMessage(message: String) {
            Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show()
        }

        override fun onStatusChanged(status: Int) {
            // Only status 0 shows the progress bar; every other value hides it.
            progressBar?.visibility = if (status == 0) View.VISIBLE else View.INVISIBLE
        }

        override fun onItemVisible(item: CategoryItem) {
            visibleItem = item
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        progressBar = findViewById(R.id.progress)
        menu = findViewById(R.id.menu)
        bigView = findViewById(R.id.big_view)
        editButton = findViewById(R.id.edit_btn)
        // Tall screens (twice as high as wide, or more) are WIDE, full-HD widths FHD, the rest HD.
        val metrics = resources.displayMetrics
        val shortSide = minOf(metrics.widthPixels, metrics.heightPixels)
        // For example, 1080x2400 gives 2400 >= 2160, so WIDE; 1080x1920 gives 1920 < 2160 with a
        // short side of 1080, so FHD; 720x1280 is HD.
        screenType = when {
            maxOf(metrics.widthPixels, metrics.heightPixels) >= 2 * shortSide -> ScreenType.WIDE
            shortSide >= 1080 -> ScreenType.FHD
            else -> ScreenType.HD
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        AnalyticsLogger.setAnalytics(FirebaseAnalytics.getInstance(this))
        buildMenu()
        // Ad items are ignored, so only a real wallpaper ever reaches the editor.
        editButton.setOnClickListener { visibleItem?.takeUnless { it.isAd }?.let { openEditor(it) } }

        // The ad time is saved on every splash start, even when no interstitial was preloaded and
        // nothing is shown.
        if (intent.getBooleanExtra("Splash", false)) {
            preloadedInterstitial?.show(this)
            CategoryStorage().saveLastAdTime(this)
        }
        val scheduler = getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // Fixed job id 1973, so scheduling it again on each launch replaces the pending job rather
        // than adding a second one; it runs every 12 hours whenever any network is up.
        scheduler.schedule(
            JobInfo.Builder(1973, ComponentName(this, QueryNewService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(TimeUnit.HOURS.toMillis(12))
                .build()
        )

        // The result string is ignored; the callback is used only as the signal that the server
        // list is configured.
        Servers.setServersFromConfig(this, getString(R.string.servers), resources.getInteger(R.integer.server_timeout),
            object : Servers.ResultCallback {
                override fun onResult(result: String) {
                    CoroutineScope(Dispatchers.Main).launch {
                        // Building the services runs off the main thread; the first list opens
                        // only after it has finished, so that list gets non-null services.
                        services = withContext(Dispatchers.IO) { Servers.buildServices(this@MainActivity) }
                        openList(AppConfig.categories[0], "keywords")
                    }
                }
            })
    }

    private fun buildMenu() {
        // The listeners and tests rely on this order: group 0 Categories, 1 colours, 3 My
        // Wallpapers, 4 Custom, 5 Settings. Only the first two headers have children.
        val headers = listOf("Categories", "Select by Color", "New Wallpapers", "My Wallpapers", "Custom", "Settings")
            .map { MenuModel(true, it == "Categories" || it == "Select by Color", it) }
        // The child lists are keyed by the header instances themselves, and the child listener
        // looks them up with those same instances.
        val children = hashMapOf(
            headers[0] to AppConfig.categories.map { MenuModel(false, false, it) },
            headers[1] to AppConfig.colorNames.map { MenuModel(false, false, it) }
        )
        menu.setAdapter(ExpandableMenuAdapter.create(this, headers, children))
        // Groups with children expand; the others open their screen.
        menu.setOnGroupClickListener { _, _, group, _ ->
            val header = headers[group]
            // Settings opens its own fragment; every other childless header opens a list with the
            // same name.
            if (header.name == "Settings") {
                title = header.name
                showFragment(SettingsFragment.newInstance())
            } else if (!header.hasChildren) {
                openList(header.name, "keywords")
            }
            // Returning true consumes the click, so a leaf group never tries to expand; returning
            // false lets groups that have children expand or collapse.
            !header.hasChildren
        }
        // Group 0 children are categories, filtered by the keywords field; group 1 children are
        // colour names, filtered by the colors field.
        menu.setOnChildClickListener { _, _, group, child, _ ->
            openList(children.getValue(headers[group])[child].name, if (group == 0) "keywords" else "colors")
            true
        }
    }

    private fun openList(category: String, searchField: String) {
        title = category
        AnalyticsLogger().logViewItemList(category)
        // Passes the current services, possibly still null, and the shared nativeAds list.
        showFragment(CategoryListFragment.newInstance(3, category, searchField, null, services, nativeAds))
    }

    private fun showFragment(fragment: Fragment) {
        // Closing first unregisters the pager's preference listener and hides the edit button
        // before the content is replaced.
        closeBigView()
        menu.visibility = View.GONE
        supportFragmentManager.beginTransaction().replace(R.id.content, fragment).commit()
    }

    /**
     * Called by the list fragment when a preview is tapped; position is that preview's adapter
     * position.
     */
    override fun onCategoryOpened(position: Int, category: String, searchField: String, items: List<CategoryItem>) {
        bigViewCategory = category
        visibleItem = null
        // The adapter below takes the list's items through a cast to MutableList, so the list must
        // hand over a mutable list or the cast throws.
        bigView.layoutManager = LinearLayoutManager(this)
        // The big view pages into the list's own items, which the list saves when it closes.
        bigView.adapter = MyBigViewRecyclerViewAdapter(
            items as MutableList<CategoryItem>, pageListener, this, category, searchField, screenType,
            services, bigView, nativeAds
        )
        // Opens the pager at the tapped row; for example, tapping preview 5 shows row 5 first.
        bigView.scrollToPosition(position)
        bigView.visibility = View.VISIBLE
        editButton.visibility = View.VISIBLE
    }

    private fun closeBigView() {
        // Returns early when no big view is open, so showFragment can call it every time.
        val adapter = bigView.adapter as MyBigViewRecyclerViewAdapter? ?: return
        // Unregistering before the adapter is dropped stops it from reacting to later preference
        // changes.
        adapter.unregisterPreferenceListener()
        bigView.adapter = null
        bigView.visibility = View.GONE
        // The list behind is then told its data changed, because the pager may have added pages to
        // the list's shared items.
        editButton.visibility = View.GONE
        (supportFragmentManager.findFragmentById(R.id.content) as? CategoryListFragment)
            ?.recyclerView?.adapter?.notifyDataSetChanged()
    }

    private fun openEditor(item: CategoryItem) {
        // Local categories hand over the item's url as it is; server items hand over the adapter's
        // URL for this screen type.
        val local = bigViewCategory == "Custom" || bigViewCategory == "My Wallpapers"
        val adapter = bigView.adapter as MyBigViewRecyclerViewAdapter
        startActivity(
            Intent(this, PhotoEdit::class.java)
                .putExtra("file_url", if (local) item.url else adapter.getImageUrl(item).toString())
                .putExtra("categoryIsCustom", bigViewCategory == "Custom")
                .putExtra("categoryIsFav", bigViewCategory == "My Wallpapers")
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the home button is handled here; it toggles the menu.
        if (item.itemId != android.R.id.home) return super.onOptionsItemSelected(item)
        menu.visibility = if (menu.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        return true
    }

    override fun onBackPressed() {
        // Back closes the menu first, then an open big view, and only after that leaves the
        // activity.
        when {
            menu.visibility == View.VISIBLE -> menu.visibility = View.GONE
            bigView.adapter != null -> closeBigView()
            else -> super.onBackPressed()
        }
    }
}
