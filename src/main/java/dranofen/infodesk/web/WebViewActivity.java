/*
 * Shows one item chosen by the caller. onCreate reads the address, category, title, type and file
 * name from the intent extras, then wires the layout's TNWebView with a progress-reporting chrome
 * client and a script bridge. It then starts two loads. WebViewLoad loads the address as given.
 * loadWebTask, posted 20 ms later, either hands the address to an external browser in online mode
 * or dispatches on type to an image viewer page, a direct load, a PDF renderer or a saved web
 * archive. Scripts calling through HtmlViewer can open more links, report a selected address or
 * store user details in Settings.
 */
package dranofen.infodesk.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import dranofen.infodesk.ActivityConstants;
import dranofen.infodesk.MainActivity;
import dranofen.infodesk.Settings;

import net.travelnotes.dranofen.R;

@SuppressWarnings("deprecation")
public class WebViewActivity extends Activity implements ActivityConstants {
	private int cat;
	private String title;
	private int type;
	private String filename;
	private Menu menu;
	public ProgressBar pbWeb;
	private FrameLayout mWebContainer;
	TNWebView mWebView;
	private Handler handler;
	private static final String LOG_TAG = "WebViewActivityLog";
	public Intent intent;
	final Activity activity = this;
	String local_adr;
	boolean local = true;
	WebChromeClient wcc = null;
	WebViewLoad wvl = null;

	public void onDestroy() {
		super.onDestroy();
		Intent in = getIntent();
		in.putExtra("type", type);
		Log.d(LOG_TAG, "onDestroy");
	}

	public void onResume() {
		super.onResume();
		Log.d(LOG_TAG, "onResume");
	}

	/**
	 * Returning to this activity after it was stopped empties the container, drops the view and
	 * helpers, and closes the activity instead of showing the old page again.
	 */
	protected void onRestart() {
		super.onRestart();
		Log.d(LOG_TAG, "onRestart");
		mWebContainer.removeAllViews();
		mWebView = null;
		wcc = null;
		wvl = null;
		finish();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.web_menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem m) {
		switch (m.getItemId()) {
		case R.id.mi_close:
			finish();
			break;
		}
		return true;
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@SuppressWarnings("WrongConstant")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Result code 2 is set first, with the launching intent as data, so it is already in place
		// for every way the activity can finish, including the early ones below.
		setResult(2, getIntent());
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.html_layout);

		mWebContainer = ((FrameLayout) findViewById(R.id.web_container));
		mWebView = ((TNWebView) findViewById(R.id.webView));
		mWebView.setActivity(this);
		Bundle b = getIntent().getExtras();
		local_adr = b.getString("web_address");
		cat = b.getInt("category",0);
		title = b.getString("title");
		type = b.getInt("type");
		filename = b.getString("filename");
		// Category 10 records an entry through MainActivity.sa.InsertLead with the file name; the
		// first argument is 1 in location mode and 0 otherwise.
		if (cat == 10) {
			int event = 0;
			if (Settings.LOCATION_MODE)
				event = 1;
			MainActivity.sa.InsertLead(event, filename);
		}

		// The web_address extra must be present, since its value is searched here. Any address
		// containing http is treated as remote.
		if (local_adr.contains("http")) {
			local = false;
		}
		setTitle(title);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		mWebView.addJavascriptInterface(
				new MyJavaScriptInterface(mWebView.getContext()),
				"HtmlViewer");
		pbWeb = ((ProgressBar) findViewById(R.id.pb_web));
		pbWeb.setVisibility(ProgressBar.GONE);

