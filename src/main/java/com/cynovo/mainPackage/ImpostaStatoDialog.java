/*
 * Offers two choices for whether the user's status is public, which Storage saves as 1 for
 * pubblico and 0 for privato. showDialog shows the saved choice with a dot_on image and blue
 * label, and each row listener writes its value and then closes through dismissDialog. Cancelling,
 * pressing annulla or choosing a row all clear isUp and call reloadStatus on the SettingsFragment
 * from the constructor.
 */
package com.cynovo.mainPackage;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cynovo.robotoTextViews.RobotoLightTextView;

public class ImpostaStatoDialog {

	/**
	 * Reassigned by each showDialog; dismissDialog relies on it already being set.
	 */
	Dialog dialog;
	Storage store = Storage.getInstance();
	/**
	 * Marks that the dialog is open; set in showDialog, cleared by cancel or dismissDialog.
	 */
	boolean isUp = false;
	SettingsFragment settingsFragment;
	

	public ImpostaStatoDialog(SettingsFragment frag) {
		this.settingsFragment = frag;
	}

	public void showDialog(final Context activity) {
		isUp = true;
		dialog = new Dialog(activity);
		// Must come before setContentView, since Android refuses window features once content
		// exists.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		// The back key or an outside touch stores nothing. Android then dismisses the dialog
		// without calling this listener again, so reloadStatus runs only once.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				isUp = false;
				settingsFragment.reloadStatus();
			}
		});
		dialog.setContentView(R.layout.imposta_stato_dialog);
		RobotoLightTextView annulla = (RobotoLightTextView) dialog.findViewById(R.id.annulla_imposta_dialog);
		// dotAttiva belongs to the pubblico row (dummy_id_2) and dotDisattiva to the privato row
		// (dummy_id_3), despite the names.
		final ImageView dotAttiva = (ImageView) dialog.findViewById(R.id.dot_1);
		final ImageView dotDisattiva = (ImageView) dialog.findViewById(R.id.dot_2);
		RelativeLayout pubblicoLayout = (RelativeLayout) dialog.findViewById(R.id.dummy_id_2);
		RelativeLayout privatoLayout = (RelativeLayout) dialog.findViewById(R.id.dummy_id_3);
		final RobotoLightTextView pubblicoText = (RobotoLightTextView) dialog.findViewById(R.id.dialog_imposta_pubblico);
		final RobotoLightTextView privatoText = (RobotoLightTextView) dialog.findViewById(R.id.dialog_imposta_privato);
		// Only a stored 1 highlights pubblico; 0 and every other value show privato as selected.
		if(store.getStatusPublicSetting(activity)==1){
			dotAttiva.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_on));
			dotDisattiva.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_off));
			pubblicoText.setTextColor(activity.getResources().getColor(R.color.blue_text));
			privatoText.setTextColor(activity.getResources().getColor(R.color.gray_text));
			
		}else{
			dotAttiva.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_off));
			dotDisattiva.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_on));
			pubblicoText.setTextColor(activity.getResources().getColor(R.color.gray_text));
			privatoText.setTextColor(activity.getResources().getColor(R.color.blue_text));
		}
		
		
		// Stores 1 before closing so the fragment's reloadStatus runs after the new value is
		// written; the privato row does the same with 0.
		pubblicoLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dotAttiva.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_on));
				dotDisattiva.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_off));
				pubblicoText.setTextColor(activity.getResources().getColor(R.color.blue_text));
				privatoText.setTextColor(activity.getResources().getColor(R.color.gray_text));
				store.setStatusPublicSettings(activity, 1);
				dismissDialog();
			}
		});
		privatoLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dotAttiva.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_off));
				dotDisattiva.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_on));
				pubblicoText.setTextColor(activity.getResources().getColor(R.color.gray_text));
				privatoText.setTextColor(activity.getResources().getColor(R.color.blue_text));
				store.setStatusPublicSettings(activity, 0);
				dismissDialog();
			}
		});
		
		// Closes without writing, so the saved visibility stays as it was while the fragment still
		// reloads.
		annulla.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog();
			}
		});
		
		dialog.show();
	}
	/**Nasconde il Dialog!*/
	public void dismissDialog() {
		// Shared by the rows and annulla; a system cancel skips this method and uses the cancel
		// listener's equivalent reset.
		isUp = false;
		settingsFragment.reloadStatus();
		dialog.dismiss();
	}
}
