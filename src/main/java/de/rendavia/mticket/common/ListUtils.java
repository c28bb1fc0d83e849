package de.rendavia.mticket.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import de.rendavia.mticket.model.product.LayoutForm;

/**
 * Common utilities to operate with lists.
 */
@SuppressWarnings("WeakerAccess")
public final class ListUtils {

    /**
     * Returns true if a list is null or empty.
     *
     * @param list a collection.
     * @return {@code true} if list is null or empty, {@code false} otherwise.
     */
    public static boolean isEmpty(final List<?> list) {
        // A negative size never occurs for a List, so this is the same as checking size() == 0.
        return list == null || list.size() <= 0;
    }

    /**
     * Returns true if the fields of all given layout forms are null or empty. An empty list also
     * yields true.
     *
     * @param lists a list of layout forms.
     * @return {@code true} if no form has any fields, {@code false} otherwise.
     */
    public static boolean allListsEmpty(final List<LayoutForm> lists) {
        // A null list throws NullPointerException here, while a form whose getFields() is null
        // counts as empty.
        for (LayoutForm list : lists) {
            if (!ListUtils.isEmpty(list.getFields())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a unmodifiable list of the given elements.
     * All elements are copied, so that changes on further modifing the given array doesn't alter
     * the list.
     *
     * @param <T>   an elements which should be a list member.
     * @param array a array of elements which should be a member of the result list.
     * @return an unmodifiable list containing the elements of the array, in order.
     */
    @SafeVarargs
    public static <T> List<T> listOf(final T... array) {
        final int size = array.length;
        if (size == 0) {
            // The shared empty list is immutable, so callers get the same unmodifiable behaviour
            // as for a non-empty array.
            return Collections.emptyList();
        }
        final List<T> result = new ArrayList<>(size);
        for (T element : array) {
            result.add(element);
        }
        // The wrapper blocks changes through the returned list, and the private copy keeps later
        // writes to the array from showing through.
        return Collections.unmodifiableList(result);
    }

    /**
     * Returns a growable ArrayList consisting of the members of the given array.
     * All elements are copied, so that changes on further modifing the given array doesn't alter
     * the list.
     *
     * @param <T>      an elements which should be a list member.
     * @param elements a array of elements which should be a member of the result list.
     * @return a modifiable list containing the elements of the array, in order.
     */
    @SafeVarargs
    public static <T> ArrayList<T> newArrayList(
            final T... elements) {
        final int size = elements.length;
        if (size == 0) {
            // A fresh list is returned even for no elements, so callers may always add to the
            // result.
            return new ArrayList<>();
        }
        final ArrayList<T> result = new ArrayList<>(size);
        for (T element : elements) {
            result.add(element);
        }
        return result;
    }

    /**
     * Returns an immutable empty list if list is null, otherwise the list itself.
     *
     * @param list a list
     * @param <T>  the list generics type
     * @return an immutable empty list if list is null, otherwise the list itself.
     */
    public static <T> List<T> nullToEmpty(final List<T> list) {
        // A non-null list is returned as is, so changes through the result reach the caller's
        // list.
        return (list == null) ? Collections.emptyList() : list;
    }

    /**
     * Partitions the list into a list of lists of length desiredSize, where the last partition
     * might be smaller than desiredSize if desiredSize does not divide the size of the list
     * evenly. The partitions are {@link List#subList} views of <code>originalList</code>.
     *
     * @param originalList any list, may be null
     * @param desiredSize  the desired size of each partition (the last may be smaller).
     * @return the elements of <code>originalList</code> divided into partitions, or an empty list
     * if <code>originalList</code> is null.
     */
    public static <T> List<List<T>> partition(final List<T> originalList,
                                              final int desiredSize) {
        final List<List<T>> result = new ArrayList<>();
        // The size is checked before null so a bad size always fails; a zero size would otherwise
        // never advance the loop.
        if (desiredSize <= 0) {
            throw new IllegalArgumentException("desiredSize must be 1 or greater");
        }

        if (originalList == null) {
            return result;
        }

        // Example: 7 elements with desiredSize 3 give the ranges [0,3), [3,6) and [6,7). An empty
        // list gives no partitions.
        for (int i = 0; i < originalList.size(); i += desiredSize) {
            final int endIx = Math.min(i + desiredSize, originalList.size());

            // subList is a view backed by the original list
            final List<T> partition = originalList.subList(i, endIx);

            // Structural changes to originalList after this point make the stored views throw on
            // use.
            result.add(partition);
        }

        return result;
    }

    /**
     * Inserts <code>size</code> times the <code>item</code> at the beginning of the list.
     *
     * @param list the list to be filled with <code>size</code> times the <code>item</code>.
     * @param item the default initialization.
     * @param size the number of items to insert.
     */
    public static <T> void fill(final List<T> list, final T item,
                                final int size) {
        // Each item goes in at index i, so the run of items stays at the front and earlier
        // elements shift back by size. Zero or a negative size inserts nothing.
        for (int i = 0; i < size; i++) {
            list.add(i, item);
        }
    }

    /**
     * Sorts a list. The original list is not being altered.
     *
     * @param list Unsorted list
     * @return Sorted list
     */
    public static List<String> sortIgnoreCase(List<String> list) {
        Comparator<String> cmp = String::compareToIgnoreCase;
        // Sorting a copy leaves the caller's list in its original order. Strings equal ignoring
        // case keep their relative order, since the sort is stable.
        List<String> sorted = new ArrayList<>(list);
        Collections.sort(sorted, cmp);
        return sorted;
    }
}
