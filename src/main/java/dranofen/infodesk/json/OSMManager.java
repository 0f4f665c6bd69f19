/*
 * Turns a map bounding box and a numeric category into Overpass QL queries for OpenStreetMap
 * features, and turns OpenStreetMap JSON responses into rows of the "objects" table.
 * AsyncGetRequestOSM builds the query text and passes it, with the category and map id, to the
 * activity's HTTP client. ParseRequest walks the response's "elements" array and reverse-geocodes
 * each tagged point through the activity's GeocoderHelper. It then inserts one row per point
 * through the static MainActivity.sa store. Both methods reach shared state only through the
 * MainActivity given to the constructor and that static store.
 */
package dranofen.infodesk.json;

import android.content.ContentValues;
import android.location.Location;

import dranofen.infodesk.MainActivity;
import dranofen.infodesk.location.GeocoderHelper;
import dranofen.infodesk.utils.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OSMManager {
    MainActivity main;

    public OSMManager(MainActivity main) {
        this.main = main;
    }

    /**
     * sLatLng must hold four underscore-separated values, read as lat_1, lng_1, lat_2, lng_2. Each
     * filter gets the box (lat_2,lng_2,lat_1,lng_1), which is Overpass's (south,west,north,east)
     * order, so the second pair acts as the south-west corner. For example, "48.2_16.4_48.1_16.3"
     * gives "(48.1,16.3,48.2,16.4)". With fewer than four parts, the indexing below throws
     * ArrayIndexOutOfBoundsException before any request is built.
     */
    public void AsyncGetRequestOSM(String sLatLng, int act_cat, String map_id) {
        String lat_1, lng_1, lat_2, lng_2, req = "";
        String[] splited = sLatLng.split("_");
        lat_1 = splited[0];
        lng_1 = splited[1];
        lat_2 = splited[2];
        lng_2 = splited[3];

        // Each case appends one "node[...](box);" statement per tag filter into a single query
        // string. A category with no case here sends nothing.
        switch (act_cat) {
            case 2: // accommodation
                req = "node[tourism=hostel](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                req += "node[tourism=chalet](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                req += "node[tourism=hotel](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";

                req += "node[tourism=apartment](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";

                main.mHttpClient.OSMSendJSONGetRequest(req, act_cat, map_id);
                break;
            case 6: // museums and galleries
                req = "node[tourism=gallery](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                req += "node[tourism=museum](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";

                main.mHttpClient.OSMSendJSONGetRequest(req, act_cat, map_id);
                break;
            case 9: // car services
                req = "node[amenity=fuel](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                req += "node[amenity=car_wash](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                req += "node[amenity=car_rental](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                req += "node[amenity=car_sharing](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                req += "node[shop=car_repair](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                req += "node[shop=car_parts](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";

                main.mHttpClient.OSMSendJSONGetRequest(req, act_cat, map_id);
                break;
            case 4: // food and drink
                req = "node[amenity=cafe](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                req += "node[amenity=restaurant](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                req += "node[amenity=fast_food](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                req += "node[amenity=bar](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";

                main.mHttpClient.OSMSendJSONGetRequest(req, act_cat, map_id);
                break;
            case 10: // information points: the query is built but not sent
                req = "node[tourism=information](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                break;
            case 14: // shops and retail areas
                // A filter with a key but no value matches nodes carrying that tag with any value.
                req = "node[shop](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                req += "node[shop=shopping_centre](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                req += "node[landuse=retail](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";

                main.mHttpClient.OSMSendJSONGetRequest(req, act_cat, map_id);
                break;
            case 13: // viewpoints
                req = "node[tourism=viewpoint](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";


                main.mHttpClient.OSMSendJSONGetRequest(req, act_cat, map_id);
                break;
            case 3: // attractions
                req = "node[historic=castle](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                req += "node[tourism=attraction](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";

                main.mHttpClient.OSMSendJSONGetRequest(req, act_cat, map_id);
                break;
            case 7: // entertainment
                req = "node[amenity=nightclub](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                req += "node[tourism=theme_park](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                req += "node[amenity=theatre](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";


                main.mHttpClient.OSMSendJSONGetRequest(req, act_cat, map_id);
                break;
            case 5: // markets and groceries
                req = "node[amenity=marketplace](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                req += "node[shop=mall](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                req += "node[shop=greengrocer](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                req += "node[shop=fish](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                req += "node[shop=seafood](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                req += "node[shop=bakery](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                req += "node[shop=supermarket](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";

                main.mHttpClient.OSMSendJSONGetRequest(req, act_cat, map_id);
                break;
            case 11: // banks and ATMs
                req = "node[amenity=atm](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                req += "node[amenity=bank](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";

                main.mHttpClient.OSMSendJSONGetRequest(req, act_cat, map_id);
                break;
            case 101: // ski pistes
                // Ways are requested too, but only elements with their own "lat" and "tags" become
                // rows in ParseRequest.
                req = "way[piste:type](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                req += "node[piste:type](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                main.mHttpClient.OSMSendJSONGetRequest(req, act_cat, map_id);
                break;
            case 102: // wineries and vineyards
                req = "node[craft=winery](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                req += "way[craft=winery](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                main.mHttpClient.OSMSendJSONGetRequest(req, act_cat, map_id);
                // Reassigning req after the first send starts a second, separate request with the
                // same category and map id. Vineyards and wineries therefore arrive as two
                // responses.
                req = "node[landuse=vineyard](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                req += "way[landuse=vineyard](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                main.mHttpClient.OSMSendJSONGetRequest(req, act_cat, map_id);
                break;
            case 103: // beer gardens and breweries
                req = "node[amenity=biergarten](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                req += "way[amenity=biergarten](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                main.mHttpClient.OSMSendJSONGetRequest(req, act_cat, map_id);
                req = "node[craft=brewery](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                req += "way[craft=brewery](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                main.mHttpClient.OSMSendJSONGetRequest(req, act_cat, map_id);
                break;
            case 104: // boutiques
                req = "node[shop=boutique](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                req += "way[shop=boutique](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                main.mHttpClient.OSMSendJSONGetRequest(req, act_cat, map_id);
                break;
            case 105: // parking
                req = "node[landuse=garages](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                // Two bracket filters in one statement must both match, so only vending machines
                // that sell parking tickets are selected.
                req += "node[amenity=vending_machine][vending=parking_tickets](" + lat_2 + "," + lng_2 + "," + lat_1 + "," + lng_1 + ");";
                main.mHttpClient.OSMSendJSONGetRequest(req, act_cat, map_id);
                break;
        }
    }
    /**
     * synchronized, so concurrent responses on this instance are parsed one at a time. Returns
     * false when parsing stops on a JSONException.
     */
    public synchronized boolean ParseRequest(JSONObject response, int cat) {
        try {
            // Ways (no "lat"/"lon") and the bare nodes of "out skel" (no "tags") are skipped.
            JSONArray jsonArray = response.getJSONArray("elements");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject element = jsonArray.getJSONObject(i);
                // JSONObject.isNull is true both for a missing key and for an explicit JSON null.
                // This one test covers absent coordinates and absent tags.
                if (element.isNull("lat") || element.isNull("tags"))
                    continue;
                ContentValues cv = new ContentValues();
                cv.put("tmp", "object");
                Double lat, lon;
                lat = (Double) element.get("lat");
                lon = (Double) element.get("lon");
                cv.put("latitude", lat.toString());
                cv.put("longitude", lon.toString());
                JSONObject tags = element.getJSONObject("tags");
                // Address tags that are absent stay "", so the fallbacks below can concatenate
                // them without null checks.
                String city = "", street = "", house = "";
                if (!tags.isNull("addr:city")) {
                    city = (String) tags.get("addr:city");
                }
                if (!tags.isNull("addr:street")) {
                    street = (String) tags.get("addr:street");
                }
                if (!tags.isNull("addr:housenumber")) {
                    house = (String) tags.get("addr:housenumber");
                }
                Location loc = new Location("gps");
                loc.setLatitude(lat);
                loc.setLongitude(lon);
                // The platform geocoder call blocks once per element while this synchronized
                // method holds the instance lock. A large response therefore delays any other
                // response waiting to be parsed.
                GeocoderHelper.Addr addr = main.mGeocoderHelper.GetRegionFromLocation(loc);
                cv.put("country", addr.country);
                // The geocoder's locality wins, and the OSM addr:city tag is used only when the
                // locality is empty. For example, locality "" and addr:city "Graz" store "Graz".
                cv.put("region", !addr.region.isEmpty() ? addr.region : city);
                // When the geocoder gives no street line, street and house number are joined with
                // a space. "Main St" and "5" give "Main St 5". Missing tags leave a bare space,
                // and street alone gives "Main St ".
                cv.put("address", addr.street.isEmpty() ? street + " " + house : addr.street);
                if (!tags.isNull("tourism")) {
                    String value = (String) tags.get("tourism");
                    if (value.equals("viewpoint")) {
                    }
                }
                // Every OSM row gets the same ambit of 30.
                int ambit = 30;
                cv.put("ambit", ambit);
                // The title falls back to the shop tag's value, such as "bakery", when there is no
                // name. With neither tag, no "title" key is put.
                if (!tags.isNull("name")) {
                    cv.put("title", (String) tags.get("name"));
                } else if (!tags.isNull("shop")) {
                    cv.put("title", (String) tags.get("shop"));
                }
                String web = null;
                // contact:website takes precedence over website. The hash is the MD5 of whichever
                // URL was chosen, and neither key is stored without a URL.
                if (!tags.isNull("contact:website")) {
                    web = (String) tags.get("contact:website");
                } else if (!tags.isNull("website")) {
                    web = (String) tags.get("website");
                }
                if (web != null) {
                    cv.put("url", web);
                    cv.put("hash", Utilities.md5(web));
                }
                cv.put("category", cat);
                // The file name is derived from the coordinates alone, with two empty extra
                // arguments.
                cv.put("filename", Utilities.getFileName(lat.toString(), lon.toString(), "", ""));
                cv.put("content_type", 4);
                cv.put("owner", "osm");
                cv.put("filesize", 10000);
                cv.put("status", "0");
                // Only a positive result from the insert posts RotateIcon to the UI thread, so it
                // runs once per row that the store reports as inserted.
                if (MainActivity.sa.InsertObjectsItem("objects", cv) > 0) {
                    main.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            main.mHttpClient.RotateIcon();
                        }
                    });
                }
            }
        } catch (JSONException e) {
            // Rows inserted before the failing element stay in the table. The false result only
            // reports that the rest of the array was not processed.
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
