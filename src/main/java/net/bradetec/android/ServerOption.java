package net.bradetec.android;

/**
 * One row of a server picker: the city text (the server name, or the first autoselect string), the
 * country text and the server id that is stored when the row is picked ("-1" means automatic).
 */
public class ServerOption {
	private String city;
	private String country;
	private String id;

	public ServerOption(String city, String country, String id) {
		this.city = city;
		this.country = country;
		this.id = id;
	}

	public String getCity() {
		return city;
	}

	public String getCountry() {
		return country;
	}

	public String getId() {
		return id;
	}

	/**
	 * The value stored in tests_server, the same as getId().
	 */
	public String getValue() {
		return id;
	}
}
