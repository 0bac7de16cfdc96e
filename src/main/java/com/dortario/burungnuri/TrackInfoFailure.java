/*
 * Dismisses Audio169092's getting-track-info dialog and shows a long toast about the failure; it
 * touches UI, so it must run on the main thread.
 */
package com.dortario.burungnuri;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
	final Audio169092 activity;

	TrackInfoFailure(Audio169092 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio169092.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}

}
