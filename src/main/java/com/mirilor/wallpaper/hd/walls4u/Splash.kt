/*
 * Runs the launch screen: after a 2 s pause it asks the user's age once, runs the consent check,
 * sets ad targeting by that age, then tries to preload an interstitial before opening
 * MainActivity. The chain goes timer, age dialog (only while no "userAge" is stored),
 * requestConsent, an optional consent form, initAds, loadInterstitial. The timer field holds
 * whichever countdown is current, and timedOut settles the race between the 8 s timeout and the ad
 * callbacks so only one of them starts MainActivity. Users with either ad-unlock flag still pass
 * the age and consent steps but skip ad setup.
 */
package com.mirilor.wallpaper.hd.walls4u

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Spinner

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.LoadAdError
import com.mirilor.walls4u.R

import com.mirilor.wallpaper.hd.walls4u.custom.ActionListener
import com.mirilor.wallpaper.hd.walls4u.custom.FancyDialogBuilder
import com.mirilor.wallpaper.hd.walls4u.data.AppConfig

import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform

class Splash : AppCompatActivity() {
    /**
     * Held so a repeat call can dismiss the old dialog and the OK listener can close it.
     */
    private var ageDialog: Dialog? = null
    /**
     * True when either ad-unlock preference is set; initAds and loadInterstitial then open
     * MainActivity without loading ads.
     */
    private var adFree = false
    /**
     * Holds the 2 s splash countdown from onCreate, later replaced by the 8 s ad timeout;
     * onDestroy cancels whichever is current.
     */
    var timer: CountDownTimer? = null
        private set
    /**
     * Set when the 8 s timer fires, or the screen is destroyed, so a late ad callback cannot start
     * MainActivity a second time.
     */
    private var timedOut = false

    /**
     * Opens MainActivity and finishes this screen so Back does not return to it; the "Splash"
     * extra is added only when an interstitial was just stored in
     * MainActivity.preloadedInterstitial.
     */
    private fun startMainActivity(hasInterstitial: Boolean) {
        val mainIntent = Intent(this, MainActivity::class.java)
        if (hasInterstitial) {
            mainIntent.putExtra("Splash", true)
        }
        startActivity(mainIntent)
        finish()
    }

