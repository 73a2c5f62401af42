/*
 * Shows one stored speed-test result. onCreate reads a SpeedTestResult from the launching intent's
 * "result_item" extra and sizes the header, buttons, map panel and text panel from the screen
 * height. It then renders the result as HTML text built by buildResultHtml. When the result has a
 * location, the map fragment is requested asynchronously, and onMapReady places a marker whose
 * icon getMapIconRes picks from the network type. The result and the map live in static fields, so
 * onMapReady and shareResult read whatever result onCreate stored last.
 */
package net.bradetec.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Implements OnMapReadyCallback so that onCreate can pass the activity itself to getMapAsync.
 */
public class ScoreInfoActivity extends FragmentActivity implements OnMapReadyCallback {
	/**
	 * Static, so it outlives this activity instance. onCreate replaces it only when the intent
	 * carries extras, and onMapReady reads this field rather than a per-instance copy.
	 */
	private static SpeedTestResult resultItem;
	/**
	 * The last map handed to onMapReady. Like resultItem it is static, so every instance of this
	 * activity shares it.
	 */
	private static GoogleMap map;
	/**
	 * Stays null until near the end of onCreate, and logViewEvent skips logging while it is null.
	 */
	private FirebaseAnalytics analytics;

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with ViewPump so its inflation interceptors apply to every view
		// this activity inflates.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	@Override
	public void onMapReady(GoogleMap readyMap)
	{
		// A null map leaves the activity without a marker or camera move, and the map field is not
		// updated.
		if(readyMap != null)
		{
			map = readyMap;

			// Gestures, zoom controls, the my-location button and the compass are turned on; the
			// map toolbar is turned off.
			UiSettings ms = readyMap.getUiSettings();

			ms.setTiltGesturesEnabled(true);
			ms.setZoomControlsEnabled(true);
			ms.setScrollGesturesEnabled(true);
			ms.setRotateGesturesEnabled(true);
			ms.setMyLocationButtonEnabled(true);
			ms.setCompassEnabled(true);
			ms.setMapToolbarEnabled(false);

			try
			{
				readyMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_json));
			}
			catch(Resources.NotFoundException e)
			{
				// Missing style resource: keep the default map style
			}

			// Clearing first keeps repeated onMapReady calls from stacking one marker on top of
			// another.
			map.clear();

			// The marker and the camera use the same coordinates from the static resultItem, so it
			// must already be set by onCreate.
			map.addMarker(new MarkerOptions()
				.position(new LatLng(resultItem.getLatitude(), resultItem.getLongitude()))
				.icon(BitmapDescriptorFactory.fromResource(getMapIconRes(resultItem.getNetworkType())))
			);

			// Zoom level 17 centres a close street-level view on the measurement point.
			CameraPosition cp = CameraPosition.fromLatLngZoom(new LatLng(resultItem.getLatitude(), resultItem.getLongitude()), 17);

