/*
 * Describes one measured location as an item for the Google Maps clustering library. The position,
 * network type, date, network name, ping and download and upload rates in kbps never change after
 * construction. The marker title is the date, and snippet and z-index are null.
 */
package net.bradetec.android;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class ServerLocation implements ClusterItem {

	private final int networkType;
	private final double uploadKbps;
	private final LatLng position;
	private final String date, networkName;
	private final long ping;
	private final double downloadKbps;

	public ServerLocation(double latitude, double longitude, int networkType, String date, String networkName, long ping, double downloadKbps, double uploadKbps) {
		position = new LatLng(latitude, longitude);
		this.networkType = networkType;
		this.date = date;
		this.networkName = networkName;
		this.ping = ping;
		this.downloadKbps = downloadKbps;
		this.uploadKbps = uploadKbps;
	}

	@Override
	public LatLng getPosition() {
		return position;
	}

	@Override
	public String getTitle() {
		return date;
	}

	@Override
	public String getSnippet() {
		return null;
	}

	@Override
	public Float getZIndex() {
		return null;
	}

	public String getNetworkName() {
		return networkName;
	}

	public long getLatency() {
		return ping;
	}

	public String getDate() {
		return date;
	}

	public double getDownloadKbps() {
		return downloadKbps;
	}

	/**
	 * Returns the same networkName as getNetworkName, just as getLatency and getPing both return
	 * ping.
	 */
	public String getSponsor() {
		return networkName;
	}

	public long getPing() {
		return ping;
	}

	public String getPingText() {
		// A ping of -2 displays as "-"; any other value, such as 35, prints as its digits.
		if (ping == -2) return "-";
		else return Long.valueOf(ping).toString();
	}

	public int getNetworkType() {
		return networkType;
	}

	public double getUploadKbps() {
		return uploadKbps;
	}
	
}
