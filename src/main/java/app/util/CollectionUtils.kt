/*
 * Helpers for presizing hash-based collections and for building small lists and index maps. Every
 * newX factory passes its expected size through initialCapacity.
 */
package app.util

import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet

object CollectionUtils {

    @JvmStatic
    fun <T> addIfNotNull(collection: MutableCollection<T>, element: T?) {
        if (element != null) collection.add(element)
    }

    @JvmStatic
    fun initialCapacity(expectedSize: Int): Int = when {
        // Adding a third plus one lets the expected entries fit under a 0.75 load factor without
        // resizing, so 12 gives 12 + 4 + 1 = 17. Sizes under 3 become 3.
        expectedSize < 3 -> 3
        else -> expectedSize + expectedSize / 3 + 1
    }

    @JvmStatic
    fun <T> compactList(list: ArrayList<T>): List<T> = when (list.size) {
        0 -> emptyList()
        1 -> listOf(list[0])
        else -> {
            list.trimToSize(); list
        }
    }

    @JvmStatic
    fun <K> toIndexMap(iterable: Iterable<K>): Map<K, Int> {
        var index = 0
        val result = LinkedHashMap<K, Int>()
        // A repeated key keeps its first position but gets its last index, so [a, b, a] gives a=2,
        // b=1.
        iterable.forEach { result[it] = index++ }
        return result
    }

    @JvmStatic
    fun <K, V> newHashMap(expectedSize: Int): HashMap<K, V> = HashMap(initialCapacity(expectedSize))

    @JvmStatic
    fun <E> newHashSet(expectedSize: Int): HashSet<E> = HashSet(initialCapacity(expectedSize))

    @JvmStatic
    fun <E> newLinkedHashSet(expectedSize: Int): LinkedHashSet<E> =
        LinkedHashSet(initialCapacity(expectedSize))

}
