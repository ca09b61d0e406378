/*
 * Shows an untitled, cancelable dialog with the lyrics-not-available layout. When the user cancels
 * it, it clears isUp and tells the first non-null fragment, checked in the order lyrics, player,
 * video, that it was dismissed.
 */
package com.cynovo.mainPackage;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;

public class LyricsNotAvailDialog {
    Dialog dialog;
    Storage store = Storage.getInstance();
    /**
     * Set true by showDialog and false only by the cancel listener, so a dismiss that is not a
     * cancel leaves it true.
     */
    boolean isUp = false;

    public LyricsNotAvailDialog() {

    }

    public void showDialog(Context activity) {
        isUp = true;
        // Each call builds a new Dialog and overwrites this field, so a second call while one is
        // showing puts up another.
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isUp = false;
                if (store.getLyricsFragment() != null) {
                    store.getLyricsFragment().dismissedLyricsNotAvailDialog();
                } else if (store.getPlayerFragment() != null) {
                    store.getPlayerFragment().dismissedLyricsNotAvailDialog();
                } else if (store.getVideoFragment() != null) {
                    store.getVideoFragment().dismissedLyricsNotAvailDialog();
                }
            }
        });
        dialog.setContentView(R.layout.lyrics_not_avail_dialog);
        dialog.show();

    }
}
