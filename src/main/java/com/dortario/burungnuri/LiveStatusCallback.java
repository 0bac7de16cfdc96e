/*
 * Relays download events to an Audio169092 activity: results go to showTrackInfo for the stored
 * item, and statuses -3 and -1 record the returned text in lastBadHtml.
 */
package com.dortario.burungnuri;

final class LiveStatusCallback implements Downloader.DownloadListener {
	final Audio169092 activity;
	final AudioItem item;

	LiveStatusCallback(Audio169092 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDownloadResult(DownloadResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadStatus(String badHtml, int status) {
		switch (status) {
		case -3:
		case -1:
			activity.lastBadHtml = badHtml;
			break;
		default:
			break;
		}
	}

}
