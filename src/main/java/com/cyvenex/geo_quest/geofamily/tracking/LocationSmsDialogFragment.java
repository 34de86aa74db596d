/*
 * Shows a top-anchored, non-cancelable dialog where the user picks which SMS recipients should get
 * a map location, and can add more from the device contacts. Recipients and the LatLng arrive as
 * fragment arguments, and each recipient becomes a checkbox whose state is written back to the
 * shared recipients list. Picked contacts are read from the contacts provider, turned into an
 * international number, checked for duplicates and appended. The listener is not passed in: an
 * activity lifecycle observer looks up a host fragment by tag once the activity is created. Send
 * gives the selected numbers and the location to that listener after dismissing; the left button
 * or back reports onCancel.
 */
package com.cyvenex.geo_quest.geofamily.tracking;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.activity.result.contract.ActivityResultContracts;

import app.util.AppUtils;
import app.util.CustomToast;

import com.cyvenex.geo_quest.geofamily.MainActivity;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.trackeritself.navibase.TrackerBaseActivity;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class LocationSmsDialogFragment extends DialogFragment implements DefaultLifecycleObserver, View.OnClickListener {
	private final String tag = this.getClass().getSimpleName();
	/**
	 * Shared by the checkboxes, the contact picker and sendSms; a checkbox finds its entry at
	 * index id − 1.
	 */
	private ArrayList<SmsRecipient> recipients;
	private LatLng location;
	private LinearLayout recipientsLayout;

	/**
	 * Set in onCreate(LifecycleOwner) from a fragment found by tag and cleared in onDetach; while
	 * it is null, sends and cancels still dismiss but nothing is reported.
	 */
	private OnLocationSmsListener listener;

	private boolean hasContactsPermission = false;

	// Handles the contacts permission request result
	private final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
			new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
				@Override
				public void onActivityResult(Map<String, Boolean> result) {
					// Only READ_CONTACTS is requested, so the map holds a single entry; on grant
					// the picker opens right away with request code 1.
					for (Map.Entry<String, Boolean> entry : result.entrySet()) {
						String permission = entry.getKey();
						boolean isGranted = entry.getValue();
						if (isGranted) {
							hasContactsPermission = true;
							pickContact(1);
						} else {
							shouldShowRequestPermissionRationale(permission);
						}
					}
				}
			});

	// Handles the picked contact
	ActivityResultLauncher<Intent> contactLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					// The result can arrive when the fragment has no context or activity; in that
					// case the picked contact is dropped.
					if (J0() == null || (C0() == null) || result == null) {
						return;
					}
					Intent lIntent = result.getData();
					if (lIntent == null) {
						return;
					}
					if (result.getResultCode() == Activity.RESULT_OK) {
						Uri contactData = lIntent.getData();
						if (contactData == null) {
							CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Wrong_Contacts));
						} else {
							// The picked contact URI ends in the contact id, which becomes the
							// contact_id filter of the phone query; only the first matching phone
							// row is used.
							String id = contactData.getLastPathSegment();

							String[] projection = {
									ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
									ContactsContract.CommonDataKinds.Phone.NUMBER
							};

							Cursor phones = C0().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
									projection, "contact_id=?", new String[]{id}, null);

							String name = "";
							String phoneNumber = "";

							if (phones != null) {
								if (phones.getCount() > 0) {
									phones.moveToFirst();

									name = phones.getString(phones.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
									String contactNumber = phones.getString(phones.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));

									// Matches the E.164 shape: an optional plus, a non-zero first
									// digit, and 2 to 15 digits in all. "+14155550123" is kept as
									// it is; "(415) 555-0123" fails and is reformatted with the
									// SIM country ISO, and phoneNumber stays empty if the number
									// or the ISO is empty.
									String regex = "^\\+?[1-9]\\d{1,14}$";

									boolean isValidPhone = Pattern.compile(regex).matcher(contactNumber).matches();
									if (!isValidPhone) {
										//Format the number with the SIM country
										TelephonyManager telMngr = (TelephonyManager) J0().getSystemService(Context.TELEPHONY_SERVICE);
										String iso = "";
										if (telMngr != null) {
											iso = telMngr.getSimCountryIso();
										}
										if (!TextUtils.isEmpty(contactNumber) && !TextUtils.isEmpty(iso)) {
											phoneNumber = AppUtils.formatPhoneE164(C0(), contactNumber, iso);
										}
									} else {
										phoneNumber = contactNumber;
									}
								}
								// Closed on every path that got a cursor, whether or not it had
								// rows.
								phones.close();
							}

							// Rewrites +549 to +54 and inserts 1 after +52: "+5491123456789"
							// becomes "+541123456789" and "+525512345678" becomes
							// "+5215512345678". onCreateDialog applies the same rule to the
							// initial recipients, so both paths store numbers in one form.
							if (!TextUtils.isEmpty(phoneNumber)) {
								//Adjust the +549 and +52 prefixes
								if (phoneNumber.startsWith("+549")) {
									phoneNumber = phoneNumber.replace("+549", "+54");
								} else if (!phoneNumber.startsWith("+521") && phoneNumber.startsWith("+52")) {
									phoneNumber = phoneNumber.replace("+52", "+521");
								}
							}

							//Validate phone number
							boolean isValidPhone = PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber);

							if (isValidPhone) {
								boolean isAlreadyExists = false;
								// Duplicates are found by exact string match on the rewritten
								// number, so picking a contact that is already listed does nothing
								// and shows no message.
								if (recipients.size() > 0) {
									for (SmsRecipient smsRecipient : recipients) {
										if (smsRecipient.phoneNumber.equals(phoneNumber)) {
											isAlreadyExists = true;
											break;
										}
									}
								}
								if (!isAlreadyExists) {
									SmsRecipient recipient = new SmsRecipient();
									// The id is size + 1 at append time, which makes id − 1 the
									// new entry's index for the checkbox listener.
									recipient.id = recipients.size() + 1;//Start from 1
									recipient.name = name;
									recipient.phoneNumber = phoneNumber;
									recipient.selected = true;//Default
									recipients.add(recipient);
									addRecipientCheckBox(recipient);
								}
							} else {
								CustomToast.showLong(J0().getApplicationContext(), k1(R.string.Invalid_phone_numberD));
							}
						}
					}
				}
			});

	//Add the check box
	private void addRecipientCheckBox(SmsRecipient recipient) {
		// Builds one checkbox per recipient in recipientsLayout. The recipient id is the view id,
		// and the label is the name, or the number when the name is empty.
		final int checkBoxId = recipient.id;
		CheckBox recipientCheckBox = new CheckBox(J0());
		recipientCheckBox.setId(recipient.id);

		if (!TextUtils.isEmpty(recipient.name)) {
			recipientCheckBox.setText(recipient.name);
		} else {//If no name is shown as the phone number
			recipientCheckBox.setText(recipient.phoneNumber);
		}

		recipientCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Writes the new state into the shared list slot at id − 1 rather than into the
				// captured object; an id of 0 or less skips the update.
				if (recipient.id > 0) {
					recipients.get(recipient.id - 1).selected = isChecked;
				}
			}
		});

		// The change listener is already attached, so checking a selected recipient here also
		// writes true back to its list entry.
		if (recipient.selected) {//Selected?
			recipientCheckBox.setChecked(true);
		}

		recipientCheckBox.setTextAppearance(R.style.bodyTitleTextStyle);
		// Margins of 10 dp on the top and end, converted to pixels for the screen density.
		final int margin = AppUtils.dpToPx(J0(), 10);

		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		llp.setMargins(0, margin, margin, 0);
		llp.gravity = Gravity.CENTER_VERTICAL;

		recipientsLayout.addView(recipientCheckBox, llp);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Observing the activity lifecycle defers the listener lookup to onCreate(LifecycleOwner),
		// when the activity and its fragment manager are ready.
		if (getActivity() != null) {
			getActivity().getLifecycle().addObserver(this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps this instance across configuration changes, so the recipients, location and
		// listener fields survive while the dialog is recreated.
		setRetainInstance(true);

		if (getArguments() != null) {
			recipients = new ArrayList<>();
			// Reads back the recipients and location that newInstance stored under these keys.
			recipients = getArguments().getParcelableArrayList("RCPNTSNPI");
			location = new LatLng(0, 0);
			location = getArguments().getParcelable("LATTDLNGT");
		}
	}

	@Override
	public void onDestroyView() {
		if (getDialog() != null) {
			// Clearing the dismiss message means that tearing down this retained instance's view
			// does not send a dismiss callback to the fragment.
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		listener = null;
		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under a key that differs from the argument key; onCreateDialog restores from it,
		// so added contacts and checkbox states survive recreation.
		outState.putParcelableArrayList("SSRCPNTS", recipients);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The dialog is made non-cancelable below, so the base back handling does not close it;
		// cancelSms then dismisses it and reports onCancel.
		Dialog dialog = new Dialog(getActivity()) {
			@Override
			public void onBackPressed() {
				super.onBackPressed();
				cancelSms();
			}

			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
			}
		};

		// Remove the title bar of the project
		if (dialog.getWindow() != null) {
			// requestFeature must come before setContentView, or Android throws an
			// AndroidRuntimeException.
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.fragment_location_sms_dialog);

			//Take full screen, Hide the status bar from screen
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
				// API 30 and up hide the status bar through the window insets controller; the else
				// branch uses the older full-screen flag.
				if (dialog.getWindow().getInsetsController() != null) {
					dialog.getWindow().getInsetsController().hide(WindowInsets.Type.statusBars());
				}
			} else {
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}

		//Place the view at the top center
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		// Offset in pixels down from the top edge, because gravity is TOP.
		dialog.getWindow().getAttributes().y = 150;//Set the top offset
		//Remove the background dim
		dialog.getWindow().getAttributes().flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		// Assigning the edited attributes back makes the window apply the gravity, offset and
		// dim-flag changes.
		dialog.getWindow().setAttributes(dialog.getWindow().getAttributes());
		dialog.getWindow().setBackgroundDrawableResource(R.color.colorTransparent);
		dialog.setCancelable(false);
		dialog.show();

		TextView tvTitle = dialog.findViewById(R.id.TV_SEND_LOCATION_TITLE);
		recipientsLayout = dialog.findViewById(R.id.LL_RECIPIENTS_AREA);
		final ImageButton ibAddContacts = dialog.findViewById(R.id.IB_ADD_CONTACTS);
		TextView tvLeftSoft = dialog.findViewById(R.id.TV_LEFT_SOFT);
		TextView tvRightSoft = dialog.findViewById(R.id.TV_RIGHT_SOFT);

		//Add click listener to views
		ibAddContacts.setOnClickListener(this);
		tvLeftSoft.setOnClickListener(this);
		tvRightSoft.setOnClickListener(this);

		// A saved list replaces the argument list, so contacts added before recreation are shown
		// again.
		if (savedInstanceState != null) {
			recipients = savedInstanceState.getParcelableArrayList("SSRCPNTS");
		}

		tvTitle.setText(k1(R.string.Send_Location_SMS));
		recipientsLayout.setVisibility(View.VISIBLE);

		//Show current recipients details
		if (recipients.size() > 0) {
			// Initial recipients get the same +549 and +52 rewrite as picked contacts, and the
			// stored number changes only when a rewrite happened. A number that still fails
			// validation gets no checkbox but stays in the list.
			for (SmsRecipient recipient : recipients) {
				String phoneNumber = recipient.phoneNumber;
				boolean phoneAdjusted = false;
				if (!TextUtils.isEmpty(phoneNumber)) {
					if (phoneNumber.startsWith("+549")) {
						phoneNumber = phoneNumber.replace("+549", "+54");
						phoneAdjusted = true;
					} else if (!phoneNumber.startsWith("+521") && phoneNumber.startsWith("+52")) {
						phoneNumber = phoneNumber.replace("+52", "+521");
						phoneAdjusted = true;
					}
				}
				//Validate phone number
				boolean isValidPhone = PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber);
				if (!isValidPhone) {
					continue;
				}
				if (phoneAdjusted) {
					recipient.phoneNumber = phoneNumber;
				}
				addRecipientCheckBox(recipient);
			}
		}
		return dialog;
	}

	//It sends the location via SMS
	private void sendSms() {
		// Without a context the fragment is detached, so nothing is sent and the dialog stays as
		// it is.
		if (getContext() == null) {
			return;
		}

		// Collects the numbers of the selected recipients in list order; with none selected, only
		// a toast appears and the dialog stays open.
		int recipientCount = recipients.size();
		int selectedCount = 0;
		ArrayList<String> selectedRecipients = new ArrayList<>();

		if (recipientCount > 0) {
			for (SmsRecipient smsRecipient : recipients) {
				if (smsRecipient.selected) {
					selectedRecipients.add(smsRecipient.phoneNumber);
					selectedCount++;
				}
			}
		}
		//Check whether the recipients and selected recipients
		if ((recipientCount == 0) || (selectedCount == 0)) {
			//No recipient is selected
			CustomToast.showLong(J0().getApplicationContext(), k1(R.string.No_recipient_is_selectedD));
		} else {
			// Dismisses first, so the listener gets the numbers and location after the dialog is
			// gone.
			this.dismiss();
			if (this.listener != null) {
				this.listener.onSendLocation(selectedRecipients, location);
			}
		}
	}

	//It cancels the dialog
	private void cancelSms() {
		// Dismisses and then reports onCancel; with no listener the dialog just closes.
		this.dismiss();
		if (this.listener != null) {
			this.listener.onCancel();
		}
	}

	//Pick the available contacts activity
	private void pickContact(int requestCode) {
		if (getContext() == null) {
			return;
		}

		// Opens the system contact picker on the contacts table; its result arrives in
		// contactLauncher.
		Intent pickIntent = new Intent(Intent.ACTION_PICK);
		pickIntent.setDataAndType(ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts.CONTENT_TYPE);

		// Only request code 1 launches the picker; any other code does nothing.
		switch (requestCode) {
			case 1:
				try {
					contactLauncher.launch(pickIntent);
				} catch (ActivityNotFoundException e) {
					// Shown when no installed app handles the pick intent.
					e.printStackTrace();
					CustomToast.showLong(getContext().getApplicationContext(), getString(R.string.There_are_no_other_apps_that_support_the_featureD));
				}
				break;
		}
	}

	@Override
	public void onPause(LifecycleOwner owner) {
		DefaultLifecycleObserver.super.onPause(owner);
	}

	@Override
	public void onStart(LifecycleOwner owner) {
		DefaultLifecycleObserver.super.onStart(owner);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume(LifecycleOwner owner) {
		DefaultLifecycleObserver.super.onResume(owner);
	}

	@Override
	public void onDestroy(LifecycleOwner owner) {
		DefaultLifecycleObserver.super.onDestroy(owner);
	}

	@Override
	public void onCreate(LifecycleOwner owner) {
		DefaultLifecycleObserver.super.onCreate(owner);
		// Runs when the host activity reaches CREATED. The listener is the fragment stored under
		// the tag for MainActivity or for TrackerBaseActivity. A missing fragment or any other
		// host throws RuntimeException, and the cast throws ClassCastException if the fragment
		// does not implement OnLocationSmsListener.
		if (J0() == null || (C0() == null)) {
			return;
		}
		Context context = getContext();
		if (context instanceof MainActivity) {
			final androidx.fragment.app.FragmentManager manager = getActivity().getSupportFragmentManager();
			if (manager.findFragmentByTag("MPFRGNKRTTPG") != null) {
				listener = (OnLocationSmsListener) manager.findFragmentByTag("MPFRGNKRTTPG");
			} else {
				throw new RuntimeException(context.getClass().getSimpleName()
						+ " must implement OnLocationSmsDialogFragListener");
			}
		} else if (context instanceof TrackerBaseActivity) {
			final androidx.fragment.app.FragmentManager manager = getActivity().getSupportFragmentManager();
			if (manager.findFragmentByTag("lctnRcrdsFrgtmn") != null) {
				listener = (OnLocationSmsListener) manager.findFragmentByTag("lctnRcrdsFrgtmn");
			} else {
				throw new RuntimeException(context.getClass().getSimpleName()
						+ " must implement OnLocationSmsDialogFragListener");
			}
		} else {
			throw new RuntimeException(context.getClass().getSimpleName()
					+ " must implement OnLocationSmsDialogFragListener...");
		}
		setCancelable(false);
		// Removing the observer makes the lookup run once for each attach, while
		// setCancelable(false) blocks cancelling the fragment's dialog.
		getActivity().getLifecycle().removeObserver(this);
	}

	@Override
	public void onStop(LifecycleOwner owner) {
		DefaultLifecycleObserver.super.onStop(owner);
	}

	public interface OnLocationSmsListener {
		/**
		 * Implemented by the host fragment; onSendLocation gets the selected numbers and the
		 * location given at creation.
		 */
		void onSendLocation(ArrayList<String> recipients, LatLng tracker_loc);

		void onCancel();
	}

	@SuppressLint("NonConstantResourceId")
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		// The right soft key sends and the left cancels. The add button opens the picker, first
		// asking for READ_CONTACTS when it is not granted; the permission callback then opens the
		// picker on grant.
		switch (view.getId()) {
			case R.id.TV_RIGHT_SOFT:
				sendSms();
				break;
			case R.id.TV_LEFT_SOFT:
				cancelSms();
				break;
			case R.id.IB_ADD_CONTACTS:
				hasContactsPermission = androidx.core.content.ContextCompat.checkSelfPermission(
						J0(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

				if (hasContactsPermission) {
					pickContact(1);
				} else {
					// Request the contacts permission
					List<String> contactsPermissions = new ArrayList<>();
					contactsPermissions.add(Manifest.permission.READ_CONTACTS);

					permissionLauncher.launch(
							contactsPermissions.toArray(new String[0]));
				}
				break;
		}
	}

	/**
	 * Argument keys must match those read in onCreate.
	 */
	public static LocationSmsDialogFragment newInstance(ArrayList<SmsRecipient> recipients, LatLng tracker_loc) {
		// Passes the list and location through arguments, so a recreated fragment still has them.
		LocationSmsDialogFragment fragment = new LocationSmsDialogFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList("RCPNTSNPI", recipients);
		args.putParcelable("LATTDLNGT", tracker_loc);
		fragment.setArguments(args);
		return fragment;
	}

    // Fragment's getActivity(), getContext(), getString(int) under the names the shrunk build gave them.
    androidx.fragment.app.FragmentActivity C0() {
        return getActivity();
    }

    android.content.Context J0() {
        return getContext();
    }

    String k1(int resId) {
        return getString(resId);
    }
}
