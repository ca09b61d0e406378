/*
 * Lets the user choose whether ChatFragment searches by name or by date. A new dialog is built on
 * each showDialog call. Either choice closes it before calling the fragment, and isUp tracks
 * whether it is open.
 */
package com.cynovo.mainPackage;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

public class PickChatFilterDialog {
    Dialog dialog;
    boolean isUp = false;
    ChatFragment fragment;

    public PickChatFilterDialog(ChatFragment fragment) {
        this.fragment = fragment;
    }

    public void showDialog(final Context activity) {

        this.isUp = true;

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background leaves only the layout's own shape visible.
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissDialog();
            }
        });
        dialog.setContentView(R.layout.pick_chat_filter_dialog);

        RelativeLayout nome = (RelativeLayout) dialog.findViewById(R.id.dummy_id_15);
        RelativeLayout data = (RelativeLayout) dialog.findViewById(R.id.dummy_id_16);

        nome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing first means the dialog is already gone when searchByName runs.
                dismissDialog();
                fragment.searchByName();
            }
        });

        data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                fragment.searchByDate();
            }
        });

        dialog.show();
    }

    /**
     * Valid only after showDialog, which is where the dialog is created.
     */
    public void dismissDialog() {
        isUp = false;
        dialog.dismiss();
    }
}
