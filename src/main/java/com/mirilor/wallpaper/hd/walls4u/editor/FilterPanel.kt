package com.mirilor.wallpaper.hd.walls4u.editor

import ja.burhanrashid52.photoeditor.PhotoFilter

/**
 * The filter list that slides in over the editor: one button a PhotoEditor filter.
 */
class FilterPanel {
    interface Listener {
        fun onFilterSelected(photoFilter: PhotoFilter)
    }

    class Adapter(listener: Listener) : LabelAdapter<PhotoFilter>(
        PhotoFilter.values(), { _, filter -> filter.name.lowercase().replace('_', ' ') }, listener::onFilterSelected
    )
}
