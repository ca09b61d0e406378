/*
 * Shows a confirmation dialog from the settings screen. The annulla area only closes it. The
 * conferma area closes it, logs the user out through Storage and then starts a new activity by an
 * implicit intent action. Every way of closing, back-press cancel included, clears isUp and asks
 * the owning SettingsFragment to reloadStatus. showDialog must run before dismissDialog, because
 * dismissDialog uses the Dialog that showDialog creates.
 */
package com.cynovo.mainPackage;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.cynovo.robotoTextViews.RobotoLightTextView;

public class EliminaAccountDialog {

    Dialog dialog;
    Storage store = Storage.getInstance();
    /**
     * True from showDialog until cancel or dismissDialog; this class only ever writes it.
     */
    boolean isUp = false;
    SettingsFragment settingsFragment;

    public EliminaAccountDialog(SettingsFragment frag) {
        this.settingsFragment = frag;
    }

    public void showDialog(final MainActivity mainActivity, final Context activity) {
        isUp = true;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        // A back press or outside tap ends up here instead of in dismissDialog, so this listener
        // repeats the flag reset and the fragment refresh itself.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                isUp = false;
                settingsFragment.reloadStatus();
            }
        });
        dialog.setContentView(R.layout.elimina_account_dialog);

        RelativeLayout annullaLayout = (RelativeLayout) dialog.findViewById(R.id.dummy_id_15);
        RelativeLayout confermaLayout = (RelativeLayout) dialog.findViewById(R.id.dummy_id_16);
        RobotoLightTextView motivoText = (RobotoLightTextView) dialog.findViewById(R.id.dummy_id_10);

        annullaLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dismissDialog();
            }
        });

        confermaLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The dialog is closed and the fragment refreshed before logoutUser runs. The new
                // activity is started from the passed Context, not from mainActivity.
                dismissDialog();
                store.logoutUser(mainActivity, activity);

                activity.startActivity(new Intent("com.sampleartist.LOGIN"));
            }
        });

        motivoText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
            }
        });


        dialog.show();
    }

    public void dismissDialog() {
        isUp = false;
        settingsFragment.reloadStatus();
        dialog.dismiss();
    }
}
