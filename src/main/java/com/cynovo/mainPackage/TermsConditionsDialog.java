/*
 * Shows a title-less dialog where the user must tick a checkbox and press accept before login goes
 * on. On accept it dismisses itself and passes the login_case it was built with back to
 * ActivityLogin.acceptedTermsCallback. Cancel, back or an outside touch only dismiss it. Two
 * underlined labels open the privacy policy and terms pages through an ACTION_VIEW intent.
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
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.cynovo.robotoTextViews.RobotoBoldTextView;

public class TermsConditionsDialog {

	/**
	 * Null until showDialog builds it, so dismissDialog must only follow showDialog; each
	 * showDialog call makes a new dialog.
	 */
	Dialog dialog;
	Storage store = Storage.getInstance();
	/**
	 * True between showDialog and dismissDialog.
	 */
	boolean isUp = false;

	ActivityLogin activityLogin;

	/**
	 * Not read here; handed back unchanged through acceptedTermsCallback.
	 */
	int login_case;

	public TermsConditionsDialog(int login_case, ActivityLogin activity) {
		activityLogin = activity;
		this.login_case = login_case;
	}


	public void showDialog(final Context activity) {
		isUp= true;
		dialog = new Dialog(activity);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setCancelable(true);
		// Cancelling goes through dismissDialog so isUp is reset the same way as with the buttons.
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				dismissDialog();
			}
		});

		dialog.setContentView(R.layout.terms_conditions_dialog);

		RelativeLayout annulla  = (RelativeLayout)dialog.findViewById(R.id.dummy_id_15);
		RelativeLayout accetta  = (RelativeLayout)dialog.findViewById(R.id.dummy_id_16);

		annulla.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog();
			}
		});


		accetta.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				CheckBox checker = (CheckBox)dialog.findViewById(R.id.check_accept);
				// With the box unticked the tap does nothing and the dialog stays open.
				if(checker.isChecked()){
					// The dialog is closed before the callback runs, so the login code starts with
					// it already gone.
					dismissDialog();
					activityLogin.acceptedTermsCallback(login_case);
				}
			}
		});

		
		((RobotoBoldTextView)dialog.findViewById(R.id.dummy_id_87)).setPaintFlags(((RobotoBoldTextView)dialog.findViewById(R.id.dummy_id_87)).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		((RobotoBoldTextView)dialog.findViewById(R.id.dummy_id_88)).setPaintFlags(((RobotoBoldTextView)dialog.findViewById(R.id.dummy_id_88)).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		
		// The two labels above are underlined by OR-ing UNDERLINE_TEXT_FLAG into their current
		// paint flags, which keeps the others. This one opens the privacy policy page with the
		// activity passed to showDialog.
		dialog.findViewById(R.id.dummy_id_87).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://www.fanportal.example/privacyPolicy/"));
				activity.startActivity(intent);
			}
		});
		
		// Opens the terms page in the same way.
		dialog.findViewById(R.id.dummy_id_88).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://www.fanportal.example/termsAgreement/"));
				activity.startActivity(intent);
			}
		});
		// Shown only after every listener is attached.
		dialog.show();
	}



	public void dismissDialog() {
		isUp= false;
		dialog.dismiss();
	}
}
