/*
 * Builds the About dialog, which shows the app name, the installed version and a Pro marker, and
 * offers an upgrade button only to non-Pro users. The owning SongbookActivity comes from
 * setSongbookActivity or, when the system recreates the fragment, from getActivity. That activity
 * supplies the Pro state, the package info, the permission prompt and the purchase flow. The
 * negative button handles app permissions and the positive button only closes the dialog.
 */
package com.ixledex.songbook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AboutDlgFragment extends DialogFragment {
    /**
     * Host activity for the Pro checks, the version lookup, the permission prompt and the
     * purchase. It stays null until the setter runs or onCreateDialog fills it in.
     */
    SongbookActivity songbook = null;

    public AboutDlgFragment () { }

    public void setSongbookActivity (SongbookActivity songbook_ref) {
        songbook = songbook_ref;
    }

    public Dialog onCreateDialog (Bundle savedInstanceState) {
        // Recreated by the system (e.g. on rotation), the fragment has no setter call behind it.
        if (songbook == null) songbook = (SongbookActivity) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The inflated view is kept so that the version label and the upgrade controls can be
        // looked up in it after the builder is set up.
        View content = inflater.inflate (R.layout.about, null);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setTitle (R.string.menu_about)
            .setView (content)
            .setNegativeButton(getString(R.string.permission), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int id){
                    // Closes the About dialog first, so it is gone before the prompt or the
                    // settings screen appears.
                    dismiss ();
                    // Before Android 6.0 (API 23) the activity's own showAccessPermission is
                    // called. From 6.0 on, the user is sent to the system's details screen for
                    // this package, which a "package:" URI names.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        songbook.showAccessPermission ();
                    } else {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    .setData (Uri.parse("package:" + getContext().getPackageName()));
                        startActivityForResult (intent, 2000);
                    }
                }
            })
            .setPositiveButton(
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Nothing to do here.
                    }
                }
            );

        // The label is the app name, then a space and the installed versionName, then " (Pro)" for
        // Pro users. If the package lookup throws, the trace is printed and the label goes on
        // without a version.
        String version_name = getResources().getString(R.string.app_name);
        try {
            version_name += " " + songbook.getPackageManager().getPackageInfo(songbook.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (songbook.isPro()) {
            version_name += " (Pro)";
        }
        TextView textview = (TextView)content.findViewById (R.id.version_name);
        textview.setText (version_name);

        // For Pro users the whole upgrade area is set to GONE, so it takes no space. For everyone
        // else the button closes the dialog and then starts the in-app purchase.
        if (songbook.isPro()) {
            LinearLayout container = (LinearLayout)content.findViewById (R.id.upgrade_container);
            container.setVisibility (View.GONE);
        } else {
            Button button = (Button)content.findViewById (R.id.upgrade_btn);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick (View v ) {
                    dismiss ();
                    songbook.buyInappItem ();
                }
            });
        }

        return builder.create ();
    }
}
