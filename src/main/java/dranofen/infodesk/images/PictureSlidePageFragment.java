/*
 * Shows one page of a paged thumbnail grid over the rows of GalleryPictureActivity.cursor and acts
 * on the rows the user picks. onCreateView starts a background task that holds the shared lock,
 * reads the page's rows, fills the static per-position maps and caches the page's bitmaps by page
 * number. onPostExecute then hands the cached list to an ImageAdapter. A tap on a cell toggles its
 * selection, sends its coordinates back to MainActivity or opens a donation page. The static
 * OnPublish and OnDelete walk the selection map across all loaded pages and use the static
 * activity, so a page must have been created before either is called.
 */
package dranofen.infodesk.images;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import dranofen.infodesk.MainActivity;
import dranofen.infodesk.Settings;
import dranofen.infodesk.web.WebViewActivity;

import net.travelnotes.dranofen.R;

public class PictureSlidePageFragment extends Fragment {

	 /**
	  * Argument key under which create stores the page number that onCreate reads back.
	  */
	 public final static String ARG_PAGE = "page";
    /**
     * One dialog shared by all pages: only page 0 creates it, and the onPostExecute or getView of
     * any page may dismiss it.
     */
    static ProgressDialog progressDialog;
    /**
     * Thumbnail cache keyed by page number; once filled, a page's list is reused by later views of
     * that page until OnDelete clears the whole cache. A list holds one entry per row that has a
     * filepath, with null where the file is missing or failed to load.
     */
    static HashMap<Integer, ArrayList<Bitmap>> thumbnails_pages = new HashMap<Integer, ArrayList<Bitmap>>();
    /**
     * The maps below are keyed by absolute cursor position, page * cols * rows + index in page;
     * with 3 columns and 4 rows, page 2 covers keys 24 to 35. They are concurrent maps: page loads
     * write them off the UI thread while taps and OnPublish use them.
     */
    private static ConcurrentHashMap<Integer, String> arrPath= new ConcurrentHashMap<Integer, String>();
    /**
     * Holds the row's status column per absolute position; like filenameAr and emailAr, it is
     * filled only for rows that have a filepath, and emailAr only when the owner contains an @.
     */
    private static ConcurrentHashMap<Integer, Short> status= new ConcurrentHashMap<Integer, Short>();
    private static ConcurrentHashMap<Integer, String> filenameAr= new ConcurrentHashMap<Integer, String>();
    private static ConcurrentHashMap<Integer, String> emailAr= new ConcurrentHashMap<Integer, String>();
    private static ConcurrentHashMap<Integer, Boolean> thumbnailsselection = new ConcurrentHashMap<Integer, Boolean>();
    /** Lets one page at a time move the shared cursor and fill the maps. */
    private static final Object signal = new Object();
 	/**
 	 * Zero-based page index; page n shows cursor positions n*cols*rows through (n+1)*cols*rows-1.
 	 */
 	private int mPageNumber;
 	/**
 	 * Activity of the most recently created page, used by the static OnPublish and OnDelete and by
 	 * the adapter's inflater.
 	 */
 	static Activity activity;

     static int mCategoryID;
	private int count;
	
	/**
	 * Only the page number reaches the fragment, through its arguments, so the framework can
	 * restore it when it re-creates the fragment; the rows themselves are read later from
	 * GalleryPictureActivity.cursor.
	 */
	public static  Fragment create(int pageNumber, Cursor cur, File pd) {
		
		PictureSlidePageFragment fragment = new PictureSlidePageFragment();
	    Bundle args = new Bundle();
	    args.putInt(ARG_PAGE, pageNumber);
	    fragment.setArguments(args);
	    
		return fragment;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mPageNumber = getArguments().getInt(ARG_PAGE);
		activity = getActivity(); 
	}
	
