/*
 * Checks MeshDatabase's failure returns: insertMeshItem gives -1 before open() or for a null item,
 * clearMesh gives false on an empty table, and readMeshItem gives "" for a row past the end or a
 * closed cursor.
 */
package net.bradetec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** mesh.db's failure answers (storing, reading back and clearing run in BackgroundJobsTest's mesh job). */
@RunWith(RobolectricTestRunner.class)
public class MeshDatabaseTest {

    @Test
    public void failuresGiveMinusOneFalseOrEmpty() {
        // This instance was never opened.
        assertEquals("not opened", -1, new MeshDatabase(RuntimeEnvironment.getApplication()).insertMeshItem("x"));

        // open() returns the same instance, so the call chains.
        MeshDatabase db = new MeshDatabase(RuntimeEnvironment.getApplication()).open();
        assertEquals("mesh_item is NOT NULL", -1, db.insertMeshItem(null));
        assertFalse("nothing to clear", db.clearMesh());
        db.insertMeshItem("only");
        Cursor cursor = db.queryMeshItems();
        // There is only one row, so index 1 is past the end.
        assertEquals("past the last row", "", db.readMeshItem(cursor, 1));
        cursor.close();
        assertEquals("closed cursor", "", db.readMeshItem(cursor, 0));
        db.closeDatabase();
    }
}
