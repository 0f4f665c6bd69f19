/*
 * Stand-in for geocoderplus's Address (the library is not served): one Geocoding result, with only the
 * getters GeocoderHelper calls.
 */
package com.bricolsoftconsulting.geocoderplus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Address {
    private String formattedAddress, subAdminArea, countryName;
    private final double latitude, longitude;
    private final Area viewPort;

    Address(JSONObject result) throws JSONException {
        formattedAddress = result.optString("formatted_address", null);
        JSONArray components = result.getJSONArray("address_components");
        for (int i = 0; i < components.length(); i++) {
            JSONObject c = components.getJSONObject(i);
            String types = c.getJSONArray("types").toString();
            if (types.contains("\"administrative_area_level_2\""))
                subAdminArea = c.getString("long_name");
            if (types.contains("\"country\""))
                countryName = c.getString("long_name");
        }
        JSONObject geometry = result.getJSONObject("geometry");
        latitude = geometry.getJSONObject("location").getDouble("lat");
        longitude = geometry.getJSONObject("location").getDouble("lng");
        JSONObject vp = geometry.getJSONObject("viewport");
        viewPort = new Area(new Position(vp.getJSONObject("northeast")), new Position(vp.getJSONObject("southwest")));
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public String getSubAdminArea() {
        return subAdminArea;
    }

    public String getCountryName() {
        return countryName;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Area getViewPort() {
        return viewPort;
    }
}
