/*
 * Holds one map object's data: its position, file details, owner, category, ranking and its Google
 * Maps marker. It is built either from a database cursor row, with columns read by name, or from
 * just a URL, filename and title. SetMarker and GetDistanceToCurLoc connect the object to the map
 * and to the activity's current location.
 */
package dranofen.infodesk.map;

import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import dranofen.infodesk.MainActivity;
import dranofen.infodesk.Settings;

public class IDObject
{
    public int id;
    public double lat=0.0;
    public double lng=0.0;
    public String url,title="";
    public String filename="";
    public String filepath;
    public int filesize=0;
    int pos;
    public int ambit;
    public int category;
    public byte[] logo_data;

    public String hash;
    public int status;
    public int type;
    public float rank;

    public String cat_name;
    public String owner;
    public String owner_email;
    public String favorites;

    public int info_0;
    public String info_1,info_2;


    /**
     * Static, so one flag is shared by every object.
     */
    public static boolean bOverDraw=false;

    /**
     * Only favorites and cat_name are checked for presence, because getColumnIndex returns -1 for
     * a missing column. Every other column named here has to exist in the query result.
     */
    public IDObject(Cursor cur)
    {
        id=cur.getInt(cur.getColumnIndex("_id"));
        filename = cur.getString(cur.getColumnIndex("filename"));
        filesize = cur.getInt(cur.getColumnIndex("filesize"));
        filepath = cur.getString(cur.getColumnIndex("filepath"));
        hash=cur.getString(cur.getColumnIndex("hash"));
        title = cur.getString(cur.getColumnIndex("title"));
        ambit=cur.getInt(cur.getColumnIndex("ambit"));
        category=cur.getInt(cur.getColumnIndex("category"));
        lat=cur.getDouble(cur.getColumnIndex("latitude"));
        lng=cur.getDouble(cur.getColumnIndex("longitude"));
        url=cur.getString(cur.getColumnIndex("url"));
        status=cur.getInt(cur.getColumnIndex("status"));
        owner=cur.getString(cur.getColumnIndex("owner"));
        owner_email=cur.getString(cur.getColumnIndex("owner_email"));
        logo_data = cur.getBlob(cur.getColumnIndex("logo"));
        type=cur.getInt(cur.getColumnIndex("content_type"));
        rank=cur.getFloat(cur.getColumnIndex("rank"));
        info_0=cur.getInt(cur.getColumnIndex("info_0"));info_1= cur.getString(cur.getColumnIndex("info_1"));
        info_2= cur.getString(cur.getColumnIndex("info_2"));

        if(cur.getColumnIndex("favorites")!=-1)
        favorites=cur.getString(cur.getColumnIndex("favorites"));
        if(cur.getColumnIndex("cat_name")!=-1)
            cat_name=cur.getString(cur.getColumnIndex("cat_name"));

        // the user's own objects in location mode get status 10 and a doubled ambit
        if(Settings.USER_ID.equals(owner)
                && Settings.LOCATION_MODE )
        {
            status=10;ambit*=2;
        }



    }
    /**
     * Leaves position, ids and counters at their field defaults; lat and lng stay 0.0.
     */
    public IDObject(String url, String filename, String title){
        this.url=url;
        this.filename=filename;
        this.title=title;
    }
    /**
     * Builds a fresh Location tagged with the GPS provider name, and sets only latitude and
     * longitude.
     */
    public Location getLocation()
    {
        Location loc=new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        return loc;
    }

    private Circle circle;
    public Polyline polyline;
    public Circle getCircle(){return circle;}

    /**
     * The first marker passed in is adopted. Later calls keep that marker and ignore m, but always
     * apply the new alpha and position.
     */
    public void SetMarker(Marker m,LatLng gp, float alpha)
    {
        if(marker==null)
        {
            marker=m;
        }
        marker.setAlpha(alpha);
        marker.setPosition(gp);
    }
    /**
     * Returns the distance in metres from the activity's current location, which must not be null.
     */
    public float GetDistanceToCurLoc()
    {
        Location loc=new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        return MainActivity.cur_location.distanceTo(loc);
    }
    public boolean isShowSurvey=false;
    /**
     * Null until SetMarker first runs; IDMapView dereferences it when clearing markers.
     */
    public Marker marker = null;

    private View.OnClickListener InfoWinListener;

    private LinearLayout info_win;

}
