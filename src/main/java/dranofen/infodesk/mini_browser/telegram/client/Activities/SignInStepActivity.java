package dranofen.infodesk.mini_browser.telegram.client.Activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import dranofen.infodesk.mini_browser.telegram.client.Managers.TgClient;

import net.travelnotes.dranofen.R;

/**
 * One step of the Telegram sign-in (phone number, then code): a title, a line of information, one input and
 * its error line. The check item sends the input; the answer comes to onResult, on the UI thread.
 */
public abstract class SignInStepActivity extends BaseActivity implements TgClient.TLResponseCallback {
    EditText mInput;
    TextView mError;

    void setUp(int title, int information, int inputType, int error) {
        setContentView(R.layout.sign_in_step);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(title));
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);

        ((TextView) findViewById(R.id.sign_in_information)).setText(information);
        this.mInput = (EditText) findViewById(R.id.sign_in_input);
        this.mInput.setInputType(inputType);
        this.mError = (TextView) findViewById(R.id.sign_in_error);
        this.mError.setText(error);
    }

    /** Sends what was typed to Telegram. */
    abstract void send(String input);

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
                this.mError.setVisibility(View.GONE);
                send(this.mInput.getText().toString());
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
