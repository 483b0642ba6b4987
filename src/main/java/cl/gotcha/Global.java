package cl.gotcha;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;

import java.io.File;

public class Global extends Application {

    private static Global context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Keeps the application instance so the static helpers can reach preferences and the
        // content resolver; they need onCreate to have run first.
        context=this;
    }

    public static SharedPreferences getSharedPreferences(){
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static DocumentFile getDefaultDocumentFile(){
        // The default folder is a "gotcha" directory at the root of external storage; mkdirs does
        // nothing if it already exists.
        File folder=new File(Environment.getExternalStorageDirectory()+"/gotcha/");
        folder.mkdirs();
        return DocumentFile.fromFile(folder);
    }

    public static DocumentFile getSaveFolder(){
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(context);
        String aux=prefs.getString("path", "");
        DocumentFile pickedDir;
        if(!aux.isEmpty()) {
            Uri path= Uri.parse(aux);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    // Re-takes the persisted write grant on each call; a failure is only logged
                    // and the tree URI is still tried.
                    context.getContentResolver().takePersistableUriPermission(path,
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            pickedDir = DocumentFile.fromTreeUri(context, path);

            // A stored folder that no longer exists is cleared from preferences and replaced by
            // the default folder.
            if(!pickedDir.exists()) {
                prefs.edit().putString("path", "").apply();
                pickedDir = Global.getDefaultDocumentFile();
            }
        }else
            pickedDir= Global.getDefaultDocumentFile();

        // Each lookup also syncs the .nomedia marker with the showgallery setting, so every caller
        // causes this file work.
        if(shouldCreateNoMedia())
            createNomedia(pickedDir);
        else
            deleteNomedia(pickedDir);

        return pickedDir;
    }

    private static boolean shouldCreateNoMedia(){
        // showgallery defaults to true, so no .nomedia is made until the user turns it off.
        return !Global.getSharedPreferences().getBoolean("showgallery", true);
    }

    private static void deleteNomedia(DocumentFile pickedDir) {
        DocumentFile nomedia=pickedDir.findFile(".nomedia");
        if(nomedia!=null)
            nomedia.delete();
    }

    private static void createNomedia(DocumentFile pickedDir) {
        DocumentFile nomedia=pickedDir.findFile(".nomedia");
        // Only creates the marker when absent, so repeated calls do not add duplicates.
        if(nomedia==null)
            pickedDir.createFile("*/*", ".nomedia");
    }

    public static void deleteNomedia() {
        deleteNomedia(getSaveFolder());
    }

    public static void createNomedia() {
        createNomedia(getSaveFolder());
    }
}