		wcc = new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// The client reports 0 to 100, and the value is multiplied by 1000 before it
				// reaches the bar, so 40 becomes 40000.
				pbWeb.setProgress(progress * 1000);
			}
		};

		mWebView.setWebChromeClient(wcc);

		wvl = new WebViewLoad();
		// From API 11 the task goes to the thread pool, so it does not wait behind other tasks on
		// the serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			wvl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, local_adr);
		else
			wvl.execute(local_adr);

		mWebView.postDelayed(loadWebTask, 20);
	}

	private Runnable loadWebTask = new Runnable() {
		public void run() {
			if (Settings.isOnlineMode) {
				LoadOnlineWeb(local_adr);
			} else {
				LoadOfflineWeb(local_adr);
			}
		}
	};

	/**
	 * Hides the main screen's image panel and opens the address as text/html in a fixed external
	 * browser component under request code 18. If that component is not installed, only a toast is
	 * shown and this activity stays open.
	 */
	private void LoadOnlineWeb(String web) {
		Settings.main.mMiniBrowser.HideImagePanel();
		intent = new Intent(Intent.ACTION_VIEW);
		intent.setComponent(ComponentName
				.unflattenFromString("com.android.chrome/com.google.android.apps.chrome.Main"));
		intent.putExtra("create_new_tab", false);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setDataAndType(Uri.parse(web), "text/html");
		try {
			startActivityForResult(intent, 18);
		} catch (ActivityNotFoundException anf) {
			Toast.makeText(this, "Intall Chrome browser to see full web-content", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Branches on the type extra. Type 2 passes the address as the query string of the bundled
	 * image viewer page, and types 3 and 0 load it as is. Type 6 renders a PDF from API 21 on and
	 * does nothing below that. Any other type treats the address as a file path plus an archive
	 * extension.
	 */
	public void LoadOfflineWeb(String web) {
		String fext = ".webarchivexml";
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		switch (type) {
		case 2:
			// The address is stored as the view's tag under the container id, so it can be read
			// back from the view.
			mWebView.setTag(R.id.web_container, web);
			mWebView.loadUrl("file:///android_asset/templates/image_viewer.html?"+web);
			break;
		case 3:
		case 0:
			mWebView.setTag(R.id.web_container, web);
			mWebView.loadUrl(web);
			break;
		case 6:
			if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
				TNPdfReader reader = new TNPdfReader();
				// A failed render closes the activity.
				if (!reader.RenderPdf(mWebView, web))
					finish();
			}
			break;
		default:
			// From API 19 the archive path is the address plus .mht, so /x/page becomes
			// /x/page.mht; below that, the .webarchivexml suffix set above is kept.
			if (currentapiVersion >= Build.VERSION_CODES.KITKAT) {
				fext = ".mht";
				StringBuilder str = new StringBuilder();
				str.append("file://");
				str.append(web);
				final File archive = new File(web + fext);
				// A missing file, or one of 1000 bytes or less, closes the activity through the
				// view's activity field, which onCreate set.
				if (archive.isFile() && archive.length() > 1000) {
					try {
						intent = new Intent(Intent.ACTION_VIEW);
						intent.setComponent(ComponentName
								.unflattenFromString("com.android.chrome/com.google.android.apps.chrome.Main"));
						intent.putExtra("create_new_tab", false);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setDataAndType(Uri.fromFile(archive),"application/x-webarchive-xml");
						try {
							startActivityForResult(intent, 18);
							Settings.main.mMiniBrowser.HideImagePanel();
						} catch (ActivityNotFoundException anf) {
							Toast.makeText(
											this,
											"Intall Chrome app",
											Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						// Any other failure while building or sending the intent falls back to
						// showing the archive file inside this view.
						try {
							mWebView.loadUrl("file://" + archive.toString());
						} catch (Exception e2) {
							String msg = e2.getMessage();
						}
					}
				} else {
					mWebView.activity.finish();
				}
			} else {
				StringBuilder str = new StringBuilder();
				str.append("file://");
				str.append(web);

				final File archive = new File(web + fext);
				try {
					intent = new Intent(Intent.ACTION_VIEW);
					intent.putExtra("create_new_tab", false);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setDataAndType(Uri.fromFile(archive), "application/x-webarchive-xml");
					startActivityForResult(intent, 18);
				} catch (ActivityNotFoundException anf) {
					try{
						// When no app accepts the archive, it is parsed here and loaded into the
						// view, and onFinished passes completion to continueWhenLoaded.
						WebArchiveReader wr = new WebArchiveReader() {
							@Override
							void onFinished(WebView v) {
								continueWhenLoaded(v);
							}
						};
						FileInputStream fis = new FileInputStream(web + fext);
						if (wr.readWebArchive(fis))
							wr.loadToWebView(mWebView, "file://" + web + fext);

					}
					catch(NullPointerException npe){
						String msg = anf.getMessage();
					}
					catch(FileNotFoundException fne){
						anf.printStackTrace();
					}

				}

			}
		}
	}

	/**
	 * Replaces TNWebView's own client with a plain one, so the text zoom, category scroll and
	 * isDownloaded updates stop for later pages; it then hides the page progress bar.
	 */
	void continueWhenLoaded(WebView webView) {
		webView.setWebViewClient(new WebViewClient());
		pbWeb.setVisibility(ProgressBar.GONE);
	}

	public void OnClickForward(View v) {
		mWebView.goForward();
	}

	public void OnClickBack(View v) {
		mWebView.goBack();
	}

	/**
	 * Called by TNWebView when it detects an edge swipe.
	 */
	public void toFinish() {
		finish();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every result code falls to default, so results of request 18 are not acted on.
		switch (resultCode) {
		default:
			break;
		}
	}

	class MyJavaScriptInterface {
		private Context ctx;

		MyJavaScriptInterface(Context ctx) {
			this.ctx = ctx;
		}

		@JavascriptInterface
		public void showLink(String name, String type){
			// Web addresses are loaded into this view. Anything else is written into the launching
			// intent as a selection, and then the activity closes.
			if (name.contains("http://") || name.contains("https://")) {
				WebViewLoad wvl = new WebViewLoad();
				wvl.execute(name);
			}
			else{
				Intent in = getIntent();
				in.putExtra("isContentSelected", true);
				in.putExtra("dnld_type", type);
				in.putExtra("address", name);
				finish();
			}
		}

		@JavascriptInterface
		public void FinishWebActivity() {
			finish();
		}

		@JavascriptInterface
		public void setUserAttr(String id, String name, String access, String adr) {
			// The values go into the static Settings fields for the running process and are also
			// saved under four preference keys.
			Settings.USER_ID = id;
			Settings.USER_ADDRESS = adr;
			Settings.USER_NAME = name;
			Settings.USER_ACCESS_TOKEN = access;
			Settings.SavePreferences("user_id", id);
			Settings.SavePreferences("user_name", name);
			Settings.SavePreferences("user_access_token", access);
			Settings.SavePreferences("user_email",adr);
		}
	}


	private class WebViewLoad extends AsyncTask<String, Void, Void> {
		String web = "";

		@Override
		protected Void doInBackground(String... params) {
			// Only the first parameter is kept; the background step does no other work.
			web = params[0];
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// onPostExecute runs on the UI thread, where WebView calls must be made.
			mWebView.loadUrl(web);
		}
	}


}
