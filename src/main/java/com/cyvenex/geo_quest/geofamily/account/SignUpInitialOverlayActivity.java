/*
 * Walks the user through granting the location, phone, storage and contacts permissions, then
 * through turning off the system's restrictions on unused apps, before finishing with RESULT_OK.
 * The permission launcher and areAllPermissionsGranted share the same version-dependent permission
 * sets as requestMissingPermissions, and each check re-tints the icons and shows or hides the
 * allow-all button. The restriction check is a small state machine in checkStatus, moved by
 * handleCheckResult, onRightButtonClick and the settings launcher. In the shown code it starts
 * only from onResume once every permission is granted. The overlayMode flag switches the screen to
 * a guide-only layout in which no permission is checked.
 */
package com.cyvenex.geo_quest.geofamily.account;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.IntentCompat;
import androidx.core.content.PackageManagerCompat;
import androidx.core.content.UnusedAppRestrictionsConstants;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util.AppUtils;
import app.util.CustomToast;

import com.cyvenex.geo_quest.geofamily.AlertDialogFragment;
import com.cyvenex.geo_quest.geofamily.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import app.status.CheckStatus;
import res.ThemeColors;

public class SignUpInitialOverlayActivity extends AppCompatActivity
        implements AlertDialogFragment.DialogActionListener,
    DocumentDialogFragment.OnDocumentDialogFragListener{

  private final String tagName = getClass().getSimpleName();

  /**
   * Set in onPause and on recreation from saved state; while false, onResume shows the uninstall
   * notice, so that notice appears only on the first resume of a fresh instance.
   */
  private boolean paused = false;

  /**
   * Both dialog references are re-bound to the restored fragments by tag in onCreate after
   * recreation, so they point at the instances the FragmentManager actually holds.
   */
  private DocumentDialogFragment documentDialogHowTo;
  private DocumentDialogFragment documentDialogRetry;
  private Button allowAllButton;

  /**
   * Chooses between the permission overlay (true) and the guide-only layout (false); onCreate,
   * onClick, onResume, onBackPressed, areAllPermissionsGranted and requestMissingPermissions all
   * branch on it.
   */
  private boolean overlayMode = true;

  /**
   * Progress of the unused-app-restrictions check: NULL before it starts,
   * USER_NOTICE_MESSAGE_SHOWING while the notice dialog waits, SETTINGS_LOADED after the settings
   * screen is opened, COMPLETED when no further action is needed. The NEXT button finishes only in
   * COMPLETED.
   */
  private CheckStatus checkStatus = CheckStatus.CHECK_STATUS_NULL;

  /**
   * Looked up only in overlay mode, so they stay null in guide mode; areAllPermissionsGranted
   * returns before touching them when overlayMode is false.
   */
  private ImageView locationIcon;
  private ImageView phoneIcon;
  private ImageView storageIcon;
  private ImageView contactsIcon;

  /**
   * Receives the return from the restriction-settings screen opened by openAppSettings; the status
   * is read again only if this activity launched that screen (SETTINGS_LOADED), so a stray result
   * cannot restart the check.
   */
  ActivityResultLauncher<Intent> settingsLauncher =
      registerForActivityResult(
          new ActivityResultContracts.StartActivityForResult(),
          new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
              // OK and CANCELED are handled alike because the result code of the settings screen
              // says nothing about the switch; only a fresh status query does. Other codes are
              // ignored.
              switch (result.getResultCode()) {
                case RESULT_OK:
                  if (checkStatus == CheckStatus.CHECK_STATUS_SETTINGS_LOADED) {
                    checkBackgroundStatus();
                  }
                  break;
                case RESULT_CANCELED:
                  if (checkStatus == CheckStatus.CHECK_STATUS_SETTINGS_LOADED) {
                    checkBackgroundStatus();
                  }
                  break;
              }
            }
          });

  /**
   * Handles the answer to requestMissingPermissions: first decides whether location counts as
   * granted, then shows a settings dialog for each denied permission, and finally refreshes the
   * icons and the allow-all button if anything was granted.
   */
  private final ActivityResultLauncher<String[]> permissionsLauncher =
      registerForActivityResult(
          new ActivityResultContracts.RequestMultiplePermissions(),
          new ActivityResultCallback<Map<String, Boolean>>() {
            @Override
            public void onActivityResult(Map<String, Boolean> isGranted) {
              // permissionDenied names the permission passed to the rationale check, and
              // genLevelLocationPermGranted stays null when no location permission was asked at
              // all, which skips the location dialog below.
              String permissionDenied = Manifest.permission.ACCESS_COARSE_LOCATION;
              Boolean genLevelLocationPermGranted = null;
              String lastDeniedLocationPermission = "";
              // requestMissingPermissions asks for location only from Q on, so below Q the loop
              // finds no location key and genLevelLocationPermGranted stays null; if keys are
              // present, it stops at the first granted one, otherwise it keeps the last denied
              // one.
              if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                for (Map.Entry<String, Boolean> entry : isGranted.entrySet()) {
                  String permission = entry.getKey();
                  Boolean isPermGranted = entry.getValue();
                  if (!permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)
                      && !permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    continue;
                  }
                  if (isPermGranted) {
                    genLevelLocationPermGranted = true;
                    break;
                  }
                  genLevelLocationPermGranted = false;
                  lastDeniedLocationPermission = permission;
                }
                permissionDenied = lastDeniedLocationPermission;
              } else {
                // From Q on, either fine or coarse being granted is enough. A missing key reads as
                // null.
                Boolean locationPermissionGranted =
                    isGranted.get(Manifest.permission.ACCESS_FINE_LOCATION);
                Boolean approximateLocationPermissionGranted =
                    isGranted.get(Manifest.permission.ACCESS_COARSE_LOCATION);

                // Either location permission granted is enough. Example: FINE false and COARSE
                // true gives granted, with permissionDenied cleared.
                if ((locationPermissionGranted != null && locationPermissionGranted)
                    || (approximateLocationPermissionGranted != null
                        && approximateLocationPermissionGranted)) {

                  genLevelLocationPermGranted = true;
                  permissionDenied = "";
                } else if (locationPermissionGranted != null
                    || approximateLocationPermissionGranted != null) {

                  // With FINE asked and denied, FINE is reported. With only COARSE asked and
                  // denied, permissionDenied keeps its initial ACCESS_COARSE_LOCATION value,
                  // because the key check that follows finds COARSE present and leaves it
                  // untouched.
                  if (isGranted.containsKey(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    genLevelLocationPermGranted = false;
                    permissionDenied = Manifest.permission.ACCESS_FINE_LOCATION;
                  } else {
                    genLevelLocationPermGranted = false;
                    if (!isGranted.containsKey(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                      permissionDenied = "";
                    }
                  }
                } else {
                  permissionDenied = "";
                }
              }

              // Becomes true if location or any one of the other listed permissions came back
              // granted; only then is the button state refreshed at the end.
              boolean requiredPermissionsGranted = false;
              if (genLevelLocationPermGranted != null) {
                if (genLevelLocationPermGranted) {
                  requiredPermissionsGranted = true;
                } else {
                  // Both rationale outcomes show the same dialog with request code 2; onPositive2
                  // opens the app details settings for it, and onCancelled finishes with result
                  // 1001.
                  if (ActivityCompat.shouldShowRequestPermissionRationale(
                      SignUpInitialOverlayActivity.this, permissionDenied)) {

                    showAlertDialog(
                        SignUpInitialOverlayActivity.this,
                        2,
                        R.string.Permission_Denied,
                        R.string.SENTENCE_If_you_deny_granting_the_BLocationB_permission,
                        R.string.Button_OPEN_SETTINGS,
                        0);
                  } else {
                    showAlertDialog(
                        SignUpInitialOverlayActivity.this,
                        2,
                        R.string.Permission_Denied,
                        R.string.SENTENCE_If_you_deny_granting_the_BLocationB_permission,
                        R.string.Button_OPEN_SETTINGS,
                        0);
                  }
                }
              }

              // Check the other requested permissions.
              for (Map.Entry<String, Boolean> entry : isGranted.entrySet()) {
                String requestedPermission = entry.getKey();
                // The Boolean value is auto-unboxed here, so each key in the result map is
                // expected to carry a non-null value.
                boolean isPermGranted = entry.getValue();
                if (isPermGranted) {
                  switch (requestedPermission) {
                    case Manifest.permission.READ_PHONE_NUMBERS:
                    case Manifest.permission.READ_PHONE_STATE:
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    case Manifest.permission.READ_EXTERNAL_STORAGE:
                    case Manifest.permission.READ_CONTACTS:
                      requiredPermissionsGranted = true;
                      break;
                  }
                } else {
                  // Request codes 3, 4 and 5 group phone, storage and contacts; like code 2 they
                  // open app details settings on the positive button and end the activity with
                  // 1001 if cancelled. If several are denied, several dialogs are stacked at once.
                  switch (requestedPermission) {
                    case Manifest.permission.READ_PHONE_NUMBERS:
                      if (ActivityCompat.shouldShowRequestPermissionRationale(
                          SignUpInitialOverlayActivity.this,
                          Manifest.permission.READ_PHONE_NUMBERS)) {

                        showAlertDialog(
                            SignUpInitialOverlayActivity.this,
                            3,
                            R.string.Permission_Denied,
                            R.string.SENTENCE_If_you_deny_granting_the_BPhoneB_permission,
                            R.string.Button_OPEN_SETTINGS,
                            0);
                      } else {
                        showAlertDialog(
                            SignUpInitialOverlayActivity.this,
                            3,
                            R.string.Permission_Denied,
                            R.string.SENTENCE_If_you_deny_granting_the_BPhoneB_permission,
                            R.string.Button_OPEN_SETTINGS,
                            0);
                      }
                      break;

                    case Manifest.permission.READ_PHONE_STATE:
                      if (ActivityCompat.shouldShowRequestPermissionRationale(
                          SignUpInitialOverlayActivity.this, Manifest.permission.READ_PHONE_STATE)) {

                        showAlertDialog(
                            SignUpInitialOverlayActivity.this,
                            3,
                            R.string.Permission_Denied,
                            R.string.SENTENCE_If_you_deny_granting_the_BPhoneB_permission,
                            R.string.Button_OPEN_SETTINGS,
                            0);
                      } else {
                        showAlertDialog(
                            SignUpInitialOverlayActivity.this,
                            3,
                            R.string.Permission_Denied,
                            R.string.SENTENCE_If_you_deny_granting_the_BPhoneB_permission,
                            R.string.Button_OPEN_SETTINGS,
                            0);
                      }
                      break;

                    // Both storage permissions share code 4, so on P and below a denial of both
                    // adds two dialogs, because the tag only varies by request code.
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    case Manifest.permission.READ_EXTERNAL_STORAGE:
                      if (ActivityCompat.shouldShowRequestPermissionRationale(
                          SignUpInitialOverlayActivity.this, requestedPermission)) {

                        showAlertDialog(
                            SignUpInitialOverlayActivity.this,
                            4,
                            R.string.Permission_Denied,
                            R.string.SENTENCE_If_you_deny_granting_the_BStorageB_permission,
                            R.string.Button_OPEN_SETTINGS,
                            0);
                      } else {
                        showAlertDialog(
                            SignUpInitialOverlayActivity.this,
                            4,
                            R.string.Permission_Denied,
                            R.string.SENTENCE_If_you_deny_granting_the_BStorageB_permission,
                            R.string.Button_OPEN_SETTINGS,
                            0);
                      }
                      break;

                    case Manifest.permission.READ_CONTACTS:
                      if (ActivityCompat.shouldShowRequestPermissionRationale(
                          SignUpInitialOverlayActivity.this, requestedPermission)) {

                        showAlertDialog(
                            SignUpInitialOverlayActivity.this,
                            5,
                            R.string.Permission_Denied,
                            R.string.SENTENCE_If_you_deny_granting_the_BContactsB_permission,
                            R.string.Button_OPEN_SETTINGS,
                            0);
                      } else {
                        showAlertDialog(
                            SignUpInitialOverlayActivity.this,
                            5,
                            R.string.Permission_Denied,
                            R.string.SENTENCE_If_you_deny_granting_the_BContactsB_permission,
                            R.string.Button_OPEN_SETTINGS,
                            0);
                      }
                      break;
                  }
                }
              }
              // areAllPermissionsGranted also re-tints the icons, so the icons are refreshed only
              // when something was granted in this round.
              if (requiredPermissionsGranted) {
                if (areAllPermissionsGranted()) {
                  allowAllButton.setVisibility(View.GONE);
                } else {
                  allowAllButton.setVisibility(View.VISIBLE);
                }
              }
            }
          });

  /**
   * The request code is part of the fragment tag and is passed back to the DialogActionListener
   * callbacks, which dispatch on it.
   */
  private void showAlertDialog(
      AlertDialogFragment.DialogActionListener actionListener,
      int requestCode,
      int titleResId,
      int messageResId,
      int positiveButtonId,
      int negativeButtonId) {
    AlertDialogFragment dialog =
        AlertDialogFragment.newResourceDialog(
            actionListener,
            requestCode,
            titleResId,
            messageResId,
            positiveButtonId,
            negativeButtonId);
    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    fragmentTransaction.add(dialog, "frldgldtrlagat" + requestCode);
    // commitAllowingStateLoss lets the dialog be added even after the state was saved, as can
    // happen when a permission result arrives late; such a dialog may then be lost on recreation.
    fragmentTransaction.commitAllowingStateLoss();
  }

  /**
   * Opens the usage guide in a browser when the network is available, or else shows an in-app
   * document dialog, adding it only if none is already attached under its tag.
   */
  private void openUsageGuide() {
    if (AppUtils.isNetworkAvailable(this)) {
      CustomToast.showLong(
          getApplicationContext(), getString(R.string.Please_waitD));

      String documentUrl = "https://guide.example/start";
      // Codes 1 and 3 from AppUtils.getLanguageCode pick their own guide address; any other code
      // keeps the default one.
      switch (AppUtils.getLanguageCode()) {
        case 1:
          documentUrl = "https://guide.example/start-1";
          break;
        case 3:
          documentUrl = "https://guide.example/start-3";
          break;
      }

      if (!TextUtils.isEmpty(documentUrl)) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(documentUrl));
        // With no app able to handle ACTION_VIEW, startActivity throws ActivityNotFoundException,
        // and the user is told to install a browser instead.
        try {
          startActivity(intent);
        } catch (ActivityNotFoundException anf) {
          anf.printStackTrace();
          CustomToast.showLong(getApplicationContext(),
              getString(R.string.Please_install_the_Internet_browser_app_first_and_processD));
        }
      }
    } else {
      // The tag lookup keeps repeated taps from stacking a second guide dialog.
      FragmentManager fm = getSupportFragmentManager();
      Fragment documentDialogFragment = fm.findFragmentByTag("SVCSGDCMNTDGFRTMN");
      if (documentDialogFragment == null) {
        documentDialogHowTo = DocumentDialogFragment.newInstance(4, true);
        documentDialogHowTo.show(fm, "SVCSGDCMNTDGFRTMN");
      }
    }
  }

  /**
   * Dispatches by view id. In overlay mode NEXT finishes only with every permission granted and
   * checkStatus COMPLETED; with permissions still missing it shows a hint, and while the
   * restriction check is still running it does nothing.
   */
  public void onClick(View view) {
    if (view.getId() == R.id.BUTTON_ALLOW_ALL) {
      requestMissingPermissions();

    } else if (view.getId() == R.id.BUTTON_HOW_TO_USE) {
      openUsageGuide();

    } else if (view.getId() == R.id.BUTTON_NEXT) {
      if (overlayMode) {
        if (areAllPermissionsGranted()) {
          if (checkStatus == CheckStatus.CHECK_STATUS_COMPLETED) {
            setResult(Activity.RESULT_OK);
            finish();
          }
        } else {
          CustomToast.showLong(getApplicationContext(),
              getString(R.string.FirstC_click_the_BALLOW_ALLB_button_to_allow_all_permissionsD));
        }
      } else {
        setResult(Activity.RESULT_OK);
        finish();
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set up app
    setContentView(R.layout.activity_signup_initial_overlay);

    // width와 height를 dp 단위로 받아와서 pixel로 변환
    WindowManager.LayoutParams layoutParams =
        getWindow().getAttributes();
    // Sizes the window to the screen less 40 dp in height and 24 dp in width, converted through
    // AppUtils.dpToPx; for example, an 800 by 400 dp screen gives 760 by 376 dp.
    layoutParams.height = AppUtils.dpToPx(this,
        AppUtils.getScreenHeightDp(this) - 40);
    layoutParams.width = AppUtils.dpToPx(this,
        AppUtils.getScreenWidthDp(this) - 24);
    getWindow().setAttributes(layoutParams);

    int version = Build.VERSION.SDK_INT;

    allowAllButton = findViewById(R.id.BUTTON_ALLOW_ALL);

    // Shows the location row only from Q on, matching the versions on which location is requested
    // and counted.
    if (overlayMode) {
      locationIcon = findViewById(R.id.IV_IMAGE_LOCATION);
      phoneIcon = findViewById(R.id.IV_IMAGE_PHONE);
      storageIcon = findViewById(R.id.IV_IMAGE_STORAGE);
      contactsIcon = findViewById(R.id.IV_IMAGE_CONTACTS);

      allowAllButton.setVisibility(View.VISIBLE);

      ConstraintLayout layout = findViewById(R.id.CL_LOCATION_PERMISSION_AREA);
      if (version >= Build.VERSION_CODES.Q) {
        layout.setVisibility(View.VISIBLE);
      } else {
        layout.setVisibility(View.GONE);
      }

    } else {
      // Guide-only mode: hide the permission areas
      RelativeLayout baseOverlayLayout = findViewById(R.id.RL_OVERLAY_LAYOUT);
      // Guide-only mode: the overlay wraps its content and every permission row, the allow-all
      // button and the separator are hidden, leaving the title and guide buttons.
      ViewGroup.LayoutParams overlayLayoutParams =
          baseOverlayLayout.getLayoutParams();
      overlayLayoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
      baseOverlayLayout.setLayoutParams(overlayLayoutParams);

      TextView titleTextView = findViewById(R.id.TV_TITLE_SUBJECT);
      titleTextView.setText(R.string.How_to_Use_on_First_Install);
      TextView subTitleTextView = findViewById(R.id.TV_SUB_TITLE_1);
      subTitleTextView.setVisibility(View.GONE);

      ViewGroup locationPermissionArea = findViewById(R.id.CL_LOCATION_PERMISSION_AREA);
      ViewGroup phonePermissionArea = findViewById(R.id.CL_PHONE_PERMISSION_AREA);
      ViewGroup storagePermissionArea = findViewById(R.id.CL_STORAGE_PERMISSION_AREA);
      ViewGroup contactsPermissionArea = findViewById(R.id.CL_CONTACTS_PERMISSION_AREA);
      locationPermissionArea.setVisibility(View.GONE);
      phonePermissionArea.setVisibility(View.GONE);
      storagePermissionArea.setVisibility(View.GONE);
      contactsPermissionArea.setVisibility(View.GONE);

      allowAllButton.setVisibility(View.GONE);

      // Line separator
      View lineSeparator = findViewById(R.id.LINE_SEPARATOR_AREA);
      lineSeparator.setVisibility(View.GONE);
    }

    // Lock device orientation, except on API 26
    if (version != Build.VERSION_CODES.O) {
      // Exactly on API 26 the orientation request is skipped, so the screen may rotate there.
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // Restore saved instance
    if (savedInstanceState != null) {
      // A recreated instance counts as paused, so onResume does not show the uninstall notice
      // again.
      paused = true;
      FragmentManager fm = getSupportFragmentManager();
      Fragment fragment = fm.findFragmentByTag("SVCSGDCMNTDGFRTMN");
      if (fm.findFragmentByTag("SVCSGDCMNTDGFRTMN") != null) {
        documentDialogHowTo = (DocumentDialogFragment) fragment;
      }

      fragment = fm.findFragmentByTag("RTNPRMSNSDCMNTDGFRTMN");
      if (fm.findFragmentByTag("RTNPRMSNSDCMNTDGFRTMN") != null) {
        documentDialogRetry = (DocumentDialogFragment) fragment;
      }
    }
  }

  // Also tints each permission icon by its grant state
  private boolean areAllPermissionsGranted() {
    // Returns true only when zero permissions in the version's set are missing; in guide mode it
    // reports false and touches no icon.
    if (!overlayMode) {
      return false;
    }

    boolean negative = false;
    int negativeCheckCount = 0;

    int version = Build.VERSION.SDK_INT;
    boolean versionQOrHigher = version >= Build.VERSION_CODES.Q;
    // The location icon is tinted twice, and the coarse-location check runs second, so its result
    // is the tint that stays.
    if (versionQOrHigher) {

      // Location permission
      if (ContextCompat.checkSelfPermission(this,
          android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        negativeCheckCount++;

        locationIcon.setColorFilter(
            ThemeColors.ICON_ACTIVE);
      } else {
        locationIcon.setColorFilter(
            ThemeColors.ICON_INACTIVE);
      }
      if (ContextCompat
          .checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
          != PackageManager.PERMISSION_GRANTED) {
        negativeCheckCount++;

        locationIcon.setColorFilter(
            ThemeColors.ICON_ACTIVE);
      } else {
        locationIcon.setColorFilter(
            ThemeColors.ICON_INACTIVE);
      }
    }

    // Phone permission
    if (version > Build.VERSION_CODES.Q) {
      // Above Q both READ_PHONE_NUMBERS and READ_PHONE_STATE count, and the icon shows missing if
      // either is denied; on Q and below only READ_PHONE_STATE counts.
      boolean readPhoneNumPermGranted =
          ContextCompat
              .checkSelfPermission(this, android.Manifest.permission.READ_PHONE_NUMBERS)
              == PackageManager.PERMISSION_GRANTED;
      boolean readPhoneStatePermGranted =
          ContextCompat
              .checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE)
              == PackageManager.PERMISSION_GRANTED;
      if (!readPhoneNumPermGranted) {
        negativeCheckCount++;
      }
      if (!readPhoneStatePermGranted) {
        negativeCheckCount++;
      }
      if (!readPhoneNumPermGranted || !readPhoneStatePermGranted) {

        phoneIcon.setColorFilter(
            ThemeColors.ICON_ACTIVE);
      } else {
        phoneIcon.setColorFilter(
            ThemeColors.ICON_INACTIVE);
      }
    } else {
      if (ContextCompat.checkSelfPermission(this,
          android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
        negativeCheckCount++;
        phoneIcon.setColorFilter(
            ThemeColors.ICON_ACTIVE);
      } else {
        phoneIcon.setColorFilter(
            ThemeColors.ICON_INACTIVE);
      }
    }

    // Storage permission
    if (version <= Build.VERSION_CODES.P) {
      // WRITE_EXTERNAL_STORAGE is counted only on P and below, while READ_EXTERNAL_STORAGE is
      // counted on every version; the later read check sets the final storage icon tint.
      if (ContextCompat
          .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED) {
        negativeCheckCount++;

        storageIcon.setColorFilter(
            ThemeColors.ICON_ACTIVE);
      } else {
        storageIcon.setColorFilter(
            ThemeColors.ICON_INACTIVE);
      }
    }

    if (ContextCompat
        .checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      negativeCheckCount++;

      storageIcon.setColorFilter(
          ThemeColors.ICON_ACTIVE);
    } else {
      storageIcon.setColorFilter(
          ThemeColors.ICON_INACTIVE);
    }

    // Read contacts permission
    if (ContextCompat
        .checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
        != PackageManager.PERMISSION_GRANTED) {
      negativeCheckCount++;

      contactsIcon.setColorFilter(
          ThemeColors.ICON_ACTIVE);
    } else {
      contactsIcon.setColorFilter(
          ThemeColors.ICON_INACTIVE);
    }

    // Example on API 30 with everything granted but READ_CONTACTS: the count is 1, so the method
    // returns false and the allow-all button stays visible.
    negative = negativeCheckCount == 0;

    return negative;
  }

  /**
   * Queries the unused-app-restrictions status asynchronously; running the callback on the main
   * executor lets handleCheckResult show toasts and dialogs directly.
   */
  private void checkBackgroundStatus() {
    Executor executor = ContextCompat.getMainExecutor(this);

    com.google.common.util.concurrent.Futures.addCallback(
        PackageManagerCompat.getUnusedAppRestrictionsStatus(this),
        new com.google.common.util.concurrent.FutureCallback<Integer>() {
          @Override
          public void onFailure(Throwable t) {
            // A failed query ends the check as COMPLETED, so a device that cannot report the
            // status does not block NEXT.
            checkStatus = CheckStatus.CHECK_STATUS_COMPLETED;
          }

          @Override
          public void onSuccess(Integer status) {
            handleCheckResult(status);
          }
        },
        executor);
  }

  // Used by allowAllButton
  private void requestMissingPermissions() {
    // Builds the list from the same version-dependent sets that areAllPermissionsGranted counts,
    // so a permission is asked for here exactly when it is counted as missing there.
    if (!overlayMode) {
      return;
    }

    List<String> missingPermissions = new ArrayList<>();
    int version = Build.VERSION.SDK_INT;

    // Location permission
    // Android version 29 or later
    if (version >= Build.VERSION_CODES.Q) {
      // Location is requested only from Q on; the launcher callback relies on this when it finds
      // no location key below Q.
      if (ContextCompat.checkSelfPermission(this,
          android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        missingPermissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
      }
      if (ContextCompat
          .checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
          != PackageManager.PERMISSION_GRANTED) {
        missingPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
      }
    }

    // Phone permission
    if (version > Build.VERSION_CODES.Q) {
      if (ContextCompat
          .checkSelfPermission(this, android.Manifest.permission.READ_PHONE_NUMBERS)
          != PackageManager.PERMISSION_GRANTED) {
        missingPermissions.add(android.Manifest.permission.READ_PHONE_NUMBERS);
      }
      if (ContextCompat
          .checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE)
          != PackageManager.PERMISSION_GRANTED) {
        missingPermissions.add(android.Manifest.permission.READ_PHONE_STATE);
      }
    } else {
      if (ContextCompat.checkSelfPermission(this,
          android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
        missingPermissions.add(android.Manifest.permission.READ_PHONE_STATE);
      }
    }

    // Storage permission
    if (version <= Build.VERSION_CODES.P) {
      if (ContextCompat
          .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED) {
        missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      }
    }

    if (ContextCompat
        .checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      missingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    // Contacts permission
    if (ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
      missingPermissions.add(android.Manifest.permission.READ_CONTACTS);
    }

    // Run launcher
    if (!missingPermissions.isEmpty()) {
      // The launcher's callback receives a map with one entry per requested name; with nothing
      // missing only a toast is shown.
      permissionsLauncher.launch(missingPermissions.toArray(new String[0]));
    } else {
      CustomToast.showLong(getApplicationContext(),
          getString(R.string.All_permissions_are_already_grantedD));
    }
  }

  /**
   * Launched through settingsLauncher, so returning from the settings screen triggers a new status
   * query when checkStatus is SETTINGS_LOADED.
   */
  private void openAppSettings() {
    Intent intentSettings =
        IntentCompat.createManageUnusedAppRestrictionsIntent(this, getPackageName());
    settingsLauncher.launch(intentSettings);
  }

  /**
   * Moves checkStatus according to the status reported. ERROR, FEATURE_NOT_AVAILABLE, DISABLED and
   * unknown values all end the check; the three restriction-on values show the notice, but only
   * from NULL or SETTINGS_LOADED, so a notice already showing is not doubled.
   */
  private void handleCheckResult(Integer status) {
    switch (status) {
      case UnusedAppRestrictionsConstants.ERROR:
      case UnusedAppRestrictionsConstants.FEATURE_NOT_AVAILABLE:
        checkStatus = CheckStatus.CHECK_STATUS_COMPLETED;
        break;

      case UnusedAppRestrictionsConstants.DISABLED:
        // The restrictions are off for this app.
        if (checkStatus == CheckStatus.CHECK_STATUS_SETTINGS_LOADED) {
          // The toast appears only when the user comes back from settings, not when the
          // restrictions were off from the start.
          CustomToast.showLong(
              getApplicationContext(), getString(R.string.Well_set_upD_Click_the_BNEXTB_buttonD));
        }
        checkStatus = CheckStatus.CHECK_STATUS_COMPLETED;
        break;

      case UnusedAppRestrictionsConstants.API_30_BACKPORT:
      case UnusedAppRestrictionsConstants.API_30:
      case UnusedAppRestrictionsConstants.API_31:
        // The restrictions are on: ask the user to turn them off
        if (checkStatus == CheckStatus.CHECK_STATUS_NULL) {
          // From NULL the notice is shown plainly; after a return from settings with the
          // restrictions still on, a warning toast comes first and the notice is shown again, and
          // the cycle can repeat.
          showNoticeDialog();
          checkStatus = CheckStatus.CHECK_STATUS_USER_NOTICE_MESSAGE_SHOWING;
        } else if (checkStatus == CheckStatus.CHECK_STATUS_SETTINGS_LOADED) {
          CustomToast.showLong(getApplicationContext(),
              getString(R.string.SENTENCE_It_must_be_set_to_retain_the_required_permissions));
          showNoticeDialog();
          checkStatus = CheckStatus.CHECK_STATUS_USER_NOTICE_MESSAGE_SHOWING;
        }
        break;

      default:
        // Invalid result code
        checkStatus = CheckStatus.CHECK_STATUS_COMPLETED;
        break;
    }
  }

  /**
   * Request code 17 used here is the one onRightButtonClick waits for; the tag lookup avoids
   * adding a second notice while one is attached.
   */
  private void showNoticeDialog() {
    FragmentManager fm = getSupportFragmentManager();
    Fragment documentDialogFragment = fm.findFragmentByTag("RTNPRMSNSDCMNTDGFRTMN");
    if (documentDialogFragment == null) {
      documentDialogRetry = DocumentDialogFragment.newInstance(17, true);
      documentDialogRetry.show(fm, "RTNPRMSNSDCMNTDGFRTMN");
    }
  }

  /**
   * Marks that the instance has left the foreground at least once; nothing in the shown code sets
   * it back to false.
   */
  @Override
  protected void onPause() {
    // Once paused, the old-app notice is no longer shown.
    paused = true;

    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // The restriction check starts from here only once every permission is granted and only from
    // NULL; later rounds are driven by the dialog and settings callbacks. Guide mode skips it by
    // marking it COMPLETED.
    if(overlayMode){
      if (areAllPermissionsGranted()) {
        // After granting all permissions, the allow-all button is kept hidden.
        allowAllButton.setVisibility(View.GONE);
        if (checkStatus == CheckStatus.CHECK_STATUS_NULL) {
          // Not checked yet
          checkBackgroundStatus();
        }
      } else {
        allowAllButton.setVisibility(View.VISIBLE);
      }
    }else{
      checkStatus = CheckStatus.CHECK_STATUS_COMPLETED;
    }

    // Request code 1 sends a positive answer to onPositive2, which asks AppUtils to uninstall that
    // package.
    if (AppUtils.isPackageInstalled(this, "com.androidapp.geo_quest.geofamily")
        && !paused) {
      // The previous app is still installed: offer to uninstall it.
      showAlertDialog(
          this, 1, R.string.Important_Notice,
          R.string.SENTENCE_The_new_GeoFamily_app_is_installed,
          R.string.Button_UNINSTALL_PREV_APP,
          0);
    }
  }

  @Override
  public void onMiddleButtonClick(int requestCode) {

  }

  @Override
  public void onRightButtonClick(int requestCode) {
    // Acts only on the notice dialog (code 17) while it is marked as showing, so a stray click
    // cannot reopen settings; the state moves to SETTINGS_LOADED for the settings launcher
    // callback.
    if (requestCode == 17 && checkStatus
        == CheckStatus.CHECK_STATUS_USER_NOTICE_MESSAGE_SHOWING) {

      openAppSettings();
      checkStatus = CheckStatus.CHECK_STATUS_SETTINGS_LOADED;
    }
  }

  @Override
  public void onLeftButtonClick(int requestCode) {

  }

  @Override
  public void onPositive2(int requestCode) {
    // Code 1 uninstalls the old package, code 6 confirms the exit and returns 1001, and codes 2 to
    // 5 open this app's details screen in system settings.
    switch (requestCode) {
      case 1:
        AppUtils.uninstallPackage(this, "com.androidapp.geo_quest.geofamily");
        break;

      case 6:
        setResult(1001);
        finish();
        break;

      case 5:
      case 4:
      case 3:
      case 2:
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", this.getPackageName(), null));
        this.startActivity(intent);
        break;

      default:
        // Do nothing;
        break;
    }
  }

  @Override
  public void onDialogDismissed(int requestCode) {
  }

  @Override
  public void onCancelled(int requestCode) {
    // Cancelling any permission-denied dialog (codes 2 to 5) ends the activity with result 1001,
    // the same result as confirming the exit dialog.
    switch (requestCode) {
      case 2:
      case 3:
      case 4:
      case 5:
        setResult(1001);
        finish();
        break;
    }
  }

  @Override
  public void onNegative2(int requestCode) {
  }

  @Override
  public void onNeutral2(int requestCode) {
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // Back leaves straight away, with RESULT_CANCELED, only in guide mode or with every permission
    // granted; otherwise the confirm-exit dialog with code 6 is shown and back is consumed.
    if(overlayMode){
      if(areAllPermissionsGranted()){
        setResult(RESULT_CANCELED);
        super.onBackPressed();
      }else{
        showAlertDialog(this, 6,
            R.string.Confirm_Exit,
            R.string.Are_you_sure_you_want_to_exitQ,
            R.string.Button_EXIT_APP,
            R.string.Button_CANCEL);
      }
    }else{
      setResult(RESULT_CANCELED);
      super.onBackPressed();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
  }
}
