package cl.gotcha;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Host for the README's start command (not part of the test run): Robolectric stands in for the
 * phone. Starts the manifest's launcher activity at a phone's size, lets the screen draw a second's
 * worth of frames and writes it to target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class AppRunner {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The activity comes from the manifest's launcher entry, so the capture follows whichever
        // activity is declared there.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() runs create, start, resume and makes the activity visible, so the decor view has
        // been laid out and has a size.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // 60 passes stand for one second at 60 frames per second. Each draws over the same bitmap,
        // so only the last frame is saved.
        for (int frame = 0; frame < 60; frame++)
            screen.draw(canvas);

        // The path is relative to the working directory. FileOutputStream does not create target/,
        // so that folder must already exist.
        File png = new File("target/app-start.png").getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(png);
    }
}
