package eu.symevia.cb2g.client.media;

import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * A memory cache of bitmaps by node id, limited to an eighth of the heap per instance.
 */
public class MemCache {

    private final LruCache<Long, BitmapDrawable> mCache;

    public MemCache() {
        int maxKBytes = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mCache = new LruCache<Long, BitmapDrawable>(maxKBytes) {
            @Override
            protected int sizeOf(Long key, BitmapDrawable value) {
                return value.getBitmap().getByteCount() / 1024 + 1;
            }
        };
    }

    public BitmapDrawable getBitmapFromMemCache(long key) {
        return mCache.get(key);
    }

    public void addBitmapToMemoryCache(long key, BitmapDrawable drawable) {
        mCache.put(key, drawable);
    }
}
