/*
 * Start-up gate that checks eight runtime permissions, then moves on to ActivityLogin and closes
 * itself. When all eight are already granted, onCreate goes straight to StartApp. Otherwise it
 * either asks the system for the permissions or shows a dialog that opens this app's page in
 * system Settings. A SharedPreferences flag records whether a request was already made on an
 * earlier launch, and that flag decides between the two. Answers come back through
 * onRequestPermissionsResult or onActivityResult, and each path leads to StartApp unless the user
 * returns from Settings with READ_PHONE_STATE still denied.
 */
package com.priletia.VMSTeacherApp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public class CheckPermission extends AppCompatActivity {

    /**
     * Request code for the battery optimisation exemption screen, matched in onActivityResult.
     */
    private static final int MY_IGNORE_OPTIMIZATION_REQUEST = 1;
    /**
     * Request code that onRequestPermissionsResult matches to recognise this activity's own
     * permission request.
     */
    private static final int PERMISSION_CALLBACK_CONSTANT = 100;
    /**
     * Request code for the app details Settings page; onActivityResult uses it to re-check
     * permissions on return.
     */
    private static final int REQUEST_PERMISSION_SETTING = 101;
    /**
     * Private preferences file "permissionStatus", where the first permission name is stored as a
     * "requested before" flag.
     */
    private SharedPreferences permissionStatus;

    /**
     * Order matters: onCreate checks the rationale only for the first three entries, and
     * onActivityResult re-checks only the first.
     */
    String[] permissionsRequired = new String[]{Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_SETTINGS};

    private boolean sentToSettings = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            permissionStatus = getSharedPreferences("permissionStatus", MODE_PRIVATE);

            // Every one of the eight must be granted; a single denial sends control to the else
            // branch.
            if (ActivityCompat.checkSelfPermission(this, permissionsRequired[0]) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, permissionsRequired[1]) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, permissionsRequired[2]) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, permissionsRequired[3]) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, permissionsRequired[4]) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, permissionsRequired[5]) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, permissionsRequired[6]) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, permissionsRequired[7]) == PackageManager.PERMISSION_GRANTED)
            {
                proceedAfterPermission();

            } else {
                // The rationale flag is true after an earlier denial where "don't ask again" was
                // not chosen, so asking once more through the system dialog is still allowed.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionsRequired[0]) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this, permissionsRequired[1]) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this, permissionsRequired[2])) {
                    //Show Information about why you need the permission
                    setContentView(R.layout.checkpermission);
                    ActivityCompat.requestPermissions(this, permissionsRequired, PERMISSION_CALLBACK_CONSTANT);
                } else if (permissionStatus.getBoolean(permissionsRequired[0], false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this,5);
                    builder.setTitle("Need Multiple Permissions");
                    builder.setMessage("This app needs permissions.");
                    builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            sentToSettings = true;
                            // Opens this app's details page in system Settings; the result comes
                            // back to onActivityResult with REQUEST_PERMISSION_SETTING.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
                            Toast.makeText(getBaseContext(), "Go to App Permissions to Grant App permissions", Toast.LENGTH_LONG).show();
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(CheckPermission.this, "Some Function Might not work properly due to lack of permission. We request you to allow necessary permissions required for app.", Toast.LENGTH_LONG).show();
                            // Cancel still continues to login, with whatever permissions are
                            // missing left ungranted.
                            StartApp();
                        }
                    });
                    builder.show();
                } else {
                    // First-run path: the flag is not yet stored, so the permissions are requested
                    // directly.
                    ActivityCompat.requestPermissions(this, permissionsRequired, PERMISSION_CALLBACK_CONSTANT);
                }

                //Boolean for runtime permissions dependencies
                SharedPreferences.Editor editor = permissionStatus.edit();
                // Written after every not-all-granted branch, so from the second launch onward the
                // Settings dialog can appear; commit writes to disk before returning.
                editor.putBoolean(permissionsRequired[0], true);
                editor.commit();
            }
        }catch (Exception ex){
            Logger.log("Error in oncreate $ChekPermission$"+ex.toString(),true);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @SuppressLint("BatteryLife")
    private void batteryOptimisation(){
        try{
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(getPackageName());
            if(!isIgnoringBatteryOptimizations){
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, MY_IGNORE_OPTIMIZATION_REQUEST);
            }
        }catch (Exception ex){
            Logger.log("Error in ActivityLogin- ActivityLogin "+ex.toString(),true);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_CALLBACK_CONSTANT) {
            //check if all permissions are granted
            boolean allgranted = false;
            try {

                // The result is true only when every entry is GRANTED, and the first denial stops
                // the loop; an empty grantResults array leaves it false.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        allgranted = true;
                    } else {
                        allgranted = false;
                        break;
                    }
                }

                // Both branches end in StartApp, so a denial still moves on to login; the result
                // only changes which route is taken.
                if (allgranted) {
                    proceedAfterPermission();
                } else {
                    StartApp();
                }
            } catch (Exception ex) {
                Logger.log("Error in onRequestPermissiononResult" + ex.toString(), true);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == REQUEST_PERMISSION_SETTING) {
                // Only READ_PHONE_STATE is re-checked; if it is still denied, nothing calls
                // StartApp and this screen stays open.
                if (ActivityCompat.checkSelfPermission(this, permissionsRequired[0]) == PackageManager.PERMISSION_GRANTED) {
                    //Got Permission
                    proceedAfterPermission();
                }
            }

            if(requestCode == MY_IGNORE_OPTIMIZATION_REQUEST){
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                pm.isIgnoringBatteryOptimizations(getPackageName());
            }
        }catch (Exception ex){
            Logger.log("Error in onActivityResule $CheckPermission$"+ex.toString(),true);
        }
    }

    private void proceedAfterPermission() {
        StartApp();
    }

    private void StartApp(){

        try{
            // NO_ANIMATION together with overridePendingTransition(0, 0) removes the transition
            // both when the login screen opens and when this one closes.
            Intent intent = new Intent(CheckPermission.this, ActivityLogin.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            this.overridePendingTransition(0, 0);

            // Taking this gate off the back stack means pressing Back from login does not return
            // here.
            finish();
        }catch (Exception ex){
            Logger.log("Error in startApp $ CheckPermission$"+ex.toString(),true);
        }
    }
}
