package net.bradetec.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import java.lang.ref.WeakReference;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * These timers are static, so they are shared by every instance and replaced on each resume.
     */
    private static ConnectionStatusTimer animationTask;
    private static SampleTimer pingTask;
    private static AutoTestTimer downloadTask;
    private static GraphTimer debugHandler;

    private static String serverName;
    private static boolean activityVisible = false;

    private static int MINUTE_MILLIS = 60000;

    private int errorCount;

    int angleOffset = 0;
    int angleStep = -3;
    private h3.b_2 locationClient;
    private boolean isFinished;
    private boolean hasLocationAccess;
    private long uploadBytes;

    Dialog dialogDisconnect;
    Dialog dialogServerError;

    private ResultsDatabase billingHelper;

    private String defaultFireMsg;

    private String lastNetworkKey = "";
    private int connectionCount = 0;

    private static int cellLac = 0;
    private static int cellCid = 0;

    private long lastCheckMillis = 0;

    private MeasurementResult config = new MeasurementResult();
    private static int initialProgress;
    private static int displayIndex;

    double maxAngle = 181.0;
    private int loadStep = 0;

    @Override
    protected void onResume() {
        /*
            Main task and buttons
         */
        activityVisible = true;
        int timeout = 2000;
        pingTask = new SampleTimer(500, timeout, this);
        downloadTask = new AutoTestTimer(1000, timeout, this);

        // Header, menu and ad views live in the parent activity's window, so they are looked up
        // through getParent(). This activity's own views use findViewById directly.
        ImageView closeBtn = (ImageView) getParent().findViewById(R.id.close_btn);
        if (closeBtn != null) {
            closeBtn.setVisibility(ImageView.GONE);
        }

        ImageView btStartMenuBtn = (ImageView) getParent().findViewById(R.id.startMenuBtn);
        ImageView btWynikiMenuBtn = (ImageView) getParent().findViewById(R.id.wynikiMenuBtn);
        ImageView btSignalMapMenuBtn = (ImageView) getParent().findViewById(R.id.signalMapMenuBtn);
        ImageView btCleanerMenuBtn = (ImageView) getParent().findViewById(R.id.cleanerMenuBtn);
        ImageView btUstawieniaMenuBtn = (ImageView) getParent().findViewById(R.id.ustawieniaMenuBtn);

        // Icons are restyled only when all five menu buttons are found; if any one is missing,
        // none are changed.
        if (btStartMenuBtn != null && btWynikiMenuBtn != null && btSignalMapMenuBtn != null && btCleanerMenuBtn != null && btUstawieniaMenuBtn != null) {
            Drawable startActIcon = getResources().getDrawable(R.drawable.start_btn_act);
            if (!PrefsHelper.getUseDarkTheme(this))
                startActIcon.mutate().setColorFilter(0xFF17337A, PorterDuff.Mode.SRC_IN);
            btStartMenuBtn.setImageDrawable(startActIcon);
            btWynikiMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.results_btn));
            btSignalMapMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.signal_map_btn));

            if (PrefsHelper.getCleanerTabShown(getApplicationContext())) {
                btCleanerMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.cleaner_btn));
            } else {
                btCleanerMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.cleaner_btn_dot));
            }

            btUstawieniaMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.settings_btn));
        }

        TextView headerTxt = (TextView) getParent().findViewById(R.id.header_txt);
        ImageView headerImg = (ImageView) getParent().findViewById(R.id.header_img);

        if (headerTxt != null && headerImg != null) {
            RelativeLayout beforeTestLayout = (RelativeLayout) findViewById(R.id.beforeTestLayout);
            LinearLayout afterTestButtons = (LinearLayout) findViewById(R.id.afterTestButtons);
            SpeedIndicator speedIndicator = (SpeedIndicator) findViewById(R.id.speed_indicator);

            // The first visible screen wins, checked in order: before test, summary, testing. The
            // status timers restart only for before test and testing.
            if (beforeTestLayout != null && beforeTestLayout.getVisibility() == View.VISIBLE) {
                headerTxt.setText(" ");
                headerImg.setVisibility(View.VISIBLE);

                postHeaderText("headerConnectionTxt", "main");

                animationTask = new ConnectionStatusTimer(500, 500, this);
                debugHandler = new GraphTimer(500, 1500, this);

            } else if (afterTestButtons != null && afterTestButtons.getVisibility() == View.VISIBLE) {
                postHeaderText("headerConnectionTxt", "dark_gray");
                headerTxt.setText(getResources().getString(R.string.summaryHeaderTxt));
                headerImg.setVisibility(View.GONE);

                postInfoText("close_btn", "0");

            } else if (speedIndicator != null && speedIndicator.getVisibility() == View.VISIBLE) {
                headerTxt.setText(getResources().getString(R.string.testingHeaderTxt));
                headerImg.setVisibility(View.GONE);

                postHeaderText("headerConnectionTxt", "main");

                animationTask = new ConnectionStatusTimer(500, 500, this);
                debugHandler = new GraphTimer(500, 1500, this);
                postInfoText("close_btn", "0");
            }
        }

        ImageView csvBtn = (ImageView) getParent().findViewById(R.id.csv_btn);
        if (csvBtn != null) {
            csvBtn.setVisibility(ImageView.GONE);
        }

        LinearLayout secondaryMenuLayout = (LinearLayout) getParent().findViewById(R.id.secondary_menu_layout);
        if (secondaryMenuLayout != null) {
            secondaryMenuLayout.setVisibility(LinearLayout.GONE);
        }

        // Skipped entirely while an upload is pending. Otherwise the progress indicator is reset
        // to 0 first.
        if (!BradeTecApp.pendingUpload) {
            postIntProgress("progress", 0);
            // The connection check needs the privacy dialog already shown, no open socket, and a
            // live network.
            if (PrefsHelper.getPrivacyPolicyDialogShown(BradeTecApp.getAppContext()) && !BradeTecApp.socketOpen && NetworkTypeUtil.isNetworkConnected(BradeTecApp.getAppContext())) {

                String msisdn = NetworkInfoCollector.getSimMccMnc(this, null);
                JSONObject cellObj = new JSONObject();
                // Main.cellStateListener may be null. In that case both signal arguments are
                // passed as null.
                int signalGrade = NetworkInfoCollector.collectCellInfo(this, cellObj, cellLac, cellCid, Main.cellStateListener != null ? Main.cellStateListener.cellSignalStrength : null, null, msisdn, Main.cellStateListener != null ? Main.cellStateListener.cellSignalStrengths : null);

                // Re-check when more than 15 minutes (900000 ms) have passed since the last check,
                // the operator label changed, the network category changed, or a reload was
                // requested.
                if ((System.currentTimeMillis() - lastCheckMillis) > MINUTE_MILLIS * 15 || !lastNetworkKey.equals(NetworkTypeUtil.getNetworkOperatorLabel(getApplicationContext())) || connectionCount != NetworkTypeUtil.resolveNetworkCategory(getApplicationContext(), signalGrade) || PrefsHelper.getShouldReloadInit(getApplicationContext())) {
                    // The forced-reload flag is cleared before the task starts, so one request
                    // causes a single reload.
                    PrefsHelper.setShouldReloadInit(this, false);

                    // Runs on the thread pool rather than AsyncTask's default serial executor, so
                    // it does not queue behind other tasks.
                    new ConnectionCheckTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            } else if (!NetworkTypeUtil.isNetworkConnected(BradeTecApp.getAppContext())) {
                postHeaderText("start_values", "ready");
                postText("headerConnectionTxt", " ");
            }
        }

        // One-shot flag: it is cleared here so the server button label is refreshed only once.
        if (BradeTecApp.uploadSuspended) {
            BradeTecApp.uploadSuspended = false;
            Button pickServerBtn = (Button) findViewById(R.id.pickServerButton);
            if (pickServerBtn != null) {
                pickServerBtn.setText(getServerLabel(true));
            }
        }

        // Ads stay hidden after the vote-and-remove choice or once the VIP counter reaches 15.
        if (PrefsHelper.getVoteAndRemoveClicked(this) || PrefsHelper.getVipCounter(this) >= 15) {
            Main.adHidden = true;
            hideAdView();
        }

        // The superclass call comes last, after all views and timers are set up.
        super.onResume();
    }

    /**
     * Handles UI messages keyed by bundle strings. One message may carry several keys, and each
     * key is acted on independently.
     */
    private static class DialogHandler extends Handler {
        /**
         * Held weakly so queued messages do not keep a destroyed activity alive.
         */
        private WeakReference activityRef;

        public DialogHandler(MainActivity act) {
            activityRef = new WeakReference(act);
        }

        /**
         * Drops the old reference and points the handler at a newly created activity instance.
         */
        public void setActivity(MainActivity act) {
            activityRef.clear();
            activityRef = new WeakReference(act);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef != null) {
                final MainActivity activity = (MainActivity) (activityRef.get());
                if (activity != null) {
                    Bundle bundle = msg.getData();

                    String feedbackDialog = bundle.getString("feedbackDialog");
                    // Dialogs are only built while activityVisible is set, which onResume sets to
                    // true.
                    if (feedbackDialog != null && activityVisible) {
                        if (PrefsHelper.getDarkMode(activity))
                            activity.dialogDisconnect = new Dialog(activity, R.style.Theme_Dialog_Translucent_ThemeDark);
                        else
                            activity.dialogDisconnect = new Dialog(activity, R.style.Theme_Dialog_Translucent);

                        activity.dialogDisconnect.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        activity.dialogDisconnect.setContentView(R.layout.feedback_dialog);
                        // Not cancelable, so the user must pick one of the three buttons.
                        activity.dialogDisconnect.setCancelable(false);

                        Button yesButton = (Button) activity.dialogDisconnect.findViewById(R.id.yes_feedback_dialog_btn);
                        Button purchaseButton = (Button) activity.dialogDisconnect.findViewById(R.id.purchase_feedback_dialog_btn);
                        Button noButton = (Button) activity.dialogDisconnect.findViewById(R.id.no_feedback_dialog_btn);
                        TextView titleTxt = (TextView) activity.dialogDisconnect.findViewById(R.id.feedback_dialog_title_txt);
                        TextView msgTxt = (TextView) activity.dialogDisconnect.findViewById(R.id.feedback_dialog_txt);

                        // With ads already hidden, the dialog only asks for a rating. Otherwise it
                        // offers free removal and a purchase.
                        if (Main.adHidden)  {
                            yesButton.setText(activity.getResources().getString(R.string.ocenTxt));

                            purchaseButton.setVisibility(View.GONE);

                            titleTxt.setText(activity.getResources().getString(R.string.feedbackTitleTxt));
                            msgTxt.setVisibility(View.VISIBLE);
                            msgTxt.setText(activity.getResources().getString(R.string.feedbackOnlyRateTxt));
                        } else {
                            yesButton.setText(activity.getResources().getString(R.string.usunBezplatnieTxt));

                            purchaseButton.setVisibility(View.VISIBLE);

                            titleTxt.setText(activity.getResources().getString(R.string.usunReklamyTxt));
                            msgTxt.setVisibility(View.GONE);
                        }

                        if (yesButton != null) {
                            if (!PrefsHelper.getUseDarkTheme(activity))
                                yesButton.setBackground(activity.getResources().getDrawable(R.drawable.button_dialog_light));
                        }

                        noButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.logItemEvent("a_vote_later");
                                activity.dialogDisconnect.dismiss();
                            }
                        });

                        purchaseButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.logItemEvent("a_vote_purchase");
                                activity.removeAds();
                                activity.dialogDisconnect.dismiss();
                            }
                        });

                        yesButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.logItemEvent("a_vote_do");

                                if (Main.adHidden) {
                                    PrefsHelper.setTestsCounter(activity, -1);
                                    try {
                                        // Tries the store app first and falls back to the web
                                        // page. If neither can be opened, nothing happens.
                                        activity.startActivity(new Intent(
                                                android.content.Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=net.bradetec.android")));
                                    } catch (ActivityNotFoundException ex) {
                                        try {
                                            activity.startActivity(new Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse("https://play.google.com/store/apps/details?id=net.bradetec.android")));
                                        } catch (ActivityNotFoundException ex1) {
                                        }
                                    }
                                } else {
                                    // The free-removal path stores the choice that onResume reads,
                                    // then posts noAdsDialog, which this same handler turns into
                                    // the rating dialog.
                                    Main.adHidden = true;
                                    activity.hideAdView();
                                    PrefsHelper.setVoteAndRemoveClicked(activity, true);
                                    activity.postHeaderText("noAdsDialog", "");
                                }
                                
                                activity.dialogDisconnect.dismiss();
                            }
                        });

                        // Showing a dialog on a finishing activity would fail, so the dialog is
                        // only shown while the activity is still running.
                        if (!activity.isFinishing()) {
                            activity.logItemEvent("a_vote");
                            activity.dialogDisconnect.show();
                        }
                    }

                    String noAdsDialog = bundle.getString("noAdsDialog");
                    if (noAdsDialog != null && activityVisible) {
                        if (PrefsHelper.getDarkMode(activity))
                            activity.dialogServerError = new Dialog(activity, R.style.Theme_Dialog_Translucent_ThemeDark);
                        else
                            activity.dialogServerError = new Dialog(activity, R.style.Theme_Dialog_Translucent);

                        activity.dialogServerError.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        activity.dialogServerError.setContentView(R.layout.no_ads_dialog);
                        // Unlike the feedback dialog, this one can be dismissed with back or an
                        // outside tap.
                        activity.dialogServerError.setCancelable(true);

                        Button submitBtn = (Button) activity.dialogServerError.findViewById(R.id.no_ads_rate_btn);
                        if (submitBtn != null) {
                            if (!PrefsHelper.getUseDarkTheme(activity))
                                submitBtn.setBackground(activity.getResources().getDrawable(R.drawable.button_dialog_light));
                        }

                        submitBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.logItemEvent("a_no_ads_rate");
                                PrefsHelper.setTestsCounter(activity, -1);

                                try {
                                    activity.startActivity(new Intent(
                                            android.content.Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=net.bradetec.android")));
                                } catch (ActivityNotFoundException ex) {
                                    try {
                                        activity.startActivity(new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/apps/details?id=net.bradetec.android")));
                                    } catch (ActivityNotFoundException ex1) {
                                    }
                                }

                                activity.dialogServerError.dismiss();
                            }
                        });

                        if (!activity.isFinishing()) {
                            activity.logItemEvent("a_no_ads");
                            activity.dialogServerError.show();
                        }
                    }

                    String start_values = bundle.getString("start_values");
                    // Only "testing" and "ready" are acted on. "testing" disables the controls and
                    // shows loading text, "ready" re-enables them, and any other value is ignored.
                    if (start_values != null && start_values.equals("testing")) {
                        CircleButton startButton = (CircleButton) activity.findViewById(R.id.startButton);
                        if (startButton != null) {
                            startButton.setEnabled(false);
                            startButton.setText(activity.getResources().getString(R.string.loadingTxt));
                            startButton.setColor(Color.parseColor("#9B9A9A"));
                        }

                        Button restartButton = (Button) activity.findViewById(R.id.restartButton);
                        if (restartButton != null) {
                            restartButton.setEnabled(false);
                            restartButton.setText(activity.getResources().getString(R.string.loadingTxt));

                            if (PrefsHelper.getDarkMode(activity))
                                restartButton.setTextColor(Color.parseColor("#FFFFFF"));
                            else
                                restartButton.setTextColor(Color.parseColor("#121212"));
                        }

                        Button pickServerBtn = (Button) activity.findViewById(R.id.pickServerButton);
                        if (pickServerBtn != null) {
                            pickServerBtn.setEnabled(false);
                            pickServerBtn.setText(activity.getResources().getString(R.string.wyszukiwanieSerweraTxt));

                            if (PrefsHelper.getDarkMode(activity))
                                pickServerBtn.setTextColor(Color.parseColor("#FFFFFF"));
                            else
                                pickServerBtn.setTextColor(Color.parseColor("#121212"));
                        }

                    } else if (start_values != null && start_values.equals("ready")) {
                        CircleButton startButton = (CircleButton) activity.findViewById(R.id.startButton);
                        if (startButton != null) {
                            startButton.setEnabled(true);
                            startButton.setText(activity.getResources().getString(R.string.startTxt));
                            if (PrefsHelper.getUseDarkTheme(activity))
                                startButton.setColor(Color.parseColor("#FF6600"));
                            else
                                startButton.setColor(Color.parseColor("#17337A"));
                        }

                        Button restartButton = (Button) activity.findViewById(R.id.restartButton);
                        if (restartButton != null) {
                            restartButton.setEnabled(true);
                            restartButton.setText(activity.getResources().getString(R.string.testAgainTxt));
                            restartButton.setTextColor(Color.parseColor("#FFFFFF"));
                        }

                        Button pickServerBtn = (Button) activity.findViewById(R.id.pickServerButton);
                        if (pickServerBtn != null) {
                            // This local shadows the static serverName field.
                            String serverName = activity.getServerLabel(true);

                            pickServerBtn.setEnabled(true);
                            pickServerBtn.setText(serverName);
                            pickServerBtn.setTextColor(Color.parseColor("#FFFFFF"));
                        }
                    }

                    String headerConnectionTxt = bundle.getString("headerConnectionTxt");
                    // "main" uses the theme's accent background and "dark_gray" a fixed gray;
                    // other values leave the header unchanged.
                    if (headerConnectionTxt != null && headerConnectionTxt.equals("main")) {
                        TextView connectionText = (TextView) activity.getParent().findViewById(R.id.header_connection_txt);
                        if (connectionText != null) {
                            if (PrefsHelper.getUseDarkTheme(activity))
                                connectionText.setBackgroundColor(Color.parseColor("#FF6600"));
                            else
                                connectionText.setBackgroundColor(Color.parseColor("#17337A"));
                        }
                    } else if (headerConnectionTxt != null && headerConnectionTxt.equals("dark_gray")) {
                        TextView connectionText = (TextView) activity.getParent().findViewById(R.id.header_connection_txt);
                        if (connectionText != null) {
                            connectionText.setBackgroundColor(Color.parseColor("#606060"));
                        }
                    }

                    String fireMsg = bundle.getString("fire_msg");
                    if (fireMsg != null && fireMsg.equals("show")) {
                        activity.updateFireBanner();
                    }

                    String loadStartView = bundle.getString("load_start_view");
                    // Only the value "do" closes the screen.
                    if (loadStartView != null && loadStartView.equals("do")) {
                        activity.closeScreen();
                    }
                }
            }
        }
    }

    /**
     * Moves the progress indicator from "progress" values posted by background work.
     */
    private static class ProgressHandler extends Handler {
        private WeakReference activity;

        public ProgressHandler(MainActivity act) {
            this.activity = new WeakReference(act);
        }

        public void setActivity(MainActivity act) {
            this.activity.clear();
            this.activity = new WeakReference(act);
        }

        @Override
        public void handleMessage(Message msg) {
            final MainActivity activity = (MainActivity) (this.activity.get());
            if (activity != null) {
                Bundle bundle = msg.getData();

                SpeedIndicator indicator = (SpeedIndicator) activity.findViewById(R.id.speed_indicator);

                // A missing key yields -1, so only values of 0 and above move the indicator.
                // Posting 0 resets it.
                int downloadValue = bundle.getInt("progress", -1);
                if (downloadValue >= 0 && indicator != null) {
                    indicator.setProgress(downloadValue);
                }
            }
        }
    }

    /**
     * Applies speed indicator and graph updates. Each double key is optional and is skipped when
     * it equals the sentinel.
     */
    private static class SpeedGraphHandler extends Handler {
        private WeakReference activityRef;

        public SpeedGraphHandler(MainActivity act) {
            activityRef = new WeakReference(act);
        }

        public void setActivity(MainActivity act) {
            activityRef.clear();
            activityRef = new WeakReference(act);
        }

        @Override
        public void handleMessage(Message msg) {
            final MainActivity activity = (MainActivity) (activityRef.get());
            if (activity != null) {
                Bundle bundle = msg.getData();

                // -1000 marks "key absent" for every double key here, so a real value of -1000 can
                // never be delivered.
                double angleValue = bundle.getDouble("angle", -1000);
                if (angleValue != -1000) {
                    SpeedIndicator indicator = (SpeedIndicator) activity.findViewById(R.id.speed_indicator);
                    if (indicator != null) {
                        indicator.setSpeedAngle(angleValue);
                    }
                }

                double downloadGraphValue = bundle.getDouble("download_graph", -1000);
                if (downloadGraphValue != -1000) {
                    SpeedGraph graph = (SpeedGraph) activity.findViewById(R.id.downloadGraph);
                    if (graph != null) {
                        graph.addSample(downloadGraphValue);
                    }
                }

                downloadGraphValue = bundle.getDouble("download_graph_clean", -1000);
                // The clean keys act only on exactly 0. An absent key yields -1000 and is ignored,
                // and so is any other value.
                if (downloadGraphValue == 0) {
                    SpeedGraph graph = (SpeedGraph) activity.findViewById(R.id.downloadGraph);
                    if (graph != null) {
                        graph.clearSamples();
                    }
                }

                double uploadGraphValue = bundle.getDouble("upload_graph", -1000);
                if (uploadGraphValue != -1000) {
                    SpeedGraph graph = (SpeedGraph) activity.findViewById(R.id.uploadGraph);
                    if (graph != null) {
                        graph.addSample(uploadGraphValue);
                    }
                }

                uploadGraphValue = bundle.getDouble("upload_graph_clean", -1000);
                if (uploadGraphValue == 0) {
                    SpeedGraph graph = (SpeedGraph) activity.findViewById(R.id.uploadGraph);
                    if (graph != null) {
                        graph.clearSamples();
                    }
                }

                double modeIndicatorValue = bundle.getDouble("mode", -1000);
                if (modeIndicatorValue != -1000) {
                    SpeedIndicator indicator = (SpeedIndicator) activity.findViewById(R.id.speed_indicator);
                    if (indicator != null) {
                        // The mode travels as a double and is truncated toward zero to an int.
                        indicator.setMode(Double.valueOf(modeIndicatorValue).intValue());
                    }
                }

                // Any value other than the sentinel triggers the re-layout; the value itself is
                // not used.
                double layoutIndicatorValue = bundle.getDouble("layout", -1000);
                if (layoutIndicatorValue != -1000) {
                    SpeedIndicator indicator = (SpeedIndicator) activity.findViewById(R.id.speed_indicator);
                    if (indicator != null) {
                        // The source is statically a ViewGroup.LayoutParams, so this copies only
                        // width and height. Margins start at zero and any earlier rules are
                        // dropped, which is why both rules are added again below.
                        RelativeLayout.LayoutParams indicatorParam = new RelativeLayout.LayoutParams(
                                indicator.getLayoutParams()
                        );

                        // Multiplying by 100 and dividing by 100 leaves the full screen width. At
                        // 1080 px, the padding on each side is 1080 / 7 = 154 and the bar width is
                        // 1080 / 25 = 43.
                        int minSpeedIndicatorWidth = Main.getScreenWidth(activity) * 100 / 100;

                        indicatorParam.width = minSpeedIndicatorWidth;
                        indicatorParam.height = minSpeedIndicatorWidth;

                        indicator.setPaddingBottom(minSpeedIndicatorWidth / 7);
                        indicator.setPaddingTop(indicatorParam.width / 7);
                        indicator.setPaddingLeft(indicatorParam.width / 7);
                        indicator.setPaddingRight(indicatorParam.width / 7);

                        indicator.setBarWidth(indicatorParam.width / 25);
                        indicator.setBgWidth(indicatorParam.width / 25);

                        indicatorParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        indicatorParam.addRule(RelativeLayout.ABOVE, R.id.speedInfo);

                        AdView mAdView = (AdView) activity.getParent().findViewById(R.id.main_ad);
                        if (mAdView != null && mAdView.getVisibility() == AdView.GONE) {
                            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                            // Despite the name, this is the screen height in dp. For example, 1920
                            // px at density 3.0 gives 640 dp, which falls in the middle band
                            // below.
                            float dpWidth = displayMetrics.heightPixels / displayMetrics.density;

                            // Three bands: up to 400 dp, above 400 up to 720 dp, and above 720 dp.
                            // The indicator only gets a top margin while the ad is gone.
                            if (dpWidth <= 400) {
                                indicatorParam.setMargins(0, BradeTecApp.dpToPx(16), 0, 0);
                            } else if (dpWidth > 400 && dpWidth <= 720) {
                                indicatorParam.setMargins(0, BradeTecApp.dpToPx(25), 0, 0);
                            } else {
                                indicatorParam.setMargins(0, BradeTecApp.dpToPx(45), 0, 0);
                            }
                        }

                        indicator.setLayoutParams(indicatorParam);
                    }

                    // Server button placement is redone alongside the indicator, so it stays above
                    // speedInfo with content-sized bounds.
                    Button selectedServerBtn = (Button) activity.findViewById(R.id.selectedServerBtn);
                    if (selectedServerBtn != null) {
                        RelativeLayout.LayoutParams serverParam = new RelativeLayout.LayoutParams(
                                selectedServerBtn.getLayoutParams()
                        );

                        serverParam.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                        serverParam.width = RelativeLayout.LayoutParams.WRAP_CONTENT;

                        serverParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        serverParam.addRule(RelativeLayout.ABOVE, R.id.speedInfo);

                        AdView mAdView = (AdView) activity.getParent().findViewById(R.id.main_ad);
                        // This is the reverse of the indicator's check. The server button's bottom
                        // margin shrinks by a dp allowance only while the ad is visible.
                        if (mAdView != null && mAdView.getVisibility() == AdView.VISIBLE) {
                            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                            float dpWidth = displayMetrics.heightPixels / displayMetrics.density;

                            if (dpWidth <= 400) {
                                // Bottom margin is (60% of screen height minus 6/7 of screen
                                // width) / 2, less a dp allowance, all in integer math. At
                                // 1080x1920 px and density 3: 1152 - 925 = 227, / 2 = 113, minus 8
                                // dp (24 px) = 89 px. Wide or short screens make it negative.
                                serverParam.setMargins(0, 0, 0, (Main.getScreenHeight(activity) * 6 / 10 - Main.getScreenWidth(activity) * 6 / 7) / 2 - BradeTecApp.dpToPx(8));
                            } else if (dpWidth > 400 && dpWidth <= 720) {
                                serverParam.setMargins(0, 0, 0, (Main.getScreenHeight(activity) * 6 / 10 - Main.getScreenWidth(activity) * 6 / 7) / 2 - BradeTecApp.dpToPx(12));
                            } else {
                                serverParam.setMargins(0, 0, 0, (Main.getScreenHeight(activity) * 6 / 10 - Main.getScreenWidth(activity) * 6 / 7) / 2 - BradeTecApp.dpToPx(22));
                            }
                        } else {
                            // With no ad shown, the full half-difference is used without any dp
                            // allowance.
                            serverParam.setMargins(0, 0, 0, (Main.getScreenHeight(activity) * 6 / 10 - Main.getScreenWidth(activity) * 6 / 7) / 2);
                        }

                        selectedServerBtn.setLayoutParams(serverParam);
                    }
                }
            }
        }
    }
}
