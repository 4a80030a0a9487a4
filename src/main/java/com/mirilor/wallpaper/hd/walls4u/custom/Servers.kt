/*
 * Picks which configured servers the app talks to and builds its endpoint URLs from them.
 * setServersFromConfig parses a JSON server list, finds an approximate device location from its
 * time zone in a bundled map, and sorts the servers nearest first. buildServices then probes the
 * current HTTPS and HTTP candidates and joins their addresses with fixed paths. All state lives in
 * the companion object: the sorted list and two indices into it are shared by the probes and the
 * base URL getters. For that reason setServersFromConfig has to finish before buildServices can
 * yield real hosts.
 */
package com.mirilor.wallpaper.hd.walls4u.custom

import android.content.Context
import androidx.annotation.Keep
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mirilor.walls4u.R
import mirilor.com.live.wallpaper.pixel4d.objects.LocaleData
import java.io.ObjectInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.Comparator
import java.util.HashMap
import java.util.TimeZone
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Servers {
    /**
     * Receives "ok" when every configuration step succeeded, or "error" when parsing the JSON or
     * reading the time zone map failed.
     */
    interface ResultCallback {
        fun onResult(result: String)
    }

    @Keep
    data class Services(
        val SERVICE_URL: String,
        val ON_TOP_URL: String,
        val NEW_SUM_URL: String,
        val ITEMS_URL: String,
        val PREVIEWS_URL: String,
        val ADD_DOWNLOAD: String,
        val ADD_LIKE: String
    ) {
        override fun toString(): String {
            return "services(SERVICE_URL='$SERVICE_URL', ON_TOP_URL='$ON_TOP_URL', NEW_SUM_URL='$NEW_SUM_URL', ITEMS_URL='$ITEMS_URL', PREVIEWS_URL='$PREVIEWS_URL', ADD_DOWNLOAD='$ADD_DOWNLOAD', ADD_LIKE='$ADD_LIKE')"
        }
    }

    companion object {
        private const val LIST_LAZY_URL = ":8443/Walls/rs/WallsService/listLazy"
        private const val ON_TOP_URL = ":8443/Walls/rs/WallsService/onTop"
        private const val NEW_COUNT_URL = ":8443/Walls/rs/WallsService/newCount"
        private const val STATIC_PATH = "/static/"
        private const val PREVIEWS_PATH = "/static/previews/"
        private const val ADD_DOWNLOAD_URL = ":8443/Walls/rs/WallsService/addDownload"
        private const val ADD_LIKE_URL = ":8443/Walls/rs/WallsService/addLike"

        private const val PING_HTTP_URL = ":80/test.html"
        private const val CODE_HTTP_PING = 200
        private const val PING_HTTPS_URL = ":8443/test.jsp"
        private const val CODE_HTTPS_PING = 200

        /**
         * Reference point for sorting, which stays at (0,0) until the time zone map has been read.
         */
        private var deviceLocation: LocaleData = LocaleData("Undefined", 0.0, 0.0)
        private var timezoneMap: HashMap<String, LocaleData>? = null
        private var serverList: List<LocaleData> = ArrayList()
        var sortedServers: List<LocaleData> = ArrayList()
        /**
         * Used as both the connect and the read timeout of each probe, and replaced by
         * setServersFromConfig.
         */
        private var timeoutMillis = 5000

        /**
         * Indices into sortedServers of the current HTTP and HTTPS candidates. The probes move
         * them forward after failures, and resetIndices puts both back on the nearest server.
         */
        private var httpIndex = 0
        private var httpsIndex = 0

        // With no server configured the URLs name none ("null"), so their requests fail
        private val httpBaseUrl: String get() = "http://${sortedServers.getOrNull(httpIndex)?.ip}"
        private val httpsBaseUrl: String get() = "https://${sortedServers.getOrNull(httpsIndex)?.ip}"

        private fun resetIndices() {
            httpsIndex = 0
            httpIndex = 0
        }

        /**
         * Performs blocking network I/O on the calling thread. HTTPS is probed first because its
         * failure also moves httpIndex, so the HTTP probe then tests the next server: with both
         * indices at 0 and server 0 failing HTTPS, both become 1. The list, count, download and
         * like endpoints use the HTTPS base, while static files and previews use the HTTP base.
         */
        fun buildServices(context: Context?): Services {
            probeHttpsServer()
            probeHttpServer()

            return Services(
                httpsBaseUrl + LIST_LAZY_URL,
                httpsBaseUrl + ON_TOP_URL,
                httpsBaseUrl + NEW_COUNT_URL,
                httpBaseUrl + STATIC_PATH,
                httpBaseUrl + PREVIEWS_PATH,
                httpsBaseUrl + ADD_DOWNLOAD_URL,
                httpsBaseUrl + ADD_LIKE_URL

            )
        }

        private fun sortServersByDistance() {
            // Nearest servers first, by haversine distance from the time zone's location
            val siteDistanceComparator = SiteDistanceComparator()
            // Sorting a copy leaves serverList in config order, which is the fallback when sorting
            // throws.
            sortedServers = serverList.sortedWith(siteDistanceComparator)
        }

        /**
         * Orders sites by their distance to deviceLocation as it stands at comparison time.
         * sortedWith is stable, so sites at equal distance keep their config order.
         */
        private class SiteDistanceComparator : Comparator<LocaleData> {
            override fun compare(site1: LocaleData, site2: LocaleData): Int {

                val distance1 = haversineDistance(
                    site1.lat, site1.lng, deviceLocation.lat, deviceLocation.lng
                )
                val distance2 = haversineDistance(
                    site2.lat, site2.lng, deviceLocation.lat, deviceLocation.lng
                )
                return compareValues(distance1, distance2)
            }

        }

        /**
         * Great-circle distance in meters on a sphere of radius 6371 km. For two points one degree
         * of latitude apart, a is about 7.6e-5, c about 0.01745 rad, and the result about 111,195
         * m. With altitude 0, the final square root returns d unchanged.
         */
        private fun haversineDistance(
            lat1: Double, lng1: Double, lat2: Double, lng2: Double
        ): Double {
            val earthRadius = 6371
            val dLat = Math.toRadians(lat2 - lat1)
            val dLng = Math.toRadians(lng2 - lng1)
            val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(
                Math.toRadians(lat2)
            ) * sin(dLng / 2) * sin(dLng / 2)
            val c = 2 * atan2(sqrt(a), sqrt(1 - a))
            val d = earthRadius * c * 1000 // Convert to meters
            val altitude = 0.0 // Assuming altitude is 0 for simplicity
            return sqrt(d.pow(2) + altitude.pow(2))
        }


        fun setServersFromConfig(
            context: Context, json: String, timeout: Int, callback: ResultCallback
        ) {
            timeoutMillis = timeout
            // The work runs on the IO dispatcher and the callback back on the main thread, and the
            // scope is not kept, so nothing cancels it.
            val coroutineScope = CoroutineScope(Dispatchers.Main)
            var res = "ok"
            coroutineScope.launch {

                withContext(Dispatchers.IO) {
                    try {
                        val type = object : TypeToken<List<LocaleData>>() {}.type
                        val list: List<LocaleData> = Gson().fromJson(json, type)
                        serverList = list
                    } catch (ex: Exception) {
                        // keep the previous server list
                        res = "error"
                    }
                    try {
                        // Java-deserializes a HashMap keyed by time zone id from a raw resource,
                        // and any failure here leaves deviceLocation as it was.
                        val mapFile = context.resources.openRawResource(R.raw.tzones)
                        val inputStream = ObjectInputStream(mapFile)
                        timezoneMap = inputStream.use { it.readObject() } as HashMap<String, LocaleData>
                        timezoneMap?.run {
                            // A zone missing from the map, or mapped to (0,0), ends up at the
                            // fixed fallback coordinate below, so the sort still has a reference
                            // point.
                            deviceLocation = this[TimeZone.getDefault().id] ?: LocaleData("Undefined", 0.0, 0.0)
                            if (deviceLocation.lat == 0.0 && deviceLocation.lng == 0.0) {
                                deviceLocation.lat = 49.4075
                                deviceLocation.lng = 11.1649
                            }
                        }
                    } catch (exception: Exception) {
                        res = "error"
                    }
                    try {
                        sortServersByDistance()
                        // Restarts probing at the nearest server of the new order.
                        resetIndices()
                    } catch (exception: Exception) {
                        // The unsorted list is used if the comparator throws.
                        sortedServers = serverList
                    }

                }
                callback.onResult(res)
            }
        }

        //---------------------------------------- PING--------------------------------------------

        private fun probeHttpsServer() = try {
            // Restarts at the first server when the list has shrunk below the index.
            if (httpsIndex >= sortedServers.size) httpsIndex = 0
            val prefix = "https://${sortedServers[httpsIndex].ip}"
            val urlHttps = URL(prefix + PING_HTTPS_URL)
            val httpsUrlCon = urlHttps.openConnection() as HttpsURLConnection
            with(httpsUrlCon) {
                requestMethod = "GET"
                connectTimeout = timeoutMillis
                readTimeout = timeoutMillis
                sslSocketFactory = createSslSocketFactory(listOf("TLSv1.2"))
                connect()
                // Any status other than 200 counts as a failure. The indices are clamped at the
                // last server: with three servers, repeated failures go 0, 1, 2 and then stay on 2
                // rather than wrapping around.
                if (this.responseCode != CODE_HTTPS_PING) {
                    httpIndex = min(sortedServers.size - 1, httpIndex + 1)
                    httpsIndex = min(sortedServers.size - 1, httpsIndex + 1)
                }

            }

        } catch (ex: Exception) {
            // An unreachable host, a timeout, a TLS error or an empty list also advances both
            // indices.
            ex.printStackTrace()
            httpIndex = min(sortedServers.size - 1, httpIndex + 1)
            httpsIndex = min(sortedServers.size - 1, httpsIndex + 1)

        }

        fun probeHttpServer() = try {
            if (httpIndex >= sortedServers.size) httpIndex = 0
            val prefix = "http://${sortedServers[httpIndex].ip}"
            val urlHttp = URL(prefix + PING_HTTP_URL)
            val httpUrlCon = urlHttp.openConnection() as HttpURLConnection
            with(httpUrlCon) {
                requestMethod = "GET"
                connectTimeout = timeoutMillis
                readTimeout = timeoutMillis
                connect()
                // An HTTP failure moves only httpIndex, so the HTTPS choice is unaffected.
                if (this.responseCode != CODE_HTTP_PING) {
                    httpIndex = min(sortedServers.size - 1, httpIndex + 1)
                }

            }

        } catch (ex: Exception) {
            ex.printStackTrace()
            httpIndex = min(sortedServers.size - 1, httpIndex + 1)
        }


        private fun createSslSocketFactory(protocol: List<String>): SSLSocketFactory {
            // Only the first protocol name is used, and a new context is built for every HTTPS
            // probe.
            val ctx = SSLContext.getInstance(protocol[0])
            // Null trust managers: the platform's default certificate checks
            ctx.init(null, null, SecureRandom())
            return ctx.socketFactory
        }
    }
}
