package net.bradetec.android;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * Immutable server marker whose position is built once from latitude and longitude.
 */
public class ServerLocation implements ClusterItem {

	private final int serverId;
	private final double score;
	private final LatLng position;
	private final String name, sponsor;
	private final long ping;
	private final double distance;

	public ServerLocation(double latitude, double longitude, int id, String name, String sponsor, long ping, double distance, double score) {
		position = new LatLng(latitude, longitude);
		this.serverId = id;
		this.name = name;
		this.sponsor = sponsor;
		this.ping = ping;
		this.distance = distance;
		this.score = score;
	}

	@Override
	public LatLng getPosition() {
		return position;
	}

	@Override
	public String getTitle() {
		return name;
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
		return sponsor;
	}

	public long getLatency() {
		return ping;
	}

	public String getName() {
		return name;
	}

	public double getDistance() {
		return distance;
	}

	public String getSponsor() {
		return sponsor;
	}

	public long getPing() {
		return ping;
	}

	public String getPingText() {
		// A ping of -2 shows as "-". Every other value, negatives included, prints as a number.
		if (ping == -2) return "-";
		else return Long.valueOf(ping).toString();
	}

	public int getServerId() {
		return serverId;
	}

	public double getScore() {
		return score;
	}
	
}
