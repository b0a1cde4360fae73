// Stand-in for the runtime-permission library, which no registry serves: checks and requests
// runtime permissions through the support library and tells the listener the outcome.
package com.appbase.permission;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    private static final PermissionHelper INSTANCE = new PermissionHelper();

    Activity activity;
    private PermissionListener listener;
    private String[] permissions;
    private String[] asked;

    public static PermissionHelper getInstance() {
        return INSTANCE;
    }

    public void request(PermissionListener listener, String... permissions) {
        this.listener = listener;
        this.permissions = permissions;
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onPermissionsGranted(new PermissionToken());
        } else {
            asked = missing.toArray(new String[0]);
            ActivityCompat.requestPermissions(activity, asked, 1);
        }
    }

    void onResult(int[] grantResults) {
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < asked.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(asked[i]);
            }
        }
        if (denied.isEmpty()) {
            listener.onPermissionsGranted(new PermissionToken());
        } else {
            listener.onPermissionsDenied(new DeniedPermissionResponse(listener, permissions), denied.toArray(new String[0]));
        }
    }

    /** Explains why the permissions are needed; its button asks for them again. */
    public void showRationaleDialog(String title, String message, String button, final DeniedPermissionResponse response) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(button != null ? button : activity.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                request(response.listener, response.permissions);
                            }
                        }).show();
    }

    public interface PermissionListener {

        void onPermissionsGranted(PermissionToken permissionToken);

        void onPermissionsDenied(DeniedPermissionResponse deniedPermissionResponse, String... permission);
    }

    public static class PermissionToken {
    }

    public static class DeniedPermissionResponse {

        private final PermissionListener listener;
        private final String[] permissions;

        DeniedPermissionResponse(PermissionListener listener, String[] permissions) {
            this.listener = listener;
            this.permissions = permissions;
        }
    }
}
