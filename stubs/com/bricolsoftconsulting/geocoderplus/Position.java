/*
 * Stand-in for geocoderplus's Position (the library is not served): a point, with only the getters
 * GeocoderHelper calls.
 */
package com.bricolsoftconsulting.geocoderplus;

import org.json.JSONException;
import org.json.JSONObject;

public class Position {
    private final double latitude, longitude;

    Position(JSONObject latLng) throws JSONException {
        latitude = latLng.getDouble("lat");
        longitude = latLng.getDouble("lng");
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
