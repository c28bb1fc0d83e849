package de.rendavia.mticket.request.resource;

import android.content.Context;

import de.rendavia.mticket.exception.HttpResponseException;
import de.rendavia.mticket.exception.ServiceException;
import de.rendavia.mticket.model.resource.Resource;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.GetHttpRequest;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.security.HeaderBundle;
import de.rendavia.mticket.services.resources.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads a resource into a file.
 */
public final class FileDownloadRequest extends GetHttpRequest {

    /**
     * File the response stream is written to; it is fixed when the request is created.
     */
    private final File targetFile;

    /**
     * Stays null until a response body has been written, so it is only meaningful after the
     * request has run.
     */
    private String sha1 = null;

    private FileDownloadRequest(final Context context, final URL url, final File targetFile) {
        super(context, url);

        this.targetFile = targetFile;
    }

    @Override
    protected final BaseHttpResponse readResponse(final HttpURLConnection connection)
            throws ServiceException, IOException, HttpResponseException {
        HttpResponseStatus httpResponseStatus = new HttpResponseStatus();
        httpResponseStatus.setStatusCode(connection.getResponseCode());
        httpResponseStatus.setStatusCodeMessage(connection.getResponseMessage());

        HeaderBundle responseHeaders = new HeaderBundle(connection.getHeaderFields());

        // A 401 goes to the auth failure handler first; the body is still read after that handler
        // returns.
        if (httpResponseStatus.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            handleAuthFailure();
        }

        // Any status other than 401 is written to the file too, so an error page can end up on
        // disk.
        this.sha1 = FileUtils.writeStreamToFile(connection.getInputStream(), targetFile, true);

        // Returns null because the result is the file on disk, reachable via getSha1.
        return null;
    }

    public final String getSha1() {
        return sha1;
    }

    /**
     * Creates a file download request.
     *
     * @param context  Application context
     * @param resource The resource representing the file to be downloaded.
     * @param filePath The target path of the resource on disk.
     * @return A new download request instance
     * @throws MalformedURLException Raised when the resource URL is invalid.
     */
    public static FileDownloadRequest create(final Context context, final Resource resource, final File filePath)
            throws MalformedURLException {
        // The resource URL is parsed here, so a bad URL fails before any connection is opened.
        return new FileDownloadRequest(context, new URL(resource.getUrl()), filePath);
    }

    @Override
    protected final boolean requiresAuthentication() {
        return true;
    }

    @Override
    protected final Object createResult(final BaseHttpResponse response) {
        return null;
    }
}
