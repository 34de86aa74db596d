/*
 * Shows a modal dialog where the user picks a time range in one of two ways: from a preset
 * spinner, or by entering from and to dates and times through separate date and time picker
 * dialogs. The result goes to a listener fragment as epoch milliseconds. The range type given at
 * creation sets the behaviour: types 0 and 1 submit at once through onViewRangeSelected and
 * remember the last choice in preferences, while types 2, 3 and 4 first ask for confirmation and
 * then report through onDeleteRangeSelected. The entered values are kept as canonical strings in
 * fromDate, fromTime, toDate and toTime. The picker callbacks write them, onSaveInstanceState
 * preserves them and the submit methods parse them. Child picker and confirmation dialogs are
 * found again by fragment tag after recreation.
 */
package com.cyvenex.geo_quest.geofamily.tracking;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LifecycleOwner;

import com.cyvenex.geo_quest.geofamily.DatePickerDialogFragment;
import com.cyvenex.geo_quest.geofamily.MainActivity;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.TimePickerDialogFragment;
import com.cyvenex.geo_quest.geofamily.trackeritself.PickupActivity;
import com.cyvenex.geo_quest.geofamily.trackeritself.navibase.TrackerBaseActivity;
import com.cyvenex.geo_quest.geofamily.volleyconnection.RotateFreeAlertDialogFragment;

import app.settings.PrefsHelper;
import app.settings.SettingsFragment;
import app.util.AppUtils;
import app.util.CustomToast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own click, spinner, touch, date-set, time-selected and confirm-dialog listener. Each
 * callback tells its source apart by view id or by which tagged child fragment is present in the
 * activity's fragment manager.
 */
