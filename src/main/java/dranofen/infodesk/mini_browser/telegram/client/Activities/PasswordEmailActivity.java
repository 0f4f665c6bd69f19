/*
 * Sign-in screen that asks for an account password and email. onCreate binds the views and labels
 * the info texts with the current phone and email from AccountManager. It also takes the password
 * hint and an optional email pattern from the intent extras. The check action sends a
 * CheckAuthPassword request through TgClient with this activity as the callback. onResult then
 * either starts the Telegram manager and closes, or marks the input as wrong. Editing either field
 * clears that error mark again.
 */
package dranofen.infodesk.mini_browser.telegram.client.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnTextChanged;

import com.szagurskii.patternedtextwatcher.PatternedTextWatcher;

import dranofen.infodesk.mini_browser.telegram.client.Managers.AccountManager;
import dranofen.infodesk.mini_browser.telegram.client.Managers.TgClient;
import dranofen.infodesk.service.IDService;

import net.travelnotes.dranofen.R;

import org.drinkless.td.libcore.telegram.TdApi;

public class PasswordEmailActivity extends BaseActivity implements TgClient.TLResponseCallback {

    @InjectView(R.id.pswrd)
    EditText pswrd;
    @InjectView(R.id.email)
    EditText email;

    @InjectView(R.id.toolbar)
    Toolbar toolbar;

    @InjectView(R.id.wrong_pswrd)
    TextView wrongPswrd;

    @InjectView(R.id.pswrd_activation_information)
    TextView pswrdactinf;
    @InjectView(R.id.email_activation_information)
    TextView emailactinf;
    @InjectView(R.id.edittext_line) View edittextLine;

    /**
     * Restores the blue underline and hides the error label that a rejected password in onResult
     * turned on.
     */
    @OnTextChanged(R.id.pswrd)
    void onActivationPswrdChanged(CharSequence text) {
        edittextLine.setBackgroundColor(getResources().getColor(R.color.background_blue));
        wrongPswrd.setVisibility(View.GONE);
    }
    /**
     * Both inputs share one underline and one error label, so editing the email also clears a
     * password error.
     */
    @OnTextChanged(R.id.email)
    void onActivationEmailChanged(CharSequence text) {
        edittextLine.setBackgroundColor(getResources().getColor(R.color.background_blue));
        wrongPswrd.setVisibility(View.GONE);

    }


    /**
     * Stays null unless the extras carry a non-empty email_pattern.
     */
    PatternedTextWatcher mPat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_email);
        ButterKnife.inject(this);

        // The extras must exist and contain email_pattern, because it is read and has isEmpty
        // called on it below.
        Bundle b = getIntent().getExtras();

        toolbar.setTitle(getResources().getString(R.string.label_activation_code));
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
        setSupportActionBar(toolbar);

        // Appends the value after whatever label text the layout already holds, separated by a
        // space.
        pswrdactinf.setText(pswrdactinf.getText()+" "+AccountManager.getInstance().getCurrentPhoneNumber());
        emailactinf.setText(emailactinf.getText()+" "+AccountManager.getInstance().getCurrentEmail());

        pswrd.setHint(b.getString("pswrd_hint"));

        String sPat = b.getString("email_pattern");
        // With an empty pattern, the email field takes free text and gets no watcher.
        if(!sPat.isEmpty()){
            mPat = new PatternedTextWatcher.Builder(sPat)
                    .fillExtraCharactersAutomatically(true)
                    .deleteExtraCharactersAutomatically(true)
                    .specialChar("@")
                    .respectPatternLength(true)
                    .saveAllInput(false)
                    .build();

            email.addTextChangedListener(mPat);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activation_code, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        boolean res;
        // Any other item, including the toolbar's back arrow, opens RegistrationActivity and then
        // falls through to default handling.
        if (id == R.id.action_check) {
            doActivate();
            res = true;
        }
        else {
            startActivity(new Intent(getApplicationContext(), RegistrationActivity.class));
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    private void doActivate() {
        // Ignores a repeat check while an earlier request is still marked busy.
        if (isBusy()) {
            return;
        }
        showProgress(true);

        TdApi.CheckAuthPassword checkPassword = new TdApi.CheckAuthPassword(pswrd.getText().toString());
        TgClient.send(checkPassword, this, true);
        // The typed email is stored as soon as the request is sent, before the password has been
        // accepted or rejected.
        AccountManager.getInstance().setCurrentEmail(email.getText().toString());
    }

    @Override
    public void onResult(TdApi.TLObject object) {
        // password accepted
        if(object.getConstructor()== TdApi.AuthStateOk.CONSTRUCTOR){
            IDService.mTlgrmManager.Init();
            PasswordEmailActivity.this.finish();
        }else{
            wrongPswrd.setVisibility(View.VISIBLE);
            edittextLine.setBackgroundColor(getResources().getColor(R.color.color_error_message));
        }
        // The progress indicator is hidden after either outcome, so a new check can follow a
        // rejection.
        showProgress(false);
    }
}
