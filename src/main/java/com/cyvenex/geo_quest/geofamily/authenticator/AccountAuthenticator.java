/*
 * Answers AccountManager requests for this app's account type. addAccount and getAuthToken either
 * return a result bundle or hand back a KEY_INTENT that the account manager starts, passing on the
 * caller's response so that the opened screen can reply later. getAuthToken only reads the token
 * already stored by the account manager and never fetches one itself.
 */
package com.cyvenex.geo_quest.geofamily.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.cyvenex.geo_quest.geofamily.account.AccountAuthActivity;

/**
 * The authenticator of the account type com.cyvenex.geo_quest.geofamily. Adding an account, or
 * asking for the token of an account that has none, opens AccountAuthActivity (log in or sign up);
 * a stored token is answered directly.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Used to build intents for AccountAuthActivity and to reach AccountManager.
     */
    private final Context context;

    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        // Returning an intent under KEY_INTENT, not a result, makes the account manager launch the
        // login screen.
        Intent intent = new Intent(context, AccountAuthActivity.class);
        intent.putExtra("CCNTTPTNUGR", accountType);
        intent.putExtra("UTHTPHTUGR", authTokenType);
        // Set only when adding an account; the token path leaves it out.
        intent.putExtra("ISLGNRSGNPGR", true);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        // peekAuthToken returns the stored token or null without contacting any server. Both null
        // and empty fall through to the login screen.
        String authToken = AccountManager.get(context).peekAuthToken(account, authTokenType);
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(authToken)) {
            bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            bundle.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            return bundle;
        }
        Intent intent = new Intent(context, AccountAuthActivity.class);
        // Gives the login screen the existing account's name, unlike addAccount, which has none to
        // pass.
        intent.putExtra("CCNTNMTNUGR", account.name);
        intent.putExtra("CCNTTPTNUGR", account.type);
        intent.putExtra("UTHTPHTUGR", authTokenType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The token type string itself serves as its label.
        return authTokenType;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle bundle = new Bundle();
        // Reports true for any feature list, including an empty one.
        bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        return bundle;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        return null;
    }
}
