/*
 * Replaces the getting-track-info dialog with the track-info dialog, showing only the item's own
 * title and description and leaving artist, album, year and stream fields empty.
 */
package com.dortario.burungnuri;

final class ItemInfoFallback implements Runnable {
	final Audio169092 activity;
	final AudioItem item;

	ItemInfoFallback(Audio169092 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio169092.DIALOG_GETTING_TRACK_INFO);
		activity.clearTrackInfo();
		activity.refreshTrackInfo();
		// Only the title and description come from the item; the other fields are set to empty
		// strings, so none of their earlier values are shown.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.prepareTrackInfoDisplay();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio169092.DIALOG_SHOW_TRACK_INFO);
	}

}
