/*
 * Copies a JSON object's entries into a caller-supplied map as plain Java values. Strings,
 * booleans and numbers stay primitive, nested objects become ParameterMap instances through the
 * shared Gson, and arrays become lists through the recursive toList.
 */
package de.rendavia.mticket.json;

import de.rendavia.gson.JsonArray;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonPrimitive;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.ParameterMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class JsonMaps {

    /**
     * Writes into the given map and returns it. Existing keys are overwritten, and entries with
     * JSON null values are skipped. Example: {"a":1,"b":[true,{"c":"x"}]} puts a number under "a"
     * and, under "b", a list of a Boolean and a ParameterMap.
     */
    public static <T extends Map<String, Object>> T fillMap(JsonObject jsonObject, T map) {
        Set<Map.Entry<String, JsonElement>> entries = jsonObject.entrySet();
        for (Map.Entry<String, JsonElement> entry : entries) {
            if(entry.getValue().isJsonPrimitive()) {
                JsonPrimitive value = entry.getValue().getAsJsonPrimitive();
                if (value.isString()) {
                    map.put(entry.getKey(), value.getAsString());
                }
                else if (value.isBoolean()){
                    map.put(entry.getKey(), value.getAsBoolean());
                }
                else if (value.isNumber()) {
                    // Stored as a Number, so callers must not assume Integer or Double.
                    map.put(entry.getKey(), value.getAsNumber());
                }
            }
            else if(entry.getValue().isJsonObject()){
                map.put(entry.getKey(), GsonHolder.getGson().fromJson(entry.getValue(), ParameterMap.class));
            }
            else if(entry.getValue().isJsonArray()){
                map.put(entry.getKey(), toList(entry.getValue().getAsJsonArray()));
            }
        }
        return map;
    }

    /**
     * Nested arrays become nested lists, and null elements are dropped, so [1,null,2] gives a list
     * of two.
     */
    private static List<Object> toList(JsonArray jsonArray){
        List<Object> list = new ArrayList<>();
        for(JsonElement element : jsonArray){
            if(element.isJsonPrimitive()){
                JsonPrimitive value = element.getAsJsonPrimitive();
                if (value.isString()) {
                    list.add(element.getAsString());
                }
                else if (value.isBoolean()){
                    list.add(element.getAsBoolean());
                }
                else if (value.isNumber()) {
                    list.add(element.getAsNumber());
                }
            }
            else if(element.isJsonObject()){
                list.add(GsonHolder.getGson().fromJson(element, ParameterMap.class));
            }
            else if(element.isJsonArray()){
                list.add(toList(element.getAsJsonArray()));
            }
        }
        return list;
    }
}
