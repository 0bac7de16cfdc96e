/*
 * Handles a finished tag read by filling Audio169092's track-info fields, then dismissing the
 * progress dialog and opening the info dialog.
 */
package com.dortario.burungnuri;

final class TrackTagsCallback implements TrackInfoListener {
	final Audio169092 activity;
	final AudioItem item;

	TrackTagsCallback(Audio169092 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(Audio169092.DIALOG_GETTING_TRACK_INFO);
		// Title and description always come from the item, while artist, album and year come from
		// the tag.
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			// With no tag, these are set to empty strings so the dialog never shows values left
			// from a previously viewed track.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.prepareTrackInfoDisplay();
		activity.showingTrackInfo = true;
		activity.refreshTrackInfo();
		// The fields and showingTrackInfo are set before this call, so the dialog is built from
		// the new values.
		activity.showDialog(Audio169092.DIALOG_SHOW_TRACK_INFO);
	}

}
