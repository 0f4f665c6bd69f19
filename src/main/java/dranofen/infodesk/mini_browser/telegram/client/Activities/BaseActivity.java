package dranofen.infodesk.mini_browser.telegram.client.Activities;

import android.app.ProgressDialog;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the Telegram sign-in screens: an AppCompatActivity (for their v7 Toolbar) that shows a progress
 * dialog while a request is pending and tells whether one is.
 */
public class BaseActivity extends AppCompatActivity {
    private ProgressDialog mProgress;

    protected boolean isBusy() {
        return this.mProgress != null;
    }

    protected void showProgress(boolean show) {
        if (show && this.mProgress == null) {
            this.mProgress = ProgressDialog.show(this, null, null, true, false);
        } else if (!show && this.mProgress != null) {
            this.mProgress.dismiss();
            this.mProgress = null;
        }
    }
}
