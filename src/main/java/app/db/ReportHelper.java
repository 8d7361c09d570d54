package app.db;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.QuickContactBadge;

import com.service.reports.R;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads contact thumbnails for list rows on a worker thread, with a small cache. A row whose view
 * was reused for another contact meanwhile keeps the newer photo.
 */
public class ReportHelper {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LruCache<String, Bitmap> cache = new LruCache<>(64);
    private ExecutorService worker;

    public ReportHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Shows the default photo at once and the contact's thumbnail when it has been read. A
     * QuickContactBadge also opens the contact.
     */
    public void bindContactPhoto(View view, String idContact, final String thumbnailUri) {
        if (!(view instanceof ImageView))
            return;
        final ImageView image = (ImageView) view;
        if (view instanceof QuickContactBadge && idContact != null)
            ((QuickContactBadge) view).assignContactUri(Uri.parse(idContact));
        image.setTag(thumbnailUri);
        Bitmap cached = thumbnailUri != null ? cache.get(thumbnailUri) : null;
        if (cached != null) {
            image.setImageBitmap(cached);
            return;
        }
        image.setImageResource(R.drawable.default_contact);
        if (thumbnailUri == null)
            return;
        if (worker == null)
            worker = Executors.newSingleThreadExecutor();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = readBitmap(thumbnailUri);
                if (bitmap == null)
                    return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cache.put(thumbnailUri, bitmap);
                        if (thumbnailUri.equals(image.getTag()))
                            image.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    public void loadContactPhoto(View view, String idContact, String thumbnailUri) {
        bindContactPhoto(view, idContact, thumbnailUri);
    }

    public void loadThumbnail(View view, String idContact, String thumbnailUri) {
        bindContactPhoto(view, idContact, thumbnailUri);
    }

    private Bitmap readBitmap(String uri) {
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri))) {
            return in != null ? BitmapFactory.decodeStream(in) : null;
        } catch (Exception e) {
            return null;
        }
    }

    // Drops the cached photos and the photos not shown yet.
    public void clear() {
        cache.evictAll();
        handler.removeCallbacksAndMessages(null);
    }

    // Ends the worker thread.
    public void stop() {
        clear();
        if (worker != null) {
            worker.shutdownNow();
            worker = null;
        }
    }

    public void release() {
        stop();
    }
}
