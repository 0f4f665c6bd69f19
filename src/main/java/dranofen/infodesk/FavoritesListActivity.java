/*
 * Lists the saved favorites as checkable rows, each showing a title, an icon and the distance from
 * the current location. LoadListViewTask fetches the cursor off the main thread, then
 * FavoritesListAdapter binds it. Checks are kept in mCheckedList by cursor position, and OnDelete
 * uses them to remove each row's file and database entry. Tapping a row's icon ends the screen,
 * returning that row's coordinates and file path and broadcasting a caption for it. The "list"
 * extra is read in onPreExecute, so it is set during onCreate, before the options menu reads it.
 */
package dranofen.infodesk;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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
import java.util.HashMap;
import java.util.Set;

import dranofen.infodesk.map.IDObject;
import dranofen.infodesk.web.WebViewActivity;

import net.travelnotes.dranofen.R;

public class FavoritesListActivity extends ListActivity{

    private Cursor cursor = null;
    Context context;
    ListView lv = null;
    FavoritesListAdapter mListAdapter;

    private CheckBox mCheckBox;
    private HashMap<Integer, CheckedTextView> mCheckedList = new HashMap<Integer, CheckedTextView>();
    private ArrayList<EditText> mIsEdited = new ArrayList<EditText>();
    private Menu menu;
    private static View mContentView;

    private static View mLoadingView;

