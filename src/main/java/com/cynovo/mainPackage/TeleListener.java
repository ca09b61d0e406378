/*
 * Pauses audio in the player service and the video fragment when a call rings or goes off hook,
 * and restarts them when the phone is idle again. The wasRinging flag records that this listener
 * paused playback, so an idle state with no call before it does nothing. Both objects are reached
 * through Storage, and every failure from them is silently dropped.
 */
package com.cynovo.mainPackage;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class TeleListener extends PhoneStateListener
{
	/**
	 * True from a ringing or off-hook state until the next idle; only an idle state that sees it
	 * true triggers a resume.
	 */
	boolean wasRinging = false;
	Storage store = Storage.getInstance();
	@Override
	public void onCallStateChanged(int state, String incomingNumber)
	{
		super.onCallStateChanged(state, incomingNumber);
		switch (state) {

		case TelephonyManager.CALL_STATE_IDLE:
			try {
				if (wasRinging) {
					wasRinging = false;
					//Resume playback
					if (store.getPlayerService() != null && store.getPlayerService().isPaused()) {
						store.getPlayerService().resumePlaying();

						if (store.getPlayerFragment() != null) {
							try {
								store.getPlayerFragment().setPlayingUI();
							} catch (IllegalStateException e) {

							}
						}
					}
					
					// The video player is restarted whenever the fragment exists, whether or not
					// it was playing before the call.
					if (store.getVideoFragment() != null) {
						try {
							store.getVideoFragment().playPlayer();
						} catch (IllegalStateException e) {

						}
					}
				}
			} catch (Exception e) {

			}

			break;

		case TelephonyManager.CALL_STATE_RINGING:
			//Pause playback
			try {
				// Set first so that answering, RINGING then OFFHOOK, skips the second pause, and
				// the following IDLE resumes.
				wasRinging = true;
				if (store.getPlayerService() != null) {
					try {
						store.getPlayerService().pausePlaying();
					} catch (IllegalStateException e) {

					}
				}

				if (store.getVideoFragment() != null) {
					try {
						store.getVideoFragment().pauseVideo();
					} catch (IllegalStateException e) {

					}
				}
			} catch (Exception e) {

			}

			break;

		case TelephonyManager.CALL_STATE_OFFHOOK:

			try {
				// Covers outgoing calls, which go from IDLE to OFFHOOK with no ringing state.
				if (!wasRinging) {
					wasRinging = true;

					//Pause playback
					if (store.getPlayerService() != null) {
						try {
							store.getPlayerService().pausePlaying();
						} catch (IllegalStateException e) {

						}
					}

					if (store.getVideoFragment() != null) {
						try {
							store.getVideoFragment().pauseVideo();
						} catch (IllegalStateException e) {

						}
					}
				}
			} catch (Exception e) {

			}

			break;

		default:
			break;
		}     
	}
}
