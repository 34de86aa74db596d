/*
 * Carries the authenticator's reply through the activity's life. onCreate picks the response up
 * from the start intent, setAccountAuthenticatorResult has to be called before finish for the
 * caller to get a result, and finish answers the response.
 */
package base;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An AppCompatActivity that answers the account authenticator, as
 * android.accounts.AccountAuthenticatorActivity does: the response passed in the start intent
 * is kept, and finish() delivers the result set with setAccountAuthenticatorResult, or
 * "canceled" when none was set.
 */
public class BaseActivity extends AppCompatActivity {

    private AccountAuthenticatorResponse accountAuthenticatorResponse = null;
    private Bundle resultBundle = null;

    /** The result handed to the authenticator's caller when the activity finishes. */
    public final void setAccountAuthenticatorResult(Bundle result) {
        resultBundle = result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (accountAuthenticatorResponse != null) {
            // onRequestContinued tells the account manager that the request stays open while the
            // user works in this screen.
            accountAuthenticatorResponse.onRequestContinued();
        }
    }

    @Override
    public void finish() {
        if (accountAuthenticatorResponse != null) {
            if (resultBundle != null) {
                accountAuthenticatorResponse.onResult(resultBundle);
            } else {
                accountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            // Clearing the response makes any later finish call skip the reply, so the caller is
            // answered exactly once.
            accountAuthenticatorResponse = null;
        }
        super.finish();
    }
}
