/*
 * Keeps the Telegram session state in static fields and drives TDLib authorization. Loading the
 * class loads the tdjni native library. The constructor stores the MiniBrowser, which Init needs
 * once authorization succeeds, so it has to run first. Init asks TDLib for the auth state: once
 * authorized it fetches the user and opens the chats; otherwise it starts the activation or
 * registration screen, or resets authorization on an error.
 */
package dranofen.infodesk.mini_browser.telegram;

import android.content.Intent;
import android.util.Log;

import dranofen.infodesk.MainActivity;
import dranofen.infodesk.Settings;
import dranofen.infodesk.mini_browser.MiniBrowser;
import dranofen.infodesk.mini_browser.telegram.client.Activities.ActivationActivity;
import dranofen.infodesk.mini_browser.telegram.client.Activities.RegistrationActivity;
import dranofen.infodesk.mini_browser.telegram.client.Managers.TgClient;

import org.drinkless.td.libcore.telegram.TdApi;

public class TlgrmManager {
	public static boolean mAuthStateOk = false;

	public static TdApi.User mUser = null;
	public static MiniBrowser mMiniBrowser;

	//init TDLib library
	static {
		try {
			System.loadLibrary("tdjni");
		} catch (UnsatisfiedLinkError e) {
			// The load error is only logged, so the class still loads without the native library.
			Log.w("DLTD", "Can't find tdjni", e);
		}
	}

	public TlgrmManager(MiniBrowser miniBrowser) {
		mMiniBrowser = miniBrowser;
	}

	public static void Init() {
		// Once the state is OK, later Init calls send nothing.
		if (!mAuthStateOk) {
			TdApi.GetAuthState authStateRequest = new TdApi.GetAuthState();
			TgClient.send(authStateRequest, new TgClient.TLResponseCallback() {
				@Override
				public void onResult(TdApi.TLObject object) {
					if (object instanceof TdApi.AuthStateOk) {
						TdApi.AuthStateOk authStateOk = (TdApi.AuthStateOk)object;
						mAuthStateOk = true;
						TdApi.GetMe getMe = new TdApi.GetMe();
						TgClient.send(getMe, new TgClient.TLResponseCallback() {
							@Override
							public void onResult(TdApi.TLObject object) {
								if (object instanceof TdApi.User) {
									mUser = (TdApi.User) object;
									// Chats are opened only when GetMe returns a User.
									mMiniBrowser.StartChats(mUser);
								}
							}
						});
					} else if (object instanceof TdApi.Messages) {
						Log.d("onResult", (((TdApi.Messages) object).messages[0].content.toString()));
					} else if (object instanceof TdApi.AuthStateWaitCode) {
						MainActivity.context.startActivity(new Intent(MainActivity.context, ActivationActivity.class));
					} else if (object instanceof TdApi.AuthStateWaitPhoneNumber) {
						// The registration screen opens only in debug mode or on the app's first
						// start.
						if (Settings.DEBUG_MODE || Settings.isFirstStart) {
							MainActivity.context.startActivity(new Intent(MainActivity.context, RegistrationActivity.class));
						}
					} else if (object instanceof TdApi.Error) {
						// Passes this same callback, so the state after the reset goes through
						// these branches again.
						TgClient.send(new TdApi.ResetAuth(), this, true);
					}
				}
			});
		}
	}
}
