/*
 * Checks ResultsDatabase on Robolectric's SQLite, with a database opened before and closed after
 * each test. The load helper reads rows the same way the results tab does: it takes the row count
 * first, then queries a cursor, then reads each index and drops nulls. The tests cover the ids
 * that inserts return, the CSV that ResultsListAdapter builds from the loaded rows, deletion by id
 * and by the value -2, and what the calls return when they fail.
 */
package net.bradetec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** results.db: results stored and read back as LoadResultsTask reads them, the CSV export, deletes, failures (sorting: ResultsTabTest). */
@RunWith(RobolectricTestRunner.class)
public class ResultsDatabaseTest {

    /**
     * Every expected CSV row, the last included, ends with the platform separator, so toCsv must
     * use this same separator.
     */
    private static final String NL = System.getProperty("line.separator");

    private ResultsDatabase db;

    @Before
    public void openDatabase() {
        // The first insert of a test returns id 1, so each test starts from an empty table.
        db = new ResultsDatabase(RuntimeEnvironment.getApplication()).open();
    }

    @After
    public void closeDatabase() {
        db.closeDatabase();
    }

    /** Reads every row the way LoadResultsTask does. */
    private ArrayList<SpeedTestResult> load(String order, String sortOrder) {
        int count = db.countResults();
        // A date sort is turned into an id sort, so rows come back in insertion order.
        Cursor cr = db.queryResults(order.replace("date", "id"), sortOrder);
        ArrayList<SpeedTestResult> results = new ArrayList<>();
        // The loop is bounded by countResults, not by the cursor. readResult returns null for a
        // row it cannot read, such as one past the end or one on a closed cursor, and those rows
        // are skipped.
        for (int i = 0; i < count; i++) {
            SpeedTestResult r = db.readResult(cr, i);
            if (r != null) results.add(r);
        }
        cr.close();
        return results;
    }

    @Test
    public void storedResultsExportAsCsv() {
        // insertResult takes 19 arguments and returns the new row id. The CSV below shows how
        // awkward text is exported: "Home, \"5G\"" loses its comma and quotes and becomes Home 5G,
        // and the comma in "Warsaw, PL" becomes a pipe.
        assertEquals(1, db.insertResult("12", 54000, 12000, 18, 3, "05.03.24 14:07", "Home, \"5G\"", 1301, 52.23, 21.01,
                "10.0.0.2", "Orange", true, true, "Warsaw, PL", 52428800L, 10485760L, false, "abc"));
        // The network numbers come out as a connection type plus a signal: 1301 becomes wifi and
        // 130, 423 becomes mobile slow and 42, and 4 becomes other and 0.
        assertEquals(2, db.insertResult("7", 91000, 30000, 25, 4, "06.03.24 09:30", "T-Mobile", 423, 0.0, 0.0,
                "10.0.0.3", "T-Mobile PL", true, false, "Auto", 104857600L, 20971520L, true, "def"));
        assertEquals(3, db.insertResult("12", 8000, 2000, 40, 9, "07.03.24 18:00", "Office", 4, 50.06, 19.94,
                "10.0.0.4", "Netia", true, false, "Krakow", 1048576L, 524288L, false, ""));
        assertEquals(3, db.countResults());

        ArrayList<SpeedTestResult> byDate = load("date", "ASC");
        // id_server "server;pl" splits back into the server and the pl hash
        assertEquals("12", byDate.get(0).getServerResultId());
        assertEquals("abc", byDate.get(0).getPlResultId());

        ResultsListAdapter adapter = new ResultsListAdapter(RuntimeEnvironment.getApplication(), R.layout.results_list_item,
                byDate, 0L);
        // The second boolean argument fills "interface measurement", the boolean after the byte
        // counts fills "scheduled", and a zero location is kept as 0.0.
        assertEquals("id,date,download,upload,latency,jitter,ip,isp,network name,connection type,signal,"
                + "interface measurement,scheduled,server,lat,lon,data received,data sent" + NL
                + "1,05.03.24 14:07,54000,12000,18,3,10.0.0.2,Orange,Home 5G,wifi,130,true,false,Warsaw| PL,52.23,21.01,52428800,10485760" + NL
                + "2,06.03.24 09:30,91000,30000,25,4,10.0.0.3,T-Mobile PL,T-Mobile,mobile slow,42,false,true,Auto,0.0,0.0,104857600,20971520" + NL
                + "3,07.03.24 18:00,8000,2000,40,9,10.0.0.4,Netia,Office,other,0,false,false,Krakow,50.06,19.94,1048576,524288" + NL,
                adapter.toCsv());
    }

    @Test
    public void deleteRemovesOneResultOrAllWithMinusTwo() {
        long a = db.insertResult("1", 1000, 500, 10, 1, "d1", "n1", 1, 0, 0, "ip", "isp", true, false, "s", 1, 1, false, "x");
        db.insertResult("2", 2000, 600, 11, 2, "d2", "n2", 1, 0, 0, "ip", "isp", true, false, "s", 1, 1, false, "y");
        db.insertResult("3", 3000, 700, 12, 3, "d3", "n3", 1, 0, 0, "ip", "isp", true, false, "s", 1, 1, false, "z");

        // deleteResult is true only when a row was actually removed.
        assertTrue(db.deleteResult(a));
        assertFalse("an id that is gone deletes nothing", db.deleteResult(a));
        assertFalse("negative ids other than -2 delete nothing", db.deleteResult(-1));
        assertEquals(2, db.countResults());
        // -2 clears the whole table, and the later call shows it returns false when there was
        // nothing to remove.
        assertTrue(db.deleteResult(-2));
        assertEquals(0, db.countResults());
        assertFalse("-2 on an empty table", db.deleteResult(-2));
    }

    @Test
    public void failuresGiveMinusOneFalseOrNull() {
        // This instance was never opened, so insert returns -1 and delete returns false rather
        // than throwing.
        ResultsDatabase notOpened = new ResultsDatabase(RuntimeEnvironment.getApplication());
        assertEquals(-1, notOpened.insertResult("1", 1, 1, 1, 1, "d", "n", 1, 0, 0, "ip", "isp", true, false, "s", 1, 1, false, "p"));
        assertFalse(notOpened.deleteResult(-2));

        db.insertResult("5", 1, 1, 1, 1, "d", "n", 1, 0, 0, "ip", "isp", true, false, "s", 1, 1, false, "");
        Cursor cr = db.queryResults("id", "ASC");
        // An empty pl argument reads back as an empty string, not null.
        assertEquals("5", db.readResult(cr, 0).getServerResultId());
        assertEquals("no pl", "", db.readResult(cr, 0).getPlResultId());
        assertNull("past the last row", db.readResult(cr, 1));
        cr.close();
        assertNull("closed cursor", db.readResult(cr, 0));
        // a NOT NULL column left empty is refused by SQLite
        assertEquals(-1, db.insertResult("6", 1, 1, 1, 1, null, "n", 1, 0, 0, "ip", "isp", true, false, "s", 1, 1, false, "p"));
    }
}
