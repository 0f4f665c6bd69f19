/*
 * Shows a filterable list of map objects and hands the one the user picks back to MainActivity.
 * onCreate builds one icon button per category from MainActivity.sa and turns the active
 * categories into an SQL condition. LoadListViewTask passes that condition to getObjectsByWhere
 * off the main thread, then installs ListAdapter on the resulting cursor. Tapping a category
 * button lets MainActivity handle the click, then re-reads every category state and requeries on
 * the UI thread. ListAdapter binds each row's title, distance and icon, and a row's icon button
 * returns result code 21 with the object's coordinates and file path, broadcasts a status text and
 * finishes.
 */
package dranofen.infodesk;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import dranofen.infodesk.map.IDObject;

import net.travelnotes.dranofen.R;

public class ObjectListActivity extends ListActivity {

    private CheckBox mCheckBox;
    private Bundle extras;
    Context context;
    private String list;
    private Cursor cursor = null;
    ListView lv = null;
    /**
     * Title fields that have ever gained focus; the focus listener adds to this list and nothing
     * removes from it, and bindView skips any of these that still show their own row.
     */
    private ArrayList<EditText> mIsEdited = new ArrayList<>();
    /**
     * Maps a cursor position to the filename last bound there; filled in bindView.
     */
    private HashMap<Integer, String> mCheckedList = new HashMap<>();
    private ArrayList<Integer> mIsChecked = new ArrayList<>();


    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.object_list);
        findViewById(R.id.lo_list_buttons).setVisibility(View.GONE);

        extras = getIntent().getExtras();


        // Result code 21 is set up front, so leaving with Back also returns 21 but with no data;
        // picking an object replaces it with a result carrying coordinates and path.
        setResult(21);
        // Accumulates the filter as " AND ( category=a OR category=b OR category=-1 )": each
        // active category adds an OR term, and the last row closes the chain with -1 so no OR is
        // left dangling. For categories 1 (on), 2 (off) and 3 (on, last) it selects categories 1
        // and 3; with none on it selects only category -1.
        String params = " AND (";
        Cursor cur;
        context = this;
        //categories panel


        LinearLayout panel = (LinearLayout) findViewById(R.id.checkbox_panel);
        // MainActivity.context is a static reference cast to the activity; every category button
        // calls its OnClickCategory.
        final MainActivity main = (MainActivity) MainActivity.context;

        // moveToFirst followed by do-while reads the first row without checking it, so the loop
        // expects at least one category row.
        cur = MainActivity.sa.getAllCategories();
        cur.moveToFirst();
        do {
            int category = cur.getShort(cur.getColumnIndex("_id"));
            int state = cur.getInt(cur.getColumnIndex("state"));
            ImageButton categoryButton = new ImageButton(this);
            int res = getResources().getIdentifier("net.travelnotes.dranofen:drawable/ic_" + String.valueOf(category), null, null);
            // Inside a do-while, continue still runs moveToNext(). Category 0 and categories
            // without an ic_<id> drawable get no button and add no condition; the last row still
            // ends the chain.
            if (res == 0 || category == 0) {
                params += (cur.isLast()) ? " category=-1 " : "";
                continue;
            }

            Drawable drawable;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable = getDrawable(res);
            } else {
                drawable = ResourcesCompat.getDrawable(getResources(), res, null);
            }

            // Inactive categories are drawn faded (alpha 50 of 255) and left out of the filter.
            if (state == 0){
                drawable.setAlpha(50);
            }
            else{
                params += " category="+category+" OR ";
            }
            params += (cur.isLast()) ? " category=-1 " : "";

            res = getResources().getIdentifier("net.travelnotes.dranofen:drawable/transparent", null, null);
            categoryButton.setBackgroundResource(res);
            categoryButton.setImageDrawable(drawable);
            // The category id is the plain tag and its state a keyed tag under the button's id;
            // OnClickCategory receives this button as v.
            categoryButton.setTag(category);
            categoryButton.setTag(categoryButton.getId(), state);

            panel.addView(categoryButton);

            categoryButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    main.OnClickCategory(v);

                    // Rebuilds the filter from scratch after MainActivity has handled the click,
                    // taking states from the database rather than from the buttons, so categories
                    // without a button count too. This query lists only content types 0 and 4 and
                    // runs on the main thread.
                    String params = " AND (";
                    Cursor cur = MainActivity.sa.getAllCategories();
                    cur.moveToFirst();
                    do {
                        int category = cur.getShort(cur.getColumnIndex("_id"));
                        int state = cur.getInt(cur.getColumnIndex("state"));
                        if (state==1){
                            params += " category="+category+" OR ";
                        }
                        // Here the closing parenthesis is part of the last term, so no separate "
                        // )" is appended.
                        params += (cur.isLast()) ? " category=-1) " : "";
                    }
                    while (cur.moveToNext());
                    cur.close();

                    // The previous cursor is closed before a new adapter takes over the
                    // replacement.
                    if(cursor!=null) cursor.close();
                    cursor = MainActivity.sa.getObjectsByWhere(" (content_type=0 OR content_type=4)" + params + " AND (status=0 OR status=1 OR status=6 OR status=2 OR status=3)");
                    mListAdapter = null;
                    mListAdapter = new ListAdapter(context, cursor);
                    setListAdapter(mListAdapter);
                    mListAdapter.notifyDataSetChanged();
                }
            });
        }
        while (cur.moveToNext());
        cur.close();

        params+=" )";

        // On Honeycomb and later the task goes to the thread pool executor, so it runs in parallel
        // with other AsyncTasks instead of waiting on the serial default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            new LoadListViewTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, params);
        else
            new LoadListViewTask().execute(params);
    }

    ListAdapter mListAdapter;

    class ListAdapter extends CursorAdapter {
        /**
         * Position of the row most recently bound; shared by all rows and overwritten on every
         * bind.
         */
        private int pos=0;

        public ListAdapter(Context ctx, Cursor cur) {super(ctx, cur);}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return super.getView(position, convertView, parent);
        }

        @Override
        public View newView(Context context, Cursor cur, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.object_list_item, parent, false);
        }

        @Override
        public void bindView(final View view, final Context context, final Cursor cur) {
            final EditText tv_title = (EditText)view.findViewById(R.id.tv_object_title);

            pos = cur.getPosition();

            if (cur.getCount() <= pos - 1) return;

            // A title that has had focus is not rebound to its own row, so text the user is
            // editing is not overwritten. A recycled view for another row is bound as usual.
            if (mIsEdited.contains(tv_title) && cur.getString(cur.getColumnIndex("filename")).equals(tv_title.getTag())) return;

            final ImageButton butPOI = (ImageButton) view.findViewById(R.id.ibPOI);

            // IDObject reads lat, lng, filename, title and category from the current cursor row.
            IDObject tno = new IDObject(cur);

            Location loc = new Location("gps");
            loc.setLatitude(tno.lat);
            loc.setLongitude(tno.lng);
            // Distance in metres from the object to MainActivity.cur_location.
            float dist = loc.distanceTo(MainActivity.cur_location);

            // The cursor position is stored on the button so its click handler can move the shared
            // cursor back to this row; views are recycled, so the tag is reset on every bind.
            butPOI.setTag(cur.getPosition());
            tv_title.setTag(tno.filename);

            mCheckedList.put(pos, tno.filename);

            tv_title.setText(tno.title.equals("") ? tno.filename : tno.title);

            TextView tv_dist = (TextView) view.findViewById(R.id.tv_object_info);
            // Below 1000 m it shows whole metres, otherwise kilometres with two decimals: 850.4
            // gives "850 m" and 2345 gives "2.35 km". String.format uses the default locale, so
            // the separator may be a comma.
            tv_dist.setText((dist < 1000) ? String.format("%.0f", dist) + " m" : String.format("%.2f", dist / 1000) + " km");

            // A stored logo is decoded and scaled to 72x72 without filtering; if the blob is
            // present but will not decode, the bitmap stays null and the button shows no image.
            // Without a blob, the category's ic_ drawable is decoded at its own size.
            Bitmap resizedBitmap = null;
            byte[] bitmapdata = cur.getBlob(cur.getColumnIndex("logo"));
            if(bitmapdata != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
                if(bitmap!=null) resizedBitmap = Bitmap.createScaledBitmap(bitmap, 72, 72, false);
            }
            else{// no stored logo: fall back to the category icon
                int res = context.getResources().getIdentifier("net.travelnotes.dranofen:drawable/ic_" + String.valueOf(tno.category), null, null);
                resizedBitmap = BitmapFactory.decodeResource(context.getResources(), res);
            }

            if(bitmapdata == null)
                bitmapdata = cur.getBlob(cur.getColumnIndex("stat_icon"));
            else if(bitmapdata.length < 100)
                bitmapdata = cur.getBlob(cur.getColumnIndex("stat_icon"));

            butPOI.setImageBitmap(resizedBitmap);

            ((View)tv_title.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            // Registers the title as edited on its first focus, which makes bindView leave it
            // alone from then on.
            tv_title.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){
                        if(!mIsEdited.contains(v))
                            mIsEdited.add(tv_title);
                    }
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
                    ImageButton butPOI = (ImageButton)v;
                    Integer pos = (Integer) butPOI.getTag();

                    // This moves the cursor the adapter also reads; the activity finishes right
                    // after.
                    cur.moveToPosition(pos);

                    double lat = cur.getDouble(cur.getColumnIndex("latitude"));
                    double lng = cur.getDouble(cur.getColumnIndex("longitude"));
                    String filename = cur.getString(cur.getColumnIndex("filename"));
                    String title = cur.getString(cur.getColumnIndex("title"));
                    String owner = cur.getString(cur.getColumnIndex("owner"));
                    int cat = cur.getInt(cur.getColumnIndex("category"));

                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.putExtra("gp", new double[]{lat, lng});
                    // Category 1 objects are under the local audio directory, all others under the
                    // local objects directory.
                    intent.putExtra("path", (cat == 1 ? Settings.local_audio_dir.getPath() : Settings.local_objects_dir.getPath()) + "/" + filename);
                    // Replaces the plain result 21 from onCreate with one that carries "gp" as a
                    // latitude/longitude array and "path" as the full file path.
                    setResult(21, intent);

                    // Broadcasts a "pbText" intent whose text reads 'title' followed by the from
                    // string and the owner, with the filename shown when the title is empty.
                    Intent inText = new Intent("pbText");
                    inText.putExtra("element", "pb");
                    inText.putExtra("text", "'" + (title.equals("") ? filename : title) + "'" + " " + getResources().getString(R.string.from) + " " + owner);
                    getApplicationContext().sendBroadcast(inText);

                    finish();
                }
            });
        }

    }

       /**
        * Runs the object query in the background with the filter built in onCreate, showing a
        * dialog the user cannot cancel until the result arrives.
        */
       class LoadListViewTask extends AsyncTask<String, Void, String> {
            ProgressDialog progressDialog;


            @Override
            protected void onPreExecute() {

                if(progressDialog == null){
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage("Synchronizing, please wait...");
                    progressDialog.show();
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setCancelable(false);
                }

                list = extras.getString("list");
                lv = getListView();
                lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
                lv.setVisibility(View.VISIBLE);

            }


            @Override
            protected String doInBackground(String... params) {

                // Any earlier cursor is closed before the field is overwritten.
                if(cursor!=null) cursor.close();

                // params[0] is the category condition; content types 0, 1 and 4 and statuses 0, 1,
                // 2, 3 and 6 are included. The cursor is kept in the field and nothing is
                // returned.
                cursor = MainActivity.sa.getObjectsByWhere(" (content_type=0 OR content_type=4 OR content_type=1)"+params[0]+" AND (status=0 OR status=1 OR status=6 OR status=2 OR status=3)");

            return null;
        }



        @Override
        protected void onPostExecute(String result) {

            // A screen destroyed during the load only closes the cursor; its dialog went with it.
            if (isDestroyed()) {
                cursor.close();
                return;
            }
            // An empty result shows a toast and closes the screen instead of showing an empty
            // list.
            if (cursor.getCount() > 0) {
                mListAdapter = new ListAdapter(context, cursor);
                setListAdapter(mListAdapter);
                mListAdapter.notifyDataSetChanged();

            }
            else {
                Toast.makeText(getApplicationContext(), R.string.no_files_caution, Toast.LENGTH_LONG).show();
                finish();
            }
            // The dialog is dismissed in both branches, including after finish().
            progressDialog.dismiss();
        }

    }
}
