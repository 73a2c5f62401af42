/*
 * Holds six network readings, each -99 until its setter runs, and writeTo copies them into a
 * caller's JSONObject. Keys are the caller's prefix plus a fixed suffix. Setters may run in any
 * order; writeTo writes whatever values are current.
 */
package net.bradetec.android;

import org.json.JSONException;
import org.json.JSONObject;

public class MeasurementResult {

	private int fallbackNetworkTypeCode = -99;
	private int dataNetworkTypeCode = -99;
	private int activeNetworkTypeCode = -99;
	private int activeNetworkInfoTypeCode = -99;
	private int rawNetworkType = -99;
	private boolean nrStateConnected = false;

	/**
	 * With jsonKey "n" the keys are "n25", "n51", "n301", "n325", "n351" and "n305". A null json
	 * writes nothing. A JSONException is swallowed, so any keys after the failing put stay
	 * unwritten.
	 */
	public void writeTo(JSONObject json, String jsonKey) {
		if (json != null) {
			try {
				json.put(jsonKey + "25", fallbackNetworkTypeCode);
				json.put(jsonKey + "51", dataNetworkTypeCode);
				json.put(jsonKey + "301", activeNetworkTypeCode);
				json.put(jsonKey + "325", activeNetworkInfoTypeCode);
				json.put(jsonKey + "351", rawNetworkType);
				json.put(jsonKey + "305", nrStateConnected);
			} catch (JSONException e) {
			}
		}
	}

	public void setActiveNetworkTypeCode(int activeNetworkTypeCode) {
		this.activeNetworkTypeCode = activeNetworkTypeCode;
	}

	public void setNrStateConnected(boolean nrStateConnected) {
		this.nrStateConnected = nrStateConnected;
	}

	public void setFallbackNetworkTypeCode(int fallbackNetworkTypeCode) {
		this.fallbackNetworkTypeCode = fallbackNetworkTypeCode;
	}

	public void setDataNetworkTypeCode(int dataNetworkTypeCode) {
		this.dataNetworkTypeCode = dataNetworkTypeCode;
	}

	public void setRawNetworkType(int rawNetworkType) {
		this.rawNetworkType = rawNetworkType;
	}

	public void setActiveNetworkInfoTypeCode(int activeNetworkInfoTypeCode) {
		this.activeNetworkInfoTypeCode = activeNetworkInfoTypeCode;
	}
}
