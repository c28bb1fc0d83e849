package de.rendavia.mticket.model.log;

import de.rendavia.mticket.request.HttpResponseStatus;

import java.util.List;

/**
 * Log records together with a response status.
 */
public final class LogReport
{
    /**
     * Holds log records together with the response status. Both fields may be null until they are
     * set.
     */
    private List<LogRecord> logs;

    private HttpResponseStatus status;

    /**
     * Sets log record list.
     *
     * @param logs the logs
     */
    public void setLogs(final List<LogRecord> logs)
    {
        this.logs = logs;
    }

    /**
     * Returns log records.
     *
     * @return logs
     */
    public List<LogRecord> getLogs()
    {
        return logs;
    }

    /**
     * Returns status.
     *
     * @return status
     */
    public HttpResponseStatus getStatus()
    {
        return status;
    }

    /**
     * Sets status.
     *
     * @param status the status
     */
    public void setStatus(final HttpResponseStatus status)
    {
        this.status = status;
    }
}
