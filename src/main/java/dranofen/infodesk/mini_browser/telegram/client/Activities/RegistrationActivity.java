package dranofen.infodesk.mini_browser.telegram.client.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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
public class RegistrationActivity extends BaseActivity implements TgClient.TLResponseCallback {
    EditText mPhone;
    TextView mWrongPhone;
    String mPhoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_in_step);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.label_phone_number));
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);

        ((TextView) findViewById(R.id.sign_in_information)).setText(R.string.phone_information);
        this.mPhone = (EditText) findViewById(R.id.sign_in_input);
        this.mPhone.setInputType(InputType.TYPE_CLASS_PHONE);
        this.mWrongPhone = (TextView) findViewById(R.id.sign_in_error);
        this.mWrongPhone.setText(R.string.wrong_phone);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activation_code, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_check) {
            if (!isBusy()) {
                showProgress(true);
                this.mWrongPhone.setVisibility(View.GONE);
                this.mPhoneNumber = this.mPhone.getText().toString();
                TgClient.send(new TdApi.SetAuthPhoneNumber(this.mPhoneNumber), this, true);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResult(TdApi.TLObject object) {
        showProgress(false);
        if (object instanceof TdApi.AuthStateWaitCode) {
            AccountManager.getInstance().setCurrentPhoneNumber(this.mPhoneNumber);
            new IDRegistry().RegUser(this.mPhoneNumber, Settings.USER_NAME, Settings.USER_ADDRESS, this.mPhoneNumber);
            startActivity(new Intent(this, ActivationActivity.class));
            finish();
        } else {
            this.mWrongPhone.setVisibility(View.VISIBLE);
        }
    }
}
