/*
 * Reads telephony, subscription, Wi-Fi, traffic, power, package and network-interface state
 * through static helpers. Each helper either returns one value or writes it into a caller's
 * JSONObject under fixed numeric string keys. Most telephony reads go through getTelephonyManager,
 * so from API 26 they see the default data subscription. collectCellInfo and its compact twin
 * collectCellInfoRadio sort the cell snapshot with registered cells first, then pick serving cells
 * while consuming the static cellBandwidths values, and finally serialise that list. Several
 * ServiceState and TelephonyManager methods are reached by reflection and fall back to sentinel
 * values; null data skips writes and JSONException is swallowed.
 */
package net.bradetec.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.system.Os;
import android.system.OsConstants;
import android.telephony.CellIdentityNr;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.NeighboringCellInfo;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cellinfo.BandwidthResolver;
import cellinfo.BaseCellInfo;
import cellinfo.CdmaCellInfo;
import cellinfo.CellParams;
import cellinfo.GsmCellInfo;
import cellinfo.LteCellInfo;
import cellinfo.NrCellInfo;
import cellinfo.TdscdmaServingCell;
import cellinfo.WcdmaServingCell;

/**
 * Declared abstract and holding only static members, so it is used through the class name and is
 * not meant to be instantiated; the methods share no mutable state of their own apart from static
 * application fields they read.
 */
public abstract class NetworkInfoCollector{

