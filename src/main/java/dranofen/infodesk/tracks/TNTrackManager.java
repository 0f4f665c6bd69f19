/*
 * Reads GPX track files into lists of Location points, writes new route files from coordinate
 * lists and replays a point list into MainActivity one point at a time. BuildRouteSaveFile fills
 * the bundled template and writes it to the tracks directory. It then inserts a database row,
 * broadcasts "GPXDownloadFinished" and starts replaying the new file through GetTrackThread.
 * Playback state is cur_gpxList, isPlaying and mPlayed. LoopLocationList sets isPlaying, smooths
 * the first leg with SmoothPath and installs a listener whose onEvent calls playNext, which
 * consumes the list head until the list is empty and then calls stopTrack. BuildRouteGoogle turns
 * the stored route points into a directions request that GoogleDirectionManager builds and parses.
 */
package dranofen.infodesk.tracks;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import dranofen.infodesk.MainActivity;
import dranofen.infodesk.Settings;
import dranofen.infodesk.json.GoogleDirectionManager;
import dranofen.infodesk.utils.Utilities;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TNTrackManager
{
    /**
     * True from a LoopLocationList call on a non-empty list until stopTrack; MoveLocationPath does
     * nothing while it is set.
     */
    public boolean isPlaying = false;
    /**
     * Queue of points still to replay, with the next one at index 0; playTrack swaps in a new list
     * object, so the synchronized blocks on this field lock whichever list is current at that
     * moment.
     */
    List<Location> cur_gpxList = null;
    /**
     * Position captured at construction, used by MoveLocationPath as the start point when
     * main.cur_location is null.
     */
    Location last_loc = null;
    /**
     * Prefix for the database description in BuildRouteSaveFile; it is reset to empty after every
     * successful save.
     */
    String address_0 = "";
    /**
     * Gate checked by the playback listener together with the audio state before it advances to
     * the next point.
     */
    public boolean isNextTrack = true;
    /**
     * Point source for isInLine.
     */
    Gpx myTrack = new Gpx();
    OnNextTrackEventListener mNextTrackListener;
    public GoogleDirectionManager mGoogleDirectionManager=null;
    /**
     * The file most recently written by BuildRouteSaveFile.
     */
    File newxmlfile;
    public ArrayList<String> mPlayed;
    MainActivity main;

    /**
     * ctx must be a MainActivity, otherwise the cast throws ClassCastException.
     */
    public TNTrackManager( Context ctx )
    {

        main = (MainActivity) ctx;
        last_loc = main.gps_location;
        mPlayed = new ArrayList<>();
        mGoogleDirectionManager = new GoogleDirectionManager( main );
        cur_gpxList = new ArrayList<>();
    }

    /**
     * Returns a Gpx that is never null; on any caught error it keeps whatever points were added
     * before the failure, and each Location's provider string is set to the "lat:lon" text.
     */
    private Gpx decodeGPX( File file )
    {
        Gpx gpx= new Gpx();
        gpx.list = new ArrayList<>();

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Reject DOCTYPE declarations so track files cannot pull in external entities
        try
        {
            // Parsers that do not know this feature throw ParserConfigurationException, and the
            // fallback then only turns off entity expansion.
            dbFactory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
        } catch( ParserConfigurationException e )
        {
            dbFactory.setExpandEntityReferences( false );
        }
        // The stream is closed whether the read succeeds or fails.
        try( FileInputStream fileInputStream = new FileInputStream( file ) )
        {
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse( fileInputStream );

            Element elementRoot = doc.getDocumentElement();
            NodeList nodelist;
            Node node;
            NamedNodeMap attributes;

            nodelist = elementRoot.getElementsByTagName( "color" );
            // The color is parsed before any point, so an unparsable color string throws
            // IllegalArgumentException, which is caught below and leaves the point list empty.
            if( nodelist.getLength() > 0 && nodelist.item( 0 ).getTextContent() != null ) gpx.color = Color.parseColor( nodelist.item( 0 ).getTextContent() );

            nodelist = elementRoot.getElementsByTagName( "trkpt" );
            // Files written by BuildRouteSaveFile hold rtept elements, so routes are read through
            // this fallback when no trkpt exists.
            if( nodelist.getLength() == 0 ) nodelist = elementRoot.getElementsByTagName( "rtept" );

            Double newLatitude_double = 0.0;
            Double newLongitude_double = 0.0;

            for( int i = 0; i < nodelist.getLength(); i++ )
            {
                node = nodelist.item( i );
                attributes = node.getAttributes();
                String newLatitude = attributes.getNamedItem( "lat" ).getTextContent();
                newLatitude_double = Double.parseDouble( newLatitude );
                String newLongitude = attributes.getNamedItem( "lon" ).getTextContent();
                newLongitude_double = Double.parseDouble( newLongitude );
                Location newLocation = new Location( newLatitude + ":" + newLongitude );
                newLocation.setLatitude( newLatitude_double.doubleValue() );
                newLocation.setLongitude( newLongitude_double.doubleValue() );

                gpx.list.add( newLocation );
            }
        } catch( ParserConfigurationException e )
        {
            e.printStackTrace();
        } catch( FileNotFoundException e )
        {
            e.printStackTrace();
        } catch( SAXException e )
        {
            e.printStackTrace();
        } catch( IOException e )
        {
            e.printStackTrace();
        } catch( IllegalArgumentException | NullPointerException e )
        {
            // A bad color, a malformed coordinate or a point without lat or lon ends the read.
            e.printStackTrace();
        }
        return gpx;
    }

    /**
     * Only category 100 maps to a path (the local tracks directory); any other category returns
     * null, while a missing or unreadable file returns an empty list.
     */
    public ArrayList<LatLng> GetGPXPath( int cat, String filename )
    {
        ArrayList<LatLng> waypoints = new ArrayList<>();

        String path = null;
        if( cat == 100 )
        path = Settings.local_tracks_dir+ "/" + filename;

        if( path == null ) return null;

        File gpxFile = new File( path );
        Gpx gpx = decodeGPX( gpxFile );

        for( Location loc : gpx.list )
        {
            LatLng gp = new LatLng( loc.getLatitude(), loc.getLongitude() );

            waypoints.add( gp );

        }
        return waypoints;
    }

    public void BuildRouteGPSaveFile( ArrayList<LatLng> gpAr )
    {
        ArrayList<double[]> dAr = new ArrayList<>();
        for( LatLng gp : gpAr )
        {
            dAr.add( new double[] { gp.latitude, gp.longitude } );
        }
        BuildRouteSaveFile( dAr );
    }

    /**
     * dAr must hold at least one point, because dAr.get(0) on an empty list throws
     * IndexOutOfBoundsException and none of the catch clauses below handle it.
     */
    public void BuildRouteSaveFile( ArrayList<double[]> dAr )
    {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

        try
        {
            AssetManager am = main.getAssets();
            InputStream fileInputStream = am.open( "templates/track.gpx" );

            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse( fileInputStream );
            fileInputStream.close();

            Element elementRoot = doc.getDocumentElement();
            NodeList nodelist;
            Node node;
            nodelist = elementRoot.getElementsByTagName( "rte" );
            // The template must contain an rte element; every generated rtept is appended to the
            // first one found.
            node = getNode( "rte", nodelist );

            double av_lat = 0, av_lng = 0;
            double distance = 0;
            float ambit = 0;

            int i = 0;
            double lat_0 = dAr.get( 0 )[ 0 ], lng_0 = dAr.get( 0 )[ 1 ];

            double firstLat = dAr.get( 0 )[ 0 ];
            double firstLng = dAr.get( 0 )[ 1 ];

            double lat_prev = dAr.get( 0 )[ 0 ], lng_prev = dAr.get( 0 )[ 1 ];

            for( double[] da : dAr )
            { 
                double lat = da[ 0 ];
                double lng = da[ 1 ];

                Element new_node = doc.createElement( "rtept" );

                new_node.setAttribute( "lat", String.valueOf( lat ) );
                new_node.setAttribute( "lon", String.valueOf( lng ) );
                node.appendChild( new_node );

                av_lat += da[ 0 ];
                av_lng += da[ 1 ];

                float[] results = new float[ 1 ];

                // ambit is the largest distance from the start over every point.
                if( i > 0 )
                {
                    Location.distanceBetween( lat, lng, lat_prev, lng_prev, results );
                    distance += results[ 0 ];

                    Location.distanceBetween( lat_0, lng_0, lat, lng, results );

                    if( results[ 0 ] > ambit ) ambit = results[ 0 ];
                }

                lat_prev = da[ 0 ];
                lng_prev = da[ 1 ];

                i++;
            }
            anchor = 0;

            float[] results = new float[ 1 ];
            Location.distanceBetween( lat_0, lng_0, lat_prev, lng_prev, results );

            Date date = new Date( System.currentTimeMillis() );
            // Twelve-digit timestamp, to the second, that goes into the file name together with
            // the start coordinates.
            String formattedDate = DateFormat.format( "yyMMddHHmmss", date ).toString();

            String gpxName = Utilities.getFileName( String.valueOf( lat_0 ), String.valueOf( lng_0 ), formattedDate, "." + Settings.track_format );
            newxmlfile = new File( Settings.local_tracks_dir+ "/" + gpxName );

            // Removing any existing file with the same name makes the new output replace it
            // instead of mixing with old content.
            newxmlfile.delete();

            FileOutputStream fileos = new FileOutputStream( newxmlfile );
            OutputStreamWriter osw = new OutputStreamWriter( fileos );
            osw.write( getStringFromDocument( doc ) );
            osw.flush();
            osw.close();

            String street= Settings.getCurStreet();
            if(street==null) street="";
            String country=  Settings.getCountry();
            if(country==null) country="";
            String region=  Settings.getRegion();
            if(region==null) region="";

            String description;
            // Falls back to the file name only when both the pending address and the current
            // street are empty.
            if( address_0.isEmpty() && street.isEmpty() )
                description= gpxName;
                else
                    description= address_0 + " - " + Settings.getCurStreet();

            ContentValues cv = main.sa.createInsertContentValues( String.valueOf( lat_0 ), String.valueOf( lng_0 ), "14", gpxName, newxmlfile.length(), newxmlfile.getAbsolutePath(), Utilities.md5( newxmlfile.getPath() ), 5, description, country, region, description, String.valueOf( ambit ) );

            // Total path length in metres, rounded, so 1234.6 is stored as 1235.
            cv.put( "info_0", (int) Math.round( distance ) );//round decimal
            cv.put( "status", "1" );
            int insertedId = (int) main.sa.insertDBItem( cv );

            address_0 = "";

            Intent intent = new Intent( "GPXDownloadFinished" );
            intent.putExtra( "filename", gpxName );

            LocalBroadcastManager.getInstance( main ).sendBroadcast( intent );

            main.displayObjects.DisplayObjectsMethod();

            // Starts replaying the saved route at once, stopping any track that is already
            // playing.
            GetTrackThread( newxmlfile.getAbsolutePath() );
        } catch( ParserConfigurationException e )
        {
            e.printStackTrace();
        } catch( FileNotFoundException e )
        {
            e.printStackTrace();
        } catch( SAXException e )
        {
            e.printStackTrace();
        } catch( IOException e )
        {
            e.printStackTrace();
        }


    }

    int anchor = 0;
    double angle_a = 0;

    /**
     * Measures the angle from point i-2 to point i as atan(|dLat|/|dLng|), which lies between 0
     * and pi/2, and reports whether it is within 3% of angle_i around the stored angle_a. For
     * example, with angle_a 0.5 and angle_i 0.51 the band is 0.4847 to 0.5153, so the result is
     * true. An index below 2 throws IndexOutOfBoundsException, which is swallowed, and the result
     * is false.
     */
    private boolean isInLine( int i )
    {
        boolean res = false;
        try
        {
            anchor = i - 2;
            double lat_a = myTrack.list.get( anchor ).getLatitude();
            double lng_a = myTrack.list.get( anchor ).getLongitude();
            double lat_i = myTrack.list.get( i ).getLatitude();
            double lng_i = myTrack.list.get( i ).getLongitude();
            double angle_i = Math.atan( ( Math.abs( lat_i - lat_a ) ) / ( Math.abs( lng_i - lng_a ) ) );

            // While angle_a is still 0 the call only records the angle and returns false.
            if( angle_a != 0 )
            {
                res = ( angle_i >= ( angle_a - 0.03 * angle_i ) && angle_i <= ( angle_a + 0.03 * angle_i ) );
                if( res ) return res;
                anchor = i;
            }
            angle_a = angle_i;
        } catch( IndexOutOfBoundsException e )
        {
        }


        return res;
    }

    /**
     * Matches node names case-insensitively and returns the first match, or null when none
     * matches.
     */
    protected Node getNode( String tagName, NodeList nodes )
    {
        for( int x = 0; x < nodes.getLength(); x++ )
        {
            Node node = nodes.item( x );
            if( node.getNodeName().equalsIgnoreCase( tagName ) )
            {
                return node;
            }
        }

        return null;
    }

    /**
     * Serializes the DOM with the default Transformer and returns null if the transform fails.
     */
    public String getStringFromDocument( Document doc )
    {
        try
        {
            DOMSource domSource = new DOMSource( doc );
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult( writer );
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform( domSource, result );
            return writer.toString();
        } catch( TransformerException ex )
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Clears the queue and the played list under the current list's lock, so playback stops at the
     * next listener event.
     */
    public void stopTrack()
    {
        synchronized( cur_gpxList )
        {
            cur_gpxList.clear();
            isPlaying = false;
            mPlayed.clear();
        }
    }

    /**
     * Builds a two-point path from the current position to loc and replays it; this method locks
     * the manager itself, not cur_gpxList.
     */
    public synchronized void  MoveLocationPath( Location loc )
    {
        if( !isPlaying )
        {
            cur_gpxList.clear();

            cur_gpxList.add( main.cur_location == null ? last_loc : main.cur_location );
            cur_gpxList.add( loc );
            LoopLocationList();
        }
    }

    /**
     * Returns true only when there is something to play, and replaces any previous listener each
     * time. The listener advances only when no audio file is playing and isNextTrack is set.
     */
    public boolean LoopLocationList()
    {
        boolean res = false;
        mPlayed.clear();
        isPlaying = true;

        if( cur_gpxList.size() > 0 )
        {
            SmoothPath();

            setNextTrackEventListener( new OnNextTrackEventListener()
            {
                @Override
                public void onEvent()
                {

                    if( !main.audioManager.IsFilePlaying() && isNextTrack )
                    {
                        playNext();
                    }

                }//onEvent
            } );

            res = true;
        }
        else
        {
            cur_gpxList.clear();
            isPlaying = false;
        }


        return res;
    }


    /**
     * Densifies only the first leg, between index 0 and index 1. For example, a 100 m leg with
     * MIN_DIST 20 gives iter 5, so five points are inserted after the head at 1/5, 2/5 and so on
     * up to 5/5 of the way. The last inserted point repeats next_loc's coordinates. iter is capped
     * at 10, and an iter of 2 inserts nothing.
     */
    private void SmoothPath()
    {
        Location next_loc = null;
        Location cur_loc = null;
        float distance = 0;

        try
        {
            if( cur_gpxList.size() <= 1 )
            {
                Log.d( "", "" );
                return;
            }
            next_loc = cur_gpxList.get( 1 );
            cur_loc = cur_gpxList.get( 0 );
            distance = cur_loc.distanceTo( next_loc );

            // Points closer than half a metre are merged by dropping the second one.
            if( distance <= 0.5 )
            {
                cur_gpxList.remove( 1 );
                return;
            }
        }
        catch( NullPointerException e )
        {
            // A null entry at index 0 or 1 makes distanceTo throw; the list is rebuilt from the
            // non-null values read so far, which drops every later point.
            cur_gpxList.clear();
            if( cur_loc != null ) cur_gpxList.add( cur_loc );
            if( next_loc != null ) cur_gpxList.add( next_loc );
            return;
        }

        int iter = ( int ) ( distance / Settings.MIN_DIST );
        if( iter > 1 )
        {




            if( iter > 10 )
                iter = 10;

            synchronized( cur_gpxList )
            {
                double delta_lat=Math.abs( ( cur_loc.getLatitude() - next_loc.getLatitude() ) ) / iter ;
                // The deltas are absolute values, so the direction of each axis is kept
                // separately; a zero difference gives sign -1, but its delta is 0, so it has no
                // effect.
                int lat_sign=next_loc.getLatitude() - cur_loc.getLatitude() <= 0 ? -1 : 1;

                double delta_lng=Math.abs( ( cur_loc.getLongitude() - next_loc.getLongitude() ) ) / iter ;
                int lng_sign=next_loc.getLongitude() - cur_loc.getLongitude() <= 0 ? -1 : 1;

                if( iter > 2 )
                {
                    List<Location> gpxList= new ArrayList<>();

                    for( int i = 1; i <= iter; i++ )
                    {

                        Location loc = new Location( LocationManager.GPS_PROVIDER );

                        loc.setLatitude( cur_loc.getLatitude() + lat_sign*( i * delta_lat ) );
                        loc.setLongitude( cur_loc.getLongitude() + lng_sign* ( i * delta_lng ) );

                        gpxList.add( loc );
                    }//for

                    cur_gpxList.addAll( 1, gpxList );
                }//>2
            }
        }//if( iter > 1 )
    }

    /**
     * Runs synchronously on the caller's thread: it stops any current playback, then loads and
     * starts the file at path.
     */
    public void GetTrackThread( String path )
    {
        if( isPlaying )
        {
            stopTrack();
        }

        playTrack( path );
    }

    /**
     * Returns false and leaves the current list untouched when path is not an existing regular
     * file.
     */
    private boolean playTrack( String path )
    {
        boolean res = false;
        File gpxFile = new File( path );
        if( gpxFile.isFile() )
        {
            Gpx gpx = decodeGPX( gpxFile );

            cur_gpxList = null;
            cur_gpxList = path.isEmpty() ? main.sa.getAllObjectsArray() : gpx.list;
            res = LoopLocationList();
        }

        return res;
    }

    /**
     * Feeds the head point to MainActivity as the current location and then removes it; the next
     * call after the list empties calls stopTrack.
     */
    private void playNext()
    {
        if( cur_gpxList != null )
        {
            if( isPlaying )
            {
                if( cur_gpxList.size() > 0 )
                {
                    Location loc = cur_gpxList.get( 0 );

                    main.SetCurLocation( loc );
                    main.LocationChange( loc );
                    // remove(Object) drops the first equal element, which is the head just played.
                    cur_gpxList.remove( loc );
                    System.gc();
                }
                else
                {
                    stopTrack();
                }
            }
        }
    }


    public OnNextTrackEventListener getNextTrackListener()
    {
        return mNextTrackListener;
    }

    public interface OnNextTrackEventListener
    {
        void onEvent();
    }

    public boolean isNextTrackListener()
    {
        boolean res = false;
        if( mNextTrackListener != null ) res = true;

        return res;
    }

    public void setNextTrackEventListener( OnNextTrackEventListener eventListener )
    {
        mNextTrackListener = eventListener;
    }




    /**
     * The first point becomes the origin and the last one the destination, while up to 25
     * following points are added to via, each ending in "|". For P0, P1 and P2: org "lat0,lng0",
     * via "lat1,lng1|lat2,lng2|", dest "lat2,lng2". A single point gives org a trailing comma with
     * empty via and dest, and no points sends no request.
     */
    public void BuildRouteGoogle()
    {
        String via = "", org = "", dest = "";
        Vector<LatLng> vgp = main.sa.GetRoutePoints( null );

        Iterator<LatLng> i = vgp.iterator();
        if( i.hasNext() )
        {
            LatLng gp = i.next();
            org = String.valueOf( gp.latitude ) + "," + String.valueOf( gp.longitude ) + ( i.hasNext() ? "" : "," );

            int ind = 0;

            while( i.hasNext() )
            {
                LatLng gp1 = i.next();

                if( ind < 25 ) via += String.valueOf( gp1.latitude ) + "," + String.valueOf( gp1.longitude ) + "|";

                dest = String.valueOf( gp1.latitude ) + "," + String.valueOf( gp1.longitude );
                ind++;
            }

           String url =  mGoogleDirectionManager.BuildRequest( org, dest, via );
           SendAsyncReqGoogle(url);
        }
    }

    /**
     * Uses one retry and a 1000 ms timeout on a new single-thread executor per call. Only a
     * JSONObject success body reaches ParseRequest; the other callbacks just log.
     */
    public void SendAsyncReqGoogle( String url )
    {

        final AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

        asyncHttpClient.setMaxRetriesAndTimeout( 1, 1000 );
        asyncHttpClient.setThreadPool( Executors.newSingleThreadExecutor() );
        asyncHttpClient.get( url, new JsonHttpResponseHandler()
        {
            @Override
            public void onStart()
            {
                Log.d( "InsertObjectsItem", "onStart" );
            }

            @Override
            public void onRetry( int retryNo )
            {
                // called when request is retried
                Log.d( "InsertObjectsItem", "onRetry" );

            }

            @Override
            public void onSuccess( int statusCode, Header[] headers, JSONObject json )
            {
                mGoogleDirectionManager.ParseRequest( json );
            }

            @Override
            public void onFinish()
            {
                Log.d( "InsertObjectsItem", "onFinish" );
                super.onFinish();
            }

            @Override
            public void onFailure( int statusCode, Header[] headers, String responseString, Throwable throwable )
            {
                Log.d( "InsertObjectsItem", "onFailure:" + throwable.getMessage() );
                super.onFailure( statusCode, headers, responseString, throwable );
            }
        } );
    }

    /**
     * color stays 0 when the file has no color element.
     */
    public class Gpx
    {
        public List<Location> list = new ArrayList<>();
        int color = 0;
    }
}
