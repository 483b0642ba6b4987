package cl.gotcha;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.provider.DocumentFile;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void sampleSizeIsTheLargestPowerOfTwoKeepingTheWidthAboveTheRequest() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outHeight = 3000;
        options.outWidth = 4000;
        assertEquals(16, ThumbnailLoader.calculateInSampleSize(options, 200));
        options.outWidth = 800;
        assertEquals(2, ThumbnailLoader.calculateInSampleSize(options, 200));
        options.outWidth = 200;
        assertEquals(1, ThumbnailLoader.calculateInSampleSize(options, 200));
    }

    private static Bitmap display(ThumbnailLoader loader, DocumentFile file, Context context) {
        ImageView view = new ImageView(context);
        loader.displayImage(file, view);
        shadowOf(Looper.getMainLooper()).idle();
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void thumbnailComesFromMemoryThenFromDiskOnceTheFileIsGone() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File photo = GalleryManagerTest.image(folder.getRoot(), "my photo.jpg");
        DocumentFile file = DocumentFile.fromFile(photo);

        ThumbnailLoader loader = new ThumbnailLoader(app, 200);
        Bitmap first = display(loader, file, app);
        assertEquals(400, first.getWidth());
        assertTrue(new File(app.getCacheDir(), "my_photo_jpg.0").exists());

        assertTrue(photo.delete());
        assertSame(first, display(loader, file, app));

        Bitmap fromDisk = display(new ThumbnailLoader(app, 200), file, app);
        assertEquals(400, fromDisk.getWidth());
        assertNull(display(new ThumbnailLoader(app, 200),
                DocumentFile.fromFile(new File(folder.getRoot(), "other.jpg")), app));
    }
}
