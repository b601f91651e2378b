/*
 * Static entry point that forwards each collection helper to the Kotlin class implementing it, so
 * callers reach them all through `CollectionsKt`.
 */
package kotlin.collections;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public abstract class CollectionsKt extends CollectionsKt___CollectionsKt {
    public static boolean addAll(Collection collection, Iterable elements) {
        return CollectionsKt__MutableCollectionsKt.addAll(collection, elements);
    }

    /**
     * Returns the iterable's size when it is a Collection, otherwise the given fallback, typically
     * used to presize a new list.
     */
    public static int collectionSizeOrDefault(Iterable iterable, int i) {
        return CollectionsKt__IterablesKt.collectionSizeOrDefault(iterable, i);
    }

    public static List optimizeReadOnlyList(List list) {
        return CollectionsKt__CollectionsKt.optimizeReadOnlyList(list);
    }

    public static List toList(Iterable iterable) {
        return CollectionsKt___CollectionsKt.toList(iterable);
    }

    public static Set toSet(Iterable iterable) {
        return CollectionsKt___CollectionsKt.toSet(iterable);
    }
}
