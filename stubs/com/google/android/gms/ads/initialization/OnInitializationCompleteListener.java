// Stand-in for the Google Mobile Ads SDK's OnInitializationCompleteListener, in the package Main imports it from (not served).
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
