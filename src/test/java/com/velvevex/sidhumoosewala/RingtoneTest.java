/*
 * Drives the ringtone, notification and alarm entries of Audio359010's context menu and checks
 * what they start or refuse. Each test starts from a two-track screen: a bundled asset at row 0
 * and a stream at row 1. Results are read from three places: the SetRingtoneService result
 * broadcasts collected in `broadcasts`, the started-service queue, and toasts or dialogs. Groups
 * 1, 2 and 3 are used as ringtone, notification sound and alarm, as the messages asserted below
 * show.
 */
package com.velvevex.sidhumoosewala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Set as ringtone, notification sound or alarm through the context menu of Audio359010. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Granted only in the tests that need the copy to go ahead; deniedStorageSetsNothing leaves it
     * ungranted so the screen must ask.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions of every result broadcast in arrival order, so a test can check that exactly one,
     * and which one, was sent.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Audio359010 activity;

    @Before
    public void setUp() {
        // Mounted external storage, so the copy into shared storage can go ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        this.activity = TrackInfoTest.screen(new String[]{"track_1.wav", "http://127.0.0.1:9/live"},
                new String[]{"Bundled", "Live"}, new String[]{"asset", "stream"});
        IntentFilter filter = new IntentFilter("com.velvevex.sidhumoosewala.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.velvevex.sidhumoosewala.SetRingtoneService.ERROR");
        // IntentFilter matches only when it lists every category of the intent, and the service's
        // broadcasts carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                RingtoneTest.this.broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** The SetRingtoneService intent the screen started, if any. */
    private Intent ringtoneIntent() {
        // Drains the started-service queue up to the first SetRingtoneService intent; any other
        // intents before it are consumed and lost. Returns null once the queue is empty.
        for (Intent intent = shadowOf(this.app).getNextStartedService(); intent != null; intent = shadowOf(this.app).getNextStartedService()) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void ringtoneCopiesTheTrackAndMakesItTheDefault() throws Exception {
        shadowOf(this.app).grantPermissions(STORAGE);
        this.activity.onContextItemSelected(TrackInfoTest.item(1, 0));
        // A new ServiceHost delivers the queued SetRingtoneService intent and runs its work until
        // the result broadcast is sent.
        new ServiceHost().run();
        // Exactly one broadcast and no ERROR: the copy and the default-ringtone setting both
        // succeeded.
        assertEquals("[com.velvevex.sidhumoosewala.SetRingtoneService.RINGTONE_SET]", this.broadcasts.toString());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(this.app, RingtoneManager.TYPE_RINGTONE);
        try (Cursor entry = this.app.getContentResolver().query(ringtone, null, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertEquals("track_1.wav", entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertTrue(entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(Environment.DIRECTORY_RINGTONES));
            assertEquals(1, entry.getInt(entry.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
        }
        // The byte count still available is compared, not the contents, for the copy and the
        // bundled asset it came from.
        try (InputStream copy = this.app.getContentResolver().openInputStream(ringtone);
                InputStream track = this.app.getAssets().open("Audio359010/playlist_826981_702461_359010/track_1.wav")) {
            assertEquals(track.available(), copy.available());
        }
    }

    @Test
    public void withoutWriteSettingsTheScreenAsksForIt() {
        AppOpsManager appOps = (AppOpsManager) this.app.getSystemService(Context.APP_OPS_SERVICE);
        // Setting the app-op mode to errored makes the screen treat the write-settings grant as
        // missing.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), this.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        this.activity.onContextItemSelected(TrackInfoTest.item(3, 0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(this.activity.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's click handler is posted to the main looper, so the looper is idled before
        // the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(this.activity).getNextStartedActivity().getAction());
        // Only the settings screen is opened; no ringtone work starts.
        assertNull(this.ringtoneIntent());
    }

    @Test
    public void deniedStorageSetsNothing() {
        this.activity.onContextItemSelected(TrackInfoTest.item(1, 0));
        // With storage not granted, the screen requests it instead of starting the service.
        assertEquals(STORAGE, shadowOf(this.activity).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 1 answers the request made above; a denial must not start the service.
        this.activity.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(this.ringtoneIntent());
    }

    @Test
    public void liveStreamsAndPhonesWithoutTelephonyAreRefused() {
        shadowOf(this.app).grantPermissions(STORAGE);
        // Row 1 is the stream, which cannot be set as a notification sound; the toast names the
        // sound kind.
        this.activity.onContextItemSelected(TrackInfoTest.item(2, 1));
        assertEquals(this.activity.getString(R.string.unable_to_set_live_stream, this.activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        TelephonyManager telephony = (TelephonyManager) this.app.getSystemService(Context.TELEPHONY_SERVICE);
        // A phone type of NONE makes the ringtone entry refuse, with the wifi message.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        this.activity.onContextItemSelected(TrackInfoTest.item(1, 0));
        assertEquals(this.activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // Draining here leaves the queue empty, so the next check only sees what the alarm entry
        // starts.
        assertNull(this.ringtoneIntent());
        this.activity.onContextItemSelected(TrackInfoTest.item(3, 0));
        // The alarm entry, group 3, still starts the service on a device without telephony.
        assertNotNull(this.ringtoneIntent());
    }
}