public class DateTimeRangeSelectionDialogFragment extends DialogFragment implements View
  .OnClickListener, RotateFreeAlertDialogFragment.RotateFreeDialogYesNoListener, androidx.lifecycle.DefaultLifecycleObserver, AdapterView.OnItemSelectedListener, View.OnTouchListener, DatePickerDialog
  .OnDateSetListener, TimePickerDialogFragment.OnTimeSelectedListener {
  
  @SuppressWarnings("unused") private String tag = this.getClass().getSimpleName();
  
  /**
   * View types receive their range type back along with the bounds. Delete types receive only the
   * bounds, which can both be 0 when the chosen spinner entry's value is 0.
   */
  public interface OnDateTimeRangeSelectionListener {
    void onViewRangeSelected(int rangeType, long from, long to);
    void onDeleteRangeSelected(long from, long to);
  }
  
  /**
   * Resolved in the lifecycle onCreate(LifecycleOwner) from a fragment found by tag, and cleared
   * in onDetach. The submit methods skip the callback while it is null.
   */
  private OnDateTimeRangeSelectionListener listener = null;
  /**
   * Read from the arguments. 0 and 1 select the two view modes with their own spinner arrays and
   * preference keys, and 2, 3 and 4 select the delete modes, which share one spinner array and
   * differ only in the texts shown.
   */
  private int rangeType;
  
  /**
   * In-memory copy of the persisted direct-input bounds for the current view type, keyed by the
   * start and end keys used in onCreateDialog. It stays null until loaded from preferences or
   * first written by storeTime.
   */
  private Map<String, Long> dateTimeMap = null;
  
  /**
   * The picker fields are reassigned both when a picker is opened and when one is found again by
   * tag after recreation.
   */
  private DatePickerDialogFragment fromDatePicker = null;
  private DatePickerDialogFragment toDatePicker = null;
  private TimePickerDialogFragment fromTimePicker = null;
  private TimePickerDialogFragment toTimePicker = null;
  
  /**
   * Holds the delete confirmation so it can be dismissed by onCreateDialog, by back presses and by
   * any click.
   */
  private DialogFragment deleteDialog = null;
  private TextView fromDateView = null;
  private TextView fromTimeView = null;
  private TextView toDateView = null;
  private TextView toTimeView = null;
  private Spinner timeRangeSpinner = null;
  
  /**
   * True while the from/to fields are active and the spinner is disabled. It is persisted per view
   * type and restored from saved state.
   */
  private boolean directInput = false;
  /**
   * Index into the current spinner array. The same index is also used to read the matching value
   * array in the submit methods, so both arrays must stay the same length.
   */
  private int spinnerPosition = 0;
  
  /**
   * Canonical "year-MM-dd" text as built by updateFromDate. The display text on the views is
   * formatted separately for the device locale.
   */
  private String fromDate;
  /**
   * Canonical "HH:mm:00" text in 24-hour form, whatever the device's 12/24-hour display setting.
   */
  private String fromTime;
  private String toDate;
  private String toTime;
  
  /**
   * Results handed to the listener. For view type 0, toMillis is always sent as 0, and a rejected
   * direct-input range resets both fields to 0.
   */
  private long fromMillis = 0;
  private long toMillis = 0;
  
  /**
   * The type travels in the arguments bundle, so onCreate can read it back when the fragment is
   * re-created.
   */
  public static DateTimeRangeSelectionDialogFragment newInstance(int type) {
    DateTimeRangeSelectionDialogFragment fragment = new DateTimeRangeSelectionDialogFragment();
    Bundle bundle = new Bundle();
    // The key must match the one read in onCreate, or rangeType silently stays 0 and the dialog
    // opens in the first view mode.
    bundle.putInt("PCKRMDREKC", type);
    fragment.setArguments(bundle);
    return fragment;
  }
  
  @Override
  public void onAttach(Context context) {
    // Registering as an observer of the activity's lifecycle defers the tag lookups in
    // onCreate(LifecycleOwner) until the activity itself has been created, which lets its fragment
    // manager find the restored fragments.
    super.onAttach(context);
    if (getActivity() != null) {
      getActivity().getLifecycle().addObserver(this);
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A retained instance keeps every field, including the picker references and rangeType, alive
    // across configuration changes, so only the dialog and its views are rebuilt.
    setRetainInstance(true);
    if (getArguments() != null) {
      rangeType = getArguments().getInt("PCKRMDREKC");
    }
  }
  
  @Override
  public void onCreate(LifecycleOwner owner) {
    androidx.lifecycle.DefaultLifecycleObserver.super.onCreate(owner);
    if (getContext() == null || getActivity() == null) return;
    
    // Only the delete types ever create the confirmation dialog, so only they look for it.
    if (rangeType == 2 || rangeType == 3 || rangeType == 4) {
      FragmentManager fm = getActivity().getSupportFragmentManager();
      if (fm.findFragmentByTag("WPDLTDLGFRGTNMTGET") != null) {
        deleteDialog = (DialogFragment) fm.findFragmentByTag("WPDLTDLGFRGTNMTGET");
      }
    }
    
    // Each picker that was open before recreation is picked up again, so its result can still be
    // routed to the right field.
    FragmentManager fm = getActivity().getSupportFragmentManager();
    if (fm.findFragmentByTag("FRMDTPKDLGTGREM") != null) {
      fromDatePicker = (DatePickerDialogFragment) fm.findFragmentByTag("FRMDTPKDLGTGREM");
    }
    if (fm.findFragmentByTag("FRMTMPKDLGFTPD") != null) {
      fromTimePicker = (TimePickerDialogFragment) fm.findFragmentByTag("FRMTMPKDLGFTPD");
    }
    if (fm.findFragmentByTag("TDTPKDLGTDPDFT") != null) {
      toDatePicker = (DatePickerDialogFragment) fm.findFragmentByTag("TDTPKDLGTDPDFT");
    }
    if (fm.findFragmentByTag("TTMPKDLGTGREO") != null) {
      toTimePicker = (TimePickerDialogFragment) fm.findFragmentByTag("TTMPKDLGTGREO");
    }
    
    Context context = getContext();
    // The listener is a specific fragment in each supported activity, found by that activity's own
    // tag. Any other host activity fails here with a RuntimeException.
    if (context instanceof MainActivity) {
      listener = (OnDateTimeRangeSelectionListener) ((MainActivity) context).getSupportFragmentManager().findFragmentByTag("MPFRGNKRTTPG");
    } else if (context instanceof PickupActivity) {
      listener = (OnDateTimeRangeSelectionListener) ((PickupActivity) context).getSupportFragmentManager().findFragmentByTag("CKPMPFRGTMNGA");
    } else if (context instanceof TrackerBaseActivity) {
      listener = (OnDateTimeRangeSelectionListener) ((TrackerBaseActivity) context).getSupportFragmentManager().findFragmentByTag("lctnRcrdsFrgtmn");
    } else {
      throw new RuntimeException(context.getClass().getSimpleName() + " must implement OnDateTimeRangeSelectionListener");
    }
    
    // The observer is removed once the work is done, so later lifecycle events of the activity do
    // not repeat the lookups.
    setCancelable(false);
    getActivity().getLifecycle().removeObserver(this);
  }
  
  @Override
  public void onDestroyView() {
    if (getDialog() != null) {
      // Clearing the dismiss message stops the dialog, when its view is torn down, from posting a
      // dismiss back to this retained fragment, which would otherwise close the fragment itself.
      getDialog().setDismissMessage(null);
    }
    super.onDestroyView();
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
  }
  
  @Override
  public void onDetach() {
    // Dropping the listener here keeps the retained instance from holding on to a fragment of a
    // destroyed activity between detach and the next lookup.
    listener = null;
    super.onDetach();
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Only the mode, spinner index and four canonical strings are saved. fromMillis and toMillis
    // are computed again on submit.
    super.onSaveInstanceState(outState);
    outState.putBoolean("DIFLGLF", directInput);
    outState.putInt("SPNNRPSTNOI", spinnerPosition);
    outState.putString("DIFRMDTFRMTTDSTRNGNIR", fromDate);
    outState.putString("DIFRMTMFRMTTDSTRNGNIR", fromTime);
    outState.putString("DITODTFRMTTDSTRNGNIR", toDate);
    outState.putString("DITOTMFRMTTDSTRNGNIR", toTime);
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    
    // Any confirmation left open from before the dialog was rebuilt is closed, so it does not
    // linger over a fresh form.
    if (rangeType == 2 || rangeType == 3 || rangeType == 4) {
      if (getActivity().getSupportFragmentManager().findFragmentByTag("WPDLTDLGFRGTNMTGET") != null) {
        deleteDialog.dismiss();
      }
    }
    
    // Back presses close the confirmation first and then this dialog, without calling the
    // listener.
    Dialog dialog = new Dialog(getActivity()) {
      @Override
      public void onBackPressed() {
        super.onBackPressed();
        
        if (rangeType == 2 || rangeType == 3 || rangeType == 4) {
          if (getActivity().getSupportFragmentManager().findFragmentByTag("WPDLTDLGFRGTNMTGET") != null) {
            deleteDialog.dismiss();
          }
        }
        dismiss();
      }
      
      @Override
      protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
      }
    };
    
    if (dialog.getWindow() != null) {
      // requestFeature must run before setContentView, or the platform throws because content has
      // already been added.
      dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(R.layout.fragment_date_time_range_selection_dialog);
      
      // On API level R and newer, the status bar is hidden through the insets controller. Older
      // versions use the fullscreen window flag instead.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        if (dialog.getWindow().getInsetsController() != null) {
          dialog.getWindow().getInsetsController().hide(WindowInsets.Type.statusBars());
        }
      } else {
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager
          .LayoutParams.FLAG_FULLSCREEN);
      }
    }
    dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager
      .LayoutParams.WRAP_CONTENT);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    // The window is anchored at the top center and moved down by 150 pixels through the y offset,
    // and the dim behind it is cleared, so the screen below stays visible at full brightness.
    dialog.getWindow().getAttributes().gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    dialog.getWindow().getAttributes().y = 150;
    dialog.getWindow().getAttributes().flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    dialog.getWindow().setAttributes(dialog.getWindow().getAttributes());
    dialog.getWindow().setBackgroundDrawableResource(R.color.colorTransparent);
    dialog.setCancelable(false);
    dialog.show();
    
    // The views can be looked up directly on the dialog because its content view was set above.
    LinearLayout tvAllLayout = dialog.findViewById(R.id.LL_TO_ENTIRE_AREA);
    TextView tvPickerTitle = dialog.findViewById(R.id.TV_PICKER_TITLE);
    TextView tvDescription = dialog.findViewById(R.id.TV_DESCRIPTION);
    TextView tvNotes = dialog.findViewById(R.id.TV_NOTE);
    TextView tvDILimit = dialog.findViewById(R.id.TV_DI_RANGE_LIMIT_COMMENT);
    timeRangeSpinner = dialog.findViewById(R.id.SP_TIME_RANGE_SELECTION);
    fromDateView = dialog.findViewById(R.id.TV_FROM_DATE_VALUE);
    fromDateView.setOnClickListener(this);
    fromTimeView = dialog.findViewById(R.id.TV_FROM_TIME_VALUE);
    fromTimeView.setOnClickListener(this);
    
    toDateView = dialog.findViewById(R.id.TV_TO_DATE_VALUE);
    toDateView.setOnClickListener(this);
    toTimeView = dialog.findViewById(R.id.TV_TO_TIME_VALUE);
    toTimeView.setOnClickListener(this);
    TextView tvLeftSoft = dialog.findViewById(R.id.TV_LEFT_SOFT);
    tvLeftSoft.setOnClickListener(this);
    TextView tvRightSoft = dialog.findViewById(R.id.TV_RIGHT_SOFT);
    tvRightSoft.setOnClickListener(this);
    
    RadioButton radioDirectInput = dialog.findViewById(R.id.RB_DIRECT_INPUT);
    radioDirectInput.setOnClickListener(this);
    RadioButton radioSelectMenu = dialog.findViewById(R.id.RB_SELECT_TIME_RANGE);
    radioSelectMenu.setOnClickListener(this);
    
    // Each range type picks its title, spinner array and right button text, then restores its
    // state. With no saved state, it reads the last remembered choice from preferences (view
    // types) or fixed defaults (delete types). With saved state, it reads the bundle written by
    // onSaveInstanceState.
    if (rangeType == 0) {
      tvPickerTitle.setText(k1(R.string.Live_View));
      
      ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
        J0(), R.array.wayPointLiveViewTimeRangeMenuSet, R.layout.spinner_fixed_item
      );
      adapter.setDropDownViewResource(R.layout.spinner_dropdown_items);
      timeRangeSpinner.setAdapter(adapter);
      
      tvDILimit.setVisibility(View.VISIBLE);
      tvRightSoft.setText(k1(R.string.Button_SELECT));
      
      if (savedInstanceState == null) {
        spinnerPosition = PrefsHelper.getInt2(J0().getApplicationContext(), "WP_LIVE_VIEW_MENU_POSITION", 6);
        
        // The stored position is capped at index 6, and the capped value is written back. For
        // example, a stored 8 becomes 6 both here and in preferences.
        if (spinnerPosition > 6) {
          spinnerPosition = 6;
          PrefsHelper.putInt(C0(), "WP_LIVE_VIEW_MENU_POSITION", spinnerPosition);
        }
        
        directInput = PrefsHelper.getBoolean2(J0().getApplicationContext(), "WP_LIVE_VIEW_DI_FLAG", false);
        dateTimeMap = PrefsHelper.getStringLongMap(J0().getApplicationContext(), "WP_LIVE_VIEW_DI_DATE_TIME_MAP", null);
      } else {
        spinnerPosition = savedInstanceState.getInt("SPNNRPSTNOI");
        directInput = savedInstanceState.getBoolean("DIFLGLF");
        fromDate = savedInstanceState.getString("DIFRMDTFRMTTDSTRNGNIR");
        fromTime = savedInstanceState.getString("DIFRMTMFRMTTDSTRNGNIR");
        toDate = savedInstanceState.getString("DITODTFRMTTDSTRNGNIR");
        toTime = savedInstanceState.getString("DITOTMFRMTTDSTRNGNIR");
      }
      
    } else if (rangeType == 1) {
      tvPickerTitle.setText(k1(R.string.History_View));
      
      ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
        J0(), R.array.wayPointHistoryViewTimeRangeMenuSet, R.layout.spinner_fixed_item
      );
      adapter.setDropDownViewResource(R.layout.spinner_dropdown_items);
      timeRangeSpinner.setAdapter(adapter);
      
      tvDILimit.setVisibility(View.VISIBLE);
      tvRightSoft.setText(k1(R.string.Button_SELECT));
      tvAllLayout.setVisibility(View.VISIBLE);
      
      if (savedInstanceState == null) {
        spinnerPosition = PrefsHelper.getInt2(C0(), "WP_HISTORY_VIEW_MENU_POSITION", 6);
        directInput = PrefsHelper.getBoolean2(J0().getApplicationContext(), "WP_HISTORY_VIEW_DI_FLAG", false);
        dateTimeMap = PrefsHelper.getStringLongMap(J0().getApplicationContext(), "WP_HISTORY_VIEW_DI_DATE_TIME_MAP", null);
      } else {
        spinnerPosition = savedInstanceState.getInt("SPNNRPSTNOI");
        directInput = savedInstanceState.getBoolean("DIFLGLF");
        fromDate = savedInstanceState.getString("DIFRMDTFRMTTDSTRNGNIR");
        fromTime = savedInstanceState.getString("DIFRMTMFRMTTDSTRNGNIR");
        toDate = savedInstanceState.getString("DITODTFRMTTDSTRNGNIR");
        toTime = savedInstanceState.getString("DITOTMFRMTTDSTRNGNIR");
      }
      
    } else if (rangeType == 2 || rangeType == 3 || rangeType == 4) {
      if (rangeType == 2) {
        tvPickerTitle.setText(k1(R.string.Delete_Records));
        tvDescription.setText(R.string.Set_the_time_range_to_delete_waypoint_and_pickup_recordsD);
        tvDescription.setVisibility(View.VISIBLE);
        tvNotes.setText(R.string.For_the_automatic_deletion_of_old_waypoint_and_pickup_recordsC_it_can_be_set_in_the_Controller_Settings_menuD);
        tvNotes.setVisibility(View.VISIBLE);
      } else if (rangeType == 4) {
        tvPickerTitle.setText(k1(R.string.Delete_Location_Records));
        tvDescription.setText(R.string.Set_the_time_range_to_delete_waypoint_recordsD);
        tvDescription.setVisibility(View.VISIBLE);
        tvNotes.setText(R.string.For_the_automatic_deletion_of_old_waypoint_and_pickup_recordsC_it_can_be_set_in_the_Tracker_Settings_menuD);
        tvNotes.setVisibility(View.VISIBLE);
      } else {
        tvPickerTitle.setText(k1(R.string.Delete_Pickup_Records));
        tvDescription.setText(R.string.Set_the_time_range_to_delete_pickup_recordsD);
        tvDescription.setVisibility(View.VISIBLE);
        tvNotes.setText(R.string.For_the_automatic_deletion_of_old_waypoint_and_pickup_recordsC_it_can_be_set_in_the_Tracker_Settings_menuD);
        tvNotes.setVisibility(View.VISIBLE);
      }
      
      ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
        J0(), R.array.wayPointDeleteTimeRangeMenuSet, R.layout.spinner_fixed_item
      );
      adapter.setDropDownViewResource(R.layout.spinner_dropdown_items);
      timeRangeSpinner.setAdapter(adapter);
      
      tvRightSoft.setText(k1(R.string.Button_DELETE));
      tvAllLayout.setVisibility(View.VISIBLE);
      
      if (savedInstanceState == null) {
        // Delete types always start on spinner index 3 in spinner mode, with nothing carried over
        // from earlier sessions.
        spinnerPosition = 3;
        directInput = false;
        dateTimeMap = null;
        
      } else {
        spinnerPosition = savedInstanceState.getInt("SPNNRPSTNOI");
        directInput = savedInstanceState.getBoolean("DIFLGLF");
        fromDate = savedInstanceState.getString("DIFRMDTFRMTTDSTRNGNIR");
        fromTime = savedInstanceState.getString("DIFRMTMFRMTTDSTRNGNIR");
        toDate = savedInstanceState.getString("DITODTFRMTTDSTRNGNIR");
        toTime = savedInstanceState.getString("DITOTMFRMTTDSTRNGNIR");
      }
    }
    
    // The radio buttons only reflect the mode that was restored. The enable state of the spinner
    // and the four fields is set by the two mode methods.
    if (directInput) {
      setDirectInputMode();
      radioDirectInput.setChecked(true);
    } else {
      setSpinnerModeOn();
      radioSelectMenu.setChecked(true);
    }
    
    String fromDateTime;
    if (savedInstanceState == null) {
      // Only view types have persisted direct-input bounds. A stored value of 0 from getStoredTime
      // means nothing is stored, and the fields stay blank.
      if (rangeType != 2 && rangeType != 3 && rangeType != 4) {
        long startTime = getStoredTime("DISTRTDTTMST");
        fromMillis = startTime;
        if (startTime != 0) {
          try {
            fromDateTime = AppUtils.formatTimestamp(startTime, 1);
          } catch (ParseException e) {
            fromDateTime = null;
          }
          if (fromDateTime != null) {
            // The formatted timestamp is split at the space into its date and time parts.
            String[] split = fromDateTime.split(" ");
            fromDate = split[0];
            fromTime = split[1];
          }
          // Appending ":00" gives the same "HH:mm:00" shape that updateFromTime produces, which
          // the picker click handlers later split on ':'.
          fromTime = fromTime.concat(":00");
          
        } else {
          fromDateTime = "";
        }
      } else {
        fromDateTime = "";
      }
    } else {
      // After recreation, the display is rebuilt only when both canonical from-strings survived.
      if (!TextUtils.isEmpty(fromDate) && !TextUtils.isEmpty(fromTime)) {
        fromDateTime = fromDate.concat(" ").concat(fromTime);
      } else {
        fromDateTime = "";
      }
    }
    
    if (!TextUtils.isEmpty(fromDateTime)) {
      
      SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
      SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
      
      Date dateDate = null;
      Date dateTime = null;
      try {
        // SimpleDateFormat.parse(String) stops at the end of its pattern and ignores trailing
        // text. So the date-only format takes just the date, and the second format takes date,
        // hours and minutes and drops the seconds.
        dateDate = sdfDate.parse(fromDateTime);
        dateTime = sdfDateTime.parse(fromDateTime);
      } catch (ParseException e) {
        e.printStackTrace();
      }
      String dateDateString = (android.text.format.DateFormat.getDateFormat(J0())).format(dateDate);
      fromDateView.setText(dateDateString);
      
      Calendar calendar = Calendar.getInstance();
      if (dateTime != null) {
        calendar.setTime(dateTime);
      }
      
      CharSequence timeDateString;
      // The time is shown in 24-hour or 12-hour form to match the device setting, while the stored
      // string stays in 24-hour form.
      if (android.text.format.DateFormat.is24HourFormat(getContext())) {
        timeDateString = android.text.format.DateFormat.format("HH:mm", calendar);
      } else {
        timeDateString = android.text.format.DateFormat.format("hh:mm a", calendar);
      }
      fromTimeView.setText(timeDateString.toString());
    } else {
      fromDateView.setText("");
      fromTimeView.setText("");
    }
    
    String toDateTime;
    if (savedInstanceState == null) {
      if (rangeType != 2 && rangeType != 3 && rangeType != 4) {
        // Same restoration as the from side, using the end key of the stored map.
        long endTime = getStoredTime("DINDDTTMND");
        toMillis = endTime;
        if (endTime != 0) {
          try {
            toDateTime = AppUtils.formatTimestamp(endTime, 1);
          } catch (ParseException e) {
            toDateTime = null;
          }
          if (toDateTime != null) {
            String[] split = toDateTime.split(" ");
            toDate = split[0];
            toTime = split[1];
          }
          toTime = toTime.concat(":00");
          
        } else {
          toDateTime = "";
        }
      } else {
        toDateTime = "";
      }
    } else {
      // The to-fields are shown only when toDate and both from-strings are non-empty. Otherwise
      // both to-views are cleared.
      if (TextUtils.isEmpty(toDate) || TextUtils.isEmpty(fromDate) || TextUtils.isEmpty(fromTime)) {
        toDateTime = "";
      } else {
        toDateTime = toDate.concat(" ").concat(toTime);
      }
    }
    
    if (!TextUtils.isEmpty(toDateTime)) {
      
      SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
      SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
      
      Date dateDate = null;
      Date dateTime = null;
      try {
        dateDate = sdfDate.parse(toDateTime);
        dateTime = sdfDateTime.parse(toDateTime);
      } catch (ParseException e) {
        e.printStackTrace();
      }
      String dateDateString = (android.text.format.DateFormat.getDateFormat(J0())).format(dateDate);
      toDateView.setText(dateDateString);
      
      Calendar calendar = Calendar.getInstance();
      if (dateTime != null) {
        calendar.setTime(dateTime);
      }
      CharSequence timeDateString;
      if (android.text.format.DateFormat.is24HourFormat(getContext())) {
        timeDateString = android.text.format.DateFormat.format("HH:mm", calendar);
      } else {
        timeDateString = android.text.format.DateFormat.format("hh:mm a", calendar);
      }
      toTimeView.setText(timeDateString.toString());
    } else {
      toDateView.setText("");
      toTimeView.setText("");
    }
    
    // The listeners are attached before the selection is set, so the selection event runs
    // onItemSelected and reapplies the current mode's enable state. Passing false selects without
    // animation.
    timeRangeSpinner.setOnItemSelectedListener(this);
    timeRangeSpinner.setOnTouchListener(this);
    timeRangeSpinner.setSelection(spinnerPosition, false);
    
    return dialog;
  }
  
  @Override
  public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
    if (parent.getId() == R.id.SP_TIME_RANGE_SELECTION) {
      // The position is recorded in both modes. The mode method is re-run so a selection event
      // never re-enables the spinner while direct input is active.
      spinnerPosition = position;
      
      if (!directInput) {
        setSpinnerModeOn();
      } else {
        setDirectInputMode();
      }
    }
  }
  
  @Override
  public void onNothingSelected(AdapterView<?> parent) {
  
  }
  
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // The touch is not consumed, because the method returns false. It only adds performClick on
    // ACTION_UP, so the spinner still opens normally and click handling sees the tap.
    if (v != null && event != null) {
      int action = event.getAction();
      if (v.getId() == R.id.SP_TIME_RANGE_SELECTION) {
        switch (action) {
          case MotionEvent.ACTION_DOWN:
            break;
          case MotionEvent.ACTION_UP:
            v.performClick();
            break;
        }
      }
    }
    return false;
  }
  
  @Override
  public void onClick(View v) {
    if (v == null) return;
    
    // For delete types, any click on the dialog first closes a confirmation that is still showing.
    if (rangeType == 2 || rangeType == 3 || rangeType == 4) {
      if (getActivity().getSupportFragmentManager().findFragmentByTag("WPDLTDLGFRGTNMTGET") != null) {
        deleteDialog.dismiss();
      }
    }
    
    switch (v.getId()) {
      case R.id.RB_DIRECT_INPUT:
        setDirectInputMode();
        // Entering direct input fills only the empty fields with the current date and time, so
        // values the user set earlier are kept when switching modes back and forth.
        Calendar calendar = Calendar.getInstance();
        int fYear, fMonth, fDay, tYear, tMonth, tDay;
        int fHour, fMinute, tHour, tMinute;
        
        fYear = calendar.get(Calendar.YEAR);
        fMonth = calendar.get(Calendar.MONTH);
        fDay = calendar.get(Calendar.DAY_OF_MONTH);
        tYear = calendar.get(Calendar.YEAR);
        tMonth = calendar.get(Calendar.MONTH);
        tDay = calendar.get(Calendar.DAY_OF_MONTH);
        
        fHour = calendar.get(Calendar.HOUR_OF_DAY);
        fMinute = calendar.get(Calendar.MINUTE);
        tHour = calendar.get(Calendar.HOUR_OF_DAY);
        tMinute = calendar.get(Calendar.MINUTE);
        
        if (TextUtils.isEmpty(fromDate)) {
          updateFromDate(fYear, fMonth, fDay);
        }
        
        if (TextUtils.isEmpty(fromTime)) {
          updateFromTime(fHour, fMinute);
        }
        
        if (TextUtils.isEmpty(toDate)) {
          updateToDate(tYear, tMonth, tDay);
        }
        
        if (TextUtils.isEmpty(toTime)) {
          updateToTime(tHour, tMinute);
        }
        
        directInput = true;
        break;
      
      // View types go back to their remembered spinner position. Delete types return to index 3
      // only when leaving direct input, so an index already chosen in spinner mode is kept.
      case R.id.RB_SELECT_TIME_RANGE:
        if (rangeType == 0) {
          spinnerPosition = PrefsHelper.getInt2(J0().getApplicationContext(), "WP_LIVE_VIEW_MENU_POSITION", 6);
        } else if (rangeType == 1) {
          spinnerPosition = PrefsHelper.getInt2(J0().getApplicationContext(), "WP_HISTORY_VIEW_MENU_POSITION", 6);
        } else if (rangeType == 2 || rangeType == 3 || rangeType == 4) {
          if (directInput) {
            spinnerPosition = 3;
          }
        }
        
        setSpinnerModeOn();
        timeRangeSpinner.setSelection(spinnerPosition, false);
        directInput = false;
        break;
      
      case R.id.TV_FROM_DATE_VALUE:
        int y, m, d;
        if (!TextUtils.isEmpty(fromDate)) {
          // The canonical date is split into year, month and day, and the month is lowered by one
          // because the picker uses 0-based months. For example, "…-03-15" opens the picker at
          // month index 2, day 15.
          String[] split = fromDate.split("-");
          String yString = split[0];
          String mString = split[1];
          String dString = split[2];
          y = Integer.parseInt(yString);
          m = Integer.parseInt(mString) - 1;
          d = Integer.parseInt(dString);
        } else {
          Calendar c = Calendar.getInstance();
          y = c.get(Calendar.YEAR);
          m = c.get(Calendar.MONTH);
          d = c.get(Calendar.DAY_OF_MONTH);
        }
        
        FragmentManager fm = getActivity().getSupportFragmentManager();
        
        // A picker is opened only when none with this tag exists, so a double tap cannot stack two
        // pickers whose results would go to the same field.
        if (fm.findFragmentByTag("FRMDTPKDLGTGREM") == null) {
          fromDatePicker = DatePickerDialogFragment.newInstance(y, m, d);
          fromDatePicker.show(fm, "FRMDTPKDLGTGREM");
        }
        break;
      
      case R.id.TV_FROM_TIME_VALUE:
        
        int h, n;
        if (!TextUtils.isEmpty(fromTime)) {
          // Only the hour and minute parts of the "HH:mm:00" string are used, and the seconds part
          // is ignored.
          String[] split = fromTime.split(":");
          String hString = split[0];
          String nString = split[1];
          h = Integer.parseInt(hString);
          n = Integer.parseInt(nString);
        } else {
          Calendar c = Calendar.getInstance();
          h = c.get(Calendar.HOUR_OF_DAY);
          n = c.get(Calendar.MINUTE);
        }
        
        FragmentManager fm1 = getActivity().getSupportFragmentManager();
        
        if (fm1.findFragmentByTag("FRMTMPKDLGFTPD") == null) {
          fromTimePicker = TimePickerDialogFragment.newInstance(h, n, false);
          fromTimePicker.show(fm1, "FRMTMPKDLGFTPD");
          break;
        }
        break;
      case R.id.TV_TO_DATE_VALUE:
        
        int ty, tm, td;
        if (!TextUtils.isEmpty(toDate)) {
          String[] split = toDate.split("-");
          String yString = split[0];
          String mString = split[1];
          String dString = split[2];
          ty = Integer.parseInt(yString);
          tm = Integer.parseInt(mString) - 1;
          td = Integer.parseInt(dString);
        } else {
          Calendar c = Calendar.getInstance();
          ty = c.get(Calendar.YEAR);
          tm = c.get(Calendar.MONTH);
          td = c.get(Calendar.DAY_OF_MONTH);
        }
        
        FragmentManager fm2 = getActivity().getSupportFragmentManager();
        
        if (fm2.findFragmentByTag("TDTPKDLGTDPDFT") == null) {
          toDatePicker = DatePickerDialogFragment.newInstance(ty, tm, td);
          toDatePicker.show(fm2, "TDTPKDLGTDPDFT");
        }
        break;
      case R.id.TV_TO_TIME_VALUE:
        
        // Same handling as the from-time field, but the result goes to the to-fields under their
        // own tag.
        int th = 0, tn = 0;
        if (!TextUtils.isEmpty(toTime)) {
          String[] split = toTime.split(":");
          String hString = split[0];
          String nString = split[1];
          th = Integer.parseInt(hString);
          tn = Integer.parseInt(nString);
        } else {
          Calendar c = Calendar.getInstance();
          th = c.get(Calendar.HOUR_OF_DAY);
          tn = c.get(Calendar.MINUTE);
        }
        
        FragmentManager fm3 = getActivity().getSupportFragmentManager();
        
        if (fm3.findFragmentByTag("TTMPKDLGTGREO") == null) {
          toTimePicker = TimePickerDialogFragment.newInstance(th, tn, false);
          toTimePicker.show(fm3, "TTMPKDLGTGREO");
        }
        break;
      
      case R.id.TV_LEFT_SOFT:
        // Closing through the left button never calls the listener, so the caller sees no range at
        // all.
        cancel();
        break;
      
      case R.id.TV_RIGHT_SOFT:
        // View types submit at once. Delete types only open the confirmation with request code 1,
        // and the actual submit happens in onPositive when the user accepts it.
        if (rangeType == 0 || rangeType == 1) {
          submitViewRange();
        } else if (rangeType == 2 || rangeType == 3 || rangeType == 4) {
          // A second tap while the confirmation is showing does nothing, so only one confirmation
          // exists at a time.
          if (getActivity().getSupportFragmentManager().findFragmentByTag("WPDLTDLGFRGTNMTGET") != null) return;
          deleteDialog = showConfirmDialog(
            "WPDLTDLGFRGTNMTGET", 1,
            R.string.Confirm_Delete, R.string.Are_you_sure_you_want_to_deleteQ, R.string.Button_DELETE, R.string.Button_CANCEL
          );
        }
        break;
      
      default:
        break;
    }
  }
  
  /**
   * Computes the bounds for view types, persists the mode and its values per type, then notifies
   * the listener and dismisses. Any validation failure shows an alert and returns with the dialog
   * still open.
   */
  private void submitViewRange() {
    
    if (rangeType == 0) {
      
      String fMillisString = null;
      if (directInput) {
        // View type 0 needs only a start, because its end is always sent as 0.
        if (TextUtils.isEmpty(fromDate) || TextUtils.isEmpty(fromTime)) {
          AppUtils.showOkDialog(C0(), k1(R.string.Alert), k1(R.string.Invalid_inputD));
          return;
        }
        String fromDateTime = fromDate.concat(" ").concat(fromTime);
        long currentMillis = System.currentTimeMillis();
        // The start may be at most four days before now: TimeUnit.DAYS.toMillis(4) is 345,600,000
        // ms. For example, a start five days back gives 432,000,000 and is rejected. A start in
        // the future gives a negative range and passes this check.
        long range = (currentMillis - AppUtils.parseDateTimeToMillis(fromDateTime));
        
        if (range > TimeUnit.DAYS.toMillis(4)) {
          AppUtils.showOkDialog(C0(), k1(R.string.Alert), k1(R.string
            .To_improve_the_performance_of_location_history_displayC_please_limit_the_date_and_time_range_to_within_3_daysD));
          return;
        }
        fMillisString = fromDateTime;
        fromMillis = AppUtils.parseDateTimeToMillis(fMillisString);
        toMillis = 0;
        
        // The direct-input flag and both bounds are persisted, so the next opening of this type
        // restores the same fields.
        PrefsHelper.putBoolean(J0().getApplicationContext(), "WP_LIVE_VIEW_DI_FLAG", true);
        storeTime(rangeType, "DISTRTDTTMST", fromMillis);
        storeTime(rangeType, "DINDDTTMND", toMillis);
        
      } else {
        int[] values = getResources().getIntArray(R.array.wayPointLiveViewTimeRangeValueSet);
        // Values other than -5 are offsets in seconds before now
        if (values[spinnerPosition] != -5) {
          // The spinner value is taken as seconds before now. For example, a value of 3600 gives a
          // start 3,600,000 ms before the current time.
          fMillisString = String.valueOf(System.currentTimeMillis() - values[spinnerPosition] * 1000L);
          fromMillis = Long.parseLong(fMillisString);
        } else {
          fromMillis = AppUtils.startOfToday();
        }
        toMillis = 0;
        
        // Choosing a preset also clears the stored direct-input bounds, so the next opening shows
        // empty from/to fields.
        PrefsHelper.putInt(C0(), "WP_LIVE_VIEW_MENU_POSITION", spinnerPosition);
        PrefsHelper.putBoolean(J0().getApplicationContext(), "WP_LIVE_VIEW_DI_FLAG", false);
        removeStoredTime(rangeType, "DISTRTDTTMST");
        removeStoredTime(rangeType, "DINDDTTMND");
      }
    } else if (rangeType == 1) {
      
      String fMillisString = null;
      String tMillisString = null;
      
      if (directInput) {
        // History needs all four fields, since both bounds are sent to the listener.
        if (TextUtils.isEmpty(fromDate) || TextUtils.isEmpty(fromTime) || TextUtils.isEmpty(toDate) || TextUtils.isEmpty(toTime)) {
          AppUtils.showOkDialog(C0(), k1(R.string.Alert), k1(R.string.Invalid_inputD));
          return;
        }
        String fromDateTime = fromDate.concat(" ").concat(fromTime);
        String toDateTime = toDate.concat(" ").concat(toTime);
        long fromMillisLong = AppUtils.parseDateTimeToMillis(fromDateTime);
        long toMillisLong = AppUtils.parseDateTimeToMillis(toDateTime);
        // The span check runs before the order check. A reversed range has a negative difference,
        // passes here, and is caught by the fromMillis > toMillis test below.
        long diff = toMillisLong - fromMillisLong;
        
        if (diff > TimeUnit.DAYS.toMillis(4)) {
          AppUtils.showOkDialog(C0(), k1(R.string.Alert), k1(R.string
            .To_improve_the_performance_of_location_history_displayC_please_limit_the_date_and_time_range_to_within_3_daysD));
          return;
        }
        
        fMillisString = fromDateTime;
        tMillisString = toDateTime;
        
        fromMillis = AppUtils.parseDateTimeToMillis(fMillisString);
        toMillis = AppUtils.parseDateTimeToMillis(tMillisString);
        
        // A start after the end is rejected and both bounds are reset, so no stale values remain
        // in the fields.
        if (fromMillis > toMillis) {
          AppUtils.showOkDialog(C0(), k1(R.string.Alert), k1(R.string.Invalid_inputD));
          fromMillis = 0;
          toMillis = 0;
          return;
        }
        
        PrefsHelper.putBoolean(J0().getApplicationContext(), "WP_HISTORY_VIEW_DI_FLAG", true);
        storeTime(rangeType, "DISTRTDTTMST", fromMillis);
        storeTime(rangeType, "DINDDTTMND", toMillis);
        
      } else {
        int[] values = getResources().getIntArray(R.array.wayPointHistoryViewTimeRangeValueSet);
        if (values[spinnerPosition] != -5) {
          fMillisString = String.valueOf(System.currentTimeMillis() - values[spinnerPosition] * 1000L);
          fromMillis = Long.parseLong(fMillisString);
        } else {
          fromMillis = AppUtils.startOfToday();
        }
        // In spinner mode, the history range always ends at the moment of submission.
        toMillis = System.currentTimeMillis();
        
        PrefsHelper.putInt(C0(), "WP_HISTORY_VIEW_MENU_POSITION", spinnerPosition);
        PrefsHelper.putBoolean(J0().getApplicationContext(), "WP_HISTORY_VIEW_DI_FLAG", false);
        removeStoredTime(rangeType, "DISTRTDTTMST");
        removeStoredTime(rangeType, "DINDDTTMND");
      }
    }
    
    // The listener receives the bounds and then the dialog is dismissed. With no listener, the
    // dialog still closes and the choice stays persisted.
    if (listener != null) {
      listener.onViewRangeSelected(rangeType, fromMillis, toMillis);
    }
    
    dismiss();
  }
  
  /**
   * Runs only after the confirmation was accepted. Unlike the view path, nothing is written to
   * preferences, and the dialog closes after the listener is told.
   */
  private void submitDeleteRange() {
    
    if (rangeType == 2 || rangeType == 3 || rangeType == 4) {
      
      String fMillisString = "", tMillisString = "";
      if (directInput) {
        // Unlike the view types, deletion has no limit on the span, only the ordering check.
        if (TextUtils.isEmpty(fromDate) || TextUtils.isEmpty(fromTime) || TextUtils.isEmpty(toDate) || TextUtils.isEmpty(toTime)) {
          AppUtils.showOkDialog(C0(), k1(R.string.Alert), k1(R.string.Invalid_inputD));
          return;
        }
        
        String fromDateTime = fromDate.concat(" ").concat(fromTime);
        String toDateTime = toDate.concat(" ").concat(toTime);
        
        fMillisString = fromDateTime;
        tMillisString = toDateTime;
        
        fromMillis = AppUtils.parseDateTimeToMillis(fMillisString);
        toMillis = AppUtils.parseDateTimeToMillis(tMillisString);
        
        if (fromMillis > toMillis) {
          AppUtils.showOkDialog(C0(), k1(R.string.Alert), k1(R.string.Invalid_inputD));
          fromMillis = 0;
          toMillis = 0;
          return;
        }
        
      } else {
        int[] values = getResources().getIntArray(R.array.wayPointDeleteTimeRangeValueSet);
        // A value of 0 leaves both bounds at 0
        if (values[spinnerPosition] != 0) {
          // A preset deletion always starts at epoch 0, with the end computed by
          // SettingsFragment.getPastDaysMillis from the chosen value.
          fMillisString = "0";
          tMillisString = String.valueOf(SettingsFragment.getPastDaysMillis(J0(), values[spinnerPosition]));
          
          fromMillis = Long.parseLong(fMillisString);
          toMillis = Long.parseLong(tMillisString);
        } else {
          fromMillis = 0;
          toMillis = 0;
        }
      }
    }
    
    if (listener != null) {
      listener.onDeleteRangeSelected(fromMillis, toMillis);
    }
    
    dismiss();
  }
  
  private void storeTime(int type, String key, long millis) {
    // The map is created on first use. The whole map is then rewritten under the preference key of
    // the given type, and any type other than 0 or 1 is only kept in memory.
    if (dateTimeMap == null) {
      dateTimeMap = new HashMap<>();
    }
    
    dateTimeMap.put(key, millis);
    if (type == 0) {
      PrefsHelper.putStringLongMap(C0().getApplicationContext(), "WP_LIVE_VIEW_DI_DATE_TIME_MAP", dateTimeMap);
    } else if (type == 1) {
      PrefsHelper.putStringLongMap(C0().getApplicationContext(), "WP_HISTORY_VIEW_DI_DATE_TIME_MAP", dateTimeMap);
    }
  }
  
  public void removeStoredTime(int type, String key) {
    // When the key is absent, the method returns early without writing preferences, so clearing an
    // empty state costs no write.
    if (dateTimeMap != null && dateTimeMap.containsKey(key)) {
      dateTimeMap.remove(key);
    } else {
      return;
    }
    
    if (type == 0) {
      PrefsHelper.putStringLongMap(C0().getApplicationContext(), "WP_LIVE_VIEW_DI_DATE_TIME_MAP", dateTimeMap);
    } else if (type == 1) {
      PrefsHelper.putStringLongMap(C0().getApplicationContext(), "WP_HISTORY_VIEW_DI_DATE_TIME_MAP", dateTimeMap);
    }
  }
  
  private long getStoredTime(String key) {
    // Returns 0 when nothing is stored. Callers treat 0 as an empty field, so an actual stored
    // value of 0 looks the same as no value.
    if (dateTimeMap != null && dateTimeMap.containsKey(key)) {
      return dateTimeMap.get(key);
    } else {
      return 0;
    }
  }
  
  /**
   * Direct input and spinner mode are mirror images: exactly one side is enabled at a time.
   */
  private void setDirectInputMode() {
    timeRangeSpinner.setEnabled(false);
    
    fromDateView.setEnabled(true);
    fromTimeView.setEnabled(true);
    
    toDateView.setEnabled(true);
    toTimeView.setEnabled(true);
  }
  
  private void setSpinnerModeOn() {
    timeRangeSpinner.setEnabled(true);
    
    fromDateView.setEnabled(false);
    fromTimeView.setEnabled(false);
    
    toDateView.setEnabled(false);
    toTimeView.setEnabled(false);
  }
  
  private void cancel() {
    // Dismisses without notifying the listener.
    dismiss();
  }
  
  @Override
  public void onPositive(int requestCode) {
    // A callback that arrives after the activity is gone is ignored.
    if (getActivity() == null) {
      return;
    }
    // 1 is the dialogType passed when the delete confirmation is created in onClick.
    if (requestCode == 1) {
      submitDeleteRange();
    }
  }
  
  @Override
  public void onNegative(int requestCode) {
    // Declining or cancelling the confirmation leaves the range dialog open, so the user can
    // change the range or close it.
    Context context = C0();
    if (context == null) return;
  }
  
  @Override
  public void onNeutral(int requestCode) {
    Context context = C0();
    if (context == null) return;
  }
  
  @Override
  public void onCancel(int requestCode) {
    Context context = C0();
    if (context == null) return;
  }
  
  private DialogFragment showConfirmDialog(String dialogTag, int dialogType, int titleResId, int msgResId, int yesBtnResId, int noBtnResId) {
    DialogFragment dialog = RotateFreeAlertDialogFragment.newResourceInstance(
      dialogType, titleResId, msgResId, yesBtnResId, noBtnResId
    );
    // The confirmation is added as a tagged fragment in the activity's fragment manager, so later
    // tag lookups here and in onCreate(LifecycleOwner) can find it. commitAllowingStateLoss avoids
    // an exception if the activity has already saved its state.
    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
    ft.add(dialog, dialogTag);
    ft.commitAllowingStateLoss();
    
    return dialog;
  }
  
  private void updateFromDate(int selectedYear, int selectedMonth, int selectedDay) {
    // The month arrives 0-based from the picker or Calendar and is stored 1-based and zero-padded.
    // For example, month index 0 and day 5 become "…-01-05". The year is not padded.
    fromDate = String.format(Locale.getDefault(), "%d-%02d-%02d", selectedYear, selectedMonth + 1, selectedDay);
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    Date date = null;
    try {
      date = sdf.parse(fromDate);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    // The display uses the device's short date format, while the canonical string stays fixed for
    // parsing.
    java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(J0());
    String dateDecodeToUser = dateFormat.format(date);
    fromDateView.setText(dateDecodeToUser);
  }
  
  private void updateFromTime(int selectedHour, int selectedMinute) {
    // The canonical time always ends in ":00". Today's calendar below only carries the hour and
    // minute for formatting.
    fromTime = String.format(Locale.getDefault(), "%02d:%02d:00", selectedHour, selectedMinute);
    
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(System.currentTimeMillis());
    calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
    calendar.set(Calendar.MINUTE, selectedMinute);
    
    CharSequence timeDateString;
    if (android.text.format.DateFormat.is24HourFormat(getContext())) {
      timeDateString = android.text.format.DateFormat.format("HH:mm", calendar);
    } else {
      timeDateString = android.text.format.DateFormat.format("hh:mm a", calendar);
    }
    fromTimeView.setText(timeDateString.toString());
  }
  
  private void updateToDate(int selectedYear, int selectedMonth, int selectedDay) {
    // Same conversion as updateFromDate, but the result goes to the to-fields.
    toDate = String.format(Locale.getDefault(), "%d-%02d-%02d", selectedYear, selectedMonth + 1, selectedDay);
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    Date date = null;
    try {
      date = sdf.parse(toDate);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(J0());
    String dateDecodeToUser = dateFormat.format(date);
    toDateView.setText(dateDecodeToUser);
  }
  
  private void updateToTime(int selectedHour, int selectedMinute) {
    // Same canonical "HH:mm:00" form as the from-time.
    toTime = String.format(Locale.getDefault(), "%02d:%02d:00", selectedHour, selectedMinute);
    
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(System.currentTimeMillis());
    calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
    calendar.set(Calendar.MINUTE, selectedMinute);
    
    CharSequence timeDateString;
    if (android.text.format.DateFormat.is24HourFormat(getContext())) {
      timeDateString = android.text.format.DateFormat.format("HH:mm", calendar);
    } else {
      timeDateString = android.text.format.DateFormat.format("hh:mm a", calendar);
    }
    toTimeView.setText(timeDateString.toString());
  }
  
  @Override
  public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
    // Results are applied only while the picker's view is shown. If both pickers are present, the
    // from-picker takes the result.
    if (view.isShown()) {
      FragmentManager fm = getActivity().getSupportFragmentManager();
      if (fm.findFragmentByTag("FRMDTPKDLGTGREM") != null) {
        updateFromDate(year, month, dayOfMonth);
      } else if (fm.findFragmentByTag("TDTPKDLGTDPDFT") != null) {
        updateToDate(year, month, dayOfMonth);
      }
    }
  }
  
  @Override
  public void onTimeSelected(int hour, int minute) {
    // The result is routed by which time picker is present, and the from-picker wins if both are.
    // Exactly 0:00 and 12:00 also show a toast before the time is stored.
    FragmentManager fm = getActivity().getSupportFragmentManager();
    if (fm.findFragmentByTag("FRMTMPKDLGFTPD") != null) {
      
      if (hour == 0 && minute == 0) {
        CustomToast.showLong(J0().getApplicationContext(), C0().getString(R.string.Midnight_Time));
      } else if (hour == 12 && minute == 0) {
        CustomToast.showLong(J0().getApplicationContext(), C0().getString(R.string.Noon_Time));
      }
      updateFromTime(hour, minute);
    } else if (fm.findFragmentByTag("TTMPKDLGTGREO") != null) {
      
      if (hour == 0 && minute == 0) {
        CustomToast.showLong(getContext(), getActivity().getString(R.string.Midnight_Time));
      } else if (hour == 12 && minute == 0) {
        CustomToast.showLong(getContext(), getActivity().getString(R.string.Noon_Time));
      }
      updateToTime(hour, minute);
    }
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
