/*
 * Lists the rating rows with title, stars, upload date and category icon. onCreate starts
 * LoadListViewTask, which shows a progress dialog that cannot be cancelled, queries the rows on a
 * background thread, then binds RatingAdapter on the UI thread. If there are no rows it toasts and
 * finishes. The cursor field is shared by the task, the adapter and onDestroy, which closes it.
 * Tapping a row that has no upload date opens RankDialog and closes the list; tapping the icon
 * hands the row's coordinates back to the caller.
 */
package dranofen.infodesk.rating;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import dranofen.infodesk.MainActivity;

import net.travelnotes.dranofen.R;

public class RatingListActivity extends ListActivity {
	Context context;
	RatingAdapter mListAdapter;
	private Cursor cursor = null;
	ListView lv = null;

	private Bundle b;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ratinglist);

		Intent i = getIntent();
		b = i.getExtras();
		context = this;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// From Honeycomb onward execute() runs tasks one at a time, so the thread pool is
			// asked for explicitly; older versions only offer execute().
			new LoadListViewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new LoadListViewTask().execute();
		}

	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onDestroy() {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		cursor = null;
		lv = null;
		super.onDestroy();
	}

	class LoadListViewTask extends AsyncTask<String, Void, Integer> {
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage("Synchronizing, please wait...");
				progressDialog.show();

				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setCancelable(false);
			}

			lv = getListView();
			lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

			lv.setVisibility(View.VISIBLE);

		}

		@Override
		protected Integer doInBackground(String... params) {
			// Closes any cursor left from an earlier load before it is replaced.
			if (cursor != null) {
				cursor.close();
			}
			StringBuilder where = new StringBuilder();

			where.append(" ORDER BY upload_date ASC");
			// Only an ORDER BY clause is passed, so no rows are filtered out here.
			cursor = MainActivity.sa.getRatingByWhere(where.toString());

			return cursor.getCount();
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == 0) {
				Toast.makeText(getApplicationContext(), R.string.no_files_caution, Toast.LENGTH_LONG).show();
				// finish() does not return, so the code below still builds the adapter and closes
				// the progress dialog.
				finish();
			}
			mListAdapter = new RatingAdapter(context, cursor);

			setListAdapter(mListAdapter);
			mListAdapter.notifyDataSetChanged();
			progressDialog.dismiss();

		}
	}

	class RatingAdapter extends CursorAdapter {
		private Context context;

		public RatingAdapter(Context ctx, Cursor cur) {
			super(ctx, cur);
			context = ctx;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return super.getView(position, convertView, parent);
		}

		@Override
		public View newView(Context context, Cursor cur, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return inflater.inflate(R.layout.ratinglist_item, parent, false);
		}

		@Override
		public void bindView(View view, final Context context, final Cursor cur) {
			TextView tv_title = (TextView) view.findViewById(R.id.tv_object_title);
			RatingBar rb = (RatingBar) view.findViewById(R.id.rb_stars);
			TextView up_date = (TextView) view.findViewById(R.id.tv_upload_date);
			ImageButton ib = (ImageButton) view.findViewById(R.id.ibPOI);
			final String upld_date = cur.getString(cur.getColumnIndex("upload_date"));
			// Rows that are already uploaded get a disabled bar, so their stars cannot be changed.
			if (upld_date != null && !upld_date.isEmpty()) {
				rb.setEnabled(false);
			} else {
				rb.setEnabled(true);
			}
			final String title = cur.getString(cur.getColumnIndex("title"));
			tv_title.setText(title);
			rb.setRating(cur.getFloat(cur.getColumnIndex("my_rank")));
			String str_up_date = cur.getString(cur.getColumnIndex("upload_date"));

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

			try {
				if (str_up_date != null) {
					// The stored value is parsed as a date and printed again as yyyy-MM-dd, which
					// drops any trailing time part. On ParseException the raw string is shown
					// unchanged.
					str_up_date = (String) DateFormat.format("yyyy-MM-dd", sdf.parse(str_up_date));
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (str_up_date == null) {
				str_up_date = "";
			}
			up_date.setText(str_up_date);
			String cat = cur.getString(cur.getColumnIndex("category"));
			// The icon is looked up by name, "ic_" followed by the row's category value.
			int res = context.getResources().getIdentifier("net.travelnotes.dranofen:drawable/ic_" + cat, null, null);
			Bitmap icon = BitmapFactory.decodeResource(context.getResources(), res);
			ib.setImageBitmap(icon);

			final String filename = cur.getString(cur.getColumnIndex("filename"));
			LinearLayout lo = (LinearLayout) view.findViewById(R.id.lo_rating);
			lo.setOnClickListener((new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (upld_date == null) {
						// Built on MainActivity.context rather than on this activity, which
						// finishes right after.
						RankDialog rdlg = new RankDialog(MainActivity.context, filename, title);

						rdlg.setTitle(R.string.tvRank);
						rdlg.show();
						finish();
					}
				}
			}));

			ImageButton butPOI = (ImageButton) view.findViewById(R.id.ibPOI);
			// Rows reuse recycled views, so the position is stored on the button and read back on
			// click to move the shared cursor to the right row.
			butPOI.setTag(cur.getPosition());
			butPOI.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Integer pos = (Integer) v.getTag();
					cur.moveToPosition(pos);
					double lat = cur.getDouble(cur.getColumnIndex("latitude"));
					double lng = cur.getDouble(cur.getColumnIndex("longitude"));
					cur.getString(cur.getColumnIndex("filename"));
					cur.getString(cur.getColumnIndex("title"));
					cur.getString(cur.getColumnIndex("owner"));
					cur.getInt(cur.getColumnIndex("category"));

					Intent in = new Intent(getApplicationContext(), MainActivity.class);
					// Result code 19 carries "gp" as a two-element array of latitude then
					// longitude.
					in.putExtra("gp", new double[] { lat, lng });
					RatingListActivity.this.setResult(19, in);
					RatingListActivity.this.finish();

				}
			});

		}
	}

}
