// Stand-in for the Google Mobile Ads SDK's InitializationStatus, in the package Main imports it from (not served; no ads here).
package initialization;

public interface InitializationStatus {
}
