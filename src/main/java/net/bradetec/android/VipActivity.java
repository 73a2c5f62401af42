/*
 * Shows the VIP screen in one of two modes, chosen by the "show_buy_options" intent extra. Buy
 * mode lists three products (yearly, monthly, one-time) with prices from Main.tracker, keeps the
 * tapped one in selectedProduct and hands it to the billing manager's purchase call. Progress mode
 * hides the options and shows a VipProgress bar with the number of steps left. In that mode the
 * button finishes with result code 4243 so the caller can react. Most sizes are set in code as
 * percentages of the screen reported by Main, and the theme and drawables come from ThemeUtils
 * checks. onResume closes the screen once the tracker reports the VIP purchase.
 */
package net.bradetec.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import core.base.BaseActivity;
import app.billing.BillingManager;

public class VipActivity extends BaseActivity
{
    /**
     * True only when the intent carries "show_buy_options" equal to 1; with no extras, a missing
     * key or any other value it stays false, which selects progress mode.
     */
    private boolean showBuyOptions;
    private FirebaseAnalytics analytics;
    /**
     * Product id passed to purchase; set by the option click listeners and preset to "vip_yearly"
     * in buy mode, left null in progress mode where the button never purchases.
     */
    private String selectedProduct;

    public VipActivity()
    {
        super(0);
    }

