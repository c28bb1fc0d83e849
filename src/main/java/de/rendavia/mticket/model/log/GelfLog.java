/*
 * Builds a log record with GELF-style fields: level, message, device data, backend data and build
 * data. Each is stored as a key-value param on the inherited LogRecord. The Level enum maps its
 * constants to lowercase strings through toString, and the constructor uses that string for the
 * level param. The full constructor needs a non-null context and an active backend.
 */
package de.rendavia.mticket.model.log;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.model.KeyValuePair;
import de.rendavia.mticket.util.DeviceIdHelper;
import de.tickeos.mobile.android.R;

/**
 * Gelf logger.
 */
public final class GelfLog extends LogRecord
{
    /**
     * Gelf levels.
     */
    public enum Level
    {
        LEVEL_EMERGENCY("emergency"),
        LEVEL_ALERT("alert"),
        LEVEL_CRITICAL("critical"),
        LEVEL_ERROR("error"),
        LEVEL_WARNING("warning"),
        LEVEL_NOTICE("notice"),
        LEVEL_INFO("info"),
        LEVEL_DEBUG("debug");

        /**
         * Level type.
         */
        private String level;

        Level(final String level)
        {
            this.level = level;
        }

        @Override
        public String toString()
        {
            // Returns the lowercase label. For example, LEVEL_WARNING gives "warning".
            return this.level;
        }
    }

    /**
     * Adds no params, so only what LogRecord's constructor sets up, the date and the session id,
     * is present.
     */
    public GelfLog()
    {
    }

    public GelfLog(final Level level, final String message, final Context context)
    {
        setMessageCode("gelf");
        // A null level only leaves out the level param; all the other params are still added.
        if (level != null)
        {
            addParam(new KeyValuePair("level", level.toString()));
        }
        // The same prefixed text goes under both short_message and compact_message. A null message
        // becomes "MobileShop Android: null" through string concatenation.
        addParam(new KeyValuePair("short_message", "MobileShop Android: " + message));
        addParam(new KeyValuePair("compact_message", "MobileShop Android: " + message));

        addDeviceParams();

        // The active backend supplies the User-Agent. The release version comes from a static call
        // on Backend instead.
        Backend backend = BackendManager.getActiveBackend();
        addParam(new KeyValuePair("Component", "MobileShop Android"));
        addParam(new KeyValuePair("Release-Version", Backend.getApiVersion()));
        addParam(new KeyValuePair("User-Agent", backend.getUserAgent(context)));
        addParam(new KeyValuePair("Device-Identifier", DeviceIdHelper.getHashedDeviceId(context)));
        // Joins the two string resources with " - " into one value.
        addParam(new KeyValuePair("Revision",
                context.getString(R.string.tickeos_revision_mticket) + " - "
                        + context.getString(R.string.tickeos_commithash_mticket)));
    }
}
