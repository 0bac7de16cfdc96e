package com.dortario.burungnuri;

final class Audio169092$18 implements Runnable {
	final Audio169092 outer;
	final AudioItem item;

	Audio169092$18(Audio169092 aoutter, AudioItem aitem) {
		super();
		outer = aoutter;
		item = aitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.refreshTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.prepareTrackInfoDisplay();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
