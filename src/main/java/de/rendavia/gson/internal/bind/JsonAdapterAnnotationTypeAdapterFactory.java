/*
 * Resolves the adapter named by a @JsonAdapter annotation on a class. create reads the annotation
 * from the requested raw type and hands it to getTypeAdapter. getTypeAdapter instantiates the
 * referenced class through the ConstructorConstructor and either uses it directly as a TypeAdapter
 * or asks it, as a factory, for an adapter for the requested type.
 */
package de.rendavia.gson.internal.bind;

import de.rendavia.gson.Gson;
import de.rendavia.gson.TypeAdapter;
import de.rendavia.gson.TypeAdapterFactory;
import de.rendavia.gson.annotations.JsonAdapter;
import de.rendavia.gson.internal.ConstructorConstructor;
import de.rendavia.gson.internal.ObjectConstructor;
import de.rendavia.gson.reflect.TypeToken;

public final class JsonAdapterAnnotationTypeAdapterFactory implements TypeAdapterFactory {
    private final ConstructorConstructor constructorConstructor;

    public JsonAdapterAnnotationTypeAdapterFactory(ConstructorConstructor constructorConstructor) {
        this.constructorConstructor = constructorConstructor;
    }

    @Override
    public final <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
        // Only the raw class is inspected, so for List<Foo> the annotation is looked up on List.
        // Returning null lets Gson try the next factory.
        JsonAdapter annotation = typeToken.getRawType().getAnnotation(JsonAdapter.class);
        if (annotation == null) {
            return null;
        }
        return (TypeAdapter<T>)getTypeAdapter(this.constructorConstructor, gson, typeToken, annotation);
    }

    static TypeAdapter<?> getTypeAdapter(ConstructorConstructor constructorConstructor, Gson gson, TypeToken<?> typeToken, JsonAdapter jsonAdapter) {
        ObjectConstructor<?> constructor;
        TypeAdapter<?> adapter;
        Class<?> clazz = jsonAdapter.value();
        if (TypeAdapter.class.isAssignableFrom(clazz)) {
            constructor = constructorConstructor.get(TypeToken.get(clazz));
            adapter = (TypeAdapter)constructor.construct();
        } else if (TypeAdapterFactory.class.isAssignableFrom(clazz)) {
            constructor = constructorConstructor.get(TypeToken.get(clazz));
            // A factory may itself return null for this type, and that null is passed on
            // unchanged.
            adapter = ((TypeAdapterFactory)constructor.construct()).create(gson, typeToken);
        } else {
            // Any other referenced class is rejected when the adapter is first requested.
            throw new IllegalArgumentException("@JsonAdapter value must be TypeAdapter or TypeAdapterFactory reference.");
        }
        return adapter;
    }
}
