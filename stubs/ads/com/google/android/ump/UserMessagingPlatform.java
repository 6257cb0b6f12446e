/* Stand-in for the ad consent SDK, which no registry here serves: only what MainActivity calls. */
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public class UserMessagingPlatform {
    public interface OnConsentFormDismissedListener { void onConsentFormDismissed(FormError error); }

    /**
     * A fresh, unupdated instance per call; the SDK shares one.
     */
    public static ConsentInformation getConsentInformation(Context context) { return new ConsentInformation(); }

    /** No consent form is required here: it is dismissed at once with no error. */
    public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }

    /** A plain form; closing it dismisses it with no error. */
    public static void showPrivacyOptionsForm(Activity activity, OnConsentFormDismissedListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("OPCIONES DE PRIVACIDAD (stand-in)")
                .setMessage("Formulario de consentimiento de anuncios de sustitución.")
                .setPositiveButton("CERRAR", null)
                .setOnDismissListener(dialog -> listener.onConsentFormDismissed(null))
                .show();
    }
}
