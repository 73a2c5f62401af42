/*
 * Drives the results tab of a launched Main under Robolectric. Each test stores rows through
 * ResultsDatabase, taps the results menu button, and waits with AppHost.idleUntil until the tab's
 * list holds them. Activities the tab starts for a result are captured on Main's shadow and built
 * by hand from the captured intent. Their result is fed back through deliver, which routes it to
 * the tab by its tag the way the framework does. FolderProvider acts as the folder picked for the
 * CSV export, and the map tests read markers and info windows from the GoogleMap the fragment
 * hands over.
 */
package net.bradetec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.Application;
import android.app.ComponentCaller;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import net.bradetec.android.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.StandInServer;

/** The results tab: Main launched as the launcher does, tab 1 reached with its menu button. */
@RunWith(RobolectricTestRunner.class)
public class ResultsTabTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private ActivityController<Main> controller;
    private Main main;

    @Before
    public void setUp() {
        // Static fields are not reset along with the application, so a selection left by an
        // earlier test would carry over without this reset.
        ReflectionHelpers.setStaticField(ResultsActivity.class, "selectedId", -1);
        server = AppHost.startServer();
        AppHost.grantPermissions();
    }

    @After
    public void tearDown() {
        // Stays null when a test failed before it could launch Main.
        if (controller != null) {
            AppHost.close(controller);
        }
        server.stop();
    }

    /** Stores a result as the app does (MainActivity.logGeneratedResult: 19 arguments). */
    private static void store(int download, int upload, int ping, double lat, double lon) {
        // Each call opens its own connection and closes it again, and adds one row with the next
        // id. Calls made in order therefore give ids 1, 2, 3.
        ResultsDatabase db = new ResultsDatabase(RuntimeEnvironment.getApplication()).open();
        // The network value 211 is exported as wifi with signal 21, as the CSV test checks.
        db.insertResult("7", download, upload, ping, 3, "05.03.24 14:07", "HomeWiFi", 211, lat, lon, "10.0.0.2",
                "Loopback Telecom", true, false, "Loopback Warszawa", 5242880, 1048576, false, "");
        db.closeDatabase();
    }

    /** Launches Main, taps the results menu button and waits for the list to hold the stored rows. */
    private ResultsActivity openResults(int rows) {
        controller = AppHost.launchMain();
        main = controller.get();
        main.findViewById(R.id.wynikiMenuBtn).performClick();
        // The tab's activity runs inside Main, so it is looked up through Main and not launched by
        // itself.
        ResultsActivity tab = (ResultsActivity) main.getCurrentActivity();
        ListView list = tab.findViewById(R.id.scoresList);
        // The list loads asynchronously. The wait ends once the adapter exists and holds exactly
        // rows items, and it fails after 15000 ms.
        assertTrue(AppHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows, 15000));
        return tab;
    }

    /** Main's shadow as an Activity (shadowOf(TabActivity) would cast to ShadowTabActivity). */
    private ShadowActivity host() {
        return Shadow.extract(main);
    }

    /**
     * The framework's delivery of the result of a request a tab made (ActivityThread.deliverResults): to Main with the
     * tab's id, which ActivityGroup routes to the tab. Robolectric's receiveResult records no target for
     * startActivityFromChild and calls the overload that ActivityGroup does not override.
     */
    private void deliver(ShadowActivity.IntentForResult request, int resultCode, Intent data) {
        // The tag is read at delivery time, so the tab that made the request must still be the
        // current tab. request.requestCode goes back unchanged, which lets the tab tell its own
        // requests apart.
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "dispatchActivityResult",
                from(String.class, main.getTabHost().getCurrentTabTag()), from(int.class, request.requestCode),
                from(int.class, resultCode), from(Intent.class, data), from(ComponentCaller.class, null),
                from(String.class, "ACTIVITY_RESULT"));
    }

    /**
     * Concatenates the ids in list order, for example "321". This only stays unambiguous while ids
     * have one digit.
     */
    private static String ids(ListView list) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.append(((SpeedTestResult) list.getAdapter().getItem(i)).getResultId());
        }
        return ids.toString();
    }

    @Test
    public void listShowsStoredResultsNewestFirstAndHeaderTapsSortThem() {
        store(30000, 5000, 20, 52.2, 21.0);
        store(10000, 7000, 40, 52.2, 21.0);
        store(20000, 6000, 30, 52.2, 21.0);
        ResultsActivity tab = openResults(3);
        ListView list = tab.findViewById(R.id.scoresList);
        // The newest row comes first, so three rows show as ids 3, 2, 1.
        assertEquals("321", ids(list));
        TextView download = list.getAdapter().getView(1, null, list).findViewById(R.id.results_item_download_txt);
        // Row 1 is id 2, whose 10000 download shows as 10,00: divided by 1000, with two decimals
        // and a comma.
        assertEquals("10,00", download.getText().toString());

        // The first tap on a header sorts ascending by that column. Downloads 10000, 20000 and
        // 30000 belong to ids 2, 3 and 1, which gives "231", and the choice is stored in myPrefs
        // under sort and ord.
        tab.findViewById(R.id.results_title_download_txt).performClick();
        assertTrue(AppHost.idleUntil(() -> list.getAdapter() != null && ids(list).equals("231"), 15000));
        SharedPreferences prefs = app.getSharedPreferences("myPrefs", 0);
        assertEquals("ASC", prefs.getString("sort", null));
        assertEquals("download", prefs.getString("ord", null));

        // A second tap on the same header flips the order to DESC, which gives "132".
        tab.findViewById(R.id.results_title_download_txt).performClick();
        assertTrue(AppHost.idleUntil(() -> list.getAdapter() != null && ids(list).equals("132"), 15000));
        assertEquals("DESC", prefs.getString("sort", null));
    }

    @Test
    public void rowOpensDetailsAndRemoveDeletesTheRowOnResume() {
        store(30000, 5000, 20, 52.2, 21.0);
        // Latitude 91 and longitude 181 are outside the valid ranges, and the app treats such a
        // result as unlocated: its details hide the map panel, and it gets no marker.
        store(12345, 6789, 31, 91, 181);
        ResultsActivity tab = openResults(2);
        ListView list = tab.findViewById(R.id.scoresList);
        // Item 0 is the newest row, id 2. It is sent with request code 3 as the serializable extra
        // result_item.
        shadowOf(list).performItemClick(0);
        ShadowActivity.IntentForResult started = host().getNextStartedActivityForResult();
        assertEquals(3, started.requestCode);
        assertEquals(ScoreInfoActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(2, ((SpeedTestResult) started.intent.getSerializableExtra("result_item")).getResultId());

        // the host: Main goes to the background while the details run as the child started for result
        controller.pause();
        // Robolectric only records the start, so the details activity is built from the captured
        // intent.
        ScoreInfoActivity info = Robolectric.buildActivity(ScoreInfoActivity.class, started.intent).setup().get();
        String text = ((TextView) info.findViewById(R.id.result_info_data_txt)).getText().toString();
        // The values are rounded to two decimals: 12345 shows as 12,35 and 6789 as 6,79.
        assertTrue(text, text.contains("12,35") && text.contains("6,79") && text.contains("HomeWiFi")
                && text.contains("Loopback Warszawa") && text.contains("05.03.24 14:07"));
        assertEquals(View.GONE, info.findViewById(R.id.result_info_map_panel).getVisibility());
        info.findViewById(R.id.result_info_remove_btn).performClick();
        assertTrue(info.isFinishing());
        // The Remove button finishes with result code 3, which is the code the tab acts on.
        assertEquals(3, shadowOf(info).getResultCode());

        // The tab receives code 3 while paused. After resume, only id 1 is left in the list, and
        // the database count shows that the row really was deleted.
        deliver(started, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        controller.resume();
        assertTrue(AppHost.idleUntil(() -> list.getAdapter() != null && ids(list).equals("1"), 15000));
        ResultsDatabase db = new ResultsDatabase(app).open();
        assertEquals(1, db.countResults());
        db.closeDatabase();
    }

    @Test
    public void csvButtonWritesTheListIntoThePickedFolder() throws Exception {
        store(30000, 5000, 20, 52.2, 21.0);
        store(10000, 7000, 40, 91, 181);
        ResultsActivity tab = openResults(2);
        // The CSV button belongs to Main, not to the tab. It asks for a folder with request code
        // 2.
        main.findViewById(R.id.csv_btn).performClick();
        ShadowActivity.IntentForResult picker = host().getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(2, picker.requestCode);
        // the host: a documents provider stands for the folder the user picks
        FolderProvider.folder = new File(app.getCacheDir(), "picked");
        FolderProvider.folder.mkdirs();
        // Registering the provider under AUTHORITY makes the app's DocumentsContract calls on the
        // returned tree reach FolderProvider.
        Robolectric.setupContentProvider(FolderProvider.class, FolderProvider.AUTHORITY);
        // The tree URI uses the document id "root", which FolderProvider.query reports as a
        // writable directory.
        deliver(picker, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri(FolderProvider.AUTHORITY, "root")));

        File[] files = FolderProvider.folder.listFiles();
        assertEquals(1, files.length);
        // One file is created, named bradetec_ followed by the date and time in
        // yyyy-MM-dd_HH-mm-ss form and ending in .csv.
        assertTrue(files[0].getName(), files[0].getName().matches("bradetec_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.csv"));
        String csv = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        // The written file must equal the adapter's own toCsv, byte for byte.
        String expected = ((ResultsListAdapter) ((ListView) tab.findViewById(R.id.scoresList)).getAdapter()).toCsv();
        assertEquals(expected, csv);
        String[] lines = csv.split(System.lineSeparator());
        // One header line plus the two stored rows; the header has 18 comma-separated columns.
        assertEquals(3, lines.length);
        assertEquals(18, lines[0].split(",").length);
        // The first data row is id 2, because the list order of newest first carries over into the
        // file.
        assertTrue(lines[1], lines[1].startsWith("2,05.03.24 14:07,10000,7000,40,3,10.0.0.2,Loopback Telecom,HomeWiFi,wifi,21,"));
    }

    @Test
    public void mapModeShowsLocatedResultsAsMarkersAndClustersThemWhenZoomedOut() {
        store(30000, 5000, 20, 52.2297, 21.0122);
        store(10000, 7000, 40, 52.2397, 21.0222);
        // Only the first two rows are located, so only they can become markers.
        store(20000, 6000, 30, 91, 181);
        ResultsActivity tab = openResults(3);
        main.findViewById(R.id.resultsMapBtn).performClick();
        GoogleMap map = mapOf(tab);
        assertTrue(AppHost.idleUntil(() -> map.markers.size() == 2, 15000));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.scoresMapPanel).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.scoresList).getVisibility());
        // The camera opens at zoom 13 on the newest located result, id 2 at 52.2397, 21.0222.
        assertEquals(13, map.getCameraPosition().zoom, 0);
        assertEquals(new LatLng(52.2397, 21.0222), map.getCameraPosition().target);

        // Id 2 lies at latitude 52.2397 and id 1 at 52.2297, so 52.235 separates the two markers.
        Marker newest = map.markers.get(0).getPosition().latitude > 52.235 ? map.markers.get(0) : map.markers.get(1);
        map.onMarkerClickListener.onMarkerClick(newest);
        assertEquals("05.03.24 14:07\nNetwork: HomeWiFi\nPing: 40 ms\nDownload: 10,00 Mbps\nUpload: 7,00 Mbps",
                windowText(map, newest));

        // At zoom 9 the two nearby markers merge into a single cluster marker.
        map.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(newest.getPosition(), 9)), 0, null);
        assertTrue(AppHost.idleUntil(() -> map.markers.size() == 1, 15000));
        Marker cluster = map.markers.get(0);
        map.onMarkerClickListener.onMarkerClick(cluster);
        // The cluster averages its two Wi-Fi results: ping (20+40)/2 = 30, download
        // (30000+10000)/2 = 20000, shown as 20,00, and upload (5000+7000)/2 = 6000, shown as 6,00.
        assertEquals("Average results (Wi-Fi) (2)\nPing: 30,00 ms\nDownload: 20,00 Mbps\nUpload: 6,00 Mbps",
                windowText(map, cluster));
    }

    @Test
    public void detailsRules() {
        // a return other than Remove keeps the row; a located result gets the map panel; Share links the stored id
        store(30000, 5000, 20, 52.2297, 21.0122);
        ResultsActivity tab = openResults(1);
        shadowOf((ListView) tab.findViewById(R.id.scoresList)).performItemClick(0);
        ShadowActivity.IntentForResult started = host().getNextStartedActivityForResult();
        controller.pause();
        ScoreInfoActivity info = Robolectric.buildActivity(ScoreInfoActivity.class, started.intent).setup().get();
        assertEquals(View.VISIBLE, info.findViewById(R.id.result_info_map_panel).getVisibility());
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) info.getSupportFragmentManager().findFragmentById(R.id.result_info_map)).getMapAsync(m -> map[0] = m);
        AppHost.idle(0);
        assertEquals(1, map[0].markers.size());
        assertEquals(new LatLng(52.2297, 21.0122), map[0].markers.get(0).getPosition());
        // The details map places one marker at the stored point and zooms to 17.
        assertEquals(17, map[0].getCameraPosition().zoom, 0);
        info.findViewById(R.id.result_info_share_btn).performClick();
        // Share opens a chooser, and the real share intent is carried in its EXTRA_INTENT.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The link ends with the server result id "7" that store() wrote.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/result/mobile/7"));
        deliver(started, Activity.RESULT_CANCELED, null);
        controller.resume();
        // Gives any reload time to run before the check that the row is still there.
        AppHost.idle(300);
        assertEquals("1", ids((ListView) tab.findViewById(R.id.scoresList)));

        // no result_item: the details close at once with result 2
        ReflectionHelpers.setStaticField(ScoreInfoActivity.class, "resultItem", null);
        ScoreInfoActivity empty = Robolectric.buildActivity(ScoreInfoActivity.class, new Intent(app, ScoreInfoActivity.class)).setup().get();
        assertTrue(empty.isFinishing());
        assertEquals(2, shadowOf(empty).getResultCode());
    }

    @Test
    public void tabRules() {
        // map mode without a located result, location off: the GPS panel, whose button opens the location settings
        store(30000, 5000, 20, 91, 181);
        LocationManager locations = app.getSystemService(LocationManager.class);
        // With location turned off and no located result, map mode shows the GPS panel instead of
        // the map.
        shadowOf(locations).setLocationEnabled(false);
        ResultsActivity tab = openResults(1);
        main.findViewById(R.id.resultsMapBtn).performClick();
        View gpsPanel = tab.findViewById(R.id.scoresGPSPanel);
        // The panel appears once the asynchronous load has finished.
        assertTrue(AppHost.idleUntil(() -> gpsPanel.getVisibility() == View.VISIBLE, 15000));
        View gpsButton = tab.findViewById(R.id.scoresGPSButton);
        assertEquals(View.VISIBLE, gpsButton.getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.scoresMapPanel).getVisibility());
        gpsButton.performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        main.findViewById(R.id.resultsListBtn).performClick();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.scoresList).getVisibility());
        // Going back to list mode stores showListResults as true.
        assertTrue(app.getSharedPreferences("myPrefs", 0).getBoolean("showListResults", false));

        // three rounds of header taps date, connection, download, upload, ping switch the global debug on
        int[] headers = {R.id.results_title_date_txt, R.id.results_title_connection_txt, R.id.results_title_download_txt,
                R.id.results_title_upload_txt, R.id.results_title_ping_txt};
        // Debug is asserted off before every tap, the 15th included, so it turns on only with the
        // 15th tap, that is, three full rounds of the five headers.
        for (int i = 0; i < 15; i++) {
            assertFalse(PrefsHelper.getGlobalDebug(app));
            tab.findViewById(headers[i % 5]).performClick();
        }
        // The same taps also set the application-wide verbose logging flag.
        assertTrue(PrefsHelper.getGlobalDebug(app) && BradeTecApp.verboseLogging);

        // BACK goes to the previous tab
        tab.onBackPressed();
        // Tab 0 comes before the results tab.
        assertEquals(0, main.getTabHost().getCurrentTab());
    }

    private static GoogleMap mapOf(ResultsActivity tab) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) tab.getSupportFragmentManager().findFragmentById(R.id.scoresMap)).getMapAsync(m -> map[0] = m);
        // Returns null if the map callback never ran during this idle.
        AppHost.idle(0);
        return map[0];
    }

    private static String windowText(GoogleMap map, Marker marker) {
        // The info window is a ViewGroup of TextViews, one per line. Their texts are joined with
        // newlines, and no newline goes before the first.
        ViewGroup window = (ViewGroup) map.infoWindowAdapter.getInfoContents(marker);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < window.getChildCount(); i++) {
            text.append(i > 0 ? "\n" : "").append(((TextView) window.getChildAt(i)).getText());
        }
        return text.toString();
    }

    /**
     * The folder the user picks, as a provider answering the DocumentsContract calls the app makes: query of a document,
     * android:createDocument, openFile. (Not a DocumentsProvider: Robolectric's ContentResolver calls the pre-O query,
     * which DocumentsProvider refuses.)
     */
    public static class FolderProvider extends ContentProvider {
        /**
         * Matches the authority used to register the provider and to build the tree URI.
         */
        static final String AUTHORITY = "net.bradetec.android.test.documents";
        /**
         * Static, because Robolectric creates the provider and the test sets the folder before
         * registering it.
         */
        static File folder;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The id is "root" for the tree itself, or else a file name inside folder.
            String id = DocumentsContract.getDocumentId(uri);
            boolean root = id.equals("root");
            MatrixCursor cursor = new MatrixCursor(projection);
            // A file that does not exist gives a cursor with no rows, which the caller reads as no
            // such document.
            if (!root && !new File(folder, id).exists()) {
                return cursor;
            }
            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, id);
            // The root is a directory that allows creating documents; each file is text/plain and
            // writable.
            row.add(DocumentsContract.Document.COLUMN_MIME_TYPE, root ? DocumentsContract.Document.MIME_TYPE_DIR : "text/plain");
            row.add(DocumentsContract.Document.COLUMN_FLAGS, root
                    ? DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE : DocumentsContract.Document.FLAG_SUPPORTS_WRITE);
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The key under which the parent URI arrives and the new document URI goes back, read
            // by reflection.
            String extraUri = ReflectionHelpers.getStaticField(DocumentsContract.class, "EXTRA_URI");
            Uri parent = extras.getParcelable(extraUri, Uri.class);
            String name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            Bundle out = new Bundle();
            try {
                // Only creating a document is handled. If the name already exists, createNewFile
                // returns false and the Bundle goes back without a URI.
                if (method.equals("android:createDocument") && new File(folder, name).createNewFile()) {
                    out.putParcelable(extraUri, DocumentsContract.buildDocumentUriUsingTree(parent, name));
                }
            } catch (IOException e) {
                // The IOException is wrapped because call cannot throw checked exceptions.
                throw new IllegalStateException(e);
            }
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the named file under folder, with the mode string the resolver passes, such as
            // "w", turned into flags.
            return ParcelFileDescriptor.open(new File(folder, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            // The rest of the ContentProvider contract is not used by the export, so these methods
            // return null or 0.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