			// Animates over 1500 ms; the null callback means nothing is notified when the
			// animation finishes or is cancelled.
			map.animateCamera(CameraUpdateFactory.newCameraPosition(cp), 1500, null);
		}
	}

	/**
	 * Maps a network type code to a marker drawable. The plain codes 1, 2 and 3 get the level-0
	 * icons, and any other code is reduced to its last two digits. For example, 121 gives 21,
	 * which selects map_icon_wlan2, and 101 gives 1, which matches no case and yields map_blank.
	 * Negative codes produce a negative remainder and also fall to map_blank.
	 */
	public static int getMapIconRes(int networkType)
	{
		// Checked before the modulo step, because 1 % 100 is 1, and 1 has no case in the switch.
		if(networkType == 1)
		{
			return R.drawable.map_icon_wlan0;
		}

		if(networkType == 2 || networkType == 3)
		{
			return R.drawable.map_icon_mobile0;
		}

		// The last two digits select the icon
		switch(networkType % 100)
		{
			case 11:
				return R.drawable.map_icon_wlan1;
			case 21:
				return R.drawable.map_icon_wlan2;
			case 31:
				return R.drawable.map_icon_wlan3;
			case 12:
			case 13:
				return R.drawable.map_icon_mobile1;
			case 22:
			case 23:
				return R.drawable.map_icon_mobile2;
			case 32:
			case 33:
				return R.drawable.map_icon_mobile3;
			case 42:
			case 43:
				return R.drawable.map_icon_mobile4;
			case 52:
			case 53:
				return R.drawable.map_icon_mobile5;
			default:
				return R.drawable.map_blank;
		}
	}

	/**
	 * Sends a "view_item" analytics event with the given item name. Calls made before onCreate
	 * sets analytics are dropped silently.
	 */
	private void logViewEvent(final String itemName)
	{
		final Bundle params = new Bundle();

		params.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);

		if(analytics != null)
		{
			analytics.logEvent("view_item", params);
		}
	}

	/**
	 * Builds the HTML shown in the result text view, with one uppercase label per line followed by
	 * its value in large, bold, coloured text. Main.unit decides whether speeds are shown in kbps
	 * or Mbps; every other row is identical in both branches.
	 */
	public String buildResultHtml(final SpeedTestResult resultItem)
	{
		// Used as the whole result when Main.unit is neither 0 nor 1.
		String result = getResources().getString(R.string.brakDanychTxt);
		// Two fixed decimals with a comma separator whatever the locale, so 25400 becomes
		// "25400,00". The pattern has no grouping, so no thousands separators appear.
		final DecimalFormat df = new DecimalFormat("0.00");
		final DecimalFormatSymbols dfs = new DecimalFormatSymbols();

		dfs.setDecimalSeparator(',');
		df.setDecimalFormatSymbols(dfs);

		// The value colour follows PrefsHelper.getUseDarkTheme, which is a different preference
		// from the getDarkMode flag that onCreate checks for the theme and background.
		final String color = (PrefsHelper.getUseDarkTheme(ScoreInfoActivity.this)) ? "#FF6600" : "#17337A";

		// Unit 0 prints the raw kbps values with the kbpsTxt suffix.
		if(Main.unit == 0)
		{
			result  =  getResources().getString(R.string.dataCzasTxt1).toUpperCase(Locale.getDefault()) + "<br>"
					+  "<big><big><font color='" + color + "'><b>" + resultItem.getDate() + "</big></big></font></b><br><br>"
					+  getResources().getString(R.string.downloadTxt).toUpperCase(Locale.getDefault()) + "<br>"
					+  "<big><big><font color='" + color + "'><b>" + df.format(resultItem.getDownloadKbps()) + "</big></big></font></b> <font color='" + color + "'>" + getResources().getString(R.string.kbpsTxt) + "</font><br><br>"
					+  getResources().getString(R.string.uploadTxt).toUpperCase(Locale.getDefault()) + "<br>"
					+  "<big><big><font color='" + color + "'><b>" + df.format(resultItem.getUploadKbps()) + "</big></big></font></b> <font color='" + color + "'>" + getResources().getString(R.string.kbpsTxt) + "</font><br><br>"
					+  getResources().getString(R.string.pingTxt).toUpperCase(Locale.getDefault()) + "<br>"
					+  "<big><big><font color='" + color + "'><b>" + resultItem.getPingText() + "</big></big></font></b> <font color='" + color + "'>" + getResources().getString(R.string.msTxt) + "</font><br><br>"
					+  getResources().getString(R.string.jitterTxt).toUpperCase(Locale.getDefault()) + "<br>"
					+  "<big><big><font color='" + color + "'><b>" + resultItem.getJitter() + "</big></big></font></b> <font color='" + color + "'>" + getResources().getString(R.string.msTxt) + "</font><br><br>"
					+  getResources().getString(R.string.ipTxt).toUpperCase(Locale.getDefault()) + "<br>"
					+  "<big><big><font color='" + color + "'><b>" + resultItem.getIpAddress()+ "</big></big></font></b><br><br>"
					+  getResources().getString(R.string.ispTxt).toUpperCase(Locale.getDefault()) + "<br>"
					+  "<big><big><font color='" + color + "'><b>" + resultItem.getIsp() + "</big></big></font></b><br><br>"
					+  getResources().getString(R.string.siecTxt).toUpperCase(Locale.getDefault()) + "<br>"
					+  "<big><big><font color='" + color + "'><b>" + resultItem.getNetworkName() + "</big></big></font></b><br><br>"
					+  getResources().getString(R.string.connectionTypeTxt).toUpperCase(Locale.getDefault()) + "<br>"
					+  "<big><big><font color='" + color + "'><b>" + resultItem.getNetworkLabel(true) + "</big></big></font></b><br><br>"
					+  getResources().getString(R.string.measurementMethodTxt).toUpperCase(Locale.getDefault()) + "<br>"
					+  "<big><big><font color='" + color + "'><b>" + (resultItem.isInterfaceMeasurement() ? getResources().getString(R.string.interfejs_sieciowy_txt) : getResources().getString(R.string.aplikacja_txt)) + "</big></big></font></b><br><br>"
					+  getResources().getString(R.string.startupTxt).toUpperCase(Locale.getDefault()) + "<br>"
					+  "<big><big><font color='" + color + "'><b>" + (resultItem.isScheduled() ? getResources().getString(R.string.scheduledValue1Txt) : getResources().getString(R.string.scheduledValue2Txt)) + "</big></big></font></b><br><br>"
					+  getResources().getString(R.string.serwerTxt).toUpperCase(Locale.getDefault()) + "<br>"
					+  "<big><big><font color='" + color + "'><b>" + resultItem.getServerLabel() + "</big></big></font></b><br><br>"
					+  getResources().getString(R.string.latitudeInfoTxt).toUpperCase(Locale.getDefault()) + "<br>"
					+  "<big><big><font color='" + color + "'><b>" + resultItem.getLatitudeText() + "</big></big></font></b><br><br>"
					+  getResources().getString(R.string.longitudeInfoTxt).toUpperCase(Locale.getDefault()) + "<br>"
					+  "<big><big><font color='" + color + "'><b>" + resultItem.getLongitudeText() + "</big></big></font></b><br><br>"
					+  getResources().getString(R.string.score_info_data_received).toUpperCase(Locale.getDefault()) + "<br>"
					+  "<big><big><font color='" + color + "'><b>" + resultItem.getDownloadMbText() + "</big></big></font></b> <font color='" + color + "'>" + getResources().getString(R.string.mbTxt) + "</font><br><br>"
					+  getResources().getString(R.string.score_info_data_sent).toUpperCase(Locale.getDefault()) + "<br>"
					+  "<big><big><font color='" + color + "'><b>" + resultItem.getUploadMbText() + "</big></big></font></b> <font color='" + color + "'>" + getResources().getString(R.string.mbTxt) + "</font>";
		}
		else if(Main.unit == 1)
		{
			// Unit 1 divides by 1000 and uses the mbpsTxt suffix, so 25400 kbps is shown as
			// "25,40". Ping, jitter and the data-volume rows are printed exactly as in unit 0.
			result  =  getResources().getString(R.string.dataCzasTxt1).toUpperCase(Locale.getDefault()) + "<br>"
					+  "<big><big><font color='" + color + "'><b>" + resultItem.getDate() + "</big></big></font></b><br><br>"
					+  getResources().getString(R.string.downloadTxt).toUpperCase(Locale.getDefault()) + "<br>"
					+  "<big><big><font color='" + color + "'><b>" + df.format(resultItem.getDownloadKbps() / 1000.0f) + "</big></big></font></b> <font color='" + color + "'>" + getResources().getString(R.string.mbpsTxt) + "</font><br><br>"
					+  getResources().getString(R.string.uploadTxt).toUpperCase(Locale.getDefault()) + "<br>"
					+  "<big><big><font color='" + color + "'><b>" + df.format(resultItem.getUploadKbps() / 1000.0f) + "</big></big></font></b> <font color='" + color + "'>" + getResources().getString(R.string.mbpsTxt) + "</font><br><br>"
					+  getResources().getString(R.string.pingTxt).toUpperCase(Locale.getDefault()) + "<br>"
					+  "<big><big><font color='" + color + "'><b>" + resultItem.getPingText() + "</big></big></font></b> <font color='" + color + "'>" + getResources().getString(R.string.msTxt) + "</font><br><br>"
					+  getResources().getString(R.string.jitterTxt).toUpperCase(Locale.getDefault()) + "<br>"
					+  "<big><big><font color='" + color + "'><b>" + resultItem.getJitter() + "</big></big></font></b> <font color='" + color + "'>" + getResources().getString(R.string.msTxt) + "</font><br><br>"
					+  getResources().getString(R.string.ipTxt).toUpperCase(Locale.getDefault()) + "<br>"
					+  "<big><big><font color='" + color + "'><b>" + resultItem.getIpAddress()+ "</big></big></font></b><br><br>"
					+  getResources().getString(R.string.ispTxt).toUpperCase(Locale.getDefault()) + "<br>"
					+  "<big><big><font color='" + color + "'><b>" + resultItem.getIsp() + "</big></big></font></b><br><br>"
					+  getResources().getString(R.string.siecTxt).toUpperCase(Locale.getDefault()) + "<br>"
					+  "<big><big><font color='" + color + "'><b>" + resultItem.getNetworkName() + "</big></big></font></b><br><br>"
					+  getResources().getString(R.string.connectionTypeTxt).toUpperCase(Locale.getDefault()) + "<br>"
					+  "<big><big><font color='" + color + "'><b>" + resultItem.getNetworkLabel(true) + "</big></big></font></b><br><br>"
					+  getResources().getString(R.string.measurementMethodTxt).toUpperCase(Locale.getDefault()) + "<br>"
					+  "<big><big><font color='" + color + "'><b>" + (resultItem.isInterfaceMeasurement() ? getResources().getString(R.string.interfejs_sieciowy_txt) : getResources().getString(R.string.aplikacja_txt)) + "</big></big></font></b><br><br>"
					+  getResources().getString(R.string.startupTxt).toUpperCase(Locale.getDefault()) + "<br>"
					+  "<big><big><font color='" + color + "'><b>" + (resultItem.isScheduled() ? getResources().getString(R.string.scheduledValue1Txt) : getResources().getString(R.string.scheduledValue2Txt)) + "</big></big></font></b><br><br>"
					+  getResources().getString(R.string.serwerTxt).toUpperCase(Locale.getDefault()) + "<br>"
					+  "<big><big><font color='" + color + "'><b>" + resultItem.getServerLabel() + "</big></big></font></b><br><br>"
					+  getResources().getString(R.string.latitudeInfoTxt).toUpperCase(Locale.getDefault()) + "<br>"
					+  "<big><big><font color='" + color + "'><b>" + resultItem.getLatitudeText() + "</big></big></font></b><br><br>"
					+  getResources().getString(R.string.longitudeInfoTxt).toUpperCase(Locale.getDefault()) + "<br>"
					+  "<big><big><font color='" + color + "'><b>" + resultItem.getLongitudeText() + "</big></big></font></b><br><br>"
					+  getResources().getString(R.string.score_info_data_received).toUpperCase(Locale.getDefault()) + "<br>"
					+  "<big><big><font color='" + color + "'><b>" + resultItem.getDownloadMbText() + "</big></big></font></b> <font color='" + color + "'>" + getResources().getString(R.string.mbTxt) + "</font><br><br>"
					+  getResources().getString(R.string.score_info_data_sent).toUpperCase(Locale.getDefault()) + "<br>"
					+  "<big><big><font color='" + color + "'><b>" + resultItem.getUploadMbText() + "</big></big></font></b> <font color='" + color + "'>" + getResources().getString(R.string.mbTxt) + "</font>";
		}

		return result;
	}

	/**
	 * Prefers the link built from getPlResultId(), and falls back to the link built from getServerResultId() only when getPlResultId() is
	 * empty. onCreate hides the share button when both are empty.
	 */
	public void shareResult()
	{
		// Logged before the chooser opens, so the event is sent even if the user then cancels the
		// share.
		logViewEvent("i_results_view_share");

		final Intent intent = new Intent(Intent.ACTION_SEND);
		final String mobileLink = "https://www.results-portal.example/result/mobile/" + resultItem.getServerResultId();

		String resultLink = !TextUtils.isEmpty(resultItem.getPlResultId())
							? "http://www.measure-site.example/wynik/" + resultItem.getPlResultId()
							: mobileLink;

		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.mojeWynikiTxt));
		// The shared text is share_score_txt, a single space and then the chosen link;
		// mojeWynikiTxt is used as the subject.
		intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_score_txt) + " " + resultLink);

		// Wrapping the intent in a chooser lets the user pick the target app, with
		// wybierzAkcjePublikacjiTxt as the chooser title.
		startActivity(Intent.createChooser(intent, getResources().getString(R.string.wybierzAkcjePublikacjiTxt)));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// setTheme must run before setContentView, because the theme only affects views inflated
		// after it is set.
		super.onCreate(savedInstanceState);
		Bundle b;

		// Dark mode takes priority. Otherwise getAlternativeInterfaceColorsUpdated picks
		// BradeTecTheme when true and BradeTecThemeAlternative when false.
		if(PrefsHelper.getDarkMode(getApplicationContext()))
		{
			setTheme(R.style.BradeTecThemeDark);
		}
		else if(PrefsHelper.getAlternativeInterfaceColorsUpdated(getApplicationContext()))
		{
			setTheme(R.style.BradeTecTheme);
		}
		else
		{
			setTheme(R.style.BradeTecThemeAlternative);
		}

		setContentView(R.layout.activity_score_info);

		View infoMainLayout = findViewById(R.id.result_info_main_layout);

		// The dark background colour matches the dark theme, and every other case gets white.
		if(infoMainLayout != null)
		{
			if(PrefsHelper.getDarkMode(getApplicationContext()))
			{
				infoMainLayout.setBackgroundColor(Color.parseColor("#242424"));
			}
			else
			{
				infoMainLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
			}
		}

		// With no extras at all, the static resultItem from an earlier launch is kept and shown
		// again.
		if((b = getIntent().getExtras()) != null)
		{
			resultItem = (SpeedTestResult)b.getSerializable("result_item");
		}

		// Every branch below reads resultItem; without one the activity returns result code 2 and
		// closes.
		if(resultItem != null)
		{
			LinearLayout mapPanel = (LinearLayout)findViewById(R.id.result_info_map_panel);

			// Copying the inflated params keeps their size fields as a starting point before the
			// height, width and margins are overridden.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mapPanel.getLayoutParams());

			// Example for a screen height of 2000 px: the map panel is 600 px tall, with 100 px
			// margins on the left, top and right.
			params.height = Main.getScreenHeight(this) * 3 / 10;
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;

			int margin = Main.getScreenHeight(this) / 20;

			params.setMargins(margin, margin, margin, 0);

			mapPanel.setLayoutParams(params);

			ScrollView contentPanel = (ScrollView)findViewById(R.id.result_info_data_content);

			params = new RelativeLayout.LayoutParams(contentPanel.getLayoutParams());

			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;

			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			// Placing the text panel below the map panel keeps the two from overlapping while the
			// map panel is visible.
			params.addRule(RelativeLayout.BELOW, R.id.result_info_map_panel);

			margin = Main.getScreenHeight(this) / 20;

			params.setMargins(margin, margin, margin, margin);

			contentPanel.setLayoutParams(params);

			// 91/181 mark a result without a location
			if(resultItem.getLatitude() != 91.0 && resultItem.getLongitude() != 181.0)
			{
				// This branch is the only code here that makes the map panel visible; results at
				// the sentinel position never request a map.
				mapPanel.setVisibility(View.VISIBLE);

				SupportMapFragment smf = (SupportMapFragment)this.getSupportFragmentManager().findFragmentById(R.id.result_info_map);

				// The map loads asynchronously, and onMapReady runs later with the ready map.
				smf.getMapAsync(this);
			}

			final RelativeLayout headerLayout = (RelativeLayout)findViewById(R.id.result_info_header_layout);
			final ImageView btnRemoveResult = (ImageView)findViewById(R.id.result_info_remove_btn);
			final ImageView btnShareResult = (ImageView)findViewById(R.id.result_info_share_btn);
			final TextView resultLabel = (TextView)findViewById(R.id.result_info_data_txt);

			if(headerLayout != null)
			{
				final LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(headerLayout.getLayoutParams());
				// The header takes 10% of the screen height, which is 200 px on a 2000 px screen.
				llParams.height = Main.getScreenHeight(this) * 10 / 100;
				llParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

				headerLayout.setLayoutParams(llParams);

				if(PrefsHelper.getDarkMode(getApplicationContext()))
				{
					headerLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.header_bg_dark_mode));
				}
				else
				{
					headerLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.header_bg));
				}
			}

			if(btnRemoveResult != null)
			{
				final RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(btnRemoveResult.getLayoutParams());

				// The remove button is a square the same height as the header. Its top and bottom
				// padding of 7/200 of the screen height (70 px on 2000 px) shrinks the icon inside
				// it.
				rlParams.height = rlParams.width = (Main.getScreenHeight(this) * 10 / 100);

				rlParams.addRule(RelativeLayout.CENTER_VERTICAL);
				rlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

				btnRemoveResult.setLayoutParams(rlParams);
				btnRemoveResult.setPadding(0, Main.getScreenHeight(this) * 7 / 200, 0, Main.getScreenHeight(this) * 7 / 200);

				if(PrefsHelper.getDarkMode(getApplicationContext()))
				{
					// In light mode the icon from the layout is kept.
					btnRemoveResult.setImageDrawable(getResources().getDrawable(R.drawable.remove_icon_dark_mode));
				}
			}

			if(btnShareResult != null)
			{
				final RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(btnShareResult.getLayoutParams());

				// This is sized the same way as the remove button, but anchored to the right edge
				// instead of the left.
				rlParams.height = rlParams.width = (Main.getScreenHeight(this) * 10 / 100);

				rlParams.addRule(RelativeLayout.CENTER_VERTICAL);
				rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				btnShareResult.setLayoutParams(rlParams);
				btnShareResult.setPadding(0, Main.getScreenHeight(this) * 7 / 200, 0, Main.getScreenHeight(this) * 7 / 200);

				if(PrefsHelper.getDarkMode(getApplicationContext()))
				{
					btnShareResult.setImageDrawable(getResources().getDrawable(R.drawable.share_icon_dark_mode));
				}
			}

			// Sharing needs at least one result ID to build a link, so the button is hidden only
			// when both IDs are empty.
			if(TextUtils.isEmpty(resultItem.getServerResultId()) && TextUtils.isEmpty(resultItem.getPlResultId()))
			{
				btnShareResult.setVisibility(View.GONE);
			}
			else
			{
				btnShareResult.setVisibility(View.VISIBLE);
			}

			if(btnRemoveResult != null)
			{
				btnRemoveResult.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent();

						// Result code 3 tells the calling activity to remove this result; the
						// intent carries no extras.
						setResult(3, intent);

						ScoreInfoActivity.this.finish();
					}
				});
			}

			if(btnShareResult != null)
			{
				btnShareResult.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						shareResult();
					}
				});
			}

			if(resultLabel != null)
			{
				resultLabel.setText(Html.fromHtml(buildResultHtml(resultItem)));
			}
		}
		else
		{
			// Result code 2 reports that no result was available to show.
			setResult(2, new Intent());

			finish();
		}

		// This is set even when finish() was called above, so the "i_results_view" event below is
		// logged in both cases.
		analytics = FirebaseAnalytics.getInstance(this);

		logViewEvent("i_results_view");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Turns off the transition animation when the activity leaves the foreground.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}
