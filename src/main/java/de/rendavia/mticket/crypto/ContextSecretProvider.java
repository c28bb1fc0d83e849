/*
 * Builds a secret from a caller key, the device id and a constant table. Each source is folded
 * through mixIn in that order into one shared byte list, and getSecret then doubles that list by
 * interleaving it.
 */
package de.rendavia.mticket.crypto;

import android.content.Context;

import de.rendavia.mticket.util.DeviceIdHelper;

import java.util.ArrayList;
import java.util.List;

public final class ContextSecretProvider implements SecretProvider {

    private static final byte[] KEY_BYTES = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private Context context;
    private List<Byte> bytes = new ArrayList<>();

    public ContextSecretProvider(Context context, String customKey) {
        this.context = context;
        // customKey must not be null, because getBytes is called on it directly.
        mixIn(customKey.getBytes());
        mixIn(DeviceIdHelper.getDeviceId(this.context).getBytes());
        mixIn(KEY_BYTES);
    }

    @Override
    public final byte[] getSecret() {
        // interleaves the bytes from the front with the bytes from the back
        byte[] key = new byte[bytes.size() * 2];
        // The loop advances i twice per pass. For example, a list [x,y,z] gives the key
        // [x,z,y,y,z,x], so each byte appears twice.
        int a = 0, b = bytes.size() - 1;
        for (int i = 0; i < key.length; i++) {
            key[i++] = bytes.get(a++);
            key[i] = bytes.get(b--);
        }
        return key;
    }

    /**
     * Each output byte is data[i] XOR data[n-1-i], so the output is as long as the input and
     * mirrors itself. For example, "abc" gives a^c, 0, c^a, since the middle byte XORs with
     * itself.
     */
    private void mixIn(byte[] data) {
        for (int i = 0, j = data.length - 1; i < data.length; i++, j--) {
            byte b = (byte) ((data[i] ^ data[j]) & 0xFF);
            bytes.add(b);
        }
    }
}
