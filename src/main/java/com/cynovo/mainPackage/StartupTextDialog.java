/*
 * Shows a startup dialog that cannot be cancelled, with an image loaded by Glide and two
 * HTML-formatted texts, and routes a tap on the image. The constructor only stores the values;
 * showDialog builds the dialog and displays it through showForRealDialog, after which
 * dismissDialog can close it. When innerLinkType is above zero, the tap opens an in-app page
 * chosen by type, with innerLinkPar as its id. Otherwise the tap passes posLink to openAdFromUrl.
 */
package com.cynovo.mainPackage;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.cynovo.robotoTextViews.RobotoMediumTextView;
import com.cynovo.robotoTextViews.RobotoRegularTextView;

public class StartupTextDialog implements View.OnClickListener {
    Storage store;
    Dialog dialog;
    boolean isUp = false;
    String linkText, posLink, imageUrl, upperTextString;
    int innerLinkPar, innerLinkType;
    MainActivity mainActivity;

    public StartupTextDialog(String linkText, String posLink, String upperText, String imageUrl, int innerLinkType, int innerLinkPar, MainActivity activity) {
        this.store = Storage.getInstance();
        this.mainActivity = activity;
        this.linkText = linkText;
        this.posLink = posLink;
        this.imageUrl = imageUrl;
        this.upperTextString = upperText;
        this.innerLinkPar = innerLinkPar;
        this.innerLinkType = innerLinkType;
    }

    /**
     * Empty; taps are handled by the listener attached to the image in showDialog.
     */
    public void onClick(View view) {
    }

    public void showDialog(Context activity) {

        Log.e("GLIDE", "Start dialog load @ " + this.imageUrl);

        this.isUp = true;
        // Built in a local variable and stored in the field only once fully configured, just
        // before it is shown.
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside touches do not close it, so the cancel listener runs only if
        // cancel() is called directly.
        dialog.setCancelable(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                dismissDialog();
            }
        });

        // Color 0 is fully transparent, and clearing the dim flag leaves the activity behind it
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        dialog.setContentView(R.layout.startup_dialog_fullscreen);

        //get elements
        ImageView dialogPic = (ImageView) dialog.findViewById(R.id.startup_image);
        RobotoMediumTextView upperText = (RobotoMediumTextView) dialog.findViewById(R.id.upper_textfield);
        RobotoRegularTextView middleText = (RobotoRegularTextView) dialog.findViewById(R.id.middle_textfield);


        //set params
        upperText.setText(Html.fromHtml(this.upperTextString));
        middleText.setText(Html.fromHtml(this.linkText));
        // Glide loads the image asynchronously, so the dialog may appear before the picture does.
        Glide.with(this.mainActivity.getBaseContext()).load(this.imageUrl).into(dialogPic);

        dialogPic.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {

                        // Example: type 2 with par 15 closes the dialog and calls
                        // showSingleNews(15). Types above 4 close the dialog and open nothing. A
                        // type of 0 or below takes the posLink branch.
                        if (innerLinkType > 0) {
                            dismissDialog();

                            Log.e("PUSH", "Link: " + innerLinkType + " Par: " + innerLinkPar);
                            switch (innerLinkType) {
                                case 1: //album
                                    // Album links resolve the parameter through Storage's album
                                    // map before navigating.
                                    mainActivity.gotoSingleAlbum(store.getAlbumMapValue(innerLinkPar));
                                    break;

                                case 2:
                                    mainActivity.showSingleNews(innerLinkPar);
                                    break;

                                case 3:
                                    mainActivity.showSingleTour(innerLinkPar);
                                    break;
                                case 4:
                                    mainActivity.showSingleVideo(innerLinkPar);
                                    break;
                            }
                        } else {
                            dismissDialog();
                            mainActivity.openAdFromUrl(posLink);
                        }
                    }
                }
        );

        this.dialog = dialog;
        // showForRealDialog reads the field, so the assignment above must come first.
        this.showForRealDialog();

    }

    public void showForRealDialog() {
        this.dialog.show();
    }

    public void dismissDialog() {
        this.isUp = false;
        this.dialog.dismiss();
    }
}
