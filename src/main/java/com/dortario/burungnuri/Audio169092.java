package com.dortario.burungnuri;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dortario.burungnuri.CacheItem.CacheState;
import com.dortario.burungnuri.Playlist.RepeatMode;
import com.dortario.burungnuri.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is the click listener for every control button and the item-click and context-menu
 * listener given to PlaylistAdapter. Control taps are therefore told apart by view id in onClick,
 * and row menu choices by menu group id in onContextItemSelected.
 */
public class Audio169092 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Ids for the showDialog/onCreateDialog/onPrepareDialog mechanism. Showing
     * DIALOG_GETTING_TRACK_INFO starts the metadata fetch from onPrepareDialog.
     * DIALOG_SHOW_TRACK_INFO then displays the stored result through refreshTrackInfo.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Age limit in milliseconds sent with every LOAD request: 24 × 60 × 60 × 1000 = 86,400,000,
     * which is one day. onCreate sends 0 instead when the track-info dialog was open or being
     * fetched before recreation.
     */
    private static final long PLAYLIST_MAX_SAVED_AGE = 86400000L;
    /**
     * Name under which the playlist manager loads, saves and expands this screen's playlist. The
     * same name goes into every LOAD, SAVE and EXPAND intent, so all three work on one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio169092_playlist.json";
    /**
     * Set as the key of every PlaylistBuilder made here, both the synchronous build in onCreate
     * and the one in expandPlaylist. Playlists from either path therefore carry the same key.
     */
    private static final String PLAYLIST_KEY = "Audio169092/playlist_641989_643747_169092";

    private static boolean initialized = true;
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Position of this class in the R.array.activity_000_classes list, found once in onCreate and
     * left at -1 when no entry matches. It is passed to ActivityTitles.getTitle to get fallback
     * share text.
     */
    int activityIndex = -1;
    private Playlist playlist;
    /**
     * True when a saved playlist exists, meaning the list comes from the manager rather than from
     * the synchronous asset build. It is kept across recreation and gates the reload in onRestart
     * and the save in onStop.
     */
    private boolean playlistExpandable;

    //	when set, the first track is played once both the playlist and the
    //	service are ready.
    private boolean pendingRefresh;

    private int toolbarColor;
    /**
     * Remembers which sound type was asked for (1 ringtone, 2 notification, 3 alarm) and for which
     * row while the permission dialogs and the system settings screen are open. Both are -1 when
     * nothing is pending, and every result path resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * One Toast reused by showToast, so quick repeated mode toggles replace the visible text
     * instead of queuing several toasts.
     */
    private Toast toast = null;

    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBinding turns true when
     * bindService is called and stays set until onStop. Together they keep onStart from binding
     * twice while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cache-side state: the bound cache service, its bound flag (cleared again on disconnect) and
     * the single CacheSyncTask allowed per start.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheObserver cacheObserver;
    private CacheSyncTask cacheTask;

    /**
     * Reread from PodcastPreferences on every onStart; STREAM until then.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Tints for the control panel icons and labels. Both start as white with alpha 0xdf (223 of
     * 255, about 87% opaque) and are recomputed by applyColorTheme from the toolbar theme or
     * swatch.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;

    /**
     * Feature switches, all on here. The first four decide which entries onCreateItemContextMenu
     * adds and whether onContextItemSelected acts on them; shareMenuEnabled decides whether the
     * toolbar share item is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped by the blink runnable on each tick. Its value decides whether that tick shows or
     * hides the current-time view, which makes the time blink while playback is paused.
     */
    private boolean titleVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * there. showTrackInfo and onPrepareDialog use it to move dialog work off the current call
     * stack.
     */
    private final Handler handler = new Handler();
    private int screenRotation = -1;
    /**
     * Set true when a configuration-change instance is retained and reset in onPause.
     */
    private boolean retainingConfig;
    /**
     * Records that the refresh progress spinner was requested before the options menu existed.
     * onCreateOptionsMenu shows the spinner once refreshItem is available. It is kept across
     * recreation.
     */
    private boolean actionProgressPending;
    /**
     * Decides whether the refresh menu item is kept. It is true only for playlists that come from
     * a saved file, and it is kept across recreation.
     */
    private boolean needRefreshAction;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the app's ServiceBinder, and the service instance is taken from its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The seek bar can only be enabled now that audioService is known; before this,
            // refreshSeekBar leaves it disabled.
            refreshSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the two playlists. If the service already holds a non-empty list that
            // isSameAs ours, the activity adopts the service's instance, so both share one object
            // and its current index and state. If the service has none or an empty one, ours is
            // given to it. A different non-empty list in the service is left alone and keeps
            // playing.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.currentIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter must show the adopted instance too; otherwise row
                        // highlighting would follow the old object.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.currentIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Plays the first track once both the playlist and the service are ready, then
                // clears the flag so it happens only once.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Mode icons reflect the stored preferences. startCacheSync runs the cache check if
            // the cache service and playlist are also ready.
            updateModeIndicators();
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Points the cache service at this activity's cache file. If it already uses another
            // file, that one is saved first and the new name waits in pendingLoadName. If it
            // uses the same file, any pending switch is dropped. If it has none, the file is
            // loaded directly.
            String cacheFileName = "Audio169092_cache.dat";
            if (cacheFileName.length() > 0) {
                if ((cacheService.defaultFileName != null) && (cacheService.defaultFileName.length() != 0)) {
                    if (!cacheFileName.equals(cacheService.defaultFileName)) {
                        cacheService.pendingLoadName = cacheFileName;
                        cacheService.saveCache(cacheService.defaultFileName);
                    } else {
                        cacheService.pendingLoadName = "";
                    }
                } else {
                    cacheService.loadCache(cacheFileName);
                }
            }
            // The cache service may be the last of the three to arrive, so the sync is attempted
            // here as well.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping the observer on disconnect keeps a later reconnect from reusing one tied to
            // the old service.
            cacheObserver = null;
        }
    };

    /**
     * Runs CacheSyncTask once both the audio and the cache service are bound and the playlist is
     * there.
     */
    private void startCacheSync() {
        // All three must be present, because the task reads playlist, audioService and
        // cacheService from the activity. cacheTask is not cleared when the task finishes, so the
        // sync runs at most once between an onStart and the onStop that cancels and clears it.
        if (serviceBound && cacheBound && (playlist != null) && (cacheTask == null)) {
            cacheTask = new CacheSyncTask();
            // The task reaches the activity's fields through this reference.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * The seek bar is looked up again on each call, because onStop clears the cached reference.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Seeking is enabled only while the service is working on this activity's playlist.
            // For any other list, or with no service yet, the bar is disabled and keeps its last
            // values.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so progress values are positions in
                    // the same units getPosition returns.
                    seekBar.setMax(audioService.getDuration());

                    // playTrack clears titleView so that this branch fetches the new track's title
                    // from the service on the next refresh.
                    if (titleView == null) {
                        setTitleText(audioService.getTitle());
                    }

                    int position = audioService.getPosition();
                    // -1 means the service has no position yet, which is shown as 0:00 at the
                    // start of the bar.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTimeText(TimeFormat.format(position));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    //	kick off the periodic updates.
                    //
                    if (audioService.isPlaying()) {
                        // Starts the progressUpdater chain one second from now. Each run posts the
                        // next one only while the service is still playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every refresh and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean userDriven) {
                        // Programmatic setProgress calls from service updates also reach this
                        // callback with userDriven false. The flag keeps them from being sent back
                        // to the service as seeks.
                        if (userDriven && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // The time label follows the drag even when the seek isn't forwarded.
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });

                //	update play/pause button.
                //
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for a row no longer bound, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Menu items use the group id for the action and the item id for the row position.
        // onContextItemSelected decodes both, so these group numbers must match its cases.
        // Example: choosing Ringtone on row 4 arrives as group 1, item id 4.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.itemAt(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with a phone radio; setAsSound checks the same
            // condition again.
            if (ringtoneEnabled && hasCellularService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    //
    //	returns the classnames of parent activities
    //
    @Override
    public String[] getParentClassNamesArray() {
        // The string array of class names searched in onCreate to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //
    //	returns whether the activity is a detail activity
    //
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isParentReachable(this, "material");
    }

    //
    //	returns 'true' if the activity should display the toolbar.
    //
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the system write-settings screen opened by
        // requestWriteSettingsPermission. If permission is now granted and a request is still
        // pending, the flow continues with the storage-permission step; otherwise the pending
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play hands our playlist to the service, then sends an explicit start intent
                    // to the service's own class. The track index comes from the playlist's
                    // current index, or 0 when there is no playlist, and the player type is 0.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.currentIndex = 0;

                        Intent intent = new Intent(audioService.getStartAction(), null, this, audioService.getClass());
                        intent.putExtra("com.dortario.burungnuri.extra.TRACK_INDEX", (playlist != null ? playlist.currentIndex() : 0));
                        intent.putExtra("com.dortario.burungnuri.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // While the service plays our list, previous and next go to the service.
                    // Otherwise only the playlist's cursor moves and the list is redrawn to
                    // highlight it; nothing starts playing.
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();

                            //	notifying the recyclerview will cause the
                            //	recyclerviewadapter to highlight the current
                            //	item.
                            //
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            // Advance is marked as MANUAL.
                            playlist.advance(Playlist.AdvanceReason.MANUAL);

                            //	notifying the recyclerview will cause the
                            //	recyclerviewadapter to highlight the current
                            //	item.
                            //
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                    if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, one step per tap.
                    switch (getRepeatMode()) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = true;
        // The item id is the row position set in onCreateItemContextMenu. A -1 id, and any group
        // not listed below, go to the superclass.
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                // Setting a sound first needs the write-settings permission and then storage
                // permission. The group number (1, 2 or 3) travels as the request code through
                // both steps, and onRequestPermissionsResult maps it to the RingtoneManager type.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.itemAt(position);
                            if (audioItem != null) {
                                // The share text is the item's title with artist, album and year,
                                // or its file name, wrapped in the listening_to string.
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    String appName = ActivityTitles.getTitle(this, activityIndex);
                                    nowPlayingText = getString(R.string.listening_to, appName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            // The item is stored before showDialog, because onPrepareDialog reads
                            // pendingTrackInfoItem to choose and start the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        // Groups 11 and 12 both queue a download of a cacheable, non-live item; 11
                        // asks for playback when done and 12 does not. Without a bound cache
                        // service, the same request goes as a DOWNLOAD intent with FROM_URI and
                        // AUTOPLAY extras.
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.streamInfo.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.fileName, false, true);
                            } else {
                                Intent intent = new Intent("com.dortario.burungnuri.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dortario.burungnuri.extra.FROM_URI", audioItem.fileName);
                                intent.putExtra("com.dortario.burungnuri.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.streamInfo.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.fileName, false, false);
                            } else {
                                Intent intent = new Intent("com.dortario.burungnuri.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dortario.burungnuri.extra.FROM_URI", audioItem.fileName);
                                intent.putExtra("com.dortario.burungnuri.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // A cancel is sent only for an item in the DOWNLOADING state. The request goes
                    // to FileDownloader through the cache service's application context.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            String fileName = audioItem.fileName;
                            if ((cacheService.cache != null) && (fileName != null) && (fileName.length() > 0)) {
                                CacheState state = cacheService.cache.getStatus(fileName);
                                if (state == CacheState.DOWNLOADING) {
                                    Intent intent = new Intent("com.dortario.burungnuri.FileDownloader.action.CANCEL",
                                            null, cacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.dortario.burungnuri.extra.FROM_URI", fileName);
                                    cacheService.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen row.
                case 14:
                    playTrack(position);
                    break;
                case 15:
                    playTrack(position);
                    break;
                case 16:
                    //	only pause if the item belongs to the playlist being
                    //	played.
                    //
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isItemEnabled(position)) {
                        audioService.currentIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    //	only stop if the item belongs to the playlist being
                    //	played.
                    //
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isItemEnabled(position)) {
                        audioService.currentIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Group 18 rewinds: the cache's stored progress for the file is reset to 0,
                    // and if our list is the one playing, the service is also moved to position 0.
                    // The list is redrawn only when something changed.
                    if ((audioService != null) && (playlist != null)) {
                        boolean refresh = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isItemEnabled(position)) {
                            audioService.currentIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.fileNameAt(position), 0);
                            }

                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.fileNameAt(position), 0);
                            refresh = true;
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            // Deletes the cached copy of the row's file, directly if the cache
                            // service is bound, otherwise through a DELETE intent.
                            if (cacheService != null) {
                                cacheService.delete(audioItem.fileName);
                            } else {
                                Intent intent = new Intent("com.dortario.burungnuri.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dortario.burungnuri.extra.FROM_URI", audioItem.fileName);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    consumed = super.onContextItemSelected(item);
                    break;
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }

        return consumed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio169092_activity_title);

        // The control panel is a ViewStub filled with music_controls. The button, seek bar and
        // label lookups that follow depend on this inflation happening first.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated view keep whatever id its own layout gives it.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached, and the activity is their click listener. A missing button is
        // skipped, so a layout without some controls still works.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        //	main list view (recycler) ---------------------------------------

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never change its own size, so
        // notifyDataSetChanged calls do not trigger a full relayout of the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //	find the activity index by comparing the available activity
        //	classes with the class name of this activity.  if the activity
        //	is not found, it stays -1.
        //
        if (activityIndex == -1) {
            // Matching is by full name: each array entry is prefixed with the package name and a
            // dot. An entry "Audio169092" matches when this class's full name is that package
            // followed by ".Audio169092".
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);

            String ourClassName = getClass().getName();
            String guessClassName = getPackageName() + ".";
            activityIndex = -1;

            for (int index = 0, count = classNames.length; index < count; index++) {
                if (ourClassName.equals(guessClassName + classNames[index])) {
                    activityIndex = index;
                    break;
                }
            }
        }

        //	whether track info was being shown or fetched before the
        //	activity was recreated.
        //
        boolean gettingTrackInfo = false;

        // These keys must stay exactly as written in onSaveInstanceState, since recreation
        // restores track-info, status text and menu-progress state by them.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved fetch item means a fetch was still running when the activity was destroyed;
            // onPrepareDialog restarts it.
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            actionProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        // When the manager is idle, a saved playlist is requested through LOAD and arrives later
        // through the receiver; otherwise the playlist is built synchronously from the four track
        // resource arrays as asset tracks. While the manager is busy, the result also arrives
        // through the receiver, and only the refresh-item and progress flags are set here.
        if (!Audio169092_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 replaces the one-day limit when the track-info dialog was up, so the reloaded
                // list can serve the dialog restored with the activity.
                loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0 : PLAYLIST_MAX_SAVED_AGE);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = PLAYLIST_KEY;
                builder.loadType = Playlist.PlaylistBuilder.LoadType.ASSET;
                Resources res = getResources();
                builder.setTracks(
                        res.getStringArray(R.array.Audio169092_track_files),
                        res.getStringArray(R.array.Audio169092_track_titles),
                        res.getStringArray(R.array.Audio169092_track_descriptions),
                        res.getStringArray(R.array.Audio169092_track_types));
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                // New playlists take their shuffle and repeat defaults from the stored
                // preferences.
                builder.shuffleDefault = getShuffleMode();
                builder.repeatDefault = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else if (savedInstanceState == null) {
            // On a fresh start during a running manager job, nothing was restored, so whether a
            // saved file exists decides both flags here.
            needRefreshAction = playlistExpandable = Playlist.hasSavedPlaylist(this);

            if (Audio169092_PlaylistManager.isExpanding(this)) {
                showActionProgress();
            }
        } else if (Audio169092_PlaylistManager.isExpanding(this)) {
            showActionProgress();
        }

        //	control the device's volume only when the app is running.
        //
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //	finally, the ad.
        //
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        //	get the screen rotation.
        //
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 makes applyColorTheme take the tint from the toolbar theme; onToolbarSwatchReady may
        // replace it with a swatch color later.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // The inflated view is kept in trackInfoView, which refreshTrackInfo fills and
                // onSaveInstanceState reads the scroll offset from.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Clearing showingTrackInfo on OK or cancel keeps the dialog from being
                        // reopened after the next recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch and forgets its
                        // item. The dialog is removed rather than dismissed so the next showDialog
                        // builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is forced onto the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only for saved playlists. A spinner requested before the menu
        // existed is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (actionProgressPending) {
                showActionProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling the track-info task here stops it from delivering a result to a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {
            // The goto-current-track item always only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                //	format the music title text.
                //
                String text = "";

                // With a track loaded in the service, the text is listening_to formatted with its
                // title (left out when empty or equal to no_track), then a space and the current
                // item's file name. Otherwise the playlist's current item is described. If both
                // give nothing, listening_to is formatted with this screen's title.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasFileName()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.fileName;
                    }
                } else if ((playlist != null) && (playlist.currentIndex() != -1)) {
                    text = buildNowPlayingText(playlist.currentItem());
                }

                if (text.length() == 0) {
                    String appName = ActivityTitles.getTitle(this, activityIndex);
                    text = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_on:
                // The shuffle items change the mode but report unconsumed, so the superclass also
                // receives them.
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items act only with a playlist. Without one they fall through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.refresh:
                // Saving the scroll position first lets refreshPlaylistView scroll back to it once
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                consumed = false;
                break;
        }

        // The superclass handler runs only for items this switch did not consume.
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The first fully visible row, the playback state and the current track are stored on
        // every pause.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // default is listed first but still matches only ids other than the two cases below;
            // those return without further work.
            default:
                return;
            case DIALOG_SHOW_TRACK_INFO:
                refreshTrackInfo();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                //	a non-null item means its track info still has to be
                //	fetched.
                //
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.streamInfo.isLive()) {
                        if (isNewHtml(item.fileName)) {
                            pendingTrackInfoItem = item;
                            LiveStatusTask task = new LiveStatusTask(new LiveStatusCallback(this, item), new TrackInfoFailure(this));
                            trackInfoTask = task;
                            task.execute(new String[]{item.fileName});
                        } else {
                            showTrackInfo(item, DownloadResult.none());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoListener listener = new TrackTagsCallback(this, item);

                        if (item.isAsset()) {
                            AssetTrackTask task = new AssetTrackTask(listener);
                            trackInfoTask = task;

                            try {
                                String fileNameText = item.fileName;
                                String folder = playlist.folder;
                                // The asset path is the playlist folder joined to the file name.
                                // Example: folder "tracks" and file "a.mp3" give "tracks/a.mp3"; a
                                // null or empty folder gives "a.mp3".
                                String path = ((folder != null) && !"".equals(folder))
                                        ? folder + "/" + fileNameText : fileNameText;

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new ItemInfoFallback(this, item));
                                }
                            }
                        } else {
                            StreamTrackTask task = new StreamTrackTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.fileName});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            refreshSeekBar();
                        }
                    });
                }
                break;
        }
    }

    /**
     * Forgets the finished fetch and the track info shown last.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = null;
    }

    /**
     * New track info is shown from its top.
     */
    void prepareTrackInfoDisplay() {
        trackInfoScrollY = 0;
    }

    /**
     * Refills the track info dialog's views while it is shown.
     */
    void refreshTrackInfo() {
        //	fill the track info view from the cached track info data.
        //
        if (showingTrackInfo && (trackInfoView != null)) {
            // The title is always shown, with track_has_no_title when empty. Each of the five
            // sections below (artist, album, year, stream status, description) shows or hides its
            // heading, divider line and text as one unit; a null or empty value hides all three.
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    titleTextView.setText(trackInfoTitle);
                } else {
                    titleTextView.setText(getString(R.string.track_has_no_title));
                }
            }

            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);

            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);

            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);

            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the new text is laid out. It restores
                    // the offset saved in onSaveInstanceState, or 0 for new info.
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Checks the submenu entry that matches the stored shuffle mode, so the radio
                // group reflects preferences each time the menu opens.
                MenuItem item = subMenu.findItem((getShuffleMode() == ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int itemId;

                switch (getRepeatMode()) {
                    // Any repeat mode not listed falls through to OFF, so itemId is always set.
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Request codes 1 to 3 come from requestStoragePermission. On a grant, the row
                // saved in pendingTrackIndex is set as that sound type. The pending pair is
                // cleared afterwards for every code, including those passed to the superclass.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to a screen with a saved playlist asks the manager for it again. EXPANDED
        // status rebuilds it through EXPAND, SAVED status reloads it with the one-day limit, and
        // any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio169092_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_SAVED_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is visible; otherwise no offset is
        // written, and restoration falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", actionProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        //	bind to the audio service; the activity is refreshed once it
        //	is connected.
        //
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dortario.burungnuri.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dortario.burungnuri.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and unregistered in onStop, so broadcasts
        // reach only a visible activity. All use explicit action filters plus the default
        // category.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dortario.burungnuri.broadcast.STATE_CHANGED");
            filter.addAction("com.dortario.burungnuri.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dortario.burungnuri.broadcast.POSITION_CHANGED");
            filter.addAction("com.dortario.burungnuri.broadcast.TRACK_CHANGED");
            filter.addAction("com.dortario.burungnuri.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dortario.burungnuri.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dortario.burungnuri.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dortario.burungnuri.Audio169092.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dortario.burungnuri.Audio169092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dortario.burungnuri.Audio169092.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dortario.burungnuri.Audio169092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dortario.burungnuri.Audio169092.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Run before the service connects, this leaves the seek bar disabled; the connection
        // callback refreshes it again.
        refreshSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        //	save the playlist, in case it was either loaded or expanded
        //	previously.
        //
        if (playlistExpandable && !Audio169092_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding.
            savePlaylist();
        }

        // A running sync is cancelled and forgotten, so the next onStart can start a new one.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding still pending is released too, so the next start binds again.
        if (serviceBound || serviceBinding) {
            // serviceBinding is cleared with serviceBound, and onStart's guard then allows a new
            // bind.
            unbindService(audioConnection);
            serviceBound = serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;

        hideActionProgress();
    }

    //
    //	colors the control panel with the toolbar swatch and tints its
    //	controls.
    //
    @Override
    protected void onToolbarSwatchReady(int toolbarSelectedColor, int selectedColor) {
        // -1 means no toolbar swatch was produced; the panel background is then left unchanged,
        // but the controls are still retinted.
        if (toolbarSelectedColor != -1) {
            toolbarColor = toolbarSelectedColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(selectedColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private String getSoundTypeName(int ringtoneType) {
        String text;

        // Maps a RingtoneManager type to its display name for toasts. Any other value throws
        // IllegalArgumentException, so only the three types used by setAsSound may be passed.
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                text = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                text = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                text = getString(R.string.alarm_sound);
                break;
        }

        return text;
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service exists and its playlist isSameAs ours. Most UI updates from
        // the service are gated on this, so another screen's playback does not change this one.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 no runtime write-settings grant exists, so it counts as allowed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private boolean hasCellularService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone radio. Only PHONE_TYPE_NONE blocks
        // ringtone setting.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is on this activity's playlist.
            if (isPlayingCurrentPlaylist()) {
                if ("com.dortario.burungnuri.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.dortario.burungnuri.extra.STATE");
                    // The state extra must hold an exact PlaybackState constant name; Enum.valueOf
                    // throws for a missing or unknown value.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    switch (state) {
                        // Preparing shows the new title, the pause button and a zeroed time.
                        // Stopped zeroes the bar and shows play. Playing restarts the seek
                        // updates. Paused shows play and starts the time blinking.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getTitle());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();

                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // On stop the title is cleared, unless it is already the no_track
                            // text.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        case Playing:
                            refreshSeekBar();

                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    //	notifying the recyclerview will cause the
                    //	recyclerviewadapter to highlight the current
                    //	item.
                    //
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.dortario.burungnuri.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("com.dortario.burungnuri.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.dortario.burungnuri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.dortario.burungnuri.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While the service is stopped and a status other
                    // than no_track is shown, new text is blanked, so a stopped player shows no
                    // title.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }

                    setTitleText(text);
                } else if ("com.dortario.burungnuri.broadcast.TRACK_CHANGED".equals(action)) {
                    //	nothing to do here.
                } else if ("com.dortario.burungnuri.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.dortario.burungnuri.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTitleText(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dortario.burungnuri.Audio169092.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                //	whether the service is playing (or has no) playlist, in
                //	which case it gets the newly loaded one.
                //
                boolean currentList = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));

                // The loaded list takes the current preference modes rather than those stored with
                // it.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist tempPlaylist = Audio169092_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // this.playlist already points to the new list here, so inside
                    // setCurrentPlaylistFromReceiver the service's list is compared against the
                    // loaded one.
                    setCurrentPlaylistFromReceiver(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The adopted playlist is written back through the manager with SAVE.
                    savePlaylist();

                    if (currentList) {
                        audioService.setPlaylist(playlist);
                        audioService.currentIndex = 0;
                    }

                    refreshSeekBar();

                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.dortario.burungnuri.Audio169092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the playlist from the track resources.
                expandPlaylist();
            } else if ("com.dortario.burungnuri.Audio169092.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a load, but without a save, because expandPlaylist already
                // asks the manager to save after expanding. The refresh spinner is hidden at the
                // end.
                boolean currentList = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist tempPlaylist = Audio169092_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setCurrentPlaylistFromReceiver(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (currentList) {
                        audioService.setPlaylist(playlist);
                        audioService.currentIndex = 0;
                    }
                }

                hideActionProgress();
            } else if ("com.dortario.burungnuri.Audio169092.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dortario.burungnuri.Audio169092.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status hides the spinner; other error statuses are
                // ignored.
                String extra = intent.getStringExtra("com.dortario.burungnuri.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    switch (PlaylistStatus.valueOf(extra)) {
                        default:
                            break;
                        case ERROR_EXPANDING:
                            hideActionProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Makes the cache records match reality. doInBackground runs on a worker thread, reading the
     * activity's playlist and services and returning whether any record changed. onPostExecute
     * then redraws the list on the main thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio169092 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                String externalStorageState = Environment.getExternalStorageState();

                // Storage mounted read-only still counts, since cached files only need to be
                // readable.
                boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);

                // Queued downloads are started only while on Wi-Fi.
                boolean isWifi = ConnectivityUtils.isWifi();

                if (activity.audioService != null) {
                    boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When another playlist is playing, AudioItem.empty() is used as the current
                    // item.
                    AudioItem currentItem = currentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int items = activity.playlist.size(), index = 0; (index < items) && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.itemAt(index);
                        if (audioItem != null) {
                            String fileName = audioItem.fileName;

                            // An item matches the service's current track when both file names are
                            // non-null and equal after AudioItem.stripPath, ignoring case.
                            boolean itemMatches = (currentItem != null) && (audioItem.fileName != null) &&
                                    (currentItem.fileName != null)
                                    && AudioItem.stripPath(audioItem.fileName).equalsIgnoreCase(AudioItem.stripPath(currentItem.fileName));

                            // A record marked downloaded whose file is gone, or whose storage is
                            // not mounted, is marked not downloaded so the row stops showing a
                            // cached copy.
                            if (activity.cacheService.contains(fileName)) {
                                CacheItem item = activity.cacheService.getCacheItem(fileName);
                                if (item.downloaded
                                        && !(externalStorageMounted && activity.isCachedOnDisk(fileName))) {
                                    activity.cacheService.setDownloaded(fileName, false);
                                    changed = true;
                                }

                                CacheState state = item.state;

                                //	on wifi, start queued downloads.
                                //
                                if (isWifi && (state == CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() && !audioItem.streamInfo.isLive()) {
                                        activity.cacheService.download(audioItem.fileName, false, false);
                                    }
                                } else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {
                                    //	an item that is not the current track is
                                    //	no longer playing.
                                    //
                                    if (!currentPlaylist || !itemMatches) {
                                        activity.cacheService.setStatus(fileName, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            //	the current track takes the service's state.
                            //
                            if (currentPlaylist && itemMatches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fileName, CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(fileName, CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fileName, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    //	no service: only check that downloaded items are still
                    //	on disk.
                    //
                    for (int items = activity.playlist.size(), index = 0; (index < items) && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.itemAt(index);
                        if (audioItem != null) {
                            String fileName = audioItem.fileName;
                            if (activity.cacheService.contains(fileName)
                                    && activity.cacheService.getCacheItem(fileName).downloaded
                                    && !(externalStorageMounted && activity.isCachedOnDisk(fileName))) {
                                activity.cacheService.setDownloaded(fileName, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // A task cancelled in onStop does not touch the list. The list is redrawn only when a
            // record changed.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dortario.burungnuri.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dortario.burungnuri.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    //
    //	sets the title text from either the service or the UI.
    //
    private void setTitleText(String text) {
        // statusText is saved for restoration and compared with no_track by the broadcast
        // handlers, so it must be updated on every title change.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopBlinking() {
        // Stopping removes the pending blink and forces the time visible again, so a pause that
        // ends during an invisible tick doesn't leave the time hidden.
        if ((blinkTask != null) && (currentTimeView != null)) {
            blinkTask.handler.removeCallbacks(blinkTask.runnable);
            blinkTask.scheduled = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTask != null) {
            // The scheduled flag keeps repeated Paused events from posting several blink chains.
            if (!blinkTask.scheduled) {
                blinkTask.handler.postDelayed(blinkTask.runnable, blinkTask.delay);
                blinkTask.scheduled = true;
            }
        }
    }

    //
    //	plays a track of the playlist.
    //
    private void playTrack(int position) {
        // The index is set first, so the list highlights the row even when nothing plays. The item
        // is then taken from the adapter's playlist; with no item or no service, nothing is sent.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null)
                ? ((adapter.playlist != null) ? adapter.playlist.itemAt(position) : null) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.currentIndex = 0;
            audioService.setAutoPlay(false);

            // Starts the service at the chosen position with an explicit start intent.
            Intent intent = new Intent(audioService.getStartAction(), null, this, audioService.getClass());
            intent.putExtra("com.dortario.burungnuri.extra.TRACK_INDEX", position);
            startService(intent);

            //	invalidate the title view and let refreshSeekBar retrieve the
            //	new value.
            //
            titleView = null;

            // If the service isn't bound yet, the same start intent is used to bind. Otherwise the
            // seek bar is refreshed at once, and since titleView was cleared, the title is reread.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }

    //
    //	shows either the play or the pause button; pause only while our
    //	playlist is being played.
    //
    private void updatePlayPauseButtons(boolean enabled) {
        // Pause shows only when playback is active and the service is on this playlist. Example:
        // service playing another screen's list gives enabled false, so play is shown.
        enabled = enabled && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (enabled) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (enabled) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void requestStoragePermission(int rtype, int trackPosition) {
        pendingRequestCode = rtype;
        pendingTrackIndex = trackPosition;

        // Three paths: a grant already held sets the sound at once; after an earlier denial, a
        // rationale dialog asks before requesting; otherwise the system request goes out directly.
        // The sound type is used as the request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from pendingRequestCode at click
                                        // time, which holds the rtype stored above.
                                        ActivityCompat.requestPermissions(Audio169092.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, rtype);
            }
        } else {
            switch (rtype) {
                case 1:
                    setAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings screen for this package. Its
                                // result comes back to onActivityResult under request code 50,
                                // which resumes the flow.
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.dortario.burungnuri"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    //
    //	sets the selected item as one of the three sound types (ringtone,
    //	notification sound, alarm).
    //
    private void setAsSound(int position, int ringtoneType) {
        //	this won't work unless we have external storage.
        //
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position)
                        ? playlist.itemAt(position) : null;

                if (item != null) {
                    //	a live stream can't be set as a sound.
                    //
                    if (!item.streamInfo.isLive()) {
                        if (hasCellularService() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            // SetRingtoneService does the work from the item, the playlist folder
                            // and the RingtoneManager type; its outcome is broadcast to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dortario.burungnuri.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dortario.burungnuri.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dortario.burungnuri.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;

        // Modes are read from one preference file shared by this code. A stored name that is not a
        // ShuffleMode constant makes valueOf throw; with no stored value the default is
        // SEQUENTIAL.
        SharedPreferences preferences = getSharedPreferences("com.dortario.burungnuri.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;

        SharedPreferences preferences = getSharedPreferences("com.dortario.burungnuri.AudioActivity", Context.MODE_PRIVATE);
        // Same for repeat mode under REPEAT_MODE, with OFF as the default.
        if (preferences != null) {
            mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                    RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE only recolors the current icon with the active tint. The other modes set the
            // shuffle icon with the inactive tint.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reshuffles our playlist each time; turning it off only changes
            // the mode.
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                //	reuse our shuffle order when it fits the service's
                //	playlist, otherwise shuffle it separately.
                //
                boolean copied = false;
                // The service's list reuses our shuffle order when the sizes fit, so both follow
                // the same sequence. Example: 10 entries against 10 service items are copied; 10
                // against 8 make the service list shuffle on its own. A service list with null or
                // no items also takes the copy.
                if (playlist != null) {
                    if ((playlist.shuffleOrder != null)
                            && ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0)
                            || (playlist.shuffleOrder.size() == servicePlaylist.items.size()))) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        copied = true;
                    }
                }

                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // The mode is saved with commit, which writes synchronously, so a following getShuffleMode
        // already reads it.
        SharedPreferences preferences = getSharedPreferences("com.dortario.burungnuri.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            // ONE_TRACK is the only mode with the repeat-one icon. OFF and unknown modes get the
            // inactive tint; the two repeating modes get the active tint.
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(RepeatMode mode, String message) {
        // Repeat mode is pushed to the service as well as our playlist, so a running track follows
        // it at once.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getSharedPreferences("com.dortario.burungnuri.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateModeIndicators() {
        // Both icons are drawn from the stored preferences, not from either playlist.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            // Passing an empty or null text shows nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    //
    //	saves the current list position to the preferences.
    //
    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 (no fully visible row) is stored as 0. refreshPlaylistView reads listIndex back
            // to scroll the list.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // The playback state name and current index are saved along with the
                        // scroll position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    //
    //	shows or hides the actionbar progress bar.
    //
    final private void showActionProgress() {
        // Without a menu item yet, the request is recorded in actionProgressPending and carried
        // out in onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            actionProgressPending = false;
        } else {
            actionProgressPending = true;
        }
    }

    final private void hideActionProgress() {
        if (refreshItem != null) {
            // Clears the spinner, and also any deferred request so it doesn't reappear with the
            // next menu.
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        actionProgressPending = false;
    }

    //
    //	tints the controls; -1 takes the tint from the toolbar theme.
    //
    private void applyColorTheme(int selectedColor) {
        // The active tint is the control color for the toolbar theme's text color, or the given
        // swatch color. The inactive tint starts equal to it and becomes a secondary control color
        // when a toolbar theme exists. Play, pause, skip and the labels use the active tint; the
        // mode icons use the inactive one.
        if (selectedColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeTint = ThemeUtils.getControlColor(ThemeUtils.getThemeTextColor(this, toolbarTheme));
            }
        } else {
            activeTint = selectedColor;
        }

        inactiveTint = activeTint;

        int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getSecondaryControlColor(ThemeUtils.getThemeTextColor(this, toolbarTheme), activeTint);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    //
    //	fills the list with the current playlist, restores the list
    //	position and plays the first track if that is pending.
    //
    private void refreshPlaylistView() {
        // Cache sync is attempted first, since a playlist may have just arrived.
        startCacheSync();
        if (recyclerView != null) {
            // The adapter is created once; later playlists are handed to it, which keeps the
            // existing RecyclerView wiring.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // The first track plays automatically only when playback is pending and the service is
            // stopped, or paused on another list.
            if (pendingRefresh && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    //
    //	hands the new playlist to the service, keeping the track that the
    //	service is on.
    //
    final private void setCurrentPlaylistFromReceiver(Playlist playlist) {
        // Gives the service the new list while keeping the service's current track selected in it.
        // If the service's list is not isSameAs the new one, the method returns without handing it
        // over. When the service has no list, the new one is given directly.
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();

                // this.playlist is compared field by field with the service's list, unless they
                // are the same object.
                Playlist current = this.playlist;
                boolean same;
                if (current == servicePlaylist) {
                    same = true;
                } else if (current != null) {
                    // A null activity playlist counts as different.
                    same = ObjectUtils.equal(servicePlaylist.className, current.className)
                            && ObjectUtils.equal(servicePlaylist.key, current.key)
                            && ObjectUtils.equal(servicePlaylist.updateMode, current.updateMode)
                            && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtils.equal(servicePlaylist.shuffleDefault, current.shuffleDefault)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.repeatDefault, current.repeatDefault)
                            && ObjectUtils.equal(servicePlaylist.items, current.items)
                            && ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
                } else {
                    same = false;
                }

                if (!same) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    //	find the service's current item in the new playlist,
                    //	first by item, then by file name.
                    //
                    int index = servicePlaylist.currentIndex();
                    found: {
                        if ((index == -1) || !AudioItem.areEqual(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                foundItem: {
                                    if ((playlist.items != null) && (item != null)) {
                                        int size = playlist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (item.equals(playlist.items.get(index))) {
                                                break foundItem;
                                            }
                                        }
                                    }
                                    index = -1;
                                }

                                if (index == -1) {
                                    String fileName = item.fileName;
                                    if ((playlist.items != null) && (fileName != null)) {
                                        int size = playlist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (fileName.equalsIgnoreCase(playlist.items.get(index).fileName)) {
                                                break found;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                            } else {
                                index = -1;
                            }
                        }
                    }

                    // Only a valid index is applied, so a track missing from the new list leaves
                    // its cursor unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state, so rows and the saved state
                // reflect what is actually playing.
                playlist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(playlist);
            audioService.currentIndex = 0;
        }
    }

    //
    //	loads the saved playlist.
    //
    private void loadPlaylist(long maxAge) {
        // The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.dortario.burungnuri.Audio169092.PlaylistManager.action.LOAD", null, this, Audio169092_PlaylistManager.class);
        intent.putExtra("com.dortario.burungnuri.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dortario.burungnuri.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    //
    //	asks the playlist manager to build the playlist from the track
    //	resources and save it afterwards.
    //
    private void expandPlaylist() {
        Intent intent = new Intent("com.dortario.burungnuri.Audio169092.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio169092_PlaylistManager.class);
        // The builder has no tracks. The manager gets the four resource ids and builds the tracks
        // itself, then saves the file because SAVE_AFTER_EXPANDING is true.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = PLAYLIST_KEY;
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleDefault = getShuffleMode();
        builder.repeatDefault = getRepeatMode();
        builder.className = getClass().getName();
        // The playlist goes through Audio169092_PlaylistManager.setCurrentPlaylist rather than the
        // intent, and it is set before the service is started.
        Audio169092_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dortario.burungnuri.PlaylistManager.extra.FILES_RES_ID", R.array.Audio169092_track_files);
        intent.putExtra("com.dortario.burungnuri.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio169092_track_titles);
        intent.putExtra("com.dortario.burungnuri.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio169092_track_descriptions);
        intent.putExtra("com.dortario.burungnuri.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio169092_track_types);
        intent.putExtra("com.dortario.burungnuri.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dortario.burungnuri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        showActionProgress();
    }

    //
    //	saves the playlist to disk.
    //
    private void savePlaylist() {
        Intent intent = new Intent("com.dortario.burungnuri.Audio169092.PlaylistManager.action.SAVE", null, this, Audio169092_PlaylistManager.class);
        intent.putExtra("com.dortario.burungnuri.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The list to save is placed in the manager's static slot before the SAVE intent is sent.
        Audio169092_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    //
    //	shows the track info dialog for the item.
    //
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Fetch state is cleared right away; the dialog changes are posted to the handler so they
        // run on the main thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                }
            });
        }
    }

    //
    //	stores the track info shown by the track info dialog.
    //
    private void setTrackInfo(AudioItem item, DownloadResult result) {
        // With a real result, the title gains the result's description after a blank line. The
        // stream-status section lists online or offline, current and total listeners, peak,
        // maximum and bitrate, one per line. Example: description "Live" makes the title the item
        // title, two line separators, then "Live".
        if ((result != null) && (result != DownloadResult.none())) {
            String lineSeparator = System.getProperty("line.separator");

            if (result.getDescription().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getDescription();
            } else {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast = ((result.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                    getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.totalListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always emptied here, so refreshTrackInfo hides those
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewHtml(String url) {
        // A null URL counts as not new, so a live item without a file name opens the dialog
        // without a fetch.
        if ((url != null) && !url.equals(lastBadHtml)) {
            return true;
        }

        return false;
    }

    private boolean isCachedOnDisk(String fileName) {
        // Cached only when the cache service is bound, the name is non-empty, and the file at the
        // cache service's path exists.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener);
        // Both buttons share one listener, which tells them apart by the button id passed to
        // onClick.
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    //
    //	updates the seek bar's position while playing.
    //
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Repeats every second while playing. Each run writes the service position into the
            // bar and the time label, and posts the next run only if playback continues.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    //	schedule the next update while playing.
                    //
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    //
    //	blinks the current time while paused.
    //
    private BlinkScheduler blinkTask = new BlinkScheduler(new Runnable() {
        // Each run flips the current-time view between visible and invisible; BlinkScheduler
        // supplies the handler and delay that repeat it.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleVisible = !titleVisible;
            }
        }
    });

    //
    //	builds the "listening to" text for the item: its title with
    //	artist, album and year, or its file name.
    //
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            // With a title: artist, album and year are added in brackets, separated by commas, and
            // the file name is appended after a space. Without a title, the file name alone is
            // used. Example: "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". The
            // result is always wrapped in listening_to.
            text = item.title;

            if ((text != null) && (text.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean weHaveArtist = ((artist != null) && (artist.length() > 0));
                boolean weHaveAlbum = ((album != null) && (album.length() > 0));
                boolean weHaveYear = ((year != null) && (year.length() > 0));

                if (weHaveArtist || weHaveAlbum || weHaveYear) {
                    text += " (";
                    if (weHaveArtist) {
                        text += artist;

                        if (weHaveAlbum) {
                            text += ", " + album;
                        }
                        if (weHaveYear) {
                            text += ", " + year;
                        }
                    } else if (weHaveAlbum) {
                        text += album;

                        if (weHaveYear) {
                            text += ", " + year;
                        }
                    } else if (weHaveYear) {
                        text += year;
                    }
                    text += ")";
                }

                if (item.hasFileName()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.fileName;
                }
            } else {
                if ((item.fileName != null) && (item.fileName.length() > 0)) {
                    text = item.fileName;
                } else {
                    text = "";
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    //	views of the music controls.
    //
    private SeekBar seekBar;

    /**
     * Looked up lazily by the setters, and, except for the two buttons, cleared again in onStop.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    //	to save/restore the results of track info.
    //
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description, saved and restored with the instance state and
     * reset to 0 for each new result.
     */
    int trackInfoScrollY;

    /**
     * Values shown by the track-info dialog. They are filled by setTrackInfo, saved with the
     * instance state, and cleared by clearTrackInfo.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Compared in isNewHtml to skip a repeat fetch of the same live page. volatile makes a write
     * from any thread visible to that main-thread check.
     */
    volatile String lastBadHtml;

    //	variables used to get and show track info.
    //
    boolean showingTrackInfo;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * The refresh menu item, null when the menu hasn't been created or the item was removed. The
     * spinner methods check it for null.
     */
    private MenuItem refreshItem;
    /**
     * Last title text shown; saved and restored so the title survives recreation.
     */
    private String statusText;
}
