package net.bradetec.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONObject;

public class MainActivity extends Activity {
	private int cores;
	private h3.b_2 locationClient;
	private static int MINUTE_MILLIS = 1000*60;
	private static int cellLac;
	private static int cellCid;
	private static int downloadSamples;
	private static int displayIndex;
	private static int connectionQuality;
	private String lastNetworkKey = "";
	private int connectionCount = 0;
	private String adUnitId;
	private String infoText;
	private u0.a_2 adHelper;
	private ResultsDatabase billingHelper;
	private long lastCheckMillis = 0;
	/**
	 * 181.0 lies outside the range -180 to 180, so it cannot be taken for a real longitude.
	 */
	double lastLongitude = 181.0;
	int statusCode = -3;
    private static String serverName;

    /**
     * The field is static so that the handlers and timer tasks, which hold no strong reference to
     * the activity, can read it. The header updates and both timers depend on it.
     */
    private static boolean activityVisible;

    private boolean hasLocationAccess = false;
	
	@SuppressLint("HandlerLeak")
	private static class TextUpdateHandler extends Handler{
		
		private WeakReference activityRef;
		public TextUpdateHandler(MainActivity activity){
			activityRef = new WeakReference(activity);
		}
		
		/**
		 * Drops the old reference before binding to a new activity instance, so later messages
		 * reach the new one.
		 */
		public void setActivity(MainActivity activity){
			activityRef.clear();
			activityRef = new WeakReference(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = (MainActivity) activityRef.get();
			if(activity!=null){
				Bundle bundle = msg.getData();
				
				String pingTxt = bundle.getString("pingTxt");
				if(pingTxt!=null && pingTxt.length()>0){
					TextView ping_txt = (TextView)activity.findViewById(R.id.pingTxt);
					if(ping_txt!=null){
						ping_txt.setText(Html.fromHtml(pingTxt));
					}
				}
				String downloadTxt = bundle.getString("downloadTxt");
				if(downloadTxt!=null && downloadTxt.length()>0){
					TextView download_txt = (TextView)activity.findViewById(R.id.downloadTxt);
					if(download_txt!=null){
						download_txt.setText(Html.fromHtml(downloadTxt));									
					}
				}
				String uploadTxt = bundle.getString("uploadTxt");
				if(uploadTxt!=null && uploadTxt.length()>0){
					TextView upload_txt = (TextView)activity.findViewById(R.id.uploadTxt);
					if(upload_txt!=null){
						upload_txt.setText(Html.fromHtml(uploadTxt));
					}
				}				
				
				String value_txt = bundle.getString("value_txt");
				if(value_txt!=null && value_txt.length()>0){
                    SpeedIndicator value_indicator = (SpeedIndicator)activity.findViewById(R.id.speed_indicator);
					if(value_indicator!=null){
						value_indicator.setValueText(value_txt);
					}
				}
				String unit_txt = bundle.getString("unit_txt");
				if(unit_txt!=null && unit_txt.length()>0){
                    SpeedIndicator unit_indicator = (SpeedIndicator)activity.findViewById(R.id.speed_indicator);
					if(unit_indicator!=null){
						unit_indicator.setUnitText(unit_txt);
					}
				}			
				
				String jitterTxt = bundle.getString("jitterTxt");
				if(jitterTxt!=null && jitterTxt.length()>0){
					TextView jitter_txt = (TextView)activity.findViewById(R.id.jitterTxt);
					if(jitter_txt!=null){
						jitter_txt.setText(Html.fromHtml(jitterTxt));
					}
				}				
				
				String ipTxt = bundle.getString("ipTxt");
				if(ipTxt!=null && ipTxt.length()>0){
					TextView ip_txt = (TextView)activity.findViewById(R.id.ipTxt);
					if(ip_txt!=null){
						ip_txt.setText(ipTxt);
					}
				}				
								
				String ispTxt = bundle.getString("ispTxt");
				if(ispTxt!=null && ispTxt.length()>0){
					TextView isp_txt = (TextView)activity.findViewById(R.id.ispTxt);
					if(isp_txt!=null){
						isp_txt.setText(ispTxt);
					}
				}				
				
				String headerTxt = bundle.getString("headerTxt");
				if(headerTxt!=null && headerTxt.length()>0){							
					// The header views live in the parent activity's layout, so they are looked up
					// through getParent(). They are updated only while activityVisible is set.
					TextView header_txt = (TextView)activity.getParent().findViewById(R.id.header_txt);
					if(header_txt!=null && activityVisible){
						header_txt.setText(headerTxt);
					}
				}
				
				String summaryView1 = bundle.getString("summaryView1");
				if(summaryView1!=null && summaryView1.length()>0){
					SummaryView summaryView = (SummaryView)activity.findViewById(R.id.summaryView1);
					if(summaryView!=null){
						// The value must be a decimal integer string, since anything else makes
						// Integer.valueOf throw NumberFormatException. The first argument matches
						// the view's number.
						summaryView.setTypeAndState(1, Integer.valueOf(summaryView1));
					}
				}
				String summaryView2 = bundle.getString("summaryView2");
				if(summaryView2!=null && summaryView2.length()>0){
					SummaryView summaryView = (SummaryView)activity.findViewById(R.id.summaryView2);
					if(summaryView!=null){
						summaryView.setTypeAndState(2, Integer.valueOf(summaryView2));
					}
				}
				String summaryView3 = bundle.getString("summaryView3");
				if(summaryView3!=null && summaryView3.length()>0){
					SummaryView summaryView = (SummaryView)activity.findViewById(R.id.summaryView3);
					if(summaryView!=null){
						summaryView.setTypeAndState(3, Integer.valueOf(summaryView3));
					}
				}
				String summaryView4 = bundle.getString("summaryView4");
				if(summaryView4!=null && summaryView4.length()>0){
					SummaryView summaryView = (SummaryView)activity.findViewById(R.id.summaryView4);
					if(summaryView!=null){
						summaryView.setTypeAndState(4, Integer.valueOf(summaryView4));
					}
				}
				String summaryView5 = bundle.getString("summaryView5");
				if(summaryView5!=null && summaryView5.length()>0){
					SummaryView summaryView = (SummaryView)activity.findViewById(R.id.summaryView5);
					if(summaryView!=null){
						summaryView.setTypeAndState(5, Integer.valueOf(summaryView5));
					}
				}
				
				String shareButton = bundle.getString("shareButton");
				if(shareButton!=null && shareButton.length()>0){
					Button shareButtonTxt = (Button)activity.findViewById(R.id.shareButton);
					LinearLayout afterTestButtons = (LinearLayout)activity.findViewById(R.id.afterTestButtons);
					if(shareButtonTxt!=null && afterTestButtons!=null){
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(afterTestButtons.getLayoutParams());
						params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
						// The value "1" shows the share button and widens the row to 8/10 of the
						// screen width; any other number hides the button and uses 4/10. On a
						// screen 1080 px wide that is 864 or 432 px. The bottom margin is 4% of
						// the screen height, which is 96 px on a screen 2400 px tall.
						if(Integer.valueOf(shareButton)==1){
							params.width = 8*Main.getScreenWidth(activity)/10;
							shareButtonTxt.setVisibility(View.VISIBLE);
						}else{
							params.width = 4*Main.getScreenWidth(activity)/10;
							shareButtonTxt.setVisibility(View.GONE);
						}
						
				        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				        params.setMargins(0, 0, 0, 4*Main.getScreenHeight(activity)/100);
				        
						afterTestButtons.setLayoutParams(params);
					}
				}
				
				String providerRatingTxt = bundle.getString("providerRatingTxt");
				if(providerRatingTxt!=null && providerRatingTxt.length()>0){
					TextView providerRatingTxtView = (TextView)activity.findViewById(R.id.providerRatingTxt);
					if(providerRatingTxtView!=null && activityVisible){
						providerRatingTxtView.setText(providerRatingTxt);
					}
				}
				
				String selectedServerTxt = bundle.getString("selectedServerBtn");
				if(selectedServerTxt != null && selectedServerTxt.length()>0){
					Button selectedServerServerTxtBtnView = (Button)activity.findViewById(R.id.selectedServerBtn);
					if(selectedServerServerTxtBtnView != null){
						selectedServerServerTxtBtnView.setText(selectedServerTxt);
					}
				}
				String selectServerServerTxt = bundle.getString("selectServerTxt");
				if(selectServerServerTxt != null && selectServerServerTxt.length()>0){
					TextView selectServerServerTxtBtnView = (TextView)activity.findViewById(R.id.selectServerTxt);
					if(selectServerServerTxtBtnView != null){
						selectServerServerTxtBtnView.setText(selectServerServerTxt);
					}
				}				

				String headerConnectionTxt = bundle.getString("headerConnectionTxt");
				if(headerConnectionTxt!=null && headerConnectionTxt.length()>0){							
					TextView header_connection_txt = (TextView)activity.getParent().findViewById(R.id.header_connection_txt);
					if(header_connection_txt!=null && activityVisible){
						// Empty strings are skipped above, so a single space is the value that
						// hides the connection label.
						if(headerConnectionTxt.equals(" ")){
							header_connection_txt.setVisibility(View.GONE);
						}else{
							header_connection_txt.setVisibility(View.VISIBLE);
							header_connection_txt.setText(headerConnectionTxt);
						}
					}
				}
				
				String debugInfoTxt1 = bundle.getString("debugInfoTxt1");
				if(debugInfoTxt1 != null && debugInfoTxt1.length()>0){
					TextView debugInfoTxt1View = (TextView)activity.findViewById(R.id.debugInfoTxt1);
					if(debugInfoTxt1View != null){
						debugInfoTxt1View.setText(debugInfoTxt1);
					}
				}
				
				String debugInfoTxt2 = bundle.getString("debugInfoTxt2");
				if(debugInfoTxt2 != null && debugInfoTxt2.length()>0){
					TextView debugInfoTxt2View = (TextView)activity.findViewById(R.id.debugInfoTxt2);
					if(debugInfoTxt2View != null){
						debugInfoTxt2View.setText(debugInfoTxt2);
					}
				}
			}
		}
	}
	
