/*
 * A WebView subclass that applies fixed settings when it is built. It installs its own client,
 * which runs when a page finishes loading: it adjusts the scroll position and text zoom, hides a
 * download progress bar in the parent view and sets isDownloaded. The view can be built from
 * layout attributes or from a parent view plus an IDObject; only the second form has a parent view
 * and an object for those finishing steps. A hosting WebViewActivity must be passed to setActivity
 * before an edge swipe can close it.
 */
package dranofen.infodesk.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import dranofen.infodesk.map.IDObject;

import net.travelnotes.dranofen.R;

public class TNWebView extends WebView {
    public int category;
    public String title;
    public String filename;
    public String url;
    WebViewActivity activity = null;
    /**
     * Enables the edge swipe. Both constructors set it true, and it is cleared after the first
     * swipe closes the activity, so a view reacts to at most one swipe.
     */
    private boolean bFlip = false;
    int progress = 0;
    boolean timeout = true;
    public int type;
    public boolean isDownloaded = false;
    Handler hTime;
    Runnable mRun;
    private boolean is_gone = false;
    /**
     * X of the last ACTION_DOWN, the start point that swipe distance is measured from.
     */
    float fromPosition = 0;
    View mParentView;

    private IDObject tno;

    /**
     * Used when the view is inflated from layout; this leaves mParentView and tno null, so
     * onPageFinished skips the category scroll and the progress bar lookup.
     */
    public TNWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setInitialScale(100);
        this.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setPluginState(WebSettings.PluginState.ON);
        this.getSettings().setUseWideViewPort(true);
        this.getSettings().setLoadWithOverviewMode(true);
        this.getSettings().setBuiltInZoomControls(false);
        this.getSettings().setLoadsImagesAutomatically(true);
        this.getSettings().setDefaultTextEncodingName("utf-8");
        bFlip = true;
        startWebViewClient();
    }

    /**
     * In this form, the parent view is where onPageFinished looks for the download progress bar,
     * and tno supplies the URL checked here and the category checked after each load.
     */
    public TNWebView(Context context, View parent, IDObject tno) {
        super(context);
        mParentView = parent;
        this.tno = tno;
        // A URL containing wikipedia starts at half the initial scale; other URLs keep the
        // default.
        if (tno.url != null && tno.url.contains("wikipedia"))
            this.setInitialScale(50);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setUseWideViewPort(true);
        this.getSettings().setLoadWithOverviewMode(true);
        this.getSettings().setBuiltInZoomControls(false);
        this.getSettings().setPluginState(WebSettings.PluginState.ON);
        this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.getSettings().setAppCacheEnabled(true);
        this.getSettings().setLoadsImagesAutomatically(true);
        this.getSettings().setAllowFileAccess(true);
        this.getSettings().setDefaultTextEncodingName("utf-8");
        this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        bFlip = true;
        startWebViewClient();
    }

    public void setActivity(WebViewActivity activity) {
        this.activity = activity;
    }

    private void StopDownload(WebView view) {
        view.stopLoading();
        view.clearHistory();
        view.setWebViewClient(null);
        progress = 0;
    }


    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * Installs the client used by both constructors; replacing it with another WebViewClient also
     * drops the finishing steps below.
     */
    private void startWebViewClient() {
        this.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                Log.e(description, failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }


            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets this WebView open every link itself instead of passing it
                // to another app.
                return false;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                Log.d("onLoadResource", url);
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (tno != null) {
                    // Objects of category 8 are scrolled 60 pixels down once loaded.
                    if (tno.category == 8) {
                        view.scrollTo(0, 60);
                    }
                }
                view.getSettings().setTextZoom(70);
                ProgressBar pb = mParentView != null ? (ProgressBar) mParentView.findViewById(R.id.pb_web_dnld) : null;
                if (pb != null)
                    pb.setVisibility(View.INVISIBLE);
                isDownloaded = true;
            }
        });
    }

    /**
     * WebView handles the event first, for scrolling and links, and then the swipe check runs;
     * returning true means every event is consumed.
     */
    public boolean onTouchEvent(MotionEvent touchevent) {
        super.onTouchEvent(touchevent);
        int MOVE_LENGTH = 100;
        int START_TO = 50;
        switch (touchevent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                fromPosition = touchevent.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // A horizontal swipe that starts near the left edge closes the activity
                if (bFlip) {
                    float toPosition = touchevent.getX();
                    // Example: a down at x 30 and a move to x 140 gives 30 + 100 < 140 with 30 <=
                    // 50, so the activity is asked to finish. A start at x 60 never qualifies.
                    if ((fromPosition + MOVE_LENGTH < toPosition)) {
                        if (fromPosition <= START_TO) {
                            // instanceof is also false for a null field, so a view never given an
                            // activity ignores the swipe.
                            if (activity instanceof WebViewActivity)
                                activity.toFinish();
                            // Moving the start point and clearing bFlip stop any later move event
                            // from finishing the activity again.
                            fromPosition = toPosition;
                            bFlip = false;
                        }
                    }
                    if (fromPosition - MOVE_LENGTH > toPosition) {
                        if (fromPosition <= START_TO) {
                            if (activity instanceof WebViewActivity)
                                activity.toFinish();
                            fromPosition = toPosition;
                            bFlip = false;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        return true;
    }
}