    /**
     * Writes neighbour-cell fields for a matching neighbour, and only with fine location granted
     * and on API 29 or below. getNeighboringCellInfo is reached by reflection, so a missing method
     * or failed call just returns without writing. A neighbour matches when its CID equals cid or
     * its PSC equals pcsCi. Every match overwrites the same three keys, so the last matching
     * neighbour in list order wins; with no match data is untouched.
     */
    public static void addNeighboringCellInfo(Context mContext, JSONObject data, int cid, int pcsCi) {
        if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        TelephonyManager telephonyManager = NetworkInfoCollector.getTelephonyManager(mContext);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            try {
                // Class.forName on the runtime class name yields the concrete manager class, and
                // getMethod then finds public methods including inherited ones.
                Class<?> c = Class.forName(telephonyManager.getClass().getName());
                try {
                    Method m = c.getMethod("getNeighboringCellInfo");
                    try {
                        // Each nested catch absorbs one kind of reflective failure, so the outcome
                        // of any failure is simply an early return with data unchanged.
                        List<NeighboringCellInfo> neighCellInfoList = (List<NeighboringCellInfo>) m.invoke(telephonyManager);
                        if (neighCellInfoList == null || neighCellInfoList.isEmpty()) {
                            return;
                        }

                        for (NeighboringCellInfo ci : neighCellInfoList) {
                            if (data != null) {
                                // Either equality alone is enough: with cid 1234 and pcsCi 7, a
                                // neighbour with CID 99 and PSC 7 matches just as one with CID
                                // 1234 and PSC 0 does.
                                if (cid == ci.getCid() || pcsCi == ci.getPsc()) {
                                    try {
                                        data.put("17", ci.getRssi());
                                        data.put("46", ci.getPsc());
                                        data.put("200", ci.getNetworkType());
                                    } catch (JSONException jsonException) {}
                                }
                            }
                        }


                    } catch (IllegalAccessException | InvocationTargetException ex) {
                    }
                } catch (NoSuchMethodException ex) {
                }
            } catch (ClassNotFoundException ex) {
            }
        }
    }

    /**
     * Returns the network country ISO of the subscription chosen by getTelephonyManager and
     * mirrors it into key "8". TextUtils.isEmpty treats null and "" alike, so a missing value
     * writes and returns "" rather than null, and both branches set the key when data is non-null.
     */
    public static String getNetworkCountry(Context context, JSONObject data) {
        TelephonyManager telephonyManager = NetworkInfoCollector.getTelephonyManager(context);
        if (!TextUtils.isEmpty(telephonyManager.getNetworkCountryIso())) {
            String networkCountry = telephonyManager.getNetworkCountryIso();
            if (data != null) {
                try {
                    data.put("8", networkCountry);
                } catch (JSONException jsonException) {}
            }
            return networkCountry;
        }
        if (data != null) {
            try {
                data.put("8", "");
            } catch (JSONException jsonException) {}
        }

        return "";
    }

    /**
     * Same pattern as getNetworkCountry for the numeric network operator code under key "7"; a
     * null or empty code yields "" both in data and as the result.
     */
    public static String getNetworkOperator(Context context, JSONObject data) {
        TelephonyManager telephonyManager = NetworkInfoCollector.getTelephonyManager(context);
        if (!TextUtils.isEmpty(telephonyManager.getNetworkOperator())) {
            String networkOperator = telephonyManager.getNetworkOperator();
            if (data != null) {
                try {
                    data.put("7", networkOperator);
                } catch (JSONException jsonException) {}
            }
            return networkOperator;
        }
        if (data != null) {
            try {
                data.put("7", "");
            } catch (JSONException jsonException) {}
        }

        return "";
    }

    /**
     * Same pattern for the operator display name under key "6"; an absent name becomes "" so
     * callers can concatenate the result without a null check.
     */
    public static String getNetworkOperatorName(Context context, JSONObject data) {
        TelephonyManager telephonyManager = NetworkInfoCollector.getTelephonyManager(context);
        if (!TextUtils.isEmpty(telephonyManager.getNetworkOperatorName())) {
            String networkOperatorName = telephonyManager.getNetworkOperatorName();
            if (data != null) {
                try {
                    data.put("6", networkOperatorName);
                } catch (JSONException jsonException) {}
            }
            return networkOperatorName;
        }
        if (data != null) {
            try {
                data.put("6", "");
            } catch (JSONException jsonException) {}
        }

        return "";
    }

    /**
     * Looks for getNsaState among the methods declared directly on the runtime ServiceState class,
     * so an inherited declaration is not found. setAccessible lets a non-public method be called.
     * Returns -100 when the method is absent, the call fails or state is null, since the broad
     * catch also absorbs the NullPointerException from getClass.
     */
    public static int readNsaState(ServiceState state) {
        int nsaState = -100;
        try {
            Class<?> serviceStateClass = Class.forName(state.getClass().getName());
            for (Method m : serviceStateClass.getDeclaredMethods()) {
                if (m.getName().equals("getNsaState")) {
                    m.setAccessible(true);
                    // The cast unboxes the Integer result; a different return type throws
                    // ClassCastException before the assignment, so -100 remains.
                    nsaState = (int) m.invoke(state);
                    break;
                }
            }
        }catch(Exception ex){
        }

        return nsaState;
    }

    /**
     * Two reflective steps: getServiceState is fetched with getDeclaredMethod on the manager's
     * runtime class and invoked, then getNsaState is searched on the resulting object's class as
     * in readNsaState. If that class only inherits getServiceState, getDeclaredMethod throws and
     * -100 is returned.
     */
    public static int readNsaStateFromManager(TelephonyManager telephonyManager) {
        int nsaState = -100;
        try {
            Class<?> tmclass = Class.forName(telephonyManager.getClass().getName());
            // A null ServiceState here makes the next getClass call throw, which the catch turns
            // into the -100 result.
            Object serviceState1= tmclass.getDeclaredMethod("getServiceState").invoke(telephonyManager);
            Class<?> cls = Class.forName(serviceState1.getClass().getName());

            for (Method method : cls.getDeclaredMethods()) {
                if (method.getName().equals("getNsaState")) {
                    method.setAccessible(true);
                    nsaState = (int) method.invoke(serviceState1);
                    break;
                }
            }
        }catch(Exception ex){
        }

        return nsaState;
    }

    /**
     * Returns the package name as reported by PackageInfo for this context's own package, or ""
     * when the lookup throws NameNotFoundException.
     */
    public static String getPackageName(Context mContext){
        String appPackageName="";
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            appPackageName = pInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {

        }

        return appPackageName;
    }

    /**
     * Reads the int versionCode field and renders it as decimal text, so 42 becomes "42"; "0" is
     * returned when the package lookup fails.
     */
    public static String getVersionCode(Context mContext){
        String version="0";
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            int appVersion = pInfo.versionCode;
            version = Integer.valueOf(appVersion).toString();
        } catch (PackageManager.NameNotFoundException e) {

        }

        return version;
    }

    /**
     * Builds a short code of one digit per check in fixed order: background location, then
     * location, then phone state. Fine location with phone state denied and no background grant
     * gives "10"; background, fine and phone state all granted give "211". The string is two or
     * three characters, so readers must not assume a fixed width.
     */
    public static String getPermissionFlags(Context context){


        String ret = "";

        // Background location adds "2" or nothing; before API 29 that permission does not exist,
        // so the slot is simply absent rather than filled with a zero.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                ret += "2";
            }else{
                ret += "";
            }
        }else{
            ret += "";
        }


        // Fine location takes precedence over coarse: "1" for fine, "3" for coarse only, "0" for
        // neither.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            ret += "1";
        } else {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                ret += "3";
            }else{
                ret += "0";
            }
        }

        // The last digit is "1" when READ_PHONE_STATE is granted and "0" otherwise.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            ret += "1";
        } else {
            ret += "0";
        }


        return ret;


    }

    /**
     * Counts phone slots through the subscription-bound manager from getTelephonyManager.
     */
    public static int getPhoneCount(Context context) {
        return NetworkInfoCollector.getTelephonyManager(context).getPhoneCount();
    }

    /**
     * Returns true when any of four sources reports power saving: PowerManager.isPowerSaveMode, or
     * psm_switch, user_powersaver_enable (system table) or low_power (global table) equal to "1".
     * An exception partway, such as a missing service, keeps the flags read so far and leaves the
     * rest false.
     */
    public static boolean isPowerSaveOn(Context context) {

        boolean power_save = false;
        boolean psm_switch = false;
        boolean user_powersaver_enable = false;
        boolean low_power = false;
        try {

            PowerManager cntx_powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            power_save = cntx_powerManager.isPowerSaveMode();

            // Only the exact text "1" counts as on; a value such as "true" or "2" leaves the flag
            // false, and an absent setting is skipped by the emptiness test.
            if (!TextUtils.isEmpty(Settings.System.getString(context.getContentResolver(), "psm_switch")))
                psm_switch = Settings.System.getString(context.getContentResolver(), "psm_switch").equals("1") ? true : false;

            if (!TextUtils.isEmpty(Settings.System.getString(context.getContentResolver(), "user_powersaver_enable")))
                user_powersaver_enable = Settings.System.getString(context.getContentResolver(), "user_powersaver_enable").equals("1") ? true : false;

            if (!TextUtils.isEmpty(Settings.Global.getString(context.getContentResolver(), "low_power")))
                low_power = Settings.Global.getString(context.getContentResolver(), "low_power").equals("1") ? true : false;
        } catch (Exception ex) {
        }


        return power_save || psm_switch || user_powersaver_enable || low_power;
    }

    /**
     * Writes used and total RAM in mebibytes under keys "40" and "41". Each byte count is divided
     * by 0x100000 before subtracting: totalMem 4,294,967,296 and availMem 1,610,612,736 give 4096
     * - 1536 = 2560 used and 4096 total.
     */
    public static void putMemoryInfo(Context context, JSONObject data) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
        if(data!=null)
            try {
                // Truncating each term separately can make the used figure differ by one from
                // truncating the difference of the byte counts.
                data.put("40",  Long.valueOf(mi.totalMem / 0x100000L  - mi.availMem / 0x100000L));
                data.put("41",  Long.valueOf(mi.totalMem / 0x100000L));
            } catch (JSONException jsonException) {}
    }

    /**
     * The loop runs over all matches, so the last match's group 1 wins. For example, "a=1 a=2"
     * with "a=(\\d+)" gives 2. Empty input, no match, a pattern without a group or a non-numeric
     * group all give -999.
     */
    public static int parseLastMatchGroupInt(String input, String pattern) {
        int val = -999;
        try {
            if (!TextUtils.isEmpty(input)) {
                // The pattern is compiled on every call; an invalid pattern throws
                // PatternSyntaxException, which the catch turns into -999.
                Pattern p = Pattern.compile(pattern);
                Matcher m = p.matcher(input);
                while (m.find()) {
                    String rs = m.group(1);
                    if (!TextUtils.isEmpty(rs)) {
                        // A parse failure aborts the loop but keeps any value already parsed, so
                        // "a=1 a=x" with "a=(\\w+)" gives 1, while "a=x a=1" gives 1 as well
                        // because the exception comes first and -999 is left only if nothing
                        // earlier parsed.
                        val = Integer.parseInt(rs);
                    }
                }
            }
        } catch (Exception ex) {

        }
        return val;

    }

    /**
     * String counterpart of addNeighboringCellInfo that returns the RSSI of the last neighbour
     * matching cid or pcsCi as decimal text. It returns "" when fine location is missing, the API
     * is above 29, the reflective call fails or nothing matches. The manager is fetched before the
     * permission check, so getTelephonyManager runs even when the method then returns at once.
     */
    public static String getNeighboringRssi(Context mContext, int cid, int pcsCi) {
        TelephonyManager telephonyManager = NetworkInfoCollector.getTelephonyManager(mContext);
        String retval = "";
        if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return retval;
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            try {
                Class<?> c = Class.forName(telephonyManager.getClass().getName());
                try {
                    Method m = c.getMethod("getNeighboringCellInfo");
                    try {

                        List<NeighboringCellInfo> neighCellInfoList = (List<NeighboringCellInfo>) m.invoke(telephonyManager);
                        if (neighCellInfoList == null || neighCellInfoList.isEmpty()) {
                            return retval;
                        }
                        for (NeighboringCellInfo ci : neighCellInfoList) {


                            // Later matches overwrite earlier ones: neighbours with RSSI 12 and
                            // then 20 both matching give "20".
                            if (cid == ci.getCid() || pcsCi == ci.getPsc()) {
                                retval = Integer.valueOf(ci.getRssi()).toString();
                            }
                        }


                    } catch (IllegalAccessException | InvocationTargetException ex) {
                    }
                } catch (NoSuchMethodException ex) {
                }
            } catch (ClassNotFoundException ex) {
            }
        }

        return retval;
    }

    /**
     * Prefers Settings.Secure.ANDROID_ID passed through TextUtilities.md5Hex; only when that
     * setting is null or empty does it fall back to the stored install id from getOrCreateUuid.
     * The two sources produce differently derived strings, so callers should not assume which one
     * they received.
     */
    public static String getDeviceId(Context context) {
        String androidId=Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(androidId)) {
            return TextUtilities.md5Hex(androidId);
        }
        String uniqInstallId = getOrCreateUuid(context);
        return uniqInstallId;
    }

    /**
     * Scans all public methods of SignalStrength, inherited ones included, for getAsuLevel and
     * keeps the result of the last one invoked, since the loop has no break. 99 is returned when
     * none exists or the first failing invoke throws; a throw stops the scan and keeps the value
     * set before it.
     */
    public static int getAsuLevel(SignalStrength signalStrength) {
        Integer asuLevel=99;
        try {
            Method[] methods = SignalStrength.class.getMethods();
            for (Method method : methods) {
                if (method.getName().equals("getAsuLevel")) {

                    asuLevel= (Integer) method.invoke(signalStrength);
                }
            }

        }catch (Exception ex){

        }

        return asuLevel;
    }

    /**
     * Same reflective scan as getAsuLevel for getLevel, with -1 as the result when nothing is
     * found or invocation fails.
     */
    public static int getSignalLevel(SignalStrength signalStrength) {
        Integer level=-1;
        try {
            Method[] methods = SignalStrength.class.getMethods();
            for (Method method : methods) {
                if (method.getName().equals("getLevel")) {

                    level= (Integer) method.invoke(signalStrength);
                }
            }

        }catch (Exception ex){

        }

        return level;
    }

    /**
     * Same reflective scan for getDbm, returning 99 when the method is missing or the call fails.
     */
    public static int getSignalDbm(SignalStrength signalStrength) {
        Integer dbm=99;
        try {
            Method[] methods = SignalStrength.class.getMethods();
            for (Method method : methods) {
                if (method.getName().equals("getDbm")) {

                    dbm= (Integer) method.invoke(signalStrength);
                }
            }

        }catch (Exception ex){

        }

        return dbm;
    }

    /**
     * Same pattern as getNetworkCountry for the SIM country ISO, written under key "5"; an absent
     * value gives "".
     */
    public static String getSimCountry(Context context, JSONObject data) {


        TelephonyManager telephonyManager = NetworkInfoCollector.getTelephonyManager(context);

        if (!TextUtils.isEmpty(telephonyManager.getSimCountryIso())) {
            String networkCountry = telephonyManager.getSimCountryIso();
            if (data != null) {

                try {
                    data.put("5", networkCountry);
                } catch (JSONException jsonException) {}
            }
            return networkCountry;
        }
        if (data != null) {
            try {
                data.put("5", "");
            } catch (JSONException jsonException) {}
        }

        return "";
    }

    /**
     * SIM operator code under key "4", or "" in data and as the result when the manager reports
     * none.
     */
    public static String getSimOperator(Context context, JSONObject data) {

        TelephonyManager telephonyManager = NetworkInfoCollector.getTelephonyManager(context);
        if (!TextUtils.isEmpty(telephonyManager.getSimOperator())) {
            String simOperator = telephonyManager.getSimOperator();
            if (data != null) {

                try {
                    data.put("4", simOperator);
                } catch (JSONException jsonException) {}
            }
            return simOperator;
        }
        if (data != null) {
            try {
                data.put("4", "");
            } catch (JSONException jsonException) {}
        }

        return "";
    }

    /**
     * SIM operator name under key "3", with "" standing in for a null or empty name.
     */
    public static String getSimOperatorName(Context context, JSONObject data) {

        TelephonyManager telephonyManager = NetworkInfoCollector.getTelephonyManager(context);
        if (!TextUtils.isEmpty(telephonyManager.getSimOperatorName())) {
            String simOperatorName = telephonyManager.getSimOperatorName();
            if (data != null) {
                try {
                    data.put("3", simOperatorName);
                } catch (JSONException jsonException) {}
            }
            return simOperatorName;
        }
        if (data != null) {
            try {
                data.put("3", "");
            } catch (JSONException jsonException) {}
        }

        return "";
    }

    /**
     * Asks the kernel via sysconf for the page size in bytes; -1 signals that the call threw.
     */
    public static long getPageSize() {
        long ret = -1;
        try {
            ret = Os.sysconf(OsConstants._SC_PAGESIZE);
        } catch (Exception ex) {

        }

        return ret;
    }

    /**
     * Returns the system TelephonyManager, narrowed on API 26+ to the default data subscription
     * when one is set, so callers read values of the data SIM on multi-SIM devices. Below API 26,
     * or when the default is INVALID_SUBSCRIPTION_ID, the unbound manager is returned. Most
     * telephony helpers here go through this method, so changing it shifts which SIM they report.
     */
    public static TelephonyManager getTelephonyManager(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)  context.getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int subId = SubscriptionManager.getDefaultDataSubscriptionId();
            if (subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                telephonyManager = telephonyManager.createForSubscriptionId(subId);
            }
        }

        return telephonyManager;

    }

    /**
     * Returns the default data subscription id on API 26+ and -2 below that, so -2 marks an
     * unsupported platform while INVALID_SUBSCRIPTION_ID marks a supported platform without a
     * default.
     */
    public static int getDefaultDataSubId(Context context) {

        TelephonyManager telephonyManager =  (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return SubscriptionManager.getDefaultDataSubscriptionId();
        }

        return -2;

    }

    /**
     * Writes device-wide byte counters: totals under "9" and "10", the total-minus-mobile share
     * under "11" and "12", and mobile counts under "13" and "14". For example 5,000,000 received
     * in total and 3,000,000 over mobile give 2,000,000 under "11".
     */
    public static void putTrafficStats(JSONObject data) {

        long mobileTxBytes = TrafficStats.getMobileTxBytes();
        long mobileRxBytes = TrafficStats.getMobileRxBytes();

        long totalTxBytes = TrafficStats.getTotalTxBytes();
        long totalRxBytes = TrafficStats.getTotalRxBytes();
        // The guard passes when any single counter differs from UNSUPPORTED, so the others are
        // used as read, UNSUPPORTED included.
        if (mobileTxBytes != TrafficStats.UNSUPPORTED || mobileRxBytes != TrafficStats.UNSUPPORTED || totalTxBytes != TrafficStats.UNSUPPORTED || totalRxBytes != TrafficStats.UNSUPPORTED) {

            long wifiTxBytes = totalTxBytes - mobileTxBytes;
            long wifiRxBytes = totalRxBytes - mobileRxBytes;
            if (data != null) {

                try {
                    data.put("9", totalRxBytes);
                    data.put("10", totalTxBytes);
                    data.put("11", wifiRxBytes);
                    data.put("12", wifiTxBytes);
                    data.put("13", mobileRxBytes);
                    data.put("14", mobileTxBytes);
                } catch (JSONException jsonException) {}
            }
        }
    }

    /**
     * Returns the install id held by PrefsHelper, creating and storing a new one on first use so
     * later calls return the same value.
     */
    public static String getOrCreateUuid(Context context) {
        String uniqInstallId = PrefsHelper.getUniqInstallId(context);
        if (!TextUtils.isEmpty(uniqInstallId)) {
            return uniqInstallId;
        }
        // Removing the dashes from a random UUID leaves 32 hexadecimal characters.
        String uuid= UUID.randomUUID().toString().replaceAll("-", "");
        PrefsHelper.setUniqInstallId(context, uuid);
        return uuid;

    }

    /**
     * Maps an ASU reading to a rough percentage using the data network type from NetworkTypeUtil.
     * For LTE the result is asu + 3, so 40 gives 43; for UMTS above 31 it is (asu + 5) / 95 scaled
     * and rounded, so 50 gives 58; otherwise asu / 31 scaled and rounded, so 20 gives 65. Results
     * are not clamped to 0..100.
     */
    public static int computeSignalPercent(int asu, Context context) {
        int signalPercent=-1;
        // An ASU of 99 or more is treated as unknown and gives -1 without querying the network
        // type.
        if (asu < 99) {
            try {
                int networkType = NetworkTypeUtil.getDataNetworkTypeCode(context, -1);
                // Any exception while reading the network type also yields -1, the same value as
                // an unknown reading.
                if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                    signalPercent= asu+3;
                }else if (networkType == TelephonyManager.NETWORK_TYPE_UMTS && asu > 31) {
                    signalPercent= (int) Math.round((asu + 5) / 95.0 * 100.0);
                }else{
                    signalPercent= (int) Math.round(100.0 * asu / 31.0);
                }

            } catch (Exception ex) {
                signalPercent=-1;
            }

        }else{
            signalPercent=-1;
        }

        return signalPercent;

    }

    /**
     * Returns versionName, or "-" when the package lookup fails; a package without a versionName
     * returns that null as is.
     */
    public static String getAppVersionName(Context context) {
        String version = "-";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version=pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "-";
        }
        return version;
    }

    /**
     * Writes under key "25" the code that NetworkTypeUtil.getFallbackNetworkTypeCode derives from
     * networkType.
     */
    public static void putNetworkType(Context context, JSONObject data, int networkType) {
        if (data != null) {
            try {
                data.put("25", NetworkTypeUtil.getFallbackNetworkTypeCode(context, networkType));
            } catch (JSONException jsonException) {}
        }
    }

    /**
     * Converts the Wi-Fi RSSI according to signalMode: 0 returns raw dBm, 1 the linear
     * rssiToPercent value, 2 a value from 0 to 100 in steps of five. For an RSSI of -67, mode 0
     * gives -67 and mode 1 gives 66.
     */
    public static int getWifiSignal(Context context, WifiInfo wifiInfo, int signalMode, JSONObject data) {

        int wifiSignal = 0;

        // determine signal level according to preferred unit
        switch (signalMode) {

            // dBm mode
            case 0:
                wifiSignal = wifiInfo.getRssi();
                break;

            // Percentage mode
            case 1:
                wifiSignal = rssiToPercent(wifiInfo.getRssi());
                break;

            // 21 levels scaled to 0..100 in steps of 5
            case 2:
                wifiSignal = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 21) * 5;
                break;

            // Any other mode returns 0 at once and leaves data untouched.
            default:
                return wifiSignal;
        }

        // Only dBm mode writes to data, under key "21", so percentage and level results are never
        // stored there.
        if (signalMode==0) {
            if(data!=null){
                try {
                    data.put("21", wifiSignal);
                } catch (JSONException jsonException) {}
            }
        }

        return wifiSignal;
    }

    /**
     * Returns MCC followed by MNC of the default data subscription and fills keys "71" to "75",
     * "77", "78", "314" and "315" with its details. The result is "" when there is no default id,
     * READ_PHONE_STATE is missing or the subscription is not active.
     */
    public static String getSimMccMnc(Context context, JSONObject data) {
        SubscriptionManager sm = (SubscriptionManager)
                context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        int id = getDefaultSubId(sm);
        String mccMnc="";
        if (id != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return mccMnc;
            }

            SubscriptionInfo subscription = sm.getActiveSubscriptionInfo(id);
            if (subscription != null) {
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    // String parts keep leading zeros while the int getters below drop them: MCC
                    // 310 with MNC 026 gives "310026" here but "31026" on older devices.
                    mccMnc=subscription.getMccString()+subscription.getMncString();
                }else{
                    mccMnc=""+subscription.getMcc()+subscription.getMnc();
                }

                if (data != null) {
                    try {
                        data.put("71", subscription.getCarrierName());
                        data.put("72", subscription.getDisplayName());
                        data.put("73", subscription.getSimSlotIndex());
                        data.put("74", subscription.getDataRoaming());
                        data.put("75", subscription.getCountryIso());
                        // "77" and "78" hold strings on API 29+ and ints below, so readers must
                        // accept either JSON type.
                        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                            data.put("77", subscription.getMccString());
                            data.put("78", subscription.getMncString());
                        }else{
                            data.put("77", subscription.getMcc());
                            data.put("78", subscription.getMnc());
                        }
                        // isEmbedded needs API 28 and isOpportunistic API 29, so older devices
                        // omit "314" and "315" instead of writing a default.
                        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                            data.put("314", subscription.isEmbedded());
                        }
                        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                            data.put("315", subscription.isOpportunistic());
                        }


                    } catch (JSONException jsonException) {}
                }

            }
        }

        return mccMnc;
    }


    /**
     * Takes an object expected to be a NetworkRegistrationInfo and returns true when its
     * getAvailableServices list contains 2. The class is loaded by name so the code does not need
     * the type at compile time. False results from a list without 2, a missing method, or any
     * throw, including a null list or an argument of another class.
     */
    public static boolean hasNrServiceAvailable(Object networkRegistrationInfo) {
        try {
            Class<?> networkRegistrationInfoClass = Class.forName("android.telephony.NetworkRegistrationInfo");
            for (Method m : networkRegistrationInfoClass.getDeclaredMethods()) {
                if (m.getName().equals("getAvailableServices")) {
                    m.setAccessible(true);
                    List<Integer> services = (List<Integer>) m.invoke(networkRegistrationInfo);
                    for (Integer service : services) {
                        // Comparing the Integer with an int literal unboxes it, so the test
                        // compares values rather than references.
                        if (service == 2) {
                            // SERVICE_TYPE_VOICE = 1
                            // SERVICE_TYPE_DATA = 2
                            // SERVICE_TYPE_SMS = 3
                            return true;
                        }
                    }

                    return false;
                }
            }
        }catch(Exception ex){
        }

        return false;
    }

    /**
     * Writes the ASU value under key "27" when data is non-null.
     */
    public static void putSignalAsu(JSONObject data, int asu) {
        if(data!=null)
            try {
                data.put("27", asu);
            } catch (JSONException jsonException) {}
    }

    /**
     * Reads AIRPLANE_MODE_ON with a default of 0, so a missing entry counts as off and any
     * non-zero value as on.
     */
    public static boolean isAirplaneModeOn(Context  context) {
        return Settings.System.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

    }

    /**
     * Writes the dBm value under key "26" when data is non-null.
     */
    public static void putSignalDbm(JSONObject data, int dbm) {
        if(data!=null)
            try {
                data.put("26", dbm);
            } catch (JSONException jsonException) {}
    }

    /**
     * True when firstInstallTime equals lastUpdateTime, which holds until the package is first
     * updated; a failed lookup gives false.
     */
    public static boolean isNeverUpdated(Context u_context) {
        boolean isNeverUpdated = false;
        try {
            if (u_context.getPackageManager().getPackageInfo(u_context.getPackageName(), 0).firstInstallTime==u_context.getPackageManager().getPackageInfo(u_context.getPackageName(), 0).lastUpdateTime) {
                isNeverUpdated=true;
            }
        }catch (PackageManager.NameNotFoundException ex) {

        }
        return isNeverUpdated;
    }

    /**
     * Appends one line of the form "dd.MM.yy HH:mm:ss | event" to a file in the app's private
     * files directory, only while the static verboseLogging flag is set. I/O failures while
     * creating or writing are swallowed, so the caller sees no error.
     */
    public static void appendLog(Context context, String event, String logFilename) {

        if (!BradeTecApp.verboseLogging) {
            return;
        }

        Calendar cal;
        // The formatter uses the default locale and the device's local time zone, so timestamps
        // follow the device settings.
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy HH:mm:ss", Locale.getDefault());

        cal = Calendar.getInstance();
        Date currentLocalTime = cal.getTime();
        String formattedCurrentLocalTime = df.format(currentLocalTime);

        File logFile = new File(context.getFilesDir(), logFilename);
        // The file is created first if missing; the FileWriter opened with append set to true then
        // adds the line after any existing content.
        if (!logFile.exists())
            try {
                logFile.createNewFile();
            } catch (IOException ex) {
            }
        try {
            //BufferedWriter for performance, true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(formattedCurrentLocalTime + " | " + event);
            buf.newLine();
            // close flushes the buffered line into the file.
            buf.close();
        } catch (IOException ex) {

        }
    }

    /**
     * Returns PowerManager.isInteractive for the device.
     */
    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }

    /**
     * Truncates the named log to zero length by opening it without append and writing nothing.
     * Like appendLog it does nothing unless verboseLogging is set, so a log written while the flag
     * was on survives after the flag is turned off.
     */
    public static void clearLog(Context context, String logFilename) {
        if (!BradeTecApp.verboseLogging) {
            return;
        }

        File logFile = new File(context.getFilesDir(), logFilename);
        if (!logFile.exists())
            try {
                logFile.createNewFile();
            } catch (IOException ex) {
            }
        try {
            // Passing false to FileWriter replaces the file's content instead of appending.
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, false));
            buf.write("");
            buf.close();
        } catch (IOException ex) {
        }
    }

    /**
     * Searches the ServiceState's own declared methods for getNrStatus or getNrState, uses the
     * first found in declaration order, and returns true when it yields 3. Because of the break
     * only one method is tried, so if both exist the result depends on which one
     * getDeclaredMethods lists first. A missing method or any failure gives false.
     */
    public static boolean hasNrConnected(ServiceState serviceState) {

        boolean hasConnected = false;

        try {
            Class<?> cls = Class.forName(serviceState.getClass().getName());

            for (Method method : cls.getDeclaredMethods()) {
                if ((method.getName().equals("getNrStatus"))||(method.getName().equals("getNrState"))) {

                    method.setAccessible(true);
                    // The int cast unboxes the reflective result; a non-integer result throws and
                    // leaves false.
                    if ((int)method.invoke(serviceState)==3) {
                        hasConnected = true;
                    }

                    break;
                }
            }
        }catch(Exception ex){
        }

        return hasConnected;
    }

    /**
     * Linear map of dBm to 0..100: -100 or lower is 0, -50 or higher is 100, and each dBm in
     * between adds two points, so -75 gives 50 and -60 gives 80.
     */
    public static int rssiToPercent(int rssi) {
        if (rssi <= -100) {
            return 0;
        } else if (rssi >= -50) {
            return 100;
        } else {
            return (rssi + 100) * 2;
        }
    }

    /**
     * Same test as hasNrConnected, but the ServiceState is first obtained by invoking a
     * getServiceState method declared on the manager's runtime class.
     */
    public static boolean hasNrConnectedFromManager(TelephonyManager telephonyManager) {

        boolean hasConnected = false;

        try {

            Class<?> tmclass = Class.forName(telephonyManager.getClass().getName());
            // If getServiceState is only inherited by the runtime class, getDeclaredMethod throws
            // and the method returns false.
            Object serviceState= tmclass.getDeclaredMethod("getServiceState").invoke(telephonyManager);
            Class<?> cls = Class.forName(serviceState.getClass().getName());

            for (Method method : cls.getDeclaredMethods()) {
                if ((method.getName().equals("getNrStatus"))||(method.getName().equals("getNrState"))) {

                    method.setAccessible(true);
                    if ((int)method.invoke(serviceState)==3) {
                        hasConnected = true;
                    }

                    break;
                }
            }
        }catch(Exception ex){
        }

        return hasConnected;
    }

    /**
     * Builds the serving-cell list from the cell snapshot and writes detail keys, "radio",
     * "lte_bands" and "nr_bands" into data. Cell data needs ACCESS_FINE_LOCATION. Without it, only
     * the signal-strength object, the NR fallback and the reported cell bandwidths contribute.
     * Returns the LTE/NR code described below.
     */
    public static int collectCellInfo(Context context, JSONObject data, int cid, int pcsCi, CellSignalStrength signalStrengthObj, List<CellInfo> cellInfoList, String primaryServMccMnc, List<CellSignalStrength> cellSignalStrengthList) {

        boolean hasLte = false;
        boolean hasNr = false;

        // On API 29+ the caller's strength object seeds keys "18" to "20" and its per-technology
        // keys. Cell entries matched in the loop below later overwrite them, so the snapshot wins
        // when both exist. An LTE object sets hasLte and an NR object sets hasNr, both only when
        // data is non-null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if ((signalStrengthObj != null)&&(data!=null)) {
                if (signalStrengthObj instanceof CellSignalStrengthCdma) {
                    CellSignalStrengthCdma cdma = (CellSignalStrengthCdma) signalStrengthObj;
                    try {
                        data.put("18", cdma.getDbm());
                        data.put("19", cdma.getAsuLevel());
                        data.put("20", "cdma");

                        data.put("205", cdma.getCdmaDbm());
                        data.put("206", cdma.getCdmaEcio());
                        data.put("207", cdma.getCdmaLevel());
                        data.put("208", cdma.getEvdoDbm());
                        data.put("209", cdma.getEvdoEcio());
                        data.put("210", cdma.getEvdoLevel());
                        data.put("211", cdma.getEvdoSnr());
                        data.put("212", cdma.getLevel());

                    } catch (JSONException jsonException) {}

                } else if (signalStrengthObj instanceof CellSignalStrengthWcdma) {
                    CellSignalStrengthWcdma wcdma = (CellSignalStrengthWcdma) signalStrengthObj;
                    try {
                        data.put("18", wcdma.getDbm());
                        data.put("19", wcdma.getAsuLevel());
                        data.put("20", "wcdma");

                        data.put("218", wcdma.getLevel());

                    } catch (JSONException jsonException) {}

                } else if (signalStrengthObj instanceof CellSignalStrengthGsm) {
                    CellSignalStrengthGsm gsm = (CellSignalStrengthGsm) signalStrengthObj;
                    try {
                        data.put("18", gsm.getDbm());
                        data.put("19", gsm.getAsuLevel());
                        data.put("20", "gsm");

                        data.put("225", gsm.getLevel());
                        data.put("226", gsm.getTimingAdvance());

                    } catch (JSONException jsonException) {}
                } else if (signalStrengthObj instanceof CellSignalStrengthLte) {
                    CellSignalStrengthLte lte = (CellSignalStrengthLte) signalStrengthObj;
                    hasLte=true;
                    try {
                        data.put("18", lte.getDbm());
                        data.put("19", lte.getAsuLevel());
                        data.put("20", "lte");

                        data.put("233", lte.getLevel());
                        data.put("234", lte.getTimingAdvance());
                        data.put("235", lte.getCqi());
                        data.put("236", lte.getRsrp());
                        data.put("237", lte.getRsrq());
                        data.put("238", lte.getRssnr());
                        data.put("271", lte.getRssi());

                    } catch (JSONException jsonException) {}

                } else if (signalStrengthObj instanceof CellSignalStrengthTdscdma) {
                    CellSignalStrengthTdscdma tdscdma = (CellSignalStrengthTdscdma) signalStrengthObj;
                    try {
                        data.put("18", tdscdma.getDbm());
                        data.put("19", tdscdma.getAsuLevel());
                        data.put("20", "tdscdma");

                        data.put("251", tdscdma.getLevel());
                        // Keys "252" and "253" repeat the ASU and dBm values that are also stored
                        // under "19" and "18".
                        data.put("252", tdscdma.getAsuLevel());
                        data.put("253", tdscdma.getDbm());
                        data.put("254", tdscdma.getRscp());

                    } catch (JSONException jsonException) {}
                } else if (signalStrengthObj instanceof CellSignalStrengthNr) {
                    CellSignalStrengthNr nr = (CellSignalStrengthNr) signalStrengthObj;

                    try{
                        // Only an SS-RSRP within -140..-44, such as -95, counts as NR; an
                        // out-of-range value such as Integer.MAX_VALUE still gets written but
                        // leaves hasNr false.
                        if ((nr.getSsRsrp()>=-140)&&(nr.getSsRsrp()<=-44)) {
                            hasNr = true;
                        }

                        data.put("18", nr.getDbm());
                        data.put("19", nr.getAsuLevel());
                        data.put("20", "nr");

                        data.put("262", nr.getLevel());
                        data.put("263", nr.getAsuLevel());
                        data.put("264", nr.getDbm());

                        data.put("265", nr.getCsiRsrp());
                        data.put("266", nr.getCsiRsrq());
                        data.put("267", nr.getCsiSinr());

                        data.put("268", nr.getSsRsrp());
                        data.put("269", nr.getSsRsrq());
                        data.put("270", nr.getSsSinr());
                    } catch (JSONException jsonException) {}
                }
            }


        }

        // One resolver serves the whole pass. stEarfcns and stNarfcns record channels already
        // placed, so a second cell on the same EARFCN or NR-ARFCN adds no further serving entry.
        BandwidthResolver bandwidthResolver=new BandwidthResolver();

        ArrayList<BaseCellInfo> servingCells = new ArrayList<>();
        ArrayList<Integer> bandwidthThresholds=new ArrayList<>();

        ArrayList<Integer> stEarfcns = new ArrayList<>();
        ArrayList<Integer> stNarfcns = new ArrayList<>();

        JSONArray lteCaBands=new JSONArray();

        JSONArray nrCaBands=new JSONArray();


        // Thresholds come from BradeTecApp.cellBandwidths, keeping only values above 100 and up to
        // 100000. A null or empty cellBandwidths leaves the list null, not empty, and every later
        // use checks for that. Values are removed as cells claim them, so each one is assigned at
        // most once.
        if((BradeTecApp.cellBandwidths!=null)&&(BradeTecApp.cellBandwidths.length>0)){

            for(int i:BradeTecApp.cellBandwidths){

                if(i>100&&i<=100000)
                    bandwidthThresholds.add(i);
            }
        }else{
            bandwidthThresholds=null;
        }

        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            TelephonyManager telephonyManager = NetworkInfoCollector.getTelephonyManager(context);

            // A non-empty caller snapshot is used as given; otherwise a fresh getAllCellInfo call
            // is made. The sort below reorders that list in place, so a caller's list is left
            // sorted afterwards.
            List<CellInfo> allCellInfoList = cellInfoList == null || cellInfoList.isEmpty() ? telephonyManager.getAllCellInfo() : cellInfoList;


            if ((allCellInfoList != null) && (!allCellInfoList.isEmpty())) {

                // registered cells first
                Collections.sort(allCellInfoList, new Comparator<CellInfo>() {
                    @Override
                    public int compare(CellInfo lhs, CellInfo rhs) {
                        // Comparing rhs with lhs puts true before false, and Collections.sort is
                        // stable, so registered cells lead while the original order holds within
                        // each group. The primary slot goes to the first eligible registered cell,
                        // so this order decides which cell becomes primary.
                        return Boolean.compare(rhs.isRegistered(), lhs.isRegistered());
                    }
                });


                for (CellInfo cellInfo : allCellInfoList) {
                    if (cellInfo instanceof CellInfoCdma) {
                        CellInfoCdma cellinfocdma = (CellInfoCdma) cellInfo;

                        // CDMA takes the primary slot without any operator check. A single
                        // remaining bandwidth is given to it, otherwise -1; the value is read but
                        // not removed from the list.
                        if (cellinfocdma.isRegistered()&&!hasPrimaryServing(servingCells)) {

                            int bandwidth = -1;
                            if((bandwidthThresholds!=null)&&(bandwidthThresholds.size()==1))
                                bandwidth = bandwidthThresholds.get(0);

                            servingCells.add(new CdmaCellInfo("PrimaryServing", cellinfocdma, bandwidth));
                        }
                        // Details are written for a cell whose base station id equals cid or which
                        // is registered; with several such cells the last one in list order
                        // overwrites the shared keys "18" to "20" and "47".
                        if (data != null&&(cid==cellinfocdma.getCellIdentity().getBasestationId()||cellinfocdma.isRegistered())) {
                            try {
                                data.put("18", cellinfocdma.getCellSignalStrength().getDbm());
                                data.put("19", cellinfocdma.getCellSignalStrength().getAsuLevel());
                                data.put("20", "cdma");
                                data.put("47", "0");
                                data.put("201", cellinfocdma.getCellIdentity().getBasestationId());
                                // Key "202" joins the raw latitude and longitude integers with one
                                // space.
                                data.put("202", cellinfocdma.getCellIdentity().getLatitude() + " " + cellinfocdma.getCellIdentity().getLongitude());
                                data.put("203", cellinfocdma.getCellIdentity().getNetworkId());
                                data.put("204", cellinfocdma.getCellIdentity().getSystemId());

                                data.put("205", cellinfocdma.getCellSignalStrength().getCdmaDbm());
                                data.put("206", cellinfocdma.getCellSignalStrength().getCdmaEcio());
                                data.put("207", cellinfocdma.getCellSignalStrength().getCdmaLevel());
                                data.put("208", cellinfocdma.getCellSignalStrength().getEvdoDbm());
                                data.put("209", cellinfocdma.getCellSignalStrength().getEvdoEcio());
                                data.put("210", cellinfocdma.getCellSignalStrength().getEvdoLevel());
                                data.put("211", cellinfocdma.getCellSignalStrength().getEvdoSnr());
                                data.put("212", cellinfocdma.getCellSignalStrength().getLevel());
                            } catch (JSONException jsonException) {}
                        }
                    } else if (cellInfo instanceof CellInfoWcdma) {

                        CellInfoWcdma cellinfowcdma = (CellInfoWcdma) cellInfo;
                        if (cellinfowcdma.isRegistered()&&!hasPrimaryServing(servingCells)) {
                            String mccMnc="";
                            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                                mccMnc=cellinfowcdma.getCellIdentity().getMccString()+cellinfowcdma.getCellIdentity().getMncString();
                            else
                                mccMnc=""+cellinfowcdma.getCellIdentity().getMcc()+cellinfowcdma.getCellIdentity().getMnc();

                            // WCDMA, GSM and TD-SCDMA need a registered cell whose MCC+MNC equals
                            // primaryServMccMnc while no primary exists yet. A null
                            // primaryServMccMnc never matches, and it must be built the same way
                            // as here, strings on API 29+ and concatenated ints before, for a
                            // match to occur.
                            if (mccMnc.equals(primaryServMccMnc)) {
                                int bandwidth = -1;
                                if((bandwidthThresholds!=null)&&(bandwidthThresholds.size()==1))
                                    bandwidth = bandwidthThresholds.get(0);

                                servingCells.add(new WcdmaServingCell("PrimaryServing", cellinfowcdma, bandwidth));
                            }
                        }

                        if (data != null&&(cid==cellinfowcdma.getCellIdentity().getCid()||cellinfowcdma.isRegistered())) {

                            try {
                                data.put("18", cellinfowcdma.getCellSignalStrength().getDbm());
                                data.put("19", cellinfowcdma.getCellSignalStrength().getAsuLevel());
                                data.put("20", "wcdma");
                                data.put("47", cellinfowcdma.getCellIdentity().getPsc());
                                data.put("213", cellinfowcdma.getCellIdentity().getCid());
                                data.put("214", cellinfowcdma.getCellIdentity().getLac());
                                // On API 28+ keys "215" and "216" hold strings, earlier ints;
                                // "217" needs API 24 for getUarfcn.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                    data.put("215", cellinfowcdma.getCellIdentity().getMccString());
                                    data.put("216", cellinfowcdma.getCellIdentity().getMncString());
                                }else{
                                    data.put("215", cellinfowcdma.getCellIdentity().getMcc());
                                    data.put("216", cellinfowcdma.getCellIdentity().getMnc());
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    data.put("217", cellinfowcdma.getCellIdentity().getUarfcn());
                                }
                                data.put("218", cellinfowcdma.getCellSignalStrength().getLevel());
                            } catch (JSONException jsonException) {}
                        }

                    } else if (cellInfo instanceof CellInfoGsm) {
                        CellInfoGsm cellinfogsm = (CellInfoGsm) cellInfo;
                        if (cellinfogsm.isRegistered()&&!hasPrimaryServing(servingCells)) {
                            String mccMnc="";
                            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                                mccMnc=cellinfogsm.getCellIdentity().getMccString()+cellinfogsm.getCellIdentity().getMncString();
                            else
                                mccMnc=""+cellinfogsm.getCellIdentity().getMcc()+cellinfogsm.getCellIdentity().getMnc();


                            if (mccMnc.equals(primaryServMccMnc)) {
                                int bandwidth = -1;
                                if((bandwidthThresholds!=null)&&(bandwidthThresholds.size()==1))
                                    bandwidth = bandwidthThresholds.get(0);

                                servingCells.add(new GsmCellInfo("PrimaryServing", cellinfogsm, bandwidth));
                            }
                        }
                        if (data != null&&(cid==cellinfogsm.getCellIdentity().getCid()||cellinfogsm.isRegistered())) {

                            try {
                                data.put("18", cellinfogsm.getCellSignalStrength().getDbm());
                                data.put("19", cellinfogsm.getCellSignalStrength().getAsuLevel());
                                data.put("20", "gsm");
                                // Key "47" takes the GSM identity's getPsc here, while the CDMA,
                                // LTE, TD-SCDMA and NR branches write the string "0" there.
                                data.put("47", cellinfogsm.getCellIdentity().getPsc());
                                data.put("219", cellinfogsm.getCellIdentity().getCid());
                                data.put("220", cellinfogsm.getCellIdentity().getLac());
                                // "> O_MR1" means API 28 and up and "> M" means API 24 and up, the
                                // same thresholds other branches express with >=.
                                if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.O_MR1) {
                                    data.put("221", cellinfogsm.getCellIdentity().getMccString());
                                    data.put("222", cellinfogsm.getCellIdentity().getMncString());
                                }else{
                                    data.put("221", cellinfogsm.getCellIdentity().getMcc());
                                    data.put("222", cellinfogsm.getCellIdentity().getMnc());
                                }
                                if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
                                    data.put("223", cellinfogsm.getCellIdentity().getArfcn());
                                    data.put("224", cellinfogsm.getCellIdentity().getBsic());
                                }
                                data.put("225", cellinfogsm.getCellSignalStrength().getLevel());

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    data.put("226", cellinfogsm.getCellSignalStrength().getTimingAdvance());
                                }
                            } catch (JSONException jsonException) {}
                        }

                    } else if (cellInfo instanceof CellInfoLte) {
                        CellInfoLte cellinfolte = (CellInfoLte) cellInfo;
                        // LTE serving logic needs API 24 for getEarfcn. Each EARFCN is placed at
                        // most once. Unlike the CDMA, WCDMA, GSM and TD-SCDMA branches, this one
                        // does not check hasPrimaryServing, so a registered LTE cell on the
                        // matching operator is added even when an earlier cell already holds the
                        // primary slot.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            if(!stEarfcns.contains(cellinfolte.getCellIdentity().getEarfcn())) {
                                if (cellinfolte.isRegistered()) {
                                    String mccMnc="";
                                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                                        mccMnc=cellinfolte.getCellIdentity().getMccString()+cellinfolte.getCellIdentity().getMncString();
                                    else
                                        mccMnc=""+cellinfolte.getCellIdentity().getMcc()+cellinfolte.getCellIdentity().getMnc();

                                    if (mccMnc.equals(primaryServMccMnc)) {
                                        // The resolver picks from the remaining thresholds, but
                                        // removal uses the cell's own reported getBandwidth. With
                                        // thresholds [20000, 10000] and a reported 20000, 20000 is
                                        // removed and 10000 stays for secondaries; a reported
                                        // value not in the list removes nothing.
                                        CellParams bandwidthParams = bandwidthResolver.resolveLte(cellinfolte.getCellIdentity(),bandwidthThresholds);
                                        servingCells.add(new LteCellInfo("PrimaryServing", cellinfolte, bandwidthParams));
                                        if(bandwidthThresholds!=null&&!bandwidthThresholds.isEmpty())
                                            bandwidthThresholds.remove(Integer.valueOf(cellinfolte.getCellIdentity().getBandwidth()));

                                        stEarfcns.add(cellinfolte.getCellIdentity().getEarfcn());

                                        hasLte=true;
                                    }
                                } else {
                                    // secondary cell
                                    if((BradeTecApp.cellBandwidths!=null)&&(BradeTecApp.cellBandwidths.length!=1)) {
                                        // Unregistered LTE cells become secondaries only when
                                        // cellBandwidths is non-null and does not hold exactly one
                                        // entry. An empty array also passes, with
                                        // bandwidthThresholds null, leaving the outcome to the
                                        // resolver.
                                        CellParams bandwidthParams = bandwidthResolver.resolveLte(cellinfolte.getCellIdentity(), bandwidthThresholds);

                                        if (bandwidthParams.getBandwidth() > 0) {
                                            // A resolved bandwidth of 0 or less rejects the cell;
                                            // 99999 labels it SecondaryServingCandidate, and any
                                            // other positive value labels it SecondaryServing.
                                            // Either way that value is removed from the thresholds
                                            // and the EARFCN is recorded.
                                            String sec_type = (bandwidthParams.getBandwidth() != 99999)
                                                    ? "SecondaryServing"
                                                    : "SecondaryServingCandidate";

                                            servingCells.add(new LteCellInfo(sec_type, cellinfolte, bandwidthParams));

                                            if (bandwidthThresholds != null && !bandwidthThresholds.isEmpty())
                                                bandwidthThresholds.remove(Integer.valueOf(bandwidthParams.getBandwidth()));
                                            stEarfcns.add(cellinfolte.getCellIdentity().getEarfcn());
                                        }
                                    }
                                }
                            }

                        }
                        // LTE details match on getCi or registration; with several matches the
                        // last one in sorted order fills the keys.
                        if (data != null&&(cid==cellinfolte.getCellIdentity().getCi()||cellinfolte.isRegistered())) {
                            try {
                                data.put("18", cellinfolte.getCellSignalStrength().getDbm());
                                data.put("19", cellinfolte.getCellSignalStrength().getAsuLevel());
                                data.put("20", "lte");
                                data.put("47", "0");
                                data.put("227", cellinfolte.getCellIdentity().getCi());
                                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                                    data.put("228", cellinfolte.getCellIdentity().getMccString());
                                    data.put("229", cellinfolte.getCellIdentity().getMncString());
                                }else{
                                    data.put("228", cellinfolte.getCellIdentity().getMcc());
                                    data.put("229", cellinfolte.getCellIdentity().getMnc());
                                }
                                data.put("230", cellinfolte.getCellIdentity().getPci());
                                data.put("231", cellinfolte.getCellIdentity().getTac());
                                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                    data.put("232", cellinfolte.getCellIdentity().getEarfcn());
                                }
                                // Bandwidth under "243" is written only on API 28+, while CQI,
                                // RSRP, RSRQ and RSSNR need API 26 and RSSI needs API 29.
                                if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.O_MR1) {
                                    data.put("243", cellinfolte.getCellIdentity().getBandwidth());
                                }
                                data.put("233", cellinfolte.getCellSignalStrength().getLevel());
                                data.put("234", cellinfolte.getCellSignalStrength().getTimingAdvance());
                                if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1) {

                                    data.put("235", cellinfolte.getCellSignalStrength().getCqi());
                                    data.put("236", cellinfolte.getCellSignalStrength().getRsrp());
                                    data.put("237", cellinfolte.getCellSignalStrength().getRsrq());
                                    data.put("238", cellinfolte.getCellSignalStrength().getRssnr());
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    data.put("271", cellinfolte.getCellSignalStrength().getRssi());
                                }
                            } catch (JSONException jsonException) {}
                        }

                    } else if (cellInfo instanceof CellInfoTdscdma) {
                        CellInfoTdscdma cellinfotdscdma = (CellInfoTdscdma) cellInfo;

                        if (cellinfotdscdma.isRegistered()&&!hasPrimaryServing(servingCells)) {
                            String mccMnc="";
                            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                                mccMnc=cellinfotdscdma.getCellIdentity().getMccString()+cellinfotdscdma.getCellIdentity().getMncString();

                            if (mccMnc.equals(primaryServMccMnc)) {
                                int bandwidth = -1;
                                if((bandwidthThresholds!=null)&&(bandwidthThresholds.size()==1))
                                    bandwidth = bandwidthThresholds.get(0);

                                servingCells.add(new TdscdmaServingCell("PrimaryServing", cellinfotdscdma, bandwidth));
                            }
                        }
                        // TD-SCDMA details use string MCC and MNC getters with no version gate and
                        // write the operator code under "249" as well.
                        if (data != null&&(cid==cellinfotdscdma.getCellIdentity().getCid()||cellinfotdscdma.isRegistered())) {

                            try {
                                data.put("18", cellinfotdscdma.getCellSignalStrength().getDbm());
                                data.put("19", cellinfotdscdma.getCellSignalStrength().getAsuLevel());
                                data.put("20", "tdscdma");
                                data.put("47", "0");
                                data.put("244", cellinfotdscdma.getCellIdentity().getCid());
                                data.put("245", cellinfotdscdma.getCellIdentity().getMccString());
                                data.put("246", cellinfotdscdma.getCellIdentity().getMncString());
                                data.put("247", cellinfotdscdma.getCellIdentity().getCpid());
                                data.put("248", cellinfotdscdma.getCellIdentity().getLac());
                                data.put("249", cellinfotdscdma.getCellIdentity().getMobileNetworkOperator());
                                data.put("250", cellinfotdscdma.getCellIdentity().getUarfcn());
                                data.put("251", cellinfotdscdma.getCellSignalStrength().getLevel());
                                data.put("252", cellinfotdscdma.getCellSignalStrength().getAsuLevel());
                                data.put("253", cellinfotdscdma.getCellSignalStrength().getDbm());
                                data.put("254", cellinfotdscdma.getCellSignalStrength().getRscp());
                            } catch (JSONException jsonException) {}
                        }

                    } else if (cellInfo instanceof CellInfoNr) {
                        CellInfoNr cellinfonr = (CellInfoNr) cellInfo;
                        // NR serving entries ignore isRegistered. They need cellBandwidths with
                        // other than one entry, an unseen NR-ARFCN and a positive resolved
                        // bandwidth. The connection status then decides PrimaryServing or
                        // SecondaryServing. A cell with another status still consumes its
                        // bandwidth and marks its NR-ARFCN as seen, without being added.
                        int nArfcn=((CellIdentityNr)cellinfonr.getCellIdentity()).getNrarfcn();

                        if((BradeTecApp.cellBandwidths!=null)&&(BradeTecApp.cellBandwidths.length!=1)&&!stNarfcns.contains(nArfcn)){

                            CellParams bandwidthParams = bandwidthResolver.resolveNr((CellIdentityNr)cellinfonr.getCellIdentity(),bandwidthThresholds);


                            if(bandwidthParams.getBandwidth()>0) {
                                if (cellinfonr.getCellConnectionStatus() == CellInfo.CONNECTION_PRIMARY_SERVING) {
                                    servingCells.add(new NrCellInfo("PrimaryServing", cellinfonr, bandwidthParams));
                                }else if(cellinfonr.getCellConnectionStatus() == CellInfo.CONNECTION_SECONDARY_SERVING){
                                    servingCells.add(new NrCellInfo("SecondaryServing", cellinfonr, bandwidthParams));

                                }
                                if(bandwidthThresholds!=null&&!bandwidthThresholds.isEmpty())
                                    bandwidthThresholds.remove(Integer.valueOf(bandwidthParams.getBandwidth()));

                                stNarfcns.add(nArfcn);
                            }
                        }

                        // NR details require registration and do not compare cid; hasNr is set
                        // only for an SS-RSRP within -140..-44.
                        if (data != null && cellinfonr.isRegistered()) {

                            try {
                                if ((((CellSignalStrengthNr) cellinfonr.getCellSignalStrength()).getSsRsrp()>=-140)&&(((CellSignalStrengthNr)cellinfonr.getCellSignalStrength()).getSsRsrp()<=-44)) {
                                    hasNr = true;
                                }

                                data.put("18", cellinfonr.getCellSignalStrength().getDbm());
                                data.put("19", cellinfonr.getCellSignalStrength().getAsuLevel());
                                data.put("20", "nr");
                                data.put("47", "0");
                                data.put("255", ((CellIdentityNr)cellinfonr.getCellIdentity()).getNci());
                                data.put("256", ((CellIdentityNr)cellinfonr.getCellIdentity()).getMccString());
                                data.put("257", ((CellIdentityNr)cellinfonr.getCellIdentity()).getMncString());
                                data.put("258", ((CellIdentityNr)cellinfonr.getCellIdentity()).getNrarfcn());
                                data.put("259", ((CellIdentityNr)cellinfonr.getCellIdentity()).getPci());
                                data.put("260", ((CellIdentityNr)cellinfonr.getCellIdentity()).getTac());
                                // Key "261" takes the long operator name from the NR identity,
                                // which can be null when the network does not provide it.
                                data.put("261", cellinfonr.getCellIdentity().getOperatorAlphaLong());
                                data.put("262", cellinfonr.getCellSignalStrength().getLevel());
                                data.put("263", cellinfonr.getCellSignalStrength().getAsuLevel());
                                data.put("264", cellinfonr.getCellSignalStrength().getDbm());

                                data.put("265", ((CellSignalStrengthNr)cellinfonr.getCellSignalStrength()).getCsiRsrp());
                                data.put("266", ((CellSignalStrengthNr)cellinfonr.getCellSignalStrength()).getCsiRsrq());
                                data.put("267", ((CellSignalStrengthNr)cellinfonr.getCellSignalStrength()).getCsiSinr());

                                data.put("268", ((CellSignalStrengthNr)cellinfonr.getCellSignalStrength()).getSsRsrp());
                                data.put("269", ((CellSignalStrengthNr)cellinfonr.getCellSignalStrength()).getSsRsrq());
                                data.put("270", ((CellSignalStrengthNr)cellinfonr.getCellSignalStrength()).getSsSinr());
                            } catch (JSONException jsonException) {}
                        }

                    }
                }
            }
        }

        // If no entry ended up as PrimaryServing, every entry, secondaries included, is relabelled
        // ServingCandidate, which also excludes them from countServingCells.
        if (!hasPrimaryServing(servingCells)) {
            markServingCandidates(servingCells);
        }

        // When no entry's type is "nr", on API 29+ each NR strength in cellSignalStrengthList is
        // added as a SecondaryServing entry built from strength alone. This runs after the
        // relabelling, so these entries keep their secondary status and count toward carrierCount.
        if(!hasNrServing(servingCells) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)){
            if ((cellSignalStrengthList != null) && (!cellSignalStrengthList.isEmpty())) {
                for (CellSignalStrength cz : cellSignalStrengthList) {
                    if (cz instanceof CellSignalStrengthNr) {
                        servingCells.add(new NrCellInfo("SecondaryServing", (CellSignalStrengthNr)cz));
                    }
                }
            }
        }

        // bandwidths applies the same range filter to all of cellBandwidths. Unlike
        // bandwidthThresholds, it is not consumed by cell matching.
        JSONArray bandwidths = new JSONArray();
        if((BradeTecApp.cellBandwidths!=null)&&(BradeTecApp.cellBandwidths.length>0)) {

            for (int i : BradeTecApp.cellBandwidths) {
                if (i > 100 && i <= 100000)
                    bandwidths.put(i);
            }
        }

        // Each LTE or NR entry whose getCaBand is not -1 adds that value to lte_bands or
        // nr_bands, in servingCells order.
        for (BaseCellInfo info : servingCells) {
            if (info instanceof LteCellInfo) {
                LteCellInfo current = (LteCellInfo) info;
                if (current.getCaBand() != -1) {
                    lteCaBands.put(current.getCaBand());
                }
            }else if(info instanceof NrCellInfo){
                NrCellInfo current = (NrCellInfo) info;
                if (current.getCaBand() != -1) {
                    nrCaBands.put(current.getCaBand());
                }
            }
        }

        JSONObject radio = new JSONObject();
        JSONObject general = new JSONObject();

        JSONArray cells = new JSONArray();
        try {
            // carrierCount is the larger of the counted serving cells and the filtered bandwidth
            // values. For example, two serving cells and three bandwidths give 3.
            general.put("carrierCount", Math.max(countServingCells(servingCells), bandwidths.length()));
            // connectionType receives the same LTE/NR code that is returned, passed through
            // NetworkTypeUtil.getFallbackNetworkTypeCode.
            general.put("connectionType", NetworkTypeUtil.getFallbackNetworkTypeCode(context, (hasLte ? 10 : 0) + (hasNr ? 1 : 0)));
            general.put("bandwidths", bandwidths);

            // ca_state and nr_state_connected copy static application fields as they stand at call
            // time; this method does not refresh them.
            general.put("ca_state", BradeTecApp.carrierAggregation);
            general.put("nr_state_connected", BradeTecApp.nrStateConnected);


            if (!servingCells.isEmpty()) {

                for (BaseCellInfo info : servingCells) {

                    // Each entry serialises itself through toJson, so the cells array follows
                    // servingCells order: registered-first snapshot order, then any strength-only
                    // NR entries.
                    cells.put(info.toJson());
                }
            }



            radio.put("general", general);
            radio.put("cells", cells);

            // radio, lte_bands and nr_bands are written only for non-null data, but the list
            // building above still runs, so the return code is computed either way; a
            // JSONException abandons the remaining puts.
            if(data!=null){
                data.put("radio",radio);
                data.put("lte_bands",lteCaBands);
                data.put("nr_bands",nrCaBands);
            }



        } catch (JSONException jsonException) {}


        // Tens mark LTE and units mark NR, so 10 is LTE only, 1 NR only, 11 both and 0 neither.
        return ((hasLte ? 10 : 0) + (hasNr ? 1 : 0));
    }

    /**
     * Returns true when any registration info from the ServiceState's declared
     * getNetworkRegistrationInfoList both passes hasNrServiceAvailable and has a toString
     * containing "nrState=CONNECTED". The result depends on the platform's toString text, so a
     * change in that format turns it false. Missing methods or any failure give false.
     */
    public static boolean hasNrStateConnected(ServiceState serviceState) {

        boolean ret = false;

        try {

            Class<?> cls = Class.forName(serviceState.getClass().getName());


            for (Method method : cls.getDeclaredMethods()) {
                if (method.getName().equals("getNetworkRegistrationInfoList")) {

                    method.setAccessible(true);
                    // The outer loop has no break, so every declared method with this name is
                    // invoked, and a later one can still set ret after an earlier match.
                    List<Object> registrationInfoList = (List<Object>)method.invoke(serviceState);
                    if((registrationInfoList!=null)&&(!registrationInfoList.isEmpty())){

                        for (int i = 0; i < registrationInfoList.size(); i++) {


                            Object networkRegistrationInfo = registrationInfoList.get(i);

                            // any registration info with data service available
                            // and NR state CONNECTED
                            if(hasNrServiceAvailable(networkRegistrationInfo)&&
                                    (networkRegistrationInfo.toString()!=null)&&
                                    (networkRegistrationInfo.toString().contains("nrState=CONNECTED"))
                            ){
                                ret = true;
                                break;
                            }

                        }
                    }


                }
            }
        }catch(Exception ex){
        }

        return ret;
    }

    /**
     * Compact variant of collectCellInfo that builds the serving list by the same rules but writes
     * no per-technology keys, only "a" with summary values and "b" with each entry's
     * toCompactJson. Here hasLte from the strength object and hasNr from a registered NR cell do
     * not depend on data. It also counts registered and total cells for the summary and returns
     * the same LTE/NR code.
     */
    public static int collectCellInfoRadio(Context context, JSONObject data, int cid, int pcsCi, CellSignalStrength signalStrengthObj, List<CellInfo> cellInfoList, String primaryServMccMnc, List<CellSignalStrength> cellSignalStrengthList) {

        boolean hasLte = false;
        boolean hasNr = false;


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Only the technology flags come from the strength object here; no signal keys are
            // written from it.
            if (signalStrengthObj != null) {
                if (signalStrengthObj instanceof CellSignalStrengthLte) {
                    hasLte=true;
                } else if (signalStrengthObj instanceof CellSignalStrengthNr) {
                    CellSignalStrengthNr nr = (CellSignalStrengthNr) signalStrengthObj;

                    try{
                        if ((nr.getSsRsrp()>=-140)&&(nr.getSsRsrp()<=-44)) {
                            hasNr = true;
                        }
                    } catch (Exception ex) {}
                }
            }


        }

        BandwidthResolver bandwidthResolver=new BandwidthResolver();

        ArrayList<BaseCellInfo> servingCells = new ArrayList<>();
        ArrayList<Integer> bandwidthThresholds=new ArrayList<>();

        ArrayList<Integer> stEarfcns = new ArrayList<>();
        ArrayList<Integer> stNarfcns = new ArrayList<>();

        JSONArray lteCaBands=new JSONArray();

        JSONArray nrCaBands=new JSONArray();


        // Same threshold filtering as collectCellInfo: 50 and 200000 are dropped, while 20000 is
        // kept.
        if((BradeTecApp.cellBandwidths!=null)&&(BradeTecApp.cellBandwidths.length>0)){

            for(int i:BradeTecApp.cellBandwidths){

                if(i>100&&i<=100000)
                    bandwidthThresholds.add(i);
            }
        }else{
            bandwidthThresholds=null;
        }

        // registered and total cell counts per technology
        int registeredLegacy = 0;
        int totalLegacy = 0;
        int registeredLte = 0;
        int totalLte = 0;
        int registeredNr = 0;
        int totalNr = 0;

        // Without fine location the snapshot is skipped entirely, so counts stay 0 and only the
        // strength-only NR entries can fill the list.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            TelephonyManager telephonyManager = NetworkInfoCollector.getTelephonyManager(context);

            // The snapshot choice and the in-place sort below behave as in collectCellInfo,
            // including leaving a caller's list reordered.
            List<CellInfo> allCellInfoList = cellInfoList == null || cellInfoList.isEmpty() ? telephonyManager.getAllCellInfo() : cellInfoList;


            if ((allCellInfoList != null) && (!allCellInfoList.isEmpty())) {

                // registered cells first
                Collections.sort(allCellInfoList, new Comparator<CellInfo>() {
                    @Override
                    public int compare(CellInfo lhs, CellInfo rhs) {
                        return Boolean.compare(rhs.isRegistered(), lhs.isRegistered());
                    }
                });



                for (CellInfo cellInfo : allCellInfoList) {
                    if (cellInfo instanceof CellInfoCdma) {
                        CellInfoCdma cellinfocdma = (CellInfoCdma) cellInfo;

                        // CDMA again takes the primary slot without an operator check, holding the
                        // sole remaining bandwidth or -1.
                        if (cellinfocdma.isRegistered()&&!hasPrimaryServing(servingCells)) {

                            int bandwidth = -1;
                            if((bandwidthThresholds!=null)&&(bandwidthThresholds.size()==1))
                                bandwidth = bandwidthThresholds.get(0);

                            servingCells.add(new CdmaCellInfo("PrimaryServing", cellinfocdma, bandwidth));
                        }

                    } else if (cellInfo instanceof CellInfoWcdma) {

                        CellInfoWcdma cellinfowcdma = (CellInfoWcdma) cellInfo;
                        if (cellinfowcdma.isRegistered()&&!hasPrimaryServing(servingCells)) {
                            String mccMnc="";
                            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                                mccMnc=cellinfowcdma.getCellIdentity().getMccString()+cellinfowcdma.getCellIdentity().getMncString();
                            else
                                mccMnc=""+cellinfowcdma.getCellIdentity().getMcc()+cellinfowcdma.getCellIdentity().getMnc();

                            if (mccMnc.equals(primaryServMccMnc)) {
                                int bandwidth = -1;
                                if((bandwidthThresholds!=null)&&(bandwidthThresholds.size()==1))
                                    bandwidth = bandwidthThresholds.get(0);

                                servingCells.add(new WcdmaServingCell("PrimaryServing", cellinfowcdma, bandwidth));
                            }
                        }

                    } else if (cellInfo instanceof CellInfoGsm) {
                        CellInfoGsm cellinfogsm = (CellInfoGsm) cellInfo;
                        if (cellinfogsm.isRegistered()&&!hasPrimaryServing(servingCells)) {
                            String mccMnc="";
                            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                                mccMnc=cellinfogsm.getCellIdentity().getMccString()+cellinfogsm.getCellIdentity().getMncString();
                            else
                                mccMnc=""+cellinfogsm.getCellIdentity().getMcc()+cellinfogsm.getCellIdentity().getMnc();


                            if (mccMnc.equals(primaryServMccMnc)) {
                                int bandwidth = -1;
                                if((bandwidthThresholds!=null)&&(bandwidthThresholds.size()==1))
                                    bandwidth = bandwidthThresholds.get(0);

                                servingCells.add(new GsmCellInfo("PrimaryServing", cellinfogsm, bandwidth));
                            }
                        }
                    } else if (cellInfo instanceof CellInfoLte) {
                        CellInfoLte cellinfolte = (CellInfoLte) cellInfo;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // The LTE branch mirrors collectCellInfo: EARFCN de-duplication,
                            // primary on the matching operator without a hasPrimaryServing check,
                            // secondaries by resolved bandwidth.
                            if(!stEarfcns.contains(cellinfolte.getCellIdentity().getEarfcn())) {
                                if (cellinfolte.isRegistered()) {
                                    String mccMnc="";
                                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                                        mccMnc=cellinfolte.getCellIdentity().getMccString()+cellinfolte.getCellIdentity().getMncString();
                                    else
                                        mccMnc=""+cellinfolte.getCellIdentity().getMcc()+cellinfolte.getCellIdentity().getMnc();

                                    if (mccMnc.equals(primaryServMccMnc)) {
                                        CellParams bandwidthParams = bandwidthResolver.resolveLte(cellinfolte.getCellIdentity(),bandwidthThresholds);
                                        servingCells.add(new LteCellInfo("PrimaryServing", cellinfolte, bandwidthParams));
                                        if(bandwidthThresholds!=null&&!bandwidthThresholds.isEmpty())
                                            bandwidthThresholds.remove(Integer.valueOf(cellinfolte.getCellIdentity().getBandwidth()));

                                        stEarfcns.add(cellinfolte.getCellIdentity().getEarfcn());

                                        hasLte=true;
                                    }
                                } else {
                                    // secondary cell
                                    if((BradeTecApp.cellBandwidths!=null)&&(BradeTecApp.cellBandwidths.length!=1)) {
                                        // The secondary decision uses the same rules as the full
                                        // collector: a non-positive bandwidth is skipped, 99999
                                        // becomes SecondaryServingCandidate, and anything else
                                        // becomes SecondaryServing.
                                        CellParams bandwidthParams = bandwidthResolver.resolveLte(cellinfolte.getCellIdentity(), bandwidthThresholds);

                                        if (bandwidthParams.getBandwidth() > 0) {
                                            String sec_type = (bandwidthParams.getBandwidth() != 99999)
                                                    ? "SecondaryServing"
                                                    : "SecondaryServingCandidate";

                                            servingCells.add(new LteCellInfo(sec_type, cellinfolte, bandwidthParams));

                                            if (bandwidthThresholds != null && !bandwidthThresholds.isEmpty())
                                                bandwidthThresholds.remove(Integer.valueOf(bandwidthParams.getBandwidth()));
                                            stEarfcns.add(cellinfolte.getCellIdentity().getEarfcn());
                                        }
                                    }
                                }
                            }

                        }

                    } else if (cellInfo instanceof CellInfoTdscdma) {
                        CellInfoTdscdma cellinfotdscdma = (CellInfoTdscdma) cellInfo;

                        if (cellinfotdscdma.isRegistered()&&!hasPrimaryServing(servingCells)) {
                            String mccMnc="";
                            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                                mccMnc=cellinfotdscdma.getCellIdentity().getMccString()+cellinfotdscdma.getCellIdentity().getMncString();

                            if (mccMnc.equals(primaryServMccMnc)) {
                                int bandwidth = -1;
                                if((bandwidthThresholds!=null)&&(bandwidthThresholds.size()==1))
                                    bandwidth = bandwidthThresholds.get(0);

                                servingCells.add(new TdscdmaServingCell("PrimaryServing", cellinfotdscdma, bandwidth));
                            }
                        }

                    } else if (cellInfo instanceof CellInfoNr) {
                        CellInfoNr cellinfonr = (CellInfoNr) cellInfo;
                        int nArfcn=((CellIdentityNr)cellinfonr.getCellIdentity()).getNrarfcn();

                        // NR entries are chosen exactly as in collectCellInfo, so both collectors
                        // produce the same serving list from the same inputs.
                        if((BradeTecApp.cellBandwidths!=null)&&(BradeTecApp.cellBandwidths.length!=1)&&!stNarfcns.contains(nArfcn)){

                            CellParams bandwidthParams = bandwidthResolver.resolveNr((CellIdentityNr)cellinfonr.getCellIdentity(),bandwidthThresholds);


                            if(bandwidthParams.getBandwidth()>0) {
                                if (cellinfonr.getCellConnectionStatus() == CellInfo.CONNECTION_PRIMARY_SERVING) {
                                    servingCells.add(new NrCellInfo("PrimaryServing", cellinfonr, bandwidthParams));
                                }else if(cellinfonr.getCellConnectionStatus() == CellInfo.CONNECTION_SECONDARY_SERVING){
                                    servingCells.add(new NrCellInfo("SecondaryServing", cellinfonr, bandwidthParams));

                                }
                                if(bandwidthThresholds!=null&&!bandwidthThresholds.isEmpty())
                                    bandwidthThresholds.remove(Integer.valueOf(bandwidthParams.getBandwidth()));

                                stNarfcns.add(nArfcn);
                            }
                        }

                        // This try catches any Exception, so a strength object of an unexpected
                        // class leaves hasNr unchanged instead of escaping.
                        if (cellinfonr.isRegistered()) {

                            try {
                                if ((((CellSignalStrengthNr) cellinfonr.getCellSignalStrength()).getSsRsrp()>=-140)&&(((CellSignalStrengthNr)cellinfonr.getCellSignalStrength()).getSsRsrp()<=-44)) {
                                    hasNr = true;
                                }
                            } catch (Exception ex) {}
                        }

                    }
                }

                // A second pass counts cells by technology in the sorted list; TD-SCDMA is counted
                // as legacy. With one registered LTE cell, one registered GSM cell and two
                // unregistered neighbours, "d" is 2 and "e" is 4.
                for (CellInfo cellInfo : allCellInfoList) {
                    if (cellInfo instanceof CellInfoGsm || cellInfo instanceof CellInfoCdma || cellInfo instanceof CellInfoWcdma) {
                        totalLegacy++;
                        if (cellInfo.isRegistered())
                            registeredLegacy++;
                    }
                    // The API 29 gate is checked before instanceof, so older runtimes never
                    // evaluate the TD-SCDMA and NR class tests.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoTdscdma) {
                        totalLegacy++;
                        if (cellInfo.isRegistered())
                            registeredLegacy++;
                    }
                    if (cellInfo instanceof CellInfoLte) {
                        totalLte++;
                        if (cellInfo.isRegistered())
                            registeredLte++;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoNr) {
                        totalNr++;
                        if (cellInfo.isRegistered())
                            registeredNr++;
                    }
                }
            }
        }

        // Relabelling runs before the strength-only NR entries are added, the same order as in
        // collectCellInfo.
        if (!hasPrimaryServing(servingCells)) {
            markServingCandidates(servingCells);
        }

        // As in the full collector, NR strengths are added only when the list has no entry of type
        // "nr".
        if(!hasNrServing(servingCells) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)){
            if ((cellSignalStrengthList != null) && (!cellSignalStrengthList.isEmpty())) {
                for (CellSignalStrength cz : cellSignalStrengthList) {
                    if (cz instanceof CellSignalStrengthNr) {
                        servingCells.add(new NrCellInfo("SecondaryServing", (CellSignalStrengthNr)cz));
                    }
                }
            }
        }

        // bandwidths repeats the range filter over all cellBandwidths and, unlike
        // bandwidthThresholds, is not consumed by cell matching.
        JSONArray bandwidths = new JSONArray();
        if((BradeTecApp.cellBandwidths!=null)&&(BradeTecApp.cellBandwidths.length>0)) {

            for (int i : BradeTecApp.cellBandwidths) {
                if (i > 100 && i <= 100000)
                    bandwidths.put(i);
            }
        }



        // Each LTE or NR entry whose getCaBand is not -1 adds that value to its array, in
        // servingCells order.
        for (BaseCellInfo info : servingCells) {
            if (info instanceof LteCellInfo) {
                LteCellInfo current = (LteCellInfo) info;
                if (current.getCaBand() != -1) {
                    lteCaBands.put(current.getCaBand());
                }
            }else if(info instanceof NrCellInfo){
                NrCellInfo current = (NrCellInfo) info;
                if (current.getCaBand() != -1) {
                    nrCaBands.put(current.getCaBand());
                }
            }
        }

        JSONObject general = new JSONObject();

        JSONArray cells = new JSONArray();
        try {
            // Keys "a" to "c" carry the same values as carrierCount, connectionType and bandwidths
            // in collectCellInfo. "d" and "e" are the registered and total cell counts across all
            // technologies. "f" and "g" are the LTE and NR getCaBand arrays.
            general.put("a",Math.max(countServingCells(servingCells), bandwidths.length()));
            general.put("b",NetworkTypeUtil.getFallbackNetworkTypeCode(context, (hasLte ? 10 : 0) + (hasNr ? 1 : 0)));
            general.put("c",bandwidths);
            // "d" and "e" add the per-technology counters, so they span legacy, LTE and NR cells
            // together.
            general.put("d",registeredNr+registeredLte+registeredLegacy);
            general.put("e",totalNr+totalLte+totalLegacy);
            general.put("f",lteCaBands);
            general.put("g",nrCaBands);


            if (!servingCells.isEmpty()) {

                for (BaseCellInfo info : servingCells) {

                    // toCompactJson replaces toJson here, which is the main difference in the
                    // serialised cells.
                    cells.put(info.toCompactJson());
                }
            }

            // "a" and "b" are written last; a JSONException from any earlier put skips them.
            data.put("a",general);
            data.put("b",cells);



        } catch (JSONException jsonException) {}


        return ((hasLte ? 10 : 0) + (hasNr ? 1 : 0));
    }

    /**
     * Same test as hasNrStateConnected, but the ServiceState comes from a getServiceState method
     * declared on the manager's runtime class.
     */
    public static boolean hasNrStateConnectedManager(TelephonyManager telephonyManager) {

        boolean ret = false;

        try {

            Class<?> tmclass = Class.forName(telephonyManager.getClass().getName());
            // An inherited getServiceState makes getDeclaredMethod throw, and the method returns
            // false.
            Object serviceState1= tmclass.getDeclaredMethod("getServiceState").invoke(telephonyManager);


            Class<?> cls = Class.forName(serviceState1.getClass().getName());


            for (Method method : cls.getDeclaredMethods()) {
                if (method.getName().equals("getNetworkRegistrationInfoList")) {

                    method.setAccessible(true);
                    List<Object> registrationInfoList = (List<Object>)method.invoke(serviceState1);
                    if((registrationInfoList!=null)&&(!registrationInfoList.isEmpty())){

                        for (int i = 0; i < registrationInfoList.size(); i++) {


                            Object networkRegistrationInfo = registrationInfoList.get(i);

                            // any registration info with data service available
                            // and NR state CONNECTED
                            if(hasNrServiceAvailable(networkRegistrationInfo)&&
                                    (networkRegistrationInfo.toString()!=null)&&
                                    (networkRegistrationInfo.toString().contains("nrState=CONNECTED"))
                            ){
                                ret = true;
                                break;
                            }

                        }
                    }


                }
            }
        }catch(Exception ex){
        }

        return ret;
    }

    /**
     * Writes the Android release string under key "38" when data is non-null.
     */
    public static void putOsVersion(JSONObject data) {
        if(data!=null)
            try {
                data.put("38", Build.VERSION.RELEASE);
            } catch (JSONException jsonException) {}
    }

    /**
     * Any installed package name yields true; NameNotFoundException yields false.
     */
    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Same release string as putOsVersion, under a caller-chosen key.
     */
    public static void putOsVersionKey(JSONObject data, String key) {
        if(data!=null)
            try {
                data.put(key, Build.VERSION.RELEASE);
            } catch (JSONException jsonException) {}
    }

    /**
     * Roaming as seen by the subscription chosen in getTelephonyManager.
     */
    public static boolean isNetworkRoaming(Context context) {
        return NetworkInfoCollector.getTelephonyManager(context).isNetworkRoaming();
    }

    /**
     * Reads BATTERY_PROPERTY_CAPACITY, the remaining charge as a percentage.
     */
    public static int getBatteryLevel(Context context) {
        int batteryLevel;
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        batteryLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        return batteryLevel;
    }

    /**
     * Checks whether the active network carries the VPN transport. A null manager, null
     * capabilities or any exception give false.
     */
    public static boolean isVpnConnected(Context context) {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
                return networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            }
        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * On API 24+ finds the first declared getNetworkRegistrationInfoList on the runtime
     * ServiceState class, invokes it, and returns true when the list's combined toString contains
     * "CarrierAggregation = true". The break stops after that first method whatever its result.
     */
    public static boolean hasCarrierAggregation(ServiceState serviceState) {

        boolean hasCa = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                final int subId = SubscriptionManager.getDefaultDataSubscriptionId();


                Class<?> cls = Class.forName(serviceState.getClass().getName());


                for (Method method : cls.getDeclaredMethods()) {
                    if (method.getName().equals("getNetworkRegistrationInfoList")) {

                        method.setAccessible(true);
                        List<Object> registrationInfoList = (List<Object>) method.invoke(serviceState);
                        // The test matches text, so a different spacing or capitalisation in the
                        // platform's toString makes it fail.
                        if ((registrationInfoList != null) && (registrationInfoList.toString().contains("CarrierAggregation = true"))) {
                            hasCa = true;
                        }

                        break;
                    }
                }
            }

        } catch (Exception ex) {

        }

        return hasCa;
    }

    /**
     * Returns true as soon as an interface that is up and has at least one address has a name
     * starting with one of the listed prefixes. Any exception, such as a null list reaching
     * Collections.list, gives false.
     */
    public static boolean isVpnInterfacePresent() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Interfaces that are down or have no addresses are skipped, so a configured but
                // idle tunnel does not count.
                if (!nif.isUp() || nif.getInterfaceAddresses().isEmpty()) continue;

                String n = nif.getName();
                if (n == null) continue;

                // Common VPN interface names across OEMs
                if (n.startsWith("tun") || n.startsWith("ppp") || n.startsWith("pptp") ||
                        n.startsWith("ipsec") || n.startsWith("wg")   || n.startsWith("utun") ||
                        n.startsWith("vpn")  || n.startsWith("knox") || n.startsWith("secvpn")) {
                    return true;
                }
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Prefers the network country ISO, then the default locale's language code, then "unknown". A
     * device with no network country but an English locale returns "en", so callers get either a
     * country or a language code.
     */
    public static String getCountryOrLanguage(Context context) {
        TelephonyManager telephonyManager = getTelephonyManager(context);
        if (!TextUtils.isEmpty(telephonyManager.getNetworkCountryIso())) {
            return telephonyManager.getNetworkCountryIso();
        }
        if (!TextUtils.isEmpty(Locale.getDefault().getLanguage())) {
            return Locale.getDefault().getLanguage();
        }

        return "unknown";
    }

    /**
     * True when any entry's getType equals "nr", whatever its status; a null list gives false.
     */
    public static boolean hasNrServing(ArrayList<BaseCellInfo> cells) {
        if (cells == null)
            return false;

        for (BaseCellInfo current : cells) {
            if (current.getType().equals("nr"))
                return true;
        }
        return false;
    }

    /**
     * Returns the serving cell id from the legacy getCellLocation: the GSM/UMTS CID or the CDMA
     * base station id as decimal text. Missing fine location, no location or any exception gives
     * "".
     */
    public static String getCellId(Context context, int cid, int pcsCi) {
        String retval = "";
        TelephonyManager telephonyManager = NetworkInfoCollector.getTelephonyManager(context);

        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return retval;

        }
        if (telephonyManager != null) {
            try {
                CellLocation location = telephonyManager.getCellLocation();
                if (location != null) {
                    if (location instanceof android.telephony.gsm.GsmCellLocation) {
                        android.telephony.gsm.GsmCellLocation gsmCellLocation = (android.telephony.gsm.GsmCellLocation) location;
                        retval = Integer.toString(gsmCellLocation.getCid());
                        int Cid = gsmCellLocation.getCid();
                        int psc = gsmCellLocation.getPsc();
                    }else if (location instanceof android.telephony.cdma.CdmaCellLocation) {
                        android.telephony.cdma.CdmaCellLocation cdmaCellLocation = (android.telephony.cdma.CdmaCellLocation) location;
                        retval = Integer.toString(cdmaCellLocation.getBaseStationId());
                        int Cid = cdmaCellLocation.getBaseStationId();
                    }
                }
            } catch (Exception ex) {

            }
        }


        return retval;

    }

    /**
     * Linear scan for an entry whose status is exactly "PrimaryServing". The collectors use it
     * both to gate primary assignment during the loop and to decide on relabelling afterwards.
     */
    public static boolean hasPrimaryServing(ArrayList<BaseCellInfo> cells) {
        if (cells == null)
            return false;

        for (BaseCellInfo current : cells) {
            if (current.getStatus().equals("PrimaryServing"))
                return true;
        }
        return false;
    }

    /**
     * Writes legacy cell location: for GSM, LAC under "15", CID under "16" and PSC under "45". For
     * CDMA, latitude and longitude joined by a space under "15", base station id under "16" and 0
     * under "45". Key "15" thus changes meaning and type with the location class.
     */
    public static void putCellLocation(Context context, JSONObject data, int cid, int pcsCi) {
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        TelephonyManager telephonyManager = NetworkInfoCollector.getTelephonyManager(context);
        if (telephonyManager != null) {
            try {
                CellLocation location = telephonyManager.getCellLocation();
                if (location != null) {
                    if (location instanceof android.telephony.gsm.GsmCellLocation) {
                        android.telephony.gsm.GsmCellLocation gsmCellLocation = (android.telephony.gsm.GsmCellLocation) location;
                        int Cid = gsmCellLocation.getCid();

                        int psc = gsmCellLocation.getPsc();
                        if (data != null) {
                            try {
                                data.put("15", gsmCellLocation.getLac());
                                data.put("16", gsmCellLocation.getCid());
                                data.put("45", psc);
                            } catch (JSONException jsonException) {}
                        }

                    }else if (location instanceof android.telephony.cdma.CdmaCellLocation) {
                        android.telephony.cdma.CdmaCellLocation cdmaCellLocation = (android.telephony.cdma.CdmaCellLocation) location;
                        int Cid = cdmaCellLocation.getBaseStationId();

                        int psc = 0;
                        if (data != null) {
                            try {
                                // The CDMA coordinates are raw integers from CdmaCellLocation,
                                // concatenated as text with one space.
                                data.put("15", cdmaCellLocation.getBaseStationLatitude() + " " + cdmaCellLocation.getBaseStationLongitude());
                                data.put("16", cdmaCellLocation.getBaseStationId());
                                data.put("45", psc);
                            } catch (JSONException jsonException) {}
                        }
                    }
                }
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Counts entries labelled PrimaryServing or SecondaryServing. One primary, two secondaries and
     * one SecondaryServingCandidate give 3.
     */
    public static int countServingCells(ArrayList<BaseCellInfo> cells) {
        int cct = 0;
        if (cells != null) {
            for (BaseCellInfo current : cells) {
                if (current.getStatus().equals("PrimaryServing") || current.getStatus().equals("SecondaryServing"))
                    cct++;
            }
        }
        return cct;
    }

    /**
     * Returns one reading as text, chosen by val: 0 dBm, 1 ASU, 2 technology name, and for LTE 3
     * CQI, 4 RSRP, 5 RSRQ, 6 RSSNR, 7 RSSI, plus 8 EARFCN from the cell list. The strength object
     * is read first on API 29+. With fine location, every snapshot cell that matches cid or is
     * registered then overwrites the result.
     */
    public static String getSignalValue(Context context, int cid, int pcsCi, int val, CellSignalStrength signalStrengthObj, List<CellInfo> cellInfoList) {
        String retval = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (signalStrengthObj != null) {
                if (signalStrengthObj instanceof CellSignalStrengthCdma) {
                    CellSignalStrengthCdma cdma = (CellSignalStrengthCdma) signalStrengthObj;

                    if(val==0)
                        retval= Integer.valueOf(cdma.getDbm()).toString();
                    else if(val==1)
                        retval= Integer.valueOf(cdma.getAsuLevel()).toString();
                    else if(val==2)
                        retval= "cdma";

                } else if (signalStrengthObj instanceof CellSignalStrengthWcdma) {
                    CellSignalStrengthWcdma wcdma = (CellSignalStrengthWcdma) signalStrengthObj;

                    if(val==0)
                        retval= Integer.valueOf(wcdma.getDbm()).toString();
                    else if(val==1)
                        retval= Integer.valueOf(wcdma.getAsuLevel()).toString();
                    else if(val==2)
                        retval= "wcdma";



                } else if (signalStrengthObj instanceof CellSignalStrengthGsm) {
                    CellSignalStrengthGsm gsm = (CellSignalStrengthGsm) signalStrengthObj;

                    if(val==0)
                        retval= Integer.valueOf(gsm.getDbm()).toString();
                    else if(val==1)
                        retval= Integer.valueOf(gsm.getAsuLevel()).toString();
                    else if(val==2)
                        retval= "gsm";

                } else if (signalStrengthObj instanceof CellSignalStrengthLte) {
                    CellSignalStrengthLte lte = (CellSignalStrengthLte) signalStrengthObj;


                    if(val==0)
                        retval= Integer.valueOf(lte.getDbm()).toString();
                    else if(val==1)
                        retval= Integer.valueOf(lte.getAsuLevel()).toString();
                    else if(val==2)
                        retval= "lte";
                    else if(val==3)
                        retval= Integer.valueOf(lte.getCqi()).toString();
                    else if(val==4)
                        retval= Integer.valueOf(lte.getRsrp()).toString();
                    else if(val==5)
                        retval= Integer.valueOf(lte.getRsrq()).toString();
                    else if(val==6)
                        retval= Integer.valueOf(lte.getRssnr()).toString();
                    else if(val==7)
                        retval= Integer.valueOf(lte.getRssi()).toString();

                } else if (signalStrengthObj instanceof CellSignalStrengthTdscdma) {
                    CellSignalStrengthTdscdma tdscdma = (CellSignalStrengthTdscdma) signalStrengthObj;

                    if(val==0)
                        retval= Integer.valueOf(tdscdma.getDbm()).toString();
                    else if(val==1)
                        retval= Integer.valueOf(tdscdma.getAsuLevel()).toString();
                    else if(val==2)
                        retval= "tdscdma";


                } else if (signalStrengthObj instanceof CellSignalStrengthNr) {
                    CellSignalStrengthNr nr = (CellSignalStrengthNr) signalStrengthObj;

                    if(val==0)
                        retval= Integer.valueOf(nr.getDbm()).toString();
                    else if(val==1)
                        retval= Integer.valueOf(nr.getAsuLevel()).toString();
                    else if(val==2)
                        retval= "nr";

                }
            }
        }

        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return retval;

        }

        TelephonyManager telephonyManager = NetworkInfoCollector.getTelephonyManager(context);

        // Unlike the collectors, this method does not sort the list, so the result comes from the
        // last matching cell in the order given.
        List<CellInfo> allCellInfoList = cellInfoList == null || cellInfoList.isEmpty() ? telephonyManager.getAllCellInfo() : cellInfoList;


        if ((allCellInfoList == null) || (allCellInfoList.isEmpty())) {
            return retval;
        }


        // In this pass an unsupported code sets "", which can overwrite a value already taken from
        // the strength object.
        for (CellInfo cellInfo : allCellInfoList) {
            if (cellInfo instanceof CellInfoCdma) {
                CellInfoCdma cellinfocdma = (CellInfoCdma) cellInfo;


                if((cid==cellinfocdma.getCellIdentity().getBasestationId())||cellinfocdma.isRegistered()){

                    if(val==0)
                        retval= Integer.valueOf(cellinfocdma.getCellSignalStrength().getDbm()).toString();
                    else if(val==1)
                        retval= Integer.valueOf(cellinfocdma.getCellSignalStrength().getAsuLevel()).toString();
                    else if(val==2)
                        retval= "cdma";
                    else
                        retval= "";
                }

            } else if (cellInfo instanceof CellInfoWcdma) {

                CellInfoWcdma cellinfowcdma = (CellInfoWcdma) cellInfo;

                if((cid==cellinfowcdma.getCellIdentity().getCid())||cellinfowcdma.isRegistered()){

                    if(val==0)
                        retval= Integer.valueOf(cellinfowcdma.getCellSignalStrength().getDbm()).toString();
                    else if(val==1)
                        retval= Integer.valueOf(cellinfowcdma.getCellSignalStrength().getAsuLevel()).toString();
                    else if(val==2)
                        retval= "wcdma";
                    else
                        retval= "";
                }

            } else if (cellInfo instanceof CellInfoGsm) {
                CellInfoGsm cellinfogsm = (CellInfoGsm) cellInfo;

                if((cid==cellinfogsm.getCellIdentity().getCid())||cellinfogsm.isRegistered()){

                    if(val==0)
                        retval= Integer.valueOf(cellinfogsm.getCellSignalStrength().getDbm()).toString();
                    else if(val==1)
                        retval= Integer.valueOf(cellinfogsm.getCellSignalStrength().getAsuLevel()).toString();
                    else if(val==2)
                        retval= "gsm";
                    else
                        retval= "";
                }

            } else if (cellInfo instanceof CellInfoLte) {
                CellInfoLte cellinfolte = (CellInfoLte) cellInfo;
                // Codes 3 to 6 need API 26, 7 needs API 29 and 8 needs API 24; on older devices
                // they fall to the else branch and give "".
                if((cid==cellinfolte.getCellIdentity().getCi())||cellinfolte.isRegistered()){

                    if(val==0)
                        retval= Integer.valueOf(cellinfolte.getCellSignalStrength().getDbm()).toString();
                    else if(val==1)
                        retval= Integer.valueOf(cellinfolte.getCellSignalStrength().getAsuLevel()).toString();
                    else if(val==2)
                        retval= "lte";
                    else if(val==3 && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                        retval= Integer.valueOf(cellinfolte.getCellSignalStrength().getCqi()).toString();
                    else if(val==4 && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                        retval= Integer.valueOf(cellinfolte.getCellSignalStrength().getRsrp()).toString();
                    else if(val==5 && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                        retval= Integer.valueOf(cellinfolte.getCellSignalStrength().getRsrq()).toString();
                    else if(val==6 && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                        retval= Integer.valueOf(cellinfolte.getCellSignalStrength().getRssnr()).toString();
                    else if(val==7 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        retval= Integer.valueOf(cellinfolte.getCellSignalStrength().getRssi()).toString();
                    else if(val==8 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        retval= Integer.valueOf(cellinfolte.getCellIdentity().getEarfcn()).toString();
                    else
                        retval= "";
                }

            } else if (cellInfo instanceof CellInfoTdscdma) {
                CellInfoTdscdma cellinfotdscdma = (CellInfoTdscdma) cellInfo;

                if((cid==cellinfotdscdma.getCellIdentity().getCid())||cellinfotdscdma.isRegistered()) {


                    if(val==0)
                        retval= Integer.valueOf(cellinfotdscdma.getCellSignalStrength().getDbm()).toString();
                    else if(val==1)
                        retval= Integer.valueOf(cellinfotdscdma.getCellSignalStrength().getAsuLevel()).toString();
                    else if(val==2)
                        retval= "tdscdma";
                    else
                        retval= "";
                }

            } else if (cellInfo instanceof CellInfoNr) {
                CellInfoNr cellinfonr = (CellInfoNr) cellInfo;

                // NR cells match only when registered; cid is not compared for them.
                if(cellinfonr.isRegistered()){


                    if(val==0)
                        retval= Integer.valueOf(cellinfonr.getCellSignalStrength().getDbm()).toString();
                    else if(val==1)
                        retval= Integer.valueOf(cellinfonr.getCellSignalStrength().getAsuLevel()).toString();
                    else if(val==2)
                        retval= "nr";
                    else
                        retval= "";
                }

            }
        }


        return retval;
    }

    /**
     * Returns the busy fraction of all CPUs over a 360 ms window by sampling the aggregate line of
     * /proc/stat twice. On API 26 and above it returns 0 at once, and an IOException also gives 0.
     */
    public static float getCpuUsage() {

        float cpuFraction = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

            return cpuFraction;

        }else{
            try {
                RandomAccessFile reader1 = new RandomAccessFile("/proc/stat", "r");
                String line1 = reader1.readLine();

                // The first line reads "cpu  user nice system idle iowait irq softirq steal ...",
                // so toks[1] is user and toks[4] is idle; busy time sums fields 1 to 3 and 5 to 8.
                String[] toks1 = line1.split(" +");  // Split on one or more spaces

                long idle1 = Long.parseLong(toks1[4]);
                long cpu1 = Long.parseLong(toks1[1]) + Long.parseLong(toks1[2]) + Long.parseLong(toks1[3]) + Long
                        .parseLong(toks1[5]) + Long.parseLong(toks1[6]) + Long.parseLong(toks1[7]) + Long.parseLong(toks1[8]);


                try {
                    // The calling thread blocks for 360 ms between samples; an interrupted sleep
                    // is swallowed and only shortens the window.
                    Thread.sleep(360);
                } catch (Exception ex) {}

                // seek(0) rereads through the same handle, and /proc files produce fresh content
                // on each read from the start.
                reader1.seek(0);
                String line2 = reader1.readLine();
                reader1.close();

                String[] toks2 = line2.split(" +");

                long idle2 = Long.parseLong(toks2[4]);
                long cpu2 = Long.parseLong(toks2[1]) + Long.parseLong(toks2[2]) + Long.parseLong(toks2[3]) + Long
                        .parseLong(toks2[5]) + Long.parseLong(toks2[6]) + Long.parseLong(toks2[7]) + Long.parseLong(toks2[8]);


                // Casting the numerator to float makes this a float division: busy rising by 300
                // and idle by 700 gives 300 / 1000 = 0.3.
                return (float) (cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1));

            } catch (IOException ex) {

            }

            return cpuFraction;



        }
    }

    /**
     * Returns the GSM LAC as decimal text, or for CDMA the latitude and longitude joined by a
     * space, matching key "15" in putCellLocation. Missing fine location, no location or any
     * exception gives "".
     */
    public static String getLac(Context context, int cid, int pcsCi) {
        String retval ="";
        TelephonyManager telephonyManager=NetworkInfoCollector.getTelephonyManager(context);
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return retval;

        }else if(telephonyManager!=null) {
            try {
                CellLocation location = telephonyManager.getCellLocation();
                if (location != null) {
                    if (location instanceof android.telephony.gsm.GsmCellLocation) {
                        android.telephony.gsm.GsmCellLocation gsmCellLocation = (android.telephony.gsm.GsmCellLocation) location;
                        retval = Integer.toString(gsmCellLocation.getLac());
                        int Cid = gsmCellLocation.getCid();

                        int psc = gsmCellLocation.getPsc();

                    }else if (location instanceof android.telephony.cdma.CdmaCellLocation) {
                        android.telephony.cdma.CdmaCellLocation cdmaCellLocation = (android.telephony.cdma.CdmaCellLocation) location;
                        retval=cdmaCellLocation.getBaseStationLatitude()+" "+cdmaCellLocation.getBaseStationLongitude();
                        int Cid =cdmaCellLocation.getBaseStationId();
                    }
                }
            } catch (Exception ex) {

            }
        }

        return retval;
    }

    /**
     * Reads an app-private file as UTF-8 and returns its lines each followed by a newline, so a
     * file without a trailing newline gains one. Without verboseLogging it returns "" and does not
     * open the file; a missing file throws FileNotFoundException from openFileInput.
     */
    public static String readFile(Context context, String fileName) throws FileNotFoundException {

        if (!BradeTecApp.verboseLogging) {
            return "";
        }

        FileInputStream fis = context.openFileInput(fileName);
        InputStreamReader inputStreamReader =
                new InputStreamReader(fis, StandardCharsets.UTF_8);
        StringBuilder stringBuilder = new StringBuilder();
        // An IOException while reading returns the text gathered so far, because the return sits
        // in the finally block.
        try (BufferedReader reader = new BufferedReader(inputStreamReader)) {
            String line = reader.readLine();
            while (line != null) {
                stringBuilder.append(line).append('\n');
                line = reader.readLine();
            }
        } catch (IOException e) {
        } finally {
            String contents = stringBuilder.toString();
            return contents;
        }
    }

    /**
     * Builds a NetworkSample for the default data subscription with an MCC+MNC label, data
     * roaming, and where the API allows the embedded and opportunistic flags. With no id, no
     * READ_PHONE_STATE or no active info, the sample is returned as newly constructed.
     */
    public static NetworkSample getActiveSubscription(Context context) {
        NetworkSample networkSample = new NetworkSample();
        SubscriptionManager sm = (SubscriptionManager)
                context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        int id = getDefaultSubId(sm);
        if (id != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return networkSample;
            }

            SubscriptionInfo subscription = sm.getActiveSubscriptionInfo(id);
            if (subscription != null) {
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {

                    // As in getSimMccMnc, string parts keep leading zeros, while the int form
                    // below drops them.
                    networkSample.setLabel(subscription.getMccString() + subscription.getMncString());

                } else {

                    networkSample.setLabel("" + subscription.getMcc() + subscription.getMnc());

                }

                networkSample.setDataRoaming(subscription.getDataRoaming());

                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    networkSample.setEmbedded(subscription.isEmbedded());

                }
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    networkSample.setOpportunistic(subscription.isOpportunistic());

                }


            }
        }

        return networkSample;
    }

    /**
     * Overwrites every entry's status with ServingCandidate, secondaries included; a null list is
     * ignored.
     */
    public static void markServingCandidates(ArrayList<BaseCellInfo> cells) {
        if (cells != null) {
            for (BaseCellInfo current : cells) {
                current.setStatus("ServingCandidate");
            }
        }
    }

    /**
     * On API 24+ returns getDefaultDataSubscriptionId when it is valid. Otherwise it reflectively
     * calls a public getDefaultDataSubId on the manager's runtime class and returns that result.
     */
    public static int getDefaultSubId(SubscriptionManager sm) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int id = SubscriptionManager.getDefaultDataSubscriptionId();
            if (id != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                return id;
            }
        }
        // The reflective route covers API levels below 24 and devices whose default is invalid.
        try {
            Class<?> c = Class.forName(sm.getClass().getName());
            try {
                Method m = c.getMethod("getDefaultDataSubId");
                try {
                    return (int) m.invoke(sm);
                } catch (IllegalAccessException | InvocationTargetException ex) {

                }
            } catch (NoSuchMethodException ex) {

            }
        } catch (ClassNotFoundException ex) {

        }

        // -1 is returned only when the reflective lookup or call fails.
        return -1;
    }

    /**
     * Generic form of the getters above: stores text under key, or "" when text is null or empty,
     * and returns what it stored. Nothing is written when data is null or key is empty, but the
     * return value is unchanged.
     */
    public static String putStringOrEmpty(String text, JSONObject data, String key) {
        if (!TextUtils.isEmpty(text)) {
            if ((data != null) && (!TextUtils.isEmpty(key))) {
                try {
                    data.put(key, text);
                } catch (JSONException jsonException) {}
            }
            return text;
        }
        if ((data != null) && (!TextUtils.isEmpty(key))) {
            try {
                data.put(key, "");
            } catch (JSONException jsonException) {}
        }

        return "";
    }

    /**
     * Reflectively calls a getHwNetworkType declared on the runtime ServiceState class, returning
     * -100 when it is absent or the call fails, the same value readNsaState uses.
     */
    public static int getHwNetworkType(ServiceState state) {
        int hwNetworkType = -100;
        try {
            Class<?> serviceStateClass = Class.forName(state.getClass().getName());
            for (Method m : serviceStateClass.getDeclaredMethods()) {
                if (m.getName().equals("getHwNetworkType")) {
                    m.setAccessible(true);
                    hwNetworkType = (int) m.invoke(state);
                    break;
                }
            }
        }catch(Exception ex){
        }

        return hwNetworkType;
    }

    /**
     * Manager-based variant of getHwNetworkType that first invokes a declared getServiceState;
     * -100 on any failure along the way.
     */
    public static int getHwNetworkTypeFromManager(TelephonyManager telephonyManager) {
        int retVal=-100;
        try {


            Class<?> tmclass = Class.forName(telephonyManager.getClass().getName());
            Object serviceState1= tmclass.getDeclaredMethod("getServiceState").invoke(telephonyManager);


            Class<?> cls = Class.forName(serviceState1.getClass().getName());

            for (Method method : cls.getDeclaredMethods()) {
                if ((method.getName().equals("getHwNetworkType"))) {

                    method.setAccessible(true);

                    retVal=(int)method.invoke(serviceState1);



                    break;
                }
            }
        }catch(Exception ex){
        }

        return retVal;

    }

    /**
     * Stores roaming as the string "1" or "0" under "39" rather than as a JSON boolean.
     */
    public static void putRoaming(Context context, JSONObject data) {

        TelephonyManager telephonyManager = NetworkInfoCollector.getTelephonyManager(context);
        if ((data != null)&&(telephonyManager!=null)) {

            try {
                if(telephonyManager.isNetworkRoaming())
                    data.put("39", "1");
                else
                    data.put("39", "0");
            } catch (JSONException jsonException) {}
        }
    }

    /**
     * Walks every interface and address and keeps the last non-loopback address that
     * IpAddressValidator accepts, so with several candidates the result depends on enumeration
     * order. The value, possibly "", is written under "24" for non-null data. An exception stops
     * the walk but keeps what was found so far.
     */
    public static String getLocalIpAddress(JSONObject data) {
        String retVal="";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if(IpAddressValidator.getInstance().isValidIp(inetAddress.getHostAddress())){
                            retVal=inetAddress.getHostAddress().toString();
                        }
                    }
                }
            }
        } catch (Exception ex) {

        }

        if(data!=null){
            try {
                data.put("24", retVal);
            } catch (JSONException jsonException) {}
        }



        return retVal;
    }
}
