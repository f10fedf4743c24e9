/*
 * The list helpers of the vault's classes, answered by Kotlin's own collection functions.
 */
package autofill;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static String joinToString(Iterable items, String separator) {
        // Empty prefix and postfix and a limit of -1 mean nothing is cut off, so "..." never
        // appears; ["a", "b"] with ", " gives "a, b".
        return CollectionsKt.joinToString(items, separator, "", "", -1, "...", null);
    }

    public static Object last(List items) {
        // Throws NoSuchElementException on an empty list.
        return CollectionsKt.last(items);
    }

    public static List toList(Iterable items) {
        return CollectionsKt.toList(items);
    }

    public static List sortedWith(Collection items, Comparator comparator) {
        return CollectionsKt.sortedWith(items, comparator);
    }
}
