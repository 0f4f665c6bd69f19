/*
 * Builds a walking Directions API URL and turns a Directions JSON reply into a saved route.
 * ParseRequest walks routes, then legs, then steps in order, and keeps each step's end_location in
 * a list of {lat, lng} pairs. It hands that list to MainActivity.trackManager.BuildRouteSaveFile,
 * so the saved route starts at the first step's end rather than its start.
 */
package dranofen.infodesk.json;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import dranofen.infodesk.MainActivity;
import dranofen.infodesk.Settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDirectionManager {
    MainActivity main;
	
	public GoogleDirectionManager(MainActivity main) {
		this.main = main;
	}

	/**
	 * The arguments are concatenated unencoded, so callers must pass URL-ready values; an empty wp
	 * still adds "waypoints=optimize:true|".
	 */
	public String BuildRequest(String org, String dest, String wp){
		String s_org = "&origin=" + org;
		String s_dest = "&destination=" + dest;
		String s_wp = "&waypoints=optimize:true|" + wp;
		// Settings.google_api_path is joined to "maps/api" with no separator. With org "48.1,7.3",
		// dest "48.2,7.4" and an empty wp, the query reads
		// ?mode=walking&origin=48.1,7.3&destination=48.2,7.4&waypoints=optimize:true|&avoid=tolls|highways|ferries.
		return Settings.google_api_path + "maps/api/directions/json?mode=walking"
					+ s_org + s_dest + s_wp + "&avoid=tolls|highways|ferries&key=" + "YOUR_API_KEY";
	}

	public void ParseRequest(JSONObject buf) {
		ArrayList<LatLng> al = new ArrayList<LatLng>();
		ArrayList<double[]> alDouble = new ArrayList<double[]>();
		JSONArray jRoutes = null;
		JSONArray jLegs = null;
		JSONArray jSteps = null;
		
		// A JSONException at any level leaves the catch block, so BuildRouteSaveFile is skipped
		// and no partial route is saved.
		try {

			/** Traversing all routes */
            jRoutes = buf.getJSONArray("routes");
			for (int r = 0; r < jRoutes.length(); r++) {
                jLegs = ((JSONObject) jRoutes.get(r)).getJSONArray("legs");
				for (int l = 0; l < jLegs.length(); l++) {
					jSteps = ((JSONObject) jLegs.get(l)).getJSONArray("steps");
					for (int s = 0; s < jSteps.length(); s++) {
						JSONObject jStep = (JSONObject) jSteps.get(s);
						JSONObject sSL = jStep.getJSONObject("start_location");
						double lat = sSL.getDouble("lat");
						double lng = sSL.getDouble("lng");
						al.add(new LatLng(lat, lng));

						sSL = jStep.getJSONObject("end_location");
						lat = sSL.getDouble("lat");
						lng = sSL.getDouble("lng");
						// Only end points go into the list that is saved; start points are added
						// only to al.
						alDouble.add(new double[]{lat, lng});
						al.add(new LatLng(lat, lng));
					}

				}
			}
			MainActivity.trackManager.BuildRouteSaveFile(alDouble);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
