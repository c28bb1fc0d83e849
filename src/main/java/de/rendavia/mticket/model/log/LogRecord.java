package de.rendavia.mticket.model.log;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.DeviceInfo2;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.KeyValuePair;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Log entry with message, date and parameters.
 */
public class LogRecord
{
    /**
     * Identifier of the active backend.
     */
    private transient String sessionId;

    /**
     * Code of the entry.
     */
    private transient Integer code;

    /**
     * Message code.
     */
    private String message_code;

    /**
     * Message text.
     */
    private String message;

    /**
     * Date text.
     */
    private String date;

    /**
     * List of KeyValuePairs to set additional information to it.
     */
    private List<KeyValuePair> params = new ArrayList<>();

    /**
     * Retry counter.
     */
    private transient int retryCount = 0;

    /**
     * Timestamp of this entry.
     */
    private transient long timestamp;

    /**
     * Date formatter.
     */
    private static transient SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public LogRecord()
    {

        // The date is always set at construction to the current time, with second precision and no
        // time zone in the text.
        setDate(new Date());
        // This needs an active backend at construction time. The id is transient, so it is not
        // serialized with the record.
        this.sessionId = BackendManager.getActiveBackend().getIdentifier();
    }

    /**
     * Returns true if object has a code, false otherwise.
     *
     * @return boolean
     */
    public final boolean hasCode()
    {
        return code != null;
    }

    /**
     * Returns the code.
     *
     * @return code
     */
    public final Integer getCode()
    {
        return code;
    }

    /**
     * Returns session id.
     *
     * @return sessionId
     */
    public final String getSessionId()
    {
        return sessionId;
    }

    /**
     * Sets the session.
     *
     * @param sessionId the session_id
     */
    public final void setSessionId(final String sessionId)
    {
        this.sessionId = sessionId;
    }

    /**
     * Sets code.
     *
     * @param code The code
     */
    public final void setCode(final Integer code)
    {
        this.code = code;
    }

    /**
     * Gets message code.
     *
     * @return message_code
     */
    public final String getMessageCode()
    {
        return message_code;
    }

    /**
     * Sets message code.
     *
     * @param msgCode The message code
     */
    public final void setMessageCode(final String msgCode)
    {
        this.message_code = msgCode;
    }

    /**
     * Gets message.
     *
     * @return message
     */
    public final String getMessage()
    {
        return message;
    }

    /**
     * Sets message (for Strings longer than 1.000.000 a shorter String is created).
     *
     * @param message the message
     */
    public final void setMessage(final String message)
    {
        // Messages are cut to the first 1,000,000 chars. A null message throws a
        // NullPointerException here.
        if (message.length() > 1000000)
        {
            this.message = message.substring(0, 1000000);
        }
        else
        {
            this.message = message;
        }
    }

    /**
     * Returns date.
     *
     * @return date
     */
    public final String getDate()
    {
        return date;
    }

    /**
     * Sets the date.
     *
     * @param date The date
     */
    public final void setDate(final Date date)
    {
        this.date = DATE_FORMAT.format(date);
    }

    /**
     * Sets the date if it can be parsed.
     *
     * @param date The date
     */
    public final void setDate(final String date)
    {
        try
        {
            // The string is only checked against the format and stored as given. If parsing fails,
            // the previous date is kept and only a log line is written.
            DATE_FORMAT.parse(date);
            this.date = date;
        }
        catch (ParseException e)
        {
            LogCat.e(this.getClass().getSimpleName(), (e.getClass() + ": " + e.getMessage()));
        }
    }

    /**
     * Add a parameter to the object.
     *
     * @param param par
     */
    public final void addParam(final KeyValuePair param)
    {
        params.add(param);
    }

    /**
     * Add all parameters in the collection to the object.
     *
     * @param params params
     * @return collection has changed
     */
    public final boolean addParams(final Collection<KeyValuePair> params)
    {
        // The returned value is true when at least one element was added. A null collection
        // throws.
        return this.params.addAll(params);
    }

    /**
     * Returns the params list.
     *
     * @return params
     */
    public final List<KeyValuePair> getParams()
    {
        // This returns the live list, so changes made by callers affect this record.
        return params;
    }

    /**
     * Adds device information key value pairs.
     */
    public final void addDeviceParams()
    {
        // The combined "device" value is the manufacturer and model joined by a space.
        params.add(new KeyValuePair("device", DeviceInfo2.getManufacturer() + " " + DeviceInfo2.getDeviceModel()));
        params.add(new KeyValuePair("device_manufacturer", DeviceInfo2.getManufacturer()));
        params.add(new KeyValuePair("device_model", DeviceInfo2.getDeviceModel()));
        params.add(new KeyValuePair("device_os", DeviceInfo2.getOsVersion()));
        params.add(new KeyValuePair("device_os_build", DeviceInfo2.getDisplayBuild()));
    }

    /**
     * Returns retry count.
     *
     * @return retryCount
     */
    public final int getRetryCount()
    {
        return retryCount;
    }

    /**
     * Sets the retry count.
     *
     * @param retryCount the retryCount
     */
    public final void setRetryCount(final int retryCount)
    {
        this.retryCount = retryCount;
    }

    /**
     * Returns timestamp.
     *
     * @return timestamp
     */
    public final long getTimestamp()
    {
        return timestamp;
    }

    /**
     * Sets the timestamp.
     *
     * @param timestamp The timestamp
     */
    public final void setTimestamp(final long timestamp)
    {
        this.timestamp = timestamp;
    }
}
