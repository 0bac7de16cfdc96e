/*
 * Tests the long-press menu that makes a track the alarm, ringtone or notification sound through
 * SetRingtoneService. `launch` builds the screen, then grants storage write permission and marks
 * external storage mounted. `longPress` reads the entries of the newest alert dialog, and `choose`
 * clicks one of them by its text. Completion is detected by `sent`, which looks for the service's
 * action among the broadcasts Robolectric has recorded, and the host's mediaStore rows show what
 * was inserted.
 */
package com.dortario.burungnuri;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.Adapter;

import com.dortario.burungnuri.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Menu entries are matched by these exact texts.
     */
    private static final String ALARM = "Set as alarm sound";
    private static final String RINGTONE = "Set as ringtone";

    private Host host;
    private Activity activity;

    private void launch() {
        host = new Host();
        activity = host.launch();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Long-presses the track and returns its context menu's entries. */
    private List<String> longPress(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The long click must report that it was handled before the dialog is read.
        assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performLongClick());
        host.settle();
        Adapter adapter = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            entries.add(adapter.getItem(i).toString());
        }
        return entries;
    }

    private void choose(int position, String entry) {
        // Looking entries up by text makes the test independent of their order; an absent entry
        // fails with its name.
        int index = longPress(position).indexOf(entry);
        assertTrue(entry, index >= 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        host.settle();
    }

    /**
     * Searches every broadcast recorded since the last clear, so an earlier success would still
     * count.
     */
    private boolean sent(String action) {
        for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            if (("com.dortario.burungnuri.SetRingtoneService." + action).equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void alarmSoundCopiesTrackAndBecomesDefault() throws Exception {
        launch();
        assertTrue(longPress(1).containsAll(List.of(RINGTONE, "Set as notification sound", ALARM)));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // With no phone type, the ringtone entry must disappear from the menu.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(longPress(1).contains(RINGTONE));

        choose(1, ALARM);
        assertTrue(host.settleUntil(() -> sent("RINGTONE_SET")));
        // Clearing makes the second wait depend on a new broadcast; after choosing the alarm
        // twice, there must still be only one media row.
        shadowOf(activity.getApplication()).clearBroadcastIntents();
        choose(1, ALARM);
        assertTrue(host.settleUntil(() -> sent("RINGTONE_SET")));
        // The copy sits in the public alarms folder under the asset's file name and must match the
        // asset byte for byte.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "nuri_call.mp3");
        assertArrayEquals(activity.getAssets().open("nuri_call.mp3").readAllBytes(), Files.readAllBytes(file.toPath()));
        assertEquals(1, host.mediaStore.rows.size());
        // The default alarm URI's id selects the inserted row, which is flagged as alarm only.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM);
        ContentValues row = host.mediaStore.rows.get(ContentUris.parseId(uri));
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Parrot Call", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals(List.of(true, false, false), List.of(row.getAsBoolean(MediaStore.Audio.Media.IS_ALARM),
                row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE), row.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION)));
    }

    @Test
    public void missingAssetBroadcastsError() {
        launch();
        // An asset that does not exist, sent straight to the service, must give ERROR, no
        // RINGTONE_SET and no media row.
        AudioItem item = new AudioItem("nuri_gone.mp3", "Gone", null, "asset");
        activity.startService(new Intent(activity, SetRingtoneService.class)
                .putExtra("com.dortario.burungnuri.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.dortario.burungnuri.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        assertTrue(host.settleUntil(() -> sent("ERROR")));
        assertFalse(sent("RINGTONE_SET"));
        assertTrue(host.mediaStore.rows.isEmpty());
    }

    @Test
    public void refusesWithoutStorageOrWriteSettings() {
        launch();
        // With storage unmounted, choosing the alarm only shows the toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(0, ALARM);
        assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = activity.getSystemService(AppOpsManager.class);
        // When the write-settings op is refused, canWrite is false. Choosing then shows a dialog
        // whose positive button requests the system write-settings screen with request code 50,
        // and nothing is inserted yet.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertFalse(Settings.System.canWrite(activity));
        choose(0, ALARM);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertEquals(50, request.requestCode);
        assertTrue(host.mediaStore.rows.isEmpty());

        // Once the op is allowed and the result returns OK, the request completes, and row 1 holds
        // track 0, Morning Song.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(host.settleUntil(() -> sent("RINGTONE_SET")));
        assertEquals("Morning Song", host.mediaStore.rows.get(1L).getAsString(MediaStore.MediaColumns.TITLE));
    }
}
