package net.bradetec.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

/**
 * Connection state and network type codes of the active network. The code parameter is always the
 * value NetworkInfoCollector.collectCellInfo returns (10 for LTE plus 1 for NR: 0, 1, 10, 11), or
 * 0 / -1 when the caller has none.
 */
public final class NetworkTypeUtil {

    private NetworkTypeUtil() {
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                return cm.getActiveNetworkInfo();
            }
        } catch (Exception ex) {
        }
        return null;
    }

    private static boolean isWifi(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static boolean hasPhoneStatePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * 0 none or unknown, 1 Wi-Fi, 2 mobile 4G/5G (fallback code 13, 19 or 20), 3 other mobile,
     * 4 ethernet or any other transport. It is the units digit of the stored result type.
     */
    public static int resolveNetworkCategory(Context context, int code) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        if (networkInfo == null || !networkInfo.isConnected()) {
            return 0;
        }
        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return 1;
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                int fallbackCode = getFallbackNetworkTypeCode(context, code);
                if (fallbackCode == 13 || fallbackCode == 19 || fallbackCode == 20) {
                    return 2;
                }
                return 3;
            default:
                return 4;
        }
    }

    /**
     * -1 on Wi-Fi, 20 for NR, 19 for LTE with carrier aggregation (BradeTecApp.carrierAggregation),
     * otherwise the data network type. Key "25"; the hundreds digit of the stored result type.
     */
    public static int getFallbackNetworkTypeCode(Context context, int code) {
        if (isWifi(context)) {
            return -1;
        }
        if (code % 10 == 1) {
            return 20;
        }
        int dataNetworkType = getDataNetworkTypeCode(context, code);
        if ((code == 10 || dataNetworkType == TelephonyManager.NETWORK_TYPE_LTE) && BradeTecApp.carrierAggregation) {
            return 19;
        }
        return dataNetworkType;
    }

    /**
     * TelephonyManager.getDataNetworkType of the data SIM, 0 without READ_PHONE_STATE. Key "51".
     */
    public static int getDataNetworkTypeCode(Context context, int code) {
        if (!hasPhoneStatePermission(context)) {
            return 0;
        }
        try {
            TelephonyManager telephonyManager = NetworkInfoCollector.getTelephonyManager(context);
            if (telephonyManager != null) {
                return telephonyManager.getDataNetworkType();
            }
        } catch (SecurityException se) {
        }
        return 0;
    }

    /**
     * 20 when NR is present, otherwise the data network type. Keys "300" and "301".
     */
    public static int getActiveNetworkTypeCode(Context context, int code) {
        if (code == 1 || code == 11) {
            return 20;
        }
        return getDataNetworkTypeCode(context, code);
    }

    /**
     * Subtype of the legacy active NetworkInfo, -1 when there is no active network. Key "325".
     */
    public static int getActiveNetworkInfoTypeCode(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        if (networkInfo == null) {
            return -1;
        }
        return networkInfo.getSubtype();
    }

    /**
     * TelephonyManager.getNetworkType, 0 without READ_PHONE_STATE. Key "351".
     */
    public static int getRawNetworkType(Context context) {
        if (!hasPhoneStatePermission(context)) {
            return 0;
        }
        try {
            TelephonyManager telephonyManager = NetworkInfoCollector.getTelephonyManager(context);
            if (telephonyManager != null) {
                return telephonyManager.getNetworkType();
            }
        } catch (SecurityException se) {
        }
        return 0;
    }

    /**
     * "WiFi" on Wi-Fi, else the network operator name ("" when none). Stored as the result's
     * network and compared to detect a network change.
     */
    public static String getNetworkOperatorLabel(Context context) {
        if (isWifi(context)) {
            return "WiFi";
        }
        try {
            return NetworkInfoCollector.getNetworkOperatorName(context, null);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Header label with the label set of SpeedTestResult.getNetworkLabel: "WiFi", "5G", "LTE+",
     * "LTE", "3G" or "2G"; "UNKNOWN" when none applies.
     */
    public static String getActiveNetworkTypeLabel(Context context, boolean includeWifi, int code) {
        if (!isNetworkConnected(context)) {
            return "UNKNOWN";
        }
        if (isWifi(context)) {
            return includeWifi ? "WiFi" : "UNKNOWN";
        }
        int fallbackCode = getFallbackNetworkTypeCode(context, code);
        switch (fallbackCode) {
            case 20:
                return "5G";
            case 19:
                return "LTE+";
            case 13:
                return "LTE";
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            default:
                if (fallbackCode <= 0 || fallbackCode == TelephonyManager.NETWORK_TYPE_IWLAN) {
                    return "UNKNOWN";
                }
                return "3G";
        }
    }
}
