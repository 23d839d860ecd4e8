package android.support.v4.f;

import android.util.LruCache;

/**
 * Stand-in for the support library's LRU cache, under the short names the app calls: a(key) gets,
 * a(key, value) puts. It hands on to the framework's android.util.LruCache.
 */
public class d<K, V> {
    private final LruCache<K, V> cache;

    public d(int maxSize) {
        cache = new LruCache<K, V>(maxSize);
    }

    public final V a(K key) {
        return cache.get(key);
    }

    public final V a(K key, V value) {
        return cache.put(key, value);
    }
}
