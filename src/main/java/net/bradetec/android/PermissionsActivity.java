/*
 * Walks the user through a fixed sequence of screens inside one layout: foreground location and
 * phone-state requests, then a one-time background-location screen, then a privacy screen, after
 * which the activity finishes. Three content panels share the window, and each step makes one of
 * them visible and switches the header text to match. Each runtime request carries its own request
 * code (1 location, 2 phone state, 3 background location, 4 notifications), and
 * onRequestPermissionsResult picks the next request or screen from that code and the live grant
 * state. A second mode, chosen by an intent extra, asks only for notifications and hands a result
 * code back to the caller. Each step is reported as an analytics item-view event.
 */
package net.bradetec.android;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Progress across launches is kept in PrefsHelper flags such as the background-location and
 * privacy screens having been shown. The instance itself keeps only the analytics handle, a denial
 * counter and the hints dialog.
 */
public class PermissionsActivity extends Activity {

    /**
     * Assigned in onCreate after all view setup; until then logEvent quietly drops events instead
     * of failing.
     */
    private FirebaseAnalytics analytics;
    /**
     * Counts answers where a permission stayed ungranted and the system offered no rationale,
     * which the code treats as a permanent denial. It is reset in each onCreate and read only by
     * reportPermissionStateAndOpenSettings, so only denials from the current instance matter.
     */
    private int deniedPermissionCount;

    /**
     * Package-visible so the anonymous click listener in showLocationHintsDialog can dismiss it;
     * onPause dismisses it and sets it back to null.
     */
    Dialog permissionDialog;

