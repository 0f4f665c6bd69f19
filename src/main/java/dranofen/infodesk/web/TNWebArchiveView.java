/*
 * Loads a site into a supplied WebView, tracks the load's progress and saves the finished page as
 * a web archive, recording each outcome in the "objects" table row whose filename matches.
 * setParams configures the view and stores the object's fields both here and as view tags. It then
 * arms a timeout runnable on a Handler and starts the load. Progress and page-start callbacks
 * re-arm that runnable, and onPageFinished clears the timeout flag, saves the archive and checks
 * its size one second later. The timeout, error and archive-check paths all set the service's
 * isWebLoaded flag and post an EventBus event, and progress reaches the activity as "pbProgress"
 * broadcasts.
 */
package dranofen.infodesk.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;

import dranofen.infodesk.MainActivity;
import dranofen.infodesk.Settings;

import net.travelnotes.dranofen.R;

public class TNWebArchiveView
{

    /**
     * A new Handler is made on every setParams call on the calling thread; it runs both the
     * timeout runnable and the delayed archive check.
     */
    public Handler hTime;
    /**
     * Tag keys under which the object's filename, type, title, category and site are stored on the
     * WebView, so the WebViewClient callbacks read them from the view rather than from fields.
     */
    final int ID_FILENAME = R.id.filename;
    final int ID_TYPE = R.id.ib_play;
    final int ID_TITLE = R.id.title;
    final int ID_CATEGORY = R.id.intent_data_id;
    final int ID_SITE = R.id.ib_map_search;
    MainActivity activity = null;
    WebView mWebView = null;
    String filename;
    String site;
    String title;
    int type;
    int category;
    int progress = 0;
    /**
     * Stays true from setParams until onPageFinished; the timeout runnable acts only while it is
     * true, so a late firing after a finished page does nothing.
     */
    boolean timeout = true;
    /**
     * The single timeout runnable; each re-arm removes it before posting it again, so at most one
     * copy is pending.
     */
    Runnable mRun ;
    WebViewClient wvc;
    WebChromeClient wcc;

    /**
     * The activity is cast to MainActivity, so any other Activity type fails here; the
     * WebViewClient is attached once in the constructor, while the chrome client is replaced on
     * each setParams call.
     */
    @SuppressLint("JavascriptInterface")
    public TNWebArchiveView(final Activity act, final WebView wv) {
        super();
        mWebView = wv;
        activity = (MainActivity) act;

        startWebViewClient();
    }


