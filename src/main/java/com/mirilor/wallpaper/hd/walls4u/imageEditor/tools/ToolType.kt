package com.mirilor.wallpaper.hd.walls4u.imageEditor.tools

import com.mirilor.walls4u.R

/**
 * The editor's tools, in the order the tool bar shows them, each with its label.
 */
enum class ToolType(val label: Int) {
    BRUSH(R.string.label_brush),
    TEXT(R.string.label_text),
    ERASER(R.string.label_eraser),
    FILTER(R.string.label_filter),
    EMOJI(R.string.label_emoji)
}
