/*
 * Lists downloaded objects from the shared database helper MainActivity.sa and lets the user
 * rename, delete, publish or open them. onCreate starts LoadListViewTask, which shows a blocking
 * progress dialog and runs the query off the UI thread into the cursor field. It then hands that
 * cursor to ListAdapter, or closes the screen when nothing matches. ListAdapter binds each row and
 * records checked rows in mChecked and focused title fields in mIsEdited; the delete, publish and
 * POI actions read those rows back, and onDestroy writes pending titles before closing the cursor.
 * Results reach MainActivity through static fields, setResult and a broadcast.
 */
package dranofen.infodesk;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import dranofen.infodesk.audio.TNAudioManager;
import dranofen.infodesk.web.WebViewActivity;

import net.travelnotes.dranofen.R;

public class RecordListActivity extends ListActivity {

	ListAdapter mListAdapter;
	Context context;
	public static TNAudioManager audioManager = null;
	private CheckBox mCheckBox;
	private String list;
	private Cursor cursor = null;
	ListView lv = null;
	private Bundle extras;
	/**
	 * Title fields that have gained focus; each is written to the title column by its filename tag
	 * when its view is recycled for another row or the screen is destroyed.
	 */
	private ArrayList<EditText> mIsEdited = new ArrayList<EditText>();
	/**
	 * Filenames of checked rows, so a check outlives view recycling; bindView restores each
	 * checkbox from this set.
	 */
	private HashSet<String> mChecked = new HashSet<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.object_list);

		extras = getIntent().getExtras();
		context = this;

		// From Honeycomb on, executeOnExecutor runs the load on the thread pool; older releases
		// only offer execute().
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			new LoadListViewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			new LoadListViewTask().execute();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * The query result travels through the activity's cursor field, not through the String result,
	 * which is always null.
	 */
	class LoadListViewTask extends AsyncTask<String, Void, String> {
		ProgressDialog progressDialog;
		@Override
		protected void onPreExecute() {
			// The dialog cannot be cancelled by touch or back, so it stays up until onPostExecute
			// dismisses it.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(RecordListActivity.this.context);
				progressDialog.setMessage("Synchronizing, please wait...");
				progressDialog.show();
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setCancelable(false);
			}
			// The list extra selects the mode: "objects" shows the owner line and picks the delete
			// directory, and "tn" changes the delete dialog title.
			list = extras.getString("list");
			lv = getListView();
			lv.setChoiceMode(ListView.CHOICE_MODE_NONE);

			audioManager = MainActivity.audioManager;
			lv.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			// Closes a cursor left from an earlier load before replacing it.
			if (cursor != null)
				cursor.close();
			// Selects rows of category 0 with status 1, 2, 3 or 6 whose category entry has state
			// 1.
			StringBuilder where = new StringBuilder();
			where.append(" category=0 AND ");
			where.append(" (status=1 OR status=6 OR status=2 OR status=3) AND categories.state=1");
			cursor = MainActivity.sa.getObjectsByWhere(where.toString());

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// A screen destroyed during the load only closes a cursor assigned after its onDestroy.
			if (isDestroyed()) {
				if (cursor != null)
					cursor.close();
				return;
			}
			// With no rows the adapter is never created; the screen shows a toast and finishes,
			// and the dialog is still dismissed below.
			if (cursor.getCount() > 0) {
				mListAdapter = new ListAdapter(context, cursor);
				setListAdapter(mListAdapter);
				mListAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(getApplicationContext(), R.string.no_files_caution, Toast.LENGTH_LONG).show();
				finish();
			}
			progressDialog.dismiss();
		}
	}

	/**
	 * Builds a donation address for the owner e-mail held in the button tag and opens it in
	 * WebViewActivity, started from MainActivity's context, then closes this list.
	 */
	public void OnClickDonate(View v) {
		Intent i = new Intent(getApplicationContext(), WebViewActivity.class);
		String url = "";
		String email = (String) v.getTag();
		String cur = null;
		// Currency follows the language: RU gives RUB, EN gives USD, and any other value leaves
		// cur null.
		if (Settings.lang == "RU")
			cur = "RUB";
		else if (Settings.lang == "EN")
			cur = "USD";
		String app = (String) ((MainActivity) MainActivity.context).getTitle();
		url = "https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=" + email + "&lc=" + Settings.lang
				+ "&item_name=" + app + "&no_note=0&currency_code=" + cur
				+ "&bn=PP%2dDonationsBF%3abtn_donate_SM%2egif%3aNonHostedGuest";
		i.putExtra("web_address", url);
		MainActivity.context.startActivity(i);
		finish();
	}

	/**
	 * Asks for confirmation, then for each checked visible row deletes its file if present,
	 * updates its map marker and deletes its database row, and finally recreates the screen.
	 */
	public void OnDelete(View v) {
		final ListView lv = getListView();
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(((View) v.getParent()).getContext());
		alertDialogBuilder.setTitle(
				v.getResources().getString((list.equals("tn") == true) ? R.string.sDelTN : R.string.sDel));
		alertDialogBuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		alertDialogBuilder.setPositiveButton(v.getResources().getString(R.string.sDel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {

						// Only rows currently laid out are children of the ListView, so this loop
						// sees only checks on visible rows.
						for (int i = 0; i < lv.getChildCount(); i++) {
							View view = lv.getChildAt(i);
							lv.getPositionForView(view);
							CheckedTextView ctv = (CheckedTextView) view.findViewById(R.id.checkedView);
							if (ctv.isChecked()) {
								// A list value of "objects" selects the audio directory; any other
								// value selects the objects directory.
								File local_dir = (list.equals("objects")) ? Settings.local_audio_dir
										: Settings.local_objects_dir;
								// When the directory is missing the row is left untouched,
								// database entry included.
								if (local_dir.exists()) {
									String filename = (String) view.getTag();
									if (filename != null) {
										File file = new File(local_dir, filename);
										if (file.exists())
											file.delete();
										MainActivity main = (MainActivity) MainActivity.context;
										main.displayObjects.changeDisplayedMarker(filename, 2, 0.0f);
										MainActivity.sa.deleteItem("objects", "filename",
												new String[] { filename });
										mListAdapter.notifyDataSetChanged();
									}
								}
							}
						}
						// Recreating rebuilds the list from a fresh query; its result still goes to
						// MainActivity.
						recreate();
					}
				});
		alertDialogBuilder.setCancelable(false);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}

	/**
	 * Marks each checked visible row as status 3 in the database and on the map. Rows are updated
	 * before the exchange starts, and the exchange only starts when not in online mode.
	 */
	public void OnPublish(View view) {
		MainActivity main = (MainActivity) MainActivity.context;
		for (int i = 0; i < lv.getChildCount(); i++) {
			View v = lv.getChildAt(i);
			if (!((CheckedTextView) v.findViewById(R.id.checkedView)).isChecked())
				continue;
			String filename = (String) v.getTag();
			MainActivity.sa.updateRow("objects", "status", "3", "filename", new String[] { filename });
			main.displayObjects.changeDisplayedMarker(filename, 3, 0.0f);
		}
		if (!Settings.isOnlineMode)
			MainActivity.mIDServiceManager.getService().mIDFileExchangeService.StartAsyncExchange();
		finish();
	}

	@Override
	public void onDestroy() {

		// Every title field that gained focus is written back by its filename tag, whether or not
		// its text changed. Titles are saved here, and in bindView before a view is recycled.
		for (EditText et : mIsEdited) {
			String filename = (String) et.getTag();
			String title = et.getText().toString();
			MainActivity.sa.updateRow("objects", "title", title, "filename", new String[] { filename });
		}
		mIsEdited.clear();

		// audioManager is static, so clearing it drops the reference this screen took from
		// MainActivity in onPreExecute.
		audioManager = null;
		// The cursor is still null while the first load is running and may already be closed,
		// hence both checks.
		if (cursor != null && !cursor.isClosed())
			cursor.close();
		cursor = null;
		lv = null;

		super.onDestroy();
	}

	/**
	 * Binds the activity's query cursor to object_list_item rows; the POI click moves this same
	 * cursor to read a row.
	 */
	class ListAdapter extends CursorAdapter {
		/**
		 * pos stays 0, so the count check in bindView holds for every cursor and only the
		 * mIsEdited test decides whether a row is bound.
		 */
		private int pos = 0;

		public ListAdapter(Context ctx, Cursor cur) {
			super(ctx, cur);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// super.getView runs newView or bindView first, so the donate tag already holds this
			// row's owner value.
			View view = super.getView(position, convertView, parent);

			// show the donate button only for owners with an e-mail address
			ImageButton ib = (ImageButton) view.findViewById(R.id.ib_donate);
			ib.setVisibility(ib.getTag().toString().contains("@") ? View.VISIBLE : View.GONE);

			return view;
		}

		@Override
		public View newView(Context context, Cursor cur, ViewGroup parent) {

			// Inflates without attaching; the ListView adds the row itself.
			LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return li.inflate(R.layout.object_list_item, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cur) {
			final EditText tv_title = (EditText) view.findViewById(R.id.tv_object_title);
			// A title field in mIsEdited is not rebound to its own row, so it keeps the text being
			// typed. Recycled for another row, its edit is saved first and the view is bound anew.
			String rowFilename = cur.getString(cur.getColumnIndex("filename"));
			// Example: a field tagged "a.aac" being edited and now reused for row "b.aac" saves
			// its text to a.aac and leaves the set, so the rest of bindView fills it for b.aac.
			if (mIsEdited.contains(tv_title) && !rowFilename.equals(tv_title.getTag())) {
				MainActivity.sa.updateRow("objects", "title", tv_title.getText().toString(), "filename",
						new String[] { (String) tv_title.getTag() });
				mIsEdited.remove(tv_title);
			}
			if (cur.getCount() > (pos - 1) && !mIsEdited.contains(tv_title)) {
				final ImageButton butPOI = (ImageButton) view.findViewById(R.id.ibPOI);

				ImageButton donate = (ImageButton) view.findViewById(R.id.ib_donate);
				final CheckedTextView ctv = (CheckedTextView) view.findViewById(R.id.checkedView);
				ctv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ctv.toggle();
						// The check belongs to the row, not to the view that a scroll recycles.
						if (ctv.isChecked())
							mChecked.add((String) tv_title.getTag());
						else
							mChecked.remove(tv_title.getTag());
					}
				});
				TextView tv_address = (TextView) view.findViewById(R.id.tv_object_info);

				String title = cur.getString(cur.getColumnIndex("title"));
				String filename = cur.getString(cur.getColumnIndex("filename"));
				int cat = cur.getInt(cur.getColumnIndex("category"));
				int type = cur.getInt(cur.getColumnIndex("content_type"));
				String email = cur.getString(cur.getColumnIndex("owner"));
				// The POI button keeps the cursor position; tv_title and the row view keep the
				// filename used by delete, publish and the check set.
				butPOI.setTag(cur.getPosition());
				tv_title.setTag(filename);
				donate.setTag(email);
				view.setTag(filename);
				ctv.setChecked(mChecked.contains(filename));

				// An empty title shows the filename instead.
				filename = (title.equals("")) ? filename : title;
				tv_title.setText(filename);

				tv_address.setText((list.equals("objects")
						? getResources().getString(R.string.from_user) + " " + cur.getString(cur.getColumnIndex("owner"))
						: ""));

				byte[] bitmapdata = cur.getBlob(cur.getColumnIndex("logo"));

				// fall back to the static icon when there is no usable logo
				if (bitmapdata == null)
				{
					bitmapdata = cur.getBlob(cur.getColumnIndex("stat_icon"));
				} else if (bitmapdata.length < 100)
				{
					bitmapdata = cur.getBlob(cur.getColumnIndex("stat_icon"));
				}
				Bitmap resizedBitmap = null;
				// Content type 1 always uses the ic_0 drawable. Other types decode the blob and
				// scale it to 32 by 32, or use ic_<category> when no blob is left, so category 4
				// gives ic_4; a blob that fails to decode leaves the button without an image.
				if (bitmapdata != null && type != 1) {
					Bitmap bm = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
					if (bm != null)
						resizedBitmap = Bitmap.createScaledBitmap(bm, 32, 32, false);
				} else {
					int res = context.getResources().getIdentifier("net.travelnotes.dranofen:drawable/ic_" + 0, null,
							null);
					if (type != 1)
						res = context.getResources().getIdentifier("net.travelnotes.dranofen:drawable/ic_" + cat, null,
								null);
					resizedBitmap = BitmapFactory.decodeResource(context.getResources(), res);
				}
				butPOI.setImageBitmap(resizedBitmap);

				((View) tv_title.getParent()).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});

				// remember edited titles so they are saved in onDestroy
				tv_title.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus && !mIsEdited.contains(v))
							mIsEdited.add(tv_title);
					}
				});

				tv_title.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						return false;
					}
				});

				butPOI.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ImageButton butPOI = (ImageButton) v;
						// The stored position is needed because the shared cursor moves with every
						// bind.
						Integer pos = (Integer) butPOI.getTag();
						cur.moveToPosition(pos);

						double lat = cur.getDouble(cur.getColumnIndex("latitude"));
						double lng = cur.getDouble(cur.getColumnIndex("longitude"));
						String filename = cur.getString(cur.getColumnIndex("filename"));
						String filepath = cur.getString(cur.getColumnIndex("filepath"));
						String title = cur.getString(cur.getColumnIndex("title"));
						String owner = cur.getString(cur.getColumnIndex("owner"));
						cur.getInt(cur.getColumnIndex("category"));
						cur.getInt(cur.getColumnIndex("content_type"));

						// Result code 6 carries the coordinates as "gp" and the file path back to
						// MainActivity. The broadcast gives the player element a text of the form
						// 'title' from owner, with the filename used when the title is empty.
						Intent in = new Intent(getApplicationContext(), MainActivity.class);
						in.putExtra("gp", new double[] { lat, lng });
						in.putExtra("path", filepath);
						setResult(6, in);

						Intent inText = new Intent("pbText");
						inText.putExtra("element", "player");
						inText.putExtra("text",
								"'" + ((!title.equals("")) ? title : filename) + "'" + " "
										+ getResources().getString(R.string.from) + " " + owner);
						getApplicationContext().sendBroadcast(inText);

						finish();
					}
				});
			}
		}
	}
}
