/*
 * Holds app-wide configuration in static fields shared across screens, with the constructor as the
 * one-time setup. The constructor takes MainActivity and derives lang from the device locale,
 * forcing the English or UK resource locale where chosen. It then resets the cache-manager flag,
 * detects a tablet and loads stored preferences. LoadPreferences needs lang,
 * MainActivity.cur_location and IDMapView.mMap ready, since it sets the location from stored or
 * per-language default coordinates and moves the map camera there. The SavePreferences overloads
 * and setLocationMode write to the default shared preferences through MainActivity.context, which
 * must also be set first.
 */
package dranofen.infodesk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.Locale;

import dranofen.infodesk.map.IDMapView;
import dranofen.infodesk.utils.Utilities;

import net.travelnotes.dranofen.R;

public class Settings {

	/**
	 * Read once when the class loads, so a debugger attached later does not change it.
	 */
	public static final boolean DEBUG_MODE = Debug.isDebuggerConnected();

	public static boolean isTABLET = false;

	/**
	 * Set by the constructor; setLocationMode looks up the pin button through it.
	 */
	public static MainActivity main;

	public static File local_db_dir;
	public static File local_audio_dir;
	public static File local_objects_dir;
	public static File local_image_dir;
	public static File local_web_dir;
	public static File local_zip_dir;
	public static File local_tracks_dir;

	public static int player_panel_x;
	public static int player_panel_y;
	public static boolean LOCATION_MODE = false;
	public static float visible_zoom = 14;
	public static boolean isPlayNavigation = true;
	public static boolean SaveExtFile = false;

	public static String http_server_path = "http://server.example/";
	public static String google_api_path = "https://maps.googleapis.com/";
	public static String overpass_api_path = "http://overpass-api.de/";
	public static String ftp_server_path = "ftp://server.example/";
	public static String PHPSESSID;
	public static String USER_ACCESS_TOKEN, USER_NAME, USER_ADDRESS, USER_PSWRD;

	public static String audio_format = "aac";
	public static String track_format = "gpx";
	public static String db_0_name = "USER_0.sql";
	public static String db_name = "USER.db";
	/**
	 * Replaced by LoadPreferences, whose default for a missing user_id is "-1".
	 */
	public static String USER_ID = "0";
	public static int GPS_PERIOD = 1000;
	public static float CUR_SPEED = 0;
	public static boolean UseWiFiDataTransfere = true;
	public static boolean UseGoogleData = false;
	public static boolean UseOSMData = true;
	public static int _timeout = 5000;
	protected static boolean isWifi = false;
	protected static boolean is3G = false;
	public static boolean isOnlineMode = false;
	public static boolean isShowIDBg = false;
	public static boolean DataAutoDownloadMode = false;
	public static boolean isFirstStart = true;
	public static String router_ssid;
	public static String router_mac_adr = "";
	public static String router_id = null;
	protected static int router_network_id = -1;
	public static final float loc_accuracy = 55;
	public static boolean isGPStracker = true;
	public static boolean isCamera = true;
	public static boolean isMic = true;
	public static boolean isSelArea = true;
	public static float MIN_DIST = 2;
	public static int MARKER_RATE = 500;
	public static boolean isTTS = false;

	// shortened rating intervals while a debugger is attached
	public static final int rating_food_minutes = DEBUG_MODE ? 1 : 5;
	/**
	 * Without a debugger the hotel interval is 1*60*24 = 1440 minutes; with one, both intervals
	 * are 1 minute.
	 */
	public static final int rating_hotel_minutes = DEBUG_MODE ? 1 : 1*60*24;
	public static int wv_panel_x = 0, wv_panel_y = 0, wv_panel_width = 0, wv_panel_height = 0;
	public static float view_radius=10;
	public static int filesize_limit=5000000;
	private static String region ="";
	private static String cur_street="";
	private static String country="";
	final public static int BUFFER_SIZE = 1024;
	
	public static int display_width, display_height;
	public static int MAP_MODE;

	/**
	 * Persists the flag under b_location_mode and shows the pin button only when enabled; if the
	 * layout has no ib_pin, only the field and preference change.
	 */
	public static void  setLocationMode(boolean enabled) {
		LOCATION_MODE = enabled;
		SavePreferences("b_location_mode", enabled);
		ImageButton ib_pin = (ImageButton) main
				.findViewById(R.id.ib_pin);
		if (ib_pin != null) {
			ib_pin.setVisibility((enabled)?View.VISIBLE:View.INVISIBLE);
			ib_pin.invalidate();
		}
	}

	public static String getRegion() {
		return region;
	}

	public static void setRegion(String r) {
		region = r;
	}

	public static String getCurStreet() {
		return cur_street;
	}

	public static void setCurStreet(String street) {
		cur_street = street;
	}

	public static String getCountry() {
		return country;
	}

	/**
	 * Besides storing the country, rebuilds the marker list for it through MainActivity.context,
	 * which must be a MainActivity.
	 */
	public static void setCountry(String c) {
		country = c;
		MainActivity main = (MainActivity) MainActivity.context;
		main.displayObjects.SetMarkerList(country);
	}

