package garteto.utils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Copies maps, collections and arrays recursively; any other object is
 * returned as it is.
 */
public class DeepCopy {

    /**
     * Constructs a new array of the same component type and fills it with
     * copies of the elements.
     */
    @SuppressWarnings("unchecked")
    private static <E> E[] copyArray(E[] array) {
        // Uses the runtime component type, so a String[] comes back as a String[], not an
        // Object[].
        E[] newArray = (E[]) Array.newInstance(array.getClass().getComponentType(), array.length);
        for (int i = 0; i < array.length; i++) {
            // Each element is copied on its own, so an object reachable twice ends up as two
            // separate copies.
            newArray[i] = deepCopy(array[i]);
        }

        return newArray;
    }


    /**
     * Copies an array of primitives.
     */
    @SuppressWarnings("unchecked")
    private static <X> X cloneArray(X original) {
        Class<?> componentType = original.getClass().getComponentType();
        int length = Array.getLength(original);
        Object finalArray = Array.newInstance(componentType, length);
        // Primitive elements have no references, so a flat copy is already a full copy.
        System.arraycopy(original, 0, finalArray, 0, length);
        return (X) finalArray;
    }

    /**
     * Creates a new collection of a matching kind and fills it with copies of
     * the elements.
     */
    private static <E> Collection<E> copyCollection(Collection<E> collection) {
        Collection<E> newCollection;
        // LinkedList and SortedSet are tested before the broader types they also match; any other
        // list becomes an ArrayList.
        if (collection instanceof LinkedList<?>) {
            newCollection = new LinkedList<>();
        } else if (collection instanceof SortedSet<?>) {
            // The new TreeSet takes the source set's comparator, or natural ordering if it has
            // none.
            newCollection = new TreeSet<>(((SortedSet<E>) collection).comparator());
        } else if (collection instanceof Set<?>) {
            newCollection = new LinkedHashSet<>();
        } else {
            newCollection = new ArrayList<>();
        }

        for (E element : collection) {
            newCollection.add(deepCopy(element));
        }

        return newCollection;
    }

    /**
     * Creates a new map of a matching kind and fills it with copies of the
     * keys and values.
     */
    private static <K, V> Map<K, V> copyMap(Map<K, V> map) {
        Map<K, V> newMap;
        if (map instanceof LinkedHashMap<?, ?>) {
            // LinkedHashMap keeps insertion order, which the copy preserves by iterating the
            // source in order.
            newMap = new LinkedHashMap<>();
        } else if (map instanceof TreeMap<?, ?>) {
            // A TreeMap's own comparator is carried over, or natural ordering if it has none.
            newMap = new TreeMap<>(((TreeMap<K, V>) map).comparator());
        } else {
            newMap = new HashMap<>();
        }

        for (java.util.Map.Entry<K, V> entry : map.entrySet()) {
            // Keys are copied as well as values.
            newMap.put(deepCopy(entry.getKey()), deepCopy(entry.getValue()));
        }

        return newMap;
    }

    /**
     * Recursively copies the given object if it is a map, a collection or an
     * array.
     *
     * @param <X>      The type of the object to be copied
     * @param keyValue The object to be copied
     * @return A copy of the given object, or the object itself if it is of
     * any other type
     */
    @SuppressWarnings({"unchecked"})
    public static <X> X deepCopy(X keyValue) {
        if (keyValue != null) {
            if (keyValue instanceof Map<?, ?>) {
                keyValue = (X) copyMap((Map<?, ?>) keyValue);
            } else if (keyValue instanceof Collection<?>) {
                keyValue = (X) copyCollection((Collection<?>) keyValue);
            } else if (keyValue instanceof Object[]) {
                keyValue = (X) copyArray((Object[]) keyValue);
            } else if (keyValue.getClass().isArray()) {
                keyValue = cloneArray(keyValue);
            }
        }

        return keyValue;
    }

}
