/*
 * A WebView that loads pages with JavaScript on and caching off, and routes each load through its
 * own client. Most non-wiki page requests are fetched again with Jsoup as a plain GET, served back
 * as HTML and stripped of their X-Frame-Options header. Page scripts ShowAlert and LoadingResource
 * are told about each JavaScript alert and each loaded resource. Progress is broadcast through the
 * activity given to setActivity, so that call has to come before any load. SaveFile writes the
 * page to a web archive and, when the write finishes, marks the object's database row by filename
 * as saved or failed depending on the archive size.
 */
package dranofen.infodesk.mini_browser.telegram;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import dranofen.infodesk.MainActivity;
import dranofen.infodesk.Settings;
import dranofen.infodesk.map.IDObject;

import net.travelnotes.dranofen.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

@SuppressLint({ "JavascriptInterface", "InflateParams" })
public class IDWebView extends WebView {
    // url is set by LoadUrl; the other fields are filled by callers.
    public String url, title, filename;
    public int category;
    public int type;
    private boolean bFlip = false;

    public WebViewClient mWebViewClient;
    WebChromeClient mWebChromeClient;
    View mParentView;
    Activity activity = null;

    // Last progress value, 0 to 100, from the chrome client; StopDownload resets it to 0.
    int progress = 0;
    boolean timeout = true;
    // Set by onPageFinished, but only once a parent view holding the progress bar has been found.
    public boolean isDownloaded = false;
    private boolean is_gone = false;
    private IDObject tno;
    // Watchdog task: every progress change cancels it and posts it again, so it runs only after
    // Settings._timeout passes with no progress.
    Runnable mRun;
    // Bound to the looper of the thread that builds the view.
    Handler hTime = new Handler();
    Intent inProgBar;


    public IDWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Single-column layout holds only below the version check further down, where it is
        // replaced by text autosizing.
        getSettings().setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setSupportMultipleWindows(true);
        getSettings().setBuiltInZoomControls(false);
        getSettings().setAppCacheEnabled(false);
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        getSettings().setAllowContentAccess(true);
        getSettings().setAllowFileAccess(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        getSettings().setLoadsImagesAutomatically(true);
        getSettings().setDefaultTextEncodingName("utf-8");
        getSettings().setSaveFormData(false);
        getSettings().setLoadWithOverviewMode(true);
        // Applies from API 20 on: file URLs may not read other files, and media may play without a
        // user gesture.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            getSettings().setAllowFileAccessFromFileURLs(false);
            getSettings().setAllowUniversalAccessFromFileURLs(false);
            getSettings().setMediaPlaybackRequiresUserGesture(false);
            getSettings().setLayoutAlgorithm(LayoutAlgorithm.TEXT_AUTOSIZING);
        }
        else{
            getSettings().setAllowFileAccess(true);
        }
        bFlip = true;
        startWebViewClient();

        mWebChromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (mRun != null) hTime.removeCallbacks(mRun);

                hTime.postDelayed(mRun, Settings._timeout);

                // Broadcasts "pbProgress" with the value in "pbTotal"; activity must already be
                // set through setActivity.
                inProgBar = new Intent("pbProgress");
                inProgBar.putExtra("pbTotal", newProgress);
                progress = newProgress;
                activity.sendBroadcast(inProgBar);

            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Wrapping the text in a JSON object escapes it as a script literal, so a message
                // with quotes or newlines cannot break the ShowAlert call.
                JSONObject jsMsg = new JSONObject();
                try {
                    jsMsg.put("alert", message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // evaluateJavascript exists from KitKat on; older versions run the call as a
                // javascript: URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    IDWebView.this.evaluateJavascript("ShowAlert(" + jsMsg + ")", null);
                } else {
                    IDWebView.this.loadUrl("javascript:ShowAlert(" + jsMsg + ")");
                }
                // The default alert handling still runs after the page script is notified.
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                Log.i("", "");

                // Returning false keeps WebView's default handling for both events.
                return false;
            }

