package net.bradetec.android;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import androidx.core.content.ContextCompat;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import referrer.ReferrerClient;
import usage.UsageTracker;

public class MainActivity extends Activity {

	private static int connectionCode;
	private static boolean activityVisible;
	static int pendingSyncCount;
	private static int cellLac;
	private static int cellCid;
	private static int initialProgress;
	private static int lastJitterValue;
	private static int sumValue;
	private static int displayIndex;
	private static long lastSampleTime;
	private boolean testFinished;
	private int downloadKbps;
	private int uploadKbps;
	private int maxConnections;
	private int errorCount;
	private long downloadBytes;
	private long uploadBytes;
	private String serverHost;
	private int uploadThreadCount;
	private int downloadThreadCount;
	private long lastAvgMillis;
	private boolean fastMode;
	private String networkInfo;
	Dialog dialogPermission;
	private FirebaseAnalytics analytics;
	private ReferrerClient referrerClient;
	private String downloadSpeedText;
	private String serverLabel;
	private boolean aDLoaded;
	private String throughputText;
	private boolean isLocationOn;
	private boolean hasLocationAccess;
	private int downloadDurationMs;
	private boolean uploadDone;
	private String ip = "";
	private int getServersRetry = 0;
	private long bytesSent = 0L;
	private TestResult testResult = new TestResult();
	JSONObject deviceInfo = new JSONObject();
	/**
	 * Outside the valid ranges (longitude ±180, latitude ±90), so these cannot pass for a real
	 * fix.
	 */
	double defaultLongitude = 181.0;
	double defaultLatitude = 91.0;
	double accuracy = 0.0;
	double altitude = -999.0;
	double downloadSpeed = -1.0;
	double speedAccuracyKmh = -1.0;
	double fixAgeSeconds = -1.0;
	double fixElapsedSeconds = -1.0;
	long lastReportTime = 0L;
	int angleOffset = 0;
	int angleStep = -3;
	int bearer = -1;
	private int mobileRxValue = 0;
	private int mobileTxValue = 0;
	private int ipv6Count = 0;
	private List cachedServers = null;

	/**
	 * Runs the download test on its own thread. It starts threadCount workers, adds more as
	 * throughput grows, posts the result and a report, then moves on to upload or finish.
	 */
	private void runSpeedTest() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Cleared first because every reported run ends with it set to true. Left true, it
				// would skip the report at the end unless debugFlag is set.
				DownloadTask.stopped = false;
				DownloadTask.resetStats();
				postDoubleValue("mode", 1d);

				// Only units 0 (kbps) and 1 (Mbps) update the texts; any other value leaves them
				// unchanged.
				if (Main.unit == 0) {
					postText("downloadTxt", "<big>...</big> " + getResources().getString(R.string.kbpsTxt));
					postText("value_txt", "..." );
					postText("unit_txt", getResources().getString(R.string.kbpsTxt));
				} else if (Main.unit == 1) {
					postText("downloadTxt", "<big>...</big> " + getResources().getString(R.string.mbpsTxt));
					postText("value_txt", "..." );
					postText("unit_txt", getResources().getString(R.string.mbpsTxt));
				}
				postText("debugInfoTxt1", " ");
				postDoubleValue("angle", TextUtilities.speedToScore(0));
				postIntProgress("progress", 0);
				List tasks = new ArrayList();
				List threads = new ArrayList();
				for (int k = 0; k < DownloadTask.threadCount; k++) {
					ServerNode server = pickServer(downloadThreadCount);
					// Slots whose server is missing or has no URL are skipped without advancing
					// downloadThreadCount, so fewer than threadCount workers may start. Worker ids
					// are 1-based.
					if(server == null || TextUtils.isEmpty(server.getEndpoint().getUrl())) {
						continue;
					}
					tasks.add(new DownloadTask(server, downloadThreadCount+1, getApplicationContext()));
					threads.add(new Thread((Runnable) tasks.get(tasks.size()-1)));
					((Thread) threads.get(threads.size()-1)).start();

					downloadThreadCount++;
				}

