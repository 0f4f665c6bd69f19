package dranofen.infodesk.mini_browser.telegram.client.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import dranofen.infodesk.mini_browser.telegram.TlgrmManager;
import dranofen.infodesk.mini_browser.telegram.client.Managers.TgClient;

import net.travelnotes.dranofen.R;

import org.drinkless.td.libcore.telegram.TdApi;

/**
 * Second step of the Telegram sign-in: the code sent to the phone. A password-protected account goes on to
 * PasswordEmailActivity (with the password hint and the email pattern); otherwise the sign-in is done and
 * TlgrmManager starts the chats.
 */
public class ActivationActivity extends SignInStepActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUp(R.string.label_code, R.string.code_information, InputType.TYPE_CLASS_NUMBER, R.string.wrong_code);
    }

    @Override
    void send(String input) {
        TgClient.send(new TdApi.CheckAuthCode(input), this, true);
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
            this.mError.setVisibility(View.VISIBLE);
        }
    }
}
