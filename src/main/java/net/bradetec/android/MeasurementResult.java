package net.bradetec.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field starts at -99, and that value is written out as is for anything never set.
 */
public class MeasurementResult {

	private int downloadRate = -99;
	private int uploadRate = -99;
	private int latency = -99;
	private int jitter = -99;
	private int packetLoss = -99;
	private boolean active = false;

	/**
	 * Writes six keys, each jsonKey plus a fixed suffix. A null json writes nothing; a
	 * JSONException is swallowed and can leave only some keys written.
	 */
	public void writeTo(JSONObject json, String jsonKey) {
		if (json != null) {
			try {
				json.put(jsonKey + "25", downloadRate);
				json.put(jsonKey + "51", uploadRate);
				json.put(jsonKey + "301", latency);
				json.put(jsonKey + "325", jitter);
				json.put(jsonKey + "351", packetLoss);
				json.put(jsonKey + "305", active);
			} catch (JSONException e) {
			}
		}
	}

	public void setLatency(int latency) {
		this.latency = latency;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setDownloadRate(int downloadRate) {
		this.downloadRate = downloadRate;
	}

	public void setUploadRate(int uploadRate) {
		this.uploadRate = uploadRate;
	}

	public void setPacketLoss(int packetLoss) {
		this.packetLoss = packetLoss;
	}

	public void setJitter(int jitter) {
		this.jitter = jitter;
	}
}
