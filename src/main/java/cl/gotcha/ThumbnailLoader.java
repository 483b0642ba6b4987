package cl.gotcha;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.support.v4.provider.DocumentFile;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class ThumbnailLoader {

    // In-memory thumbnail cache
    private LruCache<String, Bitmap> memoryCache;

    // On-disk thumbnail cache
    private DiskLruCache diskLruCache;

    private final int IO_BUFFER_SIZE = 8192;


    //Keeps track of images
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(
            new WeakHashMap<ImageView, String>());

    private int THUMBNAIL_SIZE = 200;

    private Context context;

    /**
     * The context passed in is used only for setup; the application context is kept so that
     * background tasks do not hold on to an Activity.
     */
    public ThumbnailLoader(Context context, int thumbnail_size) {
        init(context);
        this.context = context.getApplicationContext();
        THUMBNAIL_SIZE = thumbnail_size;
    }

    private void init(Context context) {
        // Get memory class of this device, exceeding this amount will throw an
        // OutOfMemory exception.
        final int memClass = ((ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE)).getMemoryClass();


        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = 1024 * 1024 * memClass / 8;
        // For example, a memory class of 64 gives 64 * 1024 * 1024 / 8 = 8 MiB.
        Log.i("ImageLoader", "CacheSize:" + (cacheSize / 1024d / 1024d) + "MB");

        memoryCache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes are in bytes to match the byte budget above. For example, a 200x150
                // ARGB_8888 bitmap is 800 * 150 = 120000 bytes.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };

        try {
            final File diskCacheDir = context.getCacheDir();
            // The disk cache holds one JPEG per key in the app cache directory, capped at 1 MiB.
            // If opening fails, the field stays null.
            diskLruCache = DiskLruCache.open(
                    diskCacheDir, 1 /* appVersion */, 1 /* valueCount per key */, 1024 * 1024 * 1);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    public void displayImage(DocumentFile documentFile, ImageView imageView) {
        //Keeps track of image to imageview
        imageViews.put(imageView, documentFile.getUri().toString());


        // The latest file put for a view wins. A task started for an earlier file sees the
        // mismatch and drops its result.
        Log.d("ImageLoader", "ImageViews:" + imageViews.values().toString());

        //Check if image is in cache
        Bitmap bitmap = memoryCache.get(documentFile.getUri().toString());
        if (bitmap != null) {
            // A memory hit is applied at once. Unlike the async path, it leaves the view's
            // visibility unchanged.
            imageView.setImageBitmap(bitmap);
        } else {
            queuePhoto(documentFile, imageView);

        }
    }


    private void queuePhoto(DocumentFile documentFile,
                            ImageView imageView) {

        // The third argument is never read by doInBackground.
        new LoadBitmapTask().execute(documentFile, imageView, null);
    }


    private String getIdentifier(DocumentFile documentFile) {
        // The disk key is the MD5 of the file's URI in hex, as the disk cache takes only
        // [a-z0-9_-]{1,64} and equal names may stand in different folders. The memory cache
        // uses the URI itself.
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                    .digest(documentFile.getUri().toString().getBytes("UTF-8"))));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

   /*
    * Disk Cache Helper functions
   **/

    private Bitmap getFromDiskCache(DocumentFile documentFile) {
        DiskLruCache.Snapshot snapshot = null;
        Bitmap bitmap = null;
        try {
            snapshot = diskLruCache.get(getIdentifier(documentFile));
            if (snapshot == null) {
                return null;
            } else {
                final InputStream in = snapshot.getInputStream(0);
                if (in != null) {
                    final BufferedInputStream buffIn = new BufferedInputStream(in, IO_BUFFER_SIZE);
                    // The stream is decoded fully before the snapshot is closed in finally. A miss
                    // or an IOException returns null.
                    bitmap = BitmapFactory.decodeStream(buffIn);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (snapshot != null) {
                snapshot.close();
            }
        }
        return bitmap;
    }

    private boolean writeBitmapToFile(Bitmap bitmap, DiskLruCache.Editor editor)
            throws IOException {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(editor.newOutputStream(0), IO_BUFFER_SIZE);
            // JPEG drops any alpha channel. The stream is closed even if compress throws.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    public void putInDiskCache(String identifier, Bitmap data) {
        DiskLruCache.Editor editor = null;
        try {
            // DiskLruCache returns null while another edit of the same key is open, so this write
            // is skipped.
            editor = diskLruCache.edit(identifier);
            if (editor == null) {
                return;
            }
            if (writeBitmapToFile(data, editor)) {
                diskLruCache.flush();
                editor.commit();
            } else {
                editor.abort();
            }
        } catch (IOException | RuntimeException e) {
            try {
                if (editor != null) {
                    // An aborted edit leaves no partial entry. Failures are not reported to the
                    // caller.
                    editor.abort();
                }
            } catch (IOException ignored) {
            }
        }
    }

    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;


            // Calculate the largest inSampleSize value that is a power of 2 and keeps the
            // width larger than the requested width.
            while ((halfWidth / inSampleSize) > reqWidth) {
                // Only the width is considered. For example, a width of 4000 with reqWidth 200
                // gives a halfWidth of 2000, so the factor doubles to 16, and 4000 / 16 = 250
                // stays at or above 200.
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    private Bitmap decodeBitmapEfficently(FileDescriptor fileDescriptor) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This pass only fills outWidth and outHeight; no pixels are decoded.
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        options.inSampleSize = calculateInSampleSize(options, THUMBNAIL_SIZE);


        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // The result's width lies between THUMBNAIL_SIZE and about twice that. It is not scaled to
        // an exact size.
        return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

    }

    /*
    * Execution scheduling
   **/

    class LoadBitmapTask extends AsyncTask<Object, Void, Bitmap> {
        /**
         * This is set on the worker thread and read in onPostExecute; AsyncTask makes it visible
         * on the UI thread.
         */
        private PhotoToLoad mPhoto;

        @Override
        protected Bitmap doInBackground(Object... objects) {
            mPhoto = new PhotoToLoad((DocumentFile) objects[0], (ImageView) objects[1]);
            //Returns if this imageview has been reused
            if (imageViewReused(mPhoto)) {
                return null;
            }

            Bitmap bmp = getBitmap(mPhoto.documentFile);
            if (bmp == null) {
                return null;
            } else {
                // The bitmap is cached even if the view is later found rebound, so the next
                // display of this file hits memory.
                memoryCache.put(mPhoto.documentFile.getUri().toString(), bmp);
            }
            return bmp;

        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The view may have been rebound while decoding ran.
            if (imageViewReused(mPhoto)) {
                return;
            }
            if (bitmap != null) {
                mPhoto.imageView.setImageBitmap(bitmap);
                mPhoto.imageView.setVisibility(View.VISIBLE);
            }
        }
    }

    /*
   * Get Bitmap object from disk cache or from the file itself
  **/

    private Bitmap getBitmapFromFile(DocumentFile documentFile) {
        Bitmap bitmap = null;
        String type = documentFile.getType();
        // The disk cache is checked first; a miss falls through to the MIME type prefix. Any other
        // type returns null.
        bitmap = getFromDiskCache(documentFile);

        if (bitmap != null) {
            Log.d("Gotcha", "thumbnail from disk cache");
        } else if (type.indexOf("video") == 0) {
            try {
                ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver()
                        .openFileDescriptor(documentFile.getUri(), "r");
                if (parcelFileDescriptor == null) {
                    throw new Exception("ParcelFileDescriptor null");
                }
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(parcelFileDescriptor.getFileDescriptor());

                    // A negative time lets the retriever return any frame it considers
                    // representative.
                    bitmap = retriever.getFrameAtTime(-1);
                } finally {
                    parcelFileDescriptor.close();
                    retriever.release();
                }
                // Video frames are scaled after decoding, while images are subsampled during
                // decoding.
                bitmap = getScaledBitmap(bitmap);
                putInDiskCache(getIdentifier(documentFile), bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type.indexOf("image") == 0) {

            try {
                ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver()
                        .openFileDescriptor(documentFile.getUri(), "r");
                if (parcelFileDescriptor == null) {
                    throw new Exception("ParcelFileDescriptor null");
                }
                try {
                    bitmap = decodeBitmapEfficently(parcelFileDescriptor.getFileDescriptor());
                } finally {
                    parcelFileDescriptor.close();
                }
                putInDiskCache(getIdentifier(documentFile), bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return bitmap;
    }

    private Bitmap getScaledBitmap(Bitmap bit) {
        if (bit == null) return null;
        int realSizeX = bit.getWidth();
        int realSizeY = bit.getHeight();
        if (realSizeX > THUMBNAIL_SIZE) {
            // Scale down to the thumbnail width, keeping the aspect ratio
            float widthFactor = (float) THUMBNAIL_SIZE / realSizeX;
            // For example, 1920x1080 with THUMBNAIL_SIZE 200 gives a factor of about 0.104 and a
            // result of 200x113.
            int newSizeX = Math.round(realSizeX * widthFactor);
            int newSizeY = Math.round(realSizeY * widthFactor);
            return Bitmap.createScaledBitmap(bit, newSizeX, newSizeY, true);
        } else {
            // Bitmaps no wider than THUMBNAIL_SIZE are returned as the same instance.
            return bit;
        }
    }

    private Bitmap getBitmap(DocumentFile documentFile) {
        Bitmap bmp = null;
        try {
            bmp = getBitmapFromFile(documentFile);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bmp;
    }


    /**
     * Check if imageview reused for another image
     */
    private boolean imageViewReused(PhotoToLoad photoToLoad) {
        String tag = imageViews.get(photoToLoad.imageView);
        // A missing entry counts as reused. Matching is by URI, so equal names from
        // different folders count as different images.
        if (tag == null || !tag.equals(photoToLoad.documentFile.getUri().toString())) {
            return true;
        }
        return false;
    }

    private class PhotoToLoad {
        public final DocumentFile documentFile;
        public final ImageView imageView;

        public PhotoToLoad(DocumentFile documentFile, ImageView imageView) {
            this.documentFile = documentFile;
            this.imageView = imageView;
        }
    }
}
