/*
 * Shows a top-anchored pickup dialog in which the user picks a date and a time and may add a short
 * message, then hands the chosen moment and the message to a listener. Taps on the date or time
 * view open picker dialog fragments on the activity's fragment manager under fixed tags; their
 * callbacks, onDateSet and onTimeSelected, store m_date and m_time and render them in the system's
 * date and time format. Submitting joins the two strings and parses them with
 * AppUtils.parseDateTimeToMillis. While the dialog is started, a minute tick moves a selection
 * that has fallen into the past to the current time. Date, time, expand state, focus and remaining
 * character count go into the saved state and are read back in onCreateDialog, and the listener is
 * looked up when the host activity reaches its created state.
 */
package com.cyvenex.geo_quest.geofamily.trackeritself;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.util.AppUtils;
import app.util.CustomToast;

import com.cyvenex.geo_quest.geofamily.DatePickerDialogFragment;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.TimePickerDialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import res.ThemeColors;

/**
 * The fragment is itself the listener for view clicks, message focus, the host activity's
 * lifecycle, the date picker and the time picker, so one instance wires every view and both
 * pickers.
 */
public class PickupDateTimeSetupDialogFragment extends androidx.fragment.app.DialogFragment
        implements View.OnClickListener,
            View.OnFocusChangeListener,
            androidx.lifecycle.DefaultLifecycleObserver,
            DatePickerDialog.OnDateSetListener,
            TimePickerDialogFragment.OnTimeSelectedListener {

  private final String tag = this.getClass().getSimpleName();

  /**
   * Set in the lifecycle onCreate(owner) and cleared in onDetach, so it can be null between those
   * points; cancelPickup and submitPickup check it before calling.
   */
  private PickupTimeSetupListener listener;

  private TextView dateView, timeView, residualCountView;

  private ImageButton expandButton;

  private EditText messageInput;

  /**
   * True while the message field is hidden behind the expand button. Only the expand click sets it
   * to false, a fresh creation sets it to true again, and it is carried through the saved state.
   */
  private boolean collapsed = true;

  private DatePickerDialogFragment datePickerFragment;

  private TimePickerDialogFragment timePickerFragment;

  /**
   * m_date is "yyyy-MM-dd" with a one-based, zero-padded month and m_time is "HH:mm:00", so joined
   * with a space they form the string given to AppUtils.parseDateTimeToMillis; for example 9:05 is
   * stored as "09:05:00".
   */
  private String m_date, m_time;

  /**
   * Created and registered in the dialog's onStart and unregistered in its onStop, so ticks arrive
   * only while the dialog is started.
   */
  private BroadcastReceiver timeTickReceiver;

  public interface PickupTimeSetupListener {
    void onCancel();
    /**
     * reserveTime is the value AppUtils.parseDateTimeToMillis returns for the joined date and
     * time; message is the trimmed text of the message field and may be empty.
     */
    void onSubmit(long reserveTime, String message);
  }

  public static PickupDateTimeSetupDialogFragment newInstance() {
    return new PickupDateTimeSetupDialogFragment();
  }

  @Override
  public void onTimeSelected(int hourOfDay, int minute) {
    if (getActivity() == null) return;
    // A callback that arrives when no time picker is registered under its tag is ignored. For
    // 00:00 and 12:00 a toast names midnight or noon before the text is updated.
    if (getActivity().getSupportFragmentManager().findFragmentByTag("CkpTmPkDlgtmn") != null) {
      if (hourOfDay == 0 && minute == 0) {
        CustomToast.showLong(J0(), C0().getString(R.string.Midnight_Time));
      } else if (hourOfDay == 12 && minute == 0) {
        CustomToast.showLong(J0(), C0().getString(R.string.Noon_Time));
      }
      updateTimeText(hourOfDay, minute);
    }
  }

  private void updateDateText(int year, int month, int dayOfMonth) {
    // month is zero-based, as Calendar and DatePicker give it, hence the +1; month 0 with day 5
    // becomes "-01-05".
    m_date = String.format(Locale.getDefault(), "%d-%02d-%02d", year, month + 1, dayOfMonth);
    SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    Date dateData = null;
    try {
      // The string is parsed back into a Date only so that DateFormat.getDateFormat can render it
      // in the user's date order.
      dateData = sdf_date.parse(m_date);
    } catch (ParseException ignored) {}
    java.text.DateFormat df = DateFormat.getDateFormat(J0());
    String f_date = df.format(dateData);
    dateView.setText(f_date);
  }

  private void updateTimeText(int hourOfDay, int minute) {
    // Seconds are always stored as 00, so a time picked in the current minute can lie up to 59
    // seconds in the past; submitPickup allows for that.
    m_time = String.format(Locale.getDefault(), "%02d:%02d:00", hourOfDay, minute);
    // Today's date carrying the chosen hour and minute is only a vehicle for DateFormat.format. In
    // 12-hour mode 13:05 is shown as "01:05 PM".
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(System.currentTimeMillis());
    c.set(Calendar.HOUR_OF_DAY, hourOfDay);
    c.set(Calendar.MINUTE, minute);
    CharSequence f_time;
    if (DateFormat.is24HourFormat(J0()))
      f_time = DateFormat.format("HH:mm", c);
    else
      f_time = DateFormat.format("hh:mm a", c);
    timeView.setText(f_time.toString());
  }

  @Override
  @SuppressLint("NonConstantResourceId")
  public void onClick(View v) {
    if (J0() == null || C0() == null || v == null) return;
    switch (v.getId()) {

      // The picker opens on today's date, not on the current selection. The tag check keeps
      // repeated taps from stacking a second picker, and clearing the message focus also resets
      // the count colour through onFocusChange.
      case R.id.TV_PICKUP_DATE_VALUE: {
        AppUtils.hideKeyboardForView(J0(), messageInput);
        if (messageInput.isFocused()) messageInput.clearFocus();
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.findFragmentByTag("CkpDtPkDlgtmn") == null) {
          datePickerFragment = DatePickerDialogFragment.newInstance(year, month, day);
          datePickerFragment.show(fm, "CkpDtPkDlgtmn");
        }
        break;
      }

      // Same pattern as the date case: opens on the current hour and minute and only when no
      // picker is registered under the time tag.
      case R.id.TV_PICKUP_TIME_VALUE: {
        AppUtils.hideKeyboardForView(J0(), messageInput);
        if (messageInput.isFocused()) messageInput.clearFocus();
        Calendar c = Calendar.getInstance();
        int hours = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.findFragmentByTag("CkpTmPkDlgtmn") == null) {
          timePickerFragment = TimePickerDialogFragment.newInstance(hours, minute, false);
          timePickerFragment.show(fm, "CkpTmPkDlgtmn");
        }
        break;
      }

      // Expanding happens only once: the button hides, the field shows, gets focus and opens the
      // keyboard. Only language code 1 gets a different IME hint; codes 2, 3 and every other value
      // get the same one.
      case R.id.IB_EXPAND_ICON: {
        if (collapsed) {
          expandButton.setVisibility(View.GONE);
          messageInput.setVisibility(View.VISIBLE);
          switch (AppUtils.getLanguageCode()) {
            case 1: {
              messageInput.setPrivateImeOptions("defaultInputmode=korean;");
              break;
            }
            case 2: {
              messageInput.setPrivateImeOptions("defaultInputmode=english;");
              break;
            }
            case 3: {
              messageInput.setPrivateImeOptions("defaultInputmode=english;");
              break;
            }
            default: {
              messageInput.setPrivateImeOptions("defaultInputmode=english;");
            }
          }
          if (!messageInput.isFocused()) messageInput.requestFocus();
          AppUtils.showKeyboard(C0(), messageInput);
          collapsed = false;
        }
        break;
      }

      case R.id.TV_LEFT_SOFT : {
        cancelPickup();
        break;
      }

      case R.id.TV_RIGHT_SOFT : {
        submitPickup();
        break;
      }

    }
  }

  /**
   * The dialog is dismissed first and the listener is told afterwards.
   */
  private void cancelPickup() {
    dismiss();
    if (listener != null) listener.onCancel();
  }

  private void submitPickup() {
    // On an empty or too-early time an alert is shown and the dialog stays open, so the user can
    // correct it. The 60000 ms allowance accepts a time picked in the current minute, whose stored
    // seconds are 00.
    if (getContext() == null) return;
    String t_reserveDateTime = m_date.concat(" ").concat(m_time);
    long reserveTime = AppUtils.parseDateTimeToMillis(t_reserveDateTime);
    // allow up to one minute in the past
    if (TextUtils.isEmpty(m_date) || TextUtils.isEmpty(m_time) || reserveTime < (System.currentTimeMillis() - 60000L)) {
      AppUtils.showOkDialog(this.C0(), k1(R.string.Alert), k1(R.string.Invalid_inputD) + " " +
          k1(R.string.Use_future_timeD));
      return;
    }
    // The message is trimmed and may be empty. The listener is told only after the keyboard is
    // hidden and dismiss() runs.
    String message = messageInput.getText().toString().trim();
    AppUtils.hideKeyboardForView(J0(), messageInput);
    dismiss();
    if (listener != null) listener.onSubmit(reserveTime, message);
  }

  @Override
  @SuppressLint("NonConstantResourceId")
  public void onFocusChange(View v, boolean hasFocus) {
    switch (v.getId()) {
      // The remaining-count label takes the focused colour while the message field has focus and
      // the default colour otherwise.
      case R.id.ET_PICKUP_MESSAGE: {
        if (hasFocus) {
          residualCountView.setTextColor(ThemeColors.focusedTextColor);
        } else {
          residualCountView.setTextColor(ThemeColors.defaultTextColor);
        }
        break;
      }
    }
  }

  @Override
  public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
    if (getActivity() == null) return;
    // Applied only while the picker view is shown and the picker fragment is still registered
    // under its tag.
    if (view.isShown() && getActivity().getSupportFragmentManager().findFragmentByTag("CkpDtPkDlgtmn") != null) {
      updateDateText(year, month, dayOfMonth);
    }
  }

  @Override
  @NonNull
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = new Dialog(getActivity()) {
      @Override
      public void onBackPressed() {
        super.onBackPressed();
        cancelPickup();
      }

      @Override
      protected void onStart() {
        super.onStart();
        if (getActivity() == null) return;
        // each minute, move a reserve time that has passed to the current time
        timeTickReceiver = new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;
            if (getActivity() == null) return;
            if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
              if (dateView != null && timeView != null) {
                String t_reserveDateTime = m_date.concat(" ").concat(m_time);
                long reserveTime = AppUtils.parseDateTimeToMillis(t_reserveDateTime);
                if (!TextUtils.isEmpty(m_date) && !TextUtils.isEmpty(m_time) &&
                    reserveTime < System.currentTimeMillis()) {
                  Calendar c = Calendar.getInstance();
                  int year = c.get(Calendar.YEAR);
                  int month = c.get(Calendar.MONTH);
                  int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
                  int hourOfDay = c.get(Calendar.HOUR_OF_DAY);
                  int minute = c.get(Calendar.MINUTE);
                  updateDateText(year, month, dayOfMonth);
                  updateTimeText(hourOfDay, minute);
                }
              }
            }
          }
        };
        C0().registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
      }

      @Override
      protected void onStop() {
        // Paired with the registration in onStart.
        if (timeTickReceiver != null) C0().unregisterReceiver(timeTickReceiver);
        super.onStop();
      }

      @Override
      protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
      }
    };

    if (dialog.getWindow() != null) {
      // The title feature has to be requested before setContentView. The status bar is hidden
      // through the insets controller from API 30 on and through the fullscreen flag before that.
      dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(R.layout.fragment_pickup_time_setup_dialog);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        if (dialog.getWindow().getInsetsController() != null) dialog.getWindow().getInsetsController().hide(WindowInsets.Type.statusBars());
      } else {
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }
    }
    // The window sits at the top centre, 150 pixels down, without the dim behind, so the screen
    // below stays visible.
    dialog.getWindow().getAttributes().gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    dialog.getWindow().getAttributes().y = 150;
    dialog.getWindow().getAttributes().flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    dialog.getWindow().setAttributes(dialog.getWindow().getAttributes());
    dialog.getWindow().setBackgroundDrawableResource(R.color.colorTransparent);
    // Neither an outside touch nor back cancels the dialog on its own; back goes through the
    // onBackPressed override.
    dialog.setCancelable(false);
    dialog.show();

    TextView titleView = (TextView) dialog.findViewById(R.id.TV_PICKUP_TITLE);
    dateView = (TextView) dialog.findViewById(R.id.TV_PICKUP_DATE_VALUE);
    dateView.setOnClickListener(this);
    timeView = (TextView) dialog.findViewById(R.id.TV_PICKUP_TIME_VALUE);
    timeView.setOnClickListener(this);
    residualCountView = (TextView) dialog.findViewById(R.id.TV_RESIDUAL_CHARS_COUNT);
    expandButton = (ImageButton) dialog.findViewById(R.id.IB_EXPAND_ICON);
    expandButton.setOnClickListener(this);
    messageInput = (EditText) dialog.findViewById(R.id.ET_PICKUP_MESSAGE);
    messageInput.setOnFocusChangeListener(this);
    // Shows 80 minus the current length, so 25 characters give "55". An empty field leaves the
    // label as it is.
    messageInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.length() > 0) {
          residualCountView.setText(String.valueOf(80 - s.length()));
        }
      }

      @Override
      public void afterTextChanged(Editable s) {}
    });
    TextView leftSoftKey = (TextView) dialog.findViewById(R.id.TV_LEFT_SOFT);
    leftSoftKey.setOnClickListener(this);
    TextView rightSoftKey = (TextView) dialog.findViewById(R.id.TV_RIGHT_SOFT);
    rightSoftKey.setOnClickListener(this);

    titleView.setText(k1(R.string.Pickup_Request));

    // A new dialog defaults to the current date and minute with the message collapsed.
    if (savedInstanceState == null) {
      //get current date and time as default
      Calendar c = Calendar.getInstance();
      int year = c.get(Calendar.YEAR);
      int month = c.get(Calendar.MONTH);
      int day = c.get(Calendar.DAY_OF_MONTH);
      int hours = c.get(Calendar.HOUR_OF_DAY);
      int minute = c.get(Calendar.MINUTE);
      updateDateText(year, month, day);
      updateTimeText(hours, minute);
      collapsed = true;
      expandButton.setVisibility(View.VISIBLE);
      messageInput.setVisibility(View.GONE);
    } else {
      // These keys must match the ones written in onSaveInstanceState.
      m_date = savedInstanceState.getString("JPUDTFRMTTDSTRDETRDEPYP");  //get date string
      m_time = savedInstanceState.getString("JPUTMFRMTTDSTRDETRD");  //get time string
      collapsed = savedInstanceState.getBoolean("JPUMSGCLPSDESDGPYP");
      boolean msgFocused = savedInstanceState.getBoolean("JPUMSGFCSDESDGP");
      // The focus colour is restored only when the message field is expanded, since a collapsed
      // field cannot hold focus.
      if (collapsed) {
        expandButton.setVisibility(View.VISIBLE);
        messageInput.setVisibility(View.GONE);
      } else {
        expandButton.setVisibility(View.GONE);
        messageInput.setVisibility(View.VISIBLE);
        if (msgFocused) {
          residualCountView.setTextColor(ThemeColors.focusedTextColor);
        } else {
          residualCountView.setTextColor(ThemeColors.defaultTextColor);
        }
      }
      int residualCount = savedInstanceState.getInt("JPUMSGRSDLCHRCNTTLG");
      // A stored count of 80 means no text was typed, so the label keeps its layout text.
      if (residualCount < 80) {
        residualCountView.setText(String.valueOf(residualCount));
      }
      String t_reserveDateTime = m_date.concat(" ").concat(m_time);
      long reserveTime = AppUtils.parseDateTimeToMillis(t_reserveDateTime);
      // A restored time at or before now is replaced by the current date and minute and the dialog
      // is returned early; the tick receiver uses a strict comparison instead.
      if (TextUtils.isEmpty(m_date) || TextUtils.isEmpty(m_time) || reserveTime <= System.currentTimeMillis()) {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hours = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        updateDateText(year, month, day);
        updateTimeText(hours, minute);
        return dialog;
      }
      SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
      SimpleDateFormat sdf_time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
      Date m_dateData = null;
      Date m_timeData = null;
      try {
        // SimpleDateFormat.parse(String) reads from the start and ignores trailing text, so
        // sdf_date takes only the date part and sdf_time stops before the ":00" seconds.
        m_dateData = sdf_date.parse(t_reserveDateTime);
        m_timeData = sdf_time.parse(t_reserveDateTime);
      } catch (ParseException e) {
        e.printStackTrace();
      }
      java.text.DateFormat df = DateFormat.getDateFormat(J0());
      String f_date = df.format(m_dateData);
      dateView.setText(f_date);
      Calendar c = Calendar.getInstance();
      if (m_timeData != null) c.setTime(m_timeData);
      CharSequence f_time;
      if (DateFormat.is24HourFormat(J0()))
        f_time = DateFormat.format("HH:mm", c);
      else
        f_time = DateFormat.format("hh:mm a", c);
      timeView.setText(f_time.toString());
    }
    return dialog;
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("JPUDTFRMTTDSTRDETRDEPYP", m_date);
    outState.putString("JPUTMFRMTTDSTRDETRD", m_time);
    outState.putBoolean("JPUMSGCLPSDESDGPYP", collapsed);
    // The focus flag and the count below are read back in onCreateDialog to restore the colour and
    // the label.
    outState.putBoolean("JPUMSGFCSDESDGP", messageInput.isFocused());
    // The remaining count is stored, not the length; onCreateDialog reads it back.
    outState.putInt("JPUMSGRSDLCHRCNTTLG", 80 - messageInput.getText().toString().length());
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A retained instance survives activity recreation with its fields, but it is still detached
    // and attached again, which is why the listener is dropped in onDetach and fetched once more
    // via the observer.
    setRetainInstance(true);
  }

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    // observe the host activity's lifecycle
    if (getActivity() != null) getActivity().getLifecycle().addObserver(this);
  }

  /**
   * Runs on the host activity's lifecycle event, restores the picker dialogs
   * and the listener, then stops observing.
   **/
  @Override
  public void onCreate(@NonNull LifecycleOwner owner) {
    DefaultLifecycleObserver.super.onCreate(owner);
    if (J0() == null || C0() == null) return;
    // here we use the activity fragmentManager since both the DatePicker/TimerPicker are attached to it
    FragmentManager fm = getActivity().getSupportFragmentManager();
    // check whether the DatePickerDialogFragment is already attached to the FragmentManager or not
    // based on the tag name. If yes, reuse it
    if (fm.findFragmentByTag("CkpDtPkDlgtmn") != null) {
      datePickerFragment = (DatePickerDialogFragment) fm.findFragmentByTag("CkpDtPkDlgtmn");
    }
    // if the TimePickerDialogFragment is already attached, reuse it
    if (fm.findFragmentByTag("CkpTmPkDlgtmn") != null) {
      timePickerFragment = (TimePickerDialogFragment) fm.findFragmentByTag("CkpTmPkDlgtmn");
    }
    Context context = getContext();
    if (!(context instanceof PickupActivity)) {
      // The host must be a PickupActivity. The listener is the fragment under "CKPMPFRGTMNGA" in
      // its getSupportFragmentManager(), cast to PickupTimeSetupListener.
      throw new RuntimeException(context.getClass().getSimpleName() + " must implement OnPickupTimeSetupFragListener");
    }
    listener = (PickupTimeSetupListener) ((PickupActivity) context).getSupportFragmentManager().findFragmentByTag("CKPMPFRGTMNGA");
    // Removing the observer afterwards makes this lookup run once per attach.
    setCancelable(false);
    if (getActivity() != null) getActivity().getLifecycle().removeObserver(this);
  }

  /**
   * These lifecycle overrides only forward to the default methods and add no behaviour.
   */
  @Override
  public void onStart(@NonNull LifecycleOwner owner) {
    DefaultLifecycleObserver.super.onStart(owner);
  }

  @Override
  public void onDestroy(@NonNull LifecycleOwner owner) {
    DefaultLifecycleObserver.super.onDestroy(owner);
  }

  @Override
  public void onPause(@NonNull LifecycleOwner owner) {
    DefaultLifecycleObserver.super.onPause(owner);
  }

  @Override
  public void onResume(@NonNull LifecycleOwner owner) {
    DefaultLifecycleObserver.super.onResume(owner);
  }

  @Override
  public void onStop(@NonNull LifecycleOwner owner) {
    DefaultLifecycleObserver.super.onStop(owner);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onDetach() {
    // Drops the reference so a retained instance does not keep a listener fragment that belonged
    // to the old activity.
    listener = null;
    super.onDetach();
  }

  @Override
  public void onDestroyView() {
    // Clearing the dismiss message keeps the dialog's teardown during view destruction from
    // dismissing the retained fragment.
    if (getDialog() != null) getDialog().setDismissMessage(null);
    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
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