				// wait up to 15 s for the first bytes to arrive
				double w = System.nanoTime();
				while (DownloadTask.bytesTotal == 0L){
					// Stats are reset on each 100 ms idle tick. On timeout the measuring loop is
					// skipped and the result below falls into the error branch with 0.
					if(System.nanoTime()-w < 15*Math.pow(10,9)) {
						try {
							DownloadTask.resetStats();
							Thread.sleep(100);
						} catch (InterruptedException ignored) {
						}
					} else {
						break;
					}
				}
				if (DownloadTask.bytesTotal > 0) {

					DownloadTask.resetStats();
					int r = 10;
					while (DownloadTask.isInProgress()) {
						try {
							Thread.sleep(250);
						} catch (InterruptedException ignored) {
						}

						// add threads as the measured throughput grows
						DownloadTask.peakRate = (DownloadTask.rate * Math.pow(10, 3))/8 * Math.min((maxConnections<=0 ? 20 : maxConnections),100)/1024.0;
						// Target worker count, never above maxThreads. With peakRate 19.5 and a
						// bufferKb of 10, one worker is added on top of threadCount.
						DownloadTask.sampleCount = DownloadTask.threadCount + Math.min(((int)Math.floor(DownloadTask.peakRate/DownloadTask.bufferKb)), DownloadTask.maxThreads - DownloadTask.threadCount);
						if (DownloadTask.sampleCount > downloadThreadCount) {

							// Only the shortfall is started. Skipped servers leave
							// downloadThreadCount unchanged, so the gap is tried again on the next
							// tick.
							DownloadTask.sampleIndex = DownloadTask.sampleCount - downloadThreadCount;
							for (int k1 = 0; k1 < DownloadTask.sampleIndex; k1++) {
								ServerNode server = pickServer(downloadThreadCount);
								if (server == null || TextUtils.isEmpty(server.getEndpoint().getUrl())) {
									continue;
								}
								tasks.add(new DownloadTask(server, downloadThreadCount + 1, getApplicationContext()));
								threads.add(new Thread((Runnable) tasks.get(tasks.size() - 1)));
								((Thread) threads.get(threads.size() - 1)).start();

								downloadThreadCount++;
							}
						}

						// This is the average over the whole run since startNanos. Bytes*8 per
						// nanosecond times 1000 reads as Mbit/s, so 12,500,000 bytes in 10 s gives
						// 10. Here it only feeds the log and downloadSpeedText.
						DownloadTask.lastRate = (DownloadTask.bytesTotal*8)/(System.nanoTime()-DownloadTask.startNanos) * Math.pow(10,3);

						if (isLocationOn && r > 0) {
							// after warmup, shift the measuring window forward over ten ticks
							r--;
							// Each of the ten ticks removes a tenth of the snapshot bytes and
							// elapsed time, so after ten 250 ms ticks (about 2.5 s) the warmup no
							// longer counts. For example, a 5,000,000-byte snapshot drops 500,000
							// bytes per tick.
							DownloadTask.bytesRead -= (DownloadTask.bytesAtSnapshot/10);
							DownloadTask.sampleStartNanos += DownloadTask.elapsedNanos/10.0;

							double t1 = (System.nanoTime()-DownloadTask.startNanos)/ Math.pow(10,9);
							double t2 = (System.nanoTime()-DownloadTask.sampleStartNanos)/ Math.pow(10,9);

							// Rate over the current window only, which leaves out warmup once the
							// shift has finished.
							DownloadTask.rate = (DownloadTask.bytesRead*8)/(System.nanoTime()-DownloadTask.sampleStartNanos) *Math.pow(10,3);

							if (BradeTecApp.verboseLogging)
								Log.e("speed comp", "speed comp old: " + TextUtilities.roundTo(DownloadTask.lastRate, 2) + " new: " + TextUtilities.roundTo(DownloadTask.rate, 2) + " window (corr): " + TextUtilities.roundTo(t2, 2)+ "/" + TextUtilities.roundTo(t1, 2) + " s");
						} else {
							double t1 = (System.nanoTime()-DownloadTask.startNanos)/ Math.pow(10,9);
							double t2 = (System.nanoTime()-DownloadTask.sampleStartNanos)/ Math.pow(10,9);

							DownloadTask.rate = (DownloadTask.bytesRead*8)/(System.nanoTime()-DownloadTask.sampleStartNanos) *Math.pow(10,3);

							if (BradeTecApp.verboseLogging)
								Log.e("speed comp", "speed comp old: " + TextUtilities.roundTo(DownloadTask.lastRate, 2) + " new: " + TextUtilities.roundTo(DownloadTask.rate, 2) + " window: " + TextUtilities.roundTo(t2, 2)+ "/" + TextUtilities.roundTo(t1, 2) + " s");
						}

						aDLoaded = true;

						// isLocationOn marks the end of warmup here. It is set after this tick's
						// rate, so the window shift starts on the next tick.
						if (!isLocationOn && DownloadTask.isIntervalElapsed()) {
							DownloadTask.snapshotBytes();
							isLocationOn = true;
						}

						if (BradeTecApp.verboseLogging)
							Log.e("download", ">>> threads: " + downloadThreadCount + ", target threads: " + DownloadTask.sampleCount + ", warmup: " + !isLocationOn);
					}
				}

