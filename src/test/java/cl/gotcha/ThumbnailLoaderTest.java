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
import java.io.FileOutputStream;
import java.io.OutputStream;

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
        // A request of 200 from 4000 wide: 16 gives 250, while 32 would give 125. From 800: 2
        // gives 400, while 4 would only reach 200. From 200, no reduction is made.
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
        // Returns null when nothing was shown, for example when the file does not decode.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void thumbnailComesFromMemoryThenFromDiskOnceTheFileIsGone() throws Exception {
        // Decoding runs on the calling thread, so idling the main looper is enough to show the
        // result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File photo = GalleryManagerTest.image(folder.getRoot(), "My Photo (1).JPG");
        DocumentFile file = DocumentFile.fromFile(photo);

        ThumbnailLoader loader = new ThumbnailLoader(app, 200);
        Bitmap first = display(loader, file, app);
        // An 800-wide image with a request of 200 decodes at sample size 2, giving 400 wide.
        assertEquals(400, first.getWidth());

        // A different 300×200 image with the same file name in another folder. Both a fresh loader
        // and the first one must show this image, not the cached first one.
        File other = new File(folder.newFolder("other"), photo.getName());
        try (OutputStream out = new FileOutputStream(other)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        DocumentFile sameName = DocumentFile.fromFile(other);
        assertEquals(300, display(new ThumbnailLoader(app, 200), sameName, app).getWidth());
        assertEquals(300, display(loader, sameName, app).getWidth());

        assertTrue(photo.delete());
        // The file is gone, yet the same loader hands back the very same Bitmap from memory.
        assertSame(first, display(loader, file, app));

        // A new loader has an empty memory cache but still finds the deleted file's thumbnail on
        // disk. A file that never existed gives no image.
        Bitmap fromDisk = display(new ThumbnailLoader(app, 200), file, app);
        assertEquals(400, fromDisk.getWidth());
        assertNull(display(new ThumbnailLoader(app, 200),
                DocumentFile.fromFile(new File(folder.getRoot(), "other.jpg")), app));
    }

    @Test
    public void decodingImagesAndVideosLeavesNoFileOpen() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ThumbnailLoader loader = new ThumbnailLoader(app, 200);
        File photo = GalleryManagerTest.image(folder.getRoot(), "a.jpg");
        File video = folder.newFile("b.mp4");
        // Counts this process's open descriptors before and after decoding. The empty b.mp4
        // exercises the video path, which fails to decode.
        int open = new File("/proc/self/fd").list().length;
        display(loader, DocumentFile.fromFile(photo), app);
        display(loader, DocumentFile.fromFile(video), app);
        assertEquals(open, new File("/proc/self/fd").list().length);
    }
}
