package com.dortario.burungnuri;

import android.widget.Toast;

final class Audio169092$19 implements Runnable {
	final Audio169092 outer;

	Audio169092$19(Audio169092 aoutter) {
		super();
		outer = aoutter;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}

}
