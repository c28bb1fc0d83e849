/*
 * Collects secret bytes from a connection description: protocol, port, host and realm, followed by
 * a constant table. getSecret copies the list as it stands.
 */
package de.rendavia.mticket.crypto;

import de.rendavia.mticket.model.messages.ProtocolPort;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds a secret (key) from the protocol, port, host and realm.
 */
public final class ModelSecretProvider implements SecretProvider {

    private static final byte[] KEY_BYTES = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private List<Byte> bytes = new ArrayList<>();

    public ModelSecretProvider(ProtocolPort protocolPort) {
        if (protocolPort != null) {
            mixIn(protocolPort.getProtocol().getBytes());
            // Only the low 8 bits of the port are kept. For example, 443 is stored as the byte
            // 187, which Java reads as -69.
            bytes.add((byte) protocolPort.getPort());
            mixIn(protocolPort.getHost().getBytes());
            mixIn(protocolPort.getRealm().getBytes());
        }
        // This runs even when protocolPort is null, so the secret is then built from the constant
        // table alone.
        mixIn(KEY_BYTES);
    }

    @Override
    public final byte[] getSecret() {
        byte[] key = new byte[bytes.size()];
        int b = 0;
        for (Byte aByte : bytes) {
            key[b++] = aByte;
        }
        return key;
    }

    /**
     * Mirrors each byte with its opposite number by XOR, exactly as in ContextSecretProvider,
     * adding data.length bytes.
     */
    private void mixIn(byte[] data) {
        for (int i = 0, j = data.length - 1; i < data.length; i++, j--) {
            byte b = (byte) ((data[i] ^ data[j]) & 0xFF);
            bytes.add(b);
        }
    }
}
