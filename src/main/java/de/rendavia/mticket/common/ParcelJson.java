/*
 * Writes a JSON tree into an Android Parcel and reads it back as a type tag followed by that
 * type's payload, recursing into arrays and objects. The reader must consume exactly what the
 * writer produced, in the same order, because a Parcel carries no field names; an unknown tag ends
 * in BadParcelableException. A null reference and a JSON null both travel as tag 0 and come back
 * as JsonNull.INSTANCE.
 */
package de.rendavia.mticket.common;

import android.os.BadParcelableException;
import android.os.Parcel;

import de.rendavia.gson.JsonArray;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonNull;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonPrimitive;

import java.security.InvalidParameterException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class ParcelJson {
    public static JsonElement readJsonElement(Parcel parcel) {
        int type = parcel.readInt();
        switch (type) {
            case 0:
                return JsonNull.INSTANCE;
            case 1:
                // The writer stores the Number with writeSerializable, so it comes back as the
                // same Number class.
                return new JsonPrimitive((Number) parcel.readSerializable());
            case 2:
                return new JsonPrimitive(parcel.readString());
            case 3:
                // Booleans travel as 1 or 0, and any non-zero int reads as true.
                return new JsonPrimitive(parcel.readInt() != 0);
            case 4:
                int size = parcel.readInt();
                JsonArray arrray = new JsonArray();
                // The loop counts down only to run size times; elements are read in order, so
                // array order is kept.
                for (int i = size - 1; i >= 0; i--) {
                    arrray.add(readJsonElement(parcel));
                }
                return arrray;
            case 5:
                int elementCount = parcel.readInt();
                JsonObject object = new JsonObject();
                for (int i2 = elementCount - 1; i2 >= 0; i2--) {
                    // Key first, then value, matching the writer; a repeated key would replace the
                    // earlier value.
                    object.add(parcel.readString(), readJsonElement(parcel));
                }
                return object;
            default:
                throw new BadParcelableException("invalid type: " + type);
        }
    }

    public static void writeJsonElement(JsonElement element, Parcel parcel) {
        if (element == null || element.isJsonNull()) {
            parcel.writeInt(0);
        } else if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isNumber()) {
                parcel.writeInt(1);
                parcel.writeSerializable(primitive.getAsNumber());
            } else if (primitive.isBoolean()) {
                parcel.writeInt(3);
                parcel.writeInt(primitive.getAsBoolean() ? 1 : 0);
            } else if (primitive.isString()) {
                parcel.writeInt(2);
                parcel.writeString(primitive.getAsString());
            } else {
                throw new InvalidParameterException("primitive element has unknown type: " + element);
            }
        } else if (element.isJsonArray()) {
            parcel.writeInt(4);
            JsonArray jsonArray = element.getAsJsonArray();
            parcel.writeInt(jsonArray.size());
            Iterator<JsonElement> it = jsonArray.iterator();
            while (it.hasNext()) {
                writeJsonElement(it.next(), parcel);
            }
        } else if (element.isJsonObject()) {
            // E.g. {"a":[1,true]} is written as 5, 1, "a", 4, 2, 1, the number 1, 3, 1.
            parcel.writeInt(5);
            Set<Map.Entry<String, JsonElement>> entrySet = element.getAsJsonObject().entrySet();
            parcel.writeInt(entrySet.size());
            for (Map.Entry<String, JsonElement> entry : entrySet) {
                parcel.writeString(entry.getKey());
                writeJsonElement(entry.getValue(), parcel);
            }
        } else {
            throw new InvalidParameterException("element has unknown type: " + element);
        }
    }
}
