/*
 * Stand-in for geocoderplus's Geocoder (the library is not served). It asks the Geocoding web service at
 * Settings.google_api_path (geocode/json?address=...; under the launcher and tests the replacement
 * server) and turns its results into Addresses. Only the members GeocoderHelper calls; no reverse
 * lookup, region bias or retries.
 */
package com.bricolsoftconsulting.geocoderplus;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import dranofen.infodesk.Settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Geocoder {
    private Locale locale;

    public Geocoder(Locale locale) {
        this.locale = locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /** Empty when nothing is found; IOException when the service can't be reached or refuses. */
    public List<Address> getFromLocationName(String locationName) throws IOException {
        String url = Settings.google_api_path + "maps/api/geocode/json?address=" + URLEncoder.encode(locationName, "UTF-8")
                + "&language=" + locale.getLanguage();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        List<Address> list = new ArrayList<Address>();
        try (InputStream is = conn.getInputStream(); Scanner sc = new Scanner(is, "UTF-8")) {
            JSONObject reply = new JSONObject(sc.useDelimiter("\\A").hasNext() ? sc.next() : "");
            String status = reply.getString("status");
            if (!status.equals("OK") && !status.equals("ZERO_RESULTS"))
                throw new IOException("Geocoding status " + status);
            JSONArray results = reply.getJSONArray("results");
            for (int i = 0; i < results.length(); i++)
                list.add(new Address(results.getJSONObject(i)));
        } catch (JSONException e) {
            throw new IOException("Bad geocoding reply", e);
        } finally {
            conn.disconnect();
        }
        return list;
    }
}
