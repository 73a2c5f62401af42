/*
 * Pairs an integer id with a name; toString gives "id:name", such as "7:alpha".
 */
package net.bradetec.android;

public class ServerEntry {
	private int id;
	private String name;

	public ServerEntry(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return id + ":" + name;
	}
}