    private Bundle extras;
    private String list;
    int cnt=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.favorites_list);

        // A default result of 16 with no data, so the caller gets a result even when the user
        // backs out; an icon tap replaces it with one that carries data.
        setResult(16);

        extras = getIntent().getExtras();
        context = this;

        // From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool keeps
        // this load from waiting behind other AsyncTasks.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            new LoadListViewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else {
            new LoadListViewTask().execute();
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        mListAdapter = null;
        lv = null;

        // The adapter does not close the cursor itself, so it is released here.
        if(cursor != null)
            cursor.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.playlist_menu, menu);

        // Only the "tn" list shows the publish item.
        if(list.equals("tn")){
            menu.findItem(R.id.mi_publish).setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return false;
    }

    /**
     * Opens a donation page in WebViewActivity, picking a different address when Settings.lang
     * contains "RU", then closes this screen.
     */
    public void OnClickDonate(View v){

        Intent i = new Intent(getApplicationContext(), WebViewActivity.class);
        String adr = "https://wikimediafoundation.org/wiki/Ways_to_Give";

        if(Settings.lang.contains("RU"))
            adr = "http://donate.wikimedia.ru/campaign/main";

        i.putExtra("web_address", adr);
        MainActivity.context.startActivity(i);

        finish();
    }

    /**
     * Takes each checked position, reads its row, strips single quotes from the path and prefixes
     * "/" (for example 'a/b.gpx' becomes /a/b.gpx), deletes the file if it exists, then deletes
     * the favorites row by filename. Rows with a null filepath stay in the database.
     */
    public void OnDelete( View v){

        getListView();

        Set<Integer> ks = mCheckedList.keySet();

        for(Integer i : ks){
            // The row is read at its checked position: the checked view may since show another row.
            cursor.moveToPosition(i);
            IDObject tno = new IDObject(cursor);

            if(tno.filepath!=null){
                String filepath = "/"+tno.filepath.replace("'", "");
                File file = new File(filepath);

                if(file.isFile()){

                    filepath = file.getAbsolutePath();

                    file.delete();
                }

                MainActivity.sa.deleteItem("favorites", "filename", new String[]{tno.filename});
            }
        }

        mCheckedList.clear();

        // The screen is recreated so the list reloads without the deleted rows, and its result
        // still goes to MainActivity.
        recreate();
    }

    /**
     * Binds favorites rows to object_list_item views. The pos field is overwritten on every bind,
     * so it only holds the row being bound right now.
     */
    class FavoritesListAdapter extends CursorAdapter {

        private Context context ;
        private int pos=0;

        public FavoritesListAdapter(Context ctx, Cursor cur) {
            super(ctx, cur);
            context = ctx;

        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return super.getView(position, convertView, parent);
        }

        @Override
        public View newView(Context context, Cursor cur, ViewGroup parent) {

            LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return li.inflate(R.layout.object_list_item, parent, false);
        }

        @Override
        public void bindView(View view, final Context context, final Cursor cur){

            final IDObject tno = new IDObject(cur);

            final EditText tv_title = (EditText) view.findViewById(R.id.tv_object_title);

            // The cursor is already on the row being bound, so its position identifies the row for
            // the tags and checks below.
            pos = cur.getPosition();

            // Rows with no filepath, and a view whose title has taken focus, are not bound again
            // to the same row.
            if(cur.getCount()>(pos-1) && !(mIsEdited.contains(tv_title) && Integer.valueOf(pos).equals(view.findViewById(R.id.checkedView).getTag())) && tno.filepath!=null){

                final ImageButton butPOI = (ImageButton) view.findViewById(R.id.ibPOI);

                final CheckedTextView ctv = (CheckedTextView) view.findViewById(R.id.checkedView);

                final TextView tv_address = (TextView)view.findViewById(R.id.tv_object_info);

                StringBuilder sb = new StringBuilder();

                sb.append(cur.getString(cur.getColumnIndex("country")));

                Location loc = new Location("gps");
                loc.setLatitude(tno.lat);
                loc.setLongitude(tno.lng);

                // distanceTo gives meters. For example, 850 shows as "850 m" and 2345.6 as "2.35
                // km".
                float dist = loc.distanceTo(MainActivity.cur_location);

                tv_address.setText(dist < 1000 ? String.format("%.0f", dist) + " m" : String.format("%.2f", dist / 1000) + " km");

                // The click handler moves the cursor back to this position, because by then the
                // shared cursor may point at another row.
                butPOI.setTag(cur.getPosition());
                view.setTag(tno.filepath);

                Settings.local_objects_dir.getPath();

                // The position tag is the key in mCheckedList. OnDelete reads the row at that
                // position from the cursor.
                ctv.setTag(pos);
                // A recycled view would keep the previous row's check, so it is reset from
                // mCheckedList.
                ctv.setChecked(mCheckedList.containsKey(pos));

                tv_title.setText(tno.title.equals("") ? tno.filename : tno.title);

                // A stored logo is decoded and scaled to 72x72. With no logo, a drawable named
                // after the category is used. If the logo can't be decoded, the icon is set to
                // null.
                byte[] bitmapdata = cur.getBlob(cur.getColumnIndex("logo"));
                Bitmap resizedBitmap = null;

                if(bitmapdata!=null) {
                    Bitmap bm = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
                    if(bm!=null)
                        resizedBitmap = Bitmap.createScaledBitmap(bm, 72, 72, false);
                }else {
                    int res = context.getResources().getIdentifier("net.travelnotes.dranofen:drawable/ic_" + String.valueOf(tno.category), null, null);
                    resizedBitmap = BitmapFactory.decodeResource(context.getResources(), res);
                }
                    butPOI.setImageBitmap(resizedBitmap);

                ((View) tv_title.getParent()).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    }
                });

                ctv.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // The toggle happens first, so isChecked() gives the new state. That state
                        // adds or removes this position in mCheckedList.
                        ctv.toggle();

                        if(ctv.isChecked()){
                            mCheckedList.put((Integer)ctv.getTag(), ctv);
                        }else
                            mCheckedList.remove(ctv.getTag());
                    }
                });

                tv_title.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    public void onFocusChange(View v, boolean hasFocus) {
                        // The contains check stops a title from being listed twice. The bind check
                        // reads this list to avoid overwriting a title that took focus.
                        if(hasFocus && !mIsEdited.contains(v)) {
                            mIsEdited.add(tv_title);
                        }
                    }
                });

                tv_title.setOnEditorActionListener(new EditText.OnEditorActionListener() {

                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Returning false leaves the editor action to the default handling.
                        return false;
                    }
                });

                butPOI.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        final ImageButton butPOI = (ImageButton) v;
                        Integer pos = ((Integer) butPOI.getTag());
                        // The row is read again at the tagged position rather than taken from tno,
                        // which belongs to the last bind.
                        cur.moveToPosition(pos);
                        double lat = cur.getDouble(cur.getColumnIndex("latitude"));
                        double lng = cur.getDouble(cur.getColumnIndex("longitude"));
                        String filepath=null;
                        String filename = cur.getString(cur.getColumnIndex("filename"));
                        final String title = cur.getString(cur.getColumnIndex("title"));
                        final String owner = cur.getString(cur.getColumnIndex("owner"));
                        final int cat = cur.getInt(cur.getColumnIndex("category"));

                        final Intent in = new Intent(getApplicationContext(), MainActivity.class);
                        in.putExtra("gp",  new double[] {lat, lng});
                        in.putExtra("filename",  filename );
                        // Category 1 files live in the audio directory, all others in the objects
                        // directory.
                        filepath = ((cat == 1) ? Settings.local_audio_dir.getPath(): Settings.local_objects_dir.getPath()) + "/" + filename;
                        in.putExtra("path", filepath);

                        // Replaces the default result, so the caller receives the coordinates,
                        // filename and path once finish() runs.
                        setResult(16, in);

                        final Intent inText = new Intent("pbText");

                        inText.putExtra("element", "pb");

                        // Builds the caption as the quoted title, or the filename if the title is
                        // empty, followed by the localized "from" word and the owner.
                        inText.putExtra("text", "'"+(title.equals("")?filename : title)+"'" + " "+ getResources().getString(R.string.from)+" " + owner);

                        getApplicationContext().sendBroadcast(inText);

                        finish();
                    }
                });
            }
        }

    }

    /**
     * Loads the favorites cursor, showing a dialog that can't be cancelled until the list is
     * attached or the screen closes.
     */
    class LoadListViewTask extends AsyncTask<Void, Void, String> {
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

            list = extras.getString("list");

            lv = getListView();

            lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            lv.setVisibility(View.VISIBLE);

        }

        @Override
        protected String doInBackground(Void... params) {

            // A cursor left from an earlier load is closed before the field is replaced.
            if(cursor != null)
                cursor.close();

            cursor =  MainActivity.sa.getFavoritesItems();

            int count = cursor.getCount();

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // A screen destroyed during the load only closes the cursor; its dialog went with it.
            if (isDestroyed()) {
                cursor.close();
                return;
            }
            // With no rows there is nothing to show, so the user is warned and the screen ends.
            if(cursor.getCount()>0){
                mListAdapter = new FavoritesListAdapter(context, cursor);
                setListAdapter(mListAdapter);

                mListAdapter.notifyDataSetChanged();
            }
            else{

                Toast.makeText(getApplicationContext(), R.string.no_files_caution, Toast.LENGTH_LONG).show();
                finish();
            }

            // Reached from both branches, so the dialog is closed whether the list was shown or
            // the screen is finishing.
            progressDialog.dismiss();
        }
    }

}
