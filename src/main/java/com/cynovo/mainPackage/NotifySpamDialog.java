/*
 * Builds a title-less, cancelable dialog from notify_spam_dialog with subject and message fields
 * and two buttons. isUp is true from showDialog until dismissDialog. Every close goes through
 * dismissDialog: cancel, the cancel button, and the confirm button after it starts
 * SendSuggerimentoAsynch.
 */
package com.cynovo.mainPackage;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;

/**
 * Dialog collecting a subject and message; confirming sends them as SPAM and then closes.
 */
public class NotifySpamDialog {
    Dialog dialog;
    boolean isUp = false;
    Storage store = Storage.getInstance();
    SettingsFragment settingsFragment;

    public NotifySpamDialog(SettingsFragment fragment) {
        settingsFragment = fragment;
    }

    /**
     * Creates a new Dialog on each call and replaces any earlier one in the field, so
     * dismissDialog closes only the latest.
     */
    public void showDialog(final Context activity) {

        this.isUp = true;

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        // Routes back-press or outside-tap cancels through dismissDialog so that isUp is reset.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissDialog();
            }
        });
        dialog.setContentView(R.layout.notify_spam_dialog);

        RelativeLayout annulla = (RelativeLayout) dialog.findViewById(R.id.dummy_id_15);
        RelativeLayout accetta = (RelativeLayout) dialog.findViewById(R.id.dummy_id_16);

        final EditText object = (EditText) dialog.findViewById(R.id.edit_object);
        final EditText message = (EditText) dialog.findViewById(R.id.edit_message);

        annulla.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
            }
        });

        accetta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both field texts are read when the button is tapped and passed with the SPAM
                // category and the Context.
                new SendSuggerimentoAsynch(SuggerimentiDialogClass.SPAM, object.getText().toString(), message.getText().toString(), activity).execute();
                dismissDialog();
            }
        });

        dialog.show();
    }

    /**
     * Requires an earlier showDialog call, because the dialog field is assigned only there.
     */
    public void dismissDialog() {
        isUp = false;
        dialog.dismiss();
    }
}
