package de.rendavia.mticket.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Parcel utility methods.
 */
public final class ParcelUtils {

    /**
     * Copies the given Parcelable as a new instance.
     *
     * @param parcel     dummy parcel.
     * @param parcelable the Parcelable to copy.
     * @param loader     a ClassLoader, or ClassLoader.getSystemClassLoader().
     * @param <T>        a Parcelable type.
     * @return a copy of parcelable.
     */
    public static <T extends Parcelable> T copyParcelable(final Parcel parcel, final T parcelable,
                                                          final ClassLoader loader) {
        if (null == parcelable) {
            return null;
        }

        // The write and the read both start at position 0, so leftover data in the reused parcel
        // does not affect the copy.
        parcel.setDataPosition(0);
        parcel.writeParcelable(parcelable, 0);
        parcel.setDataPosition(0);

        @SuppressWarnings("unchecked")
        final T cast = (T) parcel.readParcelable(loader);
        return cast;
    }

    /**
     * Writes a Collection of Parcelables to the given Parcel.
     *
     * @param dest   the destination parcel to write into
     * @param values a Collection containing all values to write
     * @param flags  the flags can be set to PARCELABLE_WRITE_RETURN_VALUE in the implementations
     *               of this method and Parcelable.writeToParcel(Parcel, int)
     */
    public static void writeParcelableCollection(final Parcel dest,
                                                 final Collection<? extends Parcelable> values,
                                                 final int flags) {
        if (null == values) {
            // The value -1 marks a null collection. readParcelableList turns it back into null
            // rather than an empty list.
            dest.writeInt(-1);
            return;
        }

        // The count must come before the elements, because the reader uses it to know how many
        // items to read.
        dest.writeInt(values.size());

        for (Parcelable value : values) {
            dest.writeParcelable(value, flags);
        }
    }

    /**
     * Reads all Parcelables of type T of a list from the parcel.
     *
     * @param parcel      the source parcel to read from
     * @param classLoader the ClassLoader from which the Parcelables should get instantiated
     * @param <T>         a Type that extends Parcelable
     * @return a list from the parcel.
     */
    public static <T extends Parcelable> ArrayList<T> readParcelableList(final Parcel parcel,
                                                                         final ClassLoader classLoader) {
        int size = parcel.readInt();
        // A negative count is the null marker written by writeParcelableCollection.
        if (size < 0) {
            return null;
        }

        final ArrayList<T> result = new ArrayList<>(size);
        return readParcelables(parcel, result, size, classLoader);
    }

    /**
     * Reads Parcelables from a parcel.
     *
     * @param parcel       the source parcel to read from
     * @param collection   a Collection which takes all read Parcelables
     * @param size         the number of Parcelables to be read
     * @param classLoader  the ClassLoader from which the Parcelables should get instantiated
     * @param <COLLECTION> a type which extends Collection
     * @param <T>          a type which extends Parcelable
     * @return the given collection.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Parcelable, COLLECTION extends Collection<? super T>>
    COLLECTION readParcelables(final Parcel parcel, final COLLECTION collection, final int size,
                               final ClassLoader classLoader) {
        int count = size;
        while (0 < count) {
            // The cast is unchecked, so a wrong element type only fails later when an element is
            // used as T.
            final T parcelable = (T) parcel.readParcelable(classLoader);
            collection.add(parcelable);
            count--;
        }
        return collection;
    }
}
