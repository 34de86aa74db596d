package com.cyvenex.geo_quest.geofamily.account;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.util.AppUtils;

import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.ParseDotComHttpRequest;
import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.User;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import client.ParseDotComClient;

import crypto.CipherUtils;

import api.ParseApiException;

/**
 * Retained fragment that performs asynchronous network tasks for user authentication,
 * including login, signup, and account creation.
 */
public class AsyncHeadlessFragment extends Fragment implements DefaultLifecycleObserver {

	/**
	 * Static, so one flag covers every instance: while it is true, all request* calls are ignored.
	 * It is cleared on delivery with a callback set, in onDestroy, in shutdownExecutor when a callback is
	 * set, and when startAccountTask's submission is rejected.
	 */
	private static boolean taskRunning = false;

	private final String simpleName = getClass().getSimpleName();
	private AsyncHeadlessFragment.ResultCallback callback;
	/**
	 * With a single worker thread, submitted tasks run one at a time in submission order.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private Runnable pendingTask = null;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Kept so that shutdownExecutor can remove the last posted delivery before it runs on the main
	 * thread.
	 */
	private Runnable resultRunnable = null;

	public interface ResultCallback {
		void onResult(Intent intent);
		void onTaskStarted();
		void onTaskCancelled();
	}

	/**
	 * Creates a new instance of {@link AsyncHeadlessFragment}.
	 *
	 * @return a new headless fragment for async authentication tasks
	 */
	public static AsyncHeadlessFragment newInstance() {
		return new AsyncHeadlessFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView tv = new TextView(getActivity());
		tv.setText("");
		return tv;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// onCreate(owner) calls removeObserver(this) on the same object once it has chosen a callback.
		if (getActivity() != null) {
			getActivity().getLifecycle().addObserver(this);
		}
	}

