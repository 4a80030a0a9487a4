/*
 * Builds a settings screen whose rows open outside pages and apps, plus one switch that toggles a
 * stored preference. onCreateView inflates the layout and gives each row a click listener. The
 * store and rate rows open market links, and the store row falls back to a web address. The
 * privacy and terms rows open web pages, support opens an email chooser, and the social row opens
 * a page through resolveFacebookUrl. The notification switch reads and writes the boolean
 * "notif_allow" in default shared preferences and keeps its label in step.
 */
package com.mirilor.wallpaper.hd.walls4u.fragments

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.mirilor.walls4u.BuildConfig
import com.mirilor.walls4u.R

class SettingsFragment : Fragment() {
    private val pageUrl = "https://www.facebook.com/ExampleDeveloper"
    private val pageName = "ExampleDeveloper"

    /**
     * Chooses the social row's link from the version code of the package named in the call. At or
     * above the threshold it wraps the web page in an app link, below it uses the page-name link,
     * and if the package is missing the web address stays. The !! throws when there is no
     * activity, and the social row's catch then opens the web page.
     */
    private fun resolveFacebookUrl(): String {
        val pm = activity?.packageManager
        var url: String = pageUrl
        try {
            val packageInfo = pm!!.getPackageInfo(
                "com.facebook.katana", 0
            )
            if (packageInfo.versionCode >= 3002850) {
                url = "fb://facewebmodal/f?href=$pageUrl"
            } else {
                url = "fb://page/$pageName"
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // noop defaults to above
        }
        return url
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)

        // Tries the market scheme first; if no activity handles it, the same developer listing is
        // opened as a web address.
        view.findViewById<LinearLayout>(R.id.store).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://dev?id=DEVELOPER_ID")
                        )
                    )
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")
                        )
                    )
                }
            }
        })

        val notifSw = view.findViewById<Switch>(R.id.notif_sw)
        // The toggle is on by default, when the key has never been written. The state is set
        // before the listener is attached, so loading it does not rewrite the preference; the
        // label is set from it here.
        notifSw.isChecked = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("notif_allow", true)
        view.findViewById<TextView>(R.id.notif_tv).text =
            if (notifSw.isChecked) getString(R.string.notifications_sw_on) else getString(R.string.notifications_sw_off)
        notifSw.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                // Looks the label up again on each change, from the inflated view captured by this
                // listener.
                val notifLabel: TextView = view.findViewById(R.id.notif_tv)
                notifLabel.text =
                    if (isChecked) getString(R.string.notifications_sw_on) else getString(R.string.notifications_sw_off)
                // apply() commits to memory at once and writes to disk asynchronously, so a read
                // right after sees the new value.
                PreferenceManager.getDefaultSharedPreferences(activity)
                    .edit().putBoolean("notif_allow", isChecked).apply()
            }
        })



        // Any error, including no app to handle the link, is ignored, so the tap then does
        // nothing.
        view.findViewById<RelativeLayout>(R.id.privacy).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                try {
                    val myIntent =
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://www.developer.example/privacy_policy.html")
                        )
                    startActivity(myIntent)
                } catch (e: Exception) {

                }
            }
        })

        view.findViewById<RelativeLayout>(R.id.terms).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                try {
                    val myIntent =
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://www.developer.example/terms.html"))
                    startActivity(myIntent)
                } catch (e: Exception) {

                }
            }
        })

        // The row stays clickable but does nothing when tapped.
        view.findViewById<RelativeLayout>(R.id.ads).setOnClickListener(EmptyClickListener())

        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email addresses,
        // and the subject is filled in beforehand.
        view.findViewById<RelativeLayout>(R.id.support).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                try {
                    val myIntent =
                        Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@developer.example", null))
                    myIntent.putExtra(Intent.EXTRA_SUBJECT, "Walls4U! support")
                    startActivity(Intent.createChooser(myIntent, "Choose an Email client :"))
                } catch (e: Exception) {

                }
            }
        })

        // Any failure opening the app link falls back to the plain web page; this includes no
        // handler for the fb scheme or a null activity inside resolveFacebookUrl.
        view.findViewById<RelativeLayout>(R.id.social).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                try {
                    Intent(Intent.ACTION_VIEW).also {
                        it.setData(Uri.parse(resolveFacebookUrl()))
                        startActivity(it)
                    }
                } catch (e: Exception) {
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(pageUrl)
                    ).also { startActivity(it) }
                }
            }
        })

        // Opens this app's own market listing, named by BuildConfig.APPLICATION_ID; without a
        // market handler the tap does nothing.
        view.findViewById<RelativeLayout>(R.id.rate).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(
                        "market://details?id=" + BuildConfig.APPLICATION_ID
                    )
                    startActivity(intent)
                } catch (ignored: Exception) {
                }
            }
        })


        return view
    }

    private class EmptyClickListener : View.OnClickListener {
        override fun onClick(v: View) {
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Takes no arguments, since the screen reads all its state from shared preferences.
     */
    companion object {
        @JvmStatic
        fun newInstance() =
            SettingsFragment()

    }
}
