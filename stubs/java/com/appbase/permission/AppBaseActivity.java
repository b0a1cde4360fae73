// Stand-in for the runtime-permission library's base activity, which no registry serves: it makes
// itself the activity PermissionHelper asks from and hands it the answers.
package com.appbase.permission;

import android.support.v7.app.AppCompatActivity;

public class AppBaseActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        PermissionHelper.getInstance().activity = this;
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.getInstance().onResult(grantResults);
    }
}