	@SuppressLint("HandlerLeak")
	private static class VisibilityHandler extends Handler{
		
		private WeakReference activityRef;
		public VisibilityHandler(MainActivity activity){
			activityRef = new WeakReference(activity);
		}
		
		public void setActivity(MainActivity activity){
			activityRef.clear();
			activityRef = new WeakReference(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = (MainActivity) activityRef.get();
			if(activity!=null){
				Bundle bundle = msg.getData();
				
				String startButton = bundle.getString("startButton");
				if(startButton!=null && startButton.length()>0){
					CircleButton start_button = (CircleButton)activity.findViewById(R.id.startButton);				
					if(start_button!=null){
						start_button.setVisibility(Integer.valueOf(startButton));
					}

				}				
				
				String pingTxt = bundle.getString("pingTxt");
				if(pingTxt!=null && pingTxt.length()>0){
					TextView ping_txt = (TextView)activity.findViewById(R.id.pingTxt);
					if(ping_txt!=null){
						ping_txt.setVisibility(Integer.valueOf(pingTxt));
					}
				}
				String downloadTxt = bundle.getString("downloadTxt");
				if(downloadTxt!=null && downloadTxt.length()>0){
					TextView download_txt = (TextView)activity.findViewById(R.id.downloadTxt);
					if(download_txt!=null){
						download_txt.setVisibility(Integer.valueOf(downloadTxt));
					}
				}
				String uploadTxt = bundle.getString("uploadTxt");
				if(uploadTxt!=null && uploadTxt.length()>0){
					TextView upload_txt = (TextView)activity.findViewById(R.id.uploadTxt);
					if(upload_txt!=null){
						upload_txt.setVisibility(Integer.valueOf(uploadTxt));
					}
				}
				
				String speedInfo = bundle.getString("speedInfo");
				if(speedInfo!=null && speedInfo.length()>0){
					RelativeLayout speed_info = (RelativeLayout)activity.findViewById(R.id.speedInfo);
					if(speed_info!=null){
						speed_info.setVisibility(Integer.valueOf(speedInfo));
						
						//Initialize graph size
						final LinearLayout jitterContent = (LinearLayout)activity.findViewById(R.id.jitterContent);
						ViewTreeObserver vto0 = jitterContent.getViewTreeObserver(); 
						// The measured height is known only after layout, so graph sizing waits
						// for a global layout pass. Each graph gets the jitter row's height and
						// 1/5 of the screen width, which is 216 px on a screen 1080 px wide.
						vto0.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
							@SuppressWarnings("deprecation")
							@Override 
							public void onGlobalLayout() {
								int jitterHeight = jitterContent.getMeasuredHeight();								
								android.widget.RelativeLayout.LayoutParams layoutParams;
								
								SpeedGraph downloadGraph = (SpeedGraph)activity.findViewById(R.id.downloadGraph);
								layoutParams = new RelativeLayout.LayoutParams(downloadGraph.getLayoutParams());
								layoutParams.height = jitterHeight;
								layoutParams.width = Main.getScreenWidth(activity)/5;
								layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
								downloadGraph.setLayoutParams(layoutParams);
								
								SpeedGraph uploadGraph = (SpeedGraph)activity.findViewById(R.id.uploadGraph);
								layoutParams = new RelativeLayout.LayoutParams(uploadGraph.getLayoutParams());
								layoutParams.height = jitterHeight;
								layoutParams.width = Main.getScreenWidth(activity)/5;
								layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
								uploadGraph.setLayoutParams(layoutParams);
																						
								// Removing the listener after the first pass stops it from
								// resizing on every later layout. Each "speedInfo" message
								// registers a new listener.
								jitterContent.getViewTreeObserver().removeOnGlobalLayoutListener(this); 
							} 
						});
					}

				}				
				
				String speedInfoSetTop = bundle.getString("speedInfoSetTop");
				if(speedInfoSetTop!=null && speedInfoSetTop.length()>0){
					RelativeLayout speed_info = (RelativeLayout)activity.findViewById(R.id.speedInfo);
					if(speed_info!=null){
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(speed_info.getLayoutParams());
						// The height is 1/5 of the screen height, and the side and top margins are
						// 1/20 of the screen width, for example 54 px on a screen 1080 px wide.
						// The bottom variant below has no top margin.
						params.height = Main.getScreenHeight(activity)/5;
						params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
				        params.setMargins(Main.getScreenWidth(activity)/20, Main.getScreenWidth(activity)/20, Main.getScreenWidth(activity)/20, 0);
				        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				        speed_info.setLayoutParams(params);
					}
				}
				
				String speedInfoSetBottom = bundle.getString("speedInfoSetBottom");
				if(speedInfoSetBottom!=null && speedInfoSetBottom.length()>0){
					RelativeLayout speed_info = (RelativeLayout)activity.findViewById(R.id.speedInfo);
					if(speed_info!=null){
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(speed_info.getLayoutParams());
						params.height = Main.getScreenHeight(activity)/5;
						params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
				        params.setMargins(Main.getScreenWidth(activity)/20, 0, Main.getScreenWidth(activity)/20, 0);
				        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				        speed_info.setLayoutParams(params);
					}
				}
				
				String speedIndicator = bundle.getString("speed_indicator");
				if(speedIndicator!=null && speedIndicator.length()>0){
                    SpeedIndicator speed_indicator = (SpeedIndicator)activity.findViewById(R.id.speed_indicator);
					if(speed_indicator!=null){
						speed_indicator.setVisibility(Integer.valueOf(speedIndicator));
					}
				}
				
				String beforeTestLayout = bundle.getString("beforeTestLayout");
				if(beforeTestLayout!=null && beforeTestLayout.length()>0){
					RelativeLayout before_test_layout = (RelativeLayout)activity.findViewById(R.id.beforeTestLayout);
					if(before_test_layout!=null){
						before_test_layout.setVisibility(Integer.valueOf(beforeTestLayout));
					}
				}
				
				String value_txt = bundle.getString("value_txt");
				if(value_txt!=null && value_txt.length()>0){
                    SpeedIndicator value_indicator = (SpeedIndicator)activity.findViewById(R.id.speed_indicator);
					// In this handler, value_txt and unit_txt carry a visibility code, not text.
					// Only "8" (GONE) has an effect, which is to clear the text; other values are
					// ignored.
					if(value_indicator!=null && value_txt.equals("8")){
						value_indicator.setValueText("");
					}
				}
				String unit_txt = bundle.getString("unit_txt");
				if(unit_txt!=null && unit_txt.length()>0){
                    SpeedIndicator unit_indicator = (SpeedIndicator)activity.findViewById(R.id.speed_indicator);
					if(unit_indicator!=null && unit_txt.equals("8")){
						unit_indicator.setUnitText("");
					}
				}				
				String speed_indicator_circle = bundle.getString("speed_indicator_circle");
				if(speed_indicator_circle!=null && speed_indicator_circle.length()>0){
                    SpeedIndicator circle_indicator = (SpeedIndicator)activity.findViewById(R.id.speed_indicator);
					if(circle_indicator != null){
						// The value "8" hides the circle and "0" shows it; any other value leaves
						// it unchanged.
						if(speed_indicator_circle.equals("8")){
							circle_indicator.setShowCircle(false);
						}else if(speed_indicator_circle.equals("0")){
							circle_indicator.setShowCircle(true);
						}
					}
				}
				
				String jitterTxt = bundle.getString("jitterTxt");
				if(jitterTxt!=null && jitterTxt.length()>0){
					TextView jitter_txt = (TextView)activity.findViewById(R.id.jitterTxt);
					if(jitter_txt!=null){
						jitter_txt.setVisibility(Integer.valueOf(jitterTxt));
					}
				}				
				
				String afterTestButtons = bundle.getString("afterTestButtons");
				if(afterTestButtons!=null && afterTestButtons.length()>0){
					LinearLayout after_test_buttons = (LinearLayout)activity.findViewById(R.id.afterTestButtons);				
					if(after_test_buttons!=null){
						after_test_buttons.setVisibility(Integer.valueOf(afterTestButtons));
					}
				}
				
				String afterTestSummary = bundle.getString("afterTestSummary");
				if(afterTestSummary!=null && afterTestSummary.length()>0){						
					LinearLayout after_test_summary = (LinearLayout)activity.findViewById(R.id.afterTestSummary);
					if(after_test_summary!=null){
						after_test_summary.setVisibility(Integer.valueOf(afterTestSummary));
					}
				}				
				
				String headerImg = bundle.getString("headerImg");
				if(headerImg!=null && headerImg.length()>0){							
					ImageView header_img = (ImageView)activity.getParent().findViewById(R.id.header_img);
					if(header_img!=null){
						header_img.setVisibility(Integer.valueOf(headerImg));
					}
				}
				
				String summaryView1 = bundle.getString("summaryView1");
				if(summaryView1!=null && summaryView1.length()>0){
					View summaryView = (View)activity.findViewById(R.id.summaryView1);				
					if(summaryView!=null){
						summaryView.setVisibility(Integer.valueOf(summaryView1));
					}
				}				
				String summaryView2 = bundle.getString("summaryView2");
				if(summaryView2!=null && summaryView2.length()>0){
					View summaryView = (View)activity.findViewById(R.id.summaryView2);				
					if(summaryView!=null){
						summaryView.setVisibility(Integer.valueOf(summaryView2));
					}
				}				
				String summaryView3 = bundle.getString("summaryView3");
				if(summaryView3!=null && summaryView3.length()>0){
					View summaryView = (View)activity.findViewById(R.id.summaryView3);				
					if(summaryView!=null){
						summaryView.setVisibility(Integer.valueOf(summaryView3));
					}
				}				
				String summaryView4 = bundle.getString("summaryView4");
				if(summaryView4!=null && summaryView4.length()>0){
					View summaryView = (View)activity.findViewById(R.id.summaryView4);				
					if(summaryView!=null){
						summaryView.setVisibility(Integer.valueOf(summaryView4));
					}
				}				
				String summaryView5 = bundle.getString("summaryView5");
				if(summaryView5!=null && summaryView5.length()>0){
					View summaryView = (View)activity.findViewById(R.id.summaryView5);				
					if(summaryView!=null){
						summaryView.setVisibility(Integer.valueOf(summaryView5));
					}
				}	
				
				String rateProviderLayout = bundle.getString("rateProviderLayout");
				if(rateProviderLayout!=null && rateProviderLayout.length()>0){
					LinearLayout rateProviderLayoutView = (LinearLayout)activity.findViewById(R.id.rateProviderLayout);				
					if(rateProviderLayoutView!=null){
						rateProviderLayoutView.setVisibility(Integer.valueOf(rateProviderLayout));
					}
				}
								
				String closeBtn = bundle.getString("close_btn");
				if(closeBtn!=null && closeBtn.length()>0){							
					ImageView close_btn = (ImageView)activity.getParent().findViewById(R.id.close_btn);
					if(close_btn!=null){
						close_btn.setVisibility(Integer.valueOf(closeBtn));
					}
				}
				
				String selectedServerBtn = bundle.getString("selectedServerBtn");
				if(selectedServerBtn != null && selectedServerBtn.length()>0){
					Button selectedServerBtnView = (Button)activity.findViewById(R.id.selectedServerBtn);
					if(selectedServerBtnView != null){
						selectedServerBtnView.setVisibility(Integer.valueOf(selectedServerBtn));
					}
				}				
			}
		}
	}
	
