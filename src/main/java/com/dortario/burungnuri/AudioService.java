package com.dortario.burungnuri;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;
import android.webkit.URLUtil;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Clients bind through ServiceBinder, drive
 * it with the start, pause, stop, prev and next actions, and follow it through the broadcasts
 * below (each with CATEGORY_DEFAULT).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.dortario.burungnuri.audio.action.";
    private static final String BROADCAST = "com.dortario.burungnuri.broadcast.";
    private static final String EXTRA = "com.dortario.burungnuri.extra.";

    // Written by the activity whenever it hands over a playlist; not otherwise used.
    public int currentIndex;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    private Playlist playlist;
    private MediaPlayer player;
    private boolean prepared;
    // The track loaded into player and its index in playlist; null and -1 when stopped.
    private AudioItem item;
    private int trackIndex = -1;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoPlay;

    public String getStartAction() {
        return ACTION + "START";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * START plays TRACK_INDEX (-1 or missing: the playlist's current index, else 0), or resumes
     * it when it is the paused track. PREV and NEXT move through the playlist and play.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getStartAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            if ((index == -1) && (playlist != null)) {
                index = playlist.currentIndex();
            }
            index = Math.max(index, 0);
            if ((state == PlaybackState.Paused) && (index == trackIndex) && (playlist != null)
                    && AudioItem.areEqual(item, playlist.itemAt(index))) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
            stopSelf();
        } else if ((playlist != null) && getPrevAction().equals(action)) {
            playlist.previous();
            play(playlist.currentIndex());
        } else if ((playlist != null) && getNextAction().equals(action)) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            play(playlist.currentIndex());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    /**
     * Loads the playlist's track at index and prepares it; onPrepared starts it.
     */
    private void play(int index) {
        release();
        item = (playlist != null) ? playlist.itemAt(index) : null;
        if (item == null) {
            stop();
            return;
        }
        trackIndex = index;
        playlist.setCurrentIndex(index);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(folder)
                        ? item.fileName : folder + "/" + item.fileName);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.fileName);
            }
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(EXTRA + "NOW_PLAYING_TEXT", getTitle()));
            player.prepareAsync();
        } catch (Exception e) {
            // A missing file or a data source the player rejects.
            fail();
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void stop() {
        release();
        item = null;
        trackIndex = -1;
        setState(PlaybackState.Stopped);
    }

    /**
     * Stops, then reports the track that could not be played. ERROR comes after Stopped, so the
     * message stays in the activity's title.
     */
    private void fail() {
        String message = getString(R.string.unable_to_play, getTitle());
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0)
                .putExtra(EXTRA + "CURRENT_ITEM", item));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Plays the next track as the playlist's repeat and shuffle modes decide, or stops at the end.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.currentIndex());
        } else {
            stop();
            stopSelf();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** Position in milliseconds, -1 while no track is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Duration in milliseconds, -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** The current track's title (its file name when untitled), or no_track without a track. */
    public String getTitle() {
        if (item == null) {
            return getString(R.string.no_track);
        }
        return TextUtils.isEmpty(item.title) ? item.fileName : item.title;
    }

    public boolean hasTrack() {
        return item != null;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the track is an http(s) URL. */
    public boolean isStreaming() {
        return (item != null) && URLUtil.isNetworkUrl(item.fileName);
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return item;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }
}
