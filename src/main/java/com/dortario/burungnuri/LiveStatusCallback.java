package com.dortario.burungnuri;

final class Audio169092$16 implements Downloader.DownloadListener {
	final Audio169092 outer;
	final AudioItem item;

	Audio169092$16(Audio169092 aoutter, AudioItem aitem) {
		super();
		outer = aoutter;
		item = aitem;
	}

	@Override
	public final void onDownloadResult(DownloadResult result) {
		outer.showTrackInfo(item, result);
	}

	/**
	 * Statuses -3 and -1 keep the failing HTML on the activity; other statuses are ignored.
	 */
	@Override
	public final void onDownloadStatus(String badHtml, int status) {
		switch (status) {
		case -3:
		case -1:
			outer.lastBadHtml = badHtml;
			break;
		default:
			break;
		}
	}

}
