/*
 * Configures Servers from JSON through configureServers and checks three things: the order by
 * distance from the location of the device's time zone, the "ok" or "error" result, and that
 * buildServices skips a server that does not answer. Tests change the JVM default time zone, which
 * the @After puts back. servers() lists nuremberg first and new york second, taking the IPs in
 * that order.
 */
package com.mirilor.wallpaper.hd.walls4u

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mirilor.wallpaper.hd.walls4u.custom.Servers
import com.mirilor.wallpaper.hd.walls4u.data.CategoryItem
import java.net.URL
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Server choice: nearest first by the device's time zone, ping, service URLs. */
@RunWith(RobolectricTestRunner::class)
class ServersTest {
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    private fun servers(vararg ips: String) = """[{"name":"nuremberg","lat":49.45,"lng":11.08,"ip":"${ips[0]}"},
        {"name":"new york","lat":40.71,"lng":-74.0,"ip":"${ips[1]}"}]"""

    @Test
    fun nearestServerComesFirst() {
        // Toronto is nearer New York, so new york comes first even though it is listed second.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Toronto"))
        assertEquals("ok", configureServers(servers("10.0.0.1", "10.0.0.2")))
        assertEquals(listOf("new york", "nuremberg"), Servers.sortedServers.map { it.name })
    }

    @Test
    fun zoneMissingFromMapSortsFromTheDefaultLocation() {
        // An offset zone with no map entry sorts from the default location, which puts nuremberg
        // first.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"))
        assertEquals("ok", configureServers(servers("10.0.0.2", "10.0.0.1")))
        assertEquals(listOf("nuremberg", "new york"), Servers.sortedServers.map { it.name })
    }

    @Test
    fun unreadableListIsAnErrorAndAnEmptyOneNamesNoServer() {
        assertEquals("error", configureServers("not a list"))
        configureServers("[]")
        // With an empty list, the host in the URL is the text null.
        assertEquals("https://null:8443/Walls/rs/WallsService/listLazy", Servers.buildServices(null).SERVICE_URL)
    }

    @Test
    fun silentNearestServerGivesWayToTheNext() {
        TestServer.ensureRunning()
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
        configureServers(servers("127.0.0.2", "127.0.0.1")) // nothing answers on 127.0.0.2
        val services = Servers.buildServices(null)
        // Berlin puts nuremberg first, so getting new york shows the silent server was passed
        // over. The service is https on port 8443, and images are http on port 80.
        assertEquals("https://127.0.0.1:8443/Walls/rs/WallsService/listLazy", services.SERVICE_URL)
        assertEquals("http://127.0.0.1/static/", services.ITEMS_URL)

        val json = URL(services.SERVICE_URL + "?catName=Nature&searchField=keywords&limit=5&offset=0").readText()
        val items: List<CategoryItem> = Gson().fromJson(json, object : TypeToken<List<CategoryItem>>() {}.type)
        assertEquals(5, items.size)
    }
}
