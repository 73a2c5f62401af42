package net.bradetec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** mesh.db: items stored by the mesh job, kept across openings, read back in order, cleared. */
@RunWith(RobolectricTestRunner.class)
public class MeshDatabaseTest {

    @Test
    public void itemsAreStoredReadBackInOrderAndCleared() {
        MeshDatabase db = new MeshDatabase(RuntimeEnvironment.getApplication()).open();
        assertEquals(1, db.insertMeshItem("{\"lat\":52.23,\"lon\":21.01}"));
        assertEquals(2, db.insertMeshItem("{\"lat\":50.06,\"lon\":19.94}"));
        db.closeDatabase();

        // each mesh run opens its own instance: the items are still there
        db = new MeshDatabase(RuntimeEnvironment.getApplication()).open();
        assertEquals(2, db.countMeshItems());
        Cursor cursor = db.queryMeshItems();
        assertEquals("{\"lat\":52.23,\"lon\":21.01}", db.readMeshItem(cursor, 0));
        assertEquals("{\"lat\":50.06,\"lon\":19.94}", db.readMeshItem(cursor, 1));
        cursor.close();

        assertTrue(db.clearMesh());
        assertEquals(0, db.countMeshItems());
        db.closeDatabase();
    }

    @Test
    public void failuresGiveMinusOneFalseOrEmpty() {
        assertEquals("not opened", -1, new MeshDatabase(RuntimeEnvironment.getApplication()).insertMeshItem("x"));

        MeshDatabase db = new MeshDatabase(RuntimeEnvironment.getApplication()).open();
        assertEquals("mesh_item is NOT NULL", -1, db.insertMeshItem(null));
        assertFalse("nothing to clear", db.clearMesh());
        db.insertMeshItem("only");
        Cursor cursor = db.queryMeshItems();
        assertEquals("past the last row", "", db.readMeshItem(cursor, 1));
        cursor.close();
        assertEquals("closed cursor", "", db.readMeshItem(cursor, 0));
        db.closeDatabase();
    }
}
