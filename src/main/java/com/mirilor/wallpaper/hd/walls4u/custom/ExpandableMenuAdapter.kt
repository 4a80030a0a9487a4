/*
 * Supplies rows for an expandable menu. Top-level entries come from a list of MenuModel headers,
 * and each header's sub-entries are looked up in a map keyed by that header. Instances should be
 * made with Factory.create, which sets context, headers and child data. The no-argument
 * constructor leaves them null, and several methods then throw on their !! checks. Group and child
 * rows inflate their own layouts, reuse convertView when one is passed, and show the MenuModel
 * name; group rows also get an icon chosen by their exact title. No observers are kept, so
 * changing the data after creation does not refresh a bound list.
 */
package com.mirilor.wallpaper.hd.walls4u.custom

import android.content.Context
import android.database.DataSetObserver
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListAdapter
import android.widget.TextView
import com.mirilor.wallpaper.hd.walls4u.data.MenuModel
import com.mirilor.walls4u.R

class ExpandableMenuAdapter : ExpandableListAdapter {

    //private data
    private var context: Context? = null
    private var headers: List<MenuModel>? = null
    /**
     * Lookups go through MenuModel's equals and hashCode; a header with no key in this map has no
     * children.
     */
    private var childData: HashMap<MenuModel, List<MenuModel>>? = null


    override fun getChild(groupPosition: Int, childPosition: Int): MenuModel {
        // Throws when the header has no entry in the map, while getChildrenCount reports 0 in that
        // case.
        return childData!![headers!![groupPosition]]!![childPosition];
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        // The id is just the position, so it repeats across groups; hasStableIds returns false to
        // match.
        return childPosition.toLong();
    }

    override fun getGroup(groupPosition: Int): MenuModel {
        return headers!![groupPosition]
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView

        val childText = getChild(groupPosition, childPosition).name

        if (convertView == null) {
            val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflated with no parent, so inflate ignores the layout attributes on the row
            // layout's root.
            convertView = inflater.inflate(R.layout.listgroup_child, null)
        }

        val txtListChild = convertView!!.findViewById<TextView>(R.id.lblListItem)

        txtListChild.text = childText
        return convertView
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // Example: headers [A, B] with map {A: [x, y]} give 2 for position 0 and 0 for position 1.
        return if (childData == null || headers == null) 0 else childData!![headers!![groupPosition]]?.size?:0;
    }

    /**
     * Both combined ids pass the plain id through, so group 0 and child 0 of any group share
     * combined id 0.
     */
    override fun getCombinedChildId(groupId: Long, childId: Long): Long {
        return childId
    }

    override fun getCombinedGroupId(groupId: Long): Long{
        return groupId;
    }

    override fun getGroupCount(): Int {
        // Throws if headers was never set; unlike getChildrenCount, it has no null fallback.
        return headers!!.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        val headerTitle = getGroup(groupPosition).name

        if (convertView == null) {
            val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = inflater.inflate(R.layout.listgroup_header, null)
        }

        val lblListHeader = convertView!!.findViewById<TextView>(R.id.lblListHeader)
        lblListHeader.setTypeface(null, Typeface.BOLD)
        lblListHeader.text = headerTitle

        // Titles must match exactly, including case. For any other title, a reused convertView
        // keeps whatever icon it already had.
        when (headerTitle) {
            "Categories" -> lblListHeader.setCompoundDrawablesWithIntrinsicBounds(R.drawable.list, 0, 0, 0)
            "Settings" -> lblListHeader.setCompoundDrawablesWithIntrinsicBounds(R.drawable.settings, 0, 0, 0)
            "Select by Color" -> lblListHeader.setCompoundDrawablesWithIntrinsicBounds(R.drawable.colors_pallete, 0, 0, 0)
            "New Wallpapers" -> lblListHeader.setCompoundDrawablesWithIntrinsicBounds(R.drawable.new_walls, 0, 0, 0)
            "Remove Ads" -> lblListHeader.setCompoundDrawablesWithIntrinsicBounds(R.drawable.remove_ads, 0, 0, 0)
            "About" -> lblListHeader.setCompoundDrawablesWithIntrinsicBounds(R.drawable.info, 0, 0, 0)
            "Custom" -> lblListHeader.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_brush_black_24dp, 0, 0, 0)
            "My Wallpapers" -> lblListHeader.setCompoundDrawablesWithIntrinsicBounds(R.drawable.my_walls, 0, 0, 0)
        }

        return convertView
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    /**
     * Every child row can be selected; no per-item rule applies.
     */
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    //region ExpandableListAdapter defaults

    override fun unregisterDataSetObserver(observer: DataSetObserver?) {}
    /**
     * Observers are dropped rather than stored, so nothing is ever told that the data changed.
     */
    override fun registerDataSetObserver(observer: DataSetObserver?) {}
    override fun onGroupExpanded(groupPosition: Int) {}
    override fun onGroupCollapsed(groupPosition: Int) {}
    /**
     * Reports non-empty even when there are no headers.
     */
    override fun isEmpty(): Boolean { return false }
    override fun areAllItemsEnabled(): Boolean { return true;}
    //endregion

    // Builds an adapter filled with the given headers and their children
    companion object Factory
    {
        // Stores the given list and map by reference, so later edits to them change what the
        // adapter returns, without notifying anyone.
        fun create(context: Context, listDataHeader: List<MenuModel>, listChildData: HashMap<MenuModel, List<MenuModel>>): ExpandableMenuAdapter
        {
            val expandableListAdapter = ExpandableMenuAdapter()
            expandableListAdapter.context = context
            expandableListAdapter.headers = listDataHeader
            expandableListAdapter.childData = listChildData
            return expandableListAdapter
        }

    }
}
