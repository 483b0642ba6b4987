package cl.gotcha;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

public class SettingsActivity extends PreferenceActivity {

    private static final int PICK_FOLDER_CODE = 69;
    private static final int REQ_RECORD_AUDIO_PERM = 70;

    private PrefsFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragment=new PrefsFragment();
        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, fragment)
                .commit();
    }

    /**
     * Folder-picker intents fired from preferences are rerouted to startActivityForResult so the
     * chosen tree comes back to onActivityResult.
     */
    @Override
    public void startActivity(Intent intent) {
        String action=intent.getAction();
        if(action==null)
            action="";
        switch (action) {
            case Intent.ACTION_OPEN_DOCUMENT_TREE:
                // PICK_FOLDER_CODE ties the picker's result to the updatePath call below.
                super.startActivityForResult(intent, PICK_FOLDER_CODE);
                break;

            default:
                super.startActivity(intent);
                break;
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data){
        super.onActivityResult(request, result, data);

        switch(request){
            case PICK_FOLDER_CODE:
                if (result == RESULT_OK)
                    fragment.updatePath(data.getData());//saves result
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQ_RECORD_AUDIO_PERM:
                // An empty result array means the request was cancelled, which is treated as a
                // denial.
                if(grantResults.length!=0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    fragment.setRecordAudio(true);
                else
                    fragment.setRecordAudio(false);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public static class PrefsFragment extends PreferenceFragment {

        private CheckBoxPreference recordAudio;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.fragment_prefenrences);

            PreferenceScreen preference=(PreferenceScreen)getPreferenceScreen().findPreference("path");
            preference.setSummary(Global.getSaveFolder().getName());
            // Folder picking needs the document-tree picker, so the path entry is disabled below
            // API 21.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                preference.setEnabled(false);

            // A timeout of 0 gets its own summary; any other value is formatted into
            // timeout_summary.
            int time= PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("timeout", 0);
            TimeOutDialogPreference toPref=(TimeOutDialogPreference)getPreferenceScreen().findPreference("timeout");
            if(time==0)
                toPref.setSummary(R.string.timeout_summary_0);
            else
                toPref.setSummary(getActivity().getString(R.string.timeout_summary, time));


            recordAudio=(CheckBoxPreference)getPreferenceScreen().findPreference("record_audio");
            recordAudio.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    boolean retVal=true;
                    int hasPermission = ActivityCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.RECORD_AUDIO);
                    // Without permission the change is rejected and permission is requested; the
                    // box is ticked later from onRequestPermissionsResult if access is granted.
                    if(hasPermission!=PackageManager.PERMISSION_GRANTED) {
                        retVal=false;
                        String[] permission={Manifest.permission.RECORD_AUDIO};
                        ActivityCompat.requestPermissions(getActivity(), permission, REQ_RECORD_AUDIO_PERM);
                    }
                    // With permission already held the change is accepted directly.
                    return retVal;
                }
            });


            PreferenceScreen start_pattern=(PreferenceScreen)
                    getPreferenceScreen().findPreference("start_pattern");
            start_pattern.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Vibrator v=(Vibrator) getActivity().
                            getSystemService(Context.VIBRATOR_SERVICE);
                    // Plays the pattern once; -1 means no repeat. Returning false leaves click
                    // handling to the default.
                    v.vibrate(CameraSource.STARTED_PATTERN, -1);
                    return false;
                }
            });

            PreferenceScreen stop_pattern=(PreferenceScreen)
                    getPreferenceScreen().findPreference("stop_pattern");
            stop_pattern.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Vibrator v=(Vibrator) getActivity().
                                    getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(CameraSource.STOPED_PATTERN, -1);
                            return false;
                        }
                    });


            PreferenceScreen error_pattern=(PreferenceScreen)
                    getPreferenceScreen().findPreference("error_pattern");
            error_pattern.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Vibrator v=(Vibrator) getActivity().
                                    getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(CameraSource.ERROR_PATTERN, -1);
                            return false;
                        }
                    });

            PreferenceScreen ok_pattern=(PreferenceScreen)
                    getPreferenceScreen().findPreference("ok_pattern");
            ok_pattern.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Vibrator v=(Vibrator) getActivity().
                                    getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(CameraSource.OK_PATTERN, -1);
                            return false;
                        }
                    });

            ListPreference controls=(ListPreference) getPreferenceScreen().findPreference("controls");
            // Values 1, 2 and 3 map to touchscreen, volume buttons and both; any other value
            // leaves the summary unchanged.
            switch (controls.getValue()) {
                case "1":
                    controls.setSummary(R.string.touchscreen);
                    break;
                case "2":
                    controls.setSummary(R.string.volumeButtons);
                    break;
                case "3":
                    controls.setSummary(R.string.bothControls_summary);
                    break;
            }
            controls.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener(){
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // Updates the summary to the incoming value, since the stored value
                            // has not changed yet at this point.
                            switch ((String) newValue) {
                                case "1":
                                    preference.setSummary(R.string.touchscreen);
                                    break;
                                case "2":
                                    preference.setSummary(R.string.volumeButtons);
                                    break;
                                case "3":
                                    preference.setSummary(R.string.bothControls_summary);
                                    break;
                            }
                            return true;
                        }
                    });

            PreferenceScreen playstore=(PreferenceScreen)
                    getPreferenceScreen().findPreference("playstore");
            playstore.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            final String appPackageName = getActivity().getPackageName();
                            // Tries the store app first and falls back to the web page when no app
                            // handles the market URI.
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id="
                                                + appPackageName)));
                            }
                            return false;
                        }
                    });

            Preference gallery=getPreferenceScreen().findPreference("gallery");
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                gallery.setEnabled(false);

            gallery.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(getActivity(), GalleryManager.class));
                    return false;
                }
            });

            CheckBoxPreference showgallery=(CheckBoxPreference)
                    getPreferenceScreen().findPreference("showgallery");
            showgallery.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener(){
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Showing media in the gallery removes the .nomedia marker; hiding it adds the
                    // marker.
                    if(newValue.toString().equalsIgnoreCase("true"))
                        Global.deleteNomedia();
                    else
                        Global.createNomedia();
                    return true;
                }
            });
        }

        public void setRecordAudio(boolean activated){
            recordAudio.setChecked(activated);
        }

        /**
         * Takes a persistable write grant so the folder stays usable across restarts, then stores
         * the URI.
         */
        public void updatePath(Uri path){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getActivity().getContentResolver().takePersistableUriPermission(path,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            Preference pref=getPreferenceScreen().findPreference("path");

            SharedPreferences.Editor edit=pref.getEditor();
            edit.putString("path", path.toString());
            edit.apply();
            // Reads the folder back through getSaveFolder, so the summary shows the folder
            // actually in use, including the default fallback.
            pref.setSummary(Global.getSaveFolder().getName());
        }
    }
}