	private static class SampleTimer {

		Timer timer;
		private final WeakReference activityRef;
		WifiManager wifiManager;


		public SampleTimer(int seconds, int intervalMillis, MainActivity activity) {
			timer = new Timer();
			// java.util.Timer takes both the delay and the period in milliseconds, so the argument
			// named seconds is really a delay in milliseconds. At a fixed rate, runs missed while
			// the process was busy fire in quick succession to catch up.
			timer.scheduleAtFixedRate(new SampleTask(), seconds, intervalMillis);
			activityRef = new WeakReference(activity);

            MainActivity context = (MainActivity) activityRef.get();
            if (context!=null) {
                // The WifiManager comes from the application context, so the timer holds the
                // activity only through the weak reference.
                wifiManager = (WifiManager)context.getApplicationContext().getSystemService(
                        Context.WIFI_SERVICE);
            }
		}

		private class SampleTask extends TimerTask {

			@Override
			public void run() {
				if (activityRef != null) {
					Context context = (MainActivity)activityRef.get();

					if (context != null) {

						// The reading is multiplied by 100 and rounded, so 0.374 becomes 37.
						int cpu = Math.round(NetworkInfoCollector.getCpuUsage() * 100);

						// Only while an upload is pending, the CPU percentages are summed into
						// downloadSamples and counted in displayIndex. For example, samples of 30
						// and 50 leave a sum of 80 and a count of 2, from which the average of 40
						// follows.
						if(BradeTecApp.pendingUpload){
							downloadSamples+=cpu;
							displayIndex++;
						}

						int wifiSignalStrength = -1;
						if(wifiManager!=null && wifiManager.isWifiEnabled()){
							WifiInfo wifiInfo = wifiManager.getConnectionInfo();
							if(wifiInfo!=null){
								wifiSignalStrength = NetworkInfoCollector.getWifiSignal(context.getApplicationContext(), wifiInfo, 1, null);
							}
						}

						int signal = 0;

						if (Main.cellStateListener!=null) {

							int dbm = NetworkInfoCollector.computeSignalPercent(Main.cellStateListener.asuLevel, BradeTecApp.getAppContext());

							int level = Main.cellStateListener.level;
							// Levels 0 to 5 are kept as they are, except that 4 becomes 5 when the
							// ASU-based percentage is 40 or more. Levels above 5 are capped at 5,
							// and negative levels leave signal at 0.
							if (level >= 0 && level <= 5) {
								if (level == 4 && dbm >= 40) {
									signal = 5;
								} else {
									signal = level;
								}
							} else if (level > 5) {
								signal = 5;
							}
						}
						int wifiLevel = 0;
						// Maps wifiSignalStrength onto 0 to 3. The value -1 (Wi-Fi off or no
						// connection info) gives 0, below 50 gives 1, 50 to 79 gives 2, and 80 or
						// more gives 3. For example, 65 gives 2.
						if(wifiSignalStrength<0){
							wifiLevel = 0;
						}else{
							if(wifiSignalStrength<50){
								wifiLevel = 1;
							}else if(wifiSignalStrength>=50 && wifiSignalStrength<80){
								wifiLevel = 2;
							}else{
								wifiLevel = 3;
							}
						}

						if(NetworkTypeUtil.isNetworkConnected(BradeTecApp.getAppContext())){
							String networkOperatorTxt = NetworkInfoCollector.getSimMccMnc(context, null);
							
							JSONObject cellInfo = new JSONObject();
							int connectionType_tmp = NetworkInfoCollector.collectCellInfo(context, cellInfo, MainActivity.cellLac, MainActivity.cellCid,
									Main.cellStateListener!=null?Main.cellStateListener.cellSignalStrength:null, null, networkOperatorTxt, Main.cellStateListener!=null?Main.cellStateListener.cellSignalStrengths:null);
							
							int connType = NetworkTypeUtil.resolveNetworkCategory(BradeTecApp.getAppContext(), connectionType_tmp);
							
							// Categories 3 and 2 take the cell level (0 to 5), and every other
							// category takes the Wi-Fi level (0 to 3). The range of
							// connectionQuality therefore depends on the connection type.
							if(connType==3 || connType==2){
								MainActivity.connectionQuality = signal;
							}else{
								MainActivity.connectionQuality = wifiLevel;
							}
						}

						// The timer stops itself once the activity is hidden or collected. A
						// cancelled Timer cannot be scheduled again, so resuming needs a new
						// SampleTimer.
						if(!MainActivity.activityVisible){
							timer.cancel();
						}
					} else {
						timer.cancel();
					}
				} else {
					timer.cancel();
				}
			}
		}
	}


