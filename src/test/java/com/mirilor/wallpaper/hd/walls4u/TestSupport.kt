package com.mirilor.wallpaper.hd.walls4u

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.mirilor.walls4u.R
import com.mirilor.wallpaper.hd.walls4u.custom.Servers
import com.mirilor.wallpaper.hd.walls4u.fragments.CategoryListFragment
import java.net.Socket
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the wallpaper server stand-in (stubs/server) once, unless one is already running. */
object TestServer {
    private fun answers(port: Int) = try {
        Socket("127.0.0.1", port).close(); true
    } catch (e: Exception) {
        false
    }

    fun ensureRunning() {
        if (answers(8443) && answers(80)) return
        val process = ProcessBuilder("java", "stubs/server/WallServer.java").inheritIO().start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        waitFor(60_000) { answers(8443) && answers(80) }
    }
}

/** Runs the main looper until [done] holds, its clock keeping pace, while background work goes on. */
fun waitFor(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Adds up the rows that an adapter reports inserted. */
class InsertedRows : RecyclerView.AdapterDataObserver() {
    var rows = 0
    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
        rows += itemCount
    }
}

/** The list MainActivity shows, if any. */
fun MainActivity.list() = supportFragmentManager.findFragmentById(R.id.content) as? CategoryListFragment

/** The list shows rows: its page has reached the main thread, so none lands in a later test. */
fun MainActivity.listShown() = ((list()?.view as? RecyclerView)?.childCount ?: 0) > 0

const val LOCAL_SERVER = """[{"name":"local","lat":49.4,"lng":11.1,"ip":"127.0.0.1"}]"""

/** Hands [Servers] a server list as MainActivity does; answers what its callback reported. */
fun configureServers(json: String = LOCAL_SERVER): String {
    var outcome: String? = null
    Servers.setServersFromConfig(RuntimeEnvironment.getApplication(), json, 2000,
        object : Servers.ResultCallback {
            override fun onResult(result: String) {
                outcome = result
            }
        })
    waitFor { outcome != null }
    return outcome!!
}
