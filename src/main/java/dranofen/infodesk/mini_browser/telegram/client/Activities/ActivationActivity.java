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

import dranofen.infodesk.mini_browser.telegram.TlgrmManager;
import dranofen.infodesk.mini_browser.telegram.client.Managers.TgClient;

import net.travelnotes.dranofen.R;

import org.drinkless.td.libcore.telegram.TdApi;

/**
 * Second step of the Telegram sign-in: the code sent to the phone. A password-protected account goes on to
 * PasswordEmailActivity (with the password hint and the email pattern); otherwise the sign-in is done and
 * TlgrmManager starts the chats.
 */
public class ActivationActivity extends BaseActivity implements TgClient.TLResponseCallback {
    EditText mCode;
    TextView mWrongCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_in_step);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.label_code));
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);

        ((TextView) findViewById(R.id.sign_in_information)).setText(R.string.code_information);
        this.mCode = (EditText) findViewById(R.id.sign_in_input);
        this.mCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        this.mWrongCode = (TextView) findViewById(R.id.sign_in_error);
        this.mWrongCode.setText(R.string.wrong_code);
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
                this.mWrongCode.setVisibility(View.GONE);
                TgClient.send(new TdApi.CheckAuthCode(this.mCode.getText().toString()), this, true);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResult(TdApi.TLObject object) {
        showProgress(false);
        if (object instanceof TdApi.AuthStateWaitPassword) {
            TdApi.AuthStateWaitPassword state = (TdApi.AuthStateWaitPassword) object;
            Intent intent = new Intent(this, PasswordEmailActivity.class);
            intent.putExtra("pswrd_hint", state.hint);
            intent.putExtra("email_pattern", state.emailPattern);
            startActivity(intent);
            finish();
        } else if (object instanceof TdApi.AuthStateOk) {
            TlgrmManager.Init();
            finish();
        } else {
            this.mWrongCode.setVisibility(View.VISIBLE);
        }
    }
}
