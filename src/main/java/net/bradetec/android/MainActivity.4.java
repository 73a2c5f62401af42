package net.bradetec.android;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.OnTokenCanceledListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	private static int fixAgeGuard;

	private static int displayIndex;

	static long lastFixTimeMillis;

	private static long lastSampleTime;

	private int fireMode;
	private String fireTextColor;
	private String accentColor;
	private String barColor;
	private int fireFailVariant;
	private String statusMessage;
	private String defaultFireMsg;
	private String fireAppPackage;
	private String referrerSource;
	private int fireClickMode;
	private int fireLastState;

	//dialog disconnect
	Dialog dialogDisconnect;

	Dialog dialogPermission;

	private FirebaseAnalytics analytics;

	private InstallReferrerClient adHelper;

	private FusedLocationProviderClient locationClient;

	private String savedLabel;

	private String savedValue;

	private ResultsDatabase resultsDatabase;

	private boolean initialized;

	private TestState testState = new TestState();

	JSONObject deviceInfo = new JSONObject();
	/**
	 * A longitude of 181 and a latitude of 91 lie outside the valid ranges of ±180 and ±90, so
	 * these mark "no fix yet".
	 */
	double defaultLongitude = 181.0;
	double defaultLatitude = 91.0;
	double accuracy = 0.0;
	/**
	 * -999 and -1 are "no value" markers in the reported fields, not measurements.
	 */
	double altitude = -999.0;
	double downloadSpeed = -1.0;
	double speedAccuracyKmh = -1.0;
	double fixAgeSeconds = -1.0;
	double fixElapsedSeconds = -1.0;
	long lastReportTime = 0L;
	int angleOffset = 0;
	int angleStep = -3;
	int bearer = -1;

	private int loadStep = 0;

	private String lastTestsError = "";

	private List availableServers = null;

	private void logItemEvent(String itemName) {
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
		if(analytics != null)
			analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
	}

	private void logItemVariantEvent(String itemName, int itemVariant) {
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
		bundle.putInt(FirebaseAnalytics.Param.ITEM_VARIANT, itemVariant);
		if(analytics != null)
			analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
	}

	/**
	 * Builds a JSON array text of server ids, for example "[12,7,30]". An empty list gives "[]".
	 */
	private String serverIdsJson() {
		List srvs = getAvailableServers(true);
		String out = "[";
		for(int j = 0; j < srvs.size(); j++)
		{
			if(j == 0)
				out += ((ServerNode)srvs.get(j)).getServerId();
			else
				out += ("," + ((ServerNode)srvs.get(j)).getServerId());
		}
		out += "]";
		return out;
	}

	//load ad
	private void loadAd()
	{
		// Ads load only after the shared initialization flag is set. The ad view lives in the
		// parent activity's layout.
		if(Main.adsInitialized.get())
		{
			Main.adHidden = false;
			final AdView mAdView = (AdView) MainActivity.this.getParent().findViewById(R.id.main_ad);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(mAdView != null)
					{
						mAdView.setEnabled(true);
						mAdView.setAdListener(new AdListener() {
							@Override
							public void onAdLoaded() {
								//show ad when loaded
								mAdView.setVisibility(View.VISIBLE);

								//force header b/c of layout changes
								postDoubleValue("layout", 0.0D);
							}

							@Override
							public void onAdOpened() {
							}

							@Override
							public void onAdClosed() {
							}
						});
						AdRequest adRequest = new AdRequest.Builder().build();
						mAdView.loadAd(adRequest);
					}
				}
			});
		}
	}

	//open server select
	@SuppressWarnings("unchecked")
	private void openServerPicker() {
		// The picker opens only with more than one server and no open socket or pending upload.
		if(Main.testsServer != null && Main.history != null && Main.history.size() > 1 && !BradeTecApp.socketOpen && !BradeTecApp.pendingUpload)
		{
			//search for default server
			if(!TextUtils.isEmpty(Main.testsServer) && !Main.testsServer.equals("-1"))
			{
				ServerNode sn = null;
				for(int i = 0; i < Main.history.size(); i++)
				{
					// Ids are compared as decimal strings against testsServer, where "-1" means
					// automatic selection.
					if(Integer.valueOf(((ServerNode)Main.history.get(i)).getServerId()).toString().equals(Main.testsServer))
					{
						sn = (ServerNode)Main.history.get(i);
						break;
					}
				}
				//highlight default server
				if(sn != null)
				{
					// Moving the default server to index 0 lists it right after the auto-select
					// entry.
					Main.history.remove(sn);
					Main.history.add(0, sn);
				}
			}

			final ArrayList<ServerOption> radioItems = new ArrayList<ServerOption>();
			// The auto-select entry is always first, and its value "-1" is what gets stored when
			// it is picked.
			radioItems.add(new ServerOption(getResources().getString(R.string.autoselect_txt1), getResources().getString(R.string.autoselect_txt2), "-1"));
			for(int i = 0; i < Main.history.size(); i++)
			{
				//check element
				radioItems.add(new ServerOption(((ServerNode)Main.history.get(i)).getName(), ((ServerNode)Main.history.get(i)).getCountry(), Integer.valueOf(((ServerNode)Main.history.get(i)).getServerId()).toString()));
				if(Main.testsServer.equals(Integer.valueOf(((ServerNode)Main.history.get(i)).getServerId()).toString()))
				{
				}
			}

			//prepare dialog
			if (PrefsHelper.getDarkMode(MainActivity.this)) {
				dialogPermission = new Dialog(MainActivity.this, R.style.Theme_Dialog_Translucent_ThemeDark);
			}
			else {
				dialogPermission = new Dialog(MainActivity.this, R.style.Theme_Dialog_Translucent);
			}
			//no header
			dialogPermission.requestWindowFeature(Window.FEATURE_NO_TITLE);
			//inflate dialog layout
			LayoutInflater inflater = LayoutInflater.from(this);
			View autoView = inflater.inflate(R.layout.custom_list_dialog, null);

			// set the custom font in the TextViews
			TextView customListTitle = (TextView) autoView.findViewById(R.id.customListTitle);
			customListTitle.setText(getResources().getString(R.string.wybierzSerwerTxt));

			//configure server add button
			RelativeLayout customListServer = (RelativeLayout) autoView.findViewById(R.id.customListServer);
			if(customListServer != null)
			{
				customListServer.setVisibility(View.VISIBLE);
				customListServer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							String langCode = "";
							// Uses a language-specific path when the locale has a language, and
							// the site root otherwise.
							if(!TextUtils.isEmpty(Locale.getDefault().getLanguage()))
								langCode = "https://www.speedcheck.example/"+Locale.getDefault().getLanguage();
							else
								langCode = "https://www.speedcheck.example";
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(langCode+"/add-your-server/")));
						}
						catch (android.content.ActivityNotFoundException anfe) {
						}
					}
				});
			}

			ImageView customListServerImg = (ImageView) autoView.findViewById(R.id.customListServerImg);
			if(customListServerImg != null)
			{
				Drawable d = getResources().getDrawable(R.drawable.plus_icon);
				// mutate() keeps the tint from changing other users of the same drawable resource.
				if(!PrefsHelper.getUseDarkTheme(MainActivity.this))
					d.mutate().setColorFilter(0xFF17337A, PorterDuff.Mode.SRC_IN);
				else
					d.mutate().setColorFilter(0xFFFF6600, PorterDuff.Mode.SRC_IN);
				customListServerImg.setImageDrawable(d);
			}

			TextView customListServerTxt = (TextView) autoView.findViewById(R.id.customListServerTxt);
			if(customListServerTxt != null)
			{
				customListServerTxt.setText(Html.fromHtml("<big><b>"+getResources().getString(R.string.add_server_txt1)+"</b></big><br><small>"+getResources().getString(R.string.add_server_txt2)+"</small>"));
			}

			//create list
			final View actView = (View) autoView;
			int itemLayout = R.layout.radio_btn;
			if(!PrefsHelper.getUseDarkTheme(MainActivity.this))
				itemLayout = R.layout.radio_btn_light;
			ListView listView = (ListView) actView.findViewById(android.R.id.list);
			final RadioItemAdapter dataAdapter = new RadioItemAdapter(MainActivity.this, itemLayout, radioItems, Main.testsServer);
			listView.setAdapter(dataAdapter);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					PrefsHelper.setTestsServer(MainActivity.this, radioItems.get(position).getValue());
					Main.testsServer = radioItems.get(position).getValue();
					//refresh server button text
					Button pickServerButton = (Button) MainActivity.this.findViewById(R.id.pickServerButton);
					if(pickServerButton != null) {
						pickServerButton.setText(getServerLabel(true));
					}
					dialogPermission.dismiss();
				}
			});

			//setup search
			EditText customListServerSearchEdt = (EditText) actView.findViewById(R.id.customListServerSearchEdt);
			if(customListServerSearchEdt != null)
			{
				customListServerSearchEdt.setVisibility(View.VISIBLE);
				customListServerSearchEdt.setBackgroundColor(0xFFEEEEEE);
				customListServerSearchEdt.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						//reload listview
						dataAdapter.filterItems(s);
					}
				});
			}

			dialogPermission.setCancelable(true);
			dialogPermission.setCanceledOnTouchOutside( true );
			dialogPermission.setContentView(autoView);
			// Skipping show() while the activity is finishing avoids attaching a dialog to a
			// window that is going away.
			if(!MainActivity.this.isFinishing())
				dialogPermission.show();
		}
	}

	//show feedback dialog
	private void maybeShowFeedback()
	{
		int c = PrefsHelper.getTestsCounter(MainActivity.this);
		final int dialogsInterval = PrefsHelper.getVoteInterval(getApplicationContext());
		if(PrefsHelper.getFeedbackDialogShown(MainActivity.this))
		{
			//show every dialogsInterval measurement
			if(dialogsInterval <= 0)
				c = -1;
			// A counter of -1 never reaches 0, so an interval of zero or less disables repeat
			// dialogs and also avoids a modulo by zero. With interval 5, a stored 4 becomes
			// (4+1)%5 = 0 and the dialog is posted.
			if(c != -1)
				c = (c+1)%dialogsInterval;
			PrefsHelper.setTestsCounter(MainActivity.this, c);
			//show vote dialog if possible
			if(c == 0 && PrefsHelper.getVipCounter(MainActivity.this) < 15)
			{
				postHeaderText("feedbackDialog", "");
			}
		}
		else
		{
			//show first feedback dialog
			if(PrefsHelper.getVipCounter(MainActivity.this) < 15)
			{
				PrefsHelper.setFeedbackDialogShown(MainActivity.this, true);
				postHeaderText("feedbackDialog", "");
			}
		}
	}

	//fire banner
	private void updateFireBanner() {
		boolean isFireInstalled = false;
		PackageManager manager = getPackageManager();
		if(manager != null && !TextUtils.isEmpty(fireAppPackage))
			isFireInstalled = NetworkInfoCollector.isPackageInstalled(fireAppPackage, manager);
		else
			isFireInstalled = TextUtils.isEmpty(fireAppPackage);
		// The banner shows only when the target app is absent, fireMode is 1 and the stored
		// counter is exactly 0.
		if(!isFireInstalled && fireMode == 1 && PrefsHelper.getFireCounter(MainActivity.this) == 0)
		{
			final RelativeLayout fireLayout = (RelativeLayout) findViewById(R.id.fireLayout);
			final TextView downloadFireTxt = (TextView) findViewById(R.id.downloadFireTxt);
			final CloseFireButton closeFireBtn = (CloseFireButton) findViewById(R.id.closeFireBtn);

			if(fireLayout != null && downloadFireTxt != null && closeFireBtn != null)
			{
				// Log fire banner view
				logItemEvent("a_fire_show");

				fireLayout.setVisibility(View.VISIBLE);
				downloadFireTxt.setText(defaultFireMsg);
				downloadFireTxt.setTextColor(Color.parseColor(fireTextColor));
				// The text size scales with the banner width and the message length. For example,
				// 1.5*(1080*0.8)/40 characters gives 32.4 px.
				downloadFireTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1.5F*(Main.getScreenWidth(MainActivity.this)*0.8F)/defaultFireMsg.length());

				CircleButton startBtn = (CircleButton) findViewById(R.id.startButton);
				RelativeLayout headerLayout = (RelativeLayout) MainActivity.this.getParent().findViewById(R.id.header_layout);
				int btnLayoutMargin = 20;

				if(startBtn != null && headerLayout != null)
				{
					int []pos1 = new int[2];
					startBtn.getLocationInWindow(pos1);
					int []pos2 = new int[2];
					headerLayout.getLocationInWindow(pos2);
					// The margin centres the banner between the header's bottom (10% of screen
					// height) and the button top minus a quarter of the screen width. With button
					// y 1200, width 1080, header y 0 and height 1920, this is (1200-270-192)/2 =
					// 369, plus 6*1920/200 = 57, giving 426. Integer division truncates each step.
					btnLayoutMargin = ((pos1[1]-((Main.getScreenWidth(MainActivity.this)*5)/20))-(pos2[1]+(10*Main.getScreenHeight(MainActivity.this))/100))/2;
					btnLayoutMargin += (6*Main.getScreenHeight(MainActivity.this))/200;
				}

				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( fireLayout.getLayoutParams() );
				// The banner is 6% of screen height tall and 80% of screen width wide, so 115 by
				// 864 px on a 1080x1920 screen.
				layoutParams.height = (6*Main.getScreenHeight(MainActivity.this))/100;
				layoutParams.width = ((Main.getScreenWidth(MainActivity.this)*80)/100);
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				layoutParams.addRule(RelativeLayout.ABOVE, R.id.startButton);
				layoutParams.setMargins(0, 0, 0, btnLayoutMargin);
				fireLayout.setLayoutParams(layoutParams);

				GradientDrawable gd = new GradientDrawable();
				gd.setShape(GradientDrawable.RECTANGLE);
				gd.setCornerRadius(10);
				gd.setColor(Color.parseColor(accentColor));
				gd.setStroke(2, Color.parseColor(barColor));
				Drawable background = (Drawable) gd;
				fireLayout.setBackgroundDrawable(background);

				//add layout button
				if(fireClickMode == 1 || fireClickMode == 2)
				{
					closeFireBtn.setVisibility(View.VISIBLE);

					RelativeLayout.LayoutParams lpCloseFireBtn = new RelativeLayout.LayoutParams( closeFireBtn.getLayoutParams() );
					// The close button is a square half the banner height. The negative margins
					// pull it back by half its size, so it sits over the banner's top-right
					// corner.
					lpCloseFireBtn.height = layoutParams.height/2;
					lpCloseFireBtn.width = layoutParams.height/2;
					lpCloseFireBtn.addRule(RelativeLayout.ABOVE, R.id.fireLayout);
					lpCloseFireBtn.addRule(RelativeLayout.RIGHT_OF, R.id.fireLayout);
					lpCloseFireBtn.setMargins(-(lpCloseFireBtn.height/2), 0, 0, -(lpCloseFireBtn.height/2));
					closeFireBtn.setLayoutParams(lpCloseFireBtn);

					closeFireBtn.setText("x");
					closeFireBtn.setColors(Color.parseColor(accentColor), Color.parseColor(fireTextColor), Color.parseColor(fireTextColor));

					//set on click listener of button
					closeFireBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							closeFireBtn.setVisibility(View.GONE);
							fireLayout.setVisibility(View.GONE);
							// In mode 1 one close hides the banner for good, since the counter -1
							// fails the "== 0" check. In mode 2 the first close only sets the flag
							// and restores the counter to fireLastState, and the second close
							// hides it for good.
							if(fireClickMode == 1)
							{
								PrefsHelper.setFireCounter(MainActivity.this, -1);
								//log user click event
								logItemEvent("a_fire_click_1");
							}
							else if(fireClickMode == 2)
							{
								//close when user clicks for the second time
								if(PrefsHelper.getFireShouldDisappear(MainActivity.this))
								{
									PrefsHelper.setFireCounter(MainActivity.this, -1);
									//log user click event
									logItemEvent("a_fire_click_2");
								}
								else
								{
									PrefsHelper.setFireShouldDisappear(MainActivity.this, true);
									PrefsHelper.setFireCounter(MainActivity.this, fireLastState);
									//log user click event
									logItemEvent("a_fire_click_3");
								}
							}
						}
					});
				}

				//set click listener of main layout
				fireLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//log user click event
						logItemEvent("a_fire_click");
						try {
							// The store app URI is tried first and the web URL second. %3D is an
							// encoded '=', so the referrer reads "utm_source=<source>". If both
							// launches fail, only the failure event is logged.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+fireAppPackage+"&referrer=utm_source%3D"+referrerSource)));
						}
						catch (android.content.ActivityNotFoundException anfe) {
							try {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+fireAppPackage+"&referrer=utm_source%3D"+referrerSource)));
							}
							catch (android.content.ActivityNotFoundException anfe2) {
								//log failed to download
								logItemVariantEvent("a_fire_fail", fireFailVariant);
							}
						}
					}
				});
			}
		}
	}

	//show custom toast
	private void showCustomToast(CharSequence msg)
	{
		//display custom toast
		LayoutInflater inflater = getLayoutInflater();
		View layout = null;
		if(PrefsHelper.getDarkMode(MainActivity.this))
			layout = inflater.inflate(R.layout.custom_toast_layout_dark_mode,(ViewGroup) findViewById(R.id.toast_layout_root));
		else
			layout = inflater.inflate(R.layout.custom_toast_layout,(ViewGroup) findViewById(R.id.toast_layout_root));

		// set a message
		TextView text = (TextView) layout.findViewById(R.id.toastText);
		text.setText(msg);

		// Toast
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}

	//request location
	private void requestLocation() {
		boolean hasLocationAccess;
		// Access counts as granted when either the fine or the coarse permission is granted.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			hasLocationAccess = false;
		} else {
			hasLocationAccess = true;
		}

		// Reset per-fix fields before starting a new request
		fixAgeSeconds       = -1;
		downloadSpeed       = -1;
		speedAccuracyKmh       = -1;

		if(hasLocationAccess && locationClient != null)
		{
			// Cached last fix
			locationClient.getLastLocation()
					.addOnSuccessListener(this, new OnSuccessListener<Location>() {
						@Override
						public void onSuccess(Location loc) {
							if (loc != null) {
								defaultLatitude = loc.getLatitude();
								defaultLongitude = loc.getLongitude();
								accuracy = loc.getAccuracy();
								int apiLevel = Build.VERSION.SDK_INT;

								// Both timestamps come from the elapsed-realtime clock, so
								// wall-clock changes do not affect the age. Dividing nanoseconds
								// by 1e9 gives seconds: a difference of 2,500,000,000 ns becomes
								// 2.5.
								final double ageMs = (SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos()) / 1_000_000_000.0;
								fixElapsedSeconds   = ageMs;
								altitude = loc.getAltitude();
								angleOffset = locationProviderCode(loc.getProvider());
								// The value 2 marks a cached fix. The fresh-fix callback writes
								// -1, and the initial value -3 means neither callback has run.
								angleStep = 2;
								bearer = loc.isFromMockProvider() ? 1 : 0;

								fixAgeSeconds = (SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos()) / 1_000_000_000.0;
								// Speed counts only for a cached fix less than 60 seconds old. An
								// older fix reports -1 for speed and speed accuracy rather than a
								// stale value.
								if(fixAgeSeconds < 60) {
									// Multiplying m/s by 3.6 gives km/h, so 10 m/s becomes 36
									// km/h.
									downloadSpeed = loc.getSpeed() * 3.6; // m/s -> km/h
									// Speed accuracy is read only on API 26 and later. On older
									// devices it keeps the -1 set by the reset before the request.
									if (apiLevel >= 26)
										speedAccuracyKmh = loc.getSpeedAccuracyMetersPerSecond() * 3.6; // m/s -> km/h
								}
								else
								{
									downloadSpeed = -1;
									speedAccuracyKmh = -1;
								}

								// A cached fix has no request latency, so 0 is reported. Only the
								// fresh fix stores the elapsed milliseconds here.
								lastReportTime = 0;

								// Both callbacks write the same keys, so a later fresh fix
								// overwrites the cached values. org.json rejects NaN and infinite
								// doubles with JSONException, which is ignored here.
								if (deviceInfo != null) {
									try {
										deviceInfo.put("36",      lastReportTime);
										deviceInfo.put("37",             fixElapsedSeconds);
										deviceInfo.put("53",          angleStep);
										deviceInfo.put("64",          bearer);
										deviceInfo.put("308",              altitude);
										deviceInfo.put("317",                 downloadSpeed);
										deviceInfo.put("319",        speedAccuracyKmh);
										deviceInfo.put("37b",  fixAgeSeconds);
									} catch (JSONException e) {
										// ignore...
									}
								}
							}
						}
					});

			// Then request a fresh fix
			CurrentLocationRequest clr = (new CurrentLocationRequest.Builder()).b(15000L).c(0).build();
			// The start time is taken just before the fresh request, so the fresh-fix callback can
			// report request latency in milliseconds.
			lastSampleTime = System.currentTimeMillis();
			locationClient.getCurrentLocation(clr, new CancellationToken() {
				@Override
				public boolean isCancellationRequested() {
					return false;
				}

				@Override
				public CancellationToken onCanceledRequested(OnTokenCanceledListener listener) {
					return null;
				}
			})
					.addOnSuccessListener(this, new OnSuccessListener<Location>() {
						@Override
						public void onSuccess(Location loc) {
							if (loc != null) {
								defaultLatitude = loc.getLatitude();
								defaultLongitude = loc.getLongitude();
								accuracy = loc.getAccuracy();
								final double ageMs = (SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos()) / 1_000_000_000.0;
								fixElapsedSeconds   = ageMs;
								altitude = loc.getAltitude();
								angleOffset = locationProviderCode(loc.getProvider());
								angleStep = -1;
								bearer = loc.isFromMockProvider() ? 1 : 0;

								final long end = System.currentTimeMillis();
								lastReportTime = end-lastSampleTime;
								lastFixTimeMillis = end;

								// The fresh-fix callback does not recompute speed or fix age. It
								// reports the values left by the cached-fix callback, or -1 from
								// the reset if that callback did not set them.
								if (deviceInfo != null) {
									try {
										deviceInfo.put("36",      lastReportTime);
										deviceInfo.put("37",             fixElapsedSeconds);
										deviceInfo.put("53",          angleStep);
										deviceInfo.put("64",          bearer);
										deviceInfo.put("308",              altitude);
										deviceInfo.put("317",                 downloadSpeed);
										deviceInfo.put("319",        speedAccuracyKmh);
										deviceInfo.put("37b",  fixAgeSeconds);
									} catch (JSONException e) {
										// ignore...
									}
								}
							} else {
								if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
									checkLocationPermission();
								}
							}
						}
					})
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
								checkLocationPermission();
							}
						}
					});
		}
		else if (hasLocationAccess) {
			checkLocationPermission();
		}
	}

	// Map the fused provider string to a small code for deviceInfo reporting.
	private int locationProviderCode(final String provider) {
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			return 1;
		} else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
			return 2;
		} else if (provider.equals(LocationManager.PASSIVE_PROVIDER)) {
			return 3;
		} else if (provider.equals(LocationManager.FUSED_PROVIDER)) {
			// Disambiguate fused by inspecting which underlying LocationManager providers are live.
			final LocationManager manager =
					(LocationManager) getSystemService(Context.LOCATION_SERVICE);
			boolean gpsOn = false;
			boolean netOn = false;
			if (manager != null) {
				gpsOn = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				netOn = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			}
			if (gpsOn && netOn)  return 4;
			if (gpsOn  && !netOn) return 5;
			if (!gpsOn && netOn) return 6;
			if (!gpsOn && !netOn) return 7;
		}
		return 0;
	}

	//remove ads
	public void removeAds()
	{
		if(Main.tracker != null)
		{
			Main.pendingAdTimer = true;
			Main.tracker.launchPurchase(MainActivity.this, "bradetec_ads_removal");
		}
	}

	//read install referrer
	public void fetchConfig()
	{
		adHelper = InstallReferrerClient.newBuilder(this).build();
		adHelper.startConnection(new InstallReferrerStateListener() {
			@Override
			public void onInstallReferrerSetupFinished(int responseCode) {
				// Response code 0 is the OK code of the install referrer API. Only in that case is
				// the referrer read and the connection ended.
				if (responseCode == 0) {
					readUtmSource();
					adHelper.endConnection();
				}
			}
			@Override
			public void onInstallReferrerServiceDisconnected() {
			}
		});
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context routes view inflation through ViewPump, so its interceptors
		// apply to every view of this activity.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

}
