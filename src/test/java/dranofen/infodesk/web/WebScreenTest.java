/*
 * Checks WebViewActivity through a real MainActivity started by Host in setUp. Each test builds
 * the screen with web_address and type extras, runs its lifecycle and main looper, and then reads
 * the last URL or data handed to the shadow WebView. It also checks whether the screen is
 * finishing and what result intent it set. Page-script calls go through Host.bridge. A test-only
 * PdfRenderer shadow draws pages for the PDF case. NATIVE graphics mode gives bitmaps real pixels,
 * so rendered pages can be sampled.
 */
package dranofen.infodesk.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Scanner;

import dranofen.infodesk.Host;
import dranofen.infodesk.MainActivity;
import dranofen.infodesk.Settings;
import net.travelnotes.dranofen.R;

/** The web screen: WebViewActivity by mode and type, its page bridge and closing (J31), PDF pages (J32). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebScreenTest {
    /**
     * The component a saved .mht page is sent to, compared in flattened form.
     */
    private static final String CHROME = "com.android.chrome/com.google.android.apps.chrome.Main";
    private MainActivity main;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // A fresh main activity per test, which the intents use as their context. Files the tests
        // write go in the application's files folder.
        main = Host.start();
        dir = RuntimeEnvironment.getApplication().getFilesDir();
    }

    private WebViewActivity open(String web, int type) throws InterruptedException {
        // The web_address and type extras pick what the screen loads and how.
        return run(created(new Intent(main, WebViewActivity.class).putExtra("web_address", web).putExtra("type", type)));
    }

    private static ActivityController<WebViewActivity> created(Intent i) {
        // Stops after create, so a test can set the view's frame or the SDK level before the
        // screen starts.
        return Robolectric.buildActivity(WebViewActivity.class, i).create();
    }

    /** Shows the screen, lets its load task hand its address to the view, then its start task, posted for 20 ms later, run. */
    private static WebViewActivity run(ActivityController<WebViewActivity> c) throws InterruptedException {
        // The lifecycle runs in the order a device uses.
        c.start().postCreate(null).resume().visible();
        Host.idle();
        // 50 ms of clock clears the 20 ms delay with room to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return c.get();
    }

    private static ShadowWebView web(WebViewActivity a) {
        // The shadow exposes the last loaded URL, the last loadDataWithBaseURL call and the
        // current client.
        return shadowOf(a.mWebView);
    }

    /** Calls a bridge method as the page's script does. */
    private static void js(WebViewActivity a, String name, Object... args) throws Exception {
        Host.bridge(a.mWebView, name, args);
    }

    @Test
    public void offlineTypesLoadTheirPages() throws Exception {
        Settings.isOnlineMode = false;
        // Type 2 passes the path as the query of the image viewer template; type 0 loads the
        // address unchanged.
        assertEquals("file:///android_asset/templates/image_viewer.html?/sdcard/a.jpg", web(open("/sdcard/a.jpg", 2)).getLastLoadedUrl());
        assertEquals("file:///sdcard/page.html", web(open("file:///sdcard/page.html", 0)).getLastLoadedUrl());
        String saved = new File(dir, "saved").getPath();
        // The base path has no .mht beside it yet, so type 4 closes the screen at once.
        assertTrue("no saved page: the screen closes", open(saved, 4).isFinishing());
        try (FileOutputStream fo = new FileOutputStream(saved + ".mht")) {
            fo.write(new byte[2000]);
        }
        // Once saved.mht exists, type 4 starts Chrome for a result with a file URI and the
        // web-archive MIME type.
        ShadowActivity.IntentForResult chrome = shadowOf(open(saved, 4)).getNextStartedActivityForResult();
        assertEquals(CHROME, chrome.intent.getComponent().flattenToString());
        assertEquals(Uri.fromFile(new File(saved + ".mht")), chrome.intent.getData());
        assertEquals("application/x-webarchive-xml", chrome.intent.getType());
    }

    @Test
    public void webArchiveLoadsInTheViewWhenNoAppShowsIt() throws Exception {
        Settings.isOnlineMode = false;
        String saved = new File(dir, "archived").getPath();
        String page = "<html><body><img src=\"a.png\">Saved</body></html>";
        try (FileOutputStream fo = new FileOutputStream(saved + ".webarchivexml")) {
            fo.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?><Archive><mainResource><ArchiveResource><url>http://site.example/p.html</url>"
                    + "<mimeType>text/html</mimeType><textEncoding>UTF-8</textEncoding><data>" + Base64.encodeToString(page.getBytes("UTF-8"), Base64.NO_WRAP)
                    + "</data></ArchiveResource></mainResource><subresources><ArchiveResource><url>http://site.example/a.png</url><mimeType>image/png</mimeType>"
                    + "<data>AQID</data></ArchiveResource></subresources></Archive>").getBytes("UTF-8"));
        }
        // Starting an activity that nothing resolves now throws, so the screen cannot hand the
        // archive to another app and shows it itself.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent i = new Intent(main, WebViewActivity.class).putExtra("web_address", saved).putExtra("type", 4);
        ActivityController<WebViewActivity> c = created(i);
        // The .webarchivexml branch (WebArchiveReader) runs below KitKat only: with minSdk 21 the app never takes it
        // on a device. It stays tested as written, with SDK_INT set to 18 for this screen's start alone.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        WebViewActivity a;
        try {
            a = run(c);
        } finally {
            // SDK_INT is static and shared by later tests, so it is restored even if the start
            // throws.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        ShadowWebView.LoadDataWithBaseURL loaded = web(a).getLastLoadDataWithBaseURL();
        assertNotNull(loaded);
        // The page is loaded with the main resource's url as base, so its relative a.png resolves
        // to the subresource url.
        assertEquals("http://site.example/p.html", loaded.baseUrl);
        assertEquals(page, loaded.data);
        WebViewClient reader = web(a).getWebViewClient();
        // The archive's client answers the subresource request from the archive; the image must
        // yield three bytes.
        WebResourceResponse img = reader.shouldInterceptRequest(a.mWebView, "http://site.example/a.png");
        assertEquals(3, img.getData().available());
        reader.onPageFinished(a.mWebView, "http://site.example/p.html");
        // After the page finishes, the view has a different client.
        assertNotEquals("loaded: the reader hands the view back", reader, web(a).getWebViewClient());
    }

    @Test
    public void pageBridgeCallsAct() throws Exception {
        Settings.isOnlineMode = false;
        WebViewActivity a = open("file:///sdcard/login.html", 0);
        js(a, "setUserAttr", "7", "Ann", "token", "ann@example.org");
        // The fourth argument becomes the user address in Settings and in default preferences
        // under user_email.
        assertEquals("ann@example.org", Settings.USER_ADDRESS);
        assertEquals("ann@example.org", PreferenceManager.getDefaultSharedPreferences(main).getString("user_email", ""));
        String help = Settings.http_server_path + "travelnotes/help/help.en.htm";
        js(a, "showLink", help, "0");
        Host.idle();
        assertEquals("a web address loads in the screen's view", help, web(a).getLastLoadedUrl());
        // With type "4" and an address in place of a URL, the screen finishes with result code 2
        // and returns both values as extras.
        js(a, "showLink", "Berlin, Alexanderplatz", "4");
        assertTrue(a.isFinishing());
        assertEquals(2, shadowOf(a).getResultCode());
        assertEquals("Berlin, Alexanderplatz", shadowOf(a).getResultIntent().getStringExtra("address"));
        assertEquals("4", shadowOf(a).getResultIntent().getStringExtra("dnld_type"));
        WebViewActivity b = open("file:///sdcard/page.html", 0);
        js(b, "FinishWebActivity");
        assertTrue(b.isFinishing());
    }

    @Test
    public void leftEdgeSwipeAndCloseItemFinish() throws Exception {
        Settings.isOnlineMode = false;
        WebViewActivity a = open("file:///sdcard/page.html", 0);
        // A drag from x 200 to x 400 starts away from the left edge.
        a.mWebView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 100, 0));
        a.mWebView.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 400, 100, 0));
        assertFalse("a swipe away from the edge stays", a.isFinishing());
        // A drag from x 10 to x 200 starts at the left edge and closes the screen.
        a.mWebView.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_DOWN, 10, 100, 0));
        a.mWebView.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_MOVE, 200, 100, 0));
        assertTrue(a.isFinishing());
        WebViewActivity b = open("file:///sdcard/page.html", 0);
        shadowOf(b).clickMenuItem(R.id.mi_close);
        assertTrue(b.isFinishing());
    }

    @Test
    @Config(shadows = {PdfEngine.class, PdfEngine.PageEngine.class})
    public void pdfPagesRenderToTheSlider() throws Exception {
        Settings.isOnlineMode = false;
        File pdf = new File(dir, "two.pdf");
        try (FileOutputStream fo = new FileOutputStream(pdf)) {
            // Only /Count is read from this file, by the shadow engine.
            fo.write("%PDF-1.4\n1 0 obj<</Type/Pages/Count 2>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n".getBytes("ISO-8859-1"));
        }
        // The screen writes each page as imgPDF_<page>.png in this folder, and the slider URL
        // names it.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        ActivityController<WebViewActivity> c = created(new Intent(main, WebViewActivity.class).putExtra("web_address", pdf.getPath()).putExtra("type", 6));
        c.get().mWebView.setRight(300); // Robolectric's WebView takes no frame from layout; a device's is the screen's
        // With left and top at 0, the view is 300 × 400.
        c.get().mWebView.setBottom(400);
        WebViewActivity a = run(c);
        assertFalse(a.isFinishing());
        assertEquals("file:///android_asset/templates/pdf_images_slider.htm?count=2&dir=" + Uri.encode(pictures.getPath()), web(a).getLastLoadedUrl());
        for (int p = 0; p < 2; p++) {
            Bitmap img;
            try (FileInputStream in = new FileInputStream(new File(pictures, "imgPDF_" + p + ".png"))) {
                img = BitmapFactory.decodeStream(in);
            }
            int w = img.getWidth(), h = img.getHeight();
            assertEquals(a.mWebView.getWidth(), w);
            // Samples the middle of band p: x = w/4 + p·w/2, so for w 300 it is 75 for page 0 and
            // 225 for page 1. Dark means the page's black band.
            assertTrue("page " + p + " shows its own half", Color.red(img.getPixel(w / 4 + p * w / 2, h / 2)) < 60);
            // The other band stays light. Because the engine draws over what the bitmap holds,
            // this needs the bitmap to be light before rendering.
            assertTrue("page " + p + " only", Color.red(img.getPixel(w / 4 + (1 - p) * w / 2, h / 2)) > 200);
        }
    }

    /** SaveFile writes the archive at the path it is given, and the row records that file. */
    @Test
    public void archiveIsSavedAtTheGivenPath() throws Exception {
        File arc = new File(dir, "page.mht");
        // This save writes 2000 bytes and reports the path, or null if the write fails.
        WebView wv = new WebView(main) {
            @Override
            public void saveWebArchive(String base, boolean autoname, ValueCallback<String> done) {
                // As the platform: base is the file, or with autoname a folder where a name is chosen.
                File f = autoname ? new File(base, "p.mht") : new File(base);
                try (FileOutputStream fo = new FileOutputStream(f)) {
                    fo.write(new byte[2000]);
                } catch (IOException e) {
                    f = null;
                }
                done.onReceiveValue(f == null ? null : f.getPath());
            }
        };
        Host.insert("4", "page", null, 3, "Page", 48.1, 11.5, "");
        // The arguments are the view, the row's filename, the target path, the page URL and a
        // title.
        new TNWebArchiveView(main, wv).SaveFile(wv, "page", arc.getPath(), "http://site.example/p.html", "Page");
        // The SQL joins filepath and filesize with '|', so one string checks both the exact path
        // and 2000 bytes.
        assertEquals(arc.getPath() + "|2000", Host.value("SELECT filepath||'|'||filesize FROM objects WHERE filename=?", "page"));
    }

    /**
     * The device's PDF engine for this test: Robolectric has no native PDF library. Like the platform it
     * takes ARGB_8888 bitmaps only and draws a page over what the bitmap holds; page i of n fills the
     * i-th of n vertical bands black. The page count is the file's /Count.
     */
    @Implements(PdfRenderer.class)
    public static class PdfEngine {
        /**
         * Robolectric sets this to the renderer being shadowed; it is handed to each Page's
         * constructor.
         */
        @RealObject PdfRenderer real;
        int pages;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor fd) throws Exception {
            Scanner s = new Scanner(new FileInputStream(fd.getFileDescriptor()), "ISO-8859-1");
            // Horizon 0 searches the whole stream. substring(7) drops "/Count " and leaves the
            // digits, so "/Count 2" gives 2. A file with no /Count ends in a NullPointerException.
            pages = Integer.parseInt(s.findWithinHorizon("/Count (\\d+)", 0).substring(7));
        }

        @Implementation
        protected int getPageCount() {
            return pages;
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            // Calls Page's (PdfRenderer, int) constructor, which the PageEngine shadow takes over.
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class, ReflectionHelpers.ClassParameter.from(PdfRenderer.class, real),
                    ReflectionHelpers.ClassParameter.from(int.class, index));
        }

        @Implementation
        protected void close() {
        }

        @Implements(PdfRenderer.Page.class)
        public static class PageEngine {
            int index, pages;

            @Implementation
            protected void __constructor__(PdfRenderer doc, int index) {
                this.index = index;
                // Reads the count through the shadowed getPageCount, so every page knows the band
                // width.
                this.pages = doc.getPageCount();
            }

            @Implementation
            protected void render(Bitmap b, Rect clip, Matrix m, int mode) {
                // As on a device, any other bitmap format is refused, so a screen that renders
                // into another format fails here.
                if (b.getConfig() != Bitmap.Config.ARGB_8888) {
                    throw new IllegalArgumentException("Unsupported pixel format");
                }
                Paint black = new Paint();
                // A default Paint fills black. With a width of 300 and 2 pages, page 0 fills x
                // 0–150 and page 1 fills x 150–300, over whatever the bitmap already holds.
                new Canvas(b).drawRect(index * b.getWidth() / pages, 0, (index + 1) * b.getWidth() / pages, b.getHeight(), black);
            }

            @Implementation
            protected void close() {
            }
        }
    }
}
