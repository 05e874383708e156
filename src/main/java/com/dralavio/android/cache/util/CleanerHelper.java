/*
 * Loads cached items, deletes those that are due, and trims the rest to a size cap. entities()
 * fills two caller-owned lists, one of deletable items it kept and one of items that cannot be
 * deleted. clean() then sums both lists and, if they exceed the cap, deletes items with the
 * largest age first.
 */
package com.dralavio.android.cache.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class CleanerHelper {

    /**
     * A null result makes entities() skip that source.
     */
    public interface Loader<I extends Item, S> {
        public I load(S source);
    }

    public abstract static class Item<Source> {
        protected final Source source;
        protected final long age;
        protected final long size;

        public Item(Source source, long age, long size) {
            this.source = source;
            this.age = age;
            this.size = size;
        }

        public Source source() {
            return source;
        }

        public long age() {
            return age;
        }

        public long size() {
            return size;
        }

        public abstract boolean shouldDelete();

        public abstract boolean canDelete();
        public abstract void delete();
    }

    private CleanerHelper() {
        throw new UnsupportedOperationException();
    }

    /**
     * Handles sources in order and deletes an item at once when both canDelete() and
     * shouldDelete() hold; both output lists are only appended to, never cleared.
     */
    public static <I extends Item, S> void entities(
            Loader<I, S> loader, List<S> sources, List<I> entities, List<I> undeletables) {
        for (S source : sources) {
            Thread.yield();
            I entity = loader.load(source);
            if (entity == null) continue;
            if (entity.canDelete()) {
                if (entity.shouldDelete()) {
                    entity.delete();
                } else {
                    entities.add(entity);
                }
            } else {
                undeletables.add(entity);
            }
        }
    }

    private static <I extends Item> long getSize(final List<I> list) {
        long sum = 0;
        for (final I wrappedFile : list) {
            Thread.yield();
            sum += wrappedFile.size();
        }
        return sum;
    }

    @SuppressWarnings("unchecked")
    private static <I extends Item> void cleanList(final List<I> list, final long sizeDiff) {
        // Largest age comes first, so those items are deleted first; the list passed in is
        // reordered in place.
        Collections.sort(list, new Comparator<Item>() {
            @Override
            public int compare(Item o1, Item o2) {
                Thread.yield();
                return Long.compare(o2.age(), o1.age());
            }
        });
        long sizeStep = 0;
        for (final I wrappedFile : list) {
            Thread.yield();
            // The check runs before adding, so the item that reaches the target is still deleted:
            // with a target of 20 and sizes 15 and 10, both go and 25 is freed.
            if (sizeStep >= sizeDiff) break;
            sizeStep += wrappedFile.size();
            wrappedFile.delete();
        }
    }

    public static <I extends Item> void clean(
            List<I> entities, List<I> undeletables, long sizeMax) {
        // A negative cap turns cleaning off.
        if (0 <= sizeMax) {
            long entitiesSize = getSize(entities);
            long undeletablesSize = getSize(undeletables);
            long sizeAll = entitiesSize + undeletablesSize;
            if (sizeAll > sizeMax) {
                cleanList(entities, sizeAll - sizeMax);
                if (undeletablesSize > sizeMax) {
                    // When undeletables alone exceed the cap, only the first half of that list is
                    // sorted and trimmed, toward half its own overflow; 150 against a cap of 100
                    // targets 25.
                    cleanList(undeletables.subList(0, undeletables.size() / 2), (undeletablesSize - sizeMax) / 2);
                }
            }
        }
    }

}
