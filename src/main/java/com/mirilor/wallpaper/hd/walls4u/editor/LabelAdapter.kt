/*
 * Adapts an array of entries to a row of plain text buttons for a RecyclerView. The label function
 * names each entry, and onClick receives the tapped entry. Subclasses only supply the array and
 * the two functions.
 */
package com.mirilor.wallpaper.hd.walls4u.editor

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mirilor.walls4u.R

/**
 * A row of labelled buttons, one an entry; a click hands the entry to onClick.
 */
open class LabelAdapter<T>(
    private val entries: Array<T>,
    private val label: (Context, T) -> String,
    private val onClick: (T) -> Unit
) : RecyclerView.Adapter<LabelAdapter.ViewHolder>() {
    /**
     * The button is the whole item view; no layout is inflated.
     */
    class ViewHolder(val button: TextView) : RecyclerView.ViewHolder(button)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val button = TextView(parent.context)
        button.setBackgroundResource(R.drawable.btn_bg)
        button.setTextColor(Color.WHITE)
        button.setPadding(32, 24, 32, 24)
        return ViewHolder(button)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val entry = entries[position]
        // The label function receives the button's context, so a label can be looked up from
        // string resources.
        holder.button.text = label(holder.button.context, entry)
        // The listener is set again on every bind, so a recycled button always hands over the
        // entry it currently shows.
        holder.button.setOnClickListener { onClick(entry) }
    }

    /**
     * One button per array entry; an empty array shows no buttons.
     */
    override fun getItemCount() = entries.size
}
