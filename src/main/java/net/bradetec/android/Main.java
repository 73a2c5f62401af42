/*
 * Main is the tab host activity of the app. In onCreate it copies stored preferences into static
 * fields that other classes read, applies a theme and sizes the header and bottom menu as
 * fractions of the screen. It then adds five activity tabs and wires each menu button to
 * selectTab. selectTab switches the tab, swaps the menu icons and logs an analytics event. Ads are
 * initialized at most once, either right away or after the consent flow allows it. A single static
 * CellStateListener keeps the latest signal and service values in its own fields and in static
 * BradeTecApp fields, from creation until onDestroy stops it.
 */
package net.bradetec.android;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.billing.BillingManager;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

@SuppressWarnings("deprecation")
public class Main extends TabActivity {

    /**
     * Static flags shared with the rest of the app: paused follows onPause/onResume,
     * pendingAdTimer is consumed once by onResume to start an AdRefreshTimer, and adHidden is set
     * when that timer hides the banner.
     */
    public static boolean showListResults, backgroundMonitoring, crowdTesting, reverseTestOrder, darkMode, alternativeInterfaceColors, paused, pendingAdTimer, adHidden;
    /**
     * Parsed from the "unit" preference string in onCreate, with a default of 1.
     */
    public static long unit;
    private static AdRefreshTimer adRefreshTimer = null;

    /**
     * Set by the first initAds call, so MobileAds.initialize runs at most once per process, even
     * when both consent paths reach initAds.
     */
    public final static AtomicBoolean adsInitialized = new AtomicBoolean(false);
    /**
     * Becomes true once the consent flow reports that ads may be requested, and is not reset in
     * this class.
     */
    public final static AtomicBoolean adsCanRequest = new AtomicBoolean(false);

    /**
     * Raw preference strings: testsServer defaults to "-1", sortColumn to "date" and sortOrder to
     * "DESC".
     */
    public static String testsServer, sortColumn, sortOrder;
    public static ArrayList<ServerNode> serverList = new ArrayList<ServerNode>();
    /**
     * Every tab index shown, in order: onCreate adds the starting 0 and each selectTab call
     * appends one. The list is static, so it keeps growing across activity recreations.
     */
    public static List<Integer> tabHistory = new ArrayList<Integer>();
    /**
     * The one listener registered with the TelephonyManager. It is created lazily by
     * registerPhoneStateListener and set to null again in onDestroy.
     */
    public static CellStateListener cellStateListener;
    /**
     * Set in onCreate before any onResume runs, because onResume calls refreshPurchases on it
     * without a null check.
     */
    public static BillingManager tracker;
    public static boolean mainActivityStarted;
    private FirebaseAnalytics analytics;
    private ConsentInformation consentInformation;


    /**
     * Returns the full display height in pixels from the default display's metrics, which is the
     * base for all proportional sizes in onCreate; for example, 1920 gives a header 192 pixels
     * high.
     */
    public static int getScreenHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * Same as getScreenHeight but for the width; for example, 1080 gives the secondary menu
     * 1080*8/10 = 864 pixels.
     */
    public static int getScreenWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * Starts the Mobile Ads SDK once, from either the consent path or the no-consent path in
     * onCreate.
     */
    private void initAds() {
        // getAndSet marks ads as initialized before the attempt, so any later call returns here
        // even if this attempt threw.
        if (adsInitialized.getAndSet(true)) return;
        // Any exception from the data directory setup or the SDK start is swallowed, so a failure
        // never stops onCreate.
        try {
            // WebView data directories must differ between processes
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !Application.getProcessName().equals("net.bradetec.android"))
                WebView.setDataDirectorySuffix(Application.getProcessName());
            // The completion listener is empty; nothing waits for initialization to finish before
            // continuing.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Called after the consent form flow ends. Ads start only when consent allows requests,
     * whatever error value is passed in.
     */
    private void onConsentInfoUpdated(FormError consentError) {
        if (consentInformation.canRequestAds()) {
            adsCanRequest.set(true);
            initAds();
        }
    }

    /**
     * Runs after the consent info has been updated; the form is shown only if the platform says
     * one is needed, and the callback fires either way.
     */
    private void requestConsentInfo() {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                this,
                consentError -> onConsentInfoUpdated(consentError));
    }

