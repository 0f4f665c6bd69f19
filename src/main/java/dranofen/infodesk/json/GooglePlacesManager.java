/*
 * Turns a map rectangle into Google Places searches for one category, fetches details for every
 * place found, and stores each detailed place as a row in the "objects" table. Request derives a
 * centre and a radius from the rectangle's two corners and picks one or more search URLs for the
 * category. It calls SendRequest once per URL. SendRequest reads each search reply and queues a
 * details request per place_id, passing cat and map_id along. ParseRequest maps one details reply
 * to ContentValues, or clears Settings.UseGoogleData when the quota status comes back.
 */
package dranofen.infodesk.json;

import android.content.ContentValues;

import com.loopj.android.http.RequestParams;

import dranofen.infodesk.MainActivity;
import dranofen.infodesk.Settings;
import dranofen.infodesk.utils.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlacesManager {

	/**
	 * Used by every search URL and by each details request built in SendRequest.
	 */
	String api_key="YOUR_API_KEY";
	/**
	 * Used only to post the icon update in ParseRequest; SendRequest goes through Settings.main
	 * instead.
	 */
	MainActivity main;
	
	public GooglePlacesManager(MainActivity main) {
		this.main=main;
	}
		
	public void Request(int cat, String sLatLng, String map_id) {// sLatLng: lat_1_lng_1_lat_2_lng_2
		// Needs at least four numeric parts. Fewer parts throw ArrayIndexOutOfBoundsException and
		// a non-number throws NumberFormatException; neither is caught here. Negative coordinates
		// split correctly because the separator is "_".
		String[] splited = sLatLng.split("_");
		double lat_1 = Double.parseDouble(splited[0]);
		double lng_1 = Double.parseDouble(splited[1]);
		double lat_2 = Double.parseDouble(splited[2]);
		double lng_2 = Double.parseDouble(splited[3]);
		// Radius is half the corner-to-corner distance times 1000, printed with two decimals.
		// Longitude goes before latitude in the call. The replace turns a locale's decimal comma
		// into a dot, so "1234,50" becomes "1234.50".
		String radius = String.format("%.2f", Utilities.DistanceAlgorithm.DistanceBetweenPlaces(lng_1, lat_1, lng_2, lat_2)*1000/2).replace(',', '.');
		// The centre is the mean of the two corners. Corners 48.0,7.0 and 48.2,7.4 give
		// "48.100000,7.200000".
		String location = String.format("%.6f", (lat_1+lat_2)/2).replace(',', '.')+","+String.format("%.6f", (lng_1+lng_2)/2).replace(',', '.');

		// A category that matches no case sends nothing.
		switch(cat){
			case 2://Hotels
				String params = "location="+location+"&"+
						"radius="+radius+"&"+
						"types=lodging"
						;
                String req = Settings.google_api_path+"maps/api/place/nearbysearch/json?"+params+"&key="+api_key;
				SendRequest(req, cat, map_id);
				// The second lodging search is narrowed by name=hotel. A place returned by both
				// searches gets two details requests under the same cat.
				params = ("name=hotel&"+
						"location="+location+"&"+
						"radius="+radius+"&"+
						"types=lodging")
				;
				req = Settings.google_api_path+"maps/api/place/nearbysearch/json?"+params+"&key="+api_key;
				SendRequest(req, cat, map_id);
				break;
			case 3://Public
				params = "location="+location+"&"+
						"radius="+radius+"&"+
						"types=city_hall"
				;
				req = Settings.google_api_path+"maps/api/place/nearbysearch/json?"+params+"&key="+api_key;
				SendRequest(req, cat, map_id);
				break;
			case 4://Restaurants
				params = "location="+location+"&"+
					"radius="+radius+"&"+
					"types=bar|cafe|meal_takeaway|restaurant"
				;
				req = Settings.google_api_path+"maps/api/place/nearbysearch/json?"+params+"&key="+api_key;
			SendRequest(req, cat, map_id);
				params = ("query=restaurant&"+
						"location="+location+"&"+
						"radius="+radius+"&"+
						"types=food|restaurant")
				;
				// the text search request is built but not sent
				req = Settings.google_api_path+"maps/api/place/textsearch/json?"+params+"&key="+api_key;
			break;
			case 5://Shops Food
				params = "location="+location+"&"+
						"radius="+radius+"&"+
						"types=bakery|grocery_or_supermarket|liquor_store"
				;
				req = Settings.google_api_path+"maps/api/place/nearbysearch/json?"+params+"&key="+api_key;
				SendRequest(req, cat, map_id);
				break;
			case 6://Museums
				params = "location="+location+"&"+
						"radius="+radius+"&"+
						"types=art_gallery|museum"
				;
				req = Settings.google_api_path+"maps/api/place/nearbysearch/json?"+params+"&key="+api_key;
				SendRequest(req, cat, map_id);
				break;
			case 7://Entertainment
				params = "location="+location+"&"+
					"radius="+radius+"&"+
					"types=bowling_alley|casino|night_club|movie_theater"
				;
				req = Settings.google_api_path+"maps/api/place/nearbysearch/json?"+params+"&key="+api_key;
			SendRequest(req, cat, map_id);
			break;
			case 9://Filling stations
				params = "location="+location+"&"+
						"radius="+radius+"&"+
						"types=gas_station|car_repair|car_wash"
				;
				req = Settings.google_api_path+"maps/api/place/nearbysearch/json?"+params+"&key="+api_key;
				SendRequest(req, cat, map_id);
			break;
			case 14://Shops Everyday
				params = "location="+location+"&"+
						"radius="+radius+"&"+
						"types=store"
				;
				req = Settings.google_api_path+"maps/api/place/nearbysearch/json?"+params+"&key="+api_key;
				SendRequest(req, cat, map_id);
			break;
			case 11://Banks
				params = "location="+location+"&"+
					"radius="+radius+"&"+
					"types=atm|bank"
				;
				req = Settings.google_api_path+"maps/api/place/nearbysearch/json?"+params+"&key="+api_key;
			SendRequest(req, cat, map_id);
			break;
			// One nearby search by store type plus one text search, both tagged with the same cat.
			case 17://Bicycle
				params = "location="+location+"&"+
					"radius="+radius+"&"+
					"types=bicycle_store"
				;
				req = Settings.google_api_path+"maps/api/place/nearbysearch/json?"+params+"&key="+api_key;
				SendRequest(req, cat, map_id);
				params = "query=Rent_a_bike&"+
					"location="+location+"&"+
					"radius="+radius+"&"+
					"types=point_of_interest|establishment"
				;
				req = Settings.google_api_path+"maps/api/place/textsearch/json?"+params+"&key="+api_key;
				SendRequest(req, cat, map_id);
			break;
			case 105://Parking Lot
				params = ("location="+location+"&"+
					"radius="+radius+"&"+
					"types=parking")
				;
				req = Settings.google_api_path+"maps/api/place/nearbysearch/json?"+params+"&key="+api_key;
			SendRequest(req, cat, map_id);
			break;
			case 101://Ski
				// Uses the textsearch endpoint, which takes a free-text query along with location
				// and radius.
				params = ("query=ski&"+
					"location="+location+"&"+
					"radius="+radius+"&"+
					"types=sport")
				;
				req = Settings.google_api_path+"maps/api/place/textsearch/json?"+params+"&key="+api_key;
			SendRequest(req, cat, map_id);
			break;
			case 103://Brewery Bar
				params = ("query=Brewery&"+
					"location="+location+"&"+
					"radius="+radius+"&"+
					"types=food")
				;
				req = Settings.google_api_path+"maps/api/place/textsearch/json?"+params+"&key="+api_key;
			SendRequest(req, cat, map_id);
			break;
			// Eight separate text searches with different query words. Each search runs its own
			// round of details requests, so overlapping results are fetched more than once.
			case 102://Domaine
				params = ("query=Domaine&"+
					"location="+location+"&"+
					"radius="+radius+"&"+
					"types=food")
				;
				req = Settings.google_api_path+"maps/api/place/textsearch/json?"+params+"&key="+api_key;
			SendRequest(req, cat, map_id);
				params = ("query=winery&"+
					"location="+location+"&"+
					"radius="+radius+"&"+
					"types=food")
				;
				req = Settings.google_api_path+"maps/api/place/textsearch/json?"+params+"&key="+api_key;
			SendRequest(req, cat, map_id);
				params = ("query=Maison&"+
					"location="+location+"&"+
					"radius="+radius+"&"+
					"types=food")
				;
				req = Settings.google_api_path+"maps/api/place/textsearch/json?"+params+"&key="+api_key;
			SendRequest(req, cat, map_id);
				params = ("query=Chavalier&"+
					"location="+location+"&"+
					"radius="+radius+"&"+
					"types=food")
				;
				req = Settings.google_api_path+"maps/api/place/textsearch/json?"+params+"&key="+api_key;
			SendRequest(req, cat, map_id);
				params = ("query=Vignobles&"+
					"location="+location+"&"+
					"radius="+radius+"&"+
					"types=food")
				;
				req = Settings.google_api_path+"maps/api/place/textsearch/json?"+params+"&key="+api_key;
			SendRequest(req, cat, map_id);
				params = ("query=Chateau&"+
					"location="+location+"&"+
					"radius="+radius+"&"+
					"types=food")
				;
				req = Settings.google_api_path+"maps/api/place/textsearch/json?"+params+"&key="+api_key;
			SendRequest(req, cat, map_id);
				params = ("query=Caveau&"+
					"location="+location+"&"+
					"radius="+radius+"&"+
					"types=food")
				;
				req = Settings.google_api_path+"maps/api/place/textsearch/json?"+params+"&key="+api_key;
			SendRequest(req, cat, map_id);
				params = ("query=vineyard&"+
					"location="+location+"&"+
					"radius="+radius+"&"+
					"types=food")
				;
				req = Settings.google_api_path+"maps/api/place/textsearch/json?"+params+"&key="+api_key;
				SendRequest(req, cat, map_id);
				break;
			case 104://Fashion
				params = ("location="+location+"&"+
					"radius="+radius+"&"+
					"types=clothing_store|department_store|jewelry_store|shoe_store|shopping_mall")
				;
				req = Settings.google_api_path+"maps/api/place/nearbysearch/json?"+params+"&key="+api_key;
				SendRequest(req, cat, map_id);
				break;
		}
	}

	// Runs the search and requests the details of every place found
	void SendRequest(String req, int cat, String map_id){
		JSONObject result;
		JSONArray json_array;
		try {
			// The search reply is parsed at once. If the reply is not valid JSON or has no
			// "results", the catch ends the loop. Details requests already queued for earlier
			// results still go out.
			result = new JSONObject(Settings.main.mHttpClient.HttpURLConnection(req));
			json_array = result.getJSONArray("results");
			for(int l=0; l<json_array.length(); l++) {
				String pid = ((JSONObject) json_array.get(l)).getString("place_id");
				if(pid!=null) {
					String url = Settings.google_api_path+"maps/api/place/details/json?";
					RequestParams params = new RequestParams();
					// Only the place id and key are sent. cat and map_id travel with the call so
					// the details reply can be filed under them.
					params.put("placeid", pid);
					params.put("key", api_key);
					Settings.main.mHttpClient.GPSendJSONGetRequest(url, params, cat, map_id);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * Returns true only when a row was inserted. Quota exhaustion, missing fields and a failed
     * insert all return false.
     */
    public boolean ParseRequest(JSONObject response, int cat) {
        try {
			// The status is checked before anything else. OVER_QUERY_LIMIT turns off the static
			// Settings.UseGoogleData flag for all later callers.
			if(response.getString("status").equals("OVER_QUERY_LIMIT")){
				Settings.UseGoogleData =false;
				return false;
			}

			ContentValues cv = new ContentValues();
			cv.put("tmp", "object");
			JSONObject jRes = response.getJSONObject("result");
			JSONObject loc = jRes.getJSONObject("geometry").getJSONObject("location");
			Double lat = (Double) loc.get("lat");
			Double lon = (Double) loc.get("lng");
			// The coordinates are stored as their string form. The Double values read above are
			// used only to build the filename.
			cv.put("latitude", loc.getString("lat"));
			cv.put("longitude", loc.getString("lng"));
			cv.put("address", jRes.getString("vicinity"));
			// isNull is true both when rating is absent and when it is JSON null, so rank is then
			// left unset.
			if (!jRes.isNull("rating"))
				cv.put("rank", jRes.getDouble("rating"));
			cv.put("title", jRes.getString("name"));
			JSONArray jAddr = jRes.getJSONArray("address_components");
			for (int i = 0; i < jAddr.length(); i++) {
				// getString on an array returns its JSON text, e.g. ["locality","political"].
				// Matching the quoted "\"locality\"" therefore skips "sublocality". The "country"
				// test has no quotes and matches any type containing that word. A later matching
				// component overwrites an earlier one.
				if (jAddr.getJSONObject(i).getString("types").contains("\"locality\"")){
					cv.put("region", jAddr.getJSONObject(i).getString("long_name"));
				}
				if (jAddr.getJSONObject(i).getString("types").contains("country")){
					cv.put("country", jAddr.getJSONObject(i).getString("long_name"));
				}
			}
			cv.put("category", cat);
			cv.put("filename", Utilities.getFileName(lat.toString(),lon.toString(), "", ""));
			// url and hash are set only when the place has a website. The hash is the MD5 of the
			// website string.
			if (!jRes.isNull("website")) {
				cv.put("url", jRes.getString("website"));
				cv.put("hash", Utilities.md5(jRes.getString("website")));
			}
			// Fixed values for every place stored from this source.
			cv.put("content_type", 4);
			cv.put("ambit", 30);
			cv.put("owner", "google places");
			cv.put("filesize", 10000);
			cv.put("status", "0");

			if (MainActivity.sa.InsertObjectsItem("objects", cv) > 0){
				// runOnUiThread makes the icon change run on the UI thread whatever thread calls
				// ParseRequest.
				main.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						main.mHttpClient.RotateIcon();
					}
				});
				return true;
			}

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
   }
}
