/*
 * Shows stored track rows from the objects table in a multiple-choice list and lets the user check
 * rows, edit their titles, delete or publish the checked files, or return one track path to
 * MainActivity with result code 8. onCreate reads the "list" extra and starts LoadListViewTask,
 * which builds a WHERE clause, queries through MainActivity.sa on a background thread and then
 * attaches MyAdapter, or finishes when nothing matched. MyAdapter binds each row and records
 * checked cursor positions in mIsChecked and mCheckedList, and focused title fields in mIsEdited.
 * OnDelete and OnPublish act on those collections, and onDestroy writes edited titles back before
 * closing the cursor.
 */
package dranofen.infodesk.tracks;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import dranofen.infodesk.MainActivity;
import dranofen.infodesk.Settings;

import net.travelnotes.dranofen.R;

public class TrackListActivity extends ListActivity {
    /**
     * Created in onPostExecute, and only when the query returned at least one row.
     */
    MyAdapter mListAdapter;
    final String LOG_TAG = "IncomingCallReciever";
    private BroadcastReceiver brTelefony;
    /**
     * Created and shown once in onPreExecute and dismissed in onPostExecute.
     */
    private ProgressDialog progressDialog;
    Context context;
    /**
     * Query result owned by this activity; it is closed before a new query replaces it and again
     * in onDestroy.
     */
    private Cursor cursor = null;
    ListView lv = null;
    /**
     * Title fields that gained focus. Their text is written back to the objects table in
     * onDestroy, or in bindView when the field's view is recycled for another row, keyed by the
     * file name in each field's tag.
     */
    private ArrayList<EditText> mIsEdited = new ArrayList< EditText>();
    /**
     * Maps a checked row's cursor position to its full file path, taken from the checkbox view's
     * R.id.checkedView tag when the row is checked, as the view may later be recycled for another row.
     */
    private HashMap<Integer, String> mCheckedList = new HashMap<Integer, String>();
    /**
     * Cursor positions of checked rows, in the order they were checked; getView uses it to restore
     * check marks on recycled views, and playCheckedItem takes its first entry.
     */
    private ArrayList<Integer> mIsChecked = new ArrayList<Integer>();
    /**
     * Value of the "list" extra; "walks" and "my_tracks" restrict the query to category 14 and
     * .gpx files, and "tn" changes the delete dialog title.
     */
    private String list;
    /**
     * Set to 14 by doInBackground for the walk lists and read in onPostExecute to choose the
     * window title.
     */
    int category;
    int cnt = 0;
    private Menu menu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_list);
        context = this;
        Intent it = getIntent();
        // The starting Intent must carry extras with a "list" string, as getExtras() and equals
        // are called on the result without a null check.
        list = it.getExtras().getString("list");
        lv = getListView();
        lv.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        lv.setVisibility(View.VISIBLE);
        if (list.equals("my_tracks") || !list.equals("walks")) {

        }
        // From Honeycomb on, executeOnExecutor runs the task on the thread pool rather than the
        // serial default executor.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new LoadListViewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            new LoadListViewTask().execute();
        }

        // Each broadcast it receives registers phoneStateListener for call state changes; the
        // listener only passes each change on to the base class.
        brTelefony = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                TelephonyManager tm = (TelephonyManager)
                        context.getSystemService(Context.TELEPHONY_SERVICE);
                tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }

            private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    super.onCallStateChanged(state, incomingNumber);
                }
            };
        };
        // Matches the custom "telefony" action plus phone state and outgoing call broadcasts;
        // onDestroy unregisters this receiver.
        IntentFilter intentFilter_tel = new IntentFilter("telefony");
        intentFilter_tel.addAction("android.intent.action.PHONE_STATE");
        intentFilter_tel.addAction("android.intent.action.NEW_OUTGOING_CALL");
        registerReceiver(brTelefony, intentFilter_tel);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.tracklist_menu, menu);
        return true;
    }

    /**
     * Returns the full path of the first checked row to MainActivity with result code 8 and closes
     * the list.
     */
    private void playCheckedItem(MenuItem item) {

        if (mIsChecked.get(0) != null) {
            String filename = mCheckedList.get(mIsChecked.get(0));
            Intent in = new Intent(this.getApplicationContext(), MainActivity.class);
            in.putExtra("trackpath", filename);
            setResult(8, in);
            finish();
        }

    }

    /**
     * Asks for confirmation, then for each checked position deletes the file when it is a regular
     * file and removes the objects row with that bare file name, whether or not a file existed.
     * For example, checked paths .../a.gpx and .../b.gpx delete both files and the rows with
     * filename a.gpx and b.gpx.
     */
    public void OnDelete(View v) {
        View lv = this.getListView();
        AlertDialog alertDialog = null;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(((View) lv.getParent()).getContext());
        alertDialogBuilder.setTitle(v.getResources().getString(list.equals("tn") ? R.string.sDelTN : R.string.sDel));
        alertDialogBuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialogBuilder.setPositiveButton(v.getResources().getString(R.string.sDel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (int i = 0; i < mIsChecked.size(); i++) {
                    String filepath = mCheckedList.get(mIsChecked.get(i));
                    File file = new File(filepath);
                    if (file.isFile()) {
                        file.getAbsolutePath();
                        file.delete();
                    }
                    MainActivity.sa.deleteItem("objects", "filename", new String[]{file.getName()});
                }
                // Recreating reopens the list with only the remaining rows, and its result still
                // goes to MainActivity.
                recreate();
            }
        });
        // The user must press one of the two buttons to close the dialog.
        alertDialogBuilder.setCancelable(false);
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Sets status 3 on the objects row of each checked file and updates that file's marker through
     * MainActivity's displayObjects, then closes the list. MainActivity.context must hold a
     * MainActivity instance for the cast to succeed.
     */
    public void OnPublish(View v) {
        MainActivity main = (MainActivity) MainActivity.context;
        for (int i = 0; i < mIsChecked.size(); i++) {
            String filepath = mCheckedList.get(mIsChecked.get(i));
            File file = new File(filepath);
            MainActivity.sa.updateRow("objects", "status", "3", "filename", new String[]{file.getName()});
            main.displayObjects.changeDisplayedMarker(file.getName(), 3, 0.0F);
        }
        finish();
    }

    /**
     * Edited titles are saved first, while the fields still hold their text, before the receiver
     * is unregistered and the cursor closed.
     */
    @Override
    public void onDestroy() {
        String filename, title;
        for (EditText et : mIsEdited) {
            // The tag is the bare file name set in bindView, so it matches the objects row's
            // filename column.
            filename = (String) et.getTag();
            title = et.getText().toString();
            MainActivity.sa.updateRow("objects", "title", title, "filename", new String[]{filename});
        }
        mIsEdited.clear();
        unregisterReceiver(brTelefony);
        brTelefony = null;
        if (cursor != null) if (!cursor.isClosed()) cursor.close();
        cursor = null;
        lv = null;
        super.onDestroy();
    }

    /**
     * CursorAdapter over the query cursor: newView inflates a row layout, bindView fills it from
     * the current row and wires its listeners, and getView restores the check mark from
     * mIsChecked.
     */
    private class MyAdapter extends CursorAdapter {
        private Context context;
        private int pos = 0;

        public MyAdapter(Context ctx, Cursor cur) {
            super(ctx, cur);
            context = ctx;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            try {
                // The base getView moves the cursor to the position and calls newView and bindView
                // as needed.
                view = super.getView(position, convertView, parent);

                CheckedTextView ctv = (CheckedTextView) view.findViewById(R.id.checkedView);
                // The checkbox tag is the row's Integer cursor position, so contains matches it by
                // value against mIsChecked.
                if (mIsChecked.contains(ctv.getTag())) {
                    ctv.setChecked(true);
                } else {
                    ctv.setChecked(false);
                }
            } catch (IllegalStateException ex) {
                ex.getMessage();
                view = parent;
            }
            return view;
        }

        @Override
        public View newView(Context context, Cursor cur, ViewGroup parent) {
            LayoutInflater li = (LayoutInflater) (TrackListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            return li.inflate(R.layout.track_list_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, final Cursor cur) {
              final EditText tv_title = (EditText) view.findViewById(R.id.tv_object_title);
            // A title field already in mIsEdited is not rebound to its own row, so text typed into
            // it is not overwritten by the stored title. Recycled for another row, its text is
            // saved first and it is bound to that row.
            if (mIsEdited.contains(tv_title) && !cur.getString(cur.getColumnIndex("filename")).equals(tv_title.getTag())) {
                MainActivity.sa.updateRow("objects", "title", tv_title.getText().toString(), "filename", new String[]{(String) tv_title.getTag()});
                mIsEdited.remove(tv_title);
            }
            // With pos at 0 the count test holds for any cursor, so a row is bound unless its
            // title field is still in mIsEdited.
            if (cur.getCount() > pos - 1 && (!mIsEdited.contains(tv_title))) {
                       ImageButton butPOI = (ImageButton) view.findViewById(R.id.ibPOI);
                final CheckedTextView ctv = (CheckedTextView) view.findViewById(R.id.checkedView);
                TextView tv_address = (TextView) view.findViewById(R.id.tv_object_info);

                String title = cur.getString(cur.getColumnIndex("title"));
                String filename = cur.getString(cur.getColumnIndex("filename"));
                // Both views carry the row's cursor position so the click handlers can find the
                // row later.
                butPOI.setTag(cur.getPosition());
                ctv.setTag(cur.getPosition());
                String path = Settings.local_tracks_dir.getPath();
                // The second tag, keyed by R.id.checkedView, holds the full path under the local
                // tracks directory, which the check handlers copy into mCheckedList.
                ctv.setTag(R.id.checkedView, path + "/" + filename);
                tv_title.setTag(filename);
                // An empty title shows the file name instead; for example title "" and filename
                // walk1.gpx show walk1.gpx.
                filename = title.equals("") ? filename : title;
                tv_title.setText(filename);
                // Shows the info_0 column followed by the meters string, e.g. 1250 gives "(1250
                // <meters>) ".
                tv_address.setText("(" + String.valueOf(cur.getInt(cur.getColumnIndex("info_0"))) + " " + getResources().getString(R.string.meters) + ") ");
                Bitmap bm;
                byte[] bitmapdata = cur.getBlob(cur.getColumnIndex("logo"));
                // logos shorter than 100 bytes are treated as missing
                if (bitmapdata == null) {
                    bitmapdata = cur.getBlob(cur.getColumnIndex("stat_icon"));
                } else {
                    if (bitmapdata.length < 100)
                        bitmapdata = cur.getBlob(cur.getColumnIndex("stat_icon"));
                }
                // With neither a usable logo nor a stat_icon blob, the ic_14 drawable is looked up
                // by name and decoded; if decoding yields null the button keeps its current image.
                if (bitmapdata != null)
                    bm = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
                else {
                    int resId = context.getResources().getIdentifier("net.travelnotes.dranofen:drawable/ic_14", null, null);
                    bm = BitmapFactory.decodeResource(context.getResources(), resId);
                }
                if (bm != null) {
                    // Every icon is scaled to 32 by 32 pixels without filtering.
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(bm, 32, 32, false);
                    butPOI.setImageBitmap(resizedBitmap);
                }
                // Tapping the file name area goes through the checkbox's own click listener, so
                // both paths update the collections the same way.
                View.OnClickListener cl = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ctv.performClick();
                    }
                };
                LinearLayout ll = (LinearLayout) view.findViewById(R.id.filename);
                ll.setOnClickListener(cl);
                // Toggles first, then adds or removes the position in both mIsChecked and
                // mCheckedList, keeping the two in step.
                ctv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ctv.toggle();
                        if (ctv.isChecked()) {
                            mIsChecked.add((Integer) v.getTag());
                            mCheckedList.put((Integer) v.getTag(), (String) ctv.getTag(R.id.checkedView));
                        } else {
                            // The cast to Integer selects remove(Object), so the position value is
                            // removed rather than the element at that index.
                            mIsChecked.remove((Integer) v.getTag());
                            mCheckedList.remove((Integer) v.getTag());
                        }
                    }
                });

                ((View) tv_title.getParent()).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ctv.toggle();
                        if (ctv.isChecked()) {
                            mIsChecked.add((Integer) ctv.getTag());
                            mCheckedList.put((Integer) ctv.getTag(), (String) ctv.getTag(R.id.checkedView));
                        } else {
                            mIsChecked.remove((Integer) ctv.getTag());
                            mCheckedList.remove((Integer) ctv.getTag());
                        }
                    }
                });
                // A title field joins mIsEdited once, the first time it gains focus; the contains
                // check keeps it from being added twice.
                tv_title.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus)
                            if (!mIsEdited.contains(v)) mIsEdited.add(tv_title);
                    }
                });
                // Moves the cursor to this row's position and returns its file name; for category
                // 14 the local tracks directory is prefixed, other categories send the bare name.
                butPOI.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageButton butPOI = (ImageButton) v;
                        Integer pos = (Integer) butPOI.getTag();
                        cur.moveToPosition(pos);
                        String filename = cur.getString(cur.getColumnIndex("filename"));
                        String path;
                        int category = cur.getInt(cur.getColumnIndex("category"));
                        if (category == 14) {
                            path = Settings.local_tracks_dir.getPath();
                            filename = path + "/" + filename;
                        }
                        Intent in = new Intent(getApplicationContext(), MainActivity.class);
                        in.putExtra("trackpath", filename);
                        setResult(8, in);
                        finish();
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Runs the objects query off the UI thread, shows a progress dialog meanwhile, and installs
     * the adapter or closes the activity when the query ends.
     */
    public class LoadListViewTask  extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Only the first run creates and shows the dialog; a later run keeps the existing one.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Synchronizing, please wait...");
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (cursor != null) cursor.close();
            // Builds the WHERE clause; for "walks" it becomes categories._id=14 AND
            // objects.filename LIKE '%.gpx' AND (status=1 OR status=6 OR status=2 OR status=3) AND
            // categories.state=1.
            StringBuilder sb = new StringBuilder();
            sb.append("categories._id");
            if (list.equals("walks") || list.equals("my_tracks")) {
                sb.append("=14");
                sb.append(" AND objects.filename LIKE '%.gpx'");
                category = 14;
            }
            sb.append(" AND (status=1 OR status=6 OR status=2 OR status=3) AND categories.state=1");
            cursor = MainActivity.sa.getObjectsByWhere(sb.toString());
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            if (category == 14) setTitle(getResources().getString(R.string.walks_list));
            // An empty result shows a notice and closes the activity without setting an adapter.
            if (cursor.getCount() > 0) {
                mListAdapter = new MyAdapter(TrackListActivity.this, cursor);
                setListAdapter(mListAdapter);
                mListAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(getApplicationContext(), R.string.no_files_caution, Toast.LENGTH_LONG).show();
                finish();
            }
            // Dismissed in both branches, after the adapter is set or the finish is requested.
            progressDialog.dismiss();
        }
    }
}