    /**
     * s is the site URL, tit the title, f the filename key of the row, cat the category and t the
     * type; a null site leaves everything untouched. Any site containing "wiki" is loaded with
     * JavaScript off.
     */
    public void setParams(final String s,String tit,  final String f, int cat, final int t) {
        if(s!=null) {
            if(s.contains("wiki"))
                this.mWebView.getSettings().setJavaScriptEnabled(false);
            else
                this.mWebView.getSettings().setJavaScriptEnabled(true);
            this.mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            this.mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            this.mWebView.getSettings().setAppCacheEnabled(false);
            this.mWebView.getSettings().setLoadsImagesAutomatically(true);

            this.mWebView.getSettings().setAllowContentAccess(true);
            this.mWebView.getSettings().setAllowFileAccess(true);
            this.mWebView.getSettings().setDefaultTextEncodingName("utf-8");
            this.mWebView.getSettings().setLoadWithOverviewMode(true);
            this.mWebView.getSettings().setSupportMultipleWindows(true);


            wcc = null;
            wvc = null;
            progress = 0;
            timeout = true;
            category = cat;
            type = t;
            filename = f;
            site = s;
            title = tit;

            // The previous load's runnable is cancelled on the old Handler before that Handler is
            // replaced, otherwise it could still fire and mark the new row as timed out.
            if (mRun != null && hTime != null)
                hTime.removeCallbacks(mRun);
            hTime = new Handler();
            // The first broadcast sets the bar's maximum to 100 and its value to 0; the same
            // Intent is reused later with new "pbTotal" values.
            final Intent inProgBar = new Intent("pbProgress");
            inProgBar.putExtra("pbMax", 100);
            inProgBar.putExtra("pbTotal", 0);

            activity.sendBroadcast(inProgBar);
            Runnable run;
            hTime.postDelayed(run = new Runnable() {
                @Override
                public void run() {
                    // the page did not finish loading in time: mark the object as failed
                    if (timeout) {
                        // The timed-out object's row is set to status 1, size 0, content type 4
                        // and a null file path.
                        MainActivity.sa.updateRow("objects", "status", "1", "filename", new String[]{String.valueOf(filename)});
                        MainActivity.sa.updateRow("objects", "filesize", "0", "filename", new String[]{String.valueOf(filename)});
                        MainActivity.sa.updateRow("objects", "content_type", "4", "filename", new String[]{String.valueOf(filename)});
                        MainActivity.sa.updateRowNull("objects", "filepath", "filename", new String[]{String.valueOf(filename)});
                        if (mRun != null)
                            hTime.removeCallbacks(this);
                        inProgBar.putExtra("pbTotal", 100);
                        progress = 100;
                        activity.sendBroadcast(inProgBar);
                        // StopDownload halts the load and sends progress 100; the view is then
                        // destroyed, so this WebView cannot be reused after a timeout.
                        StopDownload();
                        if (Settings.DEBUG_MODE) {
                            Intent inText = new Intent("pbText");
                            inText.putExtra("element", "pb");
                            // Only in debug mode, the activity gets a text message with the
                            // object's title appended.
                            inText.putExtra("text", "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0435 \u0444\u0430\u0439\u043b\u0430: " + title);
                            activity.sendBroadcast(inText);
                        }
                        mWebView.clearView();
                        mWebView.destroy();
                        activity.mIDServiceManager.getService().mIDFileExchangeService.isWebLoaded = true;
                        activity.mIDServiceManager.getService().mIDFileExchangeService.bStopAnimate = true;
                        EventBus.getDefault().post("EventBus");

                    }
                }
            }, Settings._timeout);
            mRun = run;
            wcc = new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // Every progress step pushes the deadline back by Settings._timeout, so the
                    // timeout fires only after that long passes with no progress at all.
                    if (mRun != null)
                        hTime.removeCallbacks(mRun);
                    hTime.postDelayed(mRun, Settings._timeout);
                    inProgBar.putExtra("pbTotal", newProgress);
                    progress = newProgress;
                    activity.sendBroadcast(inProgBar);
                }

                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    // Returning false lets the WebView handle alerts, unload prompts and script
                    // timeouts its own default way.
                    Log.i("", "");
                    return false;
                }

