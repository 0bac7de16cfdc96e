package com.dortario.burungnuri;

final class Audio169092$17 implements TrackInfoListener {
	final Audio169092 outer;
	final AudioItem item;

	Audio169092$17(Audio169092 aoutter, AudioItem aitem) {
		super();
		outer = aoutter;
		item = aitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		if (ti != null) {
			outer.trackInfoArtist = ti.artist;
			outer.trackInfoAlbum = ti.album;
			outer.trackInfoYear = ti.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.prepareTrackInfoDisplay();
		outer.showingTrackInfo = true;
		outer.refreshTrackInfo();
		outer.showDialog(2);
	}

}
