/*
 * Keeps at most maxSize entries and drops the earliest-inserted entry whenever a put pushes the
 * size past the limit. Only put and get run under the private lock; every other inherited
 * operation runs without it.
 */
package ralnonor.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConcurrentMaxHashMap<K, V> extends LinkedHashMap<K, V> {
    private final int maxSize;
    private final Object mutex = new Object();

    public ConcurrentMaxHashMap(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
        // LinkedHashMap calls this after each insertion. With maxSize 512, the 513th distinct key
        // evicts the first one inserted.
        return size() > maxSize;
    }

    @Override
    public V put(K key, V value) {
        synchronized (mutex) {return super.put(key, value);}
    }

    @Override
    public V get(Object key) {
        synchronized (mutex) {return super.get(key);}
    }
}
