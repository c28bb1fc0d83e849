/*
 * Adds a protocol-to-port map to the inherited host credentials and turns it into ProtocolPort
 * objects, each of which copies those credentials.
 */
package de.rendavia.mticket.model.messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class HtaccessStorage extends HostCredentials {

    private Map<String, Integer> protocol_port;

    public final List<ProtocolPort> getPortList() {
        // A null map yields an empty list, never null; list order follows the map's iteration
        // order.
        List<ProtocolPort> list = new ArrayList<>(protocol_port != null ? protocol_port.size() : 0);
        if (protocol_port != null) {
            for (Map.Entry<String, Integer> entry : protocol_port.entrySet()) {
                list.add(new ProtocolPort(this, entry.getKey(), entry.getValue()));
            }
        }
        return list;
    }

}
