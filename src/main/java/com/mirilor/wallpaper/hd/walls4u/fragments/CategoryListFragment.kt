/*
 * Shows one wallpaper category as a list or grid of CategoryItem entries and reports a tapped
 * entry to the host activity. newInstance stores items, services and ads in fields, and puts the
 * column count, category and search text in the arguments; onCreate reads those arguments back.
 * onCreateView fills items from JPEG files in a pictures folder for the two local categories, or
 * from CategoryStorage when the list is still empty. It then hands the list to the adapter. Each
 * tap saves the list and sets needsSave, so onDestroyView saves once more and unregisters the
 * adapter's preference listener.
 */
package com.mirilor.wallpaper.hd.walls4u.fragments

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.nativead.NativeAd
import com.mirilor.walls4u.R
import com.mirilor.wallpaper.hd.walls4u.MainActivity
import com.mirilor.wallpaper.hd.walls4u.custom.Servers
import com.mirilor.wallpaper.hd.walls4u.data.CategoryItem
import com.mirilor.wallpaper.hd.walls4u.data.CategoryStorage
import java.io.File
import java.io.FileFilter

class CategoryListFragment : Fragment() {
    /**
     * Callback the host activity must implement, since onAttach throws otherwise; it receives the
     * tapped position with the category, the search text and the whole item list.
     */
    interface OnCategoryInteractionListener {
        fun onCategoryOpened(
            position: Int,
            category: String,
            searchField: String,
            items: List<CategoryItem>
        )
    }

    /**
     * Set by an item tap and read in onDestroyView, which writes items through CategoryStorage
     * again and then clears it.
     */
    var needsSave = false
    private var columnCount = 1
    private var listener: OnCategoryInteractionListener? = null
    var services: Servers.Services? = null
    private var category = ""
    private var searchField = ""
    /**
     * The adapter receives this list by reference in onCreateView, so assigning a new list after
     * that leaves the adapter on the old one.
     */
    var items: MutableList<CategoryItem> = ArrayList()
    var nativeAds: List<NativeAd>? = null
    lateinit var recyclerView: RecyclerView

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnCategoryInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnCategoryInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only newInstance writes these arguments; a fragment made another way keeps one column
        // and empty category and search text.
        arguments?.let {
            columnCount = it.getInt(ARG_COLUMN_COUNT)
            category = it.getString(ARG_CATEGORY).toString()
            searchField = it.getString(ARG_SEARCHFIELD).toString()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_categoryitem_list, container, false)
        recyclerView = view.findViewById(R.id.list)

        // These two category names are read from files on the device instead of CategoryStorage,
        // and the list is rebuilt from disk on every view creation, dropping earlier contents.
        val isLocal = category == "Custom" || category == "My Wallpapers"
        if (isLocal) {
            items.clear()
            val folder = if (category == "Custom") "walls4uCustom" else "walls4u"
            // From Android 10 (Q) the app's own external pictures directory is used, and older
            // versions use the shared public Pictures directory; for example, "Custom" on Q gives
            // that app directory plus "walls4uCustom".
            val path = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                File(
                    (activity?.applicationContext
                        ?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.absolutePath), folder
                )
            } else {
                File(
                    Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES
                    ).toString(), folder
                )
            }
            // A missing folder or a null listing leaves items empty instead of failing.
            if (path.exists()) {
                val files = path.listFiles(JpgFileFilter)
                if (files != null) {
                    for (file in files) {
                        // Every file becomes an entry with id -100 and the label "My Wallpapers",
                        // whichever local category was opened; only the absolute path differs.
                        items.add(
                            CategoryItem(
                                -100, 0, file.absolutePath, "My Wallpapers",
                                "CC0", "", "", "", 0,
                                0, "", "", false, 0
                            )
                        )
                    }
                }
            }
        } else {
            // Items passed through newInstance are kept, and storage is read only when none were
            // given; the !! throws if there is no activity at this point.
            if (items.isEmpty()) {
                items = CategoryStorage().loadCategories(
                    activity?.applicationContext!!,
                    category
                ).toMutableList()
            }
        }

        // Set the adapter
        if (view is RecyclerView) {
            with(view) {
                // A count of 1 or less gives a single-column list, and 3 gives a three-column
                // grid.
                layoutManager = when {
                    columnCount <= 1 -> LinearLayoutManager(context)
                    else -> GridLayoutManager(context, columnCount)
                }
                adapter = MyCategoryItemRecyclerViewAdapter(
                    items,
                    object :
                        MyCategoryItemRecyclerViewAdapter.OnItemActionListener {
                        // Saves the list before handing it to the host, then marks it for one more
                        // save when the view is destroyed.
                        override fun onItemClick(position: Int) {
                            if (activity != null) {
                                CategoryStorage().saveCategories(
                                    category,
                                    activity!!.applicationContext, items
                                )
                            }
                            needsSave = true
                            listener?.apply { onCategoryOpened(position, category, searchField, items) }
                        }

                        // State 0 shows the activity's progress bar and 1 hides it, while other
                        // values change nothing; the cast expects the host to be MainActivity.
                        override fun onLoadingState(state: Int) {
                            if (activity != null) {
                                when (state) {
                                    0 -> {
                                        val progressBar = (activity as MainActivity).progressBar
                                        progressBar?.visibility = View.VISIBLE
                                    }
                                    1 -> {
                                        val progressBar = (activity as MainActivity).progressBar
                                        progressBar?.visibility = View.INVISIBLE
                                    }
                                }
                            }
                        }

                        override fun onErrorMessage(error: String) {
                        }
                    }, activity,
                    category, searchField, (activity as MainActivity).screenType, services, view, nativeAds
                )
            }
        }
        return view
    }


    override fun onDestroyView() {
        // Saves only if an item was tapped since the view was built, then clears the flag so a
        // later destroy does not save again.
        if (needsSave) {
            if (activity != null) {
                CategoryStorage().saveCategories(
                    category, activity!!.applicationContext,
                    items
                )
            }
            needsSave = false
        }
        // Any failure while unregistering, such as an adapter of another type, is swallowed so
        // that destruction goes on.
        if (view != null) {
            try {
                (recyclerView.adapter as MyCategoryItemRecyclerViewAdapter).unregisterPreferenceListener()
            } catch (ignored: Exception) {

            }
        }

        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared on detach, not with the view: a view made again without a new onAttach keeps it
        listener = null
    }

    companion object {
        const val ARG_COLUMN_COUNT = "column-count"
        const val ARG_CATEGORY = "category"
        const val ARG_SEARCHFIELD = "search-field"

        /**
         * Items, services and ads are stored in fields, not in the arguments Bundle, so only the
         * column count, category and search text live in the Bundle; a null items list becomes an
         * empty one.
         */
        @JvmStatic
        fun newInstance(
            columnCount: Int, category: String, searchField: String,
            items: MutableList<CategoryItem>?,
            services: Servers.Services?,
            nativeAds: List<NativeAd>?
        ) = CategoryListFragment()
            .apply {
                this.services = services
                this.items = items ?: ArrayList()
                this.nativeAds = nativeAds

                arguments = Bundle().apply {
                    putInt(ARG_COLUMN_COUNT, columnCount)
                    putString(ARG_CATEGORY, category)
                    putString(ARG_SEARCHFIELD, searchField)
                }
            }
    }

    /**
     * Compares the text after the last dot case-sensitively, so "a.jpg" and "a.jpeg" pass while
     * "a.JPG" and "a.png" do not.
     */
    private object JpgFileFilter : FileFilter {
        override fun accept(file: File): Boolean {
            return file.extension == "jpg" || file.extension == "jpeg"
        }
    }
}
