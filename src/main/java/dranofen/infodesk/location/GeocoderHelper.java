/*
 * Wraps two geocoders: the platform android.location.Geocoder for reverse lookups and fallback
 * name lookups, and the geocoderplus Geocoder for name lookups that also return a viewport.
 * GetRegionFromLocation is a blocking reverse lookup that returns an Addr whose fields are never
 * null. The two SetTask overloads each start a GeocodeTask that looks up either a name or the
 * stored coordinates and reports through Context broadcasts. A "locAddress" intent carries the
 * result, and a "pbText" intent carries a message when a lookup throws IOException. The platform
 * geocoder is created in the constructor, while the geocoderplus instance exists only after
 * SetTask(String) has run.
 */
package dranofen.infodesk.location;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;

import com.bricolsoftconsulting.geocoderplus.Geocoder;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import net.travelnotes.dranofen.R;

public class GeocoderHelper {
    private Geocoder geoCoderPlus = null;
    private android.location.Geocoder geoCoder = null;
    private Context context;
    Intent inText = null;

    public GeocoderHelper(Context ctx) {
        context = ctx;
        geoCoder = new android.location.Geocoder(ctx, Locale.getDefault());
    }

    /**
     * Asks the platform geocoder for at most one address, and returns the default Addr with three
     * empty strings on IOException or when no address comes back. Callers such as
     * OSMManager.ParseRequest can call isEmpty on every field without null checks.
     */
    public Addr GetRegionFromLocation(Location loc) {
        List<android.location.Address> addresses = null;
        Addr addr = new Addr();
        try {
            addresses = geoCoder.getFromLocation(
                    loc.getLatitude(),
                    loc.getLongitude(),
                    // Get just a single address.
                    1);
        } catch (IOException ioException) {
            // Catch network or other I/O problems.
            ioException.printStackTrace();
            return addr;
        }

        if (addresses == null || !(addresses.size() > 0))
            return addr;
        else {
            // Region and country come from the last address and the street from the first. With at
            // most one result requested these are the same element, and any null getter result
            // becomes "".
            addr.region = addresses.get(addresses.size() - 1).getLocality() != null ?
                    addresses.get(addresses.size() - 1).getLocality() : "";
            addr.country = addresses.get(addresses.size() - 1).getCountryName() != null ?
                    addresses.get(addresses.size() - 1).getCountryName() : "";
            addr.street = addresses.get(0).getAddressLine(0) != null ?
                    addresses.get(0).getAddressLine(0) : "";
        }
        return addr;
    }

    /**
     * Inner, non-static class, so an Addr is created through a GeocoderHelper instance. Every
     * field starts as "".
     */
    public class Addr {
        public String country = "", region = "", street = "";
    }

    /**
     * Forward lookup by place name. A fresh geocoderplus instance with the default locale is made
     * on every call, and the task's by-name branch relies on it.
     */
    public void SetTask(String address) {
        geoCoderPlus = new Geocoder(Locale.getDefault());
        geoCoderPlus.setLocale(Locale.getDefault());

        GeocodeTask geocodeTask = new GeocodeTask();
        String[] strAr = {address, Locale.getDefault().toString()};
        // From Honeycomb on, AsyncTask.execute runs tasks one after another. The thread-pool
        // executor lets several geocode tasks run at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            geocodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strAr);
        else
            geocodeTask.execute(strAr);
    }

    double cur_latitude;
    double cur_longitude;

