/*
 * Loads the list of backends by reading the encrypted raw resource into memory and decrypting it
 * with AES through AesCrypto. It parses the JSON text into a generic map and drops top-level
 * entries whose value is null or an empty list. It then writes the map back to JSON and binds it
 * to Backends. BackendManager calls it once, from ensureLoaded, before registering the result.
 */
package de.rendavia.mticket.backend;

import android.content.Context;
import android.content.res.Resources;

import de.rendavia.gson.Gson;
import de.rendavia.gson.GsonBuilder;
import de.rendavia.gson.reflect.TypeToken;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.backend.structure.Backends;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.crypto.AesCrypto;
import de.tickeos.mobile.android.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class BackendLoader {
    private static final String TAG = "b";

    public static List<Backend> loadBackends(Context context) {
        Resources resources = context.getResources();
        InputStream inputStream = resources.openRawResource(R.raw.parsed_licenses);
        byte[] file = null;
        try {
            file = new byte[inputStream.available()];
            inputStream.read(file);
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        SecretKey key = null;
        String decrypted = null;
        try {
            // the first 16 bytes of this phrase form the AES key
            byte[] keyBytes = "REPLACE_WITH_KEY_PHRASE_OF_AT_LEAST_16_BYTES".getBytes("UTF-8");
            byte[] byteArray = new byte[16];
            System.arraycopy( keyBytes, 0, byteArray, 0, 16 );
            // Only bytes 0 to 15 are copied, so a phrase shorter than 16 bytes makes the arraycopy
            // throw instead of giving a shorter key.
            key = new SecretKeySpec(byteArray, 0, 16, "AES");

            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getEncoded(), "AES");
            file = AesCrypto.decrypt(file, secretKeySpec);
            decrypted = new String(file, StandardCharsets.UTF_8);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The anonymous TypeToken subclass keeps the generic Map<String,Object> type, so the whole
        // top-level JSON object is read as a map whose values stay untyped.
        @SuppressWarnings("unchecked") Type type = new TypeToken<Map<String,Object>>(){}.getType();
        Gson gson = new Gson();
        Map<String,Object> map = gson.fromJson(decrypted, type);
        Iterator<Map.Entry<String,Object>> it = map.entrySet().iterator();

        //Remove all elements whose value is NULL
        while(it.hasNext()){
            Map.Entry<String,Object> pair= it.next();
            if(pair.getValue()==null) {
                // Removing through the iterator rather than the map keeps the loop valid while
                // entries are dropped.
                it.remove();
                LogCat.v(TAG, "remove" + pair.getKey());
            }

            //Remove all arrays that are empty (size=0)
            else if(pair.getValue().getClass().equals(ArrayList.class)){
                // Only top-level entries are checked: for {"a":[],"b":[1]} only "a" is removed,
                // and empty lists nested deeper stay.
                if (((ArrayList) pair.getValue()).size()==0){
                    it.remove();
                    LogCat.v(TAG, "remove array" + pair.getKey());

                }
            }
        }
        gson = new GsonBuilder().setPrettyPrinting().create();
        // The pruned map is turned back into JSON text so the typed Backends mapping below parses
        // only the kept entries.
        decrypted = gson.toJson(map);

        //map to Backends
        Backends temp = gson.fromJson(decrypted, Backends.class);
		return temp.getInstances();
	}


}
