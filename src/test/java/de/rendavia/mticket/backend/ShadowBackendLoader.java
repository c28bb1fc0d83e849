/*
 * Replaces BackendLoader.loadBackends under Robolectric, so tests get a backend list built in
 * code. The first entry is the default and points at ShopHost's shop, with its host, port, secret,
 * encryption key, web service paths and licences. The second entry, "other", has no licences. The
 * list is assembled as a JSON tree in the shape Backends reads and then parsed with Gson, so every
 * property name here must match that class's serialized names.
 */
package de.rendavia.mticket.backend;

import android.content.Context;

import de.rendavia.gson.Gson;
import de.rendavia.gson.JsonArray;
import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.backend.structure.Backends;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.Map;

/**
 * The test's own backend list in place of the licence file: "standin", the stand-in backend that
 * ShopHost runs (its port, secret and paths), with ShopHost's licences, and "other", a second
 * backend to change to.
 */
@Implements(BackendLoader.class)
public class ShadowBackendLoader {

    @Implementation
    public static List<Backend> loadBackends(Context context) {
        JsonObject entry = new JsonObject();
        entry.addProperty("identifier", "standin");
        entry.addProperty("displayName", "Stand-in");
        // Only this entry sets backendIsDefault; "other" leaves it out.
        entry.addProperty("backendIsDefault", true);
        entry.addProperty("backendHost", ShopHost.shop().getHost());
        JsonObject port = new JsonObject();
        port.addProperty("portNumber", ShopHost.shop().getPort());
        // The port goes in a nested object under mPort, not as a plain number.
        entry.add("mPort", port);
        entry.addProperty("webservice_protocol", "http");
        entry.addProperty("clientName", "standin");
        entry.addProperty("secret", ShopHost.SECRET);
        entry.addProperty("encryptionKey", ShopHost.shop().encryptionKey);
        entry.addProperty("timezone", "Europe/Berlin");
        entry.addProperty("appTheme", "ThemeDefault");
        entry.addProperty("serviceOptionsFilename", "service_options");
        // Copies only the shop's path keys that start with webservice_path_; any other keys in
        // that map are left out.
        for (Map.Entry<String, String> path : ShopHost.shop().paths.entrySet()) {
            if (path.getKey().startsWith("webservice_path_")) {
                entry.addProperty(path.getKey(), path.getValue());
            }
        }
        JsonArray licenses = new JsonArray();
        // The licences are copied from ShopHost.licenses each time this method runs.
        for (String license : ShopHost.licenses) {
            licenses.add(license);
        }
        entry.add("licenses", licenses);
        JsonObject other = new JsonObject();
        other.addProperty("identifier", "other");
        other.addProperty("displayName", "Other");
        other.addProperty("backendHost", "127.0.0.1");
        other.addProperty("clientName", "other");
        // The second backend gets an empty licences array rather than none.
        other.add("licenses", new JsonArray());
        JsonArray instances = new JsonArray();
        instances.add(entry);
        instances.add(other);
        JsonObject file = new JsonObject();
        file.add("instances", instances);
        // A fresh Gson turns the tree into Backends. The instances come back in the order they
        // were added: "standin", then "other".
        return new Gson().fromJson(file, Backends.class).getInstances();
    }
}
