/*
 * Background service that loads, expands and saves one shared playlist for LOAD, EXPAND, SAVE and
 * CANCEL intents, handled one at a time on the IntentService worker thread. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static status
 * helpers can query progress from any context. Each step also reports its outcome by broadcast.
 * The loaded or expanded playlist lives in a static field, so EXPAND and SAVE act on whatever the
 * last successful LOAD or EXPAND left there. CANCEL is intercepted in onStartCommand on the main
 * thread, flagging the file and builder the worker is using.
 */
package com.dortario.burungnuri;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio169092_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a service instance and is shared with callers of getCurrentPlaylist
	 * and setCurrentPlaylist. Here it is written only after a successful load or expand.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile = null;
	private volatile Playlist.PlaylistBuilder playlistBuilder = null;
	/**
	 * Set by CANCEL and never cleared. Once set, every later LOAD or EXPAND handled by this
	 * instance reports a cancelled result.
	 */
	private volatile boolean cancelled = false;

	public Audio169092_PlaylistManager() {
		super("Audio169092_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the file loaded without cancellation or failure and is fresh;
	 * every other path returns null. Example: with maxAge 86400000 (one day in ms), a file saved
	 * 25 hours ago is STALE. A maxAge of 0 or less skips the age check, and a timestamp in the
	 * future (negative age) also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;

		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled or FAILED load sets no status here, leaving the LOADING value that
				// onHandleIntent set.
				if (!playlistFile.isCancelled()
						&& playlistFile.state != Playlist.PlaylistFile.State.FAILED) {
					long age = now - playlistFile.timestamp;
					// check age of playlist
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = new Playlist(playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
					}
				}

			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than as a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it needs no reference to a
	 * running service. It stays UNKNOWN if nothing has been stored yet. A stored string that is
	 * not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.dortario.burungnuri.Audio169092.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist to a private app file and reports SAVED with a PLAYLIST_SAVED broadcast.
	 * It reports ERROR_SAVING with an error broadcast when the playlist is null, the name is null
	 * or empty, or writing throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		try {
			if (playlist != null && filename != null
					&& !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);

				playlistFile = new Playlist.PlaylistFile(playlist);
				if (playlistFile != null) {

					// The state moves from SAVING to COMPLETED or FAILED. While it is SAVING, a
					// CANCEL in onStartCommand can overwrite it with CANCELLED.
					playlistFile.state = Playlist.PlaylistFile.State.SAVING;

					// save the playlist
					DataOutputStream dos = null;
					try {
						dos = new DataOutputStream(new BufferedOutputStream(
								openFileOutput(filename, Context.MODE_PRIVATE)));
						playlistFile.write(dos);
						playlistFile.state = Playlist.PlaylistFile.State.COMPLETED;
					} catch (IOException e) {
						playlistFile.state = Playlist.PlaylistFile.State.FAILED;
						// Rethrown so the outer catch sets ERROR_SAVING and broadcasts the error,
						// after the finally block has closed the stream.
						throw e;
					} finally {
						if (dos != null) {
							// flush sits in its own try so close still runs if flushing throws. An
							// IOException from either also reaches the outer catch.
							try {
								dos.flush();
							} finally {
								dos.close();
							}
						}
					}

					// broadcast the file name that was saved
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.dortario.burungnuri.Audio169092.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(
							"com.dortario.burungnuri.PlaylistManager.extra.FILENAME",
							filename);
					sendBroadcast(intent);
				}

			} else {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Must run before broadcastError, which sends the field's current value. commit() writes
	 * synchronously, so getStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.dortario.burungnuri.Audio169092.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must treat
	 * them as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		// broadcast failure to the dashboard
		Intent intent = new Intent();
		intent.setAction("com.dortario.burungnuri.Audio169092.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.dortario.burungnuri.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			intent.putExtra(
					"com.dortario.burungnuri.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			intent.putExtra(
					"com.dortario.burungnuri.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * These helpers read the persisted status, so they reflect the last step recorded by any
	 * instance, even one that has since been destroyed.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread when the service stops, including after CANCEL calls stopSelf. A
	 * save in progress is left alone so its file is not marked cancelled. A load in progress is
	 * marked CANCELLED, and a pending or running builder is cancelled.
	 */
	@Override
	public void onDestroy() {
		// don't stop the file if we're saving
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null
					&& (playlistFile.state == Playlist.PlaylistFile.State.LOADING
					|| playlistFile.state == Playlist.PlaylistFile.State.SAVING)) {
				playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		if (playlistBuilder != null
				&& (playlistBuilder.state == Playlist.PlaylistBuilder.State.PENDING
				|| playlistBuilder.state == Playlist.PlaylistBuilder.State.RUNNING)) {
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else.
	 * 
	 * @param intent
	 *            The value passed to
	 *            {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = null;
		String playlistId = null;
		// One day in milliseconds, used when LOAD carries no MAX_AGE_MILLISECS extra.
		long maxAge = 86400000L;

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dortario.burungnuri.Audio169092.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent
						.getStringExtra("com.dortario.burungnuri.PlaylistManager.extra.FILENAME");
				maxAge = intent
						.getLongExtra(
								"com.dortario.burungnuri.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);

				// A missing or empty name fails at once with ERROR_LOADING, without touching any
				// file.
				if (filename == null || "".equals(filename)) {
					// no file name specified
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// The cancel checks come after loading returns because a CANCEL handled on the
					// main thread may have set the flag, the file state or the builder while the
					// load ran.
					Playlist playlist = loadPlaylist(
							filename, maxAge);

					// if still loading (interrupted before completing), cancel
					// loading
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (playlistBuilder != null && playlistBuilder
							.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// broadcast the file name that was loaded
						Intent intent2 = new Intent();
						intent2.setAction("com.dortario.burungnuri.Audio169092.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist becomes the shared current one before PLAYLIST_LOADED goes
						// out. The status left behind is FRESH from loadPlaylist.
						currentPlaylist = playlist;
						intent2.putExtra(
								"com.dortario.burungnuri.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(intent2);
					} else {
						// broadcast failure to the dashboard
						Intent intent2 = new Intent();
						intent2.setAction("com.dortario.burungnuri.Audio169092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// The STATUS extra tells receivers why loading failed: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING if the file ended FAILED.
						intent2.putExtra(
								"com.dortario.burungnuri.PlaylistManager.extra.STATUS",
								status.name());
						intent2.putExtra(
								"com.dortario.burungnuri.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(intent2);
					}
				}
			} else if ("com.dortario.burungnuri.Audio169092.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				// EXPAND needs a playlist already loaded. Without one it fails with
				// ERROR_EXPANDING and sends neither a filename nor an id.
				if (playlist == null) {
					// no playlist loaded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(filename, playlistId);
				} else {
					playlistId = playlist.id;
					// Each resource id names a string array, and a missing extra defaults to 0.
					int fileResId = intent
							.getIntExtra(
									"com.dortario.burungnuri.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titleResId = intent
							.getIntExtra(
									"com.dortario.burungnuri.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descResId = intent
							.getIntExtra(
									"com.dortario.burungnuri.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int typeResId = intent
							.getIntExtra(
									"com.dortario.burungnuri.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					filename = intent
							.getStringExtra("com.dortario.burungnuri.PlaylistManager.extra.FILENAME");
					boolean saveAfter = false;
					// Saving after expansion needs the flag and a non-empty name. A null name
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)
							&& intent
							.getBooleanExtra(
									"com.dortario.burungnuri.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false)) {
						saveAfter = true;
					}

					Playlist newPlaylist = null;
					// A cancel seen before building ends the request at once and leaves
					// currentPlaylist unchanged.
					if (cancelled) {
						// cancel
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						// expand playlist
						Resources resources = this.getResources();
						if (resources != null) {
							// start building
							playlistBuilder = new Playlist.PlaylistBuilder(
									playlist.id,
									playlist.name);
							// The builder keeps the source playlist's id and name and copies its
							// author, summary, image and link. The tracks come from the four
							// parallel string arrays.
							if (playlistBuilder != null) {
								String[] files = resources.getStringArray(fileResId);
								String[] titles = resources.getStringArray(titleResId);
								String[] descriptions = resources.getStringArray(descResId);
								String[] types = resources.getStringArray(typeResId);
								playlistBuilder.author = playlist.author;
								playlistBuilder.summary = playlist.summary;
								playlistBuilder.image = playlist.image;
								playlistBuilder.link = playlist.link;
								newPlaylist = playlistBuilder
										.addTracks(files, titles, descriptions, types)
										.build();
							}
						}
					}
					// The builder can be cancelled from the main thread during build, so its
					// cancelled flag wins over any result.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Intent intent2 = new Intent();
						intent2.setAction("com.dortario.burungnuri.Audio169092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one, and PLAYLIST_EXPANDED is
						// sent before the optional save, so the save's SAVED or error broadcast
						// follows it.
						currentPlaylist = newPlaylist;
						intent2.putExtra(
								"com.dortario.burungnuri.PlaylistManager.extra.PLAYLIST_ID",
								newPlaylist.id);
						sendBroadcast(intent2);
						if (saveAfter) {
							savePlaylist(
									newPlaylist, filename);
						}
					} else {
						// broadcast failure
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,
								playlistId);
					}
				}
			} else if ("com.dortario.burungnuri.Audio169092.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist acts on the shared current playlist; if none is loaded it reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				filename = intent
						.getStringExtra("com.dortario.burungnuri.PlaylistManager.extra.FILENAME");
				savePlaylist(
						currentPlaylist, filename);
			} else if ("com.dortario.burungnuri.Audio169092.PlaylistManager.action.CANCEL".equals(action)) {
				// nothing to do
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * may still be busy with an earlier request. It sets the flag, marks the file CANCELLED,
	 * cancels the builder and stops the service. The CANCEL intent is still passed to super, and
	 * onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.dortario.burungnuri.Audio169092.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
