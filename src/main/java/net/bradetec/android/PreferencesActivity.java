/*
 * Shows and saves the app's settings as a tab inside a parent activity of type Main. onCreate
 * picks a preference XML from the theme flags, finds each preference by key and attaches its click
 * handler, and then loadPreferenceValues copies stored values from the "myPrefs" file into the
 * widgets. onResume runs that load again and restyles the parent's tab bar and header. Every
 * change reported by the preference screen's shared preferences reaches onSharedPreferenceChanged,
 * which writes all widget values back through saveSettings and mirrors them into static Main
 * fields. When monitoring, crowd testing, dark mode or interface colours flip, it also reschedules
 * background jobs or restarts the process. The dialogs are built on demand, kept in fields, and
 * dismissed and cleared in onPause, while login runs on a background task that holds the activity
 * only weakly.
 */
package net.bradetec.android;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jakewharton.processphoenix.ProcessPhoenix;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements the change listener itself, so a single callback handles every preference key. The
 * listener is registered in onCreate and onResume and unregistered in onPause.
 */
public class PreferencesActivity extends PreferenceActivity implements
        OnSharedPreferenceChangeListener {

    /**
     * Opened in onCreate as the private "myPrefs" file. loadPreferenceValues, saveSettings and
     * onSharedPreferenceChanged all read it, so none of them may run before onCreate has assigned
     * it. Because it is static, every instance of this activity shares it.
     */
    private static SharedPreferences preferences;

    /**
     * Apart from this one, the preferences are looked up by key in onCreate. This one is looked up
     * again on every loadPreferenceValues call.
     */
    ListPreference testsServerPreference;
    ListPreference unitPreference;
    Preference loginPreference;
    Preference logsPreference;
    Preference privacyPolicyPreference;
    Preference managePurchasesPreference;
    Preference removeAdsPreference;
    PreferenceCategory mainCategory;

    CheckBoxPreference backgroundMonitoringPreference;
    CheckBoxPreference crowdTestingPreference;
    CheckBoxPreference reverseOrderPreference;
    CheckBoxPreference darkModePreference;
    CheckBoxPreference alternativeColorsPreference;

    /**
     * Each show method replaces its field with a fresh dialog. onPause dismisses any dialog that
     * is showing and sets every field back to null.
     */
    Dialog feedbackDialog;
    Dialog loginDialog;
    Dialog logoutDialog;
    Dialog noAdsDialog;
    Dialog serverDialog;

    /**
     * Assigned as the last step of onCreate. logEvent checks for null, so it drops any event sent
     * before that step.
     */
    private FirebaseAnalytics analytics;

    /**
     * Restarts the app through ProcessPhoenix on every API level. It passes the application
     * context, not this activity.
     */
    private static void restartApp() {
        ProcessPhoenix.triggerRebirth(BradeTecApp.getAppContext());
    }

    /**
     * Runs from both onCreate and onResume. Preferences it removes are never added back here, so a
     * removed entry stays hidden for the life of this instance.
     */
    private void loadPreferenceValues() {
        testsServerPreference = (ListPreference) findPreference("tests_server");

        // The click listener is attached only if Main.serverList exists at load time. Loading
        // repeats on every resume, so it can be attached later.
        if (testsServerPreference != null && Main.serverList != null) {
            testsServerPreference
                    .setOnPreferenceClickListener(new OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(
                                Preference preference) {
                            if (testsServerPreference.getKey().equals(
                                    "tests_server")) {
                                showServerDialog();
                            }
                            return false;
                        }
                    });
        }

        // If nothing is stored, the unit falls back to the list's second entry value, the one at
        // index 1.
        unitPreference.setValue(preferences.getString("unit", unitPreference.getEntryValues()[1].toString()));
        // "-1" is the autoselect server id that showServerDialog also uses.
        testsServerPreference.setValue(preferences.getString("tests_server", "-1"));
        backgroundMonitoringPreference.setChecked(preferences.getBoolean(
                "background_monitoring_new", true));
        crowdTestingPreference.setChecked(preferences.getBoolean("crowd_testing_new",
                true));
        reverseOrderPreference.setChecked(preferences.getBoolean("reverse_test_order", false));
        darkModePreference.setChecked(preferences.getBoolean("dark_mode", false));
        alternativeColorsPreference.setChecked(preferences.getBoolean("alternative_interface_colors_updated", false));

        // The remove-ads entry stays only when ads are on (show-ads flag equals 1), the
        // free-removal vote was never clicked and the counter is below 15. For example, a counter
        // of 14 keeps the entry and a counter of 15 removes it.
        if(PrefsHelper.getShowAds(this) != 1 || PrefsHelper.getVoteAndRemoveClicked(this) || PrefsHelper.getVipCounter(this) >= 15) {
            mainCategory.removePreference(removeAdsPreference);
        }

        // Alternative colours do not apply in dark mode, so that option is hidden there.
        if(PrefsHelper.getDarkMode(this)) {
            mainCategory.removePreference(alternativeColorsPreference);
        }

        // The login entry exists only when the language string resource equals "pl". In every
        // other language it is removed, and updateLoginTitle is never called.
        if(!getResources().getString(R.string.language).equals("pl")) {
            mainCategory.removePreference(loginPreference);
        } else {
            updateLoginTitle();
        }
    }

    /**
     * Looks up the ad view in the parent activity's layout, not in this activity's. It then hides
     * and disables that view on the UI thread, so the method can be called from any thread.
     */
    private void hideMainAd() {
        final AdView adView = (AdView) getParent().findViewById(R.id.main_ad);
        runOnUiThread(new Runnable() {
            public void run() {
                if(adView != null) {
                    adView.setEnabled(false);
                    adView.setVisibility(View.GONE);
                }
            }
        });
    }

    private void updateLoginTitle() {
        String loginPreferenceValue = PrefsHelper.getLoginPreference(this);
        if(!TextUtils.isEmpty(loginPreferenceValue)) {
            String[] loginDetails = loginPreferenceValue.split(";");
            String vipId = loginDetails.length > 0 ? loginDetails[0] : "";
            String vipEmail = loginDetails.length > 1 ? loginDetails[1] : "";
            if(!TextUtils.isEmpty(vipEmail)) {
                if(loginPreference != null) {
                    loginPreference.setTitle(getResources().getString(R.string.after_login_description_txt) + ": " + vipEmail);
                }
            }
        } else if(loginPreference != null) {
            loginPreference.setTitle(getResources().getString(R.string.login_txt));
        }
    }

    /**
     * Sends each event as a view-item event, with the given name as the item name.
     */
    private void logEvent(String event) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, event);
        if(analytics != null) {
            analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
        }
    }

    /**
     * Writes every widget's current value, not just the one that changed, into "myPrefs". It uses
     * commit, which writes synchronously on the calling thread.
     */
    private void saveSettings() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("tests_server", testsServerPreference.getValue());
        editor.putString("unit", unitPreference.getValue());
        editor.putBoolean("background_monitoring_new",
                backgroundMonitoringPreference.isChecked());
        editor.putBoolean("crowd_testing_new", crowdTestingPreference.isChecked());
        editor.putBoolean("reverse_test_order", reverseOrderPreference.isChecked());
        editor.putBoolean("dark_mode", darkModePreference.isChecked());
        editor.putBoolean("alternative_interface_colors_updated", alternativeColorsPreference.isChecked());
        editor.commit();
    }
    
    /**
     * Shows nothing, without any message, unless Main holds a current server id and at least two
     * servers, and no server check or test is running.
     */
    private void showServerDialog() {
        if(Main.testsServer != null && Main.serverList != null && Main.serverList.size() > 1
                && !BradeTecApp.serverCheckInProgress && !BradeTecApp.testInProgress) {
            // "-1" is the autoselect id, matching the first option added below. Any other value is
            // looked up in the server list by its decimal id string, e.g. server id 42 matches
            // "42".
            if(!TextUtils.isEmpty(Main.testsServer) && !Main.testsServer.equals("-1")) {
                ServerNode favServer = null;
                for (int i = 0; i < Main.serverList.size(); i++) {
                    if(Integer.valueOf((Main.serverList.get(i)).getServerId()).toString().equals(Main.testsServer)) {
                        favServer = Main.serverList.get(i);
                        break;
                    }
                }

                // The favourite is moved to the front of the shared Main.serverList. In the dialog
                // it therefore appears directly after the autoselect entry.
                if(favServer != null) {
                    Main.serverList.remove(favServer);
                    Main.serverList.add(0, favServer);
                }
            }

            // The autoselect entry always comes first, followed by the servers in current server
            // list order.
            final ArrayList<ServerOption> serverOptions = new ArrayList<ServerOption>();
            // The autoselect option's id "-1" is the value saved when the user chooses automatic
            // selection.
            serverOptions.add(new ServerOption(getResources().getString(R.string.autoselect_txt1), getResources().getString(R.string.autoselect_txt2), "-1"));
            for (int i = 0; i < Main.serverList.size(); i++) {
                ServerNode server = Main.serverList.get(i);
                // Each option's id is the server id as a decimal string, the same form that
                // Main.testsServer and the list preference store.
                ServerOption option = new ServerOption(server.getName(), server.getCountry(), Integer.valueOf(server.getServerId()).toString());
                serverOptions.add(option);
                Main.testsServer.equals(Integer.valueOf(server.getServerId()).toString());
            }

            // The dialog style follows the dark-mode flag. Tinting and the row layout further down
            // follow the separate use-dark-theme flag.
            if(PrefsHelper.getDarkMode(this)) {
                serverDialog = new Dialog(this, R.style.Theme_Dialog_Translucent_ThemeDark);
            } else {
                serverDialog = new Dialog(this, R.style.Theme_Dialog_Translucent);
            }
            serverDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View layout = LayoutInflater.from(this).inflate(R.layout.custom_list_dialog, null);
            TextView serverDialogTitle = (TextView) layout.findViewById(R.id.customListTitle);
            serverDialogTitle.setText(getResources().getString(R.string.wybierzSerwerTxt));

            RelativeLayout addServerLayout = (RelativeLayout) layout.findViewById(R.id.customListServer);
            // The add-server row is optional in the layout, so it is wired only if it exists. Its
            // link includes the default locale's language code when that code is not empty, and
            // the click does nothing if no app can open the link.
            if(addServerLayout != null) {
                addServerLayout.setVisibility(View.VISIBLE);
                addServerLayout.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        try {
                            String url = "https://www.app-site.example/add-your-server/";
                            if (!TextUtils.isEmpty(Locale.getDefault().getLanguage())) {
                                url = "https://www.app-site.example/" + Locale.getDefault().getLanguage() + "/add-your-server/";
                            }
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException e) {
                            // no web browser installed
                        }
                    }
                });
            }
            ImageView addServerImg = (ImageView) layout.findViewById(R.id.customListServerImg);
            if(addServerImg != null) {
                Drawable icon = getResources().getDrawable(R.drawable.plus_icon);
                // mutate gives this drawable its own state, so the tint does not change other
                // users of the same icon resource.
                if (!PrefsHelper.getUseDarkTheme(this)) {
                    icon.mutate().setColorFilter(0xFF17337A, PorterDuff.Mode.SRC_IN);
                } else {
                    icon.mutate().setColorFilter(0xFFFF6600, PorterDuff.Mode.SRC_IN);
                }

                addServerImg.setImageDrawable(icon);
            }
            TextView addServerTxt = (TextView) layout.findViewById(R.id.customListServerTxt);
            if(addServerTxt != null) {
                addServerTxt.setText(Html.fromHtml("<big><b>" + getResources().getString(R.string.add_server_txt1) + "</b></big>"
                        + "<br>"
                        + "<small>" + getResources().getString(R.string.add_server_txt2) + "</small>"));
            }

            int listItemLayout = R.layout.radio_btn_light;
            if(PrefsHelper.getUseDarkTheme(this)) {
                listItemLayout = R.layout.radio_btn;
            }
            ListView testsServerList = (ListView) layout.findViewById(android.R.id.list);
            // The adapter receives the current server id along with the option list.
            final RadioItemAdapter adapter = new RadioItemAdapter(this, listItemLayout, serverOptions, Main.testsServer);
            testsServerList.setAdapter(adapter);
            testsServerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            testsServerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Saves the chosen id in three places: PrefsHelper, the list preference and
                    // Main.testsServer. setValue persists the value through the preference, which
                    // can fire onSharedPreferenceChanged and copy it into "myPrefs" as well. The
                    // serverSelectionChanged flag is raised so other code can react to the new
                    // choice.
                    PrefsHelper.setTestsServer(PreferencesActivity.this, serverOptions.get(position).getId());
                    testsServerPreference.setValue(serverOptions.get(position).getId());
                    Main.testsServer = serverOptions.get(position).getId();
                    BradeTecApp.serverSelectionChanged = true;
                    serverDialog.dismiss();
                }
            });

            final EditText serverDialogSearchEditText = (EditText) layout.findViewById(R.id.customListServerSearchEdt);
            if(serverDialogSearchEditText != null) {
                serverDialogSearchEditText.setVisibility(View.VISIBLE);
                serverDialogSearchEditText.setBackgroundColor(Color.parseColor("#EEEEEE"));
                // Only afterTextChanged acts: each edit passes the whole current text to the
                // adapter's filter.
                serverDialogSearchEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        adapter.filterItems(s);
                    }
                });
            }

            serverDialog.setCancelable(true);
            serverDialog.setCanceledOnTouchOutside(true);
            serverDialog.setContentView(layout);
            // Showing a dialog on a finishing activity can fail with a bad window token, so show
            // is skipped in that case. This check is repeated in every show method here.
            if (!isFinishing()) {
                serverDialog.show();
            }
        }
    }
    
    /**
     * Offers three ways to deal with ads: free removal by voting, a purchase, or later. It cannot
     * be cancelled, so it closes only through one of its buttons.
     */
    private void showFeedbackDialog() {
        if(PrefsHelper.getDarkMode(this)) {
            feedbackDialog = new Dialog(this, R.style.Theme_Dialog_Translucent_ThemeDark);
        } else {
            feedbackDialog = new Dialog(this, R.style.Theme_Dialog_Translucent);
        }
        feedbackDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        feedbackDialog.setContentView(R.layout.feedback_dialog);

        feedbackDialog.setCancelable(false);
        Button yesBtn = (Button) feedbackDialog.findViewById(R.id.yes_feedback_dialog_btn);
        Button purchaseBtn = (Button) feedbackDialog.findViewById(R.id.purchase_feedback_dialog_btn);
        Button noBtn = (Button) feedbackDialog.findViewById(R.id.no_feedback_dialog_btn);
        TextView feedbackDialogTitle = (TextView) feedbackDialog.findViewById(R.id.feedback_dialog_title_txt);
        TextView feedbackDialogText = (TextView) feedbackDialog.findViewById(R.id.feedback_dialog_txt);
        if(yesBtn != null && !PrefsHelper.getUseDarkTheme(this)) {
            yesBtn.setBackground(getResources().getDrawable(R.drawable.button_dialog_light));
        }
        yesBtn.setText(getResources().getString(R.string.usunBezplatnieTxt));
        purchaseBtn.setVisibility(View.VISIBLE);
        feedbackDialogTitle.setText(getResources().getString(R.string.usunReklamyTxt));
        feedbackDialogText.setVisibility(View.GONE);

        noBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                logEvent("pa_vote_later");
                feedbackDialog.dismiss();
            }
        });

        purchaseBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                logEvent("pa_vote_purchase");
                purchaseAdsRemoval();
                feedbackDialog.dismiss();
            }
        });

        // Free removal hides the main ad and removes the remove-ads entry at once. It also records
        // the vote click, which makes loadPreferenceValues keep that entry hidden after later
        // resumes, and then opens the no-ads dialog.
        yesBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                logEvent("pa_vote_do");
                Main.adHidden = true;
                hideMainAd();
                if(mainCategory != null && removeAdsPreference != null) {
                    mainCategory.removePreference(removeAdsPreference);
                }
                PrefsHelper.setVoteAndRemoveClicked(PreferencesActivity.this, true);
                showNoAdsDialog();
                feedbackDialog.dismiss();
            }
        });

        // The "pa_vote" event is logged only when the dialog is actually shown.
        if(!isFinishing()) {
            logEvent("pa_vote");
            feedbackDialog.show();
        }
    }

    private void showLoginDialog() {
        // A new dialog is built only when none is showing, so a second tap does not stack another
        // login dialog.
        if (loginDialog == null || !loginDialog.isShowing()) {
            if(PrefsHelper.getDarkMode(this)) {
                loginDialog = new Dialog(this, R.style.Theme_Dialog_Translucent_ThemeDark);
            } else {
                loginDialog = new Dialog(this, R.style.Theme_Dialog_Translucent);
            }
            loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            loginDialog.setContentView(R.layout.login_dialog);

            loginDialog.setCancelable(true);
            Button loginBtn = (Button) loginDialog.findViewById(R.id.login_dialog_login_btn);
            Button cancelBtn = (Button) loginDialog.findViewById(R.id.login_dialog_cancel_btn);
            final EditText emailEdt = (EditText) loginDialog.findViewById(R.id.login_dialog_email_edt);
            final EditText passwordEdt = (EditText) loginDialog.findViewById(R.id.login_dialog_password_edt);
            TextView newAccountTxt = (TextView) loginDialog.findViewById(R.id.login_dialog_new_account_txt);

            if(loginBtn != null) {
                if(!PrefsHelper.getUseDarkTheme(this)) {
                    loginBtn.setBackground(getResources().getDrawable(R.drawable.button_dialog_light));
                }

                // The fields are read at click time, and the task runs on the shared thread pool.
                // The dialog stays open until a successful login closes it, so the user can retry
                // after an error.
                loginBtn.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        new LoginTask(PreferencesActivity.this, emailEdt.getText().toString(), passwordEdt.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
            }

            if(cancelBtn != null) {
                if(!PrefsHelper.getUseDarkTheme(this)) {
                    cancelBtn.setBackground(getResources().getDrawable(R.drawable.button_dialog_light));
                }

                cancelBtn.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        loginDialog.dismiss();
                    }
                });
            }

            newAccountTxt.setText(Html.fromHtml("<u>" + getResources().getString(R.string.window_login_new_user_txt) + "</u>"));
            newAccountTxt.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.portal.example/account")));
                    } catch (ActivityNotFoundException e) {
                        // no web browser installed
                    }
                }
            });

            if (!isFinishing()) {
                loginDialog.show();
            }
        }
    }

    /**
     * Static, and it holds the activity only through a weak reference, so a slow login does not
     * keep a destroyed activity alive. When the activity has already been collected, the task does
     * nothing.
     */
    private static class LoginTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference activityRef;

        private final String email;
        private final String password;

        LoginTask(PreferencesActivity activity, String email, String password) {
            this.activityRef = new WeakReference(activity);
            this.email = email;
            this.password = password;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            final PreferencesActivity activity;
            if(activityRef != null) {
                activity = ((PreferencesActivity) activityRef.get());
                if(activity != null) {
                    String response = null;
                    // Without a connection the response stays null and falls through to the
                    // generic error toast.
                    if (NetworkTypeUtil.isNetworkConnected(BradeTecApp.getAppContext())) {
                        response = BradetecApi.loginMobile(email, password);
                    }
                    if(!TextUtils.isEmpty(response)) {
                        // A numeric response counts as success and is saved with the email as
                        // "response;email". A response of "-1" shows the first error text, and any
                        // other non-empty text shows the second.
                        if(BradetecApi.isNumeric(response)) {
                            PrefsHelper.setLoginPreference(activity, response + ";" + email);
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // The success toast appears only while the login dialog is
                                    // still showing. If onPause has already cleared the dialog,
                                    // the login is saved without any message.
                                    if (activity.loginDialog != null && activity.loginDialog.isShowing()) {
                                        activity.loginDialog.dismiss();
                                        activity.showToast(activity.getResources().getString(R.string.login_success_txt));
                                    }
                                }
                            });
                        } else if(response.equals("-1")) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    activity.showToast(activity.getResources().getString(R.string.login_error1_txt));
                                }
                            });
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    activity.showToast(activity.getResources().getString(R.string.login_error2_txt));
                                }
                            });
                        }
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                activity.showToast(activity.getResources().getString(R.string.login_error2_txt));
                            }
                        });
                    }
                }
            }
            return null;
        }
        @Override
        protected void onPreExecute(){

        }

        @Override
        protected void onPostExecute(Void param) {
            onLoginFinished(param);
        }

        /**
         * Refreshes the login title whatever the outcome, so after a failure it shows the previous
         * state again.
         */
        protected void onLoginFinished(Void param) {
            final PreferencesActivity activity;
            if(activityRef != null) {
                activity = ((PreferencesActivity) activityRef.get());
                if(activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            activity.updateLoginTitle();
                        }
                    });
                }
            }
        }
    }

    /**
     * Confirming the logout clears the stored login to an empty string. That makes the login entry
     * show the plain login title again, and its next click opens the login dialog. The dialog
     * cannot be cancelled, so only its two buttons close it.
     */
    private void showLogoutDialog() {
        if (logoutDialog == null || !logoutDialog.isShowing()) {
            if(PrefsHelper.getDarkMode(this)) {
                logoutDialog = new Dialog(this, R.style.Theme_Dialog_Translucent_ThemeDark);
            } else {
                logoutDialog = new Dialog(this, R.style.Theme_Dialog_Translucent);
            }
            logoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            logoutDialog.setContentView(R.layout.logout_confirmation_dialog);

            logoutDialog.setCancelable(false);
            Button yesBtn = (Button) logoutDialog.findViewById(R.id.logout_confirmation_dialog_yes_btn);
            Button noBtn = (Button) logoutDialog.findViewById(R.id.logout_confirmation_dialog_no_btn);

            if(noBtn != null) {
                if(!PrefsHelper.getUseDarkTheme(this)) {
                    noBtn.setBackground(getResources().getDrawable(R.drawable.button_dialog_light));
                }

                noBtn.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        logoutDialog.dismiss();
                    }
                });
            }

            if(yesBtn != null) {
                if(!PrefsHelper.getUseDarkTheme(this)) {
                    yesBtn.setBackground(getResources().getDrawable(R.drawable.button_dialog_light));
                }

                yesBtn.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        PrefsHelper.setLoginPreference(PreferencesActivity.this, "");
                        updateLoginTitle();
                        showToast(getResources().getString(R.string.logout_success_txt));
                        logoutDialog.dismiss();
                    }
                });
            }
            if (!isFinishing()) {
                logoutDialog.show();
            }
        }
    }

    /**
     * The rate button sets the tests counter to -1 before it opens the store listing. It tries the
     * store app's market link first and falls back to the web listing; if neither can be opened,
     * it only closes the dialog.
     */
    private void showNoAdsDialog() {
        if(PrefsHelper.getDarkMode(this)) {
            noAdsDialog = new Dialog(this, R.style.Theme_Dialog_Translucent_ThemeDark);
        } else {
            noAdsDialog = new Dialog(this, R.style.Theme_Dialog_Translucent);
        }
        noAdsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        noAdsDialog.setContentView(R.layout.no_ads_dialog);

        noAdsDialog.setCancelable(true);
        Button rateBtn = (Button) noAdsDialog.findViewById(R.id.no_ads_rate_btn);

        if (rateBtn != null && !PrefsHelper.getUseDarkTheme(this)) {
            rateBtn.setBackground(getResources().getDrawable(R.drawable.button_dialog_light));
        }

        rateBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                logEvent("pa_no_ads_rate");
                PrefsHelper.setTestsCounter(PreferencesActivity.this, -1);
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.bradetec.android")));
                } catch (ActivityNotFoundException e) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=net.bradetec.android")));
                    } catch (ActivityNotFoundException e2) {
                        // no web browser installed
                    }
                }
                noAdsDialog.dismiss();
            }
        });
        if (!isFinishing()) {
            logEvent("pa_no_ads");
            noAdsDialog.show();
        }
    }

    /**
     * Builds a custom-styled short toast at the bottom of the screen, choosing the layout by the
     * dark-mode flag. It uses the application context, so the toast is not tied to this activity's
     * window.
     */
    private void showToast(CharSequence toastMessage) {
        LayoutInflater inflater = getLayoutInflater();
        View layout;
        if(PrefsHelper.getDarkMode(this)) {
            layout = inflater.inflate(R.layout.custom_toast_layout_dark_mode,
                    (ViewGroup) findViewById(R.id.toast_layout_root));
        } else {
            layout = inflater.inflate(R.layout.custom_toast_layout,
                    (ViewGroup) findViewById(R.id.toast_layout_root));
        }

        TextView text = (TextView) layout.findViewById(R.id.toastText);
        text.setText(toastMessage);

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context, so views inflated by this activity pass through ViewPump's
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    /**
     * Does nothing when Main has no tracker. Otherwise it sets the pending-ad-timer flag before
     * starting the purchase flow for the ads-removal product.
     */
    public void purchaseAdsRemoval() {
        if (Main.tracker != null) {
            Main.pendingAdTimer = true;
            Main.tracker.purchase(this,
                    "bradetec_ads_removal");
        }
    }

    /**
     * Treats Main.tabHistory as a stack with the current tab on top. For example, with history [0,
     * 2, 4] it removes 4, reads 2, removes 2 and leaves [0], then selects tab 2. With one entry or
     * none, nothing happens, and because super is never called, the back press does not close the
     * activity.
     */
    public void onBackPressed() {
        if (Main.tabHistory != null && Main.tabHistory.size() > 1) {
            Main.tabHistory.remove(Main.tabHistory.size() - 1);
            int tabIndex = Main.tabHistory.get(Main.tabHistory.size() - 1);
            Main.tabHistory.remove(Main.tabHistory.size() - 1);
            goToTab(tabIndex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dark mode takes precedence. Otherwise the alternative XML is used while the
        // alternative-colours flag is false, and the default XML is used once it is true.
        if(PrefsHelper.getDarkMode(getApplicationContext())) {
            addPreferencesFromResource(R.xml.preferences_dark_mode);
        } else if(!PrefsHelper.getAlternativeInterfaceColorsUpdated(getApplicationContext())) {
            addPreferencesFromResource(R.xml.preferences_alternative);
        } else {
            addPreferencesFromResource(R.xml.preferences);
        }
        setContentView(R.layout.preferences_layout);

        // A zero cache colour hint keeps the list from painting a solid colour behind rows while
        // scrolling over a custom background.
        getListView().setCacheColorHint(0);
        getListView().setSelector(R.drawable.list_selector);
        if(PrefsHelper.getDarkMode(getApplicationContext())) {
            getListView().setDivider(getResources().getDrawable(R.drawable.item_divider_dark_mode));
        } else {
            getListView().setDivider(getResources().getDrawable(R.drawable.item_divider));
        }

        // Must be opened before loadPreferenceValues runs further down, because that method reads
        // it.
        preferences = getSharedPreferences("myPrefs",
                Context.MODE_PRIVATE);

        // Each preference XML must define all of these keys. The click handlers below are attached
        // without null checks, so a missing key would throw here.
        unitPreference = (ListPreference) findPreference("unit");
        privacyPolicyPreference = findPreference("privacy_policy");
        backgroundMonitoringPreference = (CheckBoxPreference) findPreference("background_monitoring_new");
        crowdTestingPreference = (CheckBoxPreference) findPreference("crowd_testing_new");
        reverseOrderPreference = (CheckBoxPreference) findPreference("reverse_test_order");
        darkModePreference = (CheckBoxPreference) findPreference("dark_mode");
        alternativeColorsPreference = (CheckBoxPreference) findPreference("alternative_interface_colors_updated");
        managePurchasesPreference = findPreference("manage_purchases");
        removeAdsPreference = findPreference("remove_ads_now");
        mainCategory = (PreferenceCategory) findPreference("preference_category_main");

        loginPreference = findPreference("login_preference");
        logsPreference = findPreference("logs_preference");

        privacyPolicyPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    if (privacyPolicyPreference.getKey().equals("privacy_policy")) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                .parse("https://www.company.example/policy/")));
                    }
                } catch (ActivityNotFoundException e) {
                    // no web browser installed
                }
                return false;
            }
        });

        loginPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A stored login means the user is signed in, so the click offers logout instead
                // of login.
                if(!TextUtils.isEmpty(PrefsHelper.getLoginPreference(PreferencesActivity.this))) {
                    showLogoutDialog();
                } else {
                    showLoginDialog();
                }
                return false;
            }
        });

        logsPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(null, null, PreferencesActivity.this, LogsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                return false;
            }
        });

        managePurchasesPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    if (managePurchasesPreference.getKey().equals("manage_purchases")) {
                        // Maps the counter to a product id for the subscriptions page. For
                        // example, 3 gives "vip_yearly" and 4 gives the ads-removal product, while
                        // any value outside 1–4 keeps the literal "skuName".
                        String skuName = "skuName";
                        if(BradeTecApp.unusedCounter == 1) {
                            skuName = "vip_onetime";
                        } else if(BradeTecApp.unusedCounter == 2) {
                            skuName = "vip_monthly";
                        } else if(BradeTecApp.unusedCounter == 3) {
                            skuName = "vip_yearly";
                        } else if(BradeTecApp.unusedCounter == 4) {
                            skuName = "bradetec_ads_removal";
                        }

                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + skuName + "&package=net.bradetec.android")));
                    }
                } catch (ActivityNotFoundException e) {
                    // no web browser installed
                }
                return false;
            }
        });

        removeAdsPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (removeAdsPreference.getKey().equals("remove_ads_now")) {
                    // Marks the feedback dialog as shown before opening it from this entry.
                    PrefsHelper.setFeedbackDialogShown(PreferencesActivity.this, true);
                    showFeedbackDialog();
                }
                return false;
            }
        });

        // Runs only after every field above has been assigned, because it reads those fields.
        loadPreferenceValues();

        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        // Created last, so logEvent drops any event sent before this point.
        analytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Each dialog is dismissed and then set to null, so an activity that has gone to the
        // background holds no dialog windows. A login that finishes afterwards sees a null dialog
        // and skips its success toast.
        if(feedbackDialog != null && feedbackDialog.isShowing()) {
            feedbackDialog.dismiss();
        }
        feedbackDialog = null;

        if(noAdsDialog != null && noAdsDialog.isShowing()) {
            noAdsDialog.dismiss();
        }
        noAdsDialog = null;

        if(loginDialog != null && loginDialog.isShowing()) {
            loginDialog.dismiss();
        }
        loginDialog = null;

        if(logoutDialog != null && logoutDialog.isShowing()) {
            logoutDialog.dismiss();
        }
        logoutDialog = null;

        if(serverDialog != null && serverDialog.isShowing()) {
            serverDialog.dismiss();
        }
        serverDialog = null;

        super.onPause();
        // Unregistering here pairs with the registration in onResume. Changes made while paused
        // therefore do not reach onSharedPreferenceChanged.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    protected void onResume() {
        // These views belong to the parent activity's tab bar, not to this activity. Each is
        // null-checked, because the parent's layout decides whether it exists.
        ImageView startBtn = (ImageView) getParent().findViewById(R.id.startMenuBtn);
        ImageView resultsBtn = (ImageView) getParent().findViewById(R.id.wynikiMenuBtn);
        ImageView signalMapBtn = (ImageView) getParent().findViewById(R.id.signalMapMenuBtn);
        ImageView cleanerBtn = (ImageView) getParent().findViewById(R.id.cleanerMenuBtn);
        ImageView settingsBtn = (ImageView) getParent().findViewById(R.id.ustawieniaMenuBtn);
        if(startBtn != null && resultsBtn != null && signalMapBtn != null && cleanerBtn != null && settingsBtn != null) {
            startBtn.setImageDrawable(getResources().getDrawable(R.drawable.start_btn));
            resultsBtn.setImageDrawable(getResources().getDrawable(R.drawable.results_btn));
            signalMapBtn.setImageDrawable(getResources().getDrawable(R.drawable.signal_map_btn));
            // The cleaner icon shows its dot variant until the cleaner tab has been shown once.
            if(PrefsHelper.getCleanerTabShown(getApplicationContext())) {
                cleanerBtn.setImageDrawable(getResources().getDrawable(R.drawable.cleaner_btn));
            } else {
                cleanerBtn.setImageDrawable(getResources().getDrawable(R.drawable.cleaner_btn_dot));
            }

            // The active settings icon is tinted only in the light theme. mutate keeps that tint
            // from spreading to other users of the same drawable.
            Drawable icon = getResources().getDrawable(R.drawable.settings_btn_act);
            if (!PrefsHelper.getUseDarkTheme(this)) {
                icon.mutate().setColorFilter(0xFF17337A, PorterDuff.Mode.SRC_IN);
            }

            settingsBtn.setImageDrawable(icon);
        }

        TextView headerText = (TextView) getParent().findViewById(R.id.header_txt);
        ImageView headerImg = (ImageView) getParent().findViewById(R.id.header_img);
        if(headerText != null && headerImg != null) {
            headerImg.setVisibility(View.GONE);
            headerText.setText(getResources().getString(R.string.ustawieniaTabTxt));
        }
        View headerConnectionText = (TextView) getParent().findViewById(R.id.header_connection_txt);
        if (headerConnectionText != null) {
            headerConnectionText.setVisibility(View.GONE);
        }
        View csvButton = (ImageView) getParent().findViewById(R.id.csv_btn);
        if(csvButton != null) {
            csvButton.setVisibility(View.GONE);
        }
        View closeBtn = (ImageView) getParent().findViewById(R.id.close_btn);
        if(closeBtn != null) {
            closeBtn.setVisibility(View.GONE);
        }

        View secondaryMenu = (LinearLayout) getParent().findViewById(R.id.secondary_menu_layout);
        if(secondaryMenu != null) {
            secondaryMenu.setVisibility(View.GONE);
        }

        super.onResume();

        // Reloading here picks up values that changed while another tab was in front. That
        // includes the tests-server click handler when the server list had not loaded at onCreate
        // time.
        loadPreferenceValues();
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        // The logs entry is visible only while verbose logging is on.
        if(!BradeTecApp.verboseLogging) {
            mainCategory.removePreference(logsPreference);
        } else {
            mainCategory.addPreference(logsPreference);
        }

        // Manage-purchases is offered only for counter values 2 and 3, which map to the monthly
        // and yearly products in its click handler.
        if(BradeTecApp.unusedCounter == 2 || BradeTecApp.unusedCounter == 3) {
            mainCategory.addPreference(managePurchasesPreference);
        } else {
            mainCategory.removePreference(managePurchasesPreference);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Every change, whatever its key, first copies all widget values into "myPrefs". The Main
        // fields below are then read back from that file.
        saveSettings();

        Main.testsServer = new String(preferences.getString("tests_server", "-1"));
        // The stored unit must be a numeric string. Long.valueOf would throw on anything else, and
        // the fallback is "1".
        Main.unit = Long.valueOf(preferences.getString("unit", "1"));
        Main.reverseTestOrder = preferences.getBoolean("reverse_test_order", false);

        // Old and new values are compared, so jobs are rescheduled and events logged only when
        // background monitoring actually flips, not on every change to another key.
        boolean bgMonitoringOld = Main.backgroundMonitoring;
        Main.backgroundMonitoring = preferences
                .getBoolean("background_monitoring_new", true);
        if(bgMonitoringOld != Main.backgroundMonitoring) {
            // Switching on reschedules the mesh job only when the privacy-policy dialog has been
            // shown and the mesh interval is above zero. The fix timestamps are reset to -1 first.
            // Any other case, including switching on before those conditions hold, cancels the job
            // and logs the off event.
            if(Main.backgroundMonitoring && PrefsHelper.getPrivacyPolicyDialogShown(this) && PrefsHelper.getMeshInterval(this) > 0) {
                PrefsHelper.setShouldReloadInit(this, true);
                PrefsHelper.setMeshLastFixTime(this, -1L);
                PrefsHelper.setMeshLastFixTryTime(this, -1L);
                BradeTecApp.cancelMeshJob();
                BradeTecApp.scheduleMeshJob();
                logEvent("a_background_monitoring_new_on");
                // Asks for permission when neither fine nor coarse location is granted, or when on
                // Android 10 or later fine or coarse is granted but background location is not.
                // For example, on API 30 with only fine location granted, this is true.
                if(((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))
                        || ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        && ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        || (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)))) {
                    // Limits the permission screen to once per day (24 * 60 * 60 * 1000 =
                    // 86,400,000 ms). The timestamp is saved before the screen opens, so repeated
                    // toggling within that day opens it only once.
                    if(System.currentTimeMillis() - PrefsHelper.getPermissionCheckTimestamp(this) > 24 * 60 * 60 * 1000) {
                        PrefsHelper.setPermissionCheckTimestamp(this, System.currentTimeMillis());
                        logEvent("a_background_monitoring_show_permission_dialog");
                        PrefsHelper.setBgLocationDialogShown(this, false);
                        Intent intent = new Intent(null, null, this, PermissionsActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }
                }
            } else {
                BradeTecApp.cancelMeshJob();
                logEvent("a_background_monitoring_new_off");
            }
        }

        boolean crowdTestingOld = Main.crowdTesting;
        Main.crowdTesting = preferences.getBoolean("crowd_testing_new", true);
        if(crowdTestingOld != Main.crowdTesting) {
            // Follows the same pattern as background monitoring. It reschedules the background
            // tests only after the privacy-policy dialog has been shown and with a positive crowd
            // interval; otherwise it cancels them.
            if(Main.crowdTesting && PrefsHelper.getPrivacyPolicyDialogShown(this) && PrefsHelper.getCrowdInterval(this) > 0) {
                PrefsHelper.setShouldReloadInit(this, true);
                BradeTecApp.cancelBackgroundTests();
                BradeTecApp.scheduleBackgroundTestJobInterval();
                logEvent("a_crowd_testing_new_on");
            } else {
                BradeTecApp.cancelBackgroundTests();
                logEvent("a_crowd_testing_new_off");
            }
        }

        boolean darkModeOld = Main.darkMode;
        Main.darkMode = preferences.getBoolean("dark_mode", false);
        if(darkModeOld != Main.darkMode) {
            if(Main.darkMode) {
                logEvent("dark_mode_on");
            } else {
                logEvent("dark_mode_off");
            }
            // A dark-mode change restarts the whole process, so every screen is rebuilt with the
            // new theme and preference XML.
            restartApp();
        }

        boolean alternativeInterfaceColorsOld = Main.alternativeInterfaceColors;
        Main.alternativeInterfaceColors = preferences
                .getBoolean("alternative_interface_colors_updated", false);
        if(alternativeInterfaceColorsOld != Main.alternativeInterfaceColors) {
            if (Main.alternativeInterfaceColors) {
                logEvent("alternative_interface_colors_updated_on");
            } else {
                logEvent("alternative_interface_colors_updated_off");
            }
            // A change to the interface colours also restarts the process, because onCreate picks
            // the preference XML from this flag only at startup.
            restartApp();
        }
    }

    /**
     * Casts the parent activity to Main, so this activity must be hosted by Main, or the cast
     * throws.
     */
    public void goToTab(int index) {
        ((Main) this.getParent()).selectTab(index);
    }
}
