/*
 * Holds configuration values: several hash strings, an anonymous type, a resources string,
 * identity providers, htaccess storage entries, semesters keyed by integer and a holiday list.
 * Only getters are shown, so each field stays null unless filled from outside this class. Each
 * getter hands back the stored object itself.
 */
package de.rendavia.mticket.model.messages;

import de.rendavia.mticket.model.JsonModel;
import de.rendavia.mticket.model.auth.IdentityProvider;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class AppConfig extends JsonModel {

    public AppConfig() { }

    private String messages_hash;
    private String product_hash;
    private String product_presets_hash;
    private String anonymous_type;
    private String resources;
    private List<IdentityProvider> tickeos_connect_servers;

    private List<HtaccessStorage> htaccess_storage;
    /**
     * Each Integer key maps to its own list of Semester entries; the map and its lists are
     * returned exactly as stored.
     */
    private Map<Integer, List<Semester>> semester;
    private List<Date> holidays;


    public final String getProductHash() {
        return product_hash;
    }

    public final Map<Integer, List<Semester>> getSemester() {
        return semester;
    }

    public final List<Date> getHolidays() {
        return holidays;
    }

    public final String getAnonymousType() { return anonymous_type; }

    public final List<HtaccessStorage> getHtaccessStorage() {
        return htaccess_storage;
    }

    public final String getResources() { return resources; }

    public final String getProductPresetsHash() { return product_presets_hash; }

    public final List<IdentityProvider> getTickeosConnectServers() { return tickeos_connect_servers; }

    public final String getMessagesHash() { return messages_hash; }

}