    /**
     * Sends the background location request under code 3. Both branches send the identical request
     * and differ only in the logged event name, so the rationale check feeds analytics alone. When
     * the permission is already granted no request is made, and no code-3 callback arrives from
     * this call.
     */
    private void requestBackgroundLocationPermission(){
        logEvent("a_ask_for_background_location_permission");
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Ask for this permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                // It is still denied (request rationale)
                logEvent("a_permission_background_location_r");

                // request permission again
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                        3);
            } else {
                // first request (or permanently denied)
                logEvent("a_permission_background_location");

                // request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                        3);
            }
        }
    }

    private void requestPostNotificationsPermission(){
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU). On older
        // versions, or when it is already granted, nothing is requested and the code-4 branch of
        // onRequestPermissionsResult does not run from this call.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            logEvent("a_ask_for_post_notifications_permission");
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Ask for this permission
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.POST_NOTIFICATIONS)) {

                    // It is still denied (request rationale)
                    logEvent("a_permission_post_notifications_r");

                    // request permission again
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            4);
                } else {
                    logEvent("a_permission_post_notifications");

                    // request permission
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            4);
                }
            }

        }
    }

    /**
     * Asks for at most one group per call. If either fine or coarse location is missing, both are
     * requested together under code 1. Only when both are granted does it move on to phone state
     * under code 2. After a code-1 answer, the follow-up phone request comes from
     * onRequestPermissionsResult, not from here. With everything granted the call only logs.
     */
    private void requestForegroundPermissions() {
        logEvent("a_ask_for_permissions");
        // One missing location permission is enough to ask again, so a user who granted only
        // approximate location is asked for both.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Ask for this permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
            || ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {

                // It is still denied (request rationale)
                logEvent("a_permission_location_r");

                // request permission again
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        1);
            } else {
                logEvent("a_permission_location");

                // request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        1);
            }
        } else {
            // Reached only when both location permissions are already granted, for example when
            // the activity is reopened after an earlier location grant.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // Ask for this permission
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_PHONE_STATE)) {

                    // It is still denied (request rationale)
                    logEvent("a_permission_phone_r");

                    // request permission again
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_PHONE_STATE},
                            2);
                } else {
                    logEvent("a_permission_phone");

                    // request permission
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_PHONE_STATE},
                            2);
                }
            }
        }

    }

    /**
     * Each step goes out as a VIEW_ITEM event with the step name in ITEM_NAME, so the name string
     * is the only thing that tells steps apart in analytics.
     */
    private void logEvent(String eventName){
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, eventName);
        if(analytics != null){
            analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
        }
    }

    /**
     * Builds and shows the dialog that points the user at the background location option. It is
     * called only from the background-screen accept button, and only on Android 11 (R) and later.
     * Each call creates a new Dialog and overwrites permissionDialog.
     */
    private void showLocationHintsDialog(){

        // The dialog theme can only be given at construction, so the dark-mode choice has to be
        // made before the Dialog exists.
        if (PrefsHelper.getDarkMode(this)) {
            permissionDialog = new Dialog(this, R.style.Theme_Dialog_Translucent_ThemeDark);
        } else {
            permissionDialog = new Dialog(this, R.style.Theme_Dialog_Translucent);
        }
        // requestWindowFeature must run before setContentView, otherwise the framework throws.
        permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        permissionDialog.setContentView(R.layout.location_hints_dialog);

        // Back closes the dialog without sending the background request, leaving the background
        // screen in place.
        permissionDialog.setCancelable(true);

        Button acceptBtn = (Button) permissionDialog.findViewById(R.id.location_hints_accept_btn);

        TextView txt1 = (TextView) permissionDialog.findViewById(R.id.location_hints_radio_txt1);
        TextView txt2 = (TextView) permissionDialog.findViewById(R.id.location_hints_radio_txt2);
        TextView txt3 = (TextView) permissionDialog.findViewById(R.id.location_hints_radio_txt3);
        TextView txt4 = (TextView) permissionDialog.findViewById(R.id.location_hints_radio_txt4);

        ImageView img1 = (ImageView) permissionDialog.findViewById(R.id.location_hints_radio_img1);
        ImageView img2 = (ImageView) permissionDialog.findViewById(R.id.location_hints_check_img);

        // From Android 11 the package manager supplies the system's localized label for the
        // settings option that grants background location. The first line therefore shows that
        // exact wording, colored green.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            txt1.setText(getApplication().getPackageManager().getBackgroundPermissionOptionLabel());
            txt1.setTextColor(Color.parseColor("#56913C"));
        }

        // The other three options get tighter letter spacing and a grey color, so the first option
        // is the only one shown in color.
        txt2.setLetterSpacing(-0.2f);
        txt3.setLetterSpacing(-0.2f);
        txt4.setLetterSpacing(-0.2f);

        txt2.setTextColor(Color.parseColor("#C8C8C8"));
        txt3.setTextColor(Color.parseColor("#C8C8C8"));
        txt4.setTextColor(Color.parseColor("#C8C8C8"));

        // Below Android 12 (S) the check section is hidden entirely; from S on, its text is
        // colored green like the first option.
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
            ((LinearLayout) permissionDialog.findViewById(R.id.location_hints_check_layout)).setVisibility(View.GONE);
        } else {
            ((TextView) permissionDialog.findViewById(R.id.location_hints_check_txt)).setTextColor(Color.parseColor("#56913C"));
        }

        // Accept sends the code-3 request and closes the dialog; the answer is handled in
        // onRequestPermissionsResult.
        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestBackgroundLocationPermission();
                permissionDialog.dismiss();
            }
        });

        // Showing a dialog on a finishing activity's window can throw, so the dialog is neither
        // shown nor given its animation listeners in that case.
        if(!isFinishing()) {
            // Both images are cast to AnimationDrawable. Each animation starts when its view is
            // attached to the dialog window and stops on detach, so it runs only while the dialog
            // is on screen.
            img1.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    ((AnimationDrawable) ((ImageView) v).getDrawable()).start();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    ((AnimationDrawable) ((ImageView) v).getDrawable()).stop();
                }
            });

            // Same start and stop pairing for the check image as for the first image.
            img2.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    ((AnimationDrawable) ((ImageView) v).getDrawable()).start();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    ((AnimationDrawable) ((ImageView) v).getDrawable()).stop();
                }
            });

            permissionDialog.show();
        }
    }

    /**
     * Logs the current grant state of each permission. Then, if this instance counted a denial
     * without rationale, it either opens the app's system settings page or only records that it
     * reached this point. Each flow path that ends through it calls finish right after.
     */
    private void reportPermissionStateAndOpenSettings(){
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            logEvent("a_permission_location_granted");
        } else {
            logEvent("a_permission_location_denied");
        }

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            logEvent("a_permission_location_coarse_granted");
        } else {
            logEvent("a_permission_location_coarse_denied");
        }

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
            logEvent("a_permission_phone_granted");
        } else {
            logEvent("a_permission_phone_denied");
        }

        // Background location is logged as granted only when the background screen flag is unset,
        // the device runs Android 10 or later, and the permission is granted; any other
        // combination is logged as denied.
        if(PrefsHelper.getBgLocationDialogShown(this) || android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED){
            logEvent("a_permission_background_location_denied");
        } else {
            logEvent("a_permission_background_location_granted");
        }
        // The AppSettingsShown flag acts as a two-stage switch. The first finished run with a
        // counted denial only sets the flag. Later runs with a counted denial open settings.
        // Nothing in this activity clears the flag.
        if(deniedPermissionCount > 0){
            // at least one permission was permanently denied: the first time only remember it,
            // afterwards open app settings
            if(PrefsHelper.getAppSettingsShown(this)) {
                // open app settings
                logEvent("a_permissions__open_settings");

                // Any exception from building or starting the settings intent is swallowed, so the
                // caller's finish still runs.
                try {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // A package URI is what the application-details settings action uses to choose
                    // which app's page to show.
                    Uri uri = Uri.fromParts("package", this.getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                } catch (Exception e) {
                    // Do nothing
                }

            } else {
                PrefsHelper.setAppSettingsShown(this, true);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump before the activity uses it, so inflation through
        // this activity passes through ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Back sends the whole task to the background instead of finishing, so the flow cannot be left
     * with the back key and resumes where it was.
     */
    @Override
    public void onBackPressed() {
        // do not leave on back pressed
        moveTaskToBack(true);
    }

    /**
     * Sets the theme and layout, sizes views from the screen dimensions, wires the buttons, and
     * then picks the first screen. The analytics handle is created only after setup, so the first
     * event is the screen-view event.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The theme is applied before setContentView so the inflated views pick it up. Dark mode
        // wins; otherwise the alternative theme is used until the
        // AlternativeInterfaceColorsUpdated flag is set; otherwise the default theme.
        if (PrefsHelper.getDarkMode(getApplicationContext())) {
            setTheme(R.style.BradeTecThemeDark);
        } else if (!PrefsHelper.getAlternativeInterfaceColorsUpdated(getApplicationContext())) {
            setTheme(R.style.BradeTecThemeAlternative);
        } else {
            setTheme(R.style.BradeTecTheme);
        }

        setContentView(R.layout.activity_permissions);

        boolean onlyNotificationsPermission = false;
        Bundle bundleIntent = this.getIntent().getExtras();
        // A caller requests notifications-only mode by putting the int extra
        // only_notifications_permission set to 1. A missing bundle or any other value, including
        // the default 0 for a missing key, gives the full flow.
        if(bundleIntent != null && bundleIntent.getInt("only_notifications_permission", 0) == 1){
            onlyNotificationsPermission = true;
        }

        View mainLayout = findViewById(R.id.permissions_main_layout);
        // The background color is set in code so the main layout matches the dark-mode choice,
        // whatever the layout file declares.
        if(mainLayout != null) {
            if (PrefsHelper.getDarkMode(getApplicationContext())) {
                mainLayout.setBackgroundColor(Color.parseColor("#242424"));
            } else {
                mainLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
        }

        TextView questionTxt = findViewById(R.id.permissions_data_question_txt);

        LinearLayout questionIconsLayout = findViewById(R.id.permissions_data_question_icons_layout);

        RelativeLayout headerLayout = findViewById(R.id.permissions_header_layout);
        Button acceptBtn = findViewById(R.id.permissions_accept_btn);
        ImageView img1 = findViewById(R.id.permissions_data_location_icon);
        ImageView img2 = findViewById(R.id.permissions_data_phone_icon);
        ImageView mapsImg1 = findViewById(R.id.permissions_maps_icon);
        ImageView mapsImg2 = findViewById(R.id.permissions_maps_icon2);
        Button mapsAcceptBtn = findViewById(R.id.permissions_maps_accept_btn);
        Button mapsDenyBtn = findViewById(R.id.permissions_maps_deny_btn);
        Button privacyAcceptBtn = findViewById(R.id.permissions_privacy_accept_btn);

        RelativeLayout content = findViewById(R.id.permissions_content);
        RelativeLayout mapsContent = findViewById(R.id.permissions_maps_content);
        RelativeLayout privacyContent = findViewById(R.id.permissions_privacy_content);
        TextView headerTxt = findViewById(R.id.header_txt);

        TextView dataHintTxt = findViewById(R.id.permissions_data_location_txt);
        TextView dataPhoneHintTxt = findViewById(R.id.permissions_data_phone_txt);

        TextView mapsDataHintTxt = findViewById(R.id.permissions_maps_data_txt);
        TextView mapsDataHintTxt2 = findViewById(R.id.permissions_maps_data_txt2);
        TextView mapsDataHintTxt3 = findViewById(R.id.permissions_maps_data_txt3);

        // The new params are copied from the existing ones as RelativeLayout params, which assumes
        // the parent is a RelativeLayout. The icon row gets half the screen width plus 10 dp, and
        // vertical margins of one twentieth of the width. For a width of 1080 that is 540 plus 10
        // dp, with 54 above and below.
        RelativeLayout.LayoutParams questionIconsLayoutParams = new RelativeLayout.LayoutParams(questionIconsLayout.getLayoutParams());

        questionIconsLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        questionIconsLayoutParams.width = (Main.getScreenWidth(this) / 2) + BradeTecApp.dpToPx(10);
        questionIconsLayoutParams.setMargins(0, Main.getScreenWidth(this) / 20, 0, Main.getScreenWidth(this) / 20);
        questionIconsLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        questionIconsLayoutParams.addRule(RelativeLayout.BELOW, R.id.permissions_data_question_txt);
        questionIconsLayout.setLayoutParams(questionIconsLayoutParams);

        ImageView fineLocationImgIcon = findViewById(R.id.permissions_data_question_icons_fine_img);
        ImageView coarseLocationImgIcon = findViewById(R.id.permissions_data_question_icons_coarse_img);

        TextView fineLocationTxtIcon = findViewById(R.id.permissions_data_question_icons_fine_txt);
        TextView coarseLocationTxtIcon = findViewById(R.id.permissions_data_question_icons_coarse_txt);

        RelativeLayout.LayoutParams fineLocationImgIconParams = new RelativeLayout.LayoutParams(fineLocationImgIcon.getLayoutParams());
        // Each location icon is a square a quarter of the screen width, for example 270 by 270 for
        // a width of 1080.
        fineLocationImgIconParams.height = Main.getScreenWidth(this) / 4;
        fineLocationImgIconParams.width = Main.getScreenWidth(this) / 4;
        fineLocationImgIconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        fineLocationImgIcon.setLayoutParams(fineLocationImgIconParams);

        RelativeLayout.LayoutParams coarseLocationImgIconParams = new RelativeLayout.LayoutParams(coarseLocationImgIcon.getLayoutParams());
        coarseLocationImgIconParams.height = Main.getScreenWidth(this) / 4;
        coarseLocationImgIconParams.width = Main.getScreenWidth(this) / 4;
        coarseLocationImgIconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        coarseLocationImgIcon.setLayoutParams(coarseLocationImgIconParams);

        // From Android 12 (S) the system lets users grant precise or approximate location. So the
        // two-icon row replaces the single location icon, the hint text gets the fine-location
        // sentence in front, and the text is anchored below the icon row. Earlier versions keep
        // the single icon and anchor the text below it.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            questionIconsLayout.setVisibility(View.VISIBLE);
            img1.setVisibility(View.GONE);
            dataHintTxt.setText(getResources().getString(R.string.permissions_fine_location_txt) + " " + getResources().getString(R.string.permissions_location_txt));

            // Both branches use wrap-content size, 50 dp side margins and horizontal centering;
            // only the view that the text sits below differs.
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(dataHintTxt.getLayoutParams());
            p.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            p.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            p.setMargins(BradeTecApp.dpToPx(50), 0, BradeTecApp.dpToPx(50), 0);
            p.addRule(RelativeLayout.CENTER_HORIZONTAL);
            p.addRule(RelativeLayout.BELOW, R.id.permissions_data_question_icons_layout);
            dataHintTxt.setLayoutParams(p);
        } else {
            questionIconsLayout.setVisibility(View.GONE);
            img1.setVisibility(View.VISIBLE);
            dataHintTxt.setText(getResources().getString(R.string.permissions_location_txt));

            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(dataHintTxt.getLayoutParams());
            p.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            p.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            p.setMargins(BradeTecApp.dpToPx(50), 0, BradeTecApp.dpToPx(50), 0);
            p.addRule(RelativeLayout.CENTER_HORIZONTAL);
            p.addRule(RelativeLayout.BELOW, R.id.permissions_data_location_icon);
            dataHintTxt.setLayoutParams(p);
        }

        // The link color here follows getUseDarkTheme, which is a separate preference from the
        // getDarkMode used for themes and backgrounds.
        TextView txt5 = findViewById(R.id.permissions_privacy_data_txt);
        if(txt5 != null) {
            if (PrefsHelper.getUseDarkTheme(this)) {
                txt5.setLinkTextColor(Color.parseColor("#FF6600"));
            } else {
                txt5.setLinkTextColor(Color.parseColor("#06518A"));
            }

            // The four privacy paragraphs are joined with blank lines as HTML and rendered by
            // Html.fromHtml. LinkMovementMethod then makes any links in them tappable.
            txt5.setText(Html.fromHtml(getResources().getString(R.string.privacy_dialog_txt1) + "<br><br>" +
                    getResources().getString(R.string.privacy_dialog_txt2) + "<br><br>" +
                    getResources().getString(R.string.privacy_dialog_txt3) + "<br><br>" +
                    getResources().getString(R.string.privacy_dialog_txt4)));
            txt5.setMovementMethod(LinkMovementMethod.getInstance());
        }

        if(mapsDataHintTxt3 != null){
            if (PrefsHelper.getUseDarkTheme(this)) {
                mapsDataHintTxt3.setLinkTextColor(Color.parseColor("#FF6600"));
            } else {
                mapsDataHintTxt3.setLinkTextColor(Color.parseColor("#06518A"));
            }

            // Same treatment as the privacy text: the background-screen note and the last privacy
            // paragraph are joined as HTML with clickable links.
            mapsDataHintTxt3.setText(Html.fromHtml(
                    getResources().getString(R.string.permissions_maps_description_txt3) + "<br><br>" +
                            getResources().getString(R.string.privacy_dialog_txt4)));
            mapsDataHintTxt3.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // The single location icon is a square one tenth of the screen width, with a top margin of
        // one fifteenth and other margins of one twentieth. For a width of 1080 that is 108
        // square, 72 on top and 54 elsewhere.
        if(img1 != null) {
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(img1.getLayoutParams());
            p.height = Main.getScreenWidth(this) / 10;
            p.width = Main.getScreenWidth(this) / 10;
            p.setMargins(Main.getScreenWidth(this) / 20, Main.getScreenWidth(this) / 15, Main.getScreenWidth(this) / 20, Main.getScreenWidth(this) / 20);
            p.addRule(RelativeLayout.CENTER_HORIZONTAL);
            p.addRule(RelativeLayout.BELOW, R.id.permissions_data_question_txt);
            img1.setLayoutParams(p);
        }

        // The phone icon has the same size with one-twentieth margins all round. It sits below the
        // location hint text, so it follows whichever anchor that text got for the Android
        // version.
        if(img2 != null) {
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(img2.getLayoutParams());
            p.height = Main.getScreenWidth(this) / 10;
            p.width = Main.getScreenWidth(this) / 10;
            p.setMargins(Main.getScreenWidth(this) / 20, Main.getScreenWidth(this) / 20, Main.getScreenWidth(this) / 20, Main.getScreenWidth(this) / 20);
            p.addRule(RelativeLayout.CENTER_HORIZONTAL);
            p.addRule(RelativeLayout.BELOW, R.id.permissions_data_location_txt);
            img2.setLayoutParams(p);
        }

        if(headerLayout != null) {
            // set proper header height
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(headerLayout.getLayoutParams());
            // The header is 10 percent of the screen height, for example 240 for a height of 2400.
            // Multiplying first matters because 10 / 100 alone would be 0 in integer arithmetic.
            int headerH = Main.getScreenHeight(this) * 10 / 100;
            p.height = headerH;
            p.width = LinearLayout.LayoutParams.MATCH_PARENT;
            headerLayout.setLayoutParams(p);

            if (PrefsHelper.getDarkMode(getApplicationContext())) {
                headerLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.header_bg_dark_mode));
            } else {
                headerLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.header_bg));
            }
        }

        if(acceptBtn != null){
            // The light button background is applied only when getUseDarkTheme is false; otherwise
            // the layout's own background stays.
            if(!PrefsHelper.getUseDarkTheme(this)) {
                acceptBtn.setBackground(getResources().getDrawable(R.drawable.button_dialog_light));
            }

            acceptBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Starts the foreground chain: location under code 1, then phone state under
                    // code 2, each answer handled in onRequestPermissionsResult.
                    requestForegroundPermissions();
                }
            });

        }

        if(mapsAcceptBtn != null){
            if(!PrefsHelper.getUseDarkTheme(this)) {
                mapsAcceptBtn.setBackground(getResources().getDrawable(R.drawable.button_dialog_light));
            }

            mapsAcceptBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // On Android 11 and later the hints dialog is shown first and its own button
                    // sends the request; on earlier versions the code-3 request goes out directly.
                    if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                        showLocationHintsDialog();
                    } else {
                        requestBackgroundLocationPermission();
                    }
                }
            });
        }

        if(mapsDenyBtn != null){
            if(!PrefsHelper.getUseDarkTheme(this)) {
                mapsDenyBtn.setBackground(getResources().getDrawable(R.drawable.button_dialog_transparent_light));
            }

            if(PrefsHelper.getDarkMode(this)){
                mapsDenyBtn.setTextColor(Color.parseColor("#FFFFFF"));
            }

            // Declining background location turns off background monitoring both in preferences
            // and in the static Main field, so running code sees it without rereading preferences.
            // The next step is then the same as after a code-3 answer: the privacy panel if it was
            // not yet accepted, otherwise report and finish.
            mapsDenyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // background location declined: turn off background monitoring
                    logEvent("a_background_location_permission_deny");
                    PrefsHelper.setBackgroundMonitoringNew(PermissionsActivity.this, false);
                    Main.backgroundMonitoring = false;

                    if(!PrefsHelper.getPrivacyPolicyDialogShown(PermissionsActivity.this)) {
                        RelativeLayout c = findViewById(R.id.permissions_content);
                        RelativeLayout mc = findViewById(R.id.permissions_maps_content);
                        RelativeLayout pc = findViewById(R.id.permissions_privacy_content);
                        TextView header = findViewById(R.id.header_txt);

                        if (c != null && mc != null && header != null) {
                            c.setVisibility(View.GONE);
                            mc.setVisibility(View.GONE);
                            // The privacy panel replaces both permission panels, and the header
                            // switches to the privacy title.
                            pc.setVisibility(View.VISIBLE);

                            header.setText(getResources().getString(R.string.privacy_dialog_title_txt));

                            logEvent("a_privacy_policy");
                        }
                    } else {
                        // report permissions request done
                        logEvent("a_permission_finished");

                        // Logs the final grant states and may open app settings before the
                        // activity closes.
                        reportPermissionStateAndOpenSettings();

                        finish();
                    }

                }
            });
        }

        if(privacyAcceptBtn != null){
            if(!PrefsHelper.getUseDarkTheme(this)) {
                privacyAcceptBtn.setBackground(getResources().getDrawable(R.drawable.button_dialog_light));
            }

            privacyAcceptBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Accepting the privacy text sets its flag and finishes directly. This path
                    // does not call reportPermissionStateAndOpenSettings, so its settings redirect
                    // applies only to runs that end after privacy was already accepted.
                    PrefsHelper.setPrivacyPolicyDialogShown(PermissionsActivity.this, true);

                    logEvent("a_privacy_policy_ok");

                    finish();
                }
            });
        }

        if(mapsImg1 != null){
            // size the image relative to the screen width
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(mapsImg1.getLayoutParams());
            // The background-screen illustration is 80 percent of the screen width wide and 30
            // percent of it tall. For a width of 1080 that is 864 by 324, with side margins of 54
            // and vertical margins of 30, since 1080 / 35 truncates to 30.
            p.height = Main.getScreenWidth(this) * 30 / 100;
            p.width = Main.getScreenWidth(this) * 80 / 100;
            p.setMargins(Main.getScreenWidth(this) / 20, Main.getScreenWidth(this) / 35, Main.getScreenWidth(this) / 20, Main.getScreenWidth(this) / 35);
            p.addRule(RelativeLayout.CENTER_HORIZONTAL);
            p.addRule(RelativeLayout.BELOW, R.id.permissions_maps_data_txt);
            mapsImg1.setLayoutParams(p);
        }

        if(mapsImg2 != null) {
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(mapsImg2.getLayoutParams());
            // The second background-screen icon matches the phone icon: a one-tenth-width square
            // with one-twentieth margins, placed below the second background-screen text.
            p.height = Main.getScreenWidth(this) / 10;
            p.width = Main.getScreenWidth(this) / 10;
            p.setMargins(Main.getScreenWidth(this) / 20, Main.getScreenWidth(this) / 20, Main.getScreenWidth(this) / 20, Main.getScreenWidth(this) / 20);
            p.addRule(RelativeLayout.CENTER_HORIZONTAL);
            p.addRule(RelativeLayout.BELOW, R.id.permissions_maps_data_txt2);
            mapsImg2.setLayoutParams(p);
        }

        // Adjust font sizes to screens of small height
        if(Main.getScreenHeight(this) < 1000){
            // Reached when getScreenHeight returns under 1000, which gets the smallest sizes: 13
            // dp for the privacy text and 11 dp elsewhere. The first group is resized only if the
            // privacy text and both hint texts exist; the background-screen group only if all
            // three of its texts exist.
            if(txt5 != null && dataHintTxt != null && dataPhoneHintTxt != null) {
                txt5.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                dataHintTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                dataPhoneHintTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                questionTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                fineLocationTxtIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                coarseLocationTxtIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            }

            if(mapsDataHintTxt != null && mapsDataHintTxt2 != null && mapsDataHintTxt3 != null) {
                mapsDataHintTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                mapsDataHintTxt2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                mapsDataHintTxt3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            }

        } else if(Main.getScreenHeight(this) < 1900){
            // Heights from 1000 to 1899 get one step larger: 14 dp for privacy and 12 dp
            // elsewhere. A height of 1600 lands here, while 1900 and above keep the layout's
            // sizes.
            if(txt5 != null && dataHintTxt != null && dataPhoneHintTxt != null) {
                txt5.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                dataHintTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                dataPhoneHintTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                questionTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                fineLocationTxtIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                coarseLocationTxtIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            }

            if(mapsDataHintTxt != null && mapsDataHintTxt2 != null && mapsDataHintTxt3 != null) {
                mapsDataHintTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                mapsDataHintTxt2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                mapsDataHintTxt3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            }
        }

        // The counter is reset for each new instance, so a denial counted before the activity was
        // recreated does not trigger the settings redirect.
        deniedPermissionCount = 0;
        analytics = FirebaseAnalytics.getInstance(this);

        if(onlyNotificationsPermission){
            // A separate view event for notifications-only mode keeps the two entry paths apart in
            // analytics.
            logEvent("i_permissions_view_notifications");
        } else {
            logEvent("i_permissions_view");
        }

        // Chooses the first screen in priority order: notifications-only mode, then the foreground
        // panel, then the background panel (shown once), then the privacy panel. If none applies,
        // no panel visibility is changed here.
        if(onlyNotificationsPermission) {
            if (content != null && mapsContent != null && privacyContent != null && headerTxt != null) {
                content.setVisibility(View.GONE);
                mapsContent.setVisibility(View.GONE);
                privacyContent.setVisibility(View.GONE);
                headerTxt.setText(getResources().getString(R.string.permissions_txt));
            }

            // All three panels are hidden and the request is sent at once; the code-4 answer sets
            // the result and finishes.
            requestPostNotificationsPermission();
        } else if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)) {

            // Because && binds tighter than ||, this panel shows when both location permissions
            // are missing or when phone state is missing. Having only one of fine or coarse
            // granted counts as location granted here.
            if(content != null && mapsContent != null && privacyContent != null && headerTxt != null) {
                content.setVisibility(View.VISIBLE);
                mapsContent.setVisibility(View.GONE);
                privacyContent.setVisibility(View.GONE);
                headerTxt.setText(getResources().getString(R.string.permissions_txt));
            }
        } else if(!PrefsHelper.getBgLocationDialogShown(this) && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                  && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
                  && ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                  || (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))) {

            // Reached on Android 10 (Q) or later when background location is not granted, some
            // foreground location is, and this screen was never shown. The flag is set as the
            // panel appears, so later launches skip it even if the user never answers.
            if(content != null && mapsContent != null && privacyContent != null && headerTxt != null) {
                content.setVisibility(View.GONE);
                mapsContent.setVisibility(View.VISIBLE);
                privacyContent.setVisibility(View.GONE);

                headerTxt.setText(getResources().getString(R.string.permissions_maps_txt));

                PrefsHelper.setBgLocationDialogShown(this, true);
            }
        } else if(!PrefsHelper.getPrivacyPolicyDialogShown(this)) {
            // Reached when every earlier screen is done or not applicable; the privacy panel stays
            // until its accept button sets the flag.
            if (content != null && mapsContent != null && privacyContent != null && headerTxt != null) {
                content.setVisibility(View.GONE);
                mapsContent.setVisibility(View.GONE);
                privacyContent.setVisibility(View.VISIBLE);
                headerTxt.setText(getResources().getString(R.string.privacy_dialog_title_txt));

                logEvent("a_privacy_policy");
            }
        }

    }

    @Override
    protected void onPause(){
        // Dismissing here keeps the dialog's window from outliving the activity while it is not in
        // the foreground. Clearing the field means a later pause does not touch an old dialog.
        if(permissionDialog != null && permissionDialog.isShowing()){
            permissionDialog.dismiss();
        }
        permissionDialog = null;

        super.onPause();

        // Called after super.onPause so the transition that follows uses no animation.
        overridePendingTransition(0, 0);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // Each answer is routed by request code. The code reads the live grant state with
        // checkSelfPermission instead of reading grantResults, which it uses only to detect an
        // empty, cancelled answer for codes 1 to 3.
        switch (requestCode) {
            case 1: {
                // An empty answer for code 1 leaves the screen as it is, so the user can press
                // accept again.
                if (grantResults.length > 0) {
                    // A permanent denial is counted only when neither location permission is
                    // granted and the system offers a rationale for neither of them.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                        // permission was not granted
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.ACCESS_FINE_LOCATION)
                                && !ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            // permission was permanently denied
                            deniedPermissionCount++;
                        }
                    }

                    // The phone request is chained straight after the location answer, so the user
                    // sees both system prompts in one tap.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        // Ask for this permission
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.READ_PHONE_STATE)) {

                            // It is still denied (request rationale)
                            logEvent("a_permission_phone_r");

                            // request permission again
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.READ_PHONE_STATE},
                                    2);
                        } else {
                            logEvent("a_permission_phone");

                            // request permission
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.READ_PHONE_STATE},
                                    2);
                        }
                    } else {
                        // Same background-screen test as in onCreate; when it fails, the flow
                        // moves on to privacy or to the end.
                        if (!PrefsHelper.getBgLocationDialogShown(this) && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
                                && ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                                || (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))) {

                            RelativeLayout c = findViewById(R.id.permissions_content);
                            RelativeLayout mc = findViewById(R.id.permissions_maps_content);
                            RelativeLayout pc = findViewById(R.id.permissions_privacy_content);
                            TextView header = findViewById(R.id.header_txt);

                            if (c != null && mc != null && pc != null && header != null) {
                                c.setVisibility(View.GONE);
                                mc.setVisibility(View.VISIBLE);
                                pc.setVisibility(View.GONE);

                                header.setText(getResources().getString(R.string.permissions_maps_txt));

                                PrefsHelper.setBgLocationDialogShown(this, true);

                            }
                        } else {
                            if(!PrefsHelper.getPrivacyPolicyDialogShown(this)) {
                                RelativeLayout c = findViewById(R.id.permissions_content);
                                RelativeLayout mc = findViewById(R.id.permissions_maps_content);
                                RelativeLayout pc = findViewById(R.id.permissions_privacy_content);
                                TextView header = findViewById(R.id.header_txt);

                                if (c != null && mc != null && pc != null && header != null) {
                                    c.setVisibility(View.GONE);
                                    mc.setVisibility(View.GONE);
                                    pc.setVisibility(View.VISIBLE);

                                    header.setText(getResources().getString(R.string.privacy_dialog_title_txt));

                                    logEvent("a_privacy_policy");
                                }
                            } else {
                                // report permissions request done
                                logEvent("a_permission_finished");

                                reportPermissionStateAndOpenSettings();

                                finish();
                            }
                        }

                    }
                }
                break;
            }
            case 2: {
                // Denials are counted only for a non-empty answer, but the choice of next screen
                // below runs even when grantResults is empty.
                if (grantResults.length > 0) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
                        // permission was not granted
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.READ_PHONE_STATE)) {
                            // permission was permanently denied
                            deniedPermissionCount++;
                        }
                    }
                }

                // Same background-screen test as in onCreate. A device below Android 10, or one
                // without any foreground location, skips straight to privacy or the end.
                if (!PrefsHelper.getBgLocationDialogShown(this) && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        && ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                            || (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))) {

                    RelativeLayout c = findViewById(R.id.permissions_content);
                    RelativeLayout mc = findViewById(R.id.permissions_maps_content);
                    RelativeLayout pc = findViewById(R.id.permissions_privacy_content);
                    TextView header = findViewById(R.id.header_txt);

                    if(c != null && mc != null && pc != null && header != null) {
                        c.setVisibility(View.GONE);
                        mc.setVisibility(View.VISIBLE);
                        pc.setVisibility(View.GONE);

                        header.setText(getResources().getString(R.string.permissions_maps_txt));

                        PrefsHelper.setBgLocationDialogShown(this, true);

                    }
                } else {
                    if(!PrefsHelper.getPrivacyPolicyDialogShown(this)) {
                        RelativeLayout c = findViewById(R.id.permissions_content);
                        RelativeLayout mc = findViewById(R.id.permissions_maps_content);
                        RelativeLayout pc = findViewById(R.id.permissions_privacy_content);
                        TextView header = findViewById(R.id.header_txt);

                        if (c != null && mc != null && pc != null && header != null) {
                            c.setVisibility(View.GONE);
                            mc.setVisibility(View.GONE);
                            pc.setVisibility(View.VISIBLE);

                            header.setText(getResources().getString(R.string.privacy_dialog_title_txt));

                            logEvent("a_privacy_policy");
                        }
                    } else {
                        // report permissions request done
                        logEvent("a_permission_finished");

                        reportPermissionStateAndOpenSettings();

                        finish();
                    }
                }
                break;
            }
            case 3: {
                // Denials are counted only for a non-empty answer. After any code-3 answer, empty
                // or not, the flow goes to the privacy panel or ends.
                if (grantResults.length > 0) {
                    if (!PrefsHelper.getBgLocationDialogShown(this) && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

                        // permission was not granted
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                            // permission was permanently denied
                            deniedPermissionCount++;
                        }
                    }
                }

                // Background location is the last permission step, so only the privacy panel or
                // the final report remains.
                if(!PrefsHelper.getPrivacyPolicyDialogShown(this)) {
                    RelativeLayout c = findViewById(R.id.permissions_content);
                    RelativeLayout mc = findViewById(R.id.permissions_maps_content);
                    RelativeLayout pc = findViewById(R.id.permissions_privacy_content);
                    TextView header = findViewById(R.id.header_txt);

                    if (c != null && mc != null && pc != null && header != null) {
                        c.setVisibility(View.GONE);
                        mc.setVisibility(View.GONE);
                        pc.setVisibility(View.VISIBLE);

                        header.setText(getResources().getString(R.string.privacy_dialog_title_txt));

                        logEvent("a_privacy_policy");
                    }
                } else {
                    // report permissions request done
                    logEvent("a_permission_finished");

                    reportPermissionStateAndOpenSettings();

                    finish();
                }
                break;
            }

            // Code 4 comes only from notifications-only mode. It logs the outcome, then returns
            // result code 5123 with an empty Intent whether or not the permission was granted, and
            // finishes. A caller that started this activity for a result receives that code.
            case 4: {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                    logEvent("a_permission_post_notifications_granted");
                } else {
                    logEvent("a_permission_post_notifications_denied");
                }

                // notify parent activity the permission request is done (regardless if granted or denied)
                Intent data = new Intent();
                setResult(5123, data);
                finish();
            }
        }
    }

}
