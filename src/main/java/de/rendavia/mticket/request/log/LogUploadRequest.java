/*
 * Uploads a batch of log records to the active backend's log URL without authentication. The
 * static create method serializes the list into a JSON object under the key "logs" and passes that
 * string as the POST body. It also keeps the list itself, so createResult can return a LogReport
 * that pairs the same records with the HTTP status. Both response hooks are empty, so neither
 * throws for a bad status, and the status is carried in the LogReport instead.
 */
package de.rendavia.mticket.request.log;

import android.content.Context;

import de.rendavia.gson.JsonObject;
import de.rendavia.gson.reflect.TypeToken;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.exception.HttpResponseException;
import de.rendavia.mticket.exception.ServiceException;
import de.rendavia.mticket.model.log.LogRecord;
import de.rendavia.mticket.model.log.LogReport;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedPostRequest;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.List;

public final class LogUploadRequest extends SignedPostRequest {
    /**
     * The records sent in the body, kept so the result can say which records this upload covered.
     */
    private List<LogRecord> logs;

    private LogUploadRequest(Context context, URL url, String str, List<LogRecord> list) {
        super(context, url, str);
        this.logs = list;
    }

    public static LogUploadRequest create(Context context, List<LogRecord> list) {
        // An anonymous TypeToken subclass captures the generic List<LogRecord> type, which Gson
        // needs in order to serialize the elements as LogRecord.
        Type type = new TypeToken<List<LogRecord>>() {
        }.getType();
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("logs", GsonHolder.getGson().toJsonTree(list, type));
        return new LogUploadRequest(context, BackendManager.getActiveBackend().getLogUrl(), jsonObject.toString(), list);
    }

    @Override
    protected final Object createResult(BaseHttpResponse baseHttpResponse) {
        LogReport logReport = new LogReport();
        logReport.setLogs(this.logs);
        // With a null response, the report still holds its logs but its status is left unset.
        if (baseHttpResponse != null) {
            logReport.setStatus(baseHttpResponse.getStatus());
        }
        return logReport;
    }

    @Override
    protected final boolean requiresAuthentication() {
        return false;
    }

    @Override
    protected final void validateResponse(BaseHttpResponse baseHttpResponse) throws ServiceException {
    }

    @Override
    protected final void checkResponse(BaseHttpResponse baseHttpResponse) throws HttpResponseException {
    }
}
