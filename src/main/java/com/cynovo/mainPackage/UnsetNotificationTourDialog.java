/*
 * Shows a cancelable, title-less dialog asking whether to stop notifications for one tour.
 * Confirming asks Storage to send the unset request for the tour id given at construction, then
 * closes the dialog. Cancelling or pressing back only closes it. isUp records whether the dialog
 * is showing.
 */
package com.cynovo.mainPackage;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

public class UnsetNotificationTourDialog {


    Dialog dialog;
    int tour_id;
    Storage store = Storage.getInstance();
    boolean isUp = false;

    public UnsetNotificationTourDialog(int tour_id)
    {
        this.tour_id = tour_id;
    }

    /**
     * Builds a new Dialog on each call; dismissDialog needs it, so showDialog must run first.
     */
    public void showDialog(final Context activity) {
        isUp = true;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        // Cancels go through dismissDialog so isUp is reset too.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                dismissDialog();
            }
        });



        dialog.setContentView(R.layout.remove_tour_notification_dialog);



        RelativeLayout annulla = (RelativeLayout) dialog.findViewById(R.id.dummy_id_15);
        RelativeLayout accetta = (RelativeLayout) dialog.findViewById(R.id.dummy_id_16);

        annulla.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
            }
        });

        accetta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request is handed to Storage before the dialog closes.
                store.sendUnSetTourNotification(tour_id,activity);
                dismissDialog();
            }
        });



        dialog.show();

    }

    public void dismissDialog()
    {
        isUp = false;
        dialog.dismiss();
    }
}