    /**
     * Failure callback of requestConsentInfoUpdate; it does nothing, so on failure ads start only
     * if the check on previous-session consent in onCreate allowed it.
     */
    private static void onConsentError(FormError ignored) {
        // consent error
    }

    /**
     * Static so it can be called with any Context; it reuses the existing listener and
     * re-registers it with the current event mask.
     */
    public static void registerPhoneStateListener(@NonNull Context context) {
        // Lazy creation keeps one listener instance, so repeated calls do not add more listeners.
        if (cellStateListener == null) cellStateListener = new CellStateListener();
        TelephonyManager phoneManager = NetworkInfoCollector.getTelephonyManager(context);
        if (phoneManager != null) {
            // One listen call with the whole mask: each call replaces the events of the listener.
            int events = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE;
            // Display info events exist only from Android R and are added to the mask only while
            // READ_PHONE_STATE is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED)
                    events |= PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED;
            }
            // A null TelephonyManager skips registration, leaving the listener created but with no
            // events.
            phoneManager.listen(cellStateListener, events);
        }
    }

    /**
     * Logs a "view_item" event named after the tab. It is skipped if analytics has not been set,
     * which onCreate does first.
     */
    private void logViewItem(@NonNull String string) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, string);
        if (analytics != null) analytics.logEvent("view_item", bundle);
    }

    /**
     * Holds the latest phone-state values in public fields read elsewhere. Derived network details
     * go to static BradeTecApp fields instead.
     */
    public static class CellStateListener extends PhoneStateListener {
        public String operatorNumeric;
        public boolean manualSelection, roaming;
        /**
         * Defaults until the first signal callback: level 0, and 99 for both dbm and asuLevel.
         */
        public int level = 0, dbm = 99, asuLevel = 99, serviceState;
        public CellSignalStrength cellSignalStrength = null;
        /**
         * Raw list holding the last non-empty cell signal list reported on Android Q and later; it
         * stays null on older versions.
         */
        public List cellSignalStrengths = null;

        public CellStateListener() {
        }

        /**
         * On versions before R, and while READ_PHONE_STATE is denied, the callback is ignored and
         * the override type keeps its last value.
         */
        @Override
        public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The override network type is published through BradeTecApp.overrideNetworkType, and
                // only while READ_PHONE_STATE is granted.
                if (ContextCompat.checkSelfPermission(BradeTecApp.getAppContext(), "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
                    super.onDisplayInfoChanged(telephonyDisplayInfo);
                    BradeTecApp.overrideNetworkType = telephonyDisplayInfo.getOverrideNetworkType();
                }
            }
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);
            // These three fields are overwritten on every service state change, with no permission
            // check.
            manualSelection = serviceState.getIsManualSelection();
            roaming = serviceState.getRoaming();
            this.serviceState = serviceState.getState();
            // Without fine or coarse location permission, operatorNumeric keeps its previous
            // value, which is null until set once.
            if (ContextCompat.checkSelfPermission(BradeTecApp.getAppContext(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(BradeTecApp.getAppContext(), "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)
                operatorNumeric = serviceState.getOperatorNumeric();
            // Each derived value is computed from the ServiceState by NetworkInfoCollector and
            // stored only on Android P and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                BradeTecApp.hwNetworkType = NetworkInfoCollector.getHwNetworkType(serviceState);
                BradeTecApp.nsaState = NetworkInfoCollector.readNsaState(serviceState);
                BradeTecApp.nrConnected = NetworkInfoCollector.hasNrConnected(serviceState);
                BradeTecApp.nrStateConnected = NetworkInfoCollector.hasNrStateConnected(serviceState);
                BradeTecApp.carrierAggregation = NetworkInfoCollector.hasCarrierAggregation(serviceState);
                BradeTecApp.cellBandwidths = serviceState.getCellBandwidths();
            }
        }

        /**
         * Updates level, dbm and asuLevel from either the per-cell list (Q and later) or
         * NetworkInfoCollector helpers on older versions.
         */
        @Override
        public void onSignalStrengthsChanged(SignalStrength incomingSignal) {
            super.onSignalStrengthsChanged(incomingSignal);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                final List<CellSignalStrength> cellSignalStrengthList = incomingSignal.getCellSignalStrengths();
                // A null or empty list leaves every field at its previous value.
                if (cellSignalStrengthList != null && !cellSignalStrengthList.isEmpty()) {
                    cellSignalStrengths = cellSignalStrengthList;
                    // Each entry overwrites the fields, so after the loop they hold the last cell
                    // in the list; for entries A then B, level ends as B's level.
                    for (int i = 0; i < cellSignalStrengthList.size(); i++) {
                        final CellSignalStrength signal = cellSignalStrengthList.get(i);
                        level = signal.getLevel();
                        dbm = signal.getDbm();
                        asuLevel = signal.getAsuLevel();
                        cellSignalStrength = signal;
                    }
                }
            } else {
                // Before Q the SignalStrength has no per-cell list, so the values come from
                // NetworkInfoCollector, and cellSignalStrength is left unchanged.
                level = NetworkInfoCollector.getSignalLevel(incomingSignal);
                dbm = NetworkInfoCollector.getSignalDbm(incomingSignal);
                asuLevel = NetworkInfoCollector.getAsuLevel(incomingSignal);
            }
        }
    }

    /**
     * Wraps the base context with ViewPump so that views inflated in this activity and its tab
     * content pass through ViewPump's interceptors.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Polls the activity every period. About five ticks after it starts, it hides the banner once
     * if the preferences qualify the user.
     */
    private static class AdRefreshTimer {
        Timer timer;
        /**
         * A weak reference, so a running timer does not keep a destroyed Main alive. When it is
         * cleared, the task cancels the timer.
         */
        private final WeakReference mainRef;
        /**
         * Counts runs up to 5. It is then set to 6, so the hide check runs a single time per
         * timer.
         */
        private long ticks = 0L;

        /**
         * interval is the delay before the first run and parts is the period between runs, both in
         * milliseconds; onResume passes 500 and 500.
         */
        public AdRefreshTimer(int interval, int parts, Main mainActivity) {
            timer = new Timer();
            timer.scheduleAtFixedRate(new AdRefreshTask(), interval, parts);
            mainRef = new WeakReference(mainActivity);
            this.ticks = 0;
        }

        /**
         * Runs on the Timer's background thread, which is why hideAdView moves the view changes to
         * the UI thread.
         */
        private class AdRefreshTask extends TimerTask {

            @Override
            public void run() {
                // With a 500 ms delay and period, the fifth run happens about 2500 ms after
                // scheduling; later runs leave ticks at 6.
                if (ticks < 5L) {
                    ticks++;
                }
                if (mainRef != null) {
                    final Object obj = mainRef.get();
                    if (obj != null) {
                        // Setting ticks to 6 means this branch cannot match again, so the
                        // preference check and the hide happen at most once.
                        if (ticks == 5L) {
                            ticks = 6;
                            final Main mainActivity = (Main) obj;
                            // The banner is hidden when the vote-and-remove option was clicked or
                            // the VIP counter has reached 15 or more.
                            if (PrefsHelper.getVoteAndRemoveClicked(mainActivity) || PrefsHelper.getVipCounter(mainActivity) >= 15) {
                                adHidden = true;
                                mainActivity.hideAdView();
                            }
                        }
                    } else timer.cancel();
                } else timer.cancel();
            }
        }
    }

    /**
     * Hides the banner with id main_ad. It may be called from a non-UI thread, such as the
     * AdRefreshTimer thread.
     */
    public void hideAdView() {
        final AdView adView = (AdView) findViewById(R.id.main_ad);
        // View state may only change on the UI thread, so disabling and hiding the view are posted
        // there.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (adView != null) {
                    adView.setEnabled(false);
                    adView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Index mapping follows the addTab order in onCreate: 0 MainActivity, 1 ResultsActivity, 2
     * PreferencesActivity, 3 CleanerActivity, 4 SignalMapActivity.
     */
    public void selectTab(int tabIndex) {
        getTabHost().setCurrentTab(tabIndex);
        // Appended even for an index outside 0 to 4, for which no icons change and no event is
        // logged.
        tabHistory.add(tabIndex);

        ImageView startMenuBtn = (ImageView) findViewById(R.id.startMenuBtn);
        ImageView wynikiMenuBtn = (ImageView) findViewById(R.id.wynikiMenuBtn);
        ImageView signalMapMenuBtn = (ImageView) findViewById(R.id.signalMapMenuBtn);
        ImageView cleanerMenuBtn = (ImageView) findViewById(R.id.cleanerMenuBtn);
        ImageView ustawieniaMenuBtn = (ImageView) findViewById(R.id.ustawieniaMenuBtn);

        // Each branch gives the selected button its active icon and resets the other four to their
        // inactive icons.
        if (tabIndex == 0) {
            Drawable startDrawable = getResources().getDrawable(R.drawable.start_btn_act);
            // On the light theme, the active icon is tinted 0xFF17337A with SRC_IN. mutate() is
            // called first so the tint does not carry over to other users of the same drawable.
            if (!PrefsHelper.getUseDarkTheme(this))
                startDrawable.mutate().setColorFilter(0xFF17337A, PorterDuff.Mode.SRC_IN);
            startMenuBtn.setImageDrawable(startDrawable);
            wynikiMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.results_btn));
            signalMapMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.signal_map_btn));
            // The cleaner button shows the dot variant until the preference records that the
            // cleaner tab was shown.
            if (PrefsHelper.getCleanerTabShown(getApplicationContext()))
                cleanerMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.cleaner_btn));
            else
                cleanerMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.cleaner_btn_dot));
            ustawieniaMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.settings_btn));
            logViewItem("i_start_tab");
        } else if (tabIndex == 1) {
            startMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.start_btn));
            Drawable wynikiDrawable = getResources().getDrawable(R.drawable.results_btn_act);
            if (!PrefsHelper.getUseDarkTheme(this))
                wynikiDrawable.mutate().setColorFilter(0xFF17337A, PorterDuff.Mode.SRC_IN);
            wynikiMenuBtn.setImageDrawable(wynikiDrawable);
            signalMapMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.signal_map_btn));
            if (PrefsHelper.getCleanerTabShown(getApplicationContext()))
                cleanerMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.cleaner_btn));
            else
                cleanerMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.cleaner_btn_dot));
            ustawieniaMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.settings_btn));
            logViewItem("i_results_tab");
        } else if (tabIndex == 2) {
            startMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.start_btn));
            wynikiMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.results_btn));
            signalMapMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.signal_map_btn));
            if (PrefsHelper.getCleanerTabShown(getApplicationContext()))
                cleanerMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.cleaner_btn));
            else {
                cleanerMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.cleaner_btn_dot));
            }
            Drawable ustawieniaDrawable = getResources().getDrawable(R.drawable.settings_btn_act);
            if (!PrefsHelper.getUseDarkTheme(this))
                ustawieniaDrawable.mutate().setColorFilter(0xFF17337A, PorterDuff.Mode.SRC_IN);
            ustawieniaMenuBtn.setImageDrawable(ustawieniaDrawable);
            logViewItem("i_settings_tab");
        } else if (tabIndex == 3) {
            startMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.start_btn));
            wynikiMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.results_btn));
            signalMapMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.signal_map_btn));
            Drawable cleanerDrawable = getResources().getDrawable(R.drawable.cleaner_btn_act);
            if (!PrefsHelper.getUseDarkTheme(this))
                cleanerDrawable.mutate().setColorFilter(0xFF17337A, PorterDuff.Mode.SRC_IN);
            cleanerMenuBtn.setImageDrawable(cleanerDrawable);
            ustawieniaMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.settings_btn));
            logViewItem("i_cleaner_tab");
        } else if (tabIndex == 4) {
            startMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.start_btn));
            wynikiMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.results_btn));
            Drawable signalDrawable = getResources().getDrawable(R.drawable.signal_map_btn_act);
            if (!PrefsHelper.getUseDarkTheme(this))
                signalDrawable.mutate().setColorFilter(0xFF17337A, PorterDuff.Mode.SRC_IN);
            signalMapMenuBtn.setImageDrawable(signalDrawable);
            if (PrefsHelper.getCleanerTabShown(getApplicationContext()))
                cleanerMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.cleaner_btn));
            else {
                cleanerMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.cleaner_btn_dot));
            }
            ustawieniaMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.settings_btn));
            logViewItem("i_signal_map_tab");
        }
    }

    /**
     * Preferences are read into the static fields before super.onCreate. The theme is chosen after
     * it but before setContentView, because the layout is inflated with whatever theme is set at
     * that point.
     */
    public void onCreate(Bundle savedInstanceState) {
        // Assigned first so that logViewItem can log from the first selectTab call.
        analytics = FirebaseAnalytics.getInstance(this);
        registerPhoneStateListener(this);
        // Records tab 0 as the starting entry, matching the first tab added below.
        tabHistory.add(0);
        SharedPreferences myPrefs = this.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        testsServer = myPrefs.getString("tests_server", "-1");
        // The unit preference is stored as a string; a non-numeric value makes Long.valueOf throw
        // NumberFormatException out of onCreate.
        unit = Long.valueOf(myPrefs.getString("unit", "1"));
        sortColumn = new String(myPrefs.getString("ord", "date"));
        sortOrder = new String(myPrefs.getString("sort", "DESC"));
        showListResults = myPrefs.getBoolean("showListResults", true);
        reverseTestOrder = myPrefs.getBoolean("reverse_test_order", false);
        darkMode = myPrefs.getBoolean("dark_mode", false);
        alternativeInterfaceColors = myPrefs.getBoolean("alternative_interface_colors_updated", false);
        backgroundMonitoring = myPrefs.getBoolean("background_monitoring_new", true);
        crowdTesting = myPrefs.getBoolean("crowd_testing_new", true);
        super.onCreate(savedInstanceState);
        // Dark mode wins. Otherwise, a false alternative-colors flag selects
        // BradeTecThemeAlternative and a true flag selects BradeTecTheme.
        if (PrefsHelper.getDarkMode(getApplicationContext()))
            setTheme(R.style.BradeTecThemeDark);
        else {
            if (!PrefsHelper.getAlternativeInterfaceColorsUpdated(getApplicationContext()))
                setTheme(R.style.BradeTecThemeAlternative);
            else
                setTheme(R.style.BradeTecTheme);
        }
        // Every findViewById below depends on this layout. Views missing from it return null and
        // are skipped by the null checks.
        setContentView(R.layout.main);
        // Must run before the first onResume, which calls refreshPurchases on tracker.
        tracker = BillingManager.getInstance(Main.this);
        // The false argument applies the defaults from R.xml.preferences only if they were never
        // applied before.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.header_layout);
        ImageView headerImg = (ImageView) findViewById(R.id.header_img);
        LinearLayout menuLayout = (LinearLayout) findViewById(R.id.menu_layout);

        ImageView startMenuBtn = (ImageView) findViewById(R.id.startMenuBtn);
        ImageView wynikiMenuBtn = (ImageView) findViewById(R.id.wynikiMenuBtn);
        ImageView signalMapMenuBtn = (ImageView) findViewById(R.id.signalMapMenuBtn);
        ImageView cleanerMenuBtn = (ImageView) findViewById(R.id.cleanerMenuBtn);
        ImageView ustawieniaMenuBtn = (ImageView) findViewById(R.id.ustawieniaMenuBtn);

        LinearLayout secondaryMenuLayout = (LinearLayout) findViewById(R.id.secondary_menu_layout);
        ImageView csvBtn = (ImageView) findViewById(R.id.csv_btn);
        ImageView closeBtn = (ImageView) findViewById(R.id.close_btn);
        Button resultsListBtn = (Button) findViewById(R.id.resultsListBtn);
        Button resultsMapBtn = (Button) findViewById(R.id.resultsMapBtn);

        // Only the light theme replaces the results button backgrounds; the dark theme keeps the
        // layout's backgrounds.
        if (resultsListBtn != null) {
            if (!PrefsHelper.getUseDarkTheme(Main.this))
                resultsListBtn.setBackground(getResources().getDrawable(R.drawable.button_results_light));
        }
        if (resultsMapBtn != null) {
            if (!PrefsHelper.getUseDarkTheme(Main.this))
                resultsMapBtn.setBackground(getResources().getDrawable(R.drawable.button_results_light));
        }

        if (csvBtn != null) {
            // Copies the current params so that the size and rules set below replace only what is
            // changed here.
            RelativeLayout.LayoutParams csvBtnParams = new RelativeLayout.LayoutParams(csvBtn.getLayoutParams());
            // The CSV button is a square 10% of screen height; for example, 1920 pixels gives 192
            // by 192.
            csvBtnParams.width = csvBtnParams.height = Main.getScreenHeight(Main.this) * 10 / 100;
            csvBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
            csvBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            csvBtn.setLayoutParams(csvBtnParams);
            // Top and bottom padding of 3.5% of the height (1920*7/200 = 67 with integer division)
            // leave about 58 pixels for the icon.
            csvBtn.setPadding(0, Main.getScreenHeight(Main.this) * 7 / 200, 0, Main.getScreenHeight(Main.this) * 7 / 200);
            if (PrefsHelper.getDarkMode(getApplicationContext()))
                csvBtn.setImageDrawable(getResources().getDrawable(R.drawable.csv_icon_dark_mode));
        }
        if (closeBtn != null) {
            RelativeLayout.LayoutParams closeBtnParams = new RelativeLayout.LayoutParams(closeBtn.getLayoutParams());
            closeBtnParams.width = closeBtnParams.height = Main.getScreenHeight(Main.this) * 10 / 100;
            closeBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
            closeBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            closeBtn.setLayoutParams(closeBtnParams);
            closeBtn.setPadding(0, Main.getScreenHeight(Main.this) * 7 / 200, 0, Main.getScreenHeight(Main.this) * 7 / 200);
            // The close icon is tinted 0xFFFF6600 when getUseDarkTheme is true, which is a
            // different check from getDarkMode used for the CSV icon.
            if (PrefsHelper.getUseDarkTheme(getApplicationContext())) {
                Drawable closeDrawable = getResources().getDrawable(R.drawable.close_icon);
                closeDrawable.mutate().setColorFilter(0xFFFF6600, PorterDuff.Mode.SRC_IN);
                closeBtn.setImageDrawable(closeDrawable);
            }
        }

        if (menuLayout != null) {
            if (PrefsHelper.getDarkMode(getApplicationContext()))
                menuLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_bg_dark_mode));
            else
                menuLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_bg));
        }

        // The secondary menu takes 80% of the screen width and is centred.
        if (secondaryMenuLayout != null) {
            LinearLayout.LayoutParams secondaryLayoutParams = new LinearLayout.LayoutParams(secondaryMenuLayout.getLayoutParams());
            secondaryLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            secondaryLayoutParams.width = Main.getScreenWidth(Main.this) * 8 / 10;
            secondaryLayoutParams.gravity = Gravity.CENTER;
            secondaryMenuLayout.setLayoutParams(secondaryLayoutParams);
        }

        if (headerLayout != null) {
            LinearLayout.LayoutParams headerLayoutParams = new LinearLayout.LayoutParams(headerLayout.getLayoutParams());
            // Header height is 10% of screen height, matching the menu buttons below; the image
            // inside is 8% of the height and 40% of the width.
            headerLayoutParams.height = Main.getScreenHeight(Main.this) * 10 / 100;
            headerLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            headerLayout.setLayoutParams(headerLayoutParams);
            if (PrefsHelper.getDarkMode(getApplicationContext()))
                headerLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.header_bg_dark_mode));
            else
                headerLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.header_bg));
        }
        if (headerImg != null) {
            RelativeLayout.LayoutParams headerImgParams = new RelativeLayout.LayoutParams(headerImg.getLayoutParams());
            // For a 1080 by 1920 screen the header image is 432 wide and 1920*8/100 = 153 high,
            // centred in the header.
            headerImgParams.height = Main.getScreenHeight(Main.this) * 8 / 100;
            headerImgParams.width = Main.getScreenWidth(Main.this) * 40 / 100;
            headerImgParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            headerImg.setLayoutParams(headerImgParams);
            headerImg.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent launchIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://www.speedcheck.example"));
                    try {
                        startActivity(launchIntent);
                    } catch (ActivityNotFoundException anfe) {
                    }
                }
            });
        }

        // Resizing runs only when all five menu buttons exist, but the click listeners below are
        // set on them without this check.
        if (startMenuBtn != null && wynikiMenuBtn != null && signalMapMenuBtn != null && cleanerMenuBtn != null && ustawieniaMenuBtn != null) {
            LinearLayout.LayoutParams startMenuBtnParams = new LinearLayout.LayoutParams(startMenuBtn.getLayoutParams());
            startMenuBtnParams.height = Main.getScreenHeight(Main.this) * 10 / 100;
            // Width 0 with weight 1 splits the menu row equally between the five buttons.
            startMenuBtnParams.width = 0;
            startMenuBtnParams.weight = 1.0f;
            startMenuBtn.setLayoutParams(startMenuBtnParams);

            LinearLayout.LayoutParams wynikiMenuBtnParams = new LinearLayout.LayoutParams(wynikiMenuBtn.getLayoutParams());
            wynikiMenuBtnParams.height = Main.getScreenHeight(Main.this) * 10 / 100;
            wynikiMenuBtnParams.width = 0;
            wynikiMenuBtnParams.weight = 1.0f;
            wynikiMenuBtn.setLayoutParams(wynikiMenuBtnParams);

            LinearLayout.LayoutParams signalMapMenuBtnParams = new LinearLayout.LayoutParams(signalMapMenuBtn.getLayoutParams());
            signalMapMenuBtnParams.height = Main.getScreenHeight(Main.this) * 10 / 100;
            signalMapMenuBtnParams.width = 0;
            signalMapMenuBtnParams.weight = 1.0f;
            signalMapMenuBtn.setLayoutParams(signalMapMenuBtnParams);

            LinearLayout.LayoutParams cleanerMenuBtnParams = new LinearLayout.LayoutParams(cleanerMenuBtn.getLayoutParams());
            cleanerMenuBtnParams.height = Main.getScreenHeight(Main.this) * 10 / 100;
            cleanerMenuBtnParams.width = 0;
            cleanerMenuBtnParams.weight = 1.0f;
            cleanerMenuBtn.setLayoutParams(cleanerMenuBtnParams);

            LinearLayout.LayoutParams ustawieniaMenuBtnParams = new LinearLayout.LayoutParams(ustawieniaMenuBtn.getLayoutParams());
            ustawieniaMenuBtnParams.height = Main.getScreenHeight(Main.this) * 10 / 100;
            ustawieniaMenuBtnParams.width = 0;
            ustawieniaMenuBtnParams.weight = 1.0f;
            ustawieniaMenuBtn.setLayoutParams(ustawieniaMenuBtnParams);

            // A third of the height as top and bottom padding leaves the middle third for the
            // icon; for a height of 192, that is 64 of padding on each side.
            startMenuBtn.setPadding(0, startMenuBtnParams.height / 3, 0, startMenuBtnParams.height / 3);
            wynikiMenuBtn.setPadding(0, wynikiMenuBtnParams.height / 3, 0, wynikiMenuBtnParams.height / 3);
            signalMapMenuBtn.setPadding(0, signalMapMenuBtnParams.height / 3, 0, signalMapMenuBtnParams.height / 3);
            cleanerMenuBtn.setPadding(0, cleanerMenuBtnParams.height / 3, 0, cleanerMenuBtnParams.height / 3);
            ustawieniaMenuBtn.setPadding(0, ustawieniaMenuBtnParams.height / 3, 0, ustawieniaMenuBtnParams.height / 3);
        }

        // The standard tab content frame of the TabHost layout, with its scroll bars turned off.
        FrameLayout tc = (FrameLayout) findViewById(android.R.id.tabcontent);
        tc.setVerticalScrollBarEnabled(false);
        tc.setHorizontalScrollBarEnabled(false);

        Resources res = getResources();
        TabHost tabHost = getTabHost();
        TabHost.TabSpec spec;
        Intent intent;

        // Must be called before addTab on this TabHost.
        tabHost.setup();

        if (PrefsHelper.getDarkMode(getApplicationContext()))
            tabHost.setBackgroundColor(Color.parseColor("#242424"));
        else
            tabHost.setBackgroundColor(Color.parseColor("#FFFFFF"));

        // The order of these addTab calls defines the indexes that selectTab and the button
        // listeners use.
        intent = new Intent().setClass(this, MainActivity.class);
        spec = tabHost.newTabSpec(res.getString(R.string.startTabTxt)).setIndicator(res.getString(R.string.startTabTxt)).setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, ResultsActivity.class);
        spec = tabHost.newTabSpec(res.getString(R.string.wynikiTabTxt)).setIndicator(res.getString(R.string.wynikiTabTxt)).setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, PreferencesActivity.class);
        spec = tabHost.newTabSpec(res.getString(R.string.ustawieniaTabTxt)).setIndicator(res.getString(R.string.ustawieniaTabTxt)).setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, CleanerActivity.class);
        spec = tabHost.newTabSpec(res.getString(R.string.cleanerTabTxt)).setIndicator(res.getString(R.string.cleanerTabTxt)).setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, SignalMapActivity.class);
        spec = tabHost.newTabSpec(res.getString(R.string.signalMapTabTxt)).setIndicator(res.getString(R.string.signalMapTabTxt)).setContent(intent);
        tabHost.addTab(spec);

        // Buttons map to indexes that differ from their place in the row: the signal map button
        // selects 4, the cleaner button 3 and the settings button 2.
        startMenuBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectTab(0);
            }
        });
        wynikiMenuBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectTab(1);
            }
        });
        signalMapMenuBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectTab(4);
            }
        });
        cleanerMenuBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectTab(3);
            }
        });
        ustawieniaMenuBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectTab(2);
            }
        });
        // When consent is not required, ads start right away. Otherwise they start from either of
        // two paths, and initAds ignores the second call.
        if (Utils.isConsentRequired(this)) {
            // Set tags for under age of consent.
            ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();
            // Assigned only on this branch, so onConsentInfoUpdated relies on being reached only
            // through the callbacks set up here.
            consentInformation = UserMessagingPlatform.getConsentInformation(this);
            // On success, the form flow runs and then onConsentInfoUpdated checks canRequestAds.
            // On failure, onConsentError does nothing.
            consentInformation.requestConsentInfoUpdate(this, params, () -> requestConsentInfo(),
                    consentError -> onConsentError(consentError));
            // Check if you can initialize the Google Mobile Ads SDK in parallel
            // while checking for new consent information. Consent obtained in
            // the previous session can be used to request ads.
            if (consentInformation.canRequestAds()) {
                // Consent has been gathered.
                initAds();
            }
        } else
            initAds();
    }

    @Override
    protected void onDestroy() {
        // Releases the banner before the activity is torn down.
        AdView adView = (AdView) findViewById(R.id.main_ad);
        if (adView != null) adView.destroy();
        super.onDestroy();
        // Unregisters with LISTEN_NONE and clears the static field, so a later
        // registerPhoneStateListener call builds a fresh listener. If no TelephonyManager is
        // found, the listener is kept.
        if (cellStateListener != null) {
            final TelephonyManager phoneManager = NetworkInfoCollector.getTelephonyManager(this);
            if (phoneManager != null) {
                phoneManager.listen(cellStateListener, PhoneStateListener.LISTEN_NONE);
                cellStateListener = null;
            }
        }
    }

    /**
     * Pauses the banner, cancels a running test on Android 15 and later, and marks the app as not
     * in the foreground.
     */
    protected void onPause() {
        final AdView adView = (AdView) findViewById(R.id.main_ad);
        if (adView != null) adView.pause();
        // On Android 15 and later, a test in progress is stopped when the activity is paused,
        // instead of continuing in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // The minimized marker is appended to fp_other_logfile.txt, and testMinimized records
            // that the test ended this way.
            if (BradeTecApp.testInProgress) {
                final String cancelledTestReport = "--- TEST MINIMIZED ---";
                NetworkInfoCollector.appendLog(this.getApplicationContext(), cancelledTestReport, "fp_other_logfile.txt");
                BradeTecApp.testMinimized = true;
                BradeTecApp.testInProgress = false;
                // Each stop flag is checked by its own test class; setting all three stops
                // download, upload and latency work together.
                DownloadTask.stopped = true;
                UploadWorker.stopRequested = true;
                LatencyTest.cancelled = true;
            }
        }
        // Stored in preferences so that other components can tell that the UI is not in the
        // foreground.
        PrefsHelper.setAppIsWorking(this, false);
        paused = true;
        super.onPause();
    }

    /**
     * Mirrors onPause: resumes the banner, sets the working flag and paused, refreshes purchases,
     * and may start the ad timer.
     */
    public void onResume() {
        final AdView adView = (AdView) findViewById(R.id.main_ad);
        if (adView != null) adView.resume();
        PrefsHelper.setAppIsWorking(this, true);
        paused = false;
        super.onResume();
        // Refreshes purchases on every resume. tracker is assigned in onCreate, which runs before
        // any resume.
        tracker.refreshPurchases();
        // pendingAdTimer is cleared before the timer is created, so each request starts one timer.
        // The new timer replaces the static reference but does not cancel an earlier one, which
        // keeps running until its activity reference is cleared.
        if (pendingAdTimer) {
            pendingAdTimer = false;
            adRefreshTimer = new AdRefreshTimer(500, 500, Main.this);
        }
    }

}
