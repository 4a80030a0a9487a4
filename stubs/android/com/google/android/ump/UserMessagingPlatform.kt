// Stand-in for Google's User Messaging Platform (not the real SDK): a consent info update always
// succeeds and no consent form is required, so the app goes on to its ads at once.
package com.google.android.ump

import android.app.Activity
import android.content.Context

object UserMessagingPlatform {
    private val consentInformation = object : ConsentInformation {
        private var status = ConsentInformation.ConsentStatus.UNKNOWN

        override fun requestConsentInfoUpdate(
            activity: Activity, params: ConsentRequestParameters,
            success: ConsentInformation.OnConsentInfoUpdateSuccessListener,
            failure: ConsentInformation.OnConsentInfoUpdateFailureListener
        ) {
            // Every update here sets NOT_REQUIRED and calls success at once. The parameters are
            // ignored and failure is never called. The real SDK asks Google's servers for the
            // status and reports back asynchronously.
            status = ConsentInformation.ConsentStatus.NOT_REQUIRED
            success.onConsentInfoUpdateSuccess()
        }

        override fun isConsentFormAvailable() = false
        override fun getConsentStatus() = status
        override fun reset() {
            status = ConsentInformation.ConsentStatus.UNKNOWN
        }
    }

    @JvmStatic
    fun getConsentInformation(context: Context): ConsentInformation = consentInformation

    /** No form is ever available here: the load fails. */
    @JvmStatic
    fun loadConsentForm(
        context: Context, success: OnConsentFormLoadSuccessListener, failure: OnConsentFormLoadFailureListener
    ) {
        failure.onConsentFormLoadFailure(FormError(1, "No consent form is available"))
    }

    fun interface OnConsentFormLoadSuccessListener {
        fun onConsentFormLoadSuccess(form: ConsentForm)
    }

    fun interface OnConsentFormLoadFailureListener {
        fun onConsentFormLoadFailure(error: FormError)
    }
}

interface ConsentInformation {
    object ConsentStatus {
        const val UNKNOWN = 0
        const val NOT_REQUIRED = 1
        const val REQUIRED = 2
    }

    fun requestConsentInfoUpdate(
        activity: Activity, params: ConsentRequestParameters,
        success: OnConsentInfoUpdateSuccessListener, failure: OnConsentInfoUpdateFailureListener
    )

    fun isConsentFormAvailable(): Boolean
    fun getConsentStatus(): Int
    fun reset()

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(error: FormError)
    }
}

interface ConsentForm {
    fun show(activity: Activity, listener: OnConsentFormDismissedListener)

    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(error: FormError?)
    }
}

class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters private constructor(val tagForUnderAgeOfConsent: Boolean) {
    class Builder {
        private var underAge = false
        fun setTagForUnderAgeOfConsent(tag: Boolean) = apply { underAge = tag }
        fun build() = ConsentRequestParameters(underAge)
    }
}

class ConsentDebugSettings private constructor() {
    class Builder(context: Context) {
        /**
         * The debug geography and test device ids are dropped here, while the real builder applies
         * them.
         */
        fun setDebugGeography(geography: Int) = this
        fun addTestDeviceHashedId(hashedId: String) = this
        fun build() = ConsentDebugSettings()
    }
}
