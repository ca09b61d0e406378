package com.cynovo.mainPackage;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;

/**
 * Collects a subject and a message and sends them as message kind 2. The problem dialog is the
 * same but sends kind 3.
 */
public class SendAdviceDialog {

    /* The dialog */
    Dialog dialog;

    /* Storaged Fields */
    Storage store = Storage.getInstance();
    /* True while the dialog is shown */
    boolean isUp = false;
    /* The fragment */
    SettingsFragment settingsFragment;


    public SendAdviceDialog (SettingsFragment fragment){
        this.settingsFragment = fragment;
    }

    public void showDialog(final Context activity) {
        isUp = true;
        /* Creating of the dialog */
        dialog = new Dialog(activity);
        // Android needs window features requested before setContentView, so this line has to stay
        // above it.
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
        dialog.setContentView(R.layout.send_advice_dialog);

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
                    // COMMENTO goes into the request's "which" field. The task runs in the
                    // background, so the dialog closes without waiting for the reply.
                    new SendSuggerimentoAsynch(SuggerimentiDialogClass.COMMENTO,object.getText().toString(),message.getText().toString(),activity).execute();
                    dismissDialog();
                }
        });


        dialog.show();
    }

    /**
     * dialog is only created in showDialog, so this must not be called before showDialog has run.
     */
    public void dismissDialog(){
        isUp = false;
        dialog.dismiss();
    }

}
