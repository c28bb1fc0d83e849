/*
 * Wraps a declared-type adapter so that writing can switch to the adapter for the value's actual
 * class. Reading always goes through the delegate, since no runtime value exists yet.
 */
package de.rendavia.gson.internal.bind;

import de.rendavia.gson.Gson;
import de.rendavia.gson.TypeAdapter;
import de.rendavia.gson.reflect.TypeToken;
import de.rendavia.gson.stream.JsonReader;
import de.rendavia.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

final class TypeAdapterRuntimeTypeWrapper<T> extends TypeAdapter<T> {
    private final Gson context;
    private final TypeAdapter<T> delegate;
    private final Type type;

    TypeAdapterRuntimeTypeWrapper(Gson context, TypeAdapter<T> delegate, Type type) {
        this.context = context;
        this.delegate = delegate;
        this.type = type;
    }

    @Override
    public final T read(JsonReader in) throws IOException {
        return this.delegate.read(in);
    }

    @Override
    public final void write(JsonWriter out, T value) throws IOException {
        TypeAdapter adapter = this.delegate;
        Type runtimeType = this.getRuntimeTypeIfMoreSpecific(this.type, value);
        // For a field declared as Number that holds an Integer, the runtime type Integer differs,
        // so Gson's adapter for Integer is fetched. When the value's class equals the declared
        // class, the same Class object comes back and the delegate is kept.
        if (runtimeType != this.type) {
            adapter = this.context.getAdapter(TypeToken.get(runtimeType));
            // prefer a non-reflective declared adapter over a reflective runtime one
            if (adapter instanceof ReflectiveTypeAdapterFactory.Adapter && !(this.delegate instanceof ReflectiveTypeAdapterFactory.Adapter)) {
                adapter = this.delegate;
            }
        }
        adapter.write(out, value);
    }

    private Type getRuntimeTypeIfMoreSpecific(Type type, Object value) {
        // Any Class, including Object.class, is replaced by the value's class. A null value or a
        // parameterized declaration keeps the declared type.
        if (value != null && (type == Object.class || type instanceof TypeVariable || type instanceof Class)) {
            type = value.getClass();
        }
        return type;
    }
}
