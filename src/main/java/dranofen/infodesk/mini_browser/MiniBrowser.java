/*
 * Shows a floating overlay window that flips between a timeline web view and a region chat web
 * view, both wrapped by activity objects built in the constructor. The constructor inflates the
 * layout, binds the audio player service, sizes the window and wires drag, resize and button
 * listeners, but adds nothing to the screen. ShowImagePanel and HideImagePanel attach and detach
 * the window, and GetContentThread calls them depending on whether a timeline fetch returned
 * items. Sending reads the input field and hands its text to whichever chat view the flipper is
 * showing. Clients reach the panel through the Messenger, whose IncomingHandler writes their text
 * into that same input field.
 */
package dranofen.infodesk.mini_browser;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Selection;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dranofen.infodesk.MainActivity;
import dranofen.infodesk.Settings;
import dranofen.infodesk.mini_browser.activities.IDChatActivity;
import dranofen.infodesk.mini_browser.activities.IDRegionChatActivity;
import dranofen.infodesk.mini_browser.activities.IDTimelineActivity;
import dranofen.infodesk.mini_browser.audio.TNAudioPlayerService;
import dranofen.infodesk.mini_browser.camera.CameraPreviewActivity;
import dranofen.infodesk.mini_browser.telegram.TlgrmManager;

import net.travelnotes.dranofen.R;

import org.drinkless.td.libcore.telegram.TdApi;
import org.json.JSONObject;

public class MiniBrowser {
    public static final int MSG_SET_VALUE = 3;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_REGISTER_CLIENT = 1;
    /**
     * Static, so the most recently constructed MiniBrowser's manager replaces any earlier one.
     */
    public static TlgrmManager mTlgrmManager;
    /**
     * Static flag shared by every instance; it guards addView and removeView so neither runs twice
     * in a row.
     */
    public static boolean isShown = false;


    public static ArrayList<String> mUsedNames = new ArrayList<>();
    public CameraPreviewActivity mCameraPreviewActivity;
    private final WindowManager mWindowManager;
    WindowManager.LayoutParams params;
    public View mMiniBrowserView;
    ArrayList<Messenger> mClients; // Keeps track of all current registered clients.
    int mValue; // Holds last value set by a client.
    public IDRegionChatActivity mIDRegionChatActivity;
    public IDTimelineActivity mIDTimelineActivity;
    final Messenger mMessenger; // Target we publish for clients to send messages to IncomingHandler.
    public ViewFlipper mWebViewFlipper;
    private int mGroupId;
    /**
     * Null until the service connection delivers the binder, and null again after a disconnect, so
     * callers must check it first.
     */
    public TNAudioPlayerService mPlayerService;

