// Stand-in for the Google Mobile Ads SDK's InitializationStatus, in the package Main imports it from (not served; no ads here).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
