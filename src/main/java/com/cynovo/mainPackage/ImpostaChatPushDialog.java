/*
 * Lets the user pick one of three chat push settings, which Storage holds as an int: 0 for
 * Nessuno, 1 for Tutti and 2 for Solo artista. showDialog creates a fresh Dialog, highlights the
 * value read through getChatPushSetting, and gives each option row a listener that writes its code
 * through setChatPushSettings before calling dismissDialog. Cancelling, pressing annulla or
 * picking a row each reset isUp and call reloadStatus on the fragment passed in at construction.
 * dismissDialog depends on the dialog field, which only showDialog assigns.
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

public class ImpostaChatPushDialog {

	/**
	 * Replaced on every showDialog; only the latest instance can be closed through dismissDialog.
	 */
	Dialog dialog;
	Storage store = Storage.getInstance();
	/**
	 * Set at the start of showDialog and cleared on cancel or in dismissDialog; nothing here reads
	 * it.
	 */
	boolean isUp = false;
	/**
	 * Told to reload after each close, including closes that change nothing.
	 */
	SettingsFragment settingsFragment;
	

	public ImpostaChatPushDialog(SettingsFragment frag) {
		this.settingsFragment = frag;
	}

	/**
	 * The Context serves as dialog owner, as the resource source for drawables and colours, and as
	 * the key Storage receives. Views captured by the listeners are declared final for that
	 * reason.
	 */
	public void showDialog(final Context activity) {
		isUp = true;
		dialog = new Dialog(activity);
		// Must precede setContentView: requesting a window feature after content is added makes
		// Android throw.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		// A cancel (back key or outside touch) stores nothing. Android dismisses the dialog
		// afterwards without calling this listener again, so the fragment reloads once.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				isUp = false;
				settingsFragment.reloadStatus();
			}
		});
		dialog.setContentView(R.layout.imposta_chat_push_dialog);
		RobotoLightTextView annulla = (RobotoLightTextView) dialog.findViewById(R.id.annulla_imposta_dialog);
		final ImageView dotTutti = (ImageView) dialog.findViewById(R.id.dot_1);
		final ImageView dotNessuno = (ImageView) dialog.findViewById(R.id.dot_2);
		final ImageView dotArtista = (ImageView) dialog.findViewById(R.id.dot_3);
		// Row to dot mapping is positional: dummy_id_2 goes with dot_1 for Tutti, dummy_id_3 with
		// dot_2 for Nessuno, and dummy_id_8 with dot_3 for Artista.
		RelativeLayout tuttiLayout = (RelativeLayout) dialog.findViewById(R.id.dummy_id_2);
		RelativeLayout nessunoLayout = (RelativeLayout) dialog.findViewById(R.id.dummy_id_3);
		RelativeLayout artistaLayout = (RelativeLayout) dialog.findViewById(R.id.dummy_id_8);
		final RobotoLightTextView tuttiText = (RobotoLightTextView) dialog.findViewById(R.id.dialog_chat_imposta_tutti);
		final RobotoLightTextView nessunoText = (RobotoLightTextView) dialog.findViewById(R.id.dialog_chat_imposta_nessuno);
		final RobotoLightTextView artistaText = (RobotoLightTextView) dialog.findViewById(R.id.dialog_chat_imposta_artista);
		// Reflects the saved choice. With a stored 1, dotTutti shows dot_on and tuttiText turns
		// blue, while Nessuno and Artista stay dot_off and gray.
		switch (store.getChatPushSetting(activity)) {
		case 0: //Nessuno
			dotNessuno.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_on));
			dotTutti.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_off));
			dotArtista.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_off));
			nessunoText.setTextColor(activity.getResources().getColor(R.color.blue_text));
			tuttiText.setTextColor(activity.getResources().getColor(R.color.gray_text));
			artistaText.setTextColor(activity.getResources().getColor(R.color.gray_text));
			break;
		case 1: //Tutti
			dotNessuno.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_off));
			dotTutti.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_on));
			dotArtista.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_off));
			nessunoText.setTextColor(activity.getResources().getColor(R.color.gray_text));
			tuttiText.setTextColor(activity.getResources().getColor(R.color.blue_text));
			artistaText.setTextColor(activity.getResources().getColor(R.color.gray_text));
			break;
		case 2: //Solo artista
			dotNessuno.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_off));
			dotTutti.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_off));
			dotArtista.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_on));
			nessunoText.setTextColor(activity.getResources().getColor(R.color.gray_text));
			tuttiText.setTextColor(activity.getResources().getColor(R.color.gray_text));
			artistaText.setTextColor(activity.getResources().getColor(R.color.blue_text));
			break;
		// A stored value other than 0, 1 or 2 is left unpainted, so every row keeps its layout
		// default.
		default:
			break;
		}
		
		// The row listeners share one pattern: highlight the row, save its code, close. The save
		// precedes dismissDialog, so reloadStatus already sees the new value.
		tuttiLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dotNessuno.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_off));
				dotTutti.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_on));
				dotArtista.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_off));
				nessunoText.setTextColor(activity.getResources().getColor(R.color.gray_text));
				tuttiText.setTextColor(activity.getResources().getColor(R.color.blue_text));
				artistaText.setTextColor(activity.getResources().getColor(R.color.gray_text));
				store.setChatPushSettings(activity, 1);
				dismissDialog();
			}
		});
		artistaLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dotNessuno.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_off));
				dotTutti.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_off));
				dotArtista.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_on));
				nessunoText.setTextColor(activity.getResources().getColor(R.color.gray_text));
				tuttiText.setTextColor(activity.getResources().getColor(R.color.gray_text));
				artistaText.setTextColor(activity.getResources().getColor(R.color.blue_text));
				store.setChatPushSettings(activity, 2);
				dismissDialog();
			}
		});
		nessunoLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dotNessuno.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_on));
				dotTutti.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_off));
				dotArtista.setImageDrawable(activity.getResources().getDrawable(R.drawable.dot_off));
				nessunoText.setTextColor(activity.getResources().getColor(R.color.blue_text));
				tuttiText.setTextColor(activity.getResources().getColor(R.color.gray_text));
				artistaText.setTextColor(activity.getResources().getColor(R.color.gray_text));
				store.setChatPushSettings(activity, 0);
				dismissDialog();
			}
		});
		
		
		// Closes without saving; the fragment is reloaded all the same.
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
		// Row taps and annulla reach this method, but a system cancel does not, since the cancel
		// listener covers that path. The dialog field must already be set by showDialog.
		isUp = false;
		settingsFragment.reloadStatus();
		dialog.dismiss();
	}
}
