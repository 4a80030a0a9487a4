/*
 * Checks in the background whether the server has wallpapers newer than the last one seen and, if
 * so, posts a notification that opens MainActivity. onStartJob reads the default shared
 * preferences, makes sure the Servers list is filled, then runs requestNewCount off the main
 * thread. requestNewCount builds a GET query from the stored "last_id_from_db", reads the first
 * NewCount of the JSON reply, advances the stored id and calls showNotification. The stored id is
 * the only state carried between runs, and both the success and catch paths of requestNewCount's
 * try end the job with jobFinished and no retry.
 */
package com.mirilor.wallpaper.hd.walls4u.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.TaskStackBuilder
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mirilor.wallpaper.hd.walls4u.MainActivity
import com.mirilor.wallpaper.hd.walls4u.custom.Servers
import com.mirilor.wallpaper.hd.walls4u.data.AppConfig
import com.mirilor.wallpaper.hd.walls4u.data.NewCount
import com.mirilor.walls4u.R

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL
import java.net.URLEncoder
import java.security.SecureRandom

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QueryNewService : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // When the "notif_allow" preference is off (it defaults to on), returning false tells the
        // system no work is pending, so the job ends at once.
        if (!prefs.getBoolean("notif_allow", true))
            return false

        // The coroutine starts on Main but the network call runs on Dispatchers.Default; the catch
        // swallows anything requestNewCount throws outside its own try, such as from
        // Servers.buildServices.
        fun query() = CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.Default) {
                try {
                    requestNewCount(prefs, params)
                } catch (ex: Exception) {
                    // failures of the background query are ignored
                }
            }
        }
        // In a process where MainActivity never ran, the servers are configured first.
        if (Servers.sortedServers.isEmpty())
            // query is started only from the callback, so the request waits until the server list
            // is set; the callback's result string is not used.
            Servers.setServersFromConfig(this, getString(R.string.servers), resources.getInteger(R.integer.server_timeout),
                object : Servers.ResultCallback {
                    override fun onResult(result: String) {
                        query()
                    }
                })
        else query()
        // Returning true keeps the job alive until requestNewCount calls jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        // Returning false means a job stopped by the system is not rescheduled.
        return false
    }

    /**
     * Only the first entry of tlsVersions is used, so an empty list throws
     * IndexOutOfBoundsException.
     */
    private fun createSocketFactory(tlsVersions: List<String>): SSLSocketFactory? {
        // TLS context with the platform's default certificate validation
        val context = SSLContext.getInstance(tlsVersions[0])
        context.init(null, null, SecureRandom())
        return context.socketFactory
    }

    private fun requestNewCount(prefs: SharedPreferences, jobParams: JobParameters?) {
        Log.e("will request new", "from server: starting...")
        val servers: Servers.Services = Servers.buildServices(this)
        // Defaults to 0 on the first run, so the server is asked for every id above 0.
        val lastIdFromDB = prefs.getInt("last_id_from_db", 0)
        try {
            // Construct data
            var data = "?" + URLEncoder.encode("mPackage", "UTF-8") + "=" + URLEncoder.encode(
                "com.example.walls4u",
                "UTF-8"
            )
            data += "&" + URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode(
                "YOUR_API_KEY",
                "UTF-8"
            )
            data += "&" + URLEncoder.encode("catName", "UTF-8") + "=" + URLEncoder.encode(
                AppConfig.categories[0],
                "UTF-8"
            )
            data += "&" + URLEncoder.encode("searchField", "UTF-8") + "=" + URLEncoder.encode(
                "keywords",
                "UTF-8"
            )
            // The numeric id is appended unencoded; with a stored id of 120 the query ends in
            // "&biggerThan=120&getUnreleased=false".
            data += "&" + URLEncoder.encode("biggerThan", "UTF-8") + "=" + lastIdFromDB
            data += "&" + URLEncoder.encode("getUnreleased", "UTF-8") + "=false"

            // Defined URL  where to send data
            val url = URL(servers.NEW_SUM_URL + data)

            // The cast holds only for an https NEW_SUM_URL; otherwise ClassCastException reaches
            // the catch below.
            val conn = url.openConnection() as HttpsURLConnection
            val socketFactory = createSocketFactory(listOf("TLSv1.2"))
            conn.sslSocketFactory = socketFactory
            conn.requestMethod = "GET"

            // use closes the reader even when reading or parsing throws.
            BufferedReader(InputStreamReader(conn.getInputStream())).use { reader ->
                val sb = StringBuffer()
                var line: String?
                // Read Server Response
                while (reader.readLine().also { line = it } != null) {
                    // Append server response in string
                    sb.append(line)
                }
                Log.e("Response :", sb.toString())
                val gson = Gson()
                // Only element 0 of the JSON array is read; an empty array throws and ends in the
                // catch.
                val newCount = gson.fromJson<List<NewCount>>(
                    sb.toString(),
                    object : TypeToken<List<NewCount>>() {}.type
                )[0]
                if (newCount.ids != 0L) {
                    // The stored id advances by the returned count: 120 plus ids 5 stores 125, and
                    // the next run asks for ids above 125.
                    prefs.edit().putInt("last_id_from_db", lastIdFromDB + newCount.ids.toInt())
                        .apply()
                    showNotification()
                }
                // Called inside use, so the job is reported finished only after the reply is
                // handled; false asks for no retry.
                jobFinished(jobParams, false)
            }
        } catch (ex: Exception) {
            jobFinished(jobParams, false)
            return
        }
    }

    private fun showNotification() {
        // The app name is both channel id and name, so every call targets the same channel.
        val channelId = getString(R.string.app_name)
        val description = getString(R.string.app_notif_channel)
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance: Int = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(channelId, channelId, importance)
            channel.description = description
            channel.setShowBadge(true)
            notificationManager.createNotificationChannel(channel)
        }
        val contentView = RemoteViews(packageName, R.layout.custom_notification)
        val resultIntent = Intent(this, MainActivity::class.java)
        val stackBuilder = TaskStackBuilder.create(this)
        // Adds the activities declared as parents of MainActivity so back navigation from the
        // opened screen passes through them.
        stackBuilder.addParentStack(MainActivity::class.java)
        stackBuilder.addNextIntent(resultIntent)
        // FLAG_UPDATE_CURRENT makes a repeat call with request code 0 update the existing
        // PendingIntent.
        val resultPendingIntent: PendingIntent =
            stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)!!
        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(this, channelId)
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
        builder.setCustomContentView(contentView)
        builder.setSmallIcon(R.mipmap.set_wallpaper)
        builder.setLargeIcon(BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher))
        builder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        builder.setContentIntent(resultPendingIntent)
        // The fixed id 1973 makes each new notification replace the previous one.
        notificationManager.notify(1973, builder.build())
    }
}
