/*
 * send stores the phone number in mPhoneNumber so that onResult, which receives only the reply
 * object, can save the number and register it.
 */
package dranofen.infodesk.mini_browser.telegram.client.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import dranofen.infodesk.IDRegistry;
import dranofen.infodesk.Settings;
import dranofen.infodesk.mini_browser.telegram.client.Managers.AccountManager;
import dranofen.infodesk.mini_browser.telegram.client.Managers.TgClient;

import net.travelnotes.dranofen.R;

import org.drinkless.td.libcore.telegram.TdApi;

/**
 * First step of the Telegram sign-in: the phone number. When Telegram accepts it, the user is registered with
 * the server (IDRegistry.RegUser) and ActivationActivity asks for the code.
 */
public class RegistrationActivity extends SignInStepActivity {
    String mPhoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUp(R.string.label_phone_number, R.string.phone_information, InputType.TYPE_CLASS_PHONE, R.string.wrong_phone);
    }

    @Override
    void send(String input) {
        this.mPhoneNumber = input;
        TgClient.send(new TdApi.SetAuthPhoneNumber(input), this, true);
    }

    @Override
    public void onResult(TdApi.TLObject object) {
        // The progress dialog closes on every reply, before any branch is taken.
        showProgress(false);
        // Only AuthStateWaitCode counts as success. Any other reply shows the error text and
        // leaves this screen open for another try.
        if (object instanceof TdApi.AuthStateWaitCode) {
            AccountManager.getInstance().setCurrentPhoneNumber(this.mPhoneNumber);
            // Registers with the server before the code step, passing the same number as the first
            // and last arguments.
            new IDRegistry().RegUser(this.mPhoneNumber, Settings.USER_NAME, Settings.USER_ADDRESS, this.mPhoneNumber);
            startActivity(new Intent(this, ActivationActivity.class));
            // finish removes this step, so Back from the code screen does not return here.
            finish();
        } else {
            this.mError.setVisibility(View.VISIBLE);
        }
    }
}
