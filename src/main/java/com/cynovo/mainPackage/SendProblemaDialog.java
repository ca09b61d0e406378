package com.cynovo.mainPackage;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;

/**
 * Same form as the advice dialog, but the sent message is tagged as kind 3.
 */
public class SendProblemaDialog {

    /* The dialog */
    Dialog dialog;

    /* Storaged Fields */
    Storage store = Storage.getInstance();
    /* True while the dialog is shown */
    boolean isUp = false;
    /* The fragment */
    SettingsFragment settingsFragment;


    public SendProblemaDialog (SettingsFragment fragment){
        this.settingsFragment = fragment;
    }

    public void showDialog(final Context activity) {
        isUp = true;
        /* Creating of the dialog */
        dialog = new Dialog(activity);
        // Must come before setContentView, which Android requires for window features.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        /* If the dialog is cancelled it is simply dismissed */
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissDialog();
            }
        });
        /* Putting the layout in the dialog */
        dialog.setContentView(R.layout.send_problema_dialog);

        RelativeLayout annulla = (RelativeLayout) dialog.findViewById(R.id.dummy_id_15);
        RelativeLayout accetta = (RelativeLayout) dialog.findViewById(R.id.dummy_id_16);
        final EditText object = (EditText) dialog.findViewById(R.id.edit_object);
        final EditText message = (EditText) dialog.findViewById(R.id.edit_message);

        annulla.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
        accetta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // PROBLEMA marks a problem report in the "which" field. The send runs in the
                    // background and the dialog closes at once.
                    new SendSuggerimentoAsynch(SuggerimentiDialogClass.PROBLEMA,object.getText().toString(),message.getText().toString(),activity).execute();
                dismissDialog();
                }
        });


        dialog.show();
    }

    /**
     * This relies on showDialog having created dialog first.
     */
    public void dismissDialog(){
        isUp = false;
        dialog.dismiss();
    }

}
