/*
 * Shows an interstitial and runs a caller's callback once, at a point chosen by the subclass's
 * getState: before the show, after it, on resume, or on destroy. showWithCallback stores the
 * callback, and runPendingAction or the lifecycle hooks consume it. A single static receiver,
 * shared by every instance, listens for playback-state broadcasts and records the current audio
 * item.
 */
package com.dortario.burungnuri;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent != null && "com.dortario.burungnuri.broadcast.STATE_CHANGED".equals(intent.getAction())) {

				String stateExtra = intent.getStringExtra("com.dortario.burungnuri.extra.STATE");

				switch (AudioService.PlaybackState.valueOf(stateExtra)) {

					case Paused:
						// The item is captured only on a pause that arrives after awaitingItem was
						// set, and the flag is then cleared, so later pauses keep the first
						// capture.
						if (awaitingItem) {
							currentItem = intent.getParcelableExtra("com.dortario.burungnuri.extra.CURRENT_ITEM");
							awaitingItem = false;
						}
						break;
					default:
						break;
				}
			}
		}
	}

	private static AudioServiceReceiver stateReceiver;

	static void registerReceiver(Context context) {
		// The static null check keeps this idempotent, so repeated calls register only one
		// receiver.
		if (stateReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dortario.burungnuri.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			stateReceiver = new AudioServiceReceiver();
			context.registerReceiver(stateReceiver, filter);
		}
	}

	static void unregisterReceiver(Context context) {

		if (stateReceiver != null) {

			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered with this context; the field is cleared anyway so registration can happen
			// again.
			try {

				context.unregisterReceiver(stateReceiver);
			}
			catch (IllegalArgumentException e) {

				e.printStackTrace();
			}

			stateReceiver = null;
		}
	}

	private Runnable pendingAction;

	boolean enabled = true;

	static boolean awaitingItem;
	static AudioItem currentItem;

	static boolean adShownFlag;

	static Context context;

	/**
	 * Clearing the field after running ensures a callback runs at most once, even if several paths
	 * below reach it.
	 */
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	protected abstract int getState();

	protected abstract boolean canShow(Activity activity);

	public final boolean showWithCallback(Activity activity, Runnable callback) {

		pendingAction = callback;

		// BEFORE_SHOW runs the callback before show is attempted, so the second check below finds
		// nothing left to run.
		if (getState() == AdState.BEFORE_SHOW) {
			runPendingAction();
			AdManager.reset();
		}

		boolean result = show(activity);

		// A failed show runs the callback immediately, whatever the state, so the caller is not
		// left waiting; the ON_RESUME states otherwise defer it to onResume or onDestroy.
		if (!result || getState() == AdState.AFTER_SHOW) {
			runPendingAction();
			AdManager.reset();
		}

		return result;
	}

	protected abstract boolean isLoaded();

	protected abstract boolean show(Activity activity);

	protected void onAttach(Activity activity) {
		// Implement in subclass if needed to make changes to the activity
	}

	protected final void onResume() {

		if (getState() == AdState.ON_RESUME || getState() == AdState.ON_RESUME_OR_DESTROY) {

			runPendingAction();
		}

		AdManager.reset();
	}

	protected final void onDestroy() {

		// Only ON_RESUME_OR_DESTROY runs here; a callback left pending under ON_RESUME is not run
		// on destroy.
		if (getState() == AdState.ON_RESUME_OR_DESTROY) {

			runPendingAction();
		}

		AdManager.reset();
	}
}
