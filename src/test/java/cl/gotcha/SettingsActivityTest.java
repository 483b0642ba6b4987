package cl.gotcha;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Package-private so the gallery tests open the settings the same way.
     */
    static SettingsActivity openSettings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static PreferenceFragment fragment(Activity settings) {
        // The preference fragment sits in the activity's content view.
        return (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content);
    }

    private static String summary(Activity settings, String key) {
        return fragment(settings).findPreference(key).getSummary().toString();
    }

    private static ListView list(Activity settings) {
        return fragment(settings).getView().findViewById(android.R.id.list);
    }

    /** Taps the preference's row in the settings list, as the user does. */
    static void tap(Activity settings, String key) {
        ListView list = list(settings);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                // The click goes through the list with the row's real view, as a touch would.
                // Idling runs whatever the click posted, such as dialogs and activity starts.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A key that is not in the list fails here, instead of the test passing with nothing
        // tapped.
        fail("no preference " + key);
    }

    private static void press(View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The folder used when no tree is stored.
     */
    private static File saveFolder() {
        return new File(Environment.getExternalStorageDirectory(), "gotcha");
    }

    @Test
    public void everyPreferenceShowsWithItsSummary() {
        SettingsActivity settings = openSettings();
        ListView list = list(settings);
        ListAdapter adapter = list.getAdapter();
        // There are 11 rows. Adding or removing a preference changes this count.
        assertEquals(11, adapter.getCount());
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            assertFalse(((TextView) row.findViewById(android.R.id.title)).getText().length() == 0);
            assertFalse(((TextView) row.findViewById(android.R.id.summary)).getText().length() == 0);
        }
        // With no stored path, the summary names the default folder.
        assertEquals("gotcha", summary(settings, "path"));
        assertEquals(app.getString(R.string.timeout_summary_0), summary(settings, "timeout"));
        assertEquals(app.getString(R.string.bothControls_summary), summary(settings, "controls"));
    }

    @Test
    public void pickedFolderIsStoredAndNamed() throws Exception {
        // base is static and is set before the provider is registered, so every query resolves
        // under this test's temporary folder.
        TreeProvider.base = storage.getRoot();
        storage.newFolder("Fotos");
        Robolectric.setupContentProvider(TreeProvider.class, TreeProvider.AUTHORITY);
        SettingsActivity settings = openSettings();

        tap(settings, "path");
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        Uri tree = TreeProvider.treeUri("Fotos");
        // The picker's result is returned with the tree URI as its data, as the system picker
        // does.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));

        // The URI string is stored, and the summary shows the display name the provider reports.
        assertEquals(tree.toString(), prefs.getString("path", ""));
        assertEquals("Fotos", summary(settings, "path"));
    }

    @Test
    public void storedFolderThatIsGoneFallsBackToDefault() {
        TreeProvider.base = storage.getRoot();
        Robolectric.setupContentProvider(TreeProvider.class, TreeProvider.AUTHORITY);
        // A stored tree whose folder does not exist under base, so the provider returns no row for
        // it.
        prefs.edit().putString("path", TreeProvider.treeUri("Gone").toString()).commit();

        assertEquals("gotcha", summary(openSettings(), "path"));
        // On opening, the stored path is cleared and the default folder is created.
        assertEquals("", prefs.getString("path", null));
        assertTrue(saveFolder().isDirectory());
    }

    @Test
    public void timeLimitDialogMapsStepsToTenSecondsAndStoresOnOk() {
        // The dialog works in 10-second steps. 30 seconds is progress 3, and the maximum of 12
        // means 120 seconds.
        prefs.edit().putInt("timeout", 30).commit();
        SettingsActivity settings = openSettings();
        assertEquals(app.getString(R.string.timeout_summary, 30), summary(settings, "timeout"));

        tap(settings, "timeout");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar bar = dialog.findViewById(R.id.timeout);
        assertEquals(12, bar.getMax());
        assertEquals(3, bar.getProgress());
        // Moving the bar to 12 updates the dialog's text to 120 seconds before OK is pressed.
        bar.setProgress(12);
        assertEquals(app.getString(R.string.timeout_summary, 120),
                ((TextView) dialog.findViewById(R.id.textview)).getText().toString());
        press(dialog.getButton(AlertDialog.BUTTON_POSITIVE));

        // The value is stored only when OK is pressed.
        assertEquals(120, prefs.getInt("timeout", -1));
        assertEquals(app.getString(R.string.timeout_summary, 120), summary(settings, "timeout"));
    }

    @Test
    public void timeLimitZeroMeansNoLimitAndCancelStoresNothing() {
        // 50 seconds opens the bar at progress 5.
        prefs.edit().putInt("timeout", 50).commit();
        SettingsActivity settings = openSettings();

        tap(settings, "timeout");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.timeout)).setProgress(0);
        // Progress 0 means no limit and is shown with its own summary.
        assertEquals(app.getString(R.string.timeout_summary_0),
                ((TextView) dialog.findViewById(R.id.textview)).getText().toString());
        press(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(0, prefs.getInt("timeout", -1));
        assertEquals(app.getString(R.string.timeout_summary_0), summary(settings, "timeout"));

        tap(settings, "timeout");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.timeout)).setProgress(7);
        // Cancelling after moving the bar to 7, which is 70 seconds, keeps the stored 0.
        press(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(0, prefs.getInt("timeout", -1));
    }

    @Test
    public void recordAudioAsksPermissionAndTicksOnlyWhenGranted() {
        SettingsActivity settings = openSettings();
        CheckBoxPreference box = (CheckBoxPreference) fragment(settings).findPreference("record_audio");

        tap(settings, "record_audio");
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        String[] asked = request.requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked);
        // The box stays unticked while the permission request is pending.
        assertFalse(box.isChecked());

        // Results are fed in by hand. Granted ticks the box, denied unticks it, and an empty
        // result, as for a cancelled request, unticks even a box ticked in the meantime.
        settings.onRequestPermissionsResult(request.requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(box.isChecked());
        settings.onRequestPermissionsResult(request.requestCode, asked,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(box.isChecked());
        box.setChecked(true);
        settings.onRequestPermissionsResult(request.requestCode, asked, new int[0]);
        assertFalse(box.isChecked());
    }

    @Test
    public void recordAudioWithThePermissionHeldTicksWithoutAsking() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SettingsActivity settings = openSettings();
        tap(settings, "record_audio");
        // No request is made when the permission is already held.
        assertNull(shadowOf(settings).getLastRequestedPermission());
        assertTrue(((CheckBoxPreference) fragment(settings).findPreference("record_audio")).isChecked());
    }

    @Test
    public void eachPatternPreferenceVibratesItsPatternOnce() {
        SettingsActivity settings = openSettings();
        Vibrator vibrator = (Vibrator) settings.getSystemService(Context.VIBRATOR_SERVICE);
        String[] keys = {"start_pattern", "stop_pattern", "error_pattern", "ok_pattern"};
        long[][] patterns = {CameraSource.STARTED_PATTERN, CameraSource.STOPED_PATTERN,
                CameraSource.ERROR_PATTERN, CameraSource.OK_PATTERN};
        Set<String> distinct = new HashSet<>();
        for (int i = 0; i < keys.length; i++) {
            tap(settings, keys[i]);
            assertArrayEquals(patterns[i], shadowOf(vibrator).getPattern());
            // A repeat index of -1 means the pattern plays once.
            assertEquals(-1, shadowOf(vibrator).getRepeat());
            distinct.add(Arrays.toString(patterns[i]));
        }
        // All four patterns must differ, so a preference that plays another's pattern fails this
        // test.
        assertEquals(4, distinct.size());
    }

    @Test
    public void controlsSummaryFollowsTheChoice() {
        // List values are strings. The summaries show "2" is the volume buttons and "1" the
        // touchscreen.
        prefs.edit().putString("controls", "2").commit();
        SettingsActivity settings = openSettings();
        assertEquals(app.getString(R.string.volumeButtons), summary(settings, "controls"));

        tap(settings, "controls");
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picks the first choice, whose value is "1".
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("1", prefs.getString("controls", null));
        assertEquals(app.getString(R.string.touchscreen), summary(settings, "controls"));
    }

    @Test
    public void rateOpensTheStorePage() {
        SettingsActivity settings = openSettings();
        tap(settings, "playstore");
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The market link is tried first.
        assertEquals("market://details?id=cl.gotcha", store.getDataString());
    }

    @Test
    public void rateFallsBackToTheWebPageWithoutAStore() {
        String page = "https://play.google.com/store/apps/details?id=cl.gotcha";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web page resolves to an activity. checkActivities(true) makes starting an
        // unresolved intent throw, so the market link fails and the web page is opened instead.
        shadowOf(app.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        SettingsActivity settings = openSettings();
        tap(settings, "playstore");
        assertEquals(page, shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void showInGalleryOffAddsNomediaAndOnRemovesIt() {
        SettingsActivity settings = openSettings();
        // A .nomedia file in the save folder keeps media scanners out of it. Tapping twice adds it
        // and then removes it.
        File nomedia = new File(saveFolder(), ".nomedia");
        assertFalse(nomedia.exists());

        tap(settings, "showgallery");
        assertTrue(nomedia.exists());
        tap(settings, "showgallery");
        assertFalse(nomedia.exists());
    }
}