    /**
     * Cancels any running countdown first so only one timeout is live, then after 8 s gives up on
     * the ad and opens MainActivity without it; setting timedOut makes a late load callback return
     * early.
     */
    private fun startTimeout() {
        timer?.cancel()
        timer = object : CountDownTimer(8000, 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                timedOut = true
                startMainActivity(false)
            }
        }
        timer?.start()
    }

    private fun initAds() {
        if (adFree) {
            startMainActivity(false)
            return
        }

        // 0 means no age was stored and falls into the default branches below.
        val age = PreferenceManager.getDefaultSharedPreferences(this)
            .getInt("userAge", 0)

        // Ages below 14 get the first banner unit, 14 and over the second.
        AppConfig.bannerAdId = (
            if (age < 14)
                "ca-app-pub-0000000000000000/0000000001"
            else
                "ca-app-pub-0000000000000000/0000000002"
        )

        AppConfig.interstitialAdId = "ca-app-pub-0000000000000000/0000000003"
        AppConfig.setPlaceholder("ca-app-pub-0000000000000000/0000000004")

        // Ad request settings by the selected age group
        val forChildren = age != 14 && age != 18
        // Worked cases: age 10 gives child-directed, PG, under-age; 14 gives not child-directed,
        // T, under-age; 18 gives not child-directed, MA, not under-age; any other value, including
        // 0, gives child-directed and G.
        val contentRating = when (age) {
            10 -> "PG"
            14 -> "T"
            18 -> "MA"
            else -> "G"
        }
        val tagForUnderAge = age != 18

        // toBuilder starts from the current global configuration, so settings not touched here are
        // kept; it is set before any ad is requested.
        val configBuilder = MobileAds.getRequestConfiguration().toBuilder()
        configBuilder.setTagForChildDirectedTreatment(if (forChildren) 1 else 0)
        configBuilder.setMaxAdContentRating(contentRating)
        configBuilder.setTagForUnderAgeOfConsent(if (tagForUnderAge) 1 else 0)
        MobileAds.setRequestConfiguration(configBuilder.build())

        // The init callback is empty, and the interstitial load starts right away without waiting
        // for it.
        MobileAds.initialize(this) {}
        loadInterstitial()
    }

    /**
     * Shows the form only while consent is still REQUIRED; after each dismissal it reloads and
     * checks again, so the flow reaches initAds once the status changes or a form load fails.
     */
    private fun showConsentForm(consentInformation: ConsentInformation, tagForUnderAge: Boolean) {
        UserMessagingPlatform.loadConsentForm(
            this,
            UserMessagingPlatform.OnConsentFormLoadSuccessListener { consentForm ->
                if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                    consentForm.show(this) { showConsentForm(consentInformation, tagForUnderAge) }
                } else {
                    initAds()
                }
            },
            UserMessagingPlatform.OnConsentFormLoadFailureListener { initAds() }
        )
    }

    /**
     * Resets timedOut for this attempt and arms the 8 s timeout before loading. Each callback
     * returns early if the timeout already fired; otherwise it stops the timer, stores the ad or
     * clears it on failure, and opens MainActivity with or without the extra.
     */
    private fun loadInterstitial() {
        timedOut = false
        if (adFree) {
            startMainActivity(false)
            return
        }
        startTimeout()
        val adRequest = AdRequest.Builder().build()
        com.google.android.gms.ads.interstitial.InterstitialAd.load(
            this,
            AppConfig.interstitialAdId,
            adRequest,
            object : com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    if (timedOut) return
                    timer?.cancel()
                    MainActivity.preloadedInterstitial = null
                    startMainActivity(false)
                }

                override fun onAdLoaded(interstitialAd: com.google.android.gms.ads.interstitial.InterstitialAd) {
                    if (timedOut) return
                    timer?.cancel()
                    MainActivity.preloadedInterstitial = interstitialAd
                    startMainActivity(true)
                }
            }
        )
    }

    /**
     * Requests fresh consent info tagged under-age as the caller decides, shows the form when one
     * is available, and goes to initAds when none is or when the update fails, so a consent error
     * does not stall the screen.
     */
    private fun requestConsent(tagForUnderAge: Boolean) {
        val debugSettings = com.google.android.ump.ConsentDebugSettings.Builder(this)
        debugSettings.setDebugGeography(1)
        debugSettings.addTestDeviceHashedId("00000000-0000-0000-0000-000000000000")
        debugSettings.build()

        val requestBuilder = com.google.android.ump.ConsentRequestParameters.Builder()
        requestBuilder.setTagForUnderAgeOfConsent(tagForUnderAge)
        val consentRequest = requestBuilder.build()

        val consentInformation = UserMessagingPlatform.getConsentInformation(this)
        // With the "Consent Reset" extra, reset() is called before the new request.
        if (intent.hasExtra("Consent Reset")) {
            consentInformation.reset()
        }

        consentInformation.requestConsentInfoUpdate(this, consentRequest,
            {
                if (consentInformation.isConsentFormAvailable()) {
                    showConsentForm(consentInformation, tagForUnderAge)
                } else {
                    initAds()
                }
            },
            {
                initAds()
            })
    }

    /**
     * Builds a non-cancelable age dialog whose OK listener closes it only once a positive age is
     * picked, then stores that age as "userAge" and starts consent with under-age set for ages
     * below 18.
     */
    private fun showAgeDialog() {
        // The 2 s timer can fire after the screen has started closing, when showing a dialog would
        // fail.
        if (isFinishing || isDestroyed) return
        ageDialog?.dismiss()
        ageDialog = null
        // Stays 0 until the spinner reports a choice, so OK does nothing before then.
        var selectedAge = 0
        val ageValues = resources.getIntArray(R.array.ages_vals)
        val view = layoutInflater.inflate(R.layout.age_consent, null)
        val fancyDialog = FancyDialogBuilder(this)
        fancyDialog.setMessage("")
        fancyDialog.setCustomView(view)
        fancyDialog.setCancelable(false)
        fancyDialog.setDismissOnClick(false)
        val positiveText = getString(R.string.ok)
        fancyDialog.setPositiveText(positiveText)
        fancyDialog.setPositiveListener(object : ActionListener {
            override fun onAction() {
                if (selectedAge > 0) {
                    ageDialog?.dismiss()
                    PreferenceManager.getDefaultSharedPreferences(this@Splash).edit()
                        .putInt("userAge", selectedAge).apply()
                    requestConsent(selectedAge < 18)
                }
            }
        })

        ageDialog = fancyDialog.show()
        val agesSp = view.findViewById<Spinner>(R.id.age_sp)
        agesSp.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The item id is used as an index into ages_vals, so the spinner's ids must match
                // that array's positions.
                selectedAge = ageValues[id.toInt()]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * Reads both unlock flags and clears any interstitial left from an earlier visit before the 2
     * s countdown; when it ends, a stored age skips the dialog and goes straight to consent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.fragment_splash)
        adFree = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ads_unlocked", false) ||
            PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ads_unlocked_month", false)
        MainActivity.preloadedInterstitial = null
        timer = object : CountDownTimer(2000, 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                val prefs = PreferenceManager.getDefaultSharedPreferences(this@Splash)
                val age = prefs.getInt("userAge", 0)
                if (age == 0) {
                    showAgeDialog()
                } else {
                    requestConsent(age < 18)
                }
            }
        }.start()
    }

    override fun onDestroy() {
        // A pending timer or ad callback would otherwise start MainActivity from a dead screen
        timer?.cancel()
        timedOut = true
        super.onDestroy()
    }
}
