/*
 * Shows the permissions the app needs, judged from stored settings, and lets the user grant the
 * missing ones. getAllPermissions builds the list from database values, the list adapter reaches
 * the activity through PermissionAdapterHost, and requestPermissions splits a request into runtime
 * permissions for the system dialog and special permissions that need settings pages. Runtime
 * permissions are requested first, while the settings-page entries wait in pendingPermissions
 * until a later onResume. onResume and onDbReady decide whether to continue that multi-step flow,
 * refresh the list or build the adapter, because the database may not be ready when the activity
 * resumes.
 */
package com.dalvolio.oner.lifa;

import common.BaseDbActivity;
import common.PermissionItem;

import adapters.PermissionListAdapter;

import status.DbStatus;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;

import documents.DocumentSettings;

public class LiFaPermissions extends BaseDbActivity {
    private static final String LT = "w4f2:PermissionActivity";

    /**
     * Created on the first onResume, or in onDbReady when it is missing or not ready; onCreate
     * only fills it if it already exists.
     */
    public PermissionListAdapter adapter = null;
    public ListView listView = null;
    public RelativeLayout permissionLayout = null;
    public Button continueButton = null;

    // permissions that have to be granted in the settings pages
    public ArrayList<PermissionItem> pendingPermissions = null;

    /**
     * Background location held back when fine location is asked for in the same batch; onResume
     * clears it once the adapter is ready, and onFineLocationDenied drops it.
     */
    public PermissionItem backgroundLocationRequest = null;

