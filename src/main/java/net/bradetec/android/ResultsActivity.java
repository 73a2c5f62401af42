/*
 * Displays the stored speed test results either as a sortable list or as a clustered map, inside a
 * parent tab activity that owns the menu, header, CSV and mode buttons. onResume wires those
 * buttons and the column headers, restores the saved mode and starts LoadResultsTask, which reads
 * the rows into the static results list on the UI thread; its onPostExecute step binds a new
 * ResultsListAdapter and, in map mode, requests the map so onMapReady builds a ClusterManager with
 * a renderer and two info window adapters. The map, cluster manager, selections and results are
 * static fields shared with the static nested classes, and onPause detaches the listeners and
 * nulls that state, so each resume rebuilds it. Opening a list row starts a detail activity with
 * request code 3, and a reply of RESULT_FIRST_USER + 2 keeps selectedId so the next resume deletes
 * that result before reloading. The CSV button hands the adapter's text to a folder picker with
 * request code 2, and onActivityResult writes it there.
 */
package net.bradetec.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import documents.DocumentFile;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;
import io.github.inflationx.calligraphy3.TypefaceUtils;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ResultsActivity extends FragmentActivity implements OnMapReadyCallback, ClusterManager.OnClusterClickListener, ClusterManager.OnClusterInfoWindowClickListener, ClusterManager.OnClusterItemClickListener, ClusterManager.OnClusterItemInfoWindowClickListener {

    /**
     * Created anew by each LoadResultsTask.onPreExecute and dismissed by showResults or onPause;
     * onPause also sets it to null, which the task callbacks check before use.
     */
    Dialog progressDialog		= null;

	/**
	 * These fields are static so the static renderer, listener and adapters can reach them. onMapReady
	 * replaces map on each call, while onPause sets clusterManager and the selections to null.
	 */
	private static GoogleMap map = null;
	private static ClusterManager<ServerLocation> clusterManager = null;


	/**
	 * Starts at 13, the map's maximum zoom, and is then refreshed by cameraChangeListener;
	 * ClusterMarkerRenderer groups items only while it is 9 or less.
	 */
	private static float currentZoom = 13.0f;
	/**
	 * Set by the cluster click listener in onMapReady and read by AverageInfoWindowAdapter; a null
	 * value leaves that window with its no-data text.
	 */
	private static Cluster<ServerLocation> selectedCluster = null;
	/**
	 * Set by the item click listener in onMapReady and read by ResultInfoWindowAdapter when it
	 * builds the window for a single marker.
	 */
	private static ServerLocation selectedResult = null;


	/**
	 * Replaced with a new list by each load run on the UI thread, then read by showResults and
	 * onMapReady; onPause empties it and sets it to null.
	 */
	private static ArrayList<SpeedTestResult> results = new ArrayList<>();
	/**
	 * Built by showResults on each load and used by the row click listener and the CSV button; it
	 * is null before the first load finishes and after onPause.
	 */
	private ResultsListAdapter adapter = null;
	/**
	 * Each load assigns a new instance here and closes it when reading ends; onPause and onDestroy
	 * close whatever instance is held.
	 */
	private ResultsDatabase database;
	/**
	 * Id of the result last opened from the list, or -1 for none. onResume passes it to
	 * LoadResultsTask as the id to delete, and onActivityResult resets it to -1 for every reply
	 * except RESULT_FIRST_USER + 2. Being static, it survives a new instance of the activity.
	 */
	private static int selectedId = -1;

	/**
	 * Set in onCreate; logViewEvent skips logging while it is null.
	 */
	private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Holds the CSV bytes between requestCsvSave and the folder picker's reply, since the reply
     * arrives later in onActivityResult; case 2 writes nothing while it is null.
     */
    private byte[] csvFileContent = null;
    /**
     * debugTapCount and lastTappedHeader count header taps made in the cycle date, connection,
     * download, upload, ping. lastTappedHeader holds the last tapped header: date 0, connection 1,
     * download 2, upload 3, ping 4. A tap adds one to debugTapCount only when lastTappedHeader
     * shows the header just before it in that cycle. A tap out of order does not reset the count.
     * lastTappedHeader starts at 4, so a date tap counts first. Three full cycles, 15 taps in all,
     * end on a ping tap that reaches 15 and toggles debug mode. Both fields are per instance, so a
     * new activity starts the count again.
     */
    private int debugTapCount = 0;
    private int lastTappedHeader = 4;

	/**
	 * This listener keeps currentZoom current for the renderer's clustering rule and has
	 * clusterManager re-cluster. Its body reads both static fields without null checks. onPause
	 * hands null to setOnCameraChangeListener before it sets clusterManager to null.
	 */
	private static GoogleMap.OnCameraChangeListener cameraChangeListener = new GoogleMap.OnCameraChangeListener() {
		@Override
		public void onCameraChange(CameraPosition cp) {
			// The zoom is read from map rather than from cp, so map must already be set, which
			// onMapReady does before it registers this listener.
			currentZoom = map.getCameraPosition().zoom;
			// onCameraIdle lets the cluster manager re-cluster for the new camera, which applies
			// shouldRenderAsCluster again with the updated currentZoom.
			clusterManager.onCameraIdle();
		}
	};

	/**
	 * The constructor reads the static map and clusterManager, so it must run only after both are
	 * assigned. onMapReady creates clusterManager before passing a new renderer to it.
	 */
	private static class ClusterMarkerRenderer extends DefaultClusterRenderer<ServerLocation> {
		public ClusterMarkerRenderer() {
			// The application context is used because this static class holds no activity
			// reference.
			super(BradeTecApp.getAppContext(), map, clusterManager);
		}

    	/**
    	 * Delegates to configureItemMarker, which runs the default setup first and then sets
    	 * position and icon.
    	 */
    	protected void onBeforeClusterItemRendered(ServerLocation item, MarkerOptions markerOptions) {
			configureItemMarker(item, markerOptions);
    	}

    	/**
    	 * Delegates to configureItemRender, which keeps the default behaviour of the base
    	 * renderer.
    	 */
    	protected void onClusterItemRendered(ServerLocation item, Marker marker) {
			configureItemRender(item, marker);
    	}

		@Override
		protected boolean shouldRenderAsCluster(Cluster<ServerLocation> cluster) {
			// Worked example: a cluster of 5 items at zoom 10 draws as 5 separate markers, and at
			// zoom 9 as one cluster marker; a single item is never drawn as a cluster. With
			// onMapReady limiting zoom to 5 through 13, cluster markers can appear only at zoom 5
			// through 9.
			return cluster.getSize() > 1 && currentZoom <= 9;
		}

		/**
		 * The marker icon comes from getMarkerIcon, based on the item's network type.
		 */
		protected void configureItemMarker(ServerLocation item, MarkerOptions markerOptions) {
			// The default setup runs first so the position and icon set below override whatever it
			// puts into markerOptions.
			super.onBeforeClusterItemRendered(item, markerOptions);
			markerOptions.position(item.getPosition());
			markerOptions.icon(BitmapDescriptorFactory.fromResource(getMarkerIcon(item.getNetworkType())));
		}

		protected void configureItemRender(ServerLocation item, Marker marker) {
			super.onClusterItemRendered(item, marker);
		}
	}

	/**
	 * Maps a network type code to a marker drawable. The codes 1, 2 and 3 are matched exactly; any
	 * other code uses its last two decimal digits, where a units digit of 1 picks a wlan icon
	 * (only for tens digits 1 to 3) and 2 or 3 a mobile icon (tens digits 1 to 5). Worked
	 * examples: 121 gives 121 % 100 = 21 and map_icon_wlan2; 142 gives 42 and map_icon_mobile4; 41
	 * and 141 match no case and get map_blank, as does 0. A negative code gives a negative
	 * remainder in Java and also falls to map_blank.
	 */
	public static int getMarkerIcon(int id) {
		int icon;
		if(id == 1) {
			icon = R.drawable.map_icon_wlan0;
		} else if(id == 2 || id == 3) {
			icon = R.drawable.map_icon_mobile0;
		} else {
			switch(id % 100) {
				case 11:
					icon = R.drawable.map_icon_wlan1;
					break;
				case 21:
					icon = R.drawable.map_icon_wlan2;
					break;
				case 31:
					icon = R.drawable.map_icon_wlan3;
					break;
				case 42:
				case 43:
					icon = R.drawable.map_icon_mobile4;
					break;
				case 52:
				case 53:
					icon = R.drawable.map_icon_mobile5;
					break;
				case 32:
				case 33:
					icon = R.drawable.map_icon_mobile3;
					break;
				case 22:
				case 23:
					icon = R.drawable.map_icon_mobile2;
					break;
				case 12:
				case 13:
					icon = R.drawable.map_icon_mobile1;
					break;
				default:
					icon = R.drawable.map_blank;
					break;
			}
		}
		return icon;
	}

	/**
	 * Builds the info window content for a cluster from selectedCluster. That field is set by the
	 * cluster click listener in onMapReady before the window is requested.
	 */
	public static class AverageInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		@Override
		public View getInfoContents(Marker marker) {
			TextView titleTxt;
			TextView infoTxt;

			String windowTitle = BradeTecApp.getAppContext().getResources().getString(R.string.brakDanychTxt);
			String windowBody = BradeTecApp.getAppContext().getResources().getString(R.string.brakDanychTxt);
			String avgInfoMobileTitle = BradeTecApp.getAppContext().getResources().getString(R.string.brakDanychTxt);
			String avgInfoMobile = BradeTecApp.getAppContext().getResources().getString(R.string.brakDanychTxt);

			// These counts decide below which sections go into the layout; with no selected
			// cluster or no items both stay 0 and the layout returned is empty.
			int wifiCounter = 0;
			int mobileCounter = 0;

			if(selectedCluster != null) {
				// These start as sums and become averages below only for a group that has items.
				double avgPingWifi = 0;
				double avgDownWifi = 0;
				double avgUpWifi = 0;
				double avgPingMobile = 0;
				double avgDownMobile = 0;
				double avgUpMobile = 0;

				if(selectedCluster.getItems() != null && selectedCluster.getItems().size() > 0) {
					for (ServerLocation item : selectedCluster.getItems()) {
						// Network types ending in 2 or 3 count as mobile and all others as WLAN,
						// which matches the digit rule in getMarkerIcon.
						if(item.getNetworkType() % 10 == 2 || item.getNetworkType() % 10 == 3) {
							mobileCounter++;
							avgPingMobile += item.getPing();
							avgDownMobile += item.getDownloadKbps();
							avgUpMobile += item.getUploadKbps();
						} else {
							wifiCounter++;
							avgPingWifi += item.getPing();
							avgDownWifi += item.getDownloadKbps();
							avgUpWifi += item.getUploadKbps();
						}
					}

					// Dividing only when the count is above 0 keeps an empty group at 0 instead of
					// the NaN that 0.0 / 0 gives for doubles.
					if(mobileCounter > 0) {
						avgPingMobile = avgPingMobile/mobileCounter;
						avgDownMobile = avgDownMobile/mobileCounter;
						avgUpMobile = avgUpMobile/mobileCounter;
					}
					if(wifiCounter > 0) {
						avgUpWifi = avgUpWifi/wifiCounter;
						avgPingWifi = avgPingWifi/wifiCounter;
						avgDownWifi = avgDownWifi/wifiCounter;
					}

					// The item count of each group follows the title, e.g. 3 WLAN items give the
					// WLAN title plus " (3)".
					windowTitle = BradeTecApp.getAppContext().getResources().getString(R.string.sredniWynikiWifiTxt) + " (" + wifiCounter + ")";
					avgInfoMobileTitle = BradeTecApp.getAppContext().getResources().getString(R.string.sredniWynikiMobileTxt) + " (" + mobileCounter + ")";
					// The pattern has no grouping and two fixed decimals, and the separator is
					// forced to a comma, so 1234.5 formats as "1234,50" and 0.125 as "0,12" under
					// the default half-even rounding.
					DecimalFormat df = new DecimalFormat("0.00");
					// The symbols start from the default locale, and only the decimal separator is
					// replaced.
					DecimalFormatSymbols symbols = new DecimalFormatSymbols();
					symbols.setDecimalSeparator(',');
					df.setDecimalFormatSymbols(symbols);
					// Unit 0 shows the averages in kbps as stored; unit 1 divides the speeds by
					// 1000 for Mbps, so an average download of 2500 kbps shows as "2,50". Ping is
					// never scaled, and any other unit value leaves both bodies at the no-data
					// text while the titles still carry the counts.
					if(Main.unit == 0) {
						windowBody = BradeTecApp.getAppContext().getResources().getString(R.string.pingTxt) + ": " + df.format(avgPingWifi) + " " + BradeTecApp.getAppContext().getResources().getString(R.string.msTxt) + "\n" +
								BradeTecApp.getAppContext().getResources().getString(R.string.downloadTxt) + ": " + df.format(avgDownWifi) + " " + BradeTecApp.getAppContext().getResources().getString(R.string.kbpsTxt) + "\n" +
								BradeTecApp.getAppContext().getResources().getString(R.string.uploadTxt) + ": " + df.format(avgUpWifi) + " " + BradeTecApp.getAppContext().getResources().getString(R.string.kbpsTxt);

						avgInfoMobile = BradeTecApp.getAppContext().getResources().getString(R.string.pingTxt) + ": " + df.format(avgPingMobile) + " " + BradeTecApp.getAppContext().getResources().getString(R.string.msTxt) + "\n" +
								BradeTecApp.getAppContext().getResources().getString(R.string.downloadTxt) + ": " + df.format(avgDownMobile) + " " + BradeTecApp.getAppContext().getResources().getString(R.string.kbpsTxt) + "\n" +
								BradeTecApp.getAppContext().getResources().getString(R.string.uploadTxt) + ": " + df.format(avgUpMobile) + " " + BradeTecApp.getAppContext().getResources().getString(R.string.kbpsTxt);
					} else if(Main.unit == 1) {
						windowBody = BradeTecApp.getAppContext().getResources().getString(R.string.pingTxt) + ": " + df.format(avgPingWifi) + " " + BradeTecApp.getAppContext().getResources().getString(R.string.msTxt) + "\n" +
								BradeTecApp.getAppContext().getResources().getString(R.string.downloadTxt) + ": " + df.format(avgDownWifi/1000) + " " + BradeTecApp.getAppContext().getResources().getString(R.string.mbpsTxt) + "\n" +
								BradeTecApp.getAppContext().getResources().getString(R.string.uploadTxt) + ": " + df.format(avgUpWifi/1000) + " " + BradeTecApp.getAppContext().getResources().getString(R.string.mbpsTxt);

						avgInfoMobile = BradeTecApp.getAppContext().getResources().getString(R.string.pingTxt) + ": " + df.format(avgPingMobile) + " " + BradeTecApp.getAppContext().getResources().getString(R.string.msTxt) + "\n" +
								BradeTecApp.getAppContext().getResources().getString(R.string.downloadTxt) + ": " + df.format(avgDownMobile/1000) + " " + BradeTecApp.getAppContext().getResources().getString(R.string.mbpsTxt) + "\n" +
								BradeTecApp.getAppContext().getResources().getString(R.string.uploadTxt) + ": " + df.format(avgUpMobile/1000) + " " + BradeTecApp.getAppContext().getResources().getString(R.string.mbpsTxt);
					}
				}
			}

			// A new layout and new text views are built on every call, from the application
			// context.
			LinearLayout layout = new LinearLayout(BradeTecApp.getAppContext());
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setBackgroundColor(Color.TRANSPARENT);

			titleTxt = new TextView(BradeTecApp.getAppContext());
			titleTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			titleTxt.setTextColor(Color.BLACK);
			titleTxt.setGravity(Gravity.CENTER);
			titleTxt.setTypeface(null, Typeface.BOLD);
			titleTxt.setText(windowTitle);

			infoTxt = new TextView(BradeTecApp.getAppContext());
			infoTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
			infoTxt.setGravity(Gravity.CENTER);
			infoTxt.setTextColor(Color.GRAY);
			infoTxt.setText(windowBody);


			TextView titleMobileTxt = new TextView(BradeTecApp.getAppContext());
			titleMobileTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			titleMobileTxt.setTextColor(Color.BLACK);
			titleMobileTxt.setGravity(Gravity.CENTER);
			titleMobileTxt.setTypeface(null, Typeface.BOLD);
			titleMobileTxt.setText(avgInfoMobileTitle);

			TextView infoMobileTxt = new TextView(BradeTecApp.getAppContext());
			infoMobileTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
			infoMobileTxt.setGravity(Gravity.CENTER);
			infoMobileTxt.setTextColor(Color.GRAY);
			infoMobileTxt.setText(avgInfoMobile);

			// Only groups with at least one item get a title and body, so a cluster of 3 WLAN and
			// 0 mobile results shows the WLAN section alone.
			if(wifiCounter > 0) {
				layout.addView(titleTxt);
				layout.addView(infoTxt);
			}

			if(mobileCounter > 0) {
				layout.addView(titleMobileTxt);
				layout.addView(infoMobileTxt);
			}

			return layout;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			// Returning null here makes the maps library call getInfoContents and wrap its view in
			// the default frame.
			return null;
		}
	}

	/**
	 * Builds the info window for a single result marker from selectedResult, which the item click
	 * listener in onMapReady stores before the window is requested. The title is the item's title
	 * and the body lists network name, latency and both speeds in the unit chosen by Main.unit.
	 */
	public static class ResultInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		@Override
		public View getInfoContents(Marker marker) {
			TextView titleTxt;
			TextView infoTxt;

			// Both texts stay at the no-data string when no result is selected.
			String windowTitle = BradeTecApp.getAppContext().getResources().getString(R.string.brakDanychTxt);
			String windowBody = BradeTecApp.getAppContext().getResources().getString(R.string.brakDanychTxt);

			if(selectedResult != null) {
				windowTitle = selectedResult.getTitle();

				DecimalFormat df = new DecimalFormat("0.00");
				DecimalFormatSymbols symbols = new DecimalFormatSymbols();
				symbols.setDecimalSeparator(',');
				df.setDecimalFormatSymbols(symbols);
				// A download or upload of 0 or less shows "-" instead of a number; latency is
				// printed as returned, without the decimal format. Unit 1 divides speeds by 1000,
				// e.g. 850 kbps shows "0,85" in Mbps.
				if(Main.unit == 0) {
					windowBody = BradeTecApp.getAppContext().getResources().getString(R.string.siecTxt) + ": " + selectedResult.getNetworkName() + "\n" +
							BradeTecApp.getAppContext().getResources().getString(R.string.pingTxt) + ": " + selectedResult.getLatency() + " " + BradeTecApp.getAppContext().getResources().getString(R.string.msTxt) + "\n" +
							BradeTecApp.getAppContext().getResources().getString(R.string.downloadTxt) + ": " + (selectedResult.getDownloadKbps() > 0 ? df.format(selectedResult.getDownloadKbps()) : "-") + " " + BradeTecApp.getAppContext().getResources().getString(R.string.kbpsTxt) + "\n" +
							BradeTecApp.getAppContext().getResources().getString(R.string.uploadTxt) + ": " + (selectedResult.getUploadKbps() > 0 ? df.format(selectedResult.getUploadKbps()) : "-") + " " + BradeTecApp.getAppContext().getResources().getString(R.string.kbpsTxt);
				} else if(Main.unit == 1) {
					windowBody = BradeTecApp.getAppContext().getResources().getString(R.string.siecTxt) + ": " + selectedResult.getNetworkName() + "\n" +
							BradeTecApp.getAppContext().getResources().getString(R.string.pingTxt) + ": " + selectedResult.getLatency() + " " + BradeTecApp.getAppContext().getResources().getString(R.string.msTxt) + "\n" +
							BradeTecApp.getAppContext().getResources().getString(R.string.downloadTxt) + ": " + (selectedResult.getDownloadKbps() > 0 ? df.format(selectedResult.getDownloadKbps()/1000) : "-") + " " + BradeTecApp.getAppContext().getResources().getString(R.string.mbpsTxt) + "\n" +
							BradeTecApp.getAppContext().getResources().getString(R.string.uploadTxt) + ": " + (selectedResult.getUploadKbps() > 0 ? df.format(selectedResult.getUploadKbps()/1000) : "-") + " " + BradeTecApp.getAppContext().getResources().getString(R.string.mbpsTxt);
				}
			}

			LinearLayout layout = new LinearLayout(BradeTecApp.getAppContext());
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setBackgroundColor(Color.TRANSPARENT);

			titleTxt = new TextView(BradeTecApp.getAppContext());
			titleTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			titleTxt.setTextColor(Color.BLACK);
			titleTxt.setGravity(Gravity.CENTER);
			titleTxt.setTypeface(null, Typeface.BOLD);
			titleTxt.setText(windowTitle);

			infoTxt = new TextView(BradeTecApp.getAppContext());
			infoTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			infoTxt.setGravity(Gravity.CENTER);
			infoTxt.setTextColor(Color.GRAY);
			infoTxt.setText(windowBody);

			// Unlike the cluster window, both text views are always added here.
			layout.addView(titleTxt);
			layout.addView(infoTxt);

			return layout;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			// Null here, as in AverageInfoWindowAdapter, keeps the default frame around the
			// getInfoContents view.
			return null;
		}
	}

	/**
	 * The bytes are kept in csvFileContent because the folder picker replies later;
	 * onActivityResult matches the reply by request code 2 and writes them then.
	 */
	private void requestCsvSave(byte[] content) {
        csvFileContent = content;

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, 2);
    }

    /**
     * Logs a "view_item" event with pointId as the item name; it logs nothing if called before
     * onCreate has set the analytics instance.
     */
    private void logViewEvent(String pointId) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, pointId);

        if (mFirebaseAnalytics != null) {
			mFirebaseAnalytics.logEvent("view_item", bundle);
		}
    }

    /**
     * Loads the results in three steps: onPreExecute shows a progress dialog, doInBackground posts
     * the database read to the UI thread and returns at once, and onPostExecute calls showResults.
     * The read is posted before doInBackground returns, so on the main thread it is queued ahead
     * of onPostExecute. The inner class reaches the activity's fields directly and also through
     * activityRef; when activityRef no longer yields the activity, each step skips its work.
     */
    public class LoadResultsTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ResultsActivity> activityRef;
        /**
         * Result id to delete before reading; any value below 0 means nothing is deleted.
         */
        private long removeId = -1;

        /**
         * removeToId is selectedId when called from onResume and -1 from the header and mode
         * buttons.
         */
        public LoadResultsTask(long removeToId, ResultsActivity activity) {
            this.activityRef = new WeakReference<>(activity);
            this.removeId = removeToId;
        }

        protected Void doInBackground(Void... params) {
            if (activityRef != null) {
                final ResultsActivity mActivity = activityRef.get();
                if (mActivity != null) {
                    // the database is read on the UI thread
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The instance goes into the activity field so onPause or onDestroy
                            // can close it if the activity leaves.
                            database = new ResultsDatabase(getApplicationContext());
                            database.open();
                            if (removeId > -1) {
                                database.deleteResult(removeId);
                                // selectedId is reset after the delete so a later resume does not
                                // try to delete the same id again.
                                selectedId = -1;
                            }

                            // The count is taken before the query, and readResult is asked for
                            // rows 0 through count - 1 of the cursor; rows it returns as null are
                            // left out, so results can hold fewer than count entries.
                            int count = database.countResults();
                            results = new ArrayList<SpeedTestResult>();
                            results.clear();
                            // The "date" sort reads the id column instead: a sortColumn of "date"
                            // becomes "id", while "type", "latency", "download" and "upload"
                            // contain no "date" and pass unchanged.
                            Cursor cr = database.queryResults(Main.sortColumn.replace("date", "id"), Main.sortOrder);
                            SpeedTestResult finalResult = null;
                            for (int i = 0; i < count; i++) {
                                finalResult = database.readResult(cr, i);
                                if (finalResult != null) {
                                    results.add(finalResult);
                                }
                            }
                            // The cursor is closed before the database.
                            cr.close();
                            if (database != null)
                                database.closeDatabase();
                        }
                    });
                }
            }
            return null;
        }

        /**
         * Runs after the reload. It dismisses the progress dialog, binds a new adapter to the
         * list, and in map mode requests the map, which leads to onMapReady.
         */
        protected void showResults(Void unused) {
            if (this.activityRef != null) {
                ResultsActivity mActivity = this.activityRef.get();
                if (mActivity != null) {
                    if (mActivity.progressDialog != null) {
                        mActivity.progressDialog.dismiss();
                    }
                    // results is null after onPause; an empty list still gets a new adapter, so
                    // the list shows no rows.
                    if (results != null && results.size() >= 0) {
                        // Main.unit is taken when the adapter is built, so a unit change shows in
                        // the list on the next load.
                        adapter = new ResultsListAdapter(mActivity.getApplicationContext(), R.layout.results_list_item, results, Main.unit);
                        ListView listView = (ListView) mActivity.findViewById(R.id.scoresList);
                        if (listView != null) {
                            listView.setAdapter(adapter);
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    if (adapter.getItem(position) != null) {
                                        // The tapped result's id is kept in selectedId and the
                                        // result is sent as a Serializable extra; the reply, with
                                        // request code 3, is handled in onActivityResult.
                                        selectedId = adapter.getItem(position).getResultId();
                                        Intent data = new Intent(null, null, mActivity, ScoreInfoActivity.class);
                                        data.putExtra("result_item", (Serializable) adapter.getItem(position));
                                        data.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        mActivity.startActivityForResult(data, 3);
                                    }
                                }

                            });
                        }
                        // Only map mode requests the map. In list mode onMapReady is not reached, and the
                        // map panels keep their current state.
                        if (!Main.showListResults) {
                            SupportMapFragment mapFragment = (SupportMapFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.scoresMap);
                            // getMapAsync calls onMapReady on this activity once the map is
                            // available.
                            mapFragment.getMapAsync(mActivity);
                        }
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Void unused) {
            showResults(unused);
        }

        /**
         * Any dialog still showing from an earlier run is dismissed before a new one replaces the
         * field, so repeated loads do not leave extra dialogs on screen.
         */
        protected void onPreExecute() {
            if (activityRef != null) {
                ResultsActivity mActivity = activityRef.get();
                if (mActivity != null) {
                    if (mActivity.progressDialog != null) {
                        if (mActivity.progressDialog.isShowing()) {
                            mActivity.progressDialog.dismiss();
                        }
                    }

                    // The dialog theme follows the dark mode setting.
                    if (PrefsHelper.getDarkMode(mActivity))
                        mActivity.progressDialog = new Dialog(mActivity, R.style.Theme_Dialog_Translucent_ThemeDark);
					else
                        mActivity.progressDialog = new Dialog(mActivity, R.style.Theme_Dialog_Translucent);

                    mActivity.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    mActivity.progressDialog.setContentView(R.layout.progress_dialog);
                    // The dialog cannot be cancelled by the user; it closes only through
                    // showResults, a later onPreExecute or onPause.
                    mActivity.progressDialog.setCancelable(false);

                    TextView message = (TextView) mActivity.progressDialog.findViewById(R.id.progressDialogTxt);
                    message.setText(mActivity.getResources().getString(R.string.ladowanieTxt));

                    // Showing a dialog for a finishing activity is skipped.
                    if (!mActivity.isFinishing()) {
                        mActivity.progressDialog.show();
                    }
                }
            }
        }
    }

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context with ViewPump lets the Calligraphy library apply its fonts to
		// the views this activity inflates.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listlayout);
		ListView listView = (ListView) findViewById(R.id.scoresList);
		if(listView != null) {
			listView.setSelector(R.drawable.list_selector);
			// A null divider removes the lines between rows.
			listView.setDivider(null);
		}
		View headersPanel = (LinearLayout) findViewById(R.id.scoresHeadersPanel);
		if(headersPanel != null) {
			if(PrefsHelper.getDarkMode(getApplicationContext()))
				headersPanel.setBackgroundDrawable(getResources().getDrawable(R.drawable.results_header_bg_dark_mode));
			else
				headersPanel.setBackgroundDrawable(getResources().getDrawable(R.drawable.results_header_bg));
		}

		this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
	}

	@Override
	public boolean onClusterItemClick(ClusterItem clusterItem) {
		// The cluster manager hands over a ServerLocation, since that is the item type it was
		// created with.
		return handleItemClick((ServerLocation) clusterItem);
	}

	public boolean handleItemClick(ServerLocation item) {
		// Returning false leaves the click unhandled, so the maps library keeps its default marker
		// behaviour.
		return false;
	}

	@Override
	public void onClusterItemInfoWindowClick(ClusterItem clusterItem) {
		handleInfoWindowClick((ServerLocation) clusterItem);
	}

	@Override
	public void onClusterInfoWindowClick(Cluster cluster) {
	}

	public void handleInfoWindowClick(ServerLocation item) {
	}

	@Override
	public boolean onClusterClick(Cluster cluster) {
		// Returning false keeps the default cluster click behaviour.
		return false;
	}

	@Override
	public void onMapReady(final GoogleMap gMap) {
		if(gMap != null) {
			map = gMap;
			// Zoom is held between 5 and 13, which matches the zoom of 13 used for the camera
			// below and the renderer's clustering at 9 or less.
			map.setMinZoomPreference(5);
			map.setMaxZoomPreference(13);

			UiSettings settings = map.getUiSettings();
			settings.setTiltGesturesEnabled(true);
			settings.setZoomControlsEnabled(true);
			settings.setScrollGesturesEnabled(true);
			settings.setRotateGesturesEnabled(true);
			settings.setMyLocationButtonEnabled(true);
			settings.setCompassEnabled(true);
			// The map toolbar is turned off while the other controls are on.
			settings.setMapToolbarEnabled(false);


			try {
				gMap.setMapStyle(
						MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_json));

			} catch (Resources.NotFoundException e) {
				// without the style resource the default map style is kept
			}

			// Clearing the map first removes markers drawn by an earlier cluster manager, since a
			// new one is created on every call.
			map.clear();
			// The manager must be stored before the renderer is built, because the renderer's
			// constructor reads the static clusterManager.
			clusterManager = new ClusterManager<ServerLocation>(this, map);
			clusterManager.setRenderer(new ClusterMarkerRenderer());
			// This listener is the activity's empty onClusterInfoWindowClick.
			clusterManager.setOnClusterInfoWindowClickListener(this);
			// The camera listener reads the static map and clusterManager, both assigned above.
			map.setOnCameraChangeListener(cameraChangeListener);
			// The map hands marker clicks, info window clicks and info window content to the
			// cluster manager, whose marker manager passes each to the collection that owns the
			// marker; the two adapters below serve cluster markers and single markers.
			map.setOnMarkerClickListener(clusterManager);
			map.setOnInfoWindowClickListener(clusterManager);
			map.setInfoWindowAdapter(clusterManager.getMarkerManager());

			clusterManager.getClusterMarkerCollection().setInfoWindowAdapter(new AverageInfoWindowAdapter());
			clusterManager.getMarkerCollection().setInfoWindowAdapter(new ResultInfoWindowAdapter());

			// The cluster manager holds one item click listener, so this registration is replaced
			// by the one set a few steps below; the info window click registration after it stays
			// in place.
			clusterManager.setOnClusterItemClickListener(this);
			clusterManager.setOnClusterItemInfoWindowClickListener(this);

			// Storing the cluster before returning false means AverageInfoWindowAdapter finds it
			// when the default click handling opens the info window.
			clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<ServerLocation>() {
				@Override
				public boolean onClusterClick(Cluster<ServerLocation> cluster) {
					selectedCluster = cluster;
					return false;
				}
			});

			// Likewise stores the item for ResultInfoWindowAdapter before the default handling
			// shows its window.
			clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<ServerLocation>() {
				@Override
				public boolean onClusterItemClick(ServerLocation item) {
					selectedResult = item;
					return false;
				}
			});

			// newest ends as the position of the located result with the highest id, whatever the
			// sort order of results.
			LatLng newest = null;
			if (results != null) {
				int newestId = -1;
				ServerLocation mapItem = null;
				for (int i = 0; i < results.size(); i++) {
					SpeedTestResult item = results.get(i);
					// A latitude of 91 or a longitude of 181 lies outside the valid range, and a
					// result with either value gets no marker. Worked example: results with ids 4
					// (latitude 91), 7 and 5 give markers for 7 and 5, and newest is the position
					// of 7.
					if (item != null && item.getLatitude() != 91 && item.getLongitude() != 181) {
					    if (item.getResultId() > newestId) {
                            newestId = item.getResultId();
                            newest = new LatLng(item.getLatitude(), item.getLongitude());
                        }
						mapItem = new ServerLocation(item.getLatitude(), item.getLongitude(), item.getNetworkType(), item.getDate(), item.getNetworkName(), item.getPing(), item.getDownloadKbps(), item.getUploadKbps());
						clusterManager.addItem(mapItem);
					}
				}
			}

			// With at least one marker the map panel is shown and the camera moves to the newest
			// result at zoom 13 over 1500 ms.
			if (newest != null) {
				View headersPanel = (LinearLayout) findViewById(R.id.scoresHeadersPanel);
				View mapPanel = (LinearLayout) findViewById(R.id.scoresMapPanel);
				View gpsPanel = (LinearLayout) findViewById(R.id.scoresGPSPanel);
				View listPanel = (ListView) findViewById(R.id.scoresList);
				if (headersPanel != null && mapPanel != null && listPanel != null && gpsPanel != null) {
					headersPanel.setVisibility(View.GONE);
					listPanel.setVisibility(View.GONE);
					mapPanel.setVisibility(View.VISIBLE);
					gpsPanel.setVisibility(View.GONE);
				}
				CameraPosition position = CameraPosition.fromLatLngZoom(newest, 13);
				map.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1500, null);
			} else {
				LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
				if(locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
					View headersPanel = (LinearLayout) findViewById(R.id.scoresHeadersPanel);
					View mapPanel = (LinearLayout) findViewById(R.id.scoresMapPanel);
					View gpsPanel = (LinearLayout) findViewById(R.id.scoresGPSPanel);
					View listPanel = (ListView) findViewById(R.id.scoresList);
					View gpsOpenBtn = (Button) findViewById(R.id.scoresGPSButton);
					TextView gpsTxt = (TextView) findViewById(R.id.scoresGPSTxt);
					if (headersPanel != null && mapPanel != null && gpsPanel != null && gpsOpenBtn != null && gpsTxt != null) {
						headersPanel.setVisibility(View.GONE);
						mapPanel.setVisibility(View.GONE);
						gpsPanel.setVisibility(View.VISIBLE);
						listPanel.setVisibility(View.GONE);

						gpsOpenBtn.setVisibility(View.GONE);
						gpsTxt.setText(getResources().getString(R.string.brakGPSTxt2));
					}
				} else {
					View headersPanel = (LinearLayout) findViewById(R.id.scoresHeadersPanel);
					View mapPanel = (LinearLayout) findViewById(R.id.scoresMapPanel);
					View gpsPanel = (LinearLayout) findViewById(R.id.scoresGPSPanel);
					View listPanel = (ListView) findViewById(R.id.scoresList);
					View gpsOpenBtn = (Button) findViewById(R.id.scoresGPSButton);
					TextView gpsTxt = (TextView) findViewById(R.id.scoresGPSTxt);
					if (headersPanel != null && mapPanel != null && gpsPanel != null && gpsOpenBtn != null && gpsTxt != null) {
						headersPanel.setVisibility(View.GONE);
						mapPanel.setVisibility(View.GONE);
						gpsPanel.setVisibility(View.VISIBLE);
						listPanel.setVisibility(View.GONE);

						gpsOpenBtn.setVisibility(View.VISIBLE);
						gpsTxt.setText(getResources().getString(R.string.brakGPSTxt));
					}
				}
			}
		}
	}

    /**
     * getParent must be the Main tab host, since the cast throws for any other parent.
     */
    public void switchTab(int tabIndex) {
        Main parent = (Main) getParent();
        parent.selectTab(tabIndex);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    switch (requestCode) {
            case 2:
                // Writes the CSV as a new text/plain file named bradetec_ plus the current time
                // in yyyy-MM-dd_HH-mm-ss form, into the folder tree the user picked. A failed
                // check or a caught exception at any step ends without a message.
                if (intent != null && csvFileContent != null) {
                    Uri treeUri = intent.getData();
                    if (treeUri != null) {
                        Calendar calendar = Calendar.getInstance();
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault());
                        String currentDate = df.format(calendar.getTime());
                        DocumentFile directory = DocumentFile.fromTreeUri(this, treeUri);
                        DocumentFile docFile = null;
                        // The folder must exist and be writable before a file is created in it.
                        if (directory != null && directory.exists() && directory.canWrite()) {
                            docFile = directory.createFile("text/plain", "bradetec_" + currentDate + ".csv");
                            if (docFile != null && docFile.exists() && docFile.canWrite()) {
                                ParcelFileDescriptor parcelFileDescriptor = null;
                                try {
                                    // Mode "w" opens the new document for writing; a
                                    // FileNotFoundException leaves the descriptor null, so nothing
                                    // is written.
                                    parcelFileDescriptor = getContentResolver().openFileDescriptor(docFile.getUri(), "w");
                                } catch (FileNotFoundException e) {
                                }
                                if (parcelFileDescriptor != null) {
                                    FileOutputStream fileOutputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                                    try {
                                        // All bytes are written in one call through the
                                        // descriptor.
                                        fileOutputStream.write(csvFileContent);
                                        fileOutputStream.close();
                                        parcelFileDescriptor.close();
                                    } catch (IOException e) {
                                    }
                                }
                            }
                        }
                    }
                }
                break;
			case 3:
				// RESULT_FIRST_USER is 1, so the kept case is reply code 3; RESULT_OK (-1),
				// RESULT_CANCELED (0), 1, 2, 4 and any other code clear selectedId.
				switch (resultCode) {
					case Activity.RESULT_OK:
						selectedId = -1;
						break;
					case Activity.RESULT_CANCELED:
						selectedId = -1;
						break;
					case Activity.RESULT_FIRST_USER:
						selectedId = -1;
						break;
					case Activity.RESULT_FIRST_USER + 1:
						selectedId = -1;
						break;
					case Activity.RESULT_FIRST_USER + 2:
						// selectedId is kept, so the next load removes that result
						break;
					case Activity.RESULT_FIRST_USER + 3:
						selectedId = -1;
						break;
					default:
						selectedId = -1;
						break;
				}
				break;
			default:
				break;
		}
	}

    @Override
    public void onBackPressed() {
        if (Main.tabHistory != null) {
            if (Main.tabHistory.size() > 1) {
                Main.tabHistory.remove(Main.tabHistory.size() - 1);
                int lastTabId = Main.tabHistory.get(Main.tabHistory.size() - 1);
                Main.tabHistory.remove(Main.tabHistory.size() - 1);
                switchTab(lastTabId);
            }
        }
    }

	@Override
	protected void onResume() {
	    ImageView startMenuBtn = (ImageView) getParent().findViewById(R.id.startMenuBtn);
		ImageView wynikiMenuBtn = (ImageView) getParent().findViewById(R.id.wynikiMenuBtn);
		ImageView signalMapBtn = (ImageView) getParent().findViewById(R.id.signalMapMenuBtn);
		ImageView cleanerBtn = (ImageView) getParent().findViewById(R.id.cleanerMenuBtn);
		ImageView ustawieniaMenuBtn = (ImageView) getParent().findViewById(R.id.ustawieniaMenuBtn);
	    if (startMenuBtn != null && wynikiMenuBtn != null && signalMapBtn != null && cleanerBtn != null && ustawieniaMenuBtn != null) {
            startMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.start_btn));
            Drawable resultsBtnImg = getResources().getDrawable(R.drawable.results_btn_act);
            // mutate gives this drawable its own state, so the colour filter does not change other
            // users of the same resource; with the dark theme the drawable is left untinted.
            if(!PrefsHelper.getUseDarkTheme(this)) {
                resultsBtnImg.mutate().setColorFilter(0xff17337a, PorterDuff.Mode.SRC_IN);
            }
            wynikiMenuBtn.setImageDrawable(resultsBtnImg);
            signalMapBtn.setImageDrawable(getResources().getDrawable(R.drawable.signal_map_btn));
	        // The cleaner button image depends on the getCleanerTabShown preference.
	        if(PrefsHelper.getCleanerTabShown(getApplicationContext()))
                cleanerBtn.setImageDrawable(getResources().getDrawable(R.drawable.cleaner_btn));
	        else
                cleanerBtn.setImageDrawable(getResources().getDrawable(R.drawable.cleaner_btn_dot));
            ustawieniaMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.settings_btn));
        }

	    TextView headerTxt = (TextView) getParent().findViewById(R.id.header_txt);
		ImageView headerImg = (ImageView) getParent().findViewById(R.id.header_img);
		if(headerTxt != null && headerImg != null) {
			headerImg.setVisibility(View.GONE);
			headerTxt.setText(getResources().getString(R.string.wynikiTabTxt));
		}

		TextView headerConnectionTxt = (TextView) getParent().findViewById(R.id.header_connection_txt);
		if(headerConnectionTxt != null)
			headerConnectionTxt.setVisibility(View.GONE);


		ImageView csvBtn = (ImageView) getParent().findViewById(R.id.csv_btn);
		if(csvBtn != null) {
			csvBtn.setVisibility(View.VISIBLE);
			// The export uses the adapter's current rows and order; getBytes encodes with the
			// platform default charset, and nothing happens while adapter is null.
			csvBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(adapter != null) {
						requestCsvSave(adapter.toCsv().getBytes());
					}
				}
			});
		}

		ImageView exitBtn = (ImageView) getParent().findViewById(R.id.close_btn);
		if(exitBtn != null)
			exitBtn.setVisibility(View.GONE);

        LinearLayout backBtnLayout = (LinearLayout) getParent().findViewById(R.id.secondary_menu_layout);
		if(backBtnLayout != null)
			backBtnLayout.setVisibility(View.VISIBLE);

		final TextView dateTxt = (TextView) findViewById(R.id.results_title_date_txt);
		final TextView connectionTxt = (TextView) findViewById(R.id.results_title_connection_txt);
		final TextView pingTxt = (TextView) findViewById(R.id.results_title_ping_txt);
		final TextView downloadTxt = (TextView) findViewById(R.id.results_title_download_txt);
		final TextView uploadTxt = (TextView) findViewById(R.id.results_title_upload_txt);

		if(dateTxt != null) {
			// Each header tap counts toward the debug sequence, flips the shared sort order, sets
			// its own column, saves both to the myPrefs file and reloads with -1 so nothing is
			// deleted.
			dateTxt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(lastTappedHeader == 4)
						debugTapCount++;
					lastTappedHeader = 0;
					// The order flips on every tap, even when switching columns: with download
					// DESC, a date tap gives date ASC. Any value other than "DESC" becomes "DESC".
					if (Main.sortOrder.equals("DESC")) {
						Main.sortOrder = "ASC";
					} else {
						Main.sortOrder = "DESC";
					}
					Main.sortColumn = "date";
					SharedPreferences settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("sort", Main.sortOrder);
					editor.putString("ord", Main.sortColumn);
					// commit writes synchronously, before the reload starts.
					editor.commit();

					// Only the tapped header gets the accent colour.
					if (dateTxt != null && connectionTxt != null && pingTxt != null && downloadTxt != null && uploadTxt != null) {
						dateTxt.setTextColor(BradeTecApp.accentColor);
						connectionTxt.setTextColor(BradeTecApp.primaryColor);
						pingTxt.setTextColor(BradeTecApp.primaryColor);
						downloadTxt.setTextColor(BradeTecApp.primaryColor);
						uploadTxt.setTextColor(BradeTecApp.primaryColor);
					}

					// THREAD_POOL_EXECUTOR lets this task start without waiting behind other
					// AsyncTasks on the default serial executor.
					new LoadResultsTask(-1, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
		}
		if(connectionTxt != null) {
			connectionTxt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(lastTappedHeader == 0)
						debugTapCount++;
					lastTappedHeader = 1;
					if (Main.sortOrder.equals("DESC")) {
						Main.sortOrder = "ASC";
					} else {
						Main.sortOrder = "DESC";
					}
					// "type" is the column key used for the connection header.
					Main.sortColumn = "type";
					SharedPreferences settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("sort", Main.sortOrder);
					editor.putString("ord", Main.sortColumn);
					editor.commit();

					if (dateTxt != null && connectionTxt != null && pingTxt != null && downloadTxt != null && uploadTxt != null) {
						dateTxt.setTextColor(BradeTecApp.primaryColor);
						connectionTxt.setTextColor(BradeTecApp.accentColor);
						pingTxt.setTextColor(BradeTecApp.primaryColor);
						downloadTxt.setTextColor(BradeTecApp.primaryColor);
						uploadTxt.setTextColor(BradeTecApp.primaryColor);
					}

					new LoadResultsTask(-1, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
		}

		if(pingTxt != null) {
			pingTxt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(lastTappedHeader == 3)
						debugTapCount++;
					lastTappedHeader = 4;
					// The check follows the increment, so the ping tap that brings the count to 15
					// toggles debug mode at once and sets the count back to 0. Worked example: 14
					// counted taps ending on upload, then ping, gives 15 and a toggle.
					if(debugTapCount >= 15) {
						debugTapCount = 0;
						if (PrefsHelper.getGlobalDebug(ResultsActivity.this)) {
							// The saved preference and BradeTecApp.verboseLogging flip together,
							// and a toast reports the new state.
							PrefsHelper.setGlobalDebug(ResultsActivity.this, false);
							BradeTecApp.verboseLogging = false;
							showToast("debug disabled");
						} else {
							PrefsHelper.setGlobalDebug(ResultsActivity.this, true);
							BradeTecApp.verboseLogging = true;
							showToast("debug enabled");
						}
					}

					if (Main.sortOrder.equals("DESC")) {
						Main.sortOrder = "ASC";
					} else {
						Main.sortOrder = "DESC";
					}
					// "latency" is the column key used for the ping header.
					Main.sortColumn = "latency";
					SharedPreferences settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("sort", Main.sortOrder);
					editor.putString("ord", Main.sortColumn);
					editor.commit();

					if (dateTxt != null && connectionTxt != null && pingTxt != null && downloadTxt != null && uploadTxt != null) {
						dateTxt.setTextColor(BradeTecApp.primaryColor);
						connectionTxt.setTextColor(BradeTecApp.primaryColor);
						pingTxt.setTextColor(BradeTecApp.accentColor);
						downloadTxt.setTextColor(BradeTecApp.primaryColor);
						uploadTxt.setTextColor(BradeTecApp.primaryColor);
					}

					new LoadResultsTask(-1, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
		}

		if(downloadTxt != null) {
			downloadTxt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(lastTappedHeader == 1)
						debugTapCount++;
					lastTappedHeader = 2;
					if (Main.sortOrder.equals("DESC")) {
						Main.sortOrder = "ASC";
					} else {
						Main.sortOrder = "DESC";
					}
					Main.sortColumn = "download";
					SharedPreferences settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("sort", Main.sortOrder);
					editor.putString("ord", Main.sortColumn);
					editor.commit();

					if (dateTxt != null && connectionTxt != null && pingTxt != null && downloadTxt != null && uploadTxt != null) {
						dateTxt.setTextColor(BradeTecApp.primaryColor);
						connectionTxt.setTextColor(BradeTecApp.primaryColor);
						pingTxt.setTextColor(BradeTecApp.primaryColor);
						downloadTxt.setTextColor(BradeTecApp.accentColor);
						uploadTxt.setTextColor(BradeTecApp.primaryColor);
					}

					new LoadResultsTask(-1, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
		}

		if(uploadTxt != null) {
			uploadTxt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(lastTappedHeader == 2)
						debugTapCount++;
					lastTappedHeader = 3;
					if (Main.sortOrder.equals("DESC")) {
						Main.sortOrder = "ASC";
					} else {
						Main.sortOrder = "DESC";
					}
					Main.sortColumn = "upload";
					SharedPreferences settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("sort", Main.sortOrder);
					editor.putString("ord", Main.sortColumn);
					editor.commit();

					if (dateTxt != null && connectionTxt != null && pingTxt != null && downloadTxt != null && uploadTxt != null) {
						dateTxt.setTextColor(BradeTecApp.primaryColor);
						connectionTxt.setTextColor(BradeTecApp.primaryColor);
						pingTxt.setTextColor(BradeTecApp.primaryColor);
						downloadTxt.setTextColor(BradeTecApp.primaryColor);
						uploadTxt.setTextColor(BradeTecApp.accentColor);
					}
					new LoadResultsTask(-1, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
		}

		// Each header gets two lines, a title and a unit; unit 0 labels the speeds kbps and unit 1
		// Mbps, matching the list and info windows. Any other unit value leaves the header texts
		// as the layout set them.
		if(Main.unit == 0) {
			if (dateTxt != null) {
				SpannableStringBuilder res = new SpannableStringBuilder();
				res.append(getResources().getString(R.string.dataCzasTxt1)).append("\n").append(getResources().getString(R.string.dataCzasTxt2));
				// The bold span covers characters 0 up to the title's length, so only the first
				// line uses the bold font and the unit line keeps the view's own typeface.
				res.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/exo2-bold.ttf")), 0, getResources().getString(R.string.dataCzasTxt1).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				dateTxt.setText(res, TextView.BufferType.SPANNABLE);
			}

			if (connectionTxt != null) {
				SpannableStringBuilder res = new SpannableStringBuilder();
				res.append(getResources().getString(R.string.connectionTxt)).append("\n").append(getResources().getString(R.string.typeTxt));
				res.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/exo2-bold.ttf")), 0, getResources().getString(R.string.connectionTxt).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				connectionTxt.setText(res, TextView.BufferType.SPANNABLE);
			}

			if (pingTxt != null) {
				SpannableStringBuilder res = new SpannableStringBuilder();
				res.append(getResources().getString(R.string.pingTxt)).append("\n").append(getResources().getString(R.string.msTxt));
				res.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/exo2-bold.ttf")), 0, getResources().getString(R.string.pingTxt).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				pingTxt.setText(res, TextView.BufferType.SPANNABLE);
			}

			if (downloadTxt != null) {
				SpannableStringBuilder res = new SpannableStringBuilder();
				res.append(getResources().getString(R.string.downloadTxt)).append("\n").append(getResources().getString(R.string.kbpsTxt));
				res.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/exo2-bold.ttf")), 0, getResources().getString(R.string.downloadTxt).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				downloadTxt.setText(res, TextView.BufferType.SPANNABLE);
			}

			if (uploadTxt != null) {
				SpannableStringBuilder res = new SpannableStringBuilder();
				res.append(getResources().getString(R.string.uploadTxt)).append("\n").append(getResources().getString(R.string.kbpsTxt));
				res.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/exo2-bold.ttf")), 0, getResources().getString(R.string.uploadTxt).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				uploadTxt.setText(res, TextView.BufferType.SPANNABLE);
			}
		} else if(Main.unit == 1) {
			if (dateTxt != null) {
				SpannableStringBuilder res = new SpannableStringBuilder();
				res.append(getResources().getString(R.string.dataCzasTxt1)).append("\n").append(getResources().getString(R.string.dataCzasTxt2));
				res.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/exo2-bold.ttf")), 0, getResources().getString(R.string.dataCzasTxt1).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				dateTxt.setText(res, TextView.BufferType.SPANNABLE);
			}

			if (connectionTxt != null) {
				SpannableStringBuilder res = new SpannableStringBuilder();
				res.append(getResources().getString(R.string.connectionTxt)).append("\n").append(getResources().getString(R.string.typeTxt));
				res.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/exo2-bold.ttf")), 0, getResources().getString(R.string.connectionTxt).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				connectionTxt.setText(res, TextView.BufferType.SPANNABLE);
			}

			if (pingTxt != null) {
				SpannableStringBuilder res = new SpannableStringBuilder();
				res.append(getResources().getString(R.string.pingTxt)).append("\n").append(getResources().getString(R.string.msTxt));
				res.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/exo2-bold.ttf")), 0, getResources().getString(R.string.pingTxt).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				pingTxt.setText(res, TextView.BufferType.SPANNABLE);
			}

			if (downloadTxt != null) {
				SpannableStringBuilder res = new SpannableStringBuilder();
				res.append(getResources().getString(R.string.downloadTxt)).append("\n").append(getResources().getString(R.string.mbpsTxt));
				res.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/exo2-bold.ttf")), 0, getResources().getString(R.string.downloadTxt).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				downloadTxt.setText(res, TextView.BufferType.SPANNABLE);
			}

			if (uploadTxt != null) {
				SpannableStringBuilder res = new SpannableStringBuilder();
				res.append(getResources().getString(R.string.uploadTxt)).append("\n").append(getResources().getString(R.string.mbpsTxt));
				res.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/exo2-bold.ttf")), 0, getResources().getString(R.string.uploadTxt).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				uploadTxt.setText(res, TextView.BufferType.SPANNABLE);
			}
		}

		// The column that matches Main.sortColumn gets the accent colour. An unknown order leaves every
		// header in the primary colour.
		if (dateTxt != null && connectionTxt != null && pingTxt != null && downloadTxt != null && uploadTxt != null) {
			if (Main.sortColumn.equals("type")) {
				dateTxt.setTextColor(BradeTecApp.primaryColor);
				connectionTxt.setTextColor(BradeTecApp.accentColor);
				pingTxt.setTextColor(BradeTecApp.primaryColor);
				downloadTxt.setTextColor(BradeTecApp.primaryColor);
				uploadTxt.setTextColor(BradeTecApp.primaryColor);
			} else if (Main.sortColumn.equals("date")) {
				dateTxt.setTextColor(BradeTecApp.accentColor);
				connectionTxt.setTextColor(BradeTecApp.primaryColor);
				pingTxt.setTextColor(BradeTecApp.primaryColor);
				downloadTxt.setTextColor(BradeTecApp.primaryColor);
				uploadTxt.setTextColor(BradeTecApp.primaryColor);
			} else if (Main.sortColumn.equals("latency")) {
				dateTxt.setTextColor(BradeTecApp.primaryColor);
				connectionTxt.setTextColor(BradeTecApp.primaryColor);
				pingTxt.setTextColor(BradeTecApp.accentColor);
				downloadTxt.setTextColor(BradeTecApp.primaryColor);
				uploadTxt.setTextColor(BradeTecApp.primaryColor);
			} else if (Main.sortColumn.equals("download")) {
				dateTxt.setTextColor(BradeTecApp.primaryColor);
				connectionTxt.setTextColor(BradeTecApp.primaryColor);
				pingTxt.setTextColor(BradeTecApp.primaryColor);
				downloadTxt.setTextColor(BradeTecApp.accentColor);
				uploadTxt.setTextColor(BradeTecApp.primaryColor);
			} else if (Main.sortColumn.equals("upload")) {
				dateTxt.setTextColor(BradeTecApp.primaryColor);
				connectionTxt.setTextColor(BradeTecApp.primaryColor);
				pingTxt.setTextColor(BradeTecApp.primaryColor);
				downloadTxt.setTextColor(BradeTecApp.primaryColor);
                uploadTxt.setTextColor(BradeTecApp.accentColor);
			} else {
				dateTxt.setTextColor(BradeTecApp.primaryColor);
				connectionTxt.setTextColor(BradeTecApp.primaryColor);
				pingTxt.setTextColor(BradeTecApp.primaryColor);
				downloadTxt.setTextColor(BradeTecApp.primaryColor);
				uploadTxt.setTextColor(BradeTecApp.primaryColor);
			}
		}

		// Both mode buttons live in the parent window, so they are looked up through getParent.
		final Button listBtn = (Button)getParent().findViewById(R.id.resultsListBtn);
		final Button mapBtn = (Button)getParent().findViewById(R.id.resultsMapBtn);

		if (listBtn != null) {
			listBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				    logViewEvent("i_results_list");
					// List mode is saved and its panels shown at once; the reload then fills the
					// list.
					Main.showListResults = true;
					SharedPreferences settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("showListResults", Main.showListResults);
					editor.commit();

					if(listBtn != null && mapBtn != null) {
						listBtn.setSelected(true);
						mapBtn.setSelected(false);
					}

					View headersPanel = (LinearLayout) findViewById(R.id.scoresHeadersPanel);
					View mapPanel = (LinearLayout) findViewById(R.id.scoresMapPanel);
					View gpsPanel = (LinearLayout) findViewById(R.id.scoresGPSPanel);
					View listPanel = (ListView) findViewById(R.id.scoresList);
					if (headersPanel != null && mapPanel != null && listPanel != null && gpsPanel != null) {
						headersPanel.setVisibility(View.VISIBLE);
						listPanel.setVisibility(View.VISIBLE);
						mapPanel.setVisibility(View.GONE);
						gpsPanel.setVisibility(View.GONE);
					}

					// The reload binds a fresh adapter; in list mode it does not request the map.
					new LoadResultsTask(-1, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
		}
		// Map mode hides every panel. The map callback onMapReady then picks between the map panel and the
		// GPS panel after the reload.
		if (mapBtn != null) {
			mapBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
                    logViewEvent("i_results_map");
					Main.showListResults = false;
					SharedPreferences settings = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("showListResults", Main.showListResults);
					editor.commit();

					if(listBtn != null && mapBtn != null) {
						listBtn.setSelected(false);
						mapBtn.setSelected(true);
					}

					View headersPanel = (LinearLayout) findViewById(R.id.scoresHeadersPanel);
					View mapPanel = (LinearLayout) findViewById(R.id.scoresMapPanel);
					View gpsPanel = (LinearLayout) findViewById(R.id.scoresGPSPanel);
					View listPanel = (ListView) findViewById(R.id.scoresList);
					if (headersPanel != null && mapPanel != null && listPanel != null && gpsPanel != null) {
						headersPanel.setVisibility(View.GONE);
						listPanel.setVisibility(View.GONE);
						mapPanel.setVisibility(View.GONE);
						gpsPanel.setVisibility(View.GONE);
					}

					// A dialog is shown only when getErrorDialog returns one for the code from
					// isGooglePlayServicesAvailable.
					int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ResultsActivity.this);
					// 10 is the request code given to the error dialog.
					Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(ResultsActivity.this, errorCode, 10);
					if (errorDialog != null) {
						errorDialog.show();
					}

					// The reload ends in showResults, which in map mode calls getMapAsync, so
					// onMapReady picks the panel.
					new LoadResultsTask(-1, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
		}

		// Restores the saved list or map mode. Map mode stays fully hidden until onMapReady runs.
		if (Main.showListResults) {
			if(listBtn != null && mapBtn != null) {
				listBtn.setSelected(true);
				mapBtn.setSelected(false);
			}
			View headersPanel = (LinearLayout) findViewById(R.id.scoresHeadersPanel);
			View mapPanel = (LinearLayout) findViewById(R.id.scoresMapPanel);
			View gpsPanel = (LinearLayout) findViewById(R.id.scoresGPSPanel);
			View listPanel = (ListView) findViewById(R.id.scoresList);
			if(headersPanel != null && mapPanel != null && listPanel != null && gpsPanel != null) {
				headersPanel.setVisibility(View.VISIBLE);
				listPanel.setVisibility(View.VISIBLE);
				mapPanel.setVisibility(View.GONE);
				gpsPanel.setVisibility(View.GONE);
			}
		} else {
			if(listBtn != null && mapBtn != null) {
				listBtn.setSelected(false);
				mapBtn.setSelected(true);
			}
			// The same Play services check as the map button, run when map mode is restored.
			int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ResultsActivity.this);
			Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(ResultsActivity.this, errorCode, 10);
			if (errorDialog != null) {
				errorDialog.show();
			}

			View headersPanel = (LinearLayout) findViewById(R.id.scoresHeadersPanel);
			View mapPanel = (LinearLayout) findViewById(R.id.scoresMapPanel);
			View gpsPanel = (LinearLayout) findViewById(R.id.scoresGPSPanel);
			View listPanel = (ListView) findViewById(R.id.scoresList);
			if(headersPanel != null && mapPanel != null && listPanel != null && gpsPanel != null) {
				headersPanel.setVisibility(View.GONE);
				listPanel.setVisibility(View.GONE);
				mapPanel.setVisibility(View.GONE);
				gpsPanel.setVisibility(View.GONE);
			}
		}

		Button gpsOpenBtn = (Button) findViewById(R.id.scoresGPSButton);
		if (gpsOpenBtn != null) {
			// Outside the dark theme the button gets the light dialog background.
			if(!PrefsHelper.getUseDarkTheme(this))
				gpsOpenBtn.setBackground(getResources().getDrawable(R.drawable.button_dialog_light));

			gpsOpenBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the system location settings; returning here calls onResume, whose
					// reload lets onMapReady check the providers again.
					Intent data = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(data);
				}
			});
		}


		// super.onResume runs after the wiring, then the load gets selectedId, so a result kept by
		// an earlier RESULT_FIRST_USER + 2 reply is deleted now; e.g. selectedId 42 makes the task
		// delete result 42 and set selectedId to -1.
		super.onResume();

		new LoadResultsTask(selectedId, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onPause() {
	    TextView dateTxt = (TextView) findViewById(R.id.results_title_date_txt);
		TextView connectionTxt = (TextView) findViewById(R.id.results_title_connection_txt);
		TextView pingTxt = (TextView) findViewById(R.id.results_title_ping_txt);
		TextView downloadTxt = (TextView) findViewById(R.id.results_title_download_txt);
		TextView uploadTxt = (TextView) findViewById(R.id.results_title_upload_txt);
		final Button listBtn = (Button)getParent().findViewById(R.id.resultsListBtn);
		final Button mapBtn = (Button)getParent().findViewById(R.id.resultsMapBtn);
		Button gpsOpenBtn = (Button) findViewById(R.id.scoresGPSButton);
		ImageView csvBtn = (ImageView) getParent().findViewById(R.id.csv_btn);

		if(dateTxt != null)
			dateTxt.setOnClickListener(null);
		if(connectionTxt != null)
			connectionTxt.setOnClickListener(null);
		if(pingTxt != null)
			pingTxt.setOnClickListener(null);
		if(downloadTxt != null)
			downloadTxt.setOnClickListener(null);
		if(uploadTxt != null)
			uploadTxt.setOnClickListener(null);
		if(listBtn != null)
			listBtn.setOnClickListener(null);
		if(mapBtn != null)
			mapBtn.setOnClickListener(null);
		if (gpsOpenBtn != null)
			gpsOpenBtn.setOnClickListener(null);
		if(csvBtn != null)
			csvBtn.setOnClickListener(null);

		// A load that runs later opens a new instance of its own, so closing here does not stop
		// later loads.
		if(database != null)
			database.closeDatabase();

		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		progressDialog = null;

		// The static map object is kept; only its markers are removed, and onMapReady clears it
		// again before use.
		if(map != null)
			map.clear();

		if(clusterManager != null) {
			// The listeners and adapters are cleared before clusterManager is set to null.
			clusterManager.setOnClusterClickListener(null);
			clusterManager.setOnClusterInfoWindowClickListener(null);
			clusterManager.setOnClusterItemClickListener(null);
			clusterManager.setOnClusterItemInfoWindowClickListener(null);

			if (clusterManager.getClusterMarkerCollection() != null) {
				clusterManager.getClusterMarkerCollection().setInfoWindowAdapter(null);
				clusterManager.getMarkerCollection().setInfoWindowAdapter(null);
			}
		}

		// With these removed, the map no longer calls into the cluster manager or the camera
		// listener, which would read clusterManager after it becomes null.
		if (map != null) {
			map.setOnCameraChangeListener(null);
			map.setOnMarkerClickListener(null);
			map.setOnInfoWindowClickListener(null);
			map.setInfoWindowAdapter(null);
		}

		// Code that reads clusterManager after a pause must expect null until onMapReady runs again.
		if (clusterManager != null)
			clusterManager = null;

		if (selectedCluster != null)
			selectedCluster = null;

		if (selectedResult != null)
			selectedResult = null;

		ListView listPanel = (ListView) findViewById(R.id.scoresList);
		if(listPanel != null) {
			// The list drops the adapter before the adapter and results are cleared below.
			listPanel.setAdapter(null);
			listPanel.setOnItemClickListener(null);
		}
		// results becomes null here. onMapReady and showResults check for null before using it.
		if(results != null) {
			results.clear();
			results = null;
		}
		if(adapter != null) {
			adapter.clear();
			adapter = null;
		}

		super.onPause();
	}

    @Override
    protected void onDestroy() {
	    // Closes any database instance a load left in the field.
	    if (database != null)
            database.closeDatabase();
        super.onDestroy();
    }

    /**
     * Shows a short custom toast at the bottom of the screen, using the dark or light layout by
     * the dark mode setting; the ping header uses it to report debug mode changes.
     */
    private void showToast(CharSequence text)
    {
        LayoutInflater inflater=getLayoutInflater();
        View layout;

        if(PrefsHelper.getDarkMode(this))
            layout=inflater.inflate(R.layout.custom_toast_layout_dark_mode,(ViewGroup)findViewById(R.id.toast_layout_root));
        else
            layout=inflater.inflate(R.layout.custom_toast_layout,(ViewGroup)findViewById(R.id.toast_layout_root));

        TextView textView=(TextView)layout.findViewById(R.id.toastText);
        textView.setText(text);

        Toast toast=new Toast(getApplicationContext());
        toast.setGravity(Gravity.BOTTOM,0,0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
}
