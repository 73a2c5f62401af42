package net.bradetec.android;

import android.content.Context;

/**
 * Consent helper for Main. No stored state records an earlier consent decision, so the consent
 * flow is always run; the form itself decides whether anything has to be shown.
 */
public abstract class Utils {

    public static boolean isConsentRequired(Context c) {
        return true;
    }
}