    /**
     * Scales by the display density, e.g. 10dp at density 2.0 gives 20px; callers cast the float
     * to int, which truncates.
     */
    public static float dpToPx(Context context, float valueInDp)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }

    /**
     * Logs a VIEW_ITEM event with the given ITEM_NAME; does nothing while analytics is still null,
     * so it must run after onCreate assigns it.
     */
    private void logItemView(String name) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        if(analytics != null) {
            analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context routes view inflation for this activity through ViewPump's
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so no result is
        // delivered this way; the close button is the path that finishes.
        this.moveTaskToBack(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView so the inflated views pick up its
        // attributes; dark mode wins over the standard and alternative themes.
        if(ThemeUtils.isDarkMode(getApplicationContext()))
        {
            setTheme(R.style.BradeTecThemeDark);
        }
        else if(ThemeUtils.isStandardTheme(getApplicationContext()))
        {
            setTheme(R.style.BradeTecTheme);
        }
        else
        {
            setTheme(R.style.BradeTecThemeAlternative);
        }

        setContentView(R.layout.activity_vip);
        // The root background is forced to a fixed dark or white colour regardless of which theme
        // was applied.
        View mainLayout = findViewById(R.id.vip_main_layout);
        if (mainLayout != null) {
            if (ThemeUtils.isDarkMode(getApplicationContext())) {
                mainLayout.setBackgroundColor(Color.parseColor("#242424"));
            } else {
                mainLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
        }

        // getInt defaults to 0, so an intent without the key opens progress mode.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            showBuyOptions = extras.getInt("show_buy_options", 0) == 1;
        }

        RelativeLayout vipHeaderLayout = (RelativeLayout)findViewById(R.id.vip_header_layout);
        TextView headerTxt = (TextView)findViewById(R.id.header_txt);
        ImageView vipIcon = (ImageView)findViewById(R.id.vip_icon);
        ImageView closeView = (ImageView)findViewById(R.id.vip_close_btn);
        TextView infoText = (TextView)findViewById(R.id.vip_info_txt);
        final TextView cancelTxt = (TextView)findViewById(R.id.vip_cancel_txt);
        Button buyBtn = (Button)findViewById(R.id.vip_buy_btn);
        final LinearLayout option1Layout = (LinearLayout)findViewById(R.id.vip_option1_content);
        final LinearLayout option2Layout = (LinearLayout)findViewById(R.id.vip_option2_content);
        final LinearLayout option3Layout = (LinearLayout)findViewById(R.id.vip_option3_content);
        VipProgress vipProgress = (VipProgress)findViewById(R.id.vip_info_progress);
        TextView vipProgressTxt = (TextView)findViewById(R.id.vip_info_progress_txt);
        TextView option1Txt = (TextView) findViewById(R.id.vip_option1_txt_center);
        TextView option2Txt = (TextView) findViewById(R.id.vip_option2_txt_center);
        TextView option3Txt = (TextView) findViewById(R.id.vip_option3_txt_center);

        // Prices are filled in both modes. If tracker is null, the layout's own text
        // stays.
        if (option1Txt != null && option2Txt != null && option3Txt != null) {
            if (Main.tracker != null) {
                option1Txt.setText(Main.tracker.getPrice("vip_yearly"));
                option2Txt.setText(Main.tracker.getPrice("vip_monthly"));
                option3Txt.setText(Main.tracker.getPrice("vip_onetime"));
            }
        }

        // Mode setup, option listeners and option backgrounds all need these seven views; if any
        // is missing none of it runs, though the buy button below still gets its click handler.
        if(headerTxt != null && option1Layout != null && option2Layout != null && option3Layout != null && cancelTxt != null && vipProgress != null && vipProgressTxt != null) {
            if(showBuyOptions) {
                headerTxt.setText(getResources().getString(R.string.vip_version_txt13));
                option1Layout.setVisibility(View.VISIBLE);
                option2Layout.setVisibility(View.VISIBLE);
                option3Layout.setVisibility(View.VISIBLE);
                vipProgress.setVisibility(View.GONE);
                vipProgressTxt.setVisibility(View.GONE);

            }
            else {
                // Progress mode: options and the cancel hint are hidden and the bar with its
                // caption takes their place.
                option1Layout.setVisibility(View.GONE);
                option2Layout.setVisibility(View.GONE);
                option3Layout.setVisibility(View.GONE);
                cancelTxt.setVisibility(View.GONE);
                vipProgress.setVisibility(View.VISIBLE);
                vipProgressTxt.setVisibility(View.VISIBLE);

                // Existing params are copied and then overridden; integer maths multiplies before
                // dividing, e.g. a 2000 x 1080 screen gives height 240 and width 324. VipProgress
                // derives its track and text sizes from this height, so changing it rescales the
                // drawing.
                RelativeLayout.LayoutParams vipProgressLp = new RelativeLayout.LayoutParams(vipProgress.getLayoutParams());
                vipProgressLp.height = Main.getScreenHeight(this) * 12 / 100;
                vipProgressLp.width = Main.getScreenWidth(this) * 30 / 100;
                // The BELOW rules chain info text, bar, caption and buy button in that order, so
                // each view's id must stay in the same RelativeLayout.
                vipProgressLp.addRule(RelativeLayout.BELOW, R.id.vip_info_txt);
                vipProgressLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                vipProgressLp.setMargins(0, (int)dpToPx(this, 10), 0, 0);
                vipProgress.setLayoutParams(vipProgressLp);

                RelativeLayout.LayoutParams vipProgressTxtLp = new RelativeLayout.LayoutParams(vipProgressTxt.getLayoutParams());
                vipProgressTxtLp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                vipProgressTxtLp.width = Main.getScreenWidth(this) * 7 / 10;
                vipProgressTxtLp.addRule(RelativeLayout.BELOW, R.id.vip_info_progress);
                vipProgressTxtLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                vipProgressTxtLp.setMargins(0, 0, 0, (int) dpToPx(this, 10));
                vipProgressTxt.setLayoutParams(vipProgressTxtLp);

                vipProgress.setProgress(ThemeUtils.getVipProgress(VipActivity.this));
                vipProgress.setBelowTextVisibility(false);

                // The remaining count is max minus progress and serves both to pick the plural
                // form and as its format argument, e.g. max 15 and progress 12 give 3.
                vipProgressTxt.setText(getResources().getString(R.string.vip_version_txt7) + " " + getResources().getQuantityString(R.plurals.vip_version_txt8, vipProgress.getMaxProgress() - vipProgress.getProgress(), vipProgress.getMaxProgress() - vipProgress.getProgress()) + getResources().getString(R.string.vip_version_txt9));

                if (buyBtn != null) {
                    RelativeLayout.LayoutParams buyBtnLp = new RelativeLayout.LayoutParams(buyBtn.getLayoutParams());
                    buyBtnLp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    buyBtnLp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    buyBtnLp.addRule(RelativeLayout.BELOW, R.id.vip_info_progress_txt);
                    buyBtnLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    buyBtnLp.setMargins(0, (int) dpToPx(this, 20), 0, (int) dpToPx(this, 10));
                    buyBtn.setLayoutParams(buyBtnLp);
                    // In progress mode the button is relabelled, and its click handler below
                    // returns a result instead of purchasing.
                    buyBtn.setText(getResources().getString(R.string.testAgainTxt));
                }
            }

            // Each option listener selects its own layout and clears the other two, so one option
            // appears selected. It also records the product id; the cancel hint shows for the
            // yearly and monthly options and is hidden for the one-time one.
            option1Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    option1Layout.setSelected(true);
                    option2Layout.setSelected(false);
                    option3Layout.setSelected(false);
                    cancelTxt.setVisibility(View.VISIBLE);
                    selectedProduct = "vip_yearly";
                }
            });

            option2Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    option1Layout.setSelected(false);
                    option2Layout.setSelected(true);
                    option3Layout.setSelected(false);
                    cancelTxt.setVisibility(View.VISIBLE);
                    selectedProduct = "vip_monthly";
                }
            });

            option3Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    option1Layout.setSelected(false);
                    option2Layout.setSelected(false);
                    option3Layout.setSelected(true);
                    cancelTxt.setVisibility(View.GONE);
                    selectedProduct = "vip_onetime";
                }
            });

            // Preselecting the yearly option means pressing buy without tapping an option still
            // sends a product id.
            if(showBuyOptions) {
                option1Layout.setSelected(true);
                option2Layout.setSelected(false);
                option3Layout.setSelected(false);
                cancelTxt.setVisibility(View.VISIBLE);
                selectedProduct = "vip_yearly";
            }

            // Non-accent themes get the light option background; accent themes get the dark-mode
            // or regular variant depending on dark mode.
            if(!ThemeUtils.isAccentTheme(getApplicationContext()))
            {
                option1Layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.vip_button_light));
                option2Layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.vip_button_light));
                option3Layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.vip_button_light));
            }
            else
            {
                if(ThemeUtils.isDarkMode(getApplicationContext())) {
                    option1Layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.vip_button_dark_mode));
                    option2Layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.vip_button_dark_mode));
                    option3Layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.vip_button_dark_mode));
                }
                else
                {
                    option1Layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.vip_button));
                    option2Layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.vip_button));
                    option3Layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.vip_button));
                }
            }
        }

        if(vipHeaderLayout != null)
        {
            LinearLayout.LayoutParams vipHeaderLayoutLp = new LinearLayout.LayoutParams(vipHeaderLayout.getLayoutParams());
            // Header height is 10% of the screen height, e.g. 200px on a 2000px screen.
            vipHeaderLayoutLp.height = Main.getScreenHeight(this) * 10 / 100;
            vipHeaderLayoutLp.width = LinearLayout.LayoutParams.MATCH_PARENT;
            vipHeaderLayout.setLayoutParams(vipHeaderLayoutLp);

            if(ThemeUtils.isDarkMode(getApplicationContext())) {
                vipHeaderLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.header_bg_dark_mode));
            } else {
                vipHeaderLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.header_bg));
            }
        }

        if(vipIcon != null)
        {
            RelativeLayout.LayoutParams vipIconLp =  new RelativeLayout.LayoutParams(vipIcon.getLayoutParams());
            // Square icon, 35% of the screen width on each side; top margin 8% and bottom margin
            // 1% of the screen height.
            vipIconLp.height = Main.getScreenWidth(this) * 35 / 100;
            vipIconLp.width = vipIconLp.height;
            vipIconLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            vipIconLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            vipIconLp.setMargins(0,Main.getScreenHeight(this) * 8 / 100, 0, Main.getScreenHeight(this) * 1 / 100);
            vipIcon.setLayoutParams(vipIconLp);
            // Hide the icon on short screens
            if(Main.getScreenHeight(this) <= 800)
            {
                vipIcon.setVisibility(View.GONE);
            }
        }

        if(closeView != null)
        {
            RelativeLayout.LayoutParams closeViewLp = new RelativeLayout.LayoutParams(closeView.getLayoutParams());
            // Square close box, 10% of the screen height; vertical padding of 7/200 (3.5%) on each
            // side leaves 3% for the icon, e.g. 2000px gives a 200px box, 70px padding and a 60px
            // icon.
            closeViewLp.height = Main.getScreenHeight(this) * 10 / 100;
            closeViewLp.width = closeViewLp.height;
            closeViewLp.addRule(RelativeLayout.CENTER_VERTICAL);
            closeViewLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            closeView.setLayoutParams(closeViewLp);
            closeView.setPadding(0, Main.getScreenHeight(this) * 7 / 200, 0, Main.getScreenHeight(this) * 7 / 200);

            if(ThemeUtils.isAccentTheme(getApplicationContext()))
            {
                Drawable icon = getResources().getDrawable(R.drawable.close_icon);
                // mutate() gives this drawable its own state so the tint doesn't reach other users
                // of the same resource; SRC_IN keeps the icon's shape and paints it opaque orange.
                icon.mutate().setColorFilter(0xFFFF6600, PorterDuff.Mode.SRC_IN);
                closeView.setImageDrawable(icon);
            }

            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishing without setResult leaves the caller with RESULT_CANCELED.
                    finish();
                }
            });
        }

        if(infoText != null)
        {
            // The three info strings are joined with line breaks into one text.
            infoText.setText(getResources().getString(R.string.vip_version_txt2) + "\n" + getResources().getString(R.string.vip_version_txt3) + "\n" + getResources().getString(R.string.vip_version_txt4));
        }

        if(buyBtn != null)
        {
            // The padding is set after setBackground, because a background carrying its own
            // padding replaces the view's padding.
            if (!ThemeUtils.isAccentTheme(VipActivity.this)) {
                buyBtn.setBackground(getResources().getDrawable(R.drawable.button_dialog_light));
                buyBtn.setPadding((int) dpToPx(this, 50), (int) dpToPx(this, 10), (int) dpToPx(this, 50), (int) dpToPx(this, 10));
            }

            buyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Buy mode purchases the selected product; if the tracker is null the click
                    // does nothing.
                    if(showBuyOptions) {
                        if (Main.tracker != null) {
                            BillingManager r = Main.tracker;
                            VipActivity vipActivity = VipActivity.this;
                            r.purchase(vipActivity, vipActivity.selectedProduct);
                        }
                    } else {
                        // Progress mode: hand the result back to the caller
                        Intent resultIntent = new Intent();
                        // Result code 4243 with an empty intent reaches the caller's
                        // onActivityResult as the resultCode.
                        setResult(4243, resultIntent);
                        finish();
                    }
                }
            });
        }

        // Analytics is obtained only at the end of onCreate; any logItemView call placed earlier
        // would be skipped silently.
        analytics = FirebaseAnalytics.getInstance(this);

        logItemView("i_vip_view");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Zero animations here suppress the transition when this activity is left.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Checked on every resume, so the screen closes after returning from a successful purchase
        // flow or when reopened after one.
        if (Main.tracker != null && Main.tracker.vipPurchased) {
            finish();
        }
    }
}
