/*
 * Singleton Runnable whose run does nothing, for callers that need some Runnable but no action.
 */
package com.mirilor.wallpaper.hd.walls4u

object NoOpRunnable : Runnable {
    override fun run() {}
}
