/*
 * Ties each ImageView to the last loader created for it through a shared weak map. Every
 * main-thread update checks that map, so a superseded load is not cancelled; its result is simply
 * discarded. Decoding runs on the shared AsyncTask thread pool, and both the placeholder and the
 * result are applied on the main looper. Nothing is cached, so every load reads the file again.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads a picture file into an ImageView. The constructor starts the work: the placeholder (if any)
 * is shown at once, the file is decoded off the main thread, sampled down to about the requested
 * width, and the result is set on the view on the main thread. It may be created from any thread.
 * When several loads target the same view, only the latest one is shown.
 */
public class ImageLoader {

    /**
     * The latest loader started for each view, so an older load that finishes late is dropped.
     */
    private static final Map<ImageView, ImageLoader> latestLoads = new WeakHashMap<>();

    /**
     * Used to post work from the decoding thread, or from a caller off the main thread, to the
     * main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Weak, so a pending decode does not keep a discarded view alive; a collected view is skipped.
     */
    private final WeakReference<ImageView> targetRef;
    private final String filePath;
    private final int reqWidth;

    /**
     * @param target      the view that receives the picture
     * @param filePath    path of the picture file; null, empty or undecodable leaves the placeholder
     * @param reqWidth    width in pixels the picture is shown at; 0 or less decodes at full size
     * @param placeholder shown until the picture is decoded, or null to keep the current image
     */
    public ImageLoader(ImageView target, String filePath, int reqWidth, final Bitmap placeholder) {
        this.targetRef = new WeakReference<>(target);
        this.filePath = filePath;
        this.reqWidth = reqWidth;

        // With no target, nothing is registered and no work starts.
        if (target == null) return;

        // Synchronized because constructors may run on any thread while the checks run on the main
        // thread.
        synchronized (latestLoads) {
            // Replacing the previous entry makes every pending update of the older loader fail its
            // isLatestFor check.
            latestLoads.put(target, this);
        }

        if (placeholder != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    ImageView view = targetRef.get();
                    // The check is repeated here because a newer load may have been registered
                    // before this posted runnable runs.
                    if (view != null && isLatestFor(view)) view.setImageBitmap(placeholder);
                }
            });
        }

        // Even without a file this loader stays registered as the latest, so any older load for
        // the view is still suppressed.
        if (filePath == null || filePath.isEmpty()) return;

        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode();
                // On a failed decode the view keeps the placeholder or whatever image it had.
                if (bitmap == null) return;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ImageView view = targetRef.get();
                        if (view != null && isLatestFor(view)) view.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    private boolean isLatestFor(ImageView view) {
        synchronized (latestLoads) {
            return latestLoads.get(view) == this;
        }
    }

    private static void runOnMainThread(Runnable runnable) {
        // On the main thread the placeholder is set synchronously, before the constructor returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Reads the picture size first, then decodes with the largest power-of-two sample size that
     * keeps the width at or above reqWidth (a 4000 px photo shown at 900 px is decoded at 1000 px).
     */
    private Bitmap decode() {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            // A bounds-only decode returns no pixels; a non-positive size means the file could not
            // be read as an image.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                AppUtils.logDebug("ImageLoader: cannot read " + filePath);
                return null;
            }

            int sampleSize = 1;
            if (reqWidth > 0) {
                // Only the width is considered. For example, with 3000 px and reqWidth 1000, 1500
                // ≥ 1000 gives 2, then 750 < 1000 stops, so the picture is decoded at 1500 px.
                while (options.outWidth / (sampleSize * 2) >= reqWidth) {
                    sampleSize *= 2;
                }
            }

            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            return BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError error) {
            AppUtils.logDebug("ImageLoader: out of memory for " + filePath);
            return null;
        }
    }
}
