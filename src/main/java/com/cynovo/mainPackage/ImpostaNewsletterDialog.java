/*
 * Presents a yes/no dialog for the newsletter setting, which Storage keeps as 1 for yes and 0 for
 * no. showDialog highlights the current answer, and each row saves its value and closes through
 * dismissDialog. Every close path (row, annulla or system cancel) clears isUp and calls
 * reloadStatus on the owning SettingsFragment.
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

public class ImpostaNewsletterDialog {

	/**
	 * Built again on each showDialog; dismissDialog needs it to be non-null.
	 */
	Dialog dialog;
	Storage store = Storage.getInstance();
	/**
	 * True only while the dialog built by showDialog is open; cleared on cancel and in
	 * dismissDialog.
	 */
	boolean isUp = false;
	SettingsFragment settingsFragment;
	

	public ImpostaNewsletterDialog(SettingsFragment frag) {
		this.settingsFragment = frag;
	}

	public void showDialog(final Context activity) {
		isUp = true;
		dialog = new Dialog(activity);
		// Has to be called before setContentView, or Android throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		// Cancelling saves nothing. The dismissal Android performs after a cancel does not repeat
		// this callback, so reloadStatus is called once.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				isUp = false;
				settingsFragment.reloadStatus();
			}
		});
		dialog.setContentView(R.layout.imposta_newsletter_dialog);
		RobotoLightTextView annulla = (RobotoLightTextView) dialog.findViewById(R.id.annulla_imposta_dialog);
		final ImageView dotYes = (ImageView) dialog.findViewById(R.id.dot_1);
		final ImageView dotNo = (ImageView) dialog.findViewById(R.id.dot_2);
		// dummy_id_2 is the Si row with dot_1, and dummy_id_3 is the No row with dot_2.
		RelativeLayout yesLayout = (RelativeLayout) dialog.findViewById(R.id.dummy_id_2);
		RelativeLayout noLayout = (RelativeLayout) dialog.findViewById(R.id.dummy_id_3);
		final RobotoLightTextView yesText = (RobotoLightTextView) dialog.findViewById(R.id.dialog_imposta_si);
		final RobotoLightTextView noText = (RobotoLightTextView) dialog.findViewById(R.id.dialog_imposta_no);
		// Only an exact 1 highlights Si; 0 or any other stored value, such as 5, highlights No.
		if(store.getNewsletterSetting(activity)==1){
			dotYes.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_on));
			dotNo.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_off));
			yesText.setTextColor(activity.getResources().getColor(R.color.blue_text));
			noText.setTextColor(activity.getResources().getColor(R.color.gray_text));
			
		}else{
			dotYes.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_off));
			dotNo.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_on));
			yesText.setTextColor(activity.getResources().getColor(R.color.gray_text));
			noText.setTextColor(activity.getResources().getColor(R.color.blue_text));
		}
		
		
		// The selection is repainted and stored as 1 before dismissDialog, so the fragment reloads
		// with the saved answer.
		yesLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dotYes.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_on));
				dotNo.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_off));
				yesText.setTextColor(activity.getResources().getColor(R.color.blue_text));
				noText.setTextColor(activity.getResources().getColor(R.color.gray_text));
				store.setNewsletterSettings(activity, 1);
				dismissDialog();
			}
		});
		noLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dotYes.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_off));
				dotNo.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_on));
				yesText.setTextColor(activity.getResources().getColor(R.color.gray_text));
				noText.setTextColor(activity.getResources().getColor(R.color.blue_text));
				store.setNewsletterSettings(activity, 0);
				dismissDialog();
			}
		});
		
		// Leaves the stored answer unchanged but still triggers reloadStatus.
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
		// Not reached on a system cancel; the cancel listener does the same reset there.
		isUp = false;
		settingsFragment.reloadStatus();
		dialog.dismiss();
	}
}
