/*
 * Runs a bound service that owns a TNAudioPlayer and a small player panel drawn over other windows
 * through WindowManager. onCreate inflates the panel, sizes it from the display width, places it
 * at the last saved position and makes it draggable, saving each new position to preferences.
 * Clients bind to reach the instance through the binder, which is only handed out when the player
 * was built. They then call PlayFile, which attaches the panel before playback, or SetPlaylist,
 * which starts the next track on the main thread. The isViewAttch flag pairs every addView with at
 * most one removeView in HidePlayerPanel or onDestroy.
 */
package dranofen.infodesk.mini_browser.audio;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.HashMap;

import dranofen.infodesk.MainActivity;
import dranofen.infodesk.Settings;
import dranofen.infodesk.map.IDObject;

import net.travelnotes.dranofen.R;

public class TNAudioPlayerService extends Service{
	/**
	 * Inflated once in onCreate and reused, so hiding and showing the panel keeps the same view
	 * and its state.
	 */
	public View mView;
	WindowManager wm;
	/**
	 * Lets same-process clients call the service's methods directly after binding.
	 */
	private final IBinder mBinder = new TNAudioPlayerBinder();
	private final static String	LOG_TAG = "TNAudioPlayerService";
	public Handler mHandler;
	TNAudioPlayer mPlayer;
	/**
	 * Shared with the drag listener, which edits x and y in place and pushes them with
	 * updateViewLayout.
	 */
	WindowManager.LayoutParams params;
	LayoutInflater inflate;
	Bundle mStorage;
	private boolean isShowing;
	/**
	 * True only between a successful addView and the matching removeView; removeView on a view
	 * that is not attached throws.
	 */
	private boolean isViewAttch;
	private Messenger outMessenger;
	private int width;
	private int height;
	public MainActivity main;
	
	public void setMain(MainActivity ctx) {
		main=ctx;
	}

	public class TNAudioPlayerBinder extends Binder {
        public TNAudioPlayerService getService() {
            return TNAudioPlayerService.this;
        }
    }

	@Override
	public void onDestroy() {
			super.onDestroy();
			stopSelf();
			if (mPlayer != null)
				mPlayer.release();
			if (isViewAttch)
				wm.removeView(mView);
		}
	
	@Override
	public IBinder onBind(Intent intent) {
		// outMessenger is replaced only when the bind intent carries extras; otherwise it keeps
		// its earlier value.
		final Bundle extras = intent.getExtras();
		Log.d("service", "onBind");

		if (extras != null) {
			Log.d("service", "onBind with extra");
			outMessenger = (Messenger) extras.get("MESSENGER");
		}

		// without a player the service has nothing to offer
		return mPlayer != null ? mBinder : null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		inflate = (LayoutInflater) getBaseContext().getSystemService(
				LAYOUT_INFLATER_SERVICE);
		mView = inflate.inflate(R.layout.player_panel, null);
		mHandler = new Handler(Looper.getMainLooper());
		try 
		{
			// If the player constructor throws, mPlayer stays null and onBind refuses clients.
			mPlayer = new TNAudioPlayer(this);
		} 
		catch (Exception e) 
		{
			Log.e(LOG_TAG, "no player", e);
		}
		  
		wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay(); 
		
		// Displays 480 pixels wide or narrower get a full-width panel; a 1080-pixel display gets
		// 540. The height is a fixed 170 pixels.
		width = ((display.getWidth()) <= 480)?display.getWidth():display.getWidth()/2 ;
		height = 170;
			
		// A system alert window that never takes focus and passes touches outside itself to the
		// windows behind.
		params = new WindowManager.LayoutParams(
			width,
			height,
			WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
			WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
			WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
			PixelFormat.TRANSLUCENT);
		// With this gravity, x is measured from the horizontal center and y from the top edge.
		params.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
		
	    params.x = Settings.player_panel_x;
	    params.y = Settings.player_panel_y;
		params.setTitle("TN Audio Player");
        
		LinearLayout ll = (LinearLayout) mView.findViewById(R.id.player_layout);
		
		ll.setOnTouchListener(new View.OnTouchListener()
			{
				private int initialX;
				private int initialY;
				private float initialTouchX;
				private float initialTouchY;

				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					boolean b = false;
					switch (event.getActionMasked())
					{
					case MotionEvent.ACTION_DOWN:
						// remember initial position
						initialX = params.x;
						initialY = params.y;

						// get touch coordinates
						initialTouchY = event.getRawY();
						initialTouchX = event.getRawX();

						b = true;
						break;
					case MotionEvent.ACTION_MOVE:
						// move the panel by the touch offset and store its position
						params.x = initialX
								+ (int) (event.getRawX() - initialTouchX);
						params.y = initialY
								+ (int) (event.getRawY() - initialTouchY);
						wm.updateViewLayout(mView, params);

						Settings.SavePreferences("player_panel_x", params.x);
						Settings.SavePreferences("player_panel_y", params.y);
						b = true;
						break;
					case MotionEvent.ACTION_UP:

						// Returning true on ACTION_DOWN is what makes the later MOVE and UP events
						// reach this listener.
						b = true;
						break;
					}
					return b;
				}
			});

        }
	
    @Override
    public void onStart(Intent intent, int startid) { 
    
    }   
	
	public void SetPlaylist(HashMap<String,IDObject> playlistURI)
	{		
		// Playback starts only when the player accepts the playlist, and it is posted to the main
		// looper whatever thread calls this.
		if(mPlayer.SetPlaylist(playlistURI))
		{
			mHandler.post(new Runnable() 
			{					
				@Override
				public void run() 
				{
					mPlayer.playNext();		
				}
			}); 
		}
	}
	
	public boolean isPlayerPlaying(){
		return mPlayer.isFilePlaying();
	}
	
	public void PlayFile(String fileURI)
	{
		ShowPlayerPanel();
		mPlayer.PlayFile(fileURI);
		// The contains check keeps each URI in the played list at most once.
		if(!MainActivity.trackManager.mPlayed.contains(fileURI))
			MainActivity.trackManager.mPlayed.add(fileURI);
	}
	
	public void HidePlayerPanel(){
	    if (isViewAttch){
	    	wm.removeView(mView);
	    	isViewAttch = false;
	        isShowing = false;
	    }
	}

    public void ShowPlayerPanel() {
        //Attach the view only if it is not attached yet
	    if (!isViewAttch){
		try{
	  	    // isViewAttch is set only after addView succeeds, so a failed attach is tried again on
	  	    // the next call.
	  	    wm.addView(mView, params);
	  	    isViewAttch = true;
	  	}catch(Exception e){
	  		String s = e.getMessage();
	  	}
	  	    }
	    isShowing = true;
		}
	
	@Override 
	public int onStartCommand(final Intent intent, int flags, int startId) 
	{
	    return super.onStartCommand(intent, flags, startId);
	}
}
