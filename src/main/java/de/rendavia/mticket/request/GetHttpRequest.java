/*
 * Sends a GET request with optional stored Basic credentials and accepts only 200 or 401 replies.
 * When authentication is required, the first stored credentials matching the URL are added as an
 * Authorization header and kept. A 401 then writes a warning record to the database, saying
 * whether credentials were missing or wrong. requiresAuthentication and createResult are left to
 * subclasses.
 */
package de.rendavia.mticket.request;

import android.content.Context;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.exception.HttpResponseException;
import de.rendavia.mticket.exception.ServiceException;
import de.rendavia.mticket.model.log.GelfLog;
import de.rendavia.mticket.model.log.LogRecord;
import de.rendavia.mticket.model.messages.HostCredentials;
import de.rendavia.mticket.peer.LogMessagePeer;
import de.rendavia.mticket.peer.storage2.HtaccessDao;

import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;

public abstract class GetHttpRequest<T> extends BaseHttpRequest<T> {

    private HostCredentials credentials;

    public GetHttpRequest(Context context, URL url) {
        super(context, url);
    }

    @Override
    protected final void configureConnection(HttpURLConnection con) {
        try {
            con.setRequestMethod("GET");
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected final void authenticate() {
        // The first match from findByUrl wins. With no match, no header is sent and credentials
        // stays null.
        List<? extends HostCredentials> htaccessStorageEntries = new HtaccessDao(DatabaseProvider.getInstance(getContext())).findByUrl(url);

        if (htaccessStorageEntries.size() > 0) {
            credentials = htaccessStorageEntries.get(0);
            addBasicAuthHeader(credentials.getUsername() + ":" + credentials.getPassword());
        }
    }

    @Override
    protected final void prepareRequestBody() {
        // nothing todo
    }

    @Override
    protected final void validateResponse(BaseHttpResponse response) throws ServiceException {
        // nothing todo
    }

    @Override
    protected final void checkResponse(BaseHttpResponse response) throws HttpResponseException {
        switch (response.getStatus().getStatusCode()) {
            case HttpResponseStatus.OK:
                break;
            // A 401 does not throw: after logging, the response continues to validation and
            // createResult just as a 200 does.
            case HttpResponseStatus.UNAUTHORIZED:
                handleAuthFailure();
                break;
            default:
                throw new HttpResponseException(response);
        }
    }

    protected final void handleAuthFailure() {
        // credentials is null in two cases: when no stored entry matched, and when
        // requiresAuthentication returned false so authenticate never ran. Both are logged as
        // missing.
        if (credentials == null) {
            handleMissingCredentials();
        } else {
            // logs wrong/incomplete htaccess entry to create a persistent log entry
            LogCat.e("BaseHttpRequest", "logWrongHtaccessStorageEntry() Authentication failed! The HtaccessStorageEntry for the host " + credentials.getHost() + " seems to be wrong");

            LogRecord gl = new GelfLog(GelfLog.Level.LEVEL_WARNING, "Wrong HtaccessStorageEntry", getContext());
            gl.setMessage("Wrong HtaccessStorageEntry for uri " + url.toString() + " host=" + credentials.getHost() + ", username= " + credentials.getUsername() + ", realm= " + credentials.getRealm());
            LogMessagePeer lms = new LogMessagePeer(DatabaseProvider.getInstance(getContext()));
            // The record goes into the database through LogMessagePeer, in addition to the logcat
            // line above.
            lms.insert(gl);
        }
    }

    /**
     * logs missing htaccess entry to create a persistent log entry
     */
    private void handleMissingCredentials() {
        LogCat.e("BaseHttpRequest", "logMissingHtaccessStorageEntry() Authentication failed! No HtaccessStorageEntries available for " + url.toString());

        LogRecord gl = new GelfLog(GelfLog.Level.LEVEL_WARNING, "Found no HtaccessStorageEntries", getContext());
        gl.setMessage("Found no HtaccessStorageEntries for uri " + url.toString());
        LogMessagePeer lms = new LogMessagePeer(DatabaseProvider.getInstance(getContext()));
        lms.insert(gl);
    }
}
