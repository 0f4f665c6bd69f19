/*
 * Exercises main-screen actions against a main activity started fresh before each test: location
 * search, an audio note, a photo and help. Location search is covered by address, by coordinates
 * with a reverse lookup, by speech input and through its error cases. The device's reverse
 * geocoder is stubbed by reaching its shadow through the helper's private field. The media
 * provider and Geocoder are replaced by nested fakes. Geocoding finishes off the main thread, so
 * tests wait for the shown text before checking it.
 */
package dranofen.infodesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import com.google.android.gms.maps.model.LatLng;

import dranofen.infodesk.location.GeocoderHelper;
import dranofen.infodesk.map.IDMapView;
import dranofen.infodesk.web.WebViewActivity;
import net.travelnotes.dranofen.R;

/** Main-screen actions: location search, audio note, photo and help (issue 7). */
@RunWith(RobolectricTestRunner.class)
public class MainActionsTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = Host.start();
    }

    /** Plays the device's geocoder: every platform lookup finds this place. */
    private void platformKnows(String line, String locality, String country) throws Exception {
        // The helper's geocoder sits in a private field, so reflection reaches it to get its
        // shadow. Its shadow then answers every reverse lookup with this one address at 51.5139,
        // -0.1107.
        Field f = GeocoderHelper.class.getDeclaredField("geoCoder");
        f.setAccessible(true);
        Address a = new Address(Locale.UK);
        a.setAddressLine(0, line);
        a.setLocality(locality);
        a.setCountryName(country);
        a.setLatitude(51.5139);
        a.setLongitude(-0.1107);
        shadowOf((Geocoder) f.get(main.mGeocoderHelper)).setFromLocation(Arrays.asList(a));
    }

    /** Idles until the view shows the text (geocoding runs on the thread pool). */
    private void awaitText(int id, String expected) throws Exception {
        // Keeps idling until the view's text equals the expected value.
        Host.waitFor(expected, () -> expected.equals(Host.text(main, id)));
    }

    private Dialog openSearch() {
        main.findViewById(R.id.b_location_search).performClick();
        // Returns the search dialog that the click has just shown.
        return ShadowDialog.getLatestDialog();
    }

    private void search(String input) {
        Dialog d = openSearch();
        ((EditText) d.findViewById(R.id.et_import)).setText(input);
        d.findViewById(R.id.but_search).performClick();
    }

    private void arcItem(int id) {
        // The arc control has to be clicked first, before the item is clicked.
        main.findViewById(R.id.rl_arc_control).performClick();
        main.findViewById(id).performClick();
    }

    private String[] row(String filename, String... cols) {
        // Reads the requested columns of the first objects row with that filename, as text in the
        // given order. It fails if no such row exists.
        Cursor c = MainActivity.getDB().query("objects", cols, "filename=?", new String[]{filename}, null, null, null);
        assertTrue("row " + filename, c.moveToFirst());
        String[] v = new String[cols.length];
        for (int i = 0; i < cols.length; i++)
            v[i] = c.getString(i);
        c.close();
        return v;
    }

    @Test
    public void locationSearch() throws Exception {
        // an address: geocoded by the server, the map moves there and shows it
        search("Paris");
        awaitText(R.id.tv_address, "Paris, France");
        // The camera must be within 1e-6 degrees of the server's latitude for Paris.
        assertEquals(48.856614, IDMapView.mMap.getCameraPosition().target.latitude, 1e-6);
        // "lat lng": the camera goes there and the point is reverse-geocoded
        platformKnows("1 Fleet St, London EC4Y 1AA, UK", "London", "United Kingdom");
        search("51.5139 -0.1107");
        // The camera moves to the typed coordinates at once, while the address arrives later
        // through the reverse lookup.
        assertEquals(-0.1107, IDMapView.mMap.getCameraPosition().target.longitude, 1e-6);
        awaitText(R.id.tv_address, "1 Fleet St, London EC4Y 1AA, UK");
        // the microphone: speech input fills the field
        Dialog d = openSearch();
        d.findViewById(R.id.iv_recognition).performClick();
        ShadowActivity.IntentForResult speech = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
        // Speech input is started for result with request code 17. The first recognised phrase is
        // placed into the search field.
        assertEquals(17, speech.requestCode);
        shadowOf(main).receiveResult(speech.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("Strand"))));
        assertEquals("Strand", ((EditText) d.findViewById(R.id.et_import)).getText().toString());
    }

    @Test
    public void searchErrors() throws Exception {
        // the geocoding service can't be reached: the user is told so
        Settings.google_api_path = "http://127.0.0.1:1/";
        search("Fleet Street");
        awaitText(R.id.tv_status, main.getString(R.string.geocoder_unavailable));
        // a number alone is no position
        LatLng before = IDMapView.mMap.getCameraPosition().target;
        search("48.1");
        // A single number leaves the camera where it was, and the toast text is checked word for
        // word.
        assertEquals(before, IDMapView.mMap.getCameraPosition().target);
        assertEquals("Index 1 out of bounds for length 1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noSpeechOrCameraApp() throws Exception {
        // In strict mode, starting an activity that no installed app handles throws. The speech
        // button then shows a toast, and the camera item starts nothing.
        shadowOf(main.getApplication()).checkActivities(true);
        openSearch().findViewById(R.id.iv_recognition).performClick();
        assertEquals("Opps! Your device doesn't support Speech to Text", ShadowToast.getTextOfLatestToast());
        arcItem(R.id.ib_arc_camera);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void audioNote() throws Exception {
        arcItem(R.id.ib_arc_record);
        Dialog d = ShadowDialog.getLatestDialog();
        // The first click starts recording and the second stops it. The file is filled in between
        // the two clicks.
        d.findViewById(R.id.ib_tn).performClick();
        File audio = MainActivity.audioManager.getAudioFile();
        try (FileOutputStream fo = new FileOutputStream(audio)) {
            fo.write(new byte[1234]); // the microphone's bytes: Robolectric's recorder writes none
        }
        d.findViewById(R.id.ib_tn).performClick();
        Host.idle();
        String[] r = row(audio.getName(), "category", "status", "filesize", "latitude", "longitude");
        // The saved row must have category 0, status 1 and a file size of exactly the 1234 bytes
        // written.
        assertEquals(Arrays.asList("0", "1", "1234"), Arrays.asList(r).subList(0, 3));
        // The first two pieces after splitting at underscores and at h are read as latitude and
        // longitude. Each must match the row's value within 1e-4.
        String[] position = audio.getName().split("[_h]"); // the name carries the row's position
        assertEquals(Double.parseDouble(position[0]), Double.parseDouble(r[3]), 1e-4);
        assertEquals(Double.parseDouble(position[1]), Double.parseDouble(r[4]), 1e-4);
        assertEquals("File " + audio.getName() + " was saved.", Host.text(main, R.id.tv_status));
    }

    /** Plays the device's media provider: a scanned file gets a content uri, an insert gets an id. */
    public static class Media extends ContentProvider {
        /**
         * Holds the file path given to the last call and stays null until a call arrives.
         */
        File scanned;
        public boolean onCreate() { return true; }
        /**
         * Whatever the method, the argument is taken as the scanned file's path, and a fixed
         * content uri is returned under EXTRA_STREAM.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            scanned = new File(arg);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }
        /**
         * Every insert gets id 1 appended to its uri. Query and getType answer null, and delete
         * and update report no rows.
         */
        public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 1); }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    @Test
    public void photo() throws Exception {
        // Registered under the media authority, so the app's media requests reach this fake.
        Media media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        platformKnows("1 Fleet St, London EC4Y 1AA, UK", "London", "United Kingdom");
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        // A resolvable camera app has to be registered, or the capture intent would find no
        // activity to start.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        arcItem(R.id.ib_arc_camera);
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(3, capture.requestCode);
        // the camera app writes the picture to the output uri, which stands for the scanned file
        assertTrue(capture.intent.hasExtra(MediaStore.EXTRA_OUTPUT));
        // The scanned file is recorded before the camera starts. The test writes an 8 by 8 JPEG
        // there, as a camera app would.
        File jpg = media.scanned;
        try (FileOutputStream fo = new FileOutputStream(jpg)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, fo);
        }
        // The result carries no data intent. Idling lets the photo be stored as a category 12 row
        // with the reverse-geocoded address.
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
        Host.idle();
        assertEquals(Arrays.asList("12", "1 Fleet St, London EC4Y 1AA, UK"), Arrays.asList(row(jpg.getName(), "category", "address")));
        // The first insert must target external images, with _data set to the photo's absolute
        // path.
        ShadowContentResolver.InsertStatement stored = shadowOf(main.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, stored.getUri());
        assertEquals(jpg.getAbsolutePath(), stored.getContentValues().getAsString("_data"));
        assertEquals(17.0F, IDMapView.mMap.getCameraPosition().zoom, 0.0F);
    }

    @Test
    public void help() throws Exception {
        main.findViewById(R.id.iv_help).performClick();
        ShadowActivity.IntentForResult web = shadowOf(main).getNextStartedActivityForResult();
        // Help starts the web screen with request code 2 and an address built from the test
        // server's base url.
        assertEquals(2, web.requestCode);
        assertEquals(new ComponentName(main, WebViewActivity.class), web.intent.getComponent());
        String address = web.intent.getStringExtra("web_address");
        assertEquals(Host.server.baseUrl() + "travelnotes/help/help.EN.htm?app=wb", address);
        // online, WebViewActivity hands the page to Chrome
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web.intent).setup().get();
        // Idling 100 ms lets the web screen's delayed step run. That step starts the browser for
        // result with code 18 on the same address.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowActivity.IntentForResult chrome = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(18, chrome.requestCode);
        assertEquals("com.android.chrome/com.google.android.apps.chrome.Main", chrome.intent.getComponent().flattenToString());
        assertEquals(Uri.parse(address), chrome.intent.getData());
    }

    /** Plays a device whose geocoder has no backend: a reverse lookup answers null. */
    @Implements(Geocoder.class)
    public static class NoBackend {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            return null;
        }
    }

    @Test
    @Config(shadows = NoBackend.class)
    public void noGeocoderBackendGivesAnEmptyAddress() throws Exception {
        GeocoderHelper.Addr addr = main.mGeocoderHelper.GetRegionFromLocation(Host.fix(51.5139, -0.1107));
        // An empty concatenation means street, region and country are all empty strings, since a
        // null among them would print as null.
        assertEquals("", addr.street + addr.region + addr.country);
    }
}