	@Override
	public synchronized View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        final ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_screen_slide_page, container, false);
        
        final GridView imagegrid = (GridView) rootView.findViewById(R.id.PhoneImageGrid);
        
        // The task loads the page on a worker thread and binds the grid on the UI thread.
        AsyncTask<String, Void, Integer> at = new AsyncTask<String, Void, Integer>(){

			protected void onPreExecute() {
				
				// Only page 0 shows the dialog; other pages load without one.
				if(mPageNumber==0)
				{
					progressDialog = new ProgressDialog(rootView.getContext());
					progressDialog.setMessage("Please wait...");
					progressDialog.show();			
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setCancelable(false);
				}
			}

			@Override
			protected Integer doInBackground(String... params) {
				ArrayList<Bitmap> thumbnails = new ArrayList<Bitmap>();
				// The whole load runs under signal, so two pages never move the shared cursor at
				// once and a coordinate tap never reads a cursor that a load is moving.
				synchronized (signal) {
				int cnt=0;
				 int ITEM_NUM= GalleryPictureActivity.cols*GalleryPictureActivity.rows;
				// A page that is already cached skips the cursor entirely and just reports its
				// size.
				if(thumbnails_pages.get(mPageNumber)==null || thumbnails_pages.get(mPageNumber).isEmpty()){
					
					
				// With cols 3 and rows 4, ITEM_NUM is 12 and page 1 reads positions 12 to 23;
				// positions past the end fail moveToPosition and are skipped, so the last page may
				// hold fewer cells.
				for(int i=mPageNumber*ITEM_NUM; i<(mPageNumber+1)*ITEM_NUM;i++){
					try {
					if(GalleryPictureActivity.cursor.moveToPosition(i)==false)continue;
					}catch(NullPointerException ex){ex.getMessage();}
					catch(IllegalStateException e){continue;}
				
					cnt++;
					GalleryPictureActivity.cursor.getString(GalleryPictureActivity.cursor.getColumnIndex("title"));
					
					String filename = GalleryPictureActivity.cursor.getString(GalleryPictureActivity.cursor.getColumnIndex("filename"));
					String owner = GalleryPictureActivity.cursor.getString(GalleryPictureActivity.cursor.getColumnIndex("owner"));
						
					String filepath = GalleryPictureActivity.cursor.getString(GalleryPictureActivity.cursor.getColumnIndex("filepath"));
				
					 // Rows without a filepath get no map entries and no thumbnail.
					 if(filepath!=null){
						 
						if(owner.contains("@"))emailAr.put(i, owner);
					 filenameAr.put(i,filename);
                    
                  
                     	status.put(i,GalleryPictureActivity.cursor.getShort(GalleryPictureActivity.cursor.getColumnIndex("status")));
                    
                     	
                     	// Every loaded row starts unselected, so loading a page that is not cached
                     	// resets its picks.
                     	thumbnailsselection.put(i, false);
                    
                     	// Thumbnails are decoded 128 px square, or 256 px on KitKat and later.
                     	int THUMBSIZE=128;
     					// An OutOfMemoryError anywhere in the thumbnail step ends the page early
     					// and keeps the thumbnails decoded so far.
     					try{
     					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
     					THUMBSIZE=256;			
     				
     			File pic = new File(filepath);
     			
     			// A row whose file no longer exists on disk gets status 5 in "objects" and an empty
     			// cell, so later cells stay on their own rows.
     			if(pic.isFile()==false){
     				thumbnails.add(null);

					MainActivity context=(MainActivity) MainActivity.context; 
					context.sa.updateRow("objects", "status", "5", "filename", new String[]{filenameAr.get(i)});
					count=GalleryPictureActivity.cursor.getCount();
					
     			}else{
     			try {
					// Picasso's get() decodes synchronously, which it allows here because this
					// code runs off the main thread.
					thumbnails.add(Picasso.with(MainActivity.context).load(pic).resize(THUMBSIZE, THUMBSIZE).get());
				} catch (IOException e) {
					e.printStackTrace();
					thumbnails.add(null);
				}
     				
					// Only rows whose file exists get a path, so OnPublish and onViewPhotos find
					// no path for a missing file.
					arrPath.put(i, filepath);
					
					}
					 }catch(OutOfMemoryError e){System.gc();break;}
				
				}
				}	
				// The list is cached even when it is shorter than a full page.
				thumbnails_pages.put(mPageNumber, thumbnails);
				}	
				}
				// Returns the cached size; a cached page returns it without touching the cursor.
				return thumbnails_pages.get(mPageNumber).size();
			}

			protected void onPostExecute(Integer result) {
				// The adapter's count is the cached list size, so a missing-file cell keeps its
				// slot as a null entry.
				ImageAdapter imageAdapter = new ImageAdapter(thumbnails_pages.get(mPageNumber).size());
			   imagegrid.setAdapter(imageAdapter); 
			   imagegrid.setVisibility(View.VISIBLE);
				   // Tags the grid with its page number under the pager id.
				   imagegrid.setTag(R.id.pager, mPageNumber);
				if (progressDialog != null) {
					progressDialog.dismiss();}

			}};
			
			
			
			               	// From Honeycomb on, plain execute runs tasks one at a time on a
			               	// single thread; the thread pool lets pages start together, and the
			               	// lock still runs their loads one after another.
			               	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]); 
							
					    } else {

							at.execute(new String[0]);	

					    }
				          
        return rootView;
    }


	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Looks up the MediaStore id of the image at the given content URI and returns its mini
	 * thumbnail from the platform's thumbnail store. The query runs on the calling thread because
	 * loadInBackground is called directly.
	 */
	public Bitmap  getThumbnailBitmap(Uri uri){
		String[] proj = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };	
		CursorLoader  cursorLoader = new CursorLoader(
				activity, 
				uri, proj, null,  null, null);   

		Cursor cursor = cursorLoader.loadInBackground();
 
    	int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
    	cursor.moveToFirst();
    	
    	
    	long imageId = cursor.getLong(column_index);
		return MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(),
                imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);

	   
}
	
	 /**
	  * Maps a file to a MediaStore content URI. A file already indexed gives EXTERNAL_CONTENT_URI
	  * with its id appended, an unindexed file that exists is inserted with just its path, and a
	  * file that is neither gives null.
	  */
	 public static Uri getImageContentUri(Context context, File imageFile) {
		 Uri uri=null;
		    String filePath = imageFile.getAbsolutePath();
		    Cursor cursor = context.getContentResolver().query(
		    		MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
		            new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
		            new String[] { filePath }, null);
		    
		    if (cursor != null && cursor.moveToFirst()) {
		        int id = cursor.getInt(cursor
		                .getColumnIndex(MediaStore.Images.Media._ID));
		        uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ""+ id);
		    } else {
		        if (imageFile.exists()) {
		            ContentValues values = new ContentValues();
		            values.put(MediaStore.Images.Media.DATA, filePath);
		            uri = context.getContentResolver().insert(
		            		MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		        }
		    }
		    return uri;
		}

	/**
	 * Keeps one cell's views so that a recycled convertView skips the findViewById calls; id holds
	 * the absolute cursor position.
	 */
	class ViewHolder {
		ImageView imageview;
		CheckBox checkbox;
		ImageView donateview;
		int id;
		ImageButton poiview;
		String filename;
	}
	
    /**
     * Binds one page's cached thumbnails. position is the index within the page and becomes an
     * absolute cursor position when mPageNumber*cols*rows is added.
     */
    public class ImageAdapter extends BaseAdapter {
    	/**
    	 * Fixed at construction to the size of the page's list.
    	 */
    	private int count=0;
    	private LayoutInflater mInflater;
        public ImageAdapter(int cnt) {
          mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          count=cnt;
        }

        public int getCount() {
          return count;
        }

        public Object getItem(int position) {
          return position;
        }

        public long getItemId(int position) {
          return position;
        }

        @SuppressWarnings("deprecation")
		public View getView(final int position, View convertView, ViewGroup parent) {
          final ViewHolder holder;
          if (convertView == null) {
        	  holder = new ViewHolder();
        	  convertView = mInflater.inflate(R.layout.gallery_item, null);
              holder.imageview = (ImageView) convertView.findViewById(R.id.thumbImage);
              holder.checkbox = (CheckBox) convertView.findViewById(R.id.itemCheckBox);
              // The checkbox ignores taps; selection changes only through the thumbnail's
              // listener, which keeps the checkbox and the map in step.
              holder.checkbox.setClickable(false);
             holder.poiview = (ImageButton) convertView.findViewById(R.id.ib_other);
              holder.donateview= (ImageView) convertView.findViewById(R.id.iv_donate);
              
              int ITEM_NUM= GalleryPictureActivity.cols*GalleryPictureActivity.rows;
				int pos=mPageNumber*ITEM_NUM+position;
              	  // The donate icon shows only for rows whose owner contained an @, and this is
              	  // set only when the cell is first inflated.
              	  if(emailAr.get(pos)!= null) holder.donateview.setVisibility(View.VISIBLE);
          		  convertView.setTag(holder);
          		
        	 
          } else {
            holder = (ViewHolder) convertView.getTag();
          }

          // view ids carry the position within the page for the click listeners
          holder.checkbox.setId(position); 
          holder.imageview.setId(position);
          holder.poiview.setId(position);
          holder.donateview.setId(position);
          
          // Listeners are set again on each bind, so a recycled cell acts on its current position.
          holder.poiview.setOnClickListener(new View.OnClickListener() {
        	     @Override
        	     public void onClick(View v) {
        	    	 int ITEM_NUM= GalleryPictureActivity.cols*GalleryPictureActivity.rows;
						// v.getId() is the in-page position set above; for example, cell 5 on page
						// 2 with 12-cell pages gives position 29.
						int pos=mPageNumber*ITEM_NUM+v.getId();
						double lat, lng;
						// The lock keeps a page load from moving the shared cursor between these lines.
						synchronized (signal) {
      	  				GalleryPictureActivity.cursor.moveToPosition(pos);
      	  						lat = GalleryPictureActivity.cursor.getDouble(GalleryPictureActivity.cursor.getColumnIndex("latitude"));
					 		lng = GalleryPictureActivity.cursor.getDouble(GalleryPictureActivity.cursor.getColumnIndex("longitude"));
						}

        	    	 
        	    	 
       	    	  		   // Returns the row's coordinates to MainActivity as a two-element "gp"
       	    	  		   // array with result code 4, then closes the gallery.
       	    	  		   Intent in = new Intent(getActivity().getApplicationContext(), MainActivity.class);in.putExtra("gp", new double[]{lat, lng});
       	    	  		   getActivity().setResult(4, in); 
       	    	  		   getActivity().finish();
        	         
        	    	 
        	     }
        	});
          
          holder.imageview.setOnClickListener(new View.OnClickListener(){
        	  	   @Override
        		   public void onClick(View v) {
        			  
					int ITEM_NUM=GalleryPictureActivity.cols*GalleryPictureActivity.rows;
					int id=v.getId()+mPageNumber*ITEM_NUM;
					
					// Flips the selection for the absolute position and shows the new state on the
					// checkbox.
					if(thumbnailsselection.get(id)==true)
					   { holder.checkbox.setChecked(false); thumbnailsselection.put(id, false);}
					else { holder.checkbox.setChecked(true); thumbnailsselection.put(id, true);  
	        		  
					}
        		  
        	  }});
          
          holder.donateview.setOnClickListener(new View.OnClickListener(){
              @Override
              public void onClick(View v) {
         
  				int ITEM_NUM=GalleryPictureActivity.cols*GalleryPictureActivity.rows;
  				int id=v.getId()+mPageNumber*ITEM_NUM;
                  // Owner address of this row, recorded only when it contained an @.
                  String em=emailAr.get(id);
                  String cur=null;
                  Intent i=new Intent(MainActivity.context, WebViewActivity.class);
 
      			  // The currency follows Settings.lang: RU gives RUB and EN gives USD; any other
      			  // value leaves cur null, and string concatenation writes it into the URL as
      			  // "null".
      			  if (Settings.lang == "RU") {
      				  
      				  cur="RUB";
      				  
      			  } else if (Settings.lang == "EN") {
      				 		 cur="USD";
      			 }
      			  String app=(String) ((MainActivity)MainActivity.context).getTitle();
    		        // Builds a donation request addressed to the owner, with the language, the
    		        // MainActivity title and the currency as query values.
    		        String url = "https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business="+em+"&lc="+Settings.lang+"&item_name="+app+"&no_note=0&currency_code="+cur+"&bn=PP%2dDonationsBF%3abtn_donate_SM%2egif%3aNonHostedGuest"; 
    		        
    			  i.putExtra("web_address", url);
    			 // The page opens in the app's WebViewActivity, which receives the address under
    			 // the web_address extra.
    			 MainActivity. context.startActivity(i);
          }});
          
          ArrayList<Bitmap> thumbnails = thumbnails_pages.get(mPageNumber);
          int ITEM_NUM=GalleryPictureActivity.cols*GalleryPictureActivity.rows;
          // Only cells backed by an entry in the cached list get an image, a checkbox state and a
          // holder id.
          if(position<thumbnails.size()){
          holder.imageview.setImageBitmap(thumbnails.get(position));
          
          holder.checkbox.setChecked(thumbnailsselection.get(mPageNumber*ITEM_NUM+position));
          holder.id=mPageNumber*ITEM_NUM+position;}
          
		// Each bind dismisses the shared dialog, so it closes as soon as any page draws a cell.
		if (progressDialog != null) {progressDialog.dismiss();} 
		

          return convertView;
        }
      }
	

   
    /**
     * Marks every selected row as published by setting its objects status to 3, matched by
     * filename; picks from all loaded pages count, not just the visible page. With nothing
     * selected it only shows a toast.
     */
    public static void OnPublish(View v) {
    	if(thumbnailsselection != null){
    	int cnt = 0;
    	String selectImages = ""; 
    	ArrayList<String> selectFilename = new ArrayList<String>();
    	// Walks every key, each an absolute cursor position; they start at the first loaded page
    	// and may have gaps.
    	for(int i: thumbnailsselection.keySet())
    	   {
    		if(thumbnailsselection.get(i))
    		  {
    			cnt++;
    		    selectImages = selectImages + arrPath.get(i) + "|";   
    		    selectFilename.add(filenameAr.get(i));
    		  }  
    	   } 

    	if(cnt == 0){
    		Toast.makeText(activity.getApplicationContext(), "Please select at least one image", Toast.LENGTH_LONG).show();
    	}else{
    		
    		MainActivity context=(MainActivity) MainActivity.context; 
    		
    		
    		
			for(int i=0; i<selectFilename.size();i++){
				int r = context.sa.updateRow("objects", "status", "3", "filename", new String[]{selectFilename.get(i)});
				if(r>0){
					
				}
				}
			
		
			selectFilename.clear();
    	}
    	}
    	
    	
    }
    @Override
	public void onDestroy() {
		super.onDestroy();
		// The entries end with the gallery, not with a page the pager drops: the cached pages
		// still use them, and a later visit must not publish or delete rows picked in this one.
		if(!isRemoving()){
    	emailAr.clear();

    	arrPath.clear();

    	status.clear();

    	filenameAr.clear();

    	thumbnailsselection.clear();
		}
    	
    	System.gc();
}
   
    /**
     * Deletes every selected row: it updates the row's marker, reads its filepath, removes its
     * objects row and, if that removed something, deletes the file. The activity is recreated
     * afterwards whether or not anything was selected, as long as the selection map exists.
     */
    public static void OnDelete(View v) {
    	if(thumbnailsselection != null){
    	int cnt = 0;
    	String selectImages = ""; 
    	ArrayList<String> selectFilename = new ArrayList<String>();
    	for(int i: thumbnailsselection.keySet())
    	   {
    		if(thumbnailsselection.get(i))
    		  {
    			cnt++;
    		    selectImages = selectImages + arrPath.get(i) + "|";   
    		    selectFilename.add(filenameAr.get(i));
    		  }  
    	   } 

    	if(cnt == 0){
    		Toast.makeText(activity.getApplicationContext(), "Please select one image at least", Toast.LENGTH_LONG).show();
    	}else{
	 	
    		for(int i=0; i<selectFilename.size();i++){
    			MainActivity main=(MainActivity)MainActivity.context;
    			// Updates this filename's marker on MainActivity before its row is removed.
    			main.displayObjects.changeDisplayedMarker(selectFilename.get(i), 5, 0);
				// Single quotes are doubled so the filename can sit inside the SQL string
				// literal. The filepath is read before the row is deleted.
				Cursor cur=((MainActivity)MainActivity.context).sa.getImages(" filename='"+selectFilename.get(i).replace("'", "''")+"'") ;
			 	cur.moveToFirst();
         			
    				String filepath = cur.getString(cur.getColumnIndex("filepath"));
    			int r = main.sa.deleteItem("objects", "filename", new String[]{selectFilename.get(i)});
				if(r>0){
    				File pic = new File(filepath);
    				if(pic.isFile()){
    					if(pic.delete()){
    						
    						// Clearing every cached page makes each page read the cursor again
    						// when it is next shown.
    						thumbnails_pages.clear();
    					}
    				}
    				
				}
					
			}
			selectFilename.clear();
    	}
    		// Rebuilds the screen so that the pages are built again.
    		activity.recreate();
    	}
    	
    	
    }
    private void onViewPhotos() {
    	if(thumbnailsselection != null){
    	for(int i: thumbnailsselection.keySet())
    	   {
    		if(thumbnailsselection.get(i))
    		  {
    			  Intent intent = new Intent();  
                  intent.setAction(Intent.ACTION_VIEW);  
                  intent.setDataAndType(Uri.parse("file://"+arrPath.get(i)), "image/*");  
                  startActivity(intent);     
    		  }  
    	   } 
    	}
    	
    }
    
}