	/**
	 * main is assigned first because every later step reads resources or sets the title through
	 * it.
	 */
	public Settings(Context ctx) {
		main = (MainActivity) ctx;
		// Language codes are compared case-insensitively. RU keeps the current resources, UK
		// switches them to the UK locale and reloads the title, and any other code forces English
		// with a fixed title.
		if (main.getResources().getConfiguration().locale.getLanguage()
				.toUpperCase().equalsIgnoreCase("RU")) {
			lang = "RU";
		}
		else if (main.getResources().getConfiguration().locale
				.getLanguage().toUpperCase().equalsIgnoreCase("UK")) {
			lang = "UK";
			/* Localization stuff */
			Locale.getAvailableLocales();
			Configuration config = new Configuration();
			config.locale = new Locale("ua", "UK");
			main.getBaseContext()
					.getResources()
					.updateConfiguration(
							config,
							main.getBaseContext().getResources()
									.getDisplayMetrics());
			Locale.setDefault(config.locale);
			main.setTitle(main.getBaseContext().getResources()
					.getString(R.string.app_name));
		} else {
			lang = "EN";
			Configuration config = new Configuration();
			config.locale = Locale.ENGLISH;
			main.getBaseContext()
					.getResources()
					.updateConfiguration(
							config,
							main.getBaseContext().getResources()
									.getDisplayMetrics());
			Locale.setDefault(config.locale);
			main.setTitle("InfoDesk");
		}
		// b_cash_manager is reset to false on every construction, before stored preferences are
		// read.
		SavePreferences("b_cash_manager", false);
		isTABLET = Utilities.isTabletDevice(main);

		// Comes last because LoadPreferences reads the lang set above.
		LoadPreferences();
	}

	/**
	 * Each overload commits synchronously, so the value is stored before the call returns.
	 */
	public static void SavePreferences(String key, String value) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences((Activity) MainActivity.context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static void SavePreferences(String key, boolean value) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences((Activity) MainActivity.context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static void SavePreferences(String key, int value) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences((Activity) MainActivity.context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * Stored as a float, so precision beyond float is lost; it is read back with getFloat.
	 */
	public static void SavePreferences(String key, double value) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences((Activity) MainActivity.context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putFloat(key, (float) value);
		editor.commit();
	}

	/**
	 * Assigned only by the constructor; LoadPreferences and the donation link read it.
	 */
	public static String lang;

	public void LoadPreferences() {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(main);
		audio_format = sharedPreferences.getString("audio_format", "aac");
		try {
			// default location depends on the language
			LatLng gp = null;
			// Each language has its own default point, used only when no latitude or longitude is
			// stored.
			if (lang.contains("RU"))
				gp = new LatLng(55.742984, 37.626843);
			else if (lang.contains("EN"))
				gp = new LatLng(51.508515, -0.12548719);
			else if (lang.contains("UK"))
				gp = new LatLng(50.4477225, 30.5218275);

			MainActivity.cur_location.setLatitude(sharedPreferences.getFloat(
					"latitude", (float) gp.latitude));

			MainActivity.cur_location.setLongitude(sharedPreferences.getFloat(
					"longitude", (float) gp.longitude));

		} catch (ClassCastException e) {
			// A stored value of another type makes getFloat throw ClassCastException; it is
			// logged, and any coordinate not yet read keeps its previous value.
			Log.d("sharedPreferences", e.getMessage());
		}

		// Runs whether or not the location block failed, centring the map at zoom 15 unless a zoom
		// is stored.
		IDMapView.mMap
				.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
						MainActivity.cur_location.getLatitude(),
						MainActivity.cur_location.getLongitude()),
						sharedPreferences.getFloat("zoom", 15.0f)));

		UseWiFiDataTransfere = sharedPreferences.getBoolean("wifi", true);
		UseGoogleData  = sharedPreferences.getBoolean("google_places_data", false);
		UseOSMData = sharedPreferences.getBoolean("osm_data", true);

		USER_ID = sharedPreferences.getString("user_id", "-1");

		USER_ACCESS_TOKEN = sharedPreferences
				.getString("user_access_token", "0");
		USER_NAME = sharedPreferences.getString("user_name", "0");
		USER_ADDRESS = sharedPreferences.getString("user_email", "");
		USER_PSWRD = sharedPreferences.getString("user_password", "");
		// Goes through setLocationMode, which writes the value back and updates the pin button.
		setLocationMode(sharedPreferences.getBoolean("b_location_mode", false));
		isPlayNavigation = sharedPreferences.getBoolean("b_play_nav", true);
		isShowIDBg = sharedPreferences.getBoolean("b_show_id_bg", false);
		isFirstStart = sharedPreferences.getBoolean("b_first_start", true);
		// Read and then immediately stored as false, so isFirstStart is true only on the first run
		// that reaches this point.
		SavePreferences("b_first_start", false);
		isGPStracker = sharedPreferences.getBoolean("b_gps_tracker", true);
		isCamera = sharedPreferences.getBoolean("b_camera", true);
		isMic = sharedPreferences.getBoolean("b_mic", true);
		isSelArea = sharedPreferences.getBoolean("b_sel_area", true);
		DataAutoDownloadMode = sharedPreferences.getBoolean("b_auto_download", false);
		wv_panel_x = sharedPreferences.getInt("wv_panel_x", 0);
		wv_panel_y = sharedPreferences.getInt("wv_panel_y", 0);
		wv_panel_width = sharedPreferences.getInt("wv_panel_width", 0);
		wv_panel_height = sharedPreferences.getInt("wv_panel_height", 0);
		player_panel_x = sharedPreferences.getInt("player_panel_x", 0);
		player_panel_y = sharedPreferences.getInt("player_panel_y", 0);
		// A missing b_tts key turns text-to-speech on.
		isTTS = sharedPreferences.getBoolean("b_tts", true);
	}
}
