package com.dralavio.android.cache.memory;

import com.dralavio.android.cache.util.CleanerHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps values in memory and cleans itself through {@link CleanerHelper}: each entry counts as
 * one, and once there are more than the limit the oldest entries are removed.
 */
public class MemoryCache<K, V> {
    private static final long SIZE_MAX = 100;

    private final Map<K, Entry> map = new LinkedHashMap<K, Entry>();

    private final CleanerHelper.Loader<Entry, K> loader = new CleanerHelper.Loader<Entry, K>() {
        @Override
        public Entry load(K key) {
            return map.get(key);
        }
    };

    public synchronized void clean() {
        List<Entry> entities = new ArrayList<Entry>();
        List<Entry> undeletables = new ArrayList<Entry>();
        CleanerHelper.entities(loader, new ArrayList<K>(map.keySet()), entities, undeletables);
        CleanerHelper.clean(entities, undeletables, SIZE_MAX);
    }

    class Entry extends CleanerHelper.Item<K> {
        Entry(K key, long age) {
            super(key, age, 1);
        }

        @Override
        public boolean shouldDelete() {
            return false;
        }

        @Override
        public boolean canDelete() {
            return true;
        }

        @Override
        public void delete() {
            map.remove(source);
        }
    }
}
