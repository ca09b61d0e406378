/*
 * Shows the same kind of title-less dialog as the accepting version, but read-only. Its single
 * button, back, or an outside touch closes it, and nothing is reported back. Two underlined labels
 * open the privacy policy and terms pages through ACTION_VIEW intents started from the given
 * context.
 */
package com.cynovo.mainPackage;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RelativeLayout;

import com.cynovo.robotoTextViews.RobotoBoldTextView;

public class TermsConditionsViewDialog {

	/**
	 * Null until showDialog runs, so dismissDialog must come after it.
	 */
	Dialog dialog;
	Storage store = Storage.getInstance();
	/**
	 * True between showDialog and dismissDialog.
	 */
	boolean isUp = false;

	int login_case;

	public TermsConditionsViewDialog() {
	}

	

	public void showDialog(final Context activity) {
		isUp= true;
		dialog = new Dialog(activity);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setCancelable(true);
		// Cancelling also goes through dismissDialog, so isUp is reset.
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				dismissDialog();
			}
		});

		dialog.setContentView(R.layout.terms_conditions_view_dialog);

		RelativeLayout annulla  = (RelativeLayout)dialog.findViewById(R.id.dummy_id_15);
		

		// The only button just closes the dialog.
		annulla.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog();
			}
		});


		((RobotoBoldTextView)dialog.findViewById(R.id.dummy_id_87)).setPaintFlags(((RobotoBoldTextView)dialog.findViewById(R.id.dummy_id_87)).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		((RobotoBoldTextView)dialog.findViewById(R.id.dummy_id_88)).setPaintFlags(((RobotoBoldTextView)dialog.findViewById(R.id.dummy_id_88)).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		
		// The labels are underlined above by OR-ing the underline flag into the existing paint
		// flags; this one opens the privacy policy page.
		dialog.findViewById(R.id.dummy_id_87).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://www.fanportal.example/privacyPolicy/"));
				activity.startActivity(intent);
			}
		});
		
		// Opens the terms page the same way.
		dialog.findViewById(R.id.dummy_id_88).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://www.fanportal.example/termsAgreement/"));
				activity.startActivity(intent);
			}
		});
		// Shown after all listeners are wired.
		dialog.show();
	}



	public void dismissDialog() {
		isUp= false;
		dialog.dismiss();
	}
}
