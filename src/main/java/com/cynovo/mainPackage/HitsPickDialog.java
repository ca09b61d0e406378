/*
 * Shows a two-choice dialog, then asks MainActivity to load the top-hits fragment for kind with
 * the chosen order. The header and the two option labels come from string resources that match
 * kind; any other kind leaves the layout's own texts in place. Both choices dismiss the dialog and
 * then load; a cancel only dismisses it. showDialog must run first, because both private dismiss
 * helpers use the Dialog it creates.
 */
package com.cynovo.mainPackage;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.cynovo.robotoTextViews.RobotoLightTextView;

/**
 * Lets the user pick the sort order for a top-hits list; kind is a Vote kind.
 */
public class HitsPickDialog {

    Dialog dialog;
    Storage store = Storage.getInstance();
    /**
     * Receives the loadTopHitsFragment call when an option is picked.
     */
    MainActivity activity;

    /**
     * True from showDialog until any dismiss or cancel.
     */
    boolean isUp = false;
    int kind;

    public HitsPickDialog(MainActivity act, int kind) {
        this.activity = act;
        this.kind = kind;
    }

    public void showDialog(Context ctx) {
        isUp = true;
        dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        // A cancel reuses dismissDialog, which clears isUp again and calls dismiss on the dialog
        // that is already closing.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                isUp = false;
                dismissDialog();
            }
        });
        dialog.setContentView(R.layout.hits_pick_dialog);

        RelativeLayout goVoted = (RelativeLayout) dialog.findViewById(R.id.dummy_id_3);
        RelativeLayout goListened = (RelativeLayout) dialog.findViewById(R.id.dummy_id_2);
        RobotoLightTextView header = (RobotoLightTextView) dialog.findViewById(R.id.dummy_text_1);
        RobotoLightTextView listened = (RobotoLightTextView) dialog.findViewById(R.id.dummy_text_2);
        RobotoLightTextView voted = (RobotoLightTextView) dialog.findViewById(R.id.dummy_text_3);

        // goVoted passes ORDER_BY_VOTED and goListened passes ORDER_BY_LISTENED; kind is passed
        // through unchanged in both cases.
        goVoted.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dismissDialogAndLoad(kind, Utils.ORDER_BY_VOTED);
            }
        });

        goListened.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dismissDialogAndLoad(kind, Utils.ORDER_BY_LISTENED);
            }
        });

        // Each of ALBUM, TRACK and VIDEO selects its own title and its own pair of sort labels.
        // For example, Vote.TRACK shows title_top_tracks with the two track sort texts.
        switch (kind) {
            case Vote.ALBUM:
                header.setText(ctx.getResources().getString(R.string.title_top_albums));
                voted.setText(ctx.getResources().getString(R.string.hits_albums_sort_voted));
                listened.setText(ctx.getResources().getString(R.string.hits_albums_sort_listened));
                break;
            case Vote.TRACK:
                header.setText(ctx.getResources().getString(R.string.title_top_tracks));
                voted.setText(ctx.getResources().getString(R.string.hits_tracks_sort_voted));
                listened.setText(ctx.getResources().getString(R.string.hits_tracks_sort_listened));
                break;
            case Vote.VIDEO:
                header.setText(ctx.getResources().getString(R.string.title_top_videos));
                voted.setText(ctx.getResources().getString(R.string.hits_videos_sort_voted));
                listened.setText(ctx.getResources().getString(R.string.hits_videos_sort_listened));
                break;
            default:
                break;
        }

        dialog.show();
    }

    private void dismissDialog() {
        isUp = false;
        dialog.dismiss();
    }

    /**
     * Closes the dialog, then forwards type and order to MainActivity. Both callers pass this
     * dialog's kind as type.
     */
    private void dismissDialogAndLoad(int type, int order) {
        isUp = false;
        dialog.dismiss();
        activity.loadTopHitsFragment(type, order);
    }
}
