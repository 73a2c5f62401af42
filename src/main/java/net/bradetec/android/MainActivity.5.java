package net.bradetec.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import location.LocationClient;
import location.LocationServices;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import referrer.ReferrerClient;
import referrer.ReferrerDetails;

/**
 * Screen that runs and shows one speed test. It runs as a child activity: the header image, the
 * close button and the ad view are all looked up through getParent(), so it expects to be hosted
 * by a parent activity that has those views.
 */
public class MainActivity extends Activity{
    private LocationClient locationClient;
    private ReferrerClient adHelper;

    private String ip;
    private String adUnitId;
    private boolean hasLocationAccess;
    private boolean isFinished;
    private boolean isRunning;

    private FirebaseAnalytics analytics;

    private ResourceHolder resourceHolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_layout);

        // The handlers are static and outlive this instance. A recreated activity rebinds the
        // existing handlers with setActivity instead of creating new ones, so messages posted from
        // running tasks update the current screen and not a destroyed one.
        if(headerHandler == null){
            headerHandler = new DialogHandler(this);
        } else{
            headerHandler.setActivity(this);
        }

        if(progressHandler == null){
            progressHandler = new ProgressHandler(this);
        } else{
            progressHandler.setActivity(this);
        }

        if(stopHandler == null){
            stopHandler = new SpeedGraphHandler(this);
        } else {
            stopHandler.setActivity(this);
        }

        if(errorHandler == null){
            errorHandler = new TextUpdateHandler(this);
        } else {
            errorHandler.setActivity(this);
        }

        if(infoHandler == null){
            infoHandler = new VisibilityHandler(this);
        } else {
            infoHandler.setActivity(this);
        }

        analytics = FirebaseAnalytics.getInstance(this);
        // -1 marks a value that has not been measured yet in this session.
        downloadKbps = -1;
        uploadKbps = -1;
        maxConnections = -1;
        errorCount = -1;
        downloadBytes = -1;
        uploadBytes = -1;
        hasLocationAccess = false;
        isFinished = false;
        isRunning = false;
        adUnitId = "-";
        ip = "-";
        deviceId = "-";
        Main.mainActivityStarted = true;
        fastMode = Main.reverseTestOrder;

        fireMode = 0;
        maxServers = 0;
        fireTextColor = "#FFFFFFFF";
        accentColor = "#01875f";
        barColor = "#01875f";
        buttonColor = "#01875f";
        fireFailVariant = 0;
        defaultFireMsg = getResources().getString(R.string.default_fire_msg);
        fireAppPackage = "";
        referrerSource = "";
        fireClickMode = 1;
        fireLastState = 10;
        SimpleRatingBar ratingBar = findViewById(R.id.providerRatingBar);
        if(ratingBar != null){
            if(PrefsHelper.getDarkMode(getApplicationContext())){
                ratingBar.setFillColor(Color.parseColor("#FF6600"));
                ratingBar.setPressedFillColor(Color.parseColor("#FF6600"));
            } else if(PrefsHelper.getUseDarkTheme(this)) {
                ratingBar.setFillColor(Color.parseColor("#FF6600"));
                ratingBar.setPressedFillColor(Color.parseColor("#FF6600"));
            } else{
                ratingBar.setFillColor(Color.parseColor("#17337A"));
                ratingBar.setPressedFillColor(Color.parseColor("#17337A"));
            }
            ratingBar.setOnRatingBarChangeListener(new SimpleRatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser) {
                    if(fromUser){
                        if(rating > 0){
                            // The rating is truncated toward zero, so a 3.5 from the bar is
                            // submitted as 3. Only user-made ratings above 0 are sent, together
                            // with the last status and error seen.
                            RatingSubmitTask ratingSubmitTask = new RatingSubmitTask(MainActivity.this, lastStatus, lastError, Float.valueOf(rating).intValue());
                            ratingSubmitTask.execute((Void) null);
                        }
                    }
                }
            });
        }

        SpeedIndicator speedIndicator = (SpeedIndicator)findViewById(R.id.speed_indicator);
        if(speedIndicator != null) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(speedIndicator.getLayoutParams());
            int igWidth = Main.getScreenWidth(this);
            // This is the full screen width, so the indicator is square. For a width of 1080 px,
            // the padding is 1080 / 7 = 154 px on each side and the bar and background widths are
            // 1080 / 25 = 43 px.
            int total = (100 * igWidth) / 100 ;
            lp.width = total;
            lp.height = total;
            speedIndicator.setPaddingBottom(total / 7);
            speedIndicator.setPaddingTop(lp.width / 7);
            speedIndicator.setPaddingLeft(lp.width / 7);
            speedIndicator.setPaddingRight(lp.width / 7);
            speedIndicator.setBarWidth(lp.width / 25);
            speedIndicator.setBgWidth(lp.width / 25);

            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.addRule(RelativeLayout.ABOVE, R.id.speedInfo);
            if(PrefsHelper.getUseDarkTheme(this)){
                speedIndicator.setBarColor(-39424);
            } else{
                speedIndicator.setBarColor(-15256710);
            }

            // The top margin is only adjusted when the parent's ad view exists and is gone. The
            // margin steps with screen height in dp: up to 400 dp gets 16 dp, up to 720 dp gets 25
            // dp, and anything taller gets 45 dp. For example, 1920 px at density 3 is 640 dp,
            // which gets 25 dp.
            AdView adLayout = (AdView) getParent().findViewById(R.id.main_ad);
            if(adLayout != null && adLayout.getVisibility() == View.GONE){
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                float dpHeight = metrics.heightPixels / metrics.density;
                if(dpHeight <= 400.0f){
                    lp.setMargins(0, BradeTecApp.dpToPx(16),0,0);
                } else if(dpHeight > 400.0f && dpHeight <= 720.0f){
                    lp.setMargins(0, BradeTecApp.dpToPx(25),0,0);
                } else{
                    lp.setMargins(0, BradeTecApp.dpToPx(45),0,0);
                }
            }
            speedIndicator.setLayoutParams(lp);
        }

        RelativeLayout speedInfo = (RelativeLayout) findViewById(R.id.speedInfo);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(speedInfo.getLayoutParams());
        // The info block takes a fifth of the screen height (2000 px gives 400 px), with side
        // margins of a twentieth of the width.
        layoutParams.height = Main.getScreenHeight(this) / 5;
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.setMargins(Main.getScreenWidth(this) / 20, 0, Main.getScreenWidth(this) / 20, 0);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        speedInfo.setLayoutParams(layoutParams);

        LinearLayout bottomSpeedInfo = (LinearLayout) findViewById(R.id.bottomSpeedInfo);
        layoutParams = new RelativeLayout.LayoutParams(bottomSpeedInfo.getLayoutParams());
        layoutParams.height = Main.getScreenHeight(this) / 10;
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomSpeedInfo.setLayoutParams(layoutParams);

        LinearLayout topSpeedInfo = (LinearLayout) findViewById(R.id.topSpeedInfo);
        layoutParams = new RelativeLayout.LayoutParams(topSpeedInfo.getLayoutParams());
        layoutParams.height = Main.getScreenHeight(this) / 10;
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        topSpeedInfo.setLayoutParams(layoutParams);

        SpeedGraph downloadGraph = (SpeedGraph)findViewById(R.id.downloadGraph);
        layoutParams = new RelativeLayout.LayoutParams(downloadGraph.getLayoutParams());
        layoutParams.height = Main.getScreenHeight(this) / 20;
        layoutParams.width = (Main.getScreenWidth(this) / 5);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        downloadGraph.setLayoutParams(layoutParams);
        if(PrefsHelper.getUseDarkTheme(this)){
            downloadGraph.setBarColor(Color.parseColor("#FF6600"));
        } else {
            downloadGraph.setBarColor(Color.parseColor("#17337A"));
        }

        SpeedGraph uploadGraph = (SpeedGraph)findViewById(R.id.uploadGraph);
        layoutParams = new RelativeLayout.LayoutParams(uploadGraph.getLayoutParams());
        layoutParams.height = Main.getScreenHeight(this) / 20;
        layoutParams.width = (Main.getScreenWidth(this) / 5);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        uploadGraph.setLayoutParams(layoutParams);
        if(PrefsHelper.getUseDarkTheme(this)){
            uploadGraph.setBarColor(Color.parseColor("#FF6600"));
        } else {
            uploadGraph.setBarColor(Color.parseColor("#17337A"));
        }

        CircleButton startButton = findViewById(R.id.startButton);
        layoutParams = new RelativeLayout.LayoutParams(startButton.getLayoutParams());
        // The start button is a square half the screen width wide, so 1080 px gives 540 px.
        layoutParams.height = (Main.getScreenWidth(this) * 5 / 10);
        layoutParams.width = (Main.getScreenWidth(this) * 5 / 10);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        startButton.setLayoutParams(layoutParams);

        LinearLayout summary = (LinearLayout)findViewById(R.id.afterTestSummary);
        layoutParams = new RelativeLayout.LayoutParams(summary.getLayoutParams());
        layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        // The summary keeps 20 % of the width free on each side and sits between the speed info
        // and the after-test buttons.
        layoutParams.setMargins(Main.getScreenWidth(this) * 2 / 10, 0, Main.getScreenWidth(this) * 2 / 10, 0);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.speedInfo);
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.afterTestButtons);
        summary.setLayoutParams(layoutParams);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while any dialog is up.
                if(isAnyDialogShowing()){
                    return;
                }
                // a scheduled test started less than 30 s ago is still running
                if((System.currentTimeMillis()/1000) - PrefsHelper.getTestSchedulerLastRun(MainActivity.this) > 30){
                    // The button is disabled before the test starts so that a second tap cannot
                    // start a parallel test.
                    startButton.setEnabled(false);
                    startSpeedTest();
                } else{
                    showCustomToast(getResources().getString(R.string.scheduledTestInProgressTxt));
                }
            }
        });

        LinearLayout afterTestButtons = (LinearLayout)findViewById(R.id.afterTestButtons);
        layoutParams = new RelativeLayout.LayoutParams(afterTestButtons.getLayoutParams());
        layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.width = Main.getScreenWidth(this) * 8 / 10;
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.setMargins(0, 0, 0, (Main.getScreenHeight(this) * 4 / 100));
        afterTestButtons.setLayoutParams(layoutParams);

        Button restartButton = (Button)findViewById(R.id.restartButton);
        if(restartButton != null){
            if(!PrefsHelper.getUseDarkTheme(this)){
                restartButton.setBackground(getResources().getDrawable(R.drawable.button_main_light));;
            }else if(PrefsHelper.getDarkMode(this)){
                restartButton.setBackground(getResources().getDrawable(R.drawable.button_main_dark_mode));
            }
            restartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In fire mode 1, restart acts as the parent's close button instead of running
                    // another test.
                    if(fireMode == 1){
                        ImageView btnClose = getParent().findViewById(R.id.close_btn);
                        if(btnClose != null){
                            btnClose.performClick();
                        }
                    } else {
                        restartTest();
                    }
                }
            });
        }
        Button pickServerButton = (Button) findViewById(R.id.pickServerButton);
        if(pickServerButton != null){
            if(!PrefsHelper.getUseDarkTheme(this)){
                pickServerButton.setBackground(getResources().getDrawable(R.drawable.button_main_light));
            } else if(PrefsHelper.getDarkMode(this)){
                pickServerButton.setBackground(getResources().getDrawable(R.drawable.button_main_dark_mode));
            }

            pickServerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openServerPicker();
                }
            });
        }

        Button selectedServerButton = (Button)findViewById(R.id.selectedServerBtn);
        if(selectedServerButton != null){
            if(PrefsHelper.getDarkMode(this)) selectedServerButton.setTextColor(Color.parseColor("#FFFFFF"));
            else selectedServerButton.setTextColor(Color.parseColor("#121212"));

            if(PrefsHelper.getDarkMode(this)) {
              selectedServerButton.setBackground(getResources().getDrawable(R.drawable.button_main_dark_mode));
            }

            layoutParams = new RelativeLayout.LayoutParams(selectedServerButton.getLayoutParams());
            layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.speedInfo);
            // The bottom margin is half the gap between 60 % of the screen height and 6/7 of the
            // width. For H = 2000 and W = 1080, that is (1200 - 925) / 2 = 137 px. On wide screens
            // the result is negative.
            layoutParams.setMargins(0, 0, 0, ((Main.getScreenHeight(this) * 6/10) - (Main.getScreenWidth(this) * 6/7)) / 2);
            selectedServerButton.setLayoutParams(layoutParams);
        }

        Button shareButton = (Button)findViewById(R.id.shareButton);
        if(shareButton != null){
            if(!PrefsHelper.getUseDarkTheme(this)){
                shareButton.setBackground(getResources().getDrawable(R.drawable.button_main_light));
            }else if(PrefsHelper.getDarkMode(this)){
                shareButton.setBackground(getResources().getDrawable(R.drawable.button_main_dark_mode));
            }
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareResult();
                }
            });
        }

        ImageView headerImg = (ImageView) getParent().findViewById(R.id.header_img);
        if(headerImg != null){
            if(PrefsHelper.getDarkMode(getApplicationContext())) headerImg.setImageDrawable(getResources().getDrawable(R.drawable.logo_dark_mode));
            else headerImg.setImageDrawable(getResources().getDrawable(R.drawable.logo));
        }

        ImageView closeBtn = (ImageView) getParent().findViewById(R.id.close_btn);
        if(closeBtn != null){
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeScreen();
                }
            });
        }
        postText("selectServerTxt", getResources().getString(R.string.wybierzSerwerTxt)+":");
        postText("ipTxt", getResources().getString(R.string.ipTxt)+": "+ip);
        postText("ispTxt", getResources().getString(R.string.ispTxt)+": "+adUnitId);
        // The config is fetched only while no install source has been stored yet.
        if(TextUtils.isEmpty(PrefsHelper.getInstallUtmSource(BradeTecApp.getAppContext()))) {
            fetchConfig();
        }
        // Without Play Services, location setup runs only when fine or coarse location is already
        // granted.
        if(checkPlayServices()){
            locationClient = LocationServices.getClient(this);
            requestLocation();
        } else{
            if ((ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) ||
                    (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
                checkLocationPermission();
            }
        }

        // ask for missing permissions at most once a day
        if((System.currentTimeMillis() - PrefsHelper.getPermissionCheckTimestamp(this)) > 86400000) {
            // The timestamp is stored before the check, so the one-day window restarts even when
            // nothing is missing.
            PrefsHelper.setPermissionCheckTimestamp(this, System.currentTimeMillis());
            // The permissions screen opens when any of these holds: neither fine nor coarse
            // location is granted, phone state is not granted, background location (API 29+) has
            // never been offered while foreground location is granted, or the privacy policy
            // dialog has not been shown.
            if(((ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED)) ||
                    (ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) ||
                    (
                        !PrefsHelper.getBgLocationDialogShown(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                        (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_BACKGROUND_LOCATION") != PackageManager.PERMISSION_GRANTED) &&
                        ((ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) ||
                        (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED))
                    )||
                    !PrefsHelper.getPrivacyPolicyDialogShown(this)) {
                Intent intent = new Intent(null, null, this, PermissionsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // The request code must match the one checked in onActivityResult.
                startActivityForResult(intent, 54274);
            }
        }
    }

    /**
     * Delivers progress values to the speed indicator. A weak reference keeps queued messages from
     * holding a destroyed activity. If the activity is gone, the message is dropped.
     */
    private static class ProgressHandler extends Handler {
        private WeakReference activity;

        public ProgressHandler(MainActivity activity) {
            this.activity = new WeakReference(activity);
        }

        public void setActivity(MainActivity activity) {
            // The old reference is dropped before the new activity is bound.
            this.activity.clear();
            this.activity = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity parent = (MainActivity)this.activity.get();
            if (parent != null) {
                Bundle bundle = msg.getData();

                    SpeedIndicator speedIndicator = (SpeedIndicator) parent.findViewById(R.id.speed_indicator);

                    // Only the "progress" key is read. A missing key yields -1, and negative
                    // values are skipped.
                    int servers = bundle.getInt("progress", -1);
                    if(servers >= 0) {
                        if (speedIndicator != null) speedIndicator.setProgress(servers);
                    }
            }
        }
    }

    /**
     * Reads utm_source from the install referrer and stores it, storing "-" when none can be
     * taken. The referrer is URL-decoded once, so the key can still appear encoded as
     * "utm_source%3D" (13 characters) or plain as "utm_source=" (11 characters). For example,
     * "utm_source%3Dabc" yields "abc". Only the first parameter containing utm_source is used. If
     * no parameter contains it, or if the details are null, nothing is stored.
     */
    public void readUtmSource() {
        try {
            ReferrerDetails details = adHelper.getReferrerDetails();
            if (details != null) {
                String referrer = details.getReferrer();
                if (!TextUtils.isEmpty(referrer)) {
                    String[] params = URLDecoder.decode(referrer, "UTF-8").split("&");
                    if (params.length > 0) {
                        for (String param : params) {
                            if (param.contains("utm_source")) {
                                if (param.contains("utm_source%3D")) {
                                    String source = StringUtil.cleanValue(param.substring(param.indexOf("utm_source%3D") + 13));
                                    PrefsHelper.setInstallUtmSource(BradeTecApp.getAppContext(), source);
                                    return;
                                }
                                if (param.contains("utm_source=")) {
                                    String source = StringUtil.cleanValue(param.substring(param.indexOf("utm_source=") + 11));
                                    PrefsHelper.setInstallUtmSource(BradeTecApp.getAppContext(), source);
                                    return;
                                }
                                PrefsHelper.setInstallUtmSource(BradeTecApp.getAppContext(), "-");
                                return;
                            }
                        }
                        return;
                    }
                    PrefsHelper.setInstallUtmSource(BradeTecApp.getAppContext(), "-");
                } else {
                    PrefsHelper.setInstallUtmSource(BradeTecApp.getAppContext(), "-");
                }
            }
        } catch (RemoteException | UnsupportedEncodingException e) {
            // the referrer is unavailable; the source stays unset
        }
    }

    /**
     * Applies the same 30-second guard against a running scheduled test as the start button.
     */
    public void restartTest() {
        if (!isAnyDialogShowing()) {
            if ((System.currentTimeMillis() / 1000) - PrefsHelper.getTestSchedulerLastRun(this) > 30) {
                postHeaderText("headerConnectionTxt", "main");
                animationTask = new ConnectionStatusTimer(500, 500, this);
                Button restartButton = (Button) findViewById(R.id.restartButton);
                if (restartButton != null) {
                    restartButton.setEnabled(false);
                }
                startSpeedTest();
            } else {
                showCustomToast(getResources().getString(R.string.scheduledTestInProgressTxt));
            }
        }
    }

    /**
     * Each post method wraps a single key-value pair in a Bundle for one handler, and that handler
     * acts according to the key. Because the handlers are created in onCreate on the main thread,
     * the views are updated there even when the call comes from another thread.
     */
    public void postHeaderText(String textType, String text){
        Message m = headerHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putString(textType, text);
        m.setData(b);
        headerHandler.sendMessage(m);
    }

    public void postText(String textType, String text){
        Message m = errorHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putString(textType, text);
        m.setData(b);

        errorHandler.sendMessage(m);
    }

    public void postIntProgress(String transferType, int speed){
        Message m = progressHandler.obtainMessage();
        Bundle b = new Bundle();

        // Progress is capped at 100, so 130 is sent as 100. Negative values pass through unchanged
        // and are then ignored by the handler.
        b.putInt(transferType, ( (speed > 100) ? 100 : speed));
        m.setData(b);
        progressHandler.sendMessage(m);
    }

    public void postDoubleValue(String textType, double speed){
        Message m = stopHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putDouble(textType, speed);
        m.setData(b);
        stopHandler.sendMessage(m);
    }

    public void postInfoText(String textType, String text){
        Message m = infoHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putString(textType, text);
        m.setData(b);
        infoHandler.sendMessage(m);
    }

    public void shareResult() {
        Bundle shareBundle = new Bundle();
        shareBundle.putString("item_name", "a_share");
        analytics.logEvent("share", shareBundle);

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        String fp = "https://www.results-site.example/result/mobile/"+resultHash;
        String stp;
        // The partner link is shared when a network type is set. Otherwise the link is built from
        // the result hash.
        if(!TextUtils.isEmpty(networkType)){
            stp = "http://www.partner-results.example/wynik/" + networkType;
        } else{
            stp = fp;
        }

        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.mojeWynikiTxt));
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                getResources().getString(R.string.share_score_txt) + " " +
                stp
        );
        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.wybierzAkcjePublikacjiTxt)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 54274: returning from PermissionsActivity
        if(requestCode == 54274){
            requestLocation();
        }
    }

    @Override
    protected void onDestroy() {
        progressHandler.removeCallbacks(null);
        stopHandler.removeCallbacks(null);
        errorHandler.removeCallbacks(null);
        infoHandler.removeCallbacks(null);
        if (resourceHolder != null) {
            resourceHolder.release();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // back goes to the home screen instead of closing the activity
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // The static timers keep running across instances, so they are cancelled here. Dialogs are
        // dismissed and cleared so that none remains attached to a paused window.
        activityVisible = false;
        if (pingTask != null) {
            pingTask.timer.cancel();
        }
        if (downloadTask != null) {
            downloadTask.timer.cancel();
        }
        if (animationTask != null) {
            animationTask.timer.cancel();
        }
        if (debugHandler != null) {
            debugHandler.timer.cancel();
            debugHandler.stop();
        }
        if (dialogDisconnect != null && dialogDisconnect.isShowing()) {
            dialogDisconnect.dismiss();
        }
        dialogDisconnect = null;
        if (dialogServerError != null && dialogServerError.isShowing()) {
            dialogServerError.dismiss();
        }
        dialogServerError = null;
        if (dialogPermission != null && dialogPermission.isShowing()) {
            dialogPermission.dismiss();
        }
        dialogPermission = null;
        super.onPause();
    }

    private static DialogHandler headerHandler;
    private static ProgressHandler progressHandler;
    private static SpeedGraphHandler stopHandler;
    private static TextUpdateHandler errorHandler;
    private static VisibilityHandler infoHandler;
    private static SampleTimer pingTask;
    private static AutoTestTimer downloadTask;
    private static ConnectionStatusTimer animationTask;
    private static GraphTimer debugHandler;
    /**
     * Shared by every instance. Cleared in onPause.
     */
    private static boolean activityVisible;
    private static int initialProgress;
    private static int displayIndex;

    Dialog dialogDisconnect;
    Dialog dialogServerError;
    Dialog dialogPermission;

    private MeasurementResult config = new MeasurementResult();
    // 181 lies outside the valid range, so no position is known yet
    double longitude = 181.0D;
    private long uploadBytes;

    private int loadStep = 0;
    private int downloadKbps;
    private int uploadKbps;
    private int maxConnections;
    /**
     * Sent along with a rating. -1 and the empty string mean that no status or error has been
     * recorded.
     */
    private int lastStatus = -1;
    private String lastError = "";

    private int errorCount;
    private long downloadBytes;
    private String networkType;
    private String resultHash;

    private String deviceId;
    private int fireMode;
    private int fireLastState;
    private int maxServers;
    private String fireTextColor;
    private String accentColor;
    private String barColor;
    private String buttonColor;
    private String fireAppPackage;
    private int fireClickMode;
    private String referrerSource;
    private int fireFailVariant;
    private String defaultFireMsg;

    private boolean fastMode;
}