    public MiniBrowser( ) {
        mClients = new ArrayList<>();
        mMessenger = new Messenger( new IncomingHandler() );
        mValue = 0;
        // Inflated with a null parent because the view becomes the root of its own window when
        // ShowImagePanel adds it.
        mMiniBrowserView = ( ( LayoutInflater ) Settings.main.getBaseContext()
                .getSystemService( Context.LAYOUT_INFLATER_SERVICE ) )
                .inflate( R.layout.mini_browser, null );

        mIDRegionChatActivity = new IDRegionChatActivity( Settings.main, this, mMiniBrowserView.findViewById( R.id.wv_chat ),
                mMiniBrowserView.findViewById( R.id.wv_dnld ) );
        mIDTimelineActivity = new IDTimelineActivity( Settings.main,  this, mMiniBrowserView.findViewById( R.id.wv_timeline ),
                mMiniBrowserView.findViewById( R.id.wv_dnld ) );
        String aUrl = "file:///android_asset/telegram/" + Settings.lang.toLowerCase() +
                "_chat_1.htm";
        mIDTimelineActivity.mWebView.LoadUrl( aUrl );
        mWebViewFlipper = mMiniBrowserView.findViewById( R.id.vf_web_views );
        mTlgrmManager = new TlgrmManager( this );
        // The floating audio player plays the timeline's audio objects (IDTimelineActivity.GetContent).
        Settings.main.bindService( new Intent( Settings.main, TNAudioPlayerService.class ), new ServiceConnection() {
            @Override
            public void onServiceConnected( ComponentName name, IBinder service ) {
                // A binder of any other type leaves mPlayerService null.
                if( service instanceof TNAudioPlayerService.TNAudioPlayerBinder ) {
                    mPlayerService = ( ( TNAudioPlayerService.TNAudioPlayerBinder ) service ).getService();
                    mPlayerService.setMain( Settings.main );
                }
            }

            @Override
            public void onServiceDisconnected( ComponentName name ) {
                mPlayerService = null;
            }
        }, Context.BIND_AUTO_CREATE );
        mWindowManager = ( WindowManager ) Settings.main.getApplicationContext().getSystemService( Context.WINDOW_SERVICE );

        // TYPE_PHONE makes this an overlay above other apps, and FLAG_NOT_TOUCH_MODAL passes
        // touches outside the window to whatever lies behind it; the translucent format is
        // replaced by RGBA_8888 a few lines down.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT );
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.format = PixelFormat.RGBA_8888;
        int deviceHeight;
        int deviceWidth;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics( displaymetrics );
        deviceHeight = displaymetrics.heightPixels;
        deviceWidth = displaymetrics.widthPixels;
        // In portrait half the height minus 30 is taken, and on screens wider than 480 it is
        // copied into the other side, so 1080x1920 gives 930 by 930, while 480x800 gives width 370
        // and height 480; landscape 1920x1080 gives 930 by 930.
        if( deviceWidth < deviceHeight ) {
            deviceHeight = deviceHeight / 2 - 30;
            if( deviceWidth > 480 ) deviceWidth = deviceHeight;

        } else {
            deviceWidth = deviceWidth / 2 - 30;
            deviceHeight = deviceWidth;
        }

        params.width = deviceHeight;
        params.height = deviceWidth;
        // A size saved by the resize handle replaces the computed one.
        if( Settings.wv_panel_width > 0 && Settings.wv_panel_height > 0 ) {
            params.width = Settings.wv_panel_width;
            params.height = Settings.wv_panel_height;
        }
        // Dragging the stop button moves the floating window
        mMiniBrowserView.findViewById( R.id.ib_stop_service ).setOnTouchListener( new View.OnTouchListener() {
            int lastX;
            int lastY;
            int paramX;
            int paramY;

            @Override
            public boolean onTouch( View v, MotionEvent event ) {
                // DOWN stores the raw screen point and the window origin, and each MOVE sets the
                // origin to that stored origin plus the finger's total offset, so dragging 40 px
                // right from x 100 puts the window at x 140.
                switch( event.getAction() ) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        paramX = params.x;
                        paramY = params.y;
                        // Requesting focus on press lets the button take focus inside the overlay
                        // window.
                        if( !v.hasFocus() ) v.requestFocus();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int dx = (int) event.getRawX() - lastX;
                        int dy = (int) event.getRawY() - lastY;
                        params.x = paramX + dx;
                        params.y = paramY + dy;
                        mWindowManager.updateViewLayout( mMiniBrowserView, params );
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    // Replaces all the window flags with not-focusable ones, so the input method
                    // is no longer tied to this window.
                    case MotionEvent.ACTION_OUTSIDE:
                        params.flags = ( WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE );
                        mMiniBrowserView.setLayoutParams( params );
                        break;
                }
                // Returning false lets the button's own touch handling run, which is how the click
                // listener on the same button still receives clicks.
                return false;
            }
        } );