				stopAllWorkers(tasks);

				// Results are reported unless stopped was set during the run; with debugFlag they
				// are reported anyway.
				if (!DownloadTask.stopped || BradeTecApp.debugFlag) {
					downloadDurationMs = (int) ((System.nanoTime()-DownloadTask.startNanos)/ Math.pow(10,6));
					downloadSpeedText = "t: "+downloadThreadCount+" | "+ TextUtilities.roundTo(DownloadTask.lastRate, 2);

					postIntProgress("progress", 100);
					// Comma as the decimal separator, so 12.5 is shown as "12,50".
					DecimalFormat decimalFormat = new DecimalFormat("0.00");
					DecimalFormatSymbols symbols = new DecimalFormatSymbols();
					symbols.setDecimalSeparator(',');
					decimalFormat.setDecimalFormatSymbols(symbols);

					// No fraction digits, so 12500.4 is shown as "12500".
					NumberFormat decimalFormat2 = new DecimalFormat("#");
					// Despite the name this holds kbit/s, since rate reads in Mbit/s. A rate of
					// 12.5 becomes 12500, shown as "12500" in kbps or "12,50" in Mbps.
					double mbps = DownloadTask.rate * Math.pow(10,3);

					// Also zero when the first-bytes wait timed out. That case shows "-" and logs
					// 0.
					if (DownloadTask.bytesTotal > 0) {

						downloadKbps = Double.valueOf(mbps).intValue();
						hasLocationAccess = true;
						if (Main.unit == 0) {
							postText("downloadTxt", "<big>" + decimalFormat2.format(mbps) + "</big> " + getResources().getString(R.string.kbpsTxt));
							postText("value_txt", decimalFormat2.format(mbps) );
						} else if (Main.unit == 1) {
							postText("downloadTxt", "<big>" + decimalFormat.format(mbps / 1000) + "</big> " + getResources().getString(R.string.mbpsTxt));
							postText("value_txt", decimalFormat.format(mbps / 1000) );
						}

						NetworkInfoCollector.appendLog(MainActivity.this, "DOWNLOAD: " + decimalFormat.format(mbps / 1000) + " " + getResources().getString(R.string.mbpsTxt), "fp_other_logfile.txt");

						logItemVariantEvent("t_download", 1);

						downloadBytes = DownloadTask.bytesTotal;
					} else {

						hasLocationAccess = true;

						logItemVariantEvent("t_download_err", 1);

						postText("downloadTxt", "<big>-</big>");
						downloadKbps = 0;
						downloadBytes = DownloadTask.bytesTotal;

						NetworkInfoCollector.appendLog(MainActivity.this, "DOWNLOAD: " + downloadKbps + " " + getResources().getString(R.string.mbpsTxt), "fp_other_logfile.txt");
					}

					DownloadTask.stopped = true;

					collectReport(true);

					try {
						Thread.sleep(2000);
					} catch (InterruptedException ignored) {
					}

					// Upload follows only with pendingUpload and without fastMode; fastMode
					// finishes after download. Without pendingUpload or debugFlag, nothing else
					// runs.
					if (BradeTecApp.pendingUpload) {
						if (fastMode) {
							onTestFinished(false);
						} else {
							runUploadTest();
						}
					} else {
						if (BradeTecApp.debugFlag) {
							NetworkInfoCollector.appendLog(getApplicationContext(), "--- TEST MINIMIZED, DOWNLOAD LENGTH: " + downloadDurationMs + " ms ---", "fp_other_logfile.txt");
							// Finishes only if the download ran at least warmup plus crowd time,
							// which is 7000 ms with the defaults 2 and 5.
							if (downloadDurationMs >= (PrefsHelper.getIntOrDefault(getApplicationContext(), "user_warmup_dl", 2) + PrefsHelper.getIntOrDefault(getApplicationContext(), "crowd_time_dl", 5)) * 1000) {
								onTestFinished(true);
							} else {
								postHeaderText("load_start_view", "do");
							}
						}
					}
				}
			}
		};

		(new Thread(runnable)).start();
	}

	/**
	 * Rebuilds deviceInfo for a report. When f is true, summary lines are also written to
	 * fp_other_logfile.txt.
	 */
	private void collectReport(boolean f) {

		cellLac = 0;
		cellCid = 0;

		// Scaled by 100 and rounded, so 0.437 becomes 44.
		lastJitterValue = Math.round(NetworkInfoCollector.getCpuUsage() * 100);

		if (f) {

			NetworkInfoCollector.appendLog(this, "TEST INFO", "fp_other_logfile.txt");
			NetworkInfoCollector.appendLog(this, "servers: " + serverIdsJson(), "fp_other_logfile.txt");
			NetworkInfoCollector.appendLog(this, "SIM: " + NetworkInfoCollector.getDefaultDataSubId(this), "fp_other_logfile.txt");
			NetworkInfoCollector.appendLog(this, "MCC+MNC: " + NetworkInfoCollector.getNetworkOperator(this, null), "fp_other_logfile.txt");
		}

		// The assignment inside the argument replaces deviceInfo before the first collector runs,
		// so keys from an earlier report never carry over.
		NetworkInfoCollector.getSimOperatorName(this, deviceInfo = new JSONObject());
		NetworkInfoCollector.getSimOperator(this, deviceInfo);
		NetworkInfoCollector.getSimCountry(this, deviceInfo);

		NetworkInfoCollector.getNetworkOperatorName(this, deviceInfo);
		NetworkInfoCollector.getNetworkOperator(this, deviceInfo);
		NetworkInfoCollector.getNetworkCountry(this, deviceInfo);

		int i = Build.VERSION.SDK_INT;

		String simMccMnc = NetworkInfoCollector.getSimMccMnc(this, deviceInfo);

		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null && wifiManager.isWifiEnabled()) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				NetworkInfoCollector.getWifiSignal(this, wifiInfo, 0, deviceInfo);
				NetworkInfoCollector.getWifiSignal(this, wifiInfo, 1, deviceInfo);
				NetworkInfoCollector.getWifiSignal(this, wifiInfo, 2, deviceInfo);

				if (f) {
					NetworkInfoCollector.appendLog(this, "Wifi signal: " + NetworkInfoCollector.getWifiSignal(this, wifiInfo, 0, null), "fp_other_logfile.txt");
				}

				if (deviceInfo != null) {
					try {
						deviceInfo.put("58", wifiInfo.getFrequency());
						deviceInfo.put("59", wifiInfo.getLinkSpeed());

						// getWifiStandard exists only from API 30.
						if (i >= 30) {
							deviceInfo.put("316", wifiInfo.getWifiStandard());
						}

					} catch (JSONException e) {

					}
				}
			}
		}

		NetworkInfoCollector.putStringOrEmpty(Build.MANUFACTURER, deviceInfo, "22");
		NetworkInfoCollector.putStringOrEmpty(Build.MODEL, deviceInfo, "23");

		NetworkInfoCollector.putTrafficStats(deviceInfo);

		// Registered before the cellStateListener fields are read below.
		Main.registerPhoneStateListener(this);

		// requestCellInfoUpdate needs API 29 and fine location permission. Without either,
		// cachedServers keeps whatever it held before.
		if (Build.VERSION.SDK_INT >= 29) // Android Q
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED) {
				TelephonyManager.CellInfoCallback cellInfoCallback =
						new TelephonyManager.CellInfoCallback() {
							@Override
							public void onCellInfo(List<CellInfo> cellInfo) {
								cachedServers = cellInfo;
							}
						};

				TelephonyManager telephonyManager = NetworkInfoCollector.getTelephonyManager(this);
				if (telephonyManager != null) {
					try {
						// The callback runs later on the main thread, so the collectors below may
						// still see the cell list from an earlier report, or null on the first
						// one.
						telephonyManager.requestCellInfoUpdate(getMainExecutor(), cellInfoCallback);
					} catch (Exception ignored) {
					}
				}
			}

		NetworkInfoCollector.putCellLocation(this, deviceInfo, cellLac, cellCid);
		NetworkInfoCollector.addNeighboringCellInfo(this, deviceInfo, cellLac, cellCid);
		int networkType = NetworkInfoCollector.collectCellInfo(this, deviceInfo, cellLac, cellCid, (Main.cellStateListener != null ? Main.cellStateListener.cellSignalStrength : null), cachedServers, simMccMnc, (Main.cellStateListener != null ? Main.cellStateListener.cellSignalStrengths : null));

		// one digit per source of signal data: cell info list, signal strength, RSRP fallback
		String signalFlags = "";
		// For example, "101" means a cell list and an RSRP replacement, but no signal strength
		// object.
		if (cachedServers != null) signalFlags += "1"; else signalFlags += "0"; //index 0

		if (Main.cellStateListener != null) {
			if (Main.cellStateListener.cellSignalStrength != null) {
				signalFlags += "1";
			} else {
				signalFlags += "0";
			}
		} else {
			signalFlags += "0";
		}

		if (Main.cellStateListener != null) {

			NetworkInfoCollector.putStatus26(deviceInfo, Main.cellStateListener.dbm);
			NetworkInfoCollector.putStatus27(deviceInfo, Main.cellStateListener.asuLevel);

			if (f) {
				NetworkInfoCollector.appendLog(this, "Signal strength dBm: " + Main.cellStateListener.dbm, "fp_other_logfile.txt");
			}

			if (NetworkTypeUtil.getDataNetworkTypeCode(this, networkType) == 13 || NetworkTypeUtil.getDataNetworkTypeCode(this, networkType) == 19)
			{
				// Key 26 is replaced by the getSignalValue result only for data network codes 13
				// and 19, and only when dbm lies outside -150..-10. A parse failure keeps the
				// earlier dbm and writes flag 0.
				if (Main.cellStateListener.dbm < -150 || Main.cellStateListener.dbm > -10)
				{
					try {
						String val = NetworkInfoCollector.getSignalValue(this, cellLac, cellCid, 4, (Main.cellStateListener != null ? Main.cellStateListener.cellSignalStrength : null), cachedServers);

						NetworkInfoCollector.putStatus26(deviceInfo, Integer.parseInt(val));

						signalFlags += "1"; //index 2 - RSRP over 5G

						if (f) {
							NetworkInfoCollector.appendLog(this, "Signal strength dBm (RSRP): " + val, "fp_other_logfile.txt");
						}
					} catch (Exception e) {

						signalFlags += "0"; //index 2 - RSRP over 5G
					}
				} else {
					signalFlags += "0"; //index 2 - RSRP over 5G
				}
			} else {
				signalFlags += "0"; //index 2 - RSRP over 5G
			}
		} else {
			signalFlags += "0"; //index 2
		}

		NetworkInfoCollector.putNetworkType(this, deviceInfo, networkType);

		NetworkInfoCollector.getLocalIpAddress(deviceInfo);
		NetworkInfoCollector.putOsVersion(deviceInfo);
		NetworkInfoCollector.putRoaming(this, deviceInfo);
		NetworkInfoCollector.putMemoryInfo(this, deviceInfo);

		if (deviceInfo != null) {
			// A JSONException from any put, such as a NaN or infinite double, skips every
			// remaining key and the log block below.
			try {
				deviceInfo.put("42", initialProgress);
				deviceInfo.put("43", lastJitterValue);

				// Integer average guarded against zero, so 250 over 3 gives 83.
				if (displayIndex != 0)
					deviceInfo.put("44", sumValue / displayIndex);
				else
					deviceInfo.put("44", 0);

				deviceInfo.put("48", NetworkInfoCollector.getAppVersionName(getApplicationContext()));

				String server = getServerLabel(false);

				deviceInfo.put("50", server);
				deviceInfo.put("51", NetworkTypeUtil.getDataNetworkTypeCode(this, networkType));
				deviceInfo.put("36", lastReportTime);
				deviceInfo.put("37", fixElapsedSeconds);
				deviceInfo.put("53", angleStep);
				deviceInfo.put("64", bearer);
				deviceInfo.put("56", mobileRxValue);
				deviceInfo.put("57", mobileTxValue);
				deviceInfo.put("60", fastMode);
				deviceInfo.put("61", 0);
				deviceInfo.put("62", errorCount);
				deviceInfo.put("63", NetworkInfoCollector.getPhoneCount2(this));
				deviceInfo.put("65", NetworkInfoCollector.isNeverUpdated(this));
				deviceInfo.put("66", NetworkInfoCollector.getPermissionFlags(this));
				deviceInfo.put("68", NetworkInfoCollector.getOrCreateUuid(this));
				deviceInfo.put("69", ipv6Count > 0);
				deviceInfo.put("70", networkInfo);
				deviceInfo.put("79", NetworkInfoCollector.getBatteryLevel(this));
				deviceInfo.put("80", NetworkInfoCollector.isPowerSaveOn(this));
				deviceInfo.put("81", activityVisible);
				deviceInfo.put("82", NetworkInfoCollector.isScreenOn(this));
				deviceInfo.put("83", pendingSyncCount);

				if (Main.cellStateListener != null) {

					deviceInfo.put("239", Main.cellStateListener.manualSelection);
					deviceInfo.put("240", Main.cellStateListener.roaming);
					deviceInfo.put("241", Main.cellStateListener.serviceState);
					deviceInfo.put("242", Main.cellStateListener.operatorNumeric);

				}

				// Sent as the string "3".
				deviceInfo.put("appid", Integer.valueOf(3).toString());
				deviceInfo.put("servers_list", serverIdsJson());
				// Key 300 is fixed at 20 for networkType 1 and 11, while key 301 always holds the
				// computed code.
				if (networkType != 1 && networkType != 11) {
					deviceInfo.put("300", NetworkTypeUtil.getActiveNetworkTypeCode(this, networkType));
				} else {
					deviceInfo.put("300", 20);
				}
				deviceInfo.put("301", NetworkTypeUtil.getActiveNetworkTypeCode(this, networkType));
				deviceInfo.put("302", BradeTecApp.scriptServerId);
				deviceInfo.put("303", BradeTecApp.qualityScoreText);
				deviceInfo.put("304", BradeTecApp.performanceScoreText);
				deviceInfo.put("305", BradeTecApp.scriptResultCode);
				deviceInfo.put("306", connectionCode);
				UsageTracker usageTracker = new UsageTracker(BradeTecApp.getAppContext());
				deviceInfo.put("307", usageTracker.getUsage());
				deviceInfo.put("308", this.altitude);
				deviceInfo.put("309", signalFlags);
				deviceInfo.put("310", BradeTecApp.selectedIndex);
				deviceInfo.put("311", networkType);
				deviceInfo.put("312", Build.VERSION.SDK_INT);
				deviceInfo.put("317", downloadSpeed);
				deviceInfo.put("319", speedAccuracyKmh);
				deviceInfo.put("37b", fixAgeSeconds);

				deviceInfo.put("325", NetworkTypeUtil.getActiveNetworkInfoTypeCode(this));
				deviceInfo.put("351", NetworkTypeUtil.getRawNetworkType(this));
				deviceInfo.put("ps", NetworkInfoCollector.getPageSize());
				deviceInfo.put("vpn1", NetworkInfoCollector.isVpnConnected(this));
				deviceInfo.put("vpn2", NetworkInfoCollector.isVpnInterfacePresent());
				deviceInfo.put("utm_source", PrefsHelper.getInstallUtmSource(this));

				if (f) {
					NetworkInfoCollector.appendLog(this, "Connection type mobile (51): " + NetworkTypeUtil.getDataNetworkTypeCode(this, networkType), "fp_other_logfile.txt");
					if (networkType != 1 && networkType != 11)
						NetworkInfoCollector.appendLog(this, "Connection type numeric new (300): " + NetworkTypeUtil.getActiveNetworkTypeCode(this, networkType), "fp_other_logfile.txt");
					else
						NetworkInfoCollector.appendLog(this, "Connection type numeric new (300): 20", "fp_other_logfile.txt");
					NetworkInfoCollector.appendLog(this, "Connection type numeric old (325): " + NetworkTypeUtil.getActiveNetworkInfoTypeCode(this), "fp_other_logfile.txt");

					if (deviceInfo != null && deviceInfo.optJSONObject("radio") != null) {
						NetworkInfoCollector.appendLog(this, "radioObject: " + deviceInfo.optJSONObject("radio").toString(), "fp_other_logfile.txt");
					}

					if (deviceInfo != null && deviceInfo.optJSONArray("lte_bands") != null) {
						NetworkInfoCollector.appendLog(this, "LTE bands: " + deviceInfo.optJSONArray("lte_bands").toString(), "fp_other_logfile.txt");
					}

					if (deviceInfo != null && deviceInfo.optJSONArray("nr_bands") != null) {
						NetworkInfoCollector.appendLog(this, "NR bands: " + deviceInfo.optJSONArray("nr_bands").toString(), "fp_other_logfile.txt");
					}

					NetworkInfoCollector.appendLog(this, "Location time 2: " + fixAgeSeconds, "fp_other_logfile.txt");
					NetworkInfoCollector.appendLog(this, "Speed: " + downloadSpeed + " (" + speedAccuracyKmh + ")", "fp_other_logfile.txt");
					NetworkInfoCollector.appendLog(this, "Page Size: " + NetworkInfoCollector.getPageSize() + " B", "fp_other_logfile.txt");
				}
			} catch (JSONException ignored) {
			}
		}

	}

}