	@Override
	public void onCreate(LifecycleOwner owner) {
		androidx.lifecycle.DefaultLifecycleObserver.super.onCreate(owner);

		// The callback depends on the host type. For SignUpActivity it is the fragment tagged
		// SIGNUP_ESSENCE_FMT_TAG, which is null if that fragment is absent. The cast throws
		// ClassCastException if the fragment does not implement ResultCallback. Any other host
		// leaves callback unchanged.
		if ((getContext() != null) && (getActivity() != null)) {
			Context context = getContext();
			if (context instanceof AccountAuthActivity) {
				callback = (AsyncHeadlessFragment.ResultCallback) context;
			} else if (context instanceof SignUpActivity) {
				Fragment fragment = ((SignUpActivity)context).getSupportFragmentManager().findFragmentByTag(SignUpActivity.SIGNUP_ESSENCE_FMT_TAG);
				callback = (AsyncHeadlessFragment.ResultCallback) fragment;
			} else if (context instanceof AccountChangeActivity) {
				callback = (AsyncHeadlessFragment.ResultCallback) context;
			}
			getActivity().getLifecycle().removeObserver(this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public void onDestroy() {
		// Because the flag is static, this also unblocks requests on every other instance.
		taskRunning = false;
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		// After this, posted results are dropped, and the deliver* methods leave taskRunning
		// unchanged.
		callback = null;
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Shuts down the executor service and cleans up pending tasks.
	 * Should be called when the fragment is no longer needed.
	 */
	public void shutdownExecutor() {
		if (callback != null) {
			callback.onTaskCancelled();
			taskRunning = false;
		}
		if (resultRunnable != null) {
			mainHandler.removeCallbacks(resultRunnable);
		}
		// After shutdown, execute throws RejectedExecutionException. Only startAccountTask catches
		// it.
		executor.shutdown();
		try {
			// Blocks the calling thread for up to 800 ms, and up to 800 ms more after shutdownNow,
			// about 1.6 s in all.
			if (!executor.awaitTermination(800, TimeUnit.MILLISECONDS)) {
				executor.shutdownNow();
				// Wait a while for tasks to respond to being cancelled
				executor.awaitTermination(800, TimeUnit.MILLISECONDS);
			}
		} catch (InterruptedException ex) {
			// (Re-)Cancel if current thread also interrupted
			executor.shutdownNow();
			// Preserve interrupt status
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Runs on the main thread through mainHandler. taskRunning is cleared only when a callback is
	 * set.
	 */
	private void deliverLoginResult(Intent intent) {
		if (callback != null) {
			callback.onResult(intent);
			taskRunning = false;
		}
	}

	/**
	 * Requests a login operation asynchronously.
	 *
	 * @param accountType account type identifier
	 * @param clientId device client ID
	 * @param phoneNumber phone number with country code
	 * @param srcPassword source password
	 */
	public void requestLogin(final String accountType, final String clientId, final String phoneNumber, final String srcPassword) {

		// A call made with no callback or while any task is running is dropped without notice.
		if ((callback != null) && !taskRunning) {
			taskRunning = true;
			startLoginTask(accountType, clientId, phoneNumber, srcPassword);
		}
	}

	private void deliverSignUpResult(Intent intent) {
		if (callback != null) {
			callback.onResult(intent);
			taskRunning = false;
		}
	}
	/**
	 * Requests a signup operation asynchronously (without account creation).
	 *
	 * @param operationMode app user operation mode
	 * @param srcPassword source password before digest
	 * @param phoneNumber phone number with country code
	 * @param ignoreIccid if true, ignore the stored ICCID and read it from the SIM card
	 * @param ignoreWthdrnTm if true, ignore the stored withdrawn timestamp and use the current time
	 */
	public void requestSignUp(final int operationMode, final String srcPassword, final String phoneNumber,
							  	final boolean ignoreWthdrnTm, final boolean ignoreIccid) {

		if ((callback != null) && !taskRunning) {
			taskRunning = true;
			startSignUpTask(operationMode, srcPassword, phoneNumber, ignoreWthdrnTm, ignoreIccid);
		}
	}

	private void deliverAccountResult(Intent intent) {
		if (callback != null) {
			callback.onResult(intent);
			taskRunning = false;
		}
	}

	/**
	 * Requests an account creation operation asynchronously (signup + account).
	 *
	 * @param operationMode app user operation mode
	 * @param accountType account type identifier
	 * @param accountName account name
	 * @param srcPassword source password before digest
	 * @param phoneNumber phone number with country code
	 */
	public void requestAccountCreation (final int operationMode, final String accountType, final String accountName,
			                                final String srcPassword, final String phoneNumber) {
		if ((callback != null) && !taskRunning) {
			taskRunning = true;
			startAccountTask(operationMode, accountType, accountName, srcPassword, phoneNumber);
		}
	}

    /**
     * Starts the login task in a background thread.
     *
     * @param accountType account type identifier
     * @param clientId device client ID
     * @param phoneNumber phone number with country code
     * @param srcPassword source password
     */
    private void startLoginTask(final String accountType, final String clientId, final String phoneNumber,
								final String srcPassword) {
		// onStart is called on the calling thread before the task is queued.
		if (callback != null) {
			callback.onTaskStarted();
		}
		pendingTask = new Runnable() {
			@Override
			public void run() {
				final Intent intent = buildLoginIntent(accountType, clientId, phoneNumber, srcPassword);
				// Each task replaces resultRunnable, so only the most recent delivery can be
				// removed in shutdownExecutor.
				resultRunnable = new Runnable() {
					@Override
					public void run() {
						deliverLoginResult(intent);
					}
				};
				mainHandler.post(resultRunnable);
			}
		};
		executor.execute(pendingTask);
	}

    /**
     * Builds an authentication intent for login.
     * All network operations are performed off the UI thread.
     *
     * @param accountType account type identifier
     * @param clientId device client ID
     * @param phoneNumber phone number with country code
     * @param srcPassword source password
     * @return intent containing authentication result and user data
     */
    private Intent buildLoginIntent(final String accountType, final String clientId, final String phoneNumber,
									final String srcPassword) {

		final Intent intent = new Intent();
		final Bundle bundle = new Bundle();
		// Runs on the executor thread. J0() may already be null there, and login receives whatever
		// get() returns.
		final WeakReference<Context> weakContext = new WeakReference<Context>(getContext());
		try {
			User rspUsr = ParseDotComClient.userLogin.login(weakContext.get(), phoneNumber,
					srcPassword, clientId);

			bundle.putString(AccountManager.KEY_ACCOUNT_NAME, phoneNumber);
			bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
			bundle.putString(AccountManager.KEY_AUTHTOKEN, rspUsr.getSessionToken());
			Bundle bundleUsr = new Bundle();
			bundleUsr.putString("usrObjId", rspUsr.getObjectId());
			bundleUsr.putString("usrKySlt", rspUsr.getDnaStyle());
			bundleUsr.putString("usrCrtdAt", rspUsr.getTimeStampStringFromIso8601CreateAt());
			bundleUsr.putString("usrPhne", rspUsr.getPhone());
			bundleUsr.putString("usrWthdrnTm", rspUsr.getTimeStampStringFromIso8601WithdrawnAt());
			bundleUsr.putString("usrIccid", rspUsr.getIccid());
			bundleUsr.putString("usrOprMd", String.valueOf(rspUsr.getOperationModeInt()));
			bundle.putBundle("userdata", bundleUsr);
			// The password is hashed with the same value stored as usrKySlt as the salt.
			bundle.putString("SRPSWRESDYK",
					CipherUtils.hashPassword(rspUsr.getDnaStyle(), srcPassword));

		} catch (final ParseException e) {
			// Every failure reports only its message, which may be null. Keys put before the
			// failure remain in the bundle, so a hash failure still carries the account name,
			// type, token and userdata.
			bundle.putString("ERRMSGSEMYK", e.getMessage());
		} catch (final ParseApiException e) {
			bundle.putString("ERRMSGSEMYK", e.getMessage());
		} catch (Exception e) {
			bundle.putString("ERRMSGSEMYK", e.getMessage());
		} finally {
			// The intent always carries the bundle, whether the call succeeded or failed.
			intent.putExtras(bundle);
		}
		return intent;
	}

	/**
	 * Starts the signup task in a background thread.
	 *
	 * @param operationMode app user operation mode
	 * @param srcPassword source password before digest
	 * @param phoneNumber phone number with country code
	 * @param useCurrentTime if true, use the current time as the withdrawn timestamp
	 * @param useSimIccid if true, read the ICCID from the SIM card
	 */
	private void startSignUpTask (final int operationMode, final String srcPassword, final String phoneNumber,
								   final boolean useCurrentTime, final boolean useSimIccid) {

		if (callback != null) {
			callback.onTaskStarted();
		}
		pendingTask = new Runnable() {
			@Override
			public void run() {
				final Intent intent = buildSignUpIntent(operationMode, srcPassword, phoneNumber, useCurrentTime, useSimIccid);
				resultRunnable = new Runnable() {
					@Override
					public void run() {
						deliverSignUpResult(intent);
					}
				};
				mainHandler.post(resultRunnable);
			}
		};
		executor.execute(pendingTask);
	}

	/**
	 * Starts the account creation task in a background thread.
	 * Catches RejectedExecutionException if executor is shutting down.
	 *
	 * @param operationMode app user operation mode
	 * @param accountType account type identifier
	 * @param accountName account name
	 * @param srcPassword source password before digest
	 * @param phoneNumber phone number with country code
	 */
	private void startAccountTask(final int operationMode, final String accountType, final String accountName,
									final String srcPassword, final String phoneNumber) {
		if (callback != null) {
			callback.onTaskStarted();
		}
		pendingTask = new Runnable() {
			@Override
			public void run() {
				final Intent intent = buildAccountIntent(operationMode, accountType, accountName, srcPassword, phoneNumber);
				resultRunnable = new Runnable() {
					@Override
					public void run() {
						deliverAccountResult(intent);
					}
				};
				mainHandler.post(resultRunnable);
			}
		};
		// On rejection the flag is cleared so a later request can run. onStart has already been
		// called, and no onResult follows.
		try {
			executor.execute(pendingTask);
		} catch (final RejectedExecutionException ignoreExc) {
			taskRunning = false;
		}
	}

	/**
	 * Builds an authentication intent for signup (without creating an account).
	 * All network operations are performed off the UI thread.
	 *
	 * @param operationMode app user operation mode
	 * @param srcPassword source password before digest
	 * @param phoneNumber phone number with country code
	 * @param useCurrentTime if true, use the current time as the withdrawn timestamp
	 * @param useSimIccid if true, read the ICCID from the SIM card
	 * @return intent containing authentication result and user data
	 */
	private Intent buildSignUpIntent (final int operationMode, final String srcPassword, final String phoneNumber,
								 final boolean useCurrentTime, final boolean useSimIccid) {

		final WeakReference<Context> weakContext = new WeakReference<Context>(getContext());
		// These reads run outside the try, so an exception here ends the task without posting any
		// result.
		final Context context = weakContext.get();
		if (context == null) {
			final Intent errorIntent = new Intent();
			errorIntent.putExtra("ERRMSGSEMYK", "Context unavailable");
			return errorIntent;
		}
		final MyApplication myApp = (MyApplication) context.getApplicationContext();
		String userObjectId = myApp.getUserObjectId();
		String authToken = myApp.getAuthToken();
		String genSalt = myApp.getSecretKey();
		// Withdrawn time is either the current epoch milliseconds as a decimal string or the
		// stored value.
		String useWithdrawn = useCurrentTime ? String.valueOf(System.currentTimeMillis())
				: myApp.getWithdrawnTimestamp();
		String iccidKnown = useSimIccid ? AppUtils.getSimSubscriptionId(myApp) : myApp.getIccid();


		final Intent intent = new Intent();
		final Bundle bundle = new Bundle();
		try {
			// Unlike login and account creation, this result has no account name, type or auth
			// token. It carries only userdata and the hashed password, salted with the stored
			// secret key.
			ParseDotComClient.userLogin.updateUser(weakContext.get(), operationMode, userObjectId, srcPassword,
					phoneNumber, useWithdrawn, iccidKnown, authToken);

			Bundle bundleUsr = new Bundle();
			bundleUsr.putString("usrObjId", userObjectId);
			bundleUsr.putString("usrKySlt", genSalt);
			bundleUsr.putString("usrCrtdAt", myApp.getCreatedTimestamp());
			bundleUsr.putString("usrPhne", phoneNumber);
			bundleUsr.putString("usrWthdrnTm", useWithdrawn);
			bundleUsr.putString("usrIccid", iccidKnown);
			bundleUsr.putString("usrOprMd", String.valueOf(operationMode));
			bundle.putBundle("userdata", bundleUsr);
			bundle.putString("SRPSWRESDYK",
					CipherUtils.hashPassword(genSalt, srcPassword));
		} catch (Exception e){
			bundle.putString("ERRMSGSEMYK", e.getMessage());
		} finally {
			intent.putExtras(bundle);
		}
		return intent;
	}

	/**
	 * Builds an authentication intent for signup with account creation in Android Authenticator.
	 * All network operations are performed off the UI thread.
	 *
	 * @param operationMode app user operation mode
	 * @param accountType account type identifier
	 * @param accountName account name
	 * @param srcPassword source password before digest
	 * @param phoneNumber phone number with country code
	 * @return intent containing authentication result and user data
	 */
	private Intent buildAccountIntent (final int operationMode, final String accountType, final String accountName,
									final String srcPassword, final String phoneNumber) {

		final Intent intent = new Intent();
		final Bundle bundle = new Bundle();
		final User createdUser;
		final WeakReference<Context> weakContext = new WeakReference<Context>(getContext());
		try {
			// The 20-character random string is passed to signUp, stored as usrKySlt and used as
			// the password hash's salt.
			String randomString = AppUtils.randomString(20);
			String icc_Id = AppUtils.getSimSubscriptionId(weakContext.get());
			// check if it's empty
			if (TextUtils.isEmpty(icc_Id)) {
				AppUtils.showOkDialog(weakContext.get(), weakContext.get().getString(R.string.Alert),
						weakContext.get().getString(R.string.Your_SIM_card_does_not_contain_valid_IDD));

				throw new UnsupportedOperationException("NVLDCCDNSMCRD");
			}
			// New accounts start with a withdrawn timestamp of "0".
			String withdrawnTimestamp = String.valueOf(0L);
			// Call client user function to create a new user for us on the server
			createdUser = ParseDotComClient.userLogin.signUp(weakContext.get(), operationMode, accountName, accountName,
					srcPassword, phoneNumber, withdrawnTimestamp, randomString,
					icc_Id, "Full access");

			String authToken = createdUser.getSessionToken();
			bundle.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
			bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
			bundle.putString(AccountManager.KEY_AUTHTOKEN, authToken);
			Bundle bundleUsr = new Bundle();
			bundleUsr.putString("usrObjId", createdUser.getObjectId());
			bundleUsr.putString("usrKySlt", randomString);
			bundleUsr.putString("usrCrtdAt", createdUser.getTimeStampStringFromIso8601CreateAt());
			bundleUsr.putString("usrPhne", phoneNumber);
			bundleUsr.putString("usrWthdrnTm", withdrawnTimestamp);
			bundleUsr.putString("usrIccid", icc_Id);
			bundleUsr.putString("usrOprMd", String.valueOf(operationMode));
			bundle.putBundle("userdata", bundleUsr);
			// Caught here so that a successful signup still returns its account keys and token,
			// with ERRMSGSEMYK added.
			try {
				bundle.putString("SRPSWRESDYK", CipherUtils.hashPassword(randomString, srcPassword));
			} catch (Exception e) {
				bundle.putString("ERRMSGSEMYK", e.getMessage());
			} finally {
				intent.putExtras(bundle);
			}

		} catch (final UnsupportedOperationException e) {
			bundle.putString("ERRMSGSEMYK", "NVLDCCDNSMCRD");
		} catch (final NullPointerException e) {
			bundle.putString("ERRMSGSEMYK", e.getMessage());
		} catch (final ParseException e) {
			bundle.putString("ERRMSGSEMYK", e.getMessage());
		} catch (final Exception e) {
			// A server error is expected as JSON text in the exception message. Its responseStr
			// and responseCode become ERRMSGSEMYK and ERRCDYK. A null message or a null parse
			// result reports "No Network".
			if (e.getMessage() != null) {
				try {
					JsonParser.parseString(e.getMessage());
					ParseDotComHttpRequest.ParseDotComHttpRsp parseDotComHttpRsp =
							new Gson().fromJson(e.getMessage(), ParseDotComHttpRequest.ParseDotComHttpRsp.class);

					if (parseDotComHttpRsp != null) {
						bundle.putString("ERRMSGSEMYK", parseDotComHttpRsp.responseStr);
						bundle.putInt("ERRCDYK", parseDotComHttpRsp.responseCode);
					} else {
						bundle.putString("ERRMSGSEMYK", "No Network");
					}
				} catch (final com.google.gson.JsonSyntaxException ee) {
					bundle.putString("ERRMSGSEMYK", "JsonSyntaxException : " + ee.getMessage());
				} catch (final com.google.gson.JsonParseException ee) {
					bundle.putString("ERRMSGSEMYK", "JsonParseException : " + ee.getMessage());
				} finally {
					intent.putExtras(bundle);
				}
			} else {
				bundle.putString("ERRMSGSEMYK", "No Network");
			}
		} finally {
			// putExtras merges the bundle's current entries, so this last call supersedes the
			// earlier ones in the nested finally blocks.
			intent.putExtras(bundle);
		}
		return intent;
	}
}
