/*
 * Registers a user by sending a GET request to a PHP script under Settings.http_server_path. The
 * uid, name, email and phone are URL-encoded into the query string, and the language is appended
 * as it is. The request runs asynchronously through AsyncHttpClient. Its response handler only
 * logs each callback and passes it on to JsonHttpResponseHandler, so no result reaches the caller.
 */
package dranofen.infodesk;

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
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IDRegistry {


	/**
	 * Any Throwable raised while building the URL or starting the request is caught and dropped,
	 * so the caller never sees a failure and, in that case, no request is sent.
	 */
	public void RegUser(String uid, String name, String em, String ph) {

		String lang = Settings.lang;

		String url = null;
		try {
			
			url = Settings.http_server_path + "travelnotes/php/utils/auth/reg_pdo.php?"
					+ "uid=" + URLEncoder.encode(uid, "UTF-8") 
					+ "&name=" + URLEncoder.encode(name, "UTF-8") 
					+ "&email=" + URLEncoder.encode(em, "UTF-8") 
					+ "&phone=" + URLEncoder.encode(ph, "UTF-8") 
					+ "&lang=" + Settings.lang;
					

			SendJSONGetRequest(url);

		}catch(Throwable t){

		}
	}
	
	/**
	 * Creates a new client for each call and allows at most one retry. get() returns at once, and
	 * the handler's callbacks run when the response arrives.
	 */
	void SendJSONGetRequest(String url){

		if(Looper.getMainLooper().getThread() == Thread.currentThread()){
			Log.d("", "");
		}

		final AsyncHttpClient mAsyncHttpClient =  new AsyncHttpClient();
		mAsyncHttpClient.setMaxRetriesAndTimeout(1, 5000);
		// The URL is encoded already; a second pass would decode "%2B" and send a bare '+'.
		mAsyncHttpClient.setURLEncodingEnabled(false);

		// The params are empty because every argument is already in the URL.
		final RequestParams params = new RequestParams();

		Log.d("overpass", params.toString());

		mAsyncHttpClient.get(url, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jObj) {
				super.onSuccess(statusCode, headers, jObj);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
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

			// Has no @Override and only logs, so it does not pass progress on to the base handler.
			public void onProgress(int bytesWritten, int totalSize) {
				Log.d("onProgress", "RELOAD NOTIFICATIONS PROGRESS");
			}

			@Override
			public void onRetry(int retryNo) {
				Log.d("InsertObjectsItem", "onRetry");

				super.onRetry(retryNo);
			}

			@Override
			public void onStart() {
				Log.d("InsertObjectsItem", "onStart");
				super.onStart();
			}

			@Override
			public void onCancel() {
				Log.d("InsertObjectsItem", "onCancel");
				super.onCancel();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				Log.d("InsertObjectsItem", "onFailure:" + throwable.getMessage());
				super.onFailure(statusCode, headers, responseString, throwable);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				// Called when the server's error body parses as a JSON array. The other failure
				// overloads cover an object body or a plain string.
				Log.d("InsertObjectsItem", "onFailure:" + errorResponse.toString());
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Log.d("InsertObjectsItem", "onFailure:" + throwable.getMessage());
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onFinish() {
				Log.d("InsertObjectsItem", "onFinish");
				super.onFinish();
			}

			@Override
			protected Message obtainMessage(int responseMessageId, Object responseMessageData) {
				Log.d("onSuccess", "OBTAIN MESSAGE " + responseMessageId);
				return super.obtainMessage(responseMessageId, responseMessageData);
			}

			@Override
			protected Object parseResponse(byte[] responseBody) throws JSONException {
				Log.d("onSuccess", "PARSE RESPONSE");
				return super.parseResponse(responseBody);
			}

			@Override
			protected void handleMessage(Message msg) {
				Log.d("onSuccess", "HANDLE MESSAGE "+msg.toString());
				super.handleMessage(msg);
			}

			@Override
			public void sendResponseMessage(HttpResponse httpResponse) throws IOException {
				Log.d("onSuccess", "SEND RESPONSE MESSAGE "+httpResponse.getStatusLine());
				super.sendResponseMessage(httpResponse);
			}

			@Override
			protected void sendMessage(Message msg) {
				Log.d("onSuccess", "SEND MESSAGE "+msg.toString());
				super.sendMessage(msg);
			}
		});

	}
}
