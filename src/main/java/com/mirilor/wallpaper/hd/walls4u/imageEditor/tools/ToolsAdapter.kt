package com.mirilor.wallpaper.hd.walls4u.imageEditor.tools

import com.mirilor.wallpaper.hd.walls4u.editor.LabelAdapter

/**
 * The editor's tool bar: one labelled button a tool.
 */
class ToolsAdapter(listener: Listener) :
    LabelAdapter<ToolType>(ToolType.values(), { context, tool -> context.getString(tool.label) }, listener::onToolSelected) {
    interface Listener {
        fun onToolSelected(toolType: ToolType)
    }
}