    /**
     * Marker name, not a real permission: getAllPermissions puts it first so the row can ask for
     * all the others, and requestPermissions skips it when it leads the list.
     */
    public static final String BringThemAll = "BringThemAll";

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity is started.
     */
    ActivityResultLauncher<Intent> permissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    LiFaPermissions::onPermissionResult
            );

    private static void onPermissionResult(ActivityResult result) {
        // the result is not evaluated
    }

    /**
     * Sorts the given items into settings-page entries (kept in pendingPermissions) and runtime
     * permissions (asked in one system dialog). When both kinds are present, only the dialog is
     * shown here and onResume opens the settings pages after the dialog returns.
     */
    private void requestPermissions(ArrayList<PermissionItem> permissionList) {

        // Below Marshmallow, permissions are granted at install time, so there is nothing to
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.e(LT, LT + " requestPermissions: Version kleiner Marshmellow - es gibt keine runtime permissions, alles ist erlaubt was bei installation angegeben wurde.");
            return;
        }

        if (permissionList == null || permissionList.isEmpty()) {
            Log.e(LT, LT + " requestPermissions null empty list abort.");
            return;
        }

        // Pending entries from an earlier call are discarded so that settings pages are not opened
        // twice.
        if (pendingPermissions != null) {
            pendingPermissions.clear();
        }

        ArrayList<PermissionItem>
                normalPermissionList = new ArrayList<>();

        int
                startIndex = 0,
                needsLocationFine = 0,
                needsLocationBackground = 0;


        // Only the first entry is checked for the marker, so a list such as [BringThemAll, CAMERA,
        // WRITE_SETTINGS] is walked from index 1.
        if (permissionList.get(startIndex).permission.equals(BringThemAll)) {
            Log.d(LT, LT + " requestPermissions: BringThemAll: request all missing permissions..");
            startIndex = 1;
        }
        for (int i = startIndex; i < permissionList.size(); i++) {
            if (permissionList.get(i).needsSettings) {
                // in jedem fall, aus irgendeinem Grund soll in die settings gesprungen werden
                if (pendingPermissions == null) {
                    pendingPermissions = new ArrayList<>();
                }
                pendingPermissions.add(permissionList.get(i));
            } else {
                // Background location is never put in the normal list here; it is added back
                // below, depending on whether fine location is also being requested.
                if (permissionList.get(i).permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    needsLocationBackground = 1;
                } else {
                    if (permissionList.get(i).permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        needsLocationFine = 1;
                    }
                    normalPermissionList.add(permissionList.get(i));
                }
            }
        }
        // If background location is the only runtime permission, it is requested on its own and
        // the deferred path below is not used.
        if (normalPermissionList.isEmpty() && needsLocationBackground != 0) {
            normalPermissionList.add(new PermissionItem(Manifest.permission.ACCESS_BACKGROUND_LOCATION, R.string.permission_detail_location_background, true));
            needsLocationBackground = 0;
        }

        // onRequestPermissionsResult does not compare the request code, so any value produces the
        // same handling.
        int
                requestCode = 0x1061;
        if (!normalPermissionList.isEmpty()) {
            Log.w(LT, LT + " normal runtime permissions requested: #" + normalPermissionList.size());
            // With fine location in the same batch, background location is deferred to
            // backgroundLocationRequest for onResume. Without fine location, it is appended to
            // this request. For example, [CAMERA, ACCESS_FINE_LOCATION,
            // ACCESS_BACKGROUND_LOCATION] asks for two permissions now and defers the third.
            if (needsLocationBackground != 0) {
                if (needsLocationFine != 0) {
                    backgroundLocationRequest = new PermissionItem(Manifest.permission.ACCESS_BACKGROUND_LOCATION, R.string.permission_detail_location_background, true);
                } else {
                    normalPermissionList.add(new PermissionItem(Manifest.permission.ACCESS_BACKGROUND_LOCATION, R.string.permission_detail_location_background, true));
                }
            }
            // The dialog pauses this activity; the following onResume continues with the deferred
            // request or the pending settings pages.
            ActivityCompat.requestPermissions(LiFaPermissions.this, toPermissionNames(normalPermissionList), requestCode);
        } else {
            // Settings pages are opened directly only when no runtime dialog is shown.
            if (pendingPermissions != null && !pendingPermissions.isEmpty()) {

                try {
                    openSettingsMulti();
                    Log.w(LT, LT + " normal runtime permissions requested: #" + pendingPermissions.size());
                } catch (Throwable t) {
                    Log.d(LT, LT + " requestPermissions error for settings intents: " + t.getMessage());
                }
            }
        }
    }

    /**
     * Returns null for null input and an empty array for an empty list; otherwise the permission
     * names are returned in list order.
     */
    public static String[] toPermissionNames(ArrayList<PermissionItem> permissions) {
        if (permissions == null) {
            return null;
        }
        if (permissions.isEmpty()) {
            return new String[0];
        }
        String messages[] = new String[permissions.size()];
        for (int i = 0; i < permissions.size(); i++) {
            messages[i] = permissions.get(i).permission;
        }
        return messages;
    }

    /**
     * all permissions needed by the current settings, first entry requests all of them
     */
    public ArrayList<PermissionItem> getAllPermissions() {
        // altImei stays false when the extra do_show_tel is true, which forces READ_PHONE_STATE
        // into the list. Otherwise it is true from Android Q on, or is read from w4n_alt_imei,
        // falling back to false if the read fails.
        boolean altImei = false;
        if (getIntent() != null && getIntent().getBooleanExtra("do_show_tel", false)) {
            Log.d(LT, LT + "do_show_tel == " + getIntent().getBooleanExtra("do_show_tel", false));
        } else {
            if (getIntent() == null) {
                Log.d(LT, LT + " getIntent()==null");
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                altImei = true;
            }
            if (!altImei) {
                try {
                    altImei = getDb().getBoolean("w4n_alt_imei", false);
                } catch (Throwable r) {
                    Log.e(LT, LT + " error reading w4n_alt_imei assume NO. Need READ_PHONE_STATE for IMEI");
                }
            }
        }

        ArrayList<PermissionItem> list = new ArrayList<>();
        // The marker entry must stay at index 0, because requestPermissions only checks the first
        // position.
        list.add(new PermissionItem(BringThemAll, R.string.permission_detail_bring_em_all, false));

        boolean needsCallLog = false,
                needsOverlay = false,
                needsLocationGps = false,
                needsCamera = false,
                needsSms = false;

        // Entries are added in a fixed order, which is also the order of the rows in the list.
        if (!altImei) {
            list.add(new PermissionItem(Manifest.permission.READ_PHONE_STATE, R.string.permission_detail_phone_state, true));
        }
        // from Android R on storage access is granted in the settings
        list.add(new PermissionItem(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_detail_storage, true, Build.VERSION.SDK_INT >= Build.VERSION_CODES.R));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            list.add(new PermissionItem(Manifest.permission.REQUEST_INSTALL_PACKAGES, R.string.permission_detail_install_packages, true, true));
        }

        // Any failure reading these database values makes the whole method return null instead of
        // a partial list.
        try {
            needsOverlay = getDb().getBoolean("gate_active", true);
            if (!needsOverlay) {
                needsOverlay = getDb().getBoolean("delivery_active", false);
            }
            // The default interval of 58 is positive, so location is needed unless a value of zero
            // or less is stored. Only then are delivery_active and delivery_gps_time_synch
            // consulted.
            if (getDb().getInt("w4n_position_intervall_sec", 58) > 0) {
                needsLocationGps = true;
            }
            if (!needsLocationGps && getDb().getBoolean("delivery_active", false)) {
                needsLocationGps = getDb().getBoolean("delivery_gps_time_synch", true);
            }
            needsCamera = DocumentSettings.getHasDocuments(getDb());
            needsCallLog = getDb().getBoolean("w4n_tel_button_on", true);
            // SMS is needed for receiving, or for SOS when a gate number is set
            needsSms = getDb().getBoolean("w4f_sms_receive", true);
            // SOS only counts when the gate number is non-empty and not the word none (compared
            // ignoring case); none is also the default.
            if (!needsSms && getDb().getBoolean("w4n_sos_button_on", false)) {
                String nr = getDb().getString("w4f_gate_sms_tel", "none");
                if (nr != null && !nr.isEmpty() && !nr.equalsIgnoreCase("none")) {
                    needsSms = true;
                }
            }
        } catch (Throwable t) {
            String message = LT + " db not yet ready? Error reading db values for overlay, location and call log requirements: " + t.getMessage();
            Log.e(LT, message);
            // Callers pass this null straight to adapter.setItems.
            return null;
        }

        if (needsOverlay) {
            list.add(new PermissionItem(Manifest.permission.SYSTEM_ALERT_WINDOW, R.string.permission_detail_overlay, false, true));
        }
        if (needsLocationGps) {
            list.add(new PermissionItem(Manifest.permission.ACCESS_FINE_LOCATION, R.string.permission_detail_location, true));
            // Background location is only listed from Android R on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                list.add(new PermissionItem(Manifest.permission.ACCESS_BACKGROUND_LOCATION, R.string.permission_detail_location_background, true));
            }
        }
        if (needsCallLog) {
            list.add(new PermissionItem(Manifest.permission.READ_CALL_LOG, R.string.permission_detail_call_log, true));
        }
        if (needsCamera) {
            list.add(new PermissionItem(Manifest.permission.CAMERA, R.string.permission_detail_camera, true));
        }
        if (needsSms) {
            list.add(new PermissionItem(Manifest.permission.SEND_SMS, R.string.permission_detail_send_sms, true));
        }

        list.add(new PermissionItem(Manifest.permission.WRITE_SETTINGS, R.string.permission_detail_write_settings, false, true));

        Log.d(LT, LT + " getAllPermissions #" + list.size());

        return list;
    }


    /**
     * Gives the list adapter access to activity resources, view inflation, grant checks, display
     * names and the request flow, without the adapter holding the activity type itself.
     */
    public class PermissionAdapterHost {
        public CharSequence getText(int stringResId) {
            return LiFaPermissions.this.getText(stringResId);
        }

        public View inflateItemView(int resId, ViewGroup parent, boolean attachToRoot) {
            return getLayoutInflater().inflate(resId, parent, attachToRoot);
        }

        public boolean isGranted(PermissionItem item) {
            return hasPermission(LiFaPermissions.this, item.permission);
        }

        public String getDisplayName(String permission) {
            return getPermissionDisplayName(permission, getResources());
        }

        public void requestPermissions(ArrayList<PermissionItem> permissionList) {
            LiFaPermissions.this.requestPermissions(permissionList);
        }


        /**
         * Dropping the deferred background request here stops onResume from continuing the
         * location flow.
         */
        public void onFineLocationDenied() {
            if (backgroundLocationRequest != null) {
                backgroundLocationRequest = null;
                Log.w(LT, LT + " user has not granted fine location. notifyDataSetChange removed background location request.");
            }
        }

    }

    // helping method to display the correct strings for the permission items. All handled by a string resource id
    public static String getPermissionDisplayName(String permission, Resources resources) {
        // A null name or any name not listed below gets the generic permission_other text.
        if (permission == null) {
            Log.w(LT, LT + " getPermissionDisplayName: permissionName is null!");
            return resources.getString(R.string.permission_other);
        }
        switch (permission) {
            case Manifest.permission.READ_PHONE_STATE:
                return resources.getString(R.string.permission_phone_state);

            case Manifest.permission.REQUEST_INSTALL_PACKAGES:
                return resources.getString(R.string.permission_install_packages);

            case Manifest.permission.READ_CALL_LOG:
            // READ_CALL_LOG and READ_CONTACTS share one label.
            case Manifest.permission.READ_CONTACTS:
                return resources.getString(R.string.permission_contacts_and_call_log);

            case Manifest.permission.CAMERA:
                return resources.getString(R.string.permission_camera);

            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return resources.getString(R.string.permission_storage);

            case Manifest.permission.SYSTEM_ALERT_WINDOW:
                return resources.getString(R.string.permission_overlay);

            case Manifest.permission.ACCESS_FINE_LOCATION:
                return resources.getString(R.string.permission_location);

            case Manifest.permission.ACCESS_BACKGROUND_LOCATION:
                return resources.getString(R.string.permission_location_background);

            case Manifest.permission.WRITE_SETTINGS:
                return resources.getString(R.string.permission_write_settings);

            case BringThemAll:
                return resources.getString(R.string.btn_bring_em_all);

            case Manifest.permission.READ_SMS:
                return resources.getString(R.string.permission_read_sms);

            default:
                return resources.getString(R.string.permission_other);

        }
    }

    // checks runtime permissions as well as the special permissions granted in the settings pages
    public static boolean hasPermission(Context activity1, String permissionName) {
        if (permissionName == null || permissionName.isEmpty()) {
            String message = LT + " hasPermission was called without giving the name.";
            Log.e(LT, message);
            throw new IllegalArgumentException("permission name must not be empty!");
        }
        // Below Marshmallow, every permission declared at install is granted, so each name checks
        // as true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true; // es gibt keine runtime permissions, alles ist erlaubt was bei installation angegeben wurde.
        }
        // Special permissions have their own checks; every other name, and storage below Android
        // R, falls through to checkSelfPermission. Any exception in a check counts as not granted.
        switch (permissionName) {
            case Manifest.permission.WRITE_SETTINGS:
                try {
                    return Settings.System.canWrite(activity1);
                } catch (Throwable t) {
                    Log.e(LT, LT + " error in hasPermission: " + t.getMessage());
                    return false;
                }

            case Manifest.permission.SYSTEM_ALERT_WINDOW:
                try {
                    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.canDrawOverlays(activity1) : true;
                } catch (Throwable t) {
                    Log.e(LT, LT + " error in hasPermission: " + t.getMessage());
                    return false;
                }
            // From Android R on, storage counts as granted only with all-files access. Below R,
            // the break sends it to the normal runtime check.
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                try {
                    // If the SDK version is R or higher, check with this method
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return Environment.isExternalStorageManager();
                } catch (Throwable t) {
                    Log.e(LT, LT + " error in hasPermission: " + t.getMessage());
                    return false;
                }
                break;
            // Before Android O, install permission is treated as granted.
            case Manifest.permission.REQUEST_INSTALL_PACKAGES:
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
                    PackageManager packageManager = activity1.getPackageManager();
                    return packageManager.canRequestPackageInstalls();
                } catch (Throwable t) {
                    Log.e(LT, LT + " error in hasPermission: " + t.getMessage());
                    return false;
                }
        }
        try {
            return ContextCompat.checkSelfPermission(activity1, permissionName) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) {
            Log.e(LT, LT + " error in hasPermission: " + t.getMessage());
            return false;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_configuration);
        permissionLayout = (RelativeLayout) findViewById(R.id.permission_layout_id);
        continueButton = (Button) findViewById(R.id.done_btn_id);

        continueButton.setOnClickListener(this::onCloseClicked);

        listView = (ListView) findViewById(R.id.android_list);

        // Landscape and portrait use different separator drawables for the layout background.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            permissionLayout.setBackground(ResourcesCompat.getDrawable(this.getResources(), R.drawable.line_vertical, getTheme()));
        } else {
            permissionLayout.setBackground(ResourcesCompat.getDrawable(this.getResources(), R.drawable.line_horizontal, getTheme()));
        }

        // The adapter is null when the activity is freshly created, so the list is normally filled
        // later in onResume or onDbReady.
        if (adapter != null) {
            adapter.setItems(getAllPermissions());
            listView.setAdapter(adapter);
        }

        // check if we are called by somebody
        if (getIntent() != null) {
            if (getIntent().hasExtra("started_from")) {
                String staterMessage = LT + " permissions was started by " + getIntent().getStringExtra("started_from");
                Log.w(LT,staterMessage);
            }
        }
    }


    private void onCloseClicked(View view) {
        onBackPressed();
    }




    @Override
    public void onBackPressed() {
        // check if we are called by somebody
        if (getIntent() != null) {
            if (getIntent().hasExtra("started_from")) {
                String staterMessage = LT + " onBackPressed: started by " + getIntent().getStringExtra("started_from");
                Log.w(LT,staterMessage);
            }
        }

        // When started from the login screen, the login activity is started again before this one
        // finishes.
        if (getIntent() != null && getIntent().hasExtra("started_from")) {
            String startedFrom = getIntent().getStringExtra("started_from");
            if (startedFrom != null && startedFrom.equals("LogIn")) {
                Intent intent = new Intent(this, LogIn.class);
                startActivity(intent);
            }
        }
        finish();

        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissions != null && permissions.length > 0) {
            boolean updated = false;
            // The loop indexes grantResults by the permissions index, so both arrays are expected
            // to have the same length.
            if (permissions.length != grantResults.length) {
                Log.w(LT, LT + " onRequestPermissionsResult: permission list and results list NOT same size warning!");
            }
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    updated = true;
                } else {
                    Log.d(LT, LT + " " + permissions[i] + " refused!!");
                }
            }
            // The list is refreshed only if at least one permission was granted; refusals are only
            // logged.
            if (adapter != null && updated) {
                adapter.notifyDataSetChanged();
            }
        } else {
            Log.w(LT, LT + " onRequestPermissionsResult returned empty.");
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }



    /**
     * Opens one settings detail page for each pending special permission and empties the pending
     * list. Names without a known page are skipped silently.
     */
    private void openSettingsMulti() {
        if (pendingPermissions == null || pendingPermissions.isEmpty()) {
            Log.e(LT, LT + " openSettingsMulti: no list of missing permissions given.");
            return;
        }


        // The broadcast is limited to this app's own package. A failure is logged, and the
        // settings pages are still opened.
        Intent allowXIntent = new Intent("KIOSK_ALLOW_SUBSETTINGS");
        allowXIntent.setPackage(getPackageName());
        allowXIntent.addFlags(1 << 30);
        try {
            sendBroadcast(allowXIntent);
        } catch (Throwable t) {
            Log.e(LT, LT + " requestPermissions error on broadcasting allow subsettings to kiosk: " + t.getMessage());
        }


        Intent allowAllFilesIntent = new Intent();
        allowAllFilesIntent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        allowAllFilesIntent.setData(Uri.parse("package:" + getPackageName()));

        Intent allowInstallPackIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        allowInstallPackIntent.setData(Uri.parse("package:" + getPackageName()));

        Intent allowOverlayIntent = new Intent();
        allowOverlayIntent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        allowOverlayIntent.setData(Uri.parse("package:" + getPackageName()));

        Intent allowWriteSettingsIntent = new Intent();
        allowWriteSettingsIntent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        allowWriteSettingsIntent.setData(Uri.parse("package:" + getPackageName()));


        ArrayList<Intent> established = new ArrayList<>();

        // Each entry is mapped to a page code, and the code then selects the intent. For example,
        // pending [WRITE_EXTERNAL_STORAGE, WRITE_SETTINGS] becomes [write settings page, all files
        // page], and the all files page is started last, so it is seen first. A duplicate entry
        // adds the same intent twice.
        int i = pendingPermissions.size() - 1;
        int nr = -1;
        for (; i >= 0; i--) {
            switch (pendingPermissions.get(i).permission) {
                case Manifest.permission.WRITE_SETTINGS:
                    nr = 0;
                    break;
                case Manifest.permission.SYSTEM_ALERT_WINDOW:
                    nr = 1;
                    break;
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    nr = 2;
                    break;
                case Manifest.permission.REQUEST_INSTALL_PACKAGES:
                    nr = 3;
                    break;
                default:
                    nr = -1;
                    break;
            }
            switch (nr) {
                case 3:
                    established.add(allowInstallPackIntent);
                    break;
                case 2:
                    established.add(allowAllFilesIntent);
                    break;
                case 1:
                    established.add(allowOverlayIntent);
                    break;
                case 0:
                    established.add(allowWriteSettingsIntent);

            }
        }
        // Clearing the list before launching keeps the next onResume from opening the same pages
        // again.
        if (pendingPermissions != null) {
            pendingPermissions.clear();
        }

        // the pending list was walked backwards, so the page of the first permission is started last and ends up on top
        int max = established.size(), j=0;
        // A page that fails to start is logged, and the remaining pages are still started.
        for (; j < max; j++) {
            try {
                startActivity(established.get(j));
            } catch (Throwable t) {
                Log.e(LT, LT + " openSettingsMulti: error launching settings intent: " + t.getMessage());
            }
        }
        Log.w(LT, LT + " fired startActivity for " + max + " settings detail pages");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // created marks the first resume, when no request flow can be in progress yet.
        boolean created = false;

        if (adapter == null) {
            adapter = new PermissionListAdapter(new PermissionAdapterHost());
            created = true;
        }
        if (getDb() != null) {
            Log.d(LT, LT + " onResume WITH db: " + (created ? " listadapter is created" : " listadapter already set"));

            try {
                // The time is stored only when DbStatus is initialized and reports a positive
                // value.
                long startMillis = -1;
                if (DbStatus.isInitialized()) {
                    startMillis = DbStatus.getTime();
                }
                if (startMillis > 0) {
                    getDb().putLong("w4n_permission_activity_last_millis", startMillis);
                }
            } catch (Throwable t) {
                Log.e(LT, LT + " onResume db!=null error on isInit, getTime or getting w4n_permission_activity_last_millis: " + t.getMessage());
            }

            // This branch runs after the runtime dialog that deferred background location has
            // returned.
            if (backgroundLocationRequest != null && !created) {
                int count = adapter.getUngrantedCount();
                adapter.notifyDataSetChanged();

                if (!adapter.isReady()) {
                    Log.w(LT, LT + " adap not ready! missing callback or data empty or inconsitent.");
                }
                else if (backgroundLocationRequest != null) {
                    Log.d(LT, LT + " onResume  request all continue 1: request all (rest) again. Ungranted before: " + count + " now: " + adapter.getUngrantedCount());
                    backgroundLocationRequest = null;
                    // Returning here skips the settings-page branch below, so any pending pages
                    // stay queued for a later resume.
                    adapter.setStage(0);
                    return;
                }
            }

            // Settings pages left over from requestPermissions are opened once the runtime dialog
            // has closed.
            if (!created && pendingPermissions != null && !pendingPermissions.isEmpty()) {
                Log.d(LT, LT + " onResume request all continue 2: opening " + pendingPermissions.size() + " settings pages");
                openSettingsMulti();
            } else {
                // A ready adapter is only refreshed, for example after returning from a settings
                // page. Otherwise it is given a fresh permission list and attached to the list
                // view.
                if (adapter.isReady()) {
                    adapter.notifyDataSetChanged();
                } else {
                    Log.d(LT, LT + " onResume with DB: set adapter data and link to list");
                    adapter.setItems(getAllPermissions());
                    if (listView != null) {
                        listView.setAdapter(adapter);
                    }
                }
            }
        }
        else {
            Log.d(LT, LT + " onResume without db: wait for onDbReady");
        }
    }

    @Override
    public void onDbReady() {
        super.onDbReady();
        try {
            // If the database becomes ready while the activity is not resumed, nothing happens
            // here; the next onResume builds the list instead.
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                if (adapter != null && adapter.isReady()) {
                    Log.d(LT, LT + " onDbReady: adapter was ready");
                    adapter.notifyDataSetChanged();
                } else {
                    Log.d(LT, LT + " onDbReady (and resumed): adapter not ready. Create, setData, link to list.");
                    // A new adapter replaces one that is not ready, so the list view is bound
                    // again to the replacement.
                    adapter = new PermissionListAdapter(new PermissionAdapterHost());
                    adapter.setItems(getAllPermissions());
                    if (listView == null) {
                        listView = (ListView) findViewById(R.id.android_list);
                    }
                    listView.setAdapter(adapter);
                }
            }
        } catch (Throwable t) {
            Log.e(LT, LT + " error onDbReady: " + t.getMessage());
        }
    }
}