    /**
     * Periodically decides whether a connection check is due. It stops itself once the activity is
     * hidden or collected.
     */
    private static class AutoTestTimer {

		Timer timer;
		private final WeakReference activityRef;

		public AutoTestTimer(int seconds, int intervalMillis, MainActivity activity) {
			timer = new Timer();
			timer.scheduleAtFixedRate(new AutoTestTask(), seconds, intervalMillis);
			activityRef = new WeakReference(activity);
		}

		private class AutoTestTask extends TimerTask {

			@Override
			public void run() {
				if (activityRef != null) {
                    MainActivity activity = (MainActivity) activityRef.get();

					if (activity != null) {
                        if (MainActivity.activityVisible) {
                            // No check is started before the privacy policy dialog has been shown,
                            // while an upload is pending, while a socket is open, or without a
                            // connection.
                            if(PrefsHelper.getPrivacyPolicyDialogShown(BradeTecApp.getAppContext())){
								if(BradeTecApp.pendingUpload==false && BradeTecApp.socketOpen==false){
									if(NetworkTypeUtil.isNetworkConnected(BradeTecApp.getAppContext())){
										String networkOperatorTxt = NetworkInfoCollector.getSimMccMnc(activity, null);

										JSONObject cellInfo = new JSONObject();
										int connectionType_tmp = NetworkInfoCollector.collectCellInfo(activity, cellInfo, MainActivity.cellLac, MainActivity.cellCid,
												Main.cellStateListener!=null?Main.cellStateListener.cellSignalStrength:null, null, networkOperatorTxt, Main.cellStateListener!=null?Main.cellStateListener.cellSignalStrengths:null);

										// A check is launched when any of three things holds: more
										// than 15 minutes (15 × 60000 = 900000 ms) have passed
										// since lastCheckMillis, the operator label differs from
										// lastNetworkKey, or the resolved network category differs
										// from connectionCount. With lastCheckMillis at 0, the
										// time test passes on the first eligible tick.
										if(System.currentTimeMillis()-activity.lastCheckMillis>15*MINUTE_MILLIS
												|| !activity.lastNetworkKey.equals(NetworkTypeUtil.getNetworkOperatorLabel(activity.getApplicationContext()))
												|| activity.connectionCount!=NetworkTypeUtil.resolveNetworkCategory(activity.getApplicationContext(), connectionType_tmp)){
											PrefsHelper.setShouldReloadInit(activity, false);
											// THREAD_POOL_EXECUTOR lets the check run alongside
											// other AsyncTasks instead of queuing behind them on
											// the default serial executor. The task is created
											// through activity, so it is bound to that instance.
											activity.new ConnectionCheckTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
										}
									}
								}
							}
						} else {
							timer.cancel();
						}
					} else {
						timer.cancel();
					}
				} else {
					timer.cancel();
				}
			}
		}
	}

}