                @Override
                public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                    Log.i("", "");
                    return false;
                }

                @Override
                public boolean onJsTimeout() {
                    Log.i("", "");
                    return false;
                }

            };
            mWebView.setWebChromeClient(wcc);
            mWebView.setTag(ID_FILENAME, filename);
            mWebView.setTag(R.id.title, title);

            mWebView.setTag(ID_TYPE, type);

            if(type == 6)
                site = "http://docs.google.com/gview?embedded=true&url=" + site;

            mWebView.setTag(ID_SITE, site);

            mWebView.setTag(ID_CATEGORY, category);
            // Sets the view's key-less tag, separate from the keyed tags above.
            mWebView.setTag("loadUrl");
            LoadURL();

        }
    }

    /**
     * Looks up a public no-argument WebView method by name through reflection and invokes it; any
     * exception is logged and the view is loaded with an empty HTML page.
     */
    private void callHiddenWebViewMethod(String name) {
        if(this!=null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(this);
            } catch (Exception e) {
                Log.e("TAG", "Didn't work");
                mWebView.loadData("", "text/html", "utf-8");
            }
        }
    }

    public synchronized void LoadURL() {
        mWebView.loadUrl(site);
        Log.i("","");
    }

    /**
     * Stops the load, clears the back history, sets isWebLoaded and sends a progress value of 100;
     * unlike setParams, the Intent carries no "pbMax" extra.
     */
    public void StopDownload() {


        mWebView.stopLoading();

        mWebView.clearHistory();
        activity.mIDServiceManager.getService().mIDFileExchangeService.isWebLoaded = true;
        final Intent inProgBar = new Intent("pbProgress");
        inProgBar.putExtra("pbTotal", 100);
        progress = 100;
        activity.sendBroadcast(inProgBar);

    }

    private void startWebViewClient() {

        wvc = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every link navigation inside this WebView.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
                Log.e(description, failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
                final MainActivity mainActivity = (MainActivity) MainActivity.context;
                // A load error resets the row to content type 0, status 1 and size 0, and leaves
                // the file path as it was.
                MainActivity.sa.updateRow("objects", "content_type", "0", "filename", new String[]{String.valueOf(filename)});
               MainActivity.sa.updateRow("objects", "status", "1", "filename", new String[]{String.valueOf(filename)});
                MainActivity.sa.updateRow("objects", "filesize", "0", "filename", new String[]{String.valueOf(filename)});
                activity.mIDServiceManager.getService().mIDFileExchangeService.isWebLoaded = true;
                EventBus.getDefault().post("EventBus");


            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    if(mRun!=null)
                        hTime.removeCallbacks(mRun);
                // Unlike the progress callback, a page start re-arms the timeout with a fixed 7000
                // ms instead of Settings._timeout.
                hTime.postDelayed(mRun, 7000);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Clearing the flag first makes any pending timeout run harmless while the archive
                // is being saved.
                timeout = false;

                view.scrollBy(0, view.getTop());

                // Type, filename, title and category are read back from the view's tags; the
                // Integer casts unbox, so a missing type or category tag throws
                // NullPointerException.
                type = (Integer) view.getTag(ID_TYPE);
                // The extension depends on API level: for filename "abc" on KitKat or later the
                // path is local_web_dir + "/abc.mht", and on earlier versions local_web_dir +
                // "/abc.webarchivexml".
                String ext = ".webarchivexml";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    ext = ".mht";
                final String filepath = Settings.local_web_dir + "/" + view.getTag(R.id.filename) + ext;
                filename = (String) view.getTag(R.id.filename);
                final String title = (String) view.getTag(R.id.title);
                final int category = (Integer) view.getTag(R.id.intent_data_id);

                final File arc = new File(filepath);
                // Only types 4 and 6 are archived, and only when no file exists at that path yet,
                // so an earlier save is not written again.
                if (!arc.isFile() && (type == 4 || type == 6)) {
                    final MainActivity main = (MainActivity) MainActivity.context;

                    // Hides the first element of class "header" before the page is saved.
                    view.loadUrl("javascript:document.getElementsByClassName('header')[0].style.setProperty('display', 'none');");
                    view.saveWebArchive(filepath);

                    // check the saved archive once it has had time to be written
                    hTime.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // An archive under 1000 bytes counts as a failure: the file is
                            // deleted, the row is reset to status 0, size 0, content type 0 and a
                            // null path, and a report URL with status 7 is built. A larger archive
                            // gives status 10 with its real size and path, and its map marker is
                            // updated.
                            if (arc.length() >= 1000) {
                                MainActivity.sa.updateRow("objects", "status", "10", "filename", new String[]{filename});
                                MainActivity.sa.updateRow("objects", "filesize", String.valueOf(arc.length()), "filename", new String[]{filename});
                                MainActivity.sa.updateRow("objects", "filepath", filepath, "filename", new String[]{filename});

                                main.displayObjects.changeDisplayedMarker(filename, 1, 0);
                            } else {
                                arc.delete();
                                MainActivity.sa.updateRow("objects", "status", "0", "filename", new String[]{String.valueOf(filename)});
                                MainActivity.sa.updateRow("objects", "filesize", "0", "filename", new String[]{String.valueOf(filename)});
                                MainActivity.sa.updateRow("objects", "content_type", "0", "filename", new String[]{String.valueOf(filename)});
                                MainActivity.sa.updateRowNull("objects", "filepath", "filename", new String[]{String.valueOf(filename)});

                                // Each report value is URL-encoded in UTF-8 and appended to the
                                // server's downloaded.php path.
                                String post_dnld = Settings.http_server_path + "travelnotes/php/downloaded.php?";
                                try {
                                    post_dnld = post_dnld + "url=" + URLEncoder.encode(url, "UTF-8");
                                    post_dnld = post_dnld + "&status=7";
                                    post_dnld = post_dnld + "&category=" + URLEncoder.encode(String.valueOf(category), "UTF-8");
                                    post_dnld = post_dnld + "&filename=" + URLEncoder.encode(filename, "UTF-8");
                                    post_dnld = post_dnld + "&title=" + URLEncoder.encode(title, "UTF-8");
                                    post_dnld = post_dnld + "&deviceModel=" + URLEncoder.encode(Build.MODEL, "UTF-8");
                                    post_dnld = post_dnld + "&problem=" + URLEncoder.encode("web file legth<1000", "UTF-8");

                                    Intent sendDownloadStat = new Intent("dnldstat").putExtra("url", post_dnld);

                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The view is destroyed after the check, whichever branch ran, and the next page may load.
                            view.destroyDrawingCache();
                            view.destroy();
                            activity.mIDServiceManager.getService().mIDFileExchangeService.isWebLoaded = true;
                            EventBus.getDefault().post("EventBus");
                        }
                    }, 1000);
                    // The service is checked for null here before bStopAnimate is set.
                    if (activity.mIDServiceManager.getService() != null)
                        activity.mIDServiceManager.getService().mIDFileExchangeService.bStopAnimate = true;


                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                Log.d("onLoadResource", url);
            }
        };
        mWebView.setWebViewClient(wvc);
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returns true for every event.
        return true;
    }
    /**
     * Shows the given HTML text as the message of a dialog titled "HTML" that only the OK button
     * can close; ctx must be able to host a dialog.
     */
    class MyJavaScriptInterface
    {
        private Context ctx;

        MyJavaScriptInterface(Context ctx)
        {
            this.ctx = ctx;
        }

        public void showHTML(String html)
        {
            new AlertDialog.Builder(ctx)
                    .setTitle("HTML")
                    .setMessage(html)
                    .setPositiveButton(android.R.string.ok, null)
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    /**
     * Saves the page asynchronously with autoname off, so filepath is used exactly as given; the
     * method returns true at once, before the callback has checked the file. A success sets status
     * 1 here instead of 10, and it also broadcasts the "file downloaded" text with the title.
     */
    public boolean SaveFile(final WebView view, final String filename, final String filepath, final String url, final String title) {
        view.saveWebArchive(filepath, false,
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {

                        final File arc = new File(filepath);
                        if (arc.length() >= 1000) {
                            MainActivity.sa.updateRow("objects", "status", "1", "filename", new String[]{filename});
                            MainActivity.sa.updateRow("objects", "filesize", String.valueOf(arc.length()), "filename", new String[]{filename});
                            MainActivity.sa.updateRow("objects", "filepath", filepath, "filename", new String[]{filename});

                            activity.displayObjects.changeDisplayedMarker(filename, 1, 0);
                            Intent inText = new Intent("pbText");
                            inText.putExtra("element", "pb");
                            inText.putExtra("text", activity.getResources().getString(R.string.file_downloaded) + title);
                            activity.sendBroadcast(inText);
                        } else {
                            // A short archive is handled as in onPageFinished; the category
                            // reported is this object's field, not a parameter.
                            arc.delete();


                            MainActivity.sa.updateRow("objects", "status", "0", "filename", new String[]{String.valueOf(filename)});
                            MainActivity.sa.updateRow("objects", "filesize", "0", "filename", new String[]{String.valueOf(filename)});
                            MainActivity.sa.updateRow("objects", "content_type", "0", "filename", new String[]{String.valueOf(filename)});
                            MainActivity.sa.updateRowNull("objects", "filepath", "filename", new String[]{String.valueOf(filename)});

                            String post_dnld = Settings.http_server_path + "travelnotes/php/downloaded.php?";
                            try {
                                post_dnld = post_dnld + "url=" + URLEncoder.encode(url, "UTF-8");
                                post_dnld = post_dnld + "&status=7";
                                post_dnld = post_dnld + "&category=" + URLEncoder.encode(String.valueOf(category), "UTF-8");
                                post_dnld = post_dnld + "&filename=" + URLEncoder.encode(filename, "UTF-8");
                                post_dnld = post_dnld + "&title=" + URLEncoder.encode(title, "UTF-8");
                                post_dnld = post_dnld + "&deviceModel=" + URLEncoder.encode(Build.MODEL, "UTF-8");
                                post_dnld = post_dnld + "&problem=" + URLEncoder.encode("web file legth<1000", "UTF-8");
                                Intent downloadStat = new Intent("dnldstat").putExtra("url", post_dnld);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                        }
                    }

                });
        return true;
    }


}
