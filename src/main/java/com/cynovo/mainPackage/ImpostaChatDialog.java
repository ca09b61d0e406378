/*
 * Shows a two-option dialog that reads and writes the chat-active setting in Storage, storing 1
 * for attiva and 0 for disattiva. On opening, the stored choice is marked with dot_on and blue
 * text, and the other option with dot_off and gray text. Picking an option redraws the marks,
 * stores its value and closes the dialog; annulla closes without storing anything. Every close
 * path, cancel included, clears isUp and calls the SettingsFragment's reloadStatus.
 */
package com.cynovo.mainPackage;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cynovo.robotoTextViews.RobotoLightTextView;

public class ImpostaChatDialog {

    Dialog dialog;
    Storage store = Storage.getInstance();
    boolean isUp = false;
    /**
     * Refreshed through reloadStatus after every way of closing this dialog.
     */
    SettingsFragment settingsFragment;

    public ImpostaChatDialog(SettingsFragment frag) {
        this.settingsFragment = frag;
    }

    public void showDialog(final Context activity) {
        isUp = true;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        // A back press or outside tap bypasses dismissDialog, so the flag reset and refresh are
        // repeated here.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                isUp = false;
                settingsFragment.reloadStatus();
            }
        });
        dialog.setContentView(R.layout.imposta_chat_dialog);

        RobotoLightTextView annulla = (RobotoLightTextView) dialog.findViewById(R.id.annulla_imposta_chat_dialog);
        // Declared final so the click listeners can restyle these views.
        final ImageView dotAttiva = (ImageView) dialog.findViewById(R.id.dot_1);
        final ImageView dotDisattiva = (ImageView) dialog.findViewById(R.id.dot_2);
        RelativeLayout attivaLayout = (RelativeLayout) dialog.findViewById(R.id.dummy_id_2);
        RelativeLayout disattivaLayout = (RelativeLayout) dialog.findViewById(R.id.dummy_id_3);
        final RobotoLightTextView attivaText = (RobotoLightTextView) dialog.findViewById(R.id.dialog_chat_imposta_attiva);
        final RobotoLightTextView disattivaText = (RobotoLightTextView) dialog.findViewById(R.id.dialog_chat_imposta_disattiva);

        // Only a stored value of exactly 1 marks attiva; any other value, 0 included, marks
        // disattiva.
        if (store.getChatActiveSetting(activity) == 1) {
            dotAttiva.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_on));
            dotDisattiva.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_off));
            attivaText.setTextColor(activity.getResources().getColor(R.color.blue_text));
            disattivaText.setTextColor(activity.getResources().getColor(R.color.gray_text));
        } else {
            dotAttiva.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_off));
            dotDisattiva.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_on));
            attivaText.setTextColor(activity.getResources().getColor(R.color.gray_text));
            disattivaText.setTextColor(activity.getResources().getColor(R.color.blue_text));
        }

        attivaLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Marks are redrawn and 1 is stored before dismissDialog, so the new value is
                // already saved when reloadStatus runs.
                dotAttiva.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_on));
                dotDisattiva.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_off));
                attivaText.setTextColor(activity.getResources().getColor(R.color.blue_text));
                disattivaText.setTextColor(activity.getResources().getColor(R.color.gray_text));
                store.setChatActiveSettings(activity, 1);
                dismissDialog();
            }
        });

        disattivaLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Same sequence as the attiva branch with the styles swapped; 0 is stored before
                // the dialog closes.
                dotAttiva.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_off));
                dotDisattiva.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_on));
                attivaText.setTextColor(activity.getResources().getColor(R.color.gray_text));
                disattivaText.setTextColor(activity.getResources().getColor(R.color.blue_text));
                store.setChatActiveSettings(activity, 0);
                dismissDialog();
            }
        });

        annulla.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // annulla leaves the stored setting untouched but still takes the full close path.
                dismissDialog();
            }
        });

        dialog.show();
    }

    /**
     * Clears isUp, refreshes the fragment, then closes. It needs showDialog to have created the
     * dialog first.
     */
    public void dismissDialog() {
        isUp = false;
        settingsFragment.reloadStatus();
        dialog.dismiss();
    }
}