            @Override
            public boolean onJsTimeout() {
                Log.i("", "");

                return false;
            }

        };
        setWebChromeClient(mWebChromeClient);
    }

    // Keeps the requested address in url before loading it.
    public void LoadUrl(String url) {
        this.url = url;
        loadUrl(url);
    }

    // Detaching the client stops further callbacks to it for this view.
    private void StopDownload(final WebView wv) {
        wv.stopLoading();
        wv.clearHistory();
        wv.setWebViewClient(null);
        progress = 0;
    }


    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    public void setActivity(Activity act) {
        this.activity = act;
    }

    private class ignoreXHeaderWebClient extends WebViewClient {
        /**
         * Matched as a substring, so both http and https addresses qualify.
         */
        private static final String URL_MASK = "http";

        @Override
        public void onPageStarted(WebView view, final String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Returning false keeps every navigation inside this view instead of handing it to
            // another app.
            return false;
        }

        @Override
        public void onReceivedError(WebView view, final int errorCode, final String description, final String failingUrl) {
            Log.e(description, failingUrl);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }


        @Override
        public void onLoadResource(final WebView view, final String url) {
            Log.d("onLoadResource", url);
            // The URL goes in as a JSON object so that it is escaped before reaching
            // LoadingResource.
            JSONObject jo = new JSONObject();
            try {
                jo.put("url", url);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    view.evaluateJavascript("LoadingResource(" + jo + ")", null);
                } else {
                    view.loadUrl("javascript:LoadingResource(" + jo + ")");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Looks at the parent of the parent's parent; if that is a LinearLayout, its root view
            // is kept in mParentView, which later loads reuse.
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ViewParent grandparent = ((ViewGroup) parent).getParent().getParent();
                if (grandparent instanceof LinearLayout) {
                    LinearLayout fl = (LinearLayout) grandparent;
                    mParentView = fl.getRootView();
                }
            }
            if(mParentView != null) {
                // Hides the download progress bar once the page is done.
                ProgressBar pb = (ProgressBar) mParentView.findViewById(R.id.pb_web_dnld);
                if (pb != null) {
                    pb.setVisibility(INVISIBLE);
                }
                isDownloaded = true;
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse content;
            // Any URL containing "wiki" is loaded by WebView in the normal way.
            if(url.contains("wiki")){
               content = super.shouldInterceptRequest(view, url);
            }
            else {
                // Other URLs are fetched again through getsPageContent; when that gives nothing,
                // the default loading is used.
                content = getsPageContent(url);
                if (content != null) {
                    Map<String, String> map = content.getResponseHeaders();
                    // X-Frame-Options is removed so the page can still be shown inside a frame.
                    if (map != null && map.containsKey("X-Frame-Options")) {
                        map.remove("X-Frame-Options");
                        content.setResponseHeaders(map);
                    }
                } else {
                    content = super.shouldInterceptRequest(view, url);
                }
            }
            return content;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            WebResourceResponse content;
            // a form's POST and a request with the site's cookies load as sent: the fetch below is a plain GET
            if (!"GET".equals(request.getMethod()) || CookieManager.getInstance().getCookie(request.getUrl().toString()) != null) {
                return null;
            }
            // Uses the same wiki check, refetch and header stripping as the String overload, here
            // for GET requests.
            if(request.getUrl().toString().contains("wiki")){
                content = super.shouldInterceptRequest(view, request);
            }
            else {
                content = getsPageContent(request.getUrl().toString());
                if (content != null) {
                    Map<String, String> map = content.getResponseHeaders();
                    if (map != null && map.containsKey("X-Frame-Options")) {
                        map.remove("X-Frame-Options");
                        content.setResponseHeaders(map);
                    }
                } else {
                    content = super.shouldInterceptRequest(view, request);
                }
            }
            return content;
        }

        private WebResourceResponse getsPageContent(String url) {
            // Only addresses containing "http" and none of the listed extensions are fetched; the
            // check looks anywhere in the URL, so a page address whose query holds ".png" is also
            // skipped.
            if (url.contains(URL_MASK) && !url.contains(".js")
            && !url.contains(".css") && !url.contains(".tiff")
            && !url.contains(".jpg")&& !url.contains(".png") && !url.contains(".gif")) {
                try {
                    // Jsoup parses the page, and its serialized HTML is served back as text/html;
                    // an IOException falls through to null so the caller falls back to default
                    // loading.
                    return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(Jsoup.connect(url).get().toString().getBytes()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }


    // Returns true whatever happens, because the outcome only arrives later in the archive
    // callback.
    public boolean SaveFile(final String filename, final String filepath, final String url, final String title) {
        String ext = ".webarchivexml";
        // KitKat and later save MHTML; older versions use the WebView XML archive format.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ext =".mht";
        String s = Settings.local_web_dir + "/"+ filename+ext;
        try {
            // With autoname false, filepath is used as the file name itself.
            saveWebArchive(filepath, false, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    File arc = new File(filepath);
                    // An archive of 1000 bytes or less counts as failed, e.g. an 800-byte file is
                    // deleted and its row reset.
                    if (arc.length() > 1000) {
                        MainActivity.sa.updateRow("objects", "status", "1", "filename", new String[]{filename});
                        MainActivity.sa.updateRow("objects", "filesize", String.valueOf(arc.length()), "filename", new String[]{filename});
                        MainActivity.sa.updateRow("objects", "filepath", filepath, "filename", new String[]{filename});
                        // The map marker for this filename switches to state 1 to show it has been
                        // saved.
                        Settings.main.displayObjects.changeDisplayedMarker(filename, 1, 0.0f);

                    } else {
                        arc.delete();
                        MainActivity.sa.updateRow("objects", "status", "0", "filename", new String[]{String.valueOf(filename)});
                        MainActivity.sa.updateRow("objects", "filesize", "0", "filename", new String[]{String.valueOf(filename)});
                        MainActivity.sa.updateRow("objects", "content_type", "0", "filename", new String[]{String.valueOf(filename)});
                        MainActivity.sa.updateRowNull("objects", "filepath", "filename", new String[]{String.valueOf(filename)});
                        // Builds a status URL with status 7, the category, the title, the device
                        // model and the reason; every value is URL-encoded.
                        String post_dnld = Settings.http_server_path + "travelnotes/php/downloaded.php?";
                        try {
                            String url_stat = post_dnld + "url=" + URLEncoder.encode(url, "UTF-8") + "&status=" + URLEncoder.encode("7", "UTF-8") + "&category=" + URLEncoder.encode(String.valueOf(category), "UTF-8") + "&filename=" + URLEncoder.encode(filename, "UTF-8") + "&title=" + URLEncoder.encode(title, "UTF-8") +
                                    "&deviceModel=" + URLEncoder.encode(Build.MODEL, "UTF-8") +
                                    "&problem=" + URLEncoder.encode("web file legth<1000", "UTF-8");
                            Intent inDwnldStatus = new Intent("dnldstat");
                            inDwnldStatus.putExtra("url", url_stat);

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e1) {
            Log.d("", "");
        }
        return true;
    }

    private void startWebViewClient() {
        setWebViewClient(new ignoreXHeaderWebClient());
    }

}
