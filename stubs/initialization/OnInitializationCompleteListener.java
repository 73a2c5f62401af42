// Stand-in for the Google Mobile Ads SDK's OnInitializationCompleteListener, in the package Main imports it from (not served).
package initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
