/*
 * Stand-in for TedPermission 2.x (TedPermission.with(context)...check()). It shows no request or
 * rationale: check() asks the context whether each permission is granted, shows the denied
 * message as a Toast when one is not, and reports the result.
 */
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class TedPermission {

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PermissionListener listener;
        private int deniedMessage;
        private String[] permissions = new String[0];

        Builder(Context context) {
            this.context = context;
        }

        public Builder setPermissionListener(PermissionListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setRationaleMessage(int stringRes) {
            return this;
        }

        public Builder setDeniedMessage(int stringRes) {
            deniedMessage = stringRes;
            return this;
        }

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public void check() {
            List<String> denied = new ArrayList<String>();
            for (String permission : permissions) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
                        && !denied.contains(permission))
                    denied.add(permission);
            }
            // With no permissions set, this reports them granted at once, whereas TedPermission
            // refuses to check without permissions.
            if (denied.isEmpty())
                listener.onPermissionGranted();
            else {
                // TedPermission shows the denied message in a dialog that offers a way to the
                // app's settings, not as a Toast.
                if (deniedMessage != 0)
                    Toast.makeText(context, deniedMessage, Toast.LENGTH_LONG).show();
                listener.onPermissionDenied(denied);
            }
        }
    }
}