        // Resizes the floating window and stores the new size when released
        View.OnTouchListener resize_list = new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch( View view, MotionEvent event ) {
                boolean handled = true;
                DisplayMetrics displaymetrics = new DisplayMetrics();
                mWindowManager.getDefaultDisplay().getMetrics( displaymetrics );
                float tx, ty;
                tx = event.getX();
                ty = event.getY();
                // The origin is reread on every event and written back unchanged, so resizing
                // never moves the window.
                initialX = params.x;
                initialY = params.y;

                switch( event.getActionMasked() ) {
                    case MotionEvent.ACTION_DOWN:
                        // tx and ty are relative to the handle view, so only the offset from the
                        // press point matters.
                        initialTouchX = tx;
                        initialTouchY = ty;
                        break;
                    case MotionEvent.ACTION_UP:
                        // Persisting on release is what lets the constructor restore this size the
                        // next time the panel is built.
                        Settings.SavePreferences( "wv_panel_width", params.width );
                        Settings.SavePreferences( "wv_panel_height", params.height );
                        Settings.wv_panel_width = params.width;
                        Settings.wv_panel_height = params.height;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int s_width = mMiniBrowserView.getWidth();
                        int s_height = mMiniBrowserView.getHeight();
                    {
                        params.x = initialX;
                        params.y = initialY;
                        // The new size is the current view size plus the finger's offset since the
                        // press, so a 900 px wide view dragged 50 px right becomes 950.
                        params.width = (int) ( tx - initialTouchX ) + s_width;
                        params.height = (int) ( ty - initialTouchY ) + s_height;
                        Log.d( "IDService", "initialTouchX:" + initialTouchX + " params.height:" + params.height + " width:" + params.width );
                        // The layout is only updated while the width stays between a third of the
                        // current width and the screen width, and the height between a third of
                        // the current height and the screen height less 100; outside that range
                        // params keep the rejected values but the window does not change.
                        if( params.width > s_width / 3 && params.width < ( displaymetrics.widthPixels ) && params.height > s_height / 3 && params.height < ( displaymetrics.heightPixels - 100 ) ) {
                            mWindowManager.updateViewLayout( mMiniBrowserView, params );
                        }
                        Log.d( "IDService", "mServiceView.getWidth():" + mMiniBrowserView.getWidth() );
                    }

                    break;
                    default:
                        handled = false;
                        break;

                }
                return handled;
            }

        };
        mMiniBrowserView.findViewById( R.id.iv_win_size ).setOnTouchListener( resize_list );
        mMiniBrowserView.findViewById( R.id.ib_stop_service ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                OnStopService( v );
            }
        } );
        View.OnClickListener clicks = new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Any view other than send and speak is treated as the feeds button and switches
                // to the timeline.
                if( v.getId() == R.id.b_send ) OnClickSend( v );
                else if( v.getId() == R.id.ib_speak ) OnClickInput( v );
                else OnClickTimeline( v );
            }
        };
        mMiniBrowserView.findViewById( R.id.b_send ).setOnClickListener( clicks );
        mMiniBrowserView.findViewById( R.id.ib_speak ).setOnClickListener( clicks );
        mMiniBrowserView.findViewById( R.id.ib_feeds ).setOnClickListener( clicks );
    }


    public void OnStopService( View v ) {

        // Audio is stopped through a script in the timeline page: evaluateJavascript from KitKat
        // on, a javascript: URL before that.
        if( mIDTimelineActivity.mIsAudioPlaying ) {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
                mIDTimelineActivity.mWebView.evaluateJavascript( "StopPlaying()", null );}
            else mIDTimelineActivity.mWebView.loadUrl( "javascript:StopPlaying()" );
        }

        HideImagePanel();
    }

    /**
     * GetContent changes the panel's views, so it runs on the UI thread, one fetch after another.
     */
    public synchronized void GetContentThread() {
        new Thread( new Runnable() {
            @Override
            public void run() {
                Settings.main.runOnUiThread( new Runnable() {
                    public void run() {
                        mIDTimelineActivity.GetContent( null );
                        // An empty result hides the panel only when no track is playing, location
                        // mode is off and the panel is showing; otherwise a non-empty result shows
                        // the panel before the elements are inserted.
                        if( mIDTimelineActivity.mArJO.length() == 0 ) {
                            if(!MainActivity.trackManager.isPlaying && !Settings.LOCATION_MODE && isShown )
                                HideImagePanel();
                            System.gc();
                        } else  {ShowImagePanel();mIDTimelineActivity.InsertElements();System.gc();}
                    }
                } );
            }
        } ).start();
    }

    public void HideImagePanel( ) {
        Settings.main.runOnUiThread( new Runnable() {
            public void run() {
                // WindowManager throws when removing a view that is not attached, so the flag
                // check is required, and it also makes repeated calls harmless.
                if( isShown ) {
                    mWindowManager.removeView( mMiniBrowserView );
                    isShown = false;
                }
            }
        } );

    }

    public void ShowImagePanel( ) {
        Settings.main.runOnUiThread(new Runnable() {
            public void run() {
                // Adding an already attached view throws, hence the guard; focusability is set on
                // every call, whether or not the view was just added.
                if( !isShown ) {
                    mWindowManager.addView( mMiniBrowserView, params );
                    isShown = true;
                }
                mMiniBrowserView.setFocusable(true);
            }
        });

    }


    public void StartChats( TdApi.User user ) {
        Locale ctxtLoc = Settings.main.getResources().getConfiguration().locale;

        // Until the region chat reports itself initialised, its page load and the chat button
        // listener are posted 300 ms after this call, so the chat button does nothing before then.
        if( !mIDRegionChatActivity.isInit ) {
            mMiniBrowserView.postDelayed( new Runnable() {
                @Override
                public void run() {
                    // The region chat page connects its group (RegionChatJSInterface.DocumentReady); the chat
                    // button flips to it.
                    mIDRegionChatActivity.mWebView.LoadUrl( "file:///android_asset/telegram/" + Settings.lang.toLowerCase() + "_chat_3.htm" );
                    mMiniBrowserView.findViewById( R.id.fl_chat_but ).setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick( View v ) {
                            OnClickChat( v );
                        }
                    } );
                }
            }, 300 );

        }
        // Each returned chat is stored in mChatMap by id, so a chat seen twice overwrites its
        // earlier entry.
        mIDRegionChatActivity.getChats( new IDChatActivity.Callback<List<TdApi.Chat>>() {
            @Override
            public void onResult( List<TdApi.Chat> result ) {
                for( TdApi.Chat chat : result ) {
                    Log.d( "getChats", chat.title + " " + chat.id );
                    mIDRegionChatActivity.mChatMap.put( chat.id, chat );
                }

            }
        } );
    }

    public void OnClickTimeline( View v ) {

        mWebViewFlipper.setInAnimation(  AnimationUtils.loadAnimation( MainActivity.context, R.anim.in_from_left ));
        mWebViewFlipper.setOutAnimation( AnimationUtils.loadAnimation( MainActivity.context, R.anim.out_to_right ));

        // showNext is only called when the timeline is not the current view, so a second press on
        // feeds does not flip away from it.
        if( mWebViewFlipper.getCurrentView() != mIDTimelineActivity.mWebView ) {
            mWebViewFlipper.showNext();
        }
        // The dimmed alpha of 0.3 marks the inactive tab; OnClickChat applies the reverse.
        mMiniBrowserView.findViewById(R.id.fl_chat_but).setAlpha(0.3f);
        mMiniBrowserView.findViewById(R.id.ib_feeds).setAlpha(1f);


    }

    public void OnClickChat( View v ) {
        // Jumps straight to the region chat's index instead of stepping, so it lands on the chat
        // from any position.
        mWebViewFlipper.setDisplayedChild( mWebViewFlipper.indexOfChild( mIDRegionChatActivity.mWebView ) );
        mMiniBrowserView.findViewById(R.id.fl_chat_but).setAlpha(1f);
        mMiniBrowserView.findViewById(R.id.ib_feeds).setAlpha(0.3f);
    }

    public void OnClickSend( View v ) {
        EditText et = getInputEditText();
        IDChatActivity cv = getCurChatView();
        // With no chat selected in the current view nothing is sent, but the input is still
        // cleared below.
        if( cv.mTdChat!= null ) {

            // The registry's last message id for this chat is passed along with the text to the
            // view's own send method.
            int msgID = cv.mLastMessageRegistry.getLastMessageId( cv.mTdChat.id );
            if( cv instanceof IDTimelineActivity) {
                IDTimelineActivity fcv = ( IDTimelineActivity ) cv;
                fcv.SendMessageText( cv.mTdChat.id, msgID, et.getText().toString(),fcv );
            }
            if( cv instanceof IDRegionChatActivity) {
                IDRegionChatActivity fcv = ( IDRegionChatActivity ) cv;
                fcv.SendMessageText( cv.mTdChat.id, msgID, et.getText().toString(),fcv );
            }
        }
        et.setText( "" );
        et.invalidate();

        // The field of the same id in the main activity's layout is cleared too, so both inputs
        // end up empty.
        LinearLayout ll = ( ( MainActivity ) MainActivity.context ).findViewById( R.id.ll_placeholder );
        ( ( EditText ) ll.getChildAt( 0 ) ).setText( "" );
    }

    public EditText getInputEditText( ) {
        // Precondition: the first child of ll_placeholder must be an EditText, otherwise the cast
        // throws.
        return ( EditText ) ( ( LinearLayout ) mMiniBrowserView.findViewById( R.id.ll_placeholder ) ).getChildAt( 0 );
    }

    public IDChatActivity getCurChatView(){
        // Any view that is not the timeline web view counts as the region chat.
        return mWebViewFlipper.getCurrentView() == mIDTimelineActivity.mWebView ? mIDTimelineActivity : mIDRegionChatActivity;
    }

    // Starts the speech recognition activity
    public void OnClickInput( View v ) {

        Intent intent = new Intent( RecognizerIntent.ACTION_RECOGNIZE_SPEECH );
        Locale ctxtLoc = Settings.main.getResources().getConfiguration().locale;
        intent.putExtra( RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM );
        // The recogniser is asked for the device locale as a language tag, such as en-US.
        intent.putExtra( RecognizerIntent.EXTRA_LANGUAGE, ctxtLoc.toLanguageTag() );
        try {
            // MainActivity.onActivityResult (request 20) puts the first result into the input.
            Settings.main.startActivityForResult( intent, 20 );
            // Clearing runs only after the start request succeeds; when no recogniser exists the
            // toast is shown and the input keeps its text.
            Settings.main.mMiniBrowser.getInputEditText().setText( "" );
        } catch( ActivityNotFoundException a ) {
            Toast t = Toast.makeText( Settings.main, "Opps! Your device doesn't support Speech to Text", Toast.LENGTH_SHORT );
            t.show();
        }

    }

    public void Tlgrm_SoftInput( Bundle b ) {

        JSONObject jsMsg = new JSONObject();

        try {
            // A failing put is caught and ignored, so a missing text or class value does not stop
            // the caller.
            jsMsg.put( "msg", b.getString( "text" ) );
            jsMsg.put( "class", b.getString( "class" ) );
        } catch ( Exception e ) {
        }

    }

    public Messenger getMessenger( ) {
        // Clients send Messages to this Messenger, and they are dispatched to IncomingHandler on
        // the looper of the thread that built this object.
        return mMessenger;
    }

    class IncomingHandler extends Handler { // Handler of incoming messages from clients.
        @Override
        public void handleMessage( Message msg ) {
            // The input text and cursor are set for every message, whatever its what code, before
            // the switch runs.
            Bundle b = msg.getData();
            String etmsg = b.getString( "text" );
            int start = b.getInt( "start" );
            EditText et = getInputEditText();
            et.setText( etmsg );
            Editable etext = et.getText();
            // The cursor goes one past start, clamped to the text length, so text abc with start 1
            // gives position 2 and start 5 gives 3.
            Selection.setSelection( etext, start + 1 > etext.length() ? etext.length() : start + 1 );
            Tlgrm_SoftInput( b );
            switch( msg.what ) {
                case MSG_REGISTER_CLIENT:
                    // Registering the same replyTo twice adds it twice, so it receives each
                    // broadcast twice; an unregister removes only one entry.
                    mClients.add( msg.replyTo );
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mClients.remove( msg.replyTo );
                    break;
                case MSG_SET_VALUE:
                    // The value is stored and then sent as arg1 to every registered client.
                    mValue = msg.arg1;
                    for( int i = mClients.size() - 1; i >= 0; i-- ) {
                        try {
                            mClients.get( i ).send( Message.obtain( null, MSG_SET_VALUE, mValue, 0 ) );
                        } catch ( RemoteException e ) {
                            // The client is dead.  Remove it from the list; we are going through the list from back to front so this is safe to do inside the loop.
                            mClients.remove( i );
                        }
                    }
                    break;
                default:
                    // Unknown codes go to the base Handler after the input has already been
                    // updated.
                    super.handleMessage( msg );
            }
        }
    }

}
