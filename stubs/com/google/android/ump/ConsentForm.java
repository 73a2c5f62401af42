// Stand-in for the User Messaging Platform's ConsentForm, in the package Main imports it from (not served).
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