    /**
     * The coordinates are stored in shared fields, and each task keeps the ones it was created
     * with, so a second call before the task runs does not change what it looks up. "empty"
     * selects the reverse-lookup branch. An address string equal to "empty" passed to
     * SetTask(String) takes the same branch.
     */
    public void SetTask(double lat, double lng) {
        cur_latitude = lat;
        cur_longitude = lng;
        GeocodeTask geocodeTask = new GeocodeTask();
        String[] strAr = {"empty", Locale.getDefault().toString()};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            geocodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strAr);
        else
            geocodeTask.execute(strAr);
    }

    /**
     * Runs a lookup off the UI thread and fills one "locAddress" intent, which is broadcast at the
     * end of doInBackground. Each lookup path can instead return early, sending no "locAddress"
     * intent at all.
     */
    class GeocodeTask extends AsyncTask<String, String, Void> {
        List<Address> addresses = null;
        List<com.bricolsoftconsulting.geocoderplus.Address> addresses_plus = null;
        Intent inText = new Intent("locAddress");
        Location loc;
        // the coordinates as they were when the task was created
        double cur_latitude = GeocoderHelper.this.cur_latitude, cur_longitude = GeocoderHelper.this.cur_longitude;

        @Override
        protected void onPreExecute() {
        };

        @Override
        protected Void doInBackground(String... args) {
            String locationName = new String(args[0]);
            String locale = args[1];
            Resources resources;
            // The first argument is a place name, or "empty" to request a reverse lookup of the
            // captured coordinates. The second argument is the locale string echoed back in the
            // broadcast.
            if (!args[0].equals("empty")) {
                try {
                    inText.putExtra("method", "by_name");
                    addresses_plus = geoCoderPlus.getFromLocationName(locationName);
                    inText.putExtra("location_mode", false);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    resources = context.getResources();
                    String msg = resources.getString(R.string.geocoder_unavailable);
                    Intent in = new Intent("pbText");
                    in.putExtra("element", "pb");
                    in.putExtra("text", msg);
                    inText.putExtra("locale", locale);
                    context.sendBroadcast(in);
                    Location loc = new Location("gps");
                    loc.setLatitude(cur_latitude);
                    loc.setLongitude(cur_longitude);
                    try {
                        addresses = geoCoder.getFromLocationName(locationName, 1);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    if (addresses == null) return null;
                }
                try {
                    // At most one list is non-null here. The platform list is filled only after
                    // the geocoderplus call threw, and that throw leaves addresses_plus null.
                    if (addresses != null && addresses.size() > 0) {
                        inText.putExtra("address", addresses.get(0).getAddressLine(0) == null ? "" : addresses.get(0).getAddressLine(0));
                        inText.putExtra("region", addresses.get(0).getSubAdminArea() == null ? "" : addresses.get(0).getSubAdminArea());
                        inText.putExtra("country", addresses.get(0).getCountryName() == null ? "" : addresses.get(0).getCountryName());
                        inText.putExtra("lat", addresses.get(0).getLatitude());
                        inText.putExtra("lng", addresses.get(0).getLongitude());
                        // The platform geocoder gives no viewport, so the span extras are sent
                        // empty. The geocoderplus branch sends the viewport corners instead.
                        inText.putExtra("lat_span", "");
                        inText.putExtra("lng_span", "");
                    }
                    if (addresses_plus != null && addresses_plus.size() > 0) {
                        inText.putExtra("address", addresses_plus.get(0).getFormattedAddress() == null ? "" : addresses_plus.get(0).getFormattedAddress());
                        inText.putExtra("region", addresses_plus.get(0).getSubAdminArea() == null ? "" : addresses_plus.get(0).getSubAdminArea());
                        inText.putExtra("country", addresses_plus.get(0).getCountryName() == null ? "" : addresses_plus.get(0).getCountryName());
                        inText.putExtra("lat", addresses_plus.get(0).getLatitude());
                        inText.putExtra("lng", addresses_plus.get(0).getLongitude());
                        // Viewport corners, north-east and south-west, of the first geocoderplus
                        // result. The caller can use them to frame the found place.
                        inText.putExtra("lat_ne", addresses_plus.get(0).getViewPort().getNorthEast().getLatitude());
                        inText.putExtra("lng_ne", addresses_plus.get(0).getViewPort().getNorthEast().getLongitude());
                        inText.putExtra("lat_sw", addresses_plus.get(0).getViewPort().getSouthWest().getLatitude());
                        inText.putExtra("lng_sw", addresses_plus.get(0).getViewPort().getSouthWest().getLongitude());
                    }
                } catch (ClassCastException e) {
                    return null;
                }
            } else {
                try {
                    inText.putExtra("method", "by_loc");
                    // Up to two addresses are requested for the captured coordinates rather than
                    // for the current field values.
                    addresses = geoCoder.getFromLocation(
                            cur_latitude,
                            cur_longitude,
                            2);
                } catch (IOException e) {
                    e.printStackTrace();
                    resources = context.getResources();
                    String msg = resources.getString(R.string.geocoder_unavailable);
                    Intent in = new Intent("pbText");
                    in.putExtra("element", "pb");
                    in.putExtra("text", msg);
                    inText.putExtra("locale", locale);
                    context.sendBroadcast(in);
                    // An I/O failure in reverse mode sends only the "pbText" notice and no
                    // "locAddress" broadcast.
                    return null;
                }
                if (addresses != null)
                    try {
                        if (addresses.size() > 0) {
                            // The reverse branch uses the key "street_address" where the by-name
                            // branch uses "address". Receivers can tell them apart by the "method"
                            // extra. Street line and locality come from the last result, and
                            // country from the first.
                            inText.putExtra("street_address", addresses.get(addresses.size() - 1).getAddressLine(0) != null ? addresses.get(addresses.size() - 1).getAddressLine(0) : "");
                            inText.putExtra("region", addresses.get(addresses.size() - 1).getLocality() != null ? addresses.get(addresses.size() - 1).getLocality() : "");
                            inText.putExtra("country", addresses.get(0).getCountryName() != null ? addresses.get(0).getCountryName() : "");
                            inText.putExtra("lat", cur_latitude);
                            inText.putExtra("lng", cur_longitude);
                        }
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
            }
            // Every path that gets here sends "locAddress" exactly once, tagged with the caller's
            // locale.
            inText.putExtra("locale", locale);
            context.sendBroadcast(inText);
            return null;
        }

    }
}
