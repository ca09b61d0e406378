/*
 * Shows a title-less, cancelable dialog with a cancel control and three choices, and reports back
 * to the owning SettingsFragment. Each choice hands a SuggerimentiDialogClass kind to the
 * fragment's loadSuggerimentiDialog. The cancel control and a system cancel both clear isUp and
 * call reloadStatus. showDialog must run before dismissDialog, because dismissDialog acts on the
 * dialog that showDialog created.
 */
package com.cynovo.mainPackage;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.cynovo.robotoTextViews.RobotoLightTextView;

public class InviaSuggerimentoDialog {
	
	Dialog dialog;
	Storage store = Storage.getInstance();
	/**
	 * True from showDialog until the dialog is cancelled or closed through dismissDialog.
	 */
	boolean isUp = false;
	SettingsFragment settingsFragment;

	public InviaSuggerimentoDialog(SettingsFragment frag) {
		settingsFragment = frag;
	}
	
	public void showDialog(Context activity) {
		
		isUp = true;
		
		// Each call builds a new Dialog and replaces the field, so dismissDialog acts only on the
		// latest one.
		dialog = new Dialog(activity);
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		// Covers back presses and outside touches. dismiss() does not fire this listener, so
		// dismissDialog repeats the same two steps itself.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				isUp = false;
				settingsFragment.reloadStatus();
			}
		});
		
		dialog.setContentView(R.layout.invia_suggerimenti_dialog);
		
		RobotoLightTextView annulla = (RobotoLightTextView) dialog.findViewById(R.id.annulla_invia_suggerimenti);
		// The three choice rows map in order to SPAM, COMMENTO and PROBLEMA below.
		RelativeLayout voce1Layout = (RelativeLayout) dialog.findViewById(R.id.dummy_id_2);
		RelativeLayout voce2Layout = (RelativeLayout) dialog.findViewById(R.id.dummy_id_3);
		RelativeLayout voce3Layout = (RelativeLayout) dialog.findViewById(R.id.dummy_id_8);
		
		annulla.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissDialog();
			}
		});
		
		voce1Layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissDialogShowDialog(SuggerimentiDialogClass.SPAM);
			}
		});
		
		voce2Layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissDialogShowDialog(SuggerimentiDialogClass.COMMENTO);
			}
		});
		
		voce3Layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissDialogShowDialog(SuggerimentiDialogClass.PROBLEMA);
			}
		});
		
		dialog.show();
		
	}

	public void dismissDialog() {
		isUp = false;
		settingsFragment.reloadStatus();
		dialog.dismiss();
	}
	
	/**
	 * Passes the SuggerimentiDialogClass kind straight to the fragment. This dialog is not
	 * dismissed here and isUp stays true.
	 */
	public void dismissDialogShowDialog(int which) {
		settingsFragment.loadSuggerimentiDialog(which);
	}

}
