/*
 * Builds Google Geocoding API request URLs, either from an address or from a location's latitude
 * and longitude, and sends them as asynchronous GET requests. Geocode and reverseGeocode both read
 * the API key from the app's string resources through the static MainActivity.context and hand a
 * type tag and the URL to SendJSONGetRequest. That method creates a fresh AsyncHttpClient on each
 * call and attaches a JsonHttpResponseHandler whose overrides log each stage of the response
 * lifecycle before passing it on to the library. Responses are only logged, and both public
 * methods return before any response arrives.
 */
package dranofen.infodesk.location;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;

import java.io.IOException;
import java.util.concurrent.Executors;

import dranofen.infodesk.MainActivity;
import dranofen.infodesk.Settings;

import net.travelnotes.dranofen.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocoderR {

    /**
     * Returns at once with localityName as it was initialised, because SendJSONGetRequest only
     * queues the request and nothing assigns the variable afterwards. Any exception while building
     * the URL, such as a null MainActivity.context, is printed and swallowed.
     */
    public String Geocode(GeocoderHelper gh, String address) {
        String localityName = "";
        try{

            Context main = MainActivity.context;
            // The URL is the base path from Settings followed by maps/api/geocode/json, with the
            // address and the GOOGLE_MAPS_API_KEY string resource as query parameters.
            String serverAddress = Settings.google_api_path + "maps/api/geocode/json?" +
                    "address="+address+"&key="+main.getResources().getString(R.string.GOOGLE_MAPS_API_KEY);

            SendJSONGetRequest("geocoding", gh, serverAddress);

        }catch (Exception ex){
            ex.printStackTrace();
        }

        return localityName;
    }

    /**
     * Works like Geocode but queries by coordinates. For a location at latitude 48.85 and
     * longitude 2.35 the query becomes latlng=48.85,2.35. A null loc throws inside the try, and
     * the exception is printed.
     */
    public String reverseGeocode(GeocoderHelper gh, Location loc) {
        String localityName = "";

        try{

            Context main = MainActivity.context;
            String serverAddress = Settings.google_api_path + "maps/api/geocode/json?"
                    + "latlng=" + Double.toString(loc.getLatitude()) + ","
                    + Double.toString(loc.getLongitude())+"&key="+main.getResources().getString(R.string.GOOGLE_MAPS_API_KEY);

            // The "reverse" tag matches no check in the success handler, so its response is only
            // logged.
            SendJSONGetRequest("reverse", gh, serverAddress);

        }catch (Exception ex){
            ex.printStackTrace();
        }

        return localityName;
    }

    /**
     * The type tag is captured by the success handler, which compares it only with "geocoding".
     * Each call builds its own client with at most five connections, one retry and a 5000 ms
     * timeout, so settings and threads are not shared between requests.
     */
    @SuppressWarnings("deprecation")
    void SendJSONGetRequest(final String type, GeocoderHelper gh, String url) {
        // This check only writes an empty debug entry when called on the main thread. The request
        // is asynchronous either way.
        if(Looper.getMainLooper().getThread() == Thread.currentThread()){
            Log.d("", "");
        }

        AsyncHttpClient mAsyncHttpClient = new AsyncHttpClient();
        mAsyncHttpClient.setMaxConnections(5);
        mAsyncHttpClient.setMaxRetriesAndTimeout(1, 5000);
        // A single-thread executor per client means each request's network work runs on its own
        // thread.
        mAsyncHttpClient.setThreadPool(Executors.newSingleThreadExecutor());

        StringBuilder sb = new StringBuilder().append(url);

        RequestParams params = new RequestParams();

        // RequestParams on a GET are appended to the query string, so the full URL is sent again
        // under the "data" parameter.
        params.put("data", sb.toString());

        mAsyncHttpClient.get(sb.toString(), params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.currentThread();
                            Thread.sleep(100);
                            if(type.equals("geocoding")){

                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Log.d("InsertObjectsItem", "onSuccess " + response);
                    }
                }).start();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // If the response is JSONArray instead of expected JSONObject
                Log.d("InsertObjectsItem", "onSuccess");
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("InsertObjectsItem", "onSuccess");
                super.onSuccess(statusCode, headers, responseString);
            }

            @Override
            public void onPostProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                Log.d("InsertObjectsItem", "onPostProcessResponse");
                super.onPostProcessResponse(instance, response);
            }

            @Override
            public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                Log.d("InsertObjectsItem", "onPreProcessResponse");
                super.onPreProcessResponse(instance, response);
            }

            public void onProgress(int bytesWritten, int totalSize) {
                // Called when file transfer (download or upload) has progressed
                Log.d("onProgress", "RELOAD NOTIFICATIONS PROGRESS");
            }

            @Override
            public void onRetry(int retryNo) {
                // Called when request is retried
                Log.d("InsertObjectsItem", "onRetry");
                super.onRetry(retryNo);
            }

            @Override
            public void onStart() {
                // Called before request is started
                Log.d("InsertObjectsItem", "onStart");
                super.onStart();
            }

            @Override
            public void onCancel() {
                Log.d("InsertObjectsItem", "onCancel");
                super.onCancel();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                // If the throwable has no message, string concatenation logs the text "null".
                Log.d("InsertObjectsItem", "onFailure:"+t.getMessage());
                super.onFailure(statusCode, headers, res, t);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray errorResponse) {
                Log.d("InsertObjectsItem", "onFailure:"+errorResponse.toString());
                super.onFailure(statusCode, headers, t, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                // Logs the throwable's message rather than the JSON error body.
                Log.d("InsertObjectsItem", "onFailure:"+t.getMessage());
                super.onFailure(statusCode, headers, t, errorResponse);
            }

            @Override
            public void onFinish() {
                // Completed the request (either success or failure)
                Log.d("InsertObjectsItem", "onFinish");
                super.onFinish();
            }

            // These overrides trace the library's internal message path (parse the body, obtain,
            // send and handle the message) and keep its behaviour by calling super.
            @Override
            protected Message obtainMessage(int responseMessageId, Object responseMessageData) {
                Log.d("onSuccess", "OBTAIN MESSAGE "+responseMessageId);
                return super.obtainMessage(responseMessageId, responseMessageData);
            }

            @Override
            protected Object parseResponse(byte[] responseBody) throws JSONException {
                Log.d("onSuccess", "PARSE RESPONSE");
                return super.parseResponse(responseBody);
            }

            @Override
            protected void handleMessage(final Message msg) {
                Log.d("onSuccess", "HANDLE MESSAGE "+msg.toString());
                super.handleMessage(msg);
            }

            @Override
            public void sendResponseMessage(HttpResponse response) throws IOException {
                Log.d("onSuccess", "SEND RESPONSE MESSAGE "+response.getStatusLine());
                super.sendResponseMessage(response);
            }

            @Override
            protected void sendMessage(Message msg) {
                Log.d("onSuccess", "SEND MESSAGE "+msg.toString());
                super.sendMessage(msg);
            }

        });
    }

}
