/*
 * Keeps text items in a SQLite table "mesh" in "mesh.db"; each row has an autoincrement id and a
 * non-null string. Callers construct it with a Context and call open() before any other call. They
 * then insert, count, read through a cursor or clear, and finish with closeDatabase. The nested
 * helper creates the table on first use. On a version change it drops and recreates the table,
 * discarding stored items.
 */
package net.bradetec.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MeshDatabase {

	private static class MeshDbHelper extends SQLiteOpenHelper {
		public MeshDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			if (db != null && db.isOpen()) // Check db
			{
				db.execSQL("CREATE TABLE mesh( id INTEGER PRIMARY KEY AUTOINCREMENT, mesh_item STRING NOT NULL);");
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int versionOld, int versionNew) {
			// Drop the table!
			if (db != null && db.isOpen()) // Check db
			{
				db.execSQL("DROP TABLE IF EXISTS mesh");

				// Re-create database
				onCreate(db);
			}
		}

	}

	private Context context;
	private MeshDbHelper helper;
	private SQLiteDatabase database;

	public MeshDatabase(Context context) {
		this.context = context;
	}

	/**
	 * Closes the helper first, then the handle if it is still open; open() can run again
	 * afterwards to get a fresh handle.
	 */
	public void closeDatabase() {
		if (helper != null)
			helper.close();

		if (database != null && database.isOpen()) database.close();
	}

	// Ritorna il numero di elementi salvati nel database
	public int countMeshItems() {
		int count = 0;
		// database is used without a null check, so open() must have run first.
		Cursor cursor = database.rawQuery("SELECT Count(*) FROM mesh", null);
		if (cursor != null && !cursor.isClosed()) {
			cursor.moveToFirst();
			count = cursor.getInt(0);
			cursor.close();
		}

		return count;
	}

	// Cancella il database
	public boolean clearMesh() {
		if (database != null && database.isOpen() && !database.isReadOnly())
			if (database != null && database.isOpen() && !database.isReadOnly()) if (database.delete("mesh", null, null) > 0) return true;

		return false;
	}

	// Ritorna il cursore per il database
	public Cursor queryMeshItems() {
		String[] columnNames = new String[] { "id", "mesh_item" };
		return database.query("mesh", columnNames, null, null, null, null, null, null);
	}

	// Restituisce il singolo elemento dal database
	public String readMeshItem(Cursor cursor, int index) {
		// move is relative to the first row, so index 0 reads the first row and index 2 the third.
		// A closed cursor or an out-of-range index yields an empty string.
		if (cursor != null && !cursor.isClosed() && cursor.moveToFirst() && cursor.move(index)) {
			cursor.getInt(0);
			String item = cursor.getString(1);
			return item;
		} else
			return "";
	}

	// Inserisce un elemento nel database
	public long insertMeshItem(String item) {
		ContentValues row = new ContentValues();
		row.put("mesh_item", item);

		// When open() fell back to a read-only handle the insert is skipped and -1 is returned,
		// the same value SQLiteDatabase.insert gives on failure.
		if (database != null && database.isOpen() && !database.isReadOnly())
			return database.insert("mesh", null, row);
		else
			return -1;
	}

	// Apre il database
	public MeshDatabase open() {
		helper = new MeshDbHelper(context, "mesh.db", null, 1);
		if (database != null && database.isOpen()) database.close();

		try {
			database = helper.getWritableDatabase();
		} catch (SQLException ex) {
			database = helper.getReadableDatabase();
		}
		return this;
	}

}
