/*
 * Replaces AccountManager's add-account, get-token and account-by-type calls under Robolectric.
 * Requests for the app's own account type reach AccountAuthenticatorService through its binder,
 * and requests for other types fall back to ShadowAccountManager. Each call makes an outer
 * Request, which is returned to the caller, and an inner one, whose response object is given to
 * the authenticator. When the inner request finishes, its answer is either passed on to the outer
 * one or, if it holds an intent and an activity was given, that intent is started. Callbacks are
 * posted to the caller's handler or the main looper, so they run only when that looper does.
 */
package com.cyvenex.geo_quest.geofamily.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.cyvenex.geo_quest.geofamily.authenticator.AccountAuthenticatorService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.concurrent.TimeUnit;

/**
 * The host's part of the system account service: account requests of the app's own account type
 * go to the authenticator that its manifest declares (AccountAuthenticatorService), and an intent
 * the authenticator answers with is started from the calling activity, as Android does.
 * Accounts and tokens stay in Robolectric's account store.
 */
@Implements(AccountManager.class)
public class AccountServiceShadow extends ShadowAccountManager {

    /**
     * Only requests for this account type are routed to the app's authenticator.
     */
    static final String TYPE = "com.cyvenex.geo_quest.geofamily";

    /** A request's future: done when the authenticator (or its activity) answers. */
    static class Request implements AccountManagerFuture<Bundle> {
        private final AccountManagerCallback<Bundle> callback;
        private final Handler handler;
        private Bundle result;
        private String error;

        Request(AccountManagerCallback<Bundle> callback, Handler handler) {
            this.callback = callback;
            // Without a handler the callback goes to the main looper, so it runs only when a test
            // idles that looper.
            this.handler = handler == null ? new Handler(Looper.getMainLooper()) : handler;
        }

        /**
         * Stores the answer before posting the callback, so the callback's getResult sees it;
         * finishing a second time overwrites both fields and posts the callback again.
         */
        void finish(Bundle bundle, String errorText) {
            result = bundle;
            error = errorText;
            if (callback != null) {
                handler.post(() -> callback.run(this));
            }
        }

        /**
         * The binder object given to the authenticator. onResult finishes with the bundle, and
         * onError finishes with the message, or with "error " plus the code when the message is
         * null. onRequestContinued leaves the request open.
         */
        final IAccountAuthenticatorResponse.Stub response = new IAccountAuthenticatorResponse.Stub() {
            @Override public void onResult(Bundle bundle) { finish(bundle, null); }
            @Override public void onRequestContinued() { }
            @Override public void onError(int code, String message) { finish(null, message == null ? "error " + code : message); }
        };

        @Override public boolean cancel(boolean mayInterruptIfRunning) { return false; }
        @Override public boolean isCancelled() { return false; }
        /**
         * Done once either an answer or an error is stored; a request that was only continued
         * stays not done.
         */
        @Override public boolean isDone() { return result != null || error != null; }

        /**
         * Never waits: a stored error is thrown as OperationCanceledException with its text, and a
         * request with neither answer nor error throws AuthenticatorException.
         */
        @Override
        public Bundle getResult() throws OperationCanceledException, AuthenticatorException {
            if (error != null) {
                throw new OperationCanceledException(error);
            }
            if (result == null) {
                throw new AuthenticatorException("no answer yet");
            }
            return result;
        }

        /**
         * Ignores the timeout and answers at once, just as the untimed form does.
         */
        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, AuthenticatorException {
            return getResult();
        }
    }

    /**
     * Builds, creates and binds a new service for every call, using the authenticator action, so
     * each request gets a fresh service instance.
     */
    private static IAccountAuthenticator authenticator() {
        AccountAuthenticatorService service = Robolectric.buildService(AccountAuthenticatorService.class).create().get();
        return IAccountAuthenticator.Stub.asInterface(service.onBind(new Intent("android.accounts.AccountAuthenticator")));
    }

    /** Starts the intent the authenticator answers with from the activity, or hands the answer on. */
    private Request run(Request request, Activity activity, AuthenticatorCall call) {
        // The inner request gets no handler, so its callback is posted to the main looper; the
        // outer request is finished only from there or from the catch below.
        Request inner = new Request((AccountManagerFuture<Bundle> f) -> {
            Request r = (Request) f;
            // The intent is started only when the answer holds one and an activity was given;
            // without an activity, the bundle holding the intent is passed to the caller as it is.
            if (r.result != null && r.result.getParcelable(AccountManager.KEY_INTENT) != null && activity != null) {
                // The activity answers the outer request through the response in its intent.
                activity.startActivity(r.result.<Intent>getParcelable(AccountManager.KEY_INTENT));
            } else {
                request.finish(r.result, r.error);
            }
        }, null);
        try {
            // authenticator() is called inside the try, so a failure to build or bind the service
            // also lands in the catch.
            call.call(authenticator(), inner.response);
        } catch (Exception e) {
            // Any exception finishes the outer request with the exception's text, which getResult
            // then throws as OperationCanceledException.
            request.finish(null, e.toString());
        }
        return request;
    }

    interface AuthenticatorCall {
        void call(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws Exception;
    }

    @Implementation
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
            Bundle addAccountOptions, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        // Other account types go to Robolectric's own account store unchanged.
        if (!TYPE.equals(accountType)) {
            return super.addAccount(accountType, authTokenType, requiredFeatures, addAccountOptions, activity, callback, handler);
        }
        Request request = new Request(callback, handler);
        // A null options bundle is replaced by an empty one before it reaches the authenticator;
        // getAuthToken below does the same.
        return run(request, activity, (a, first) -> a.addAccount(first, accountType, authTokenType, requiredFeatures,
                addAccountOptions == null ? new Bundle() : addAccountOptions));
    }

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
            Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        if (!TYPE.equals(account.type)) {
            return super.getAuthToken(account, authTokenType, options, activity, callback, handler);
        }
        Request request = new Request(callback, handler);
        return run(request, activity, (a, first) -> a.getAuthToken(first, account, authTokenType,
                options == null ? new Bundle() : options));
    }

    /** The one account of the type (API 34 and later ask for it this way), or none. */
    @Implementation
    protected void getAccountByTypeAndFeatures(String accountType, String[] features,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        // Serves every account type, not only the app's, and reads the accounts from Robolectric's
        // account store.
        Request request = new Request(callback, handler);
        Bundle bundle = new Bundle();
        Account[] accounts = AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(accountType);
        // Zero or several accounts of the type leave the bundle empty, so the caller gets no
        // account name; exactly one account fills in its name and type.
        if (accounts.length == 1) {
            bundle.putString(AccountManager.KEY_ACCOUNT_NAME, accounts[0].name);
            bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, accounts[0].type);
        }
        // Finished at once, but the callback still waits for the handler's looper to run.
        request.finish(bundle, null);
    }
}
