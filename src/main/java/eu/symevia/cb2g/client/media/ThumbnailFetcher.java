/*
 * Loads node thumbnails into ImageViews, first from an in-memory MemCache and otherwise by
 * decoding the file named by the node id under files/thumbnails on the AsyncTask thread pool.
 * While a load runs the ImageView holds an AsyncDrawable that weakly points at its LoadImageTask.
 * That link lets a reused ImageView cancel a stale load and lets a finished task check that the
 * view still belongs to it before setting the image.
 */
package eu.symevia.cb2g.client.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;

public class ThumbnailFetcher {

    private Context context;

    private static final String LOG_TAG = ThumbnailFetcher.class.getSimpleName();

    private MemCache thumbnailMemCache;

    public ThumbnailFetcher(Context context) {
        this.context = context;
        this.thumbnailMemCache = new MemCache();
    }

    public void fetchThumbnail(long nodeId, ImageView imageView) {
        BitmapDrawable bitmapDrawable = getBitmapFromMemCache(nodeId);

        if (bitmapDrawable != null) {
            // Bitmap found in memory cache
            imageView.setImageDrawable(bitmapDrawable);
        } else if (cancelPotentialWork(nodeId, imageView)) {
            // The placeholder is set before the task starts, so a later request for this view
            // finds the task through getLoadImageTask.
            final LoadImageTask loadImageTask = new LoadImageTask(imageView);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(loadImageTask);
            imageView.setImageDrawable(asyncDrawable);
            loadImageTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    nodeId);
        }
    }

    private BitmapDrawable getBitmapFromMemCache(long key) {
        if (thumbnailMemCache != null) {
            return thumbnailMemCache.getBitmapFromMemCache(key);
        }
        return null;
    }

    /**
     * An {@link AsyncTask} to load the thumbnail from file.
     */
    private class LoadImageTask extends AsyncTask<Long, Void, Drawable> {
        private final WeakReference<ImageView> mImageViewWeakReference;
        /**
         * Stays 0 until doInBackground runs, so a task still queued reports node 0.
         */
        private long mNodeId;

        public LoadImageTask(ImageView imageView) {
            mImageViewWeakReference = new WeakReference<ImageView>(imageView);
        }

        public long getNodeId() {
            return mNodeId;
        }

        @Override
        protected Drawable doInBackground(Long... params) {
            mNodeId = params[0];
            File dir = new File(context.getFilesDir().getAbsolutePath() + "/thumbnails");
            File file = new File(dir, Long.toString(mNodeId));
            // A missing or undecodable file gives null; nothing is cached and the view keeps the
            // AsyncDrawable placeholder.
            final Bitmap thumbnail = BitmapFactory.decodeFile(file.getAbsolutePath());
            BitmapDrawable drawable = null;
            if (thumbnail != null) {
                drawable = new BitmapDrawable(null, thumbnail);
                if (thumbnailMemCache != null) {
                    thumbnailMemCache.addBitmapToMemoryCache(mNodeId, drawable);
                }
            }
            return drawable;
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            if (isCancelled()) {
                drawable = null;
            }

            if (drawable != null) {
                final ImageView imageView = mImageViewWeakReference.get();
                // If the view was reused for another node, its drawable now points at a newer
                // task, so this older result is dropped; a collected view gives null and is
                // skipped.
                final LoadImageTask loadImageTask = getLoadImageTask(imageView);
                if (this == loadImageTask && imageView != null) {
                    imageView.setImageDrawable(drawable);
                }
            }
        }
    }

    /**
     * A Drawable subclass that stores a reference to the worker task.  Used by {@link #cancelPotentialWork(long, ImageView)}
     */
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<LoadImageTask> loadImageTaskWeakReference;

        public AsyncDrawable(LoadImageTask loadImageTask) {
            loadImageTaskWeakReference = new WeakReference<LoadImageTask>(loadImageTask);
        }

        public LoadImageTask getLoadImageTask() {
            return loadImageTaskWeakReference.get();
        }
    }

    private boolean cancelPotentialWork(long nodeId, ImageView imageView) {
        final LoadImageTask loadImageTask = getLoadImageTask(imageView);

        if (loadImageTask != null) {
            final long bitmapNodeId = loadImageTask.getNodeId();
            // If bitmapId is not yet set or it differs from nodeId
            if (bitmapNodeId == 0 || bitmapNodeId != nodeId) {
                loadImageTask.cancel(true);
                Log.d(LOG_TAG, "cancelPotentialWork - cancelled work for " + nodeId);
            } else {
                // The same work is already in progress.
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was cancelled.
        return true;
    }

    /**
     * Returns null when the view is null, shows something other than an AsyncDrawable, or its task
     * has been garbage collected.
     */
    private static LoadImageTask getLoadImageTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getLoadImageTask();
            }
        }
        return null;
    }

}
