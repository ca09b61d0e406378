/*
 * Shows a cancelable dialog without a title that offers three ways to sort the My Music fragment.
 * Each option calls the matching sort method on the fragment and then closes the dialog.
 * Cancelling also goes through dismissDialog, so isUp reflects whether the dialog is on screen.
 * Each showDialog call builds a fresh Dialog and replaces the field.
 */
package com.cynovo.mainPackage;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

public class SortMyMusicDialog {
    Storage store;
    Dialog dialog;
    boolean isUp = false;
    MyMusicFragment fragment;

    public SortMyMusicDialog(MyMusicFragment frag) {
        this.store = Storage.getInstance();
        this.fragment = frag;
    }

    public void showDialog(Context activity) {
        this.isUp = true;
        this.dialog = new Dialog(activity);
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.setCancelable(true);
        this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                dismissDialog();
            }
        });
        this.dialog.setContentView(R.layout.dialog_sort_my_music);

        View sortTitle = this.dialog.findViewById(R.id.dummy_id_2);
        View sortAlbum = this.dialog.findViewById(R.id.dummy_id_3);
        View sortAdded = this.dialog.findViewById(R.id.dummy_id_54);

        sortTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sort runs before the dialog closes, and both happen inside the click.
                fragment.sortTitle();
                dismissDialog();
            }
        });

        sortAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.sortAlbum();
                dismissDialog();
            }
        });

        sortAdded.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.sortAdded();
                dismissDialog();
            }
        });

        this.dialog.show();
    }

    /**
     * Requires a prior showDialog call; otherwise dialog is null and dismiss throws a
     * NullPointerException.
     */
    public void dismissDialog() {
        this.isUp = false;
        this.dialog.dismiss();
    }
}
