// Stand-in for TedPermission 2.x (com.gun0912.tedpermission), written for this project:
// the invisible helper screen that asks the system for the permissions.
package com.gun0912.tedpermission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Transparent activity: requests the missing permissions, optionally shows the denied message
 * (with a button to the app settings), and hands the result to the builder's listener.
 */
public class TedPermissionActivity extends Activity {
    private static final String EXTRA_REQUEST_ID = "tedpermission.request_id";
    private static final String EXTRA_PERMISSIONS = "tedpermission.permissions";
    private static final int REQUEST_PERMISSIONS = 10;
    private static final int REQUEST_SETTINGS = 11;

    private static final Map<Integer, TedPermission.Builder> pending = new HashMap<>();
    private static int nextRequestId = 1;

    private TedPermission.Builder request;
    private int requestId;

    static void start(TedPermission.Builder builder, ArrayList<String> permissions) {
        int id;
        synchronized (pending) {
            id = nextRequestId++;
            pending.put(id, builder);
        }
        Intent intent = new Intent(builder.context, TedPermissionActivity.class)
                .putExtra(EXTRA_REQUEST_ID, id)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, permissions)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        builder.context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestId = getIntent().getIntExtra(EXTRA_REQUEST_ID, 0);
        synchronized (pending) {
            request = pending.get(requestId);
        }
        if (request == null) {
            finish();
            return;
        }
        if (savedInstanceState == null) {
            ArrayList<String> permissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSIONS || request == null) {
            return;
        }
        final ArrayList<String> denied = TedPermission.missingPermissions(this, request.permissions);
        if (denied.isEmpty() || request.deniedMessage == null) {
            deliver(denied);
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setMessage(request.deniedMessage)
                .setCancelable(false)
                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        deliver(denied);
                    }
                });
        if (request.gotoSettingButton) {
            dialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null));
                    startActivityForResult(settings, REQUEST_SETTINGS);
                }
            });
        }
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SETTINGS && request != null) {
            // The user may have changed the permissions in the settings screen: check them again.
            deliver(TedPermission.missingPermissions(this, request.permissions));
        }
    }

    private void deliver(ArrayList<String> denied) {
        TedPermission.Builder done = request;
        request = null;
        synchronized (pending) {
            pending.remove(requestId);
        }
        finish();
        overridePendingTransition(0, 0);
        if (done != null && done.listener != null) {
            if (denied.isEmpty()) {
                done.listener.onPermissionGranted();
            } else {
                done.listener.onPermissionDenied(denied);
            }
        }
    }
}
