/*
 * Stores speed-test results in a SQLite table "results" in "results.db" and rebuilds them as
 * SpeedTestResult objects. A caller constructs it with a Context and calls open(). Next come
 * insertResult, queryResults with readResult, countResults or deleteResult, and finally
 * closeDatabase. insertResult packs the server id and pl into one id_server column separated by
 * ';', and readResult splits them apart again. On a version change the helper drops and recreates
 * the table, losing all stored results.
 */
package net.bradetec.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ResultsDatabase {

	private static class ResultsDbHelper extends SQLiteOpenHelper {
		public ResultsDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			if (db != null && db.isOpen()) // Check db
			{
				db.execSQL("CREATE TABLE results( id INTEGER PRIMARY KEY AUTOINCREMENT, id_server STRING NOT NULL, download INTEGER, upload INTEGER, latency INTEGER, jitter INTEGER, date STRING NOT NULL, network STRING NOT NULL, type INTEGER, lat DOUBLE, lon DOUBLE, ip STRING NOT NULL, isp STRING NOT NULL, use_socket INTEGER, use_interface_measurement INTEGER, server_name STRING NOT NULL, data_received INTEGER, data_sent INTEGER, scheduled INTEGER);");
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int versionOld, int versionNew) {
			// Drop the table!
			if (db != null && db.isOpen()) // Check db
			{
				db.execSQL("DROP TABLE IF EXISTS results");

				// Re-create database
				onCreate(db);
			}
		}

	}

	private Context context;
	private ResultsDbHelper helper;
	private SQLiteDatabase database;

	public ResultsDatabase(Context context) {
		this.context = context;
	}

	public void closeDatabase() {
		if (helper != null)
			helper.close();

		if (database != null && database.isOpen()) database.close();
	}

	// Ritorna il numero di risultati salvati nel database
	public int countResults() {
		int count = 0;
		// Needs open() to have run, since database is used without a null check; Count(*) yields
		// one row, read at column 0.
		Cursor cursor = database.rawQuery("SELECT Count(*) FROM results", null);
		if (cursor != null && !cursor.isClosed()) {
			cursor.moveToFirst();
			count = cursor.getInt(0);
			cursor.close();
		}

		return count;
	}

	// Cancella un singolo risultato, oppure tutti con id == -2
	public boolean deleteResult(long id) {
		if (database != null && database.isOpen() && !database.isReadOnly()) {
			String where = "id=" + id;

			if (database != null && database.isOpen() && !database.isReadOnly()) {
				// Only a non-negative id deletes a single row, and only -2 clears the table; any
				// other negative id deletes nothing and returns false. True means at least one row
				// went, so an absent id or an already empty table also returns false.
				if (id >= 0) {
					if (database.delete("results", where, null) > 0)
						return true;
				} else if (id == -2) {
					if (database.delete("results", null, null) > 0)
						return true;
				}
			}
		}

		return false;
	}

	// Ritorna il cursore per il database
	public Cursor queryResults(String sortBy, String sortOrder) {
		// This column order is the index order readResult reads, so readResult needs a cursor from
		// this query; changing one means changing the other.
		String[] columnNames = new String[] { "id", "id_server", "download", "upload", "latency", "jitter", "date", "network", "type", "lat", "lon", "ip", "isp", "use_socket", "use_interface_measurement", "server_name", "data_received", "data_sent", "scheduled" };

		// sortBy and sortOrder are joined by one space into the ORDER BY text, so "date" and
		// "DESC" give "date DESC".
		String ordering = sortBy + " " + sortOrder;

		return database.query("results", columnNames, null, null, null, null, ordering, null);
	}

	// Restituisce il singolo risultato dal database
	public SpeedTestResult readResult(Cursor cursor, int index) {
		// move is relative to the first row: index 0 reads the first row, index 3 the fourth. A
		// closed cursor or an index past the end returns null.
		if (cursor != null && !cursor.isClosed() && cursor.moveToFirst() && cursor.move(index)) {
			int id = cursor.getInt(0);
			String id_server = cursor.getString(1);
			int download = cursor.getInt(2);
			int upload = cursor.getInt(3);
			int latency = cursor.getInt(4);
			int jitter = cursor.getInt(5);
			String date = cursor.getString(6);
			String network = cursor.getString(7);
			int type = cursor.getInt(8);
			double lat = cursor.getDouble(9);
			double lon = cursor.getDouble(10);
			String ip = cursor.getString(11);
			String isp = cursor.getString(12);
			// insertResult stores these flags as integers, so only 1 reads back as true.
			boolean use_socket = cursor.getInt(13) == 1;
			boolean useInterfaceMeasurement = cursor.getInt(14) == 1;
			String serverName = cursor.getString(15);
			long data_received = cursor.getLong(16);
			long data_sent = cursor.getLong(17);
			boolean scheduled = cursor.getInt(18) == 1;

			// "12;abc" gives servId "12" and pl "abc". "12;" splits into one element because
			// String.split drops trailing empty strings, so pl becomes empty.
			String[] values = id_server.split(";");
			String servId = values.length > 0 ? values[0] : id_server;
			String pl = values.length > 1 ? values[1] : "";

			return new SpeedTestResult(id, servId, download, upload, latency, jitter, date, network, type, lat, lon, ip, isp, use_socket, useInterfaceMeasurement, serverName, data_received, data_sent, scheduled, pl);
		} else
			return null;
	}

	// Inserisce un risultato nel database
	public long insertResult(String id_server, int download, int upload, int latency, int jitter, String date, String network, int type, double lat, double lon, String ip, String isp, boolean use_socket, boolean useInterfaceMeasurement, String serverName, long data_received, long data_sent, boolean scheduled, String pl) {
		ContentValues row = new ContentValues();
		// Joins the server id and pl with ';' into one column, so "12" and "abc" become "12;abc";
		// readResult reverses this.
		row.put("id_server", id_server + ";" + pl);
		row.put("download", download);
		row.put("upload", upload);
		row.put("latency", latency);
		row.put("jitter", jitter);
		row.put("date", date);
		row.put("network", network);
		row.put("type", type);
		row.put("lat", lat);
		row.put("lon", lon);
		row.put("ip", ip);
		row.put("isp", isp);
		row.put("use_socket", use_socket);
		row.put("use_interface_measurement", useInterfaceMeasurement);
		row.put("server_name", serverName);
		row.put("data_received", data_received);
		row.put("data_sent", data_sent);
		row.put("scheduled", scheduled);

		if (database != null && database.isOpen() && !database.isReadOnly())
			return database.insert("results", null, row);
		else
			return -1;
	}

	// Apre il database
	public ResultsDatabase open() {
		helper = new ResultsDbHelper(context, "results.db", null, 1);
		if (database != null && database.isOpen()) database.close();

		try {
			// If no writable handle can be obtained a read-only one is used, and inserts and
			// deletes then return -1 or false instead of throwing.
			database = helper.getWritableDatabase();
		} catch (SQLException ex) {
			database = helper.getReadableDatabase();
		}
		return this;
	}

}
