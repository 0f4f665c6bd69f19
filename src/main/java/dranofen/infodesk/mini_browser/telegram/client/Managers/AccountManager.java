package dranofen.infodesk.mini_browser.telegram.client.Managers;

/**
 * The Telegram account being signed in: the phone number entered in RegistrationActivity and the email entered
 * in PasswordEmailActivity.
 */
public class AccountManager {
    private static AccountManager sInstance;

    private String mPhoneNumber = "";
    private String mEmail = "";

    public static synchronized AccountManager getInstance() {
        if (sInstance == null) {
            sInstance = new AccountManager();
        }
        return sInstance;
    }

    public String getCurrentPhoneNumber() {
        return this.mPhoneNumber;
    }

    public void setCurrentPhoneNumber(String phoneNumber) {
        this.mPhoneNumber = phoneNumber;
    }

    public String getCurrentEmail() {
        return this.mEmail;
    }

    public void setCurrentEmail(String email) {
        this.mEmail = email;
    }
}
