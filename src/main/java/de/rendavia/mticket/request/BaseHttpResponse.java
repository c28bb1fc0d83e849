/*
 * Holds an HTTP reply, or a failure mapped to one, as status, headers and body, so callers handle
 * both alike. It is built in one of three ways: from a finished connection by reading the whole
 * body, from an exception by mapping its type to a local status code, or from given parts. For any
 * status other than 200, the body is scanned for a JSON "message" that becomes the status's server
 * message. It also derives the offset between server and device clock from the Date header, and it
 * can be sent through a Parcel.
 */
package de.rendavia.mticket.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonParser;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.exception.HttpResponseException;
import de.rendavia.mticket.exception.ServiceException;
import de.rendavia.mticket.security.HeaderBundle;
import de.rendavia.mticket.security.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.SSLException;

public final class BaseHttpResponse implements Parcelable {
    private HeaderBundle headers;
    private String body;
    private HttpResponseStatus status;

    public BaseHttpResponse(Throwable e) {
        // An HttpResponseException shares the status, headers and body objects of the response it
        // carries rather than copying them, and no exception is attached on this path.
        if (e instanceof HttpResponseException) {
            HttpResponseException re = (HttpResponseException) e;

            status = re.getResponse().status;
            headers = re.getResponse().headers;
            body = re.getResponse().body;
        } else {
            // Example: an UnknownHostException yields NETWORK_UNREACHABLE with the exception
            // attached, and a ServiceException yields INVALID_SIGNATURE. An SSLException is
            // reported with the same code as a socket timeout. Headers and body stay null on this
            // path.
            if (e instanceof ConnectException) {
                status = new HttpResponseStatus(HttpResponseStatus.NETWORK_CONNECTION_TIMEOUT);
            } else if (e instanceof SocketTimeoutException) {
                status = new HttpResponseStatus(HttpResponseStatus.NETWORK_SOCKET_TIMEOUT);
            } else if (e instanceof SSLException) {
                status = new HttpResponseStatus(HttpResponseStatus.NETWORK_SOCKET_TIMEOUT);
            } else if (e instanceof ServiceException) {
                status = new HttpResponseStatus(HttpResponseStatus.INVALID_SIGNATURE);
            } else if (e instanceof UnknownHostException) {
                status = new HttpResponseStatus(HttpResponseStatus.NETWORK_UNREACHABLE);
            } else {
                status = new HttpResponseStatus(HttpResponseStatus.UNKNOWN_ERROR);
            }

            status.setException(e);
        }
    }

    public BaseHttpResponse(HttpURLConnection con) throws IOException {
        // Reading the status code first makes the connection send the request if it has not yet
        // done so, and the code decides which stream holds the body.
        status = new HttpResponseStatus(con);
        headers = new HeaderBundle(con.getHeaderFields());

        String body = null;
        InputStream is = null;

        try {
            // Codes of 400 and above deliver their body on the error stream. For example, a 404
            // reads getErrorStream, while a 200 or 302 reads getInputStream.
            if (status.getStatusCode() < 400) {
                is = con.getInputStream();
            } else {
                is = con.getErrorStream();
            }
            body = HttpUtils.convertInputStreamToString(is);
        } catch (IOException e) {
            LogCat.stackTrace("BaseHttpResponse", e.getClass().getSimpleName() + " while reading input stream. " + e.getMessage(), e);
            // Read failures are logged and rethrown so the caller sees the IOException. Only a
            // failure while closing is swallowed.
            throw e;
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    LogCat.stackTrace("BaseHttpResponse", e);
                }
            }
        }
        setBody(body);
    }

    public BaseHttpResponse(HttpResponseStatus status, HeaderBundle headers, String body) {
        this.status = status;
        this.headers = headers;
        setBody(body);
    }

    private void setBody(String body) {
        this.body = body;

        // Any status other than 200, including 204 and the local network codes, gets its server
        // message replaced, possibly by null when the body holds none.
        if (status.getStatusCode() != HttpResponseStatus.OK) {
            status.setServerMessage(getErrorMessageFromBody());

            if (status.hasServerMessage()) {
                LogCat.w("BaseHttpResponse", "Server responds with: " + status.getServerMessage());
            }
        }
    }

    public final long getServerTimeOffset() {
        long serverTime;
        String stringServerTime = getHeader("Date");

        try {
            // Parses the HTTP Date header format with English day and month abbreviations and a
            // time-zone name.
            SimpleDateFormat date_format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
            Date date = date_format.parse(stringServerTime);

            LogCat.d("BaseHttpResponse", "Time recieved from server: " + date.getTime());

            // The clock state is updated before the offset is computed, so currentServerTimeMillis
            // is read after this update.
            ServerTime.setClockState(date.getTime(), SystemClock.elapsedRealtime());

            serverTime = date.getTime() - ServerTime.currentServerTimeMillis();
        } catch (IllegalArgumentException | NullPointerException | ParseException e) {
            LogCat.stackTrace("BaseHttpResponse", e.getClass().getSimpleName() + " in getServerTimeOffset: " + e.getMessage(), e);
            return 0L;
        }

        return serverTime;
    }

    public final String getBody() {
        return body;
    }

    @NonNull
    public final HttpResponseStatus getStatus() {
        return this.status;
    }

    public final String getHeader(String key) {
        // Returns null both when there are no headers, as in exception-built responses, and when
        // the key is absent.
        if (null != headers && headers.hasKey(key))
            return headers.getValue(key);
        else
            return null;
    }

    /**
     * Try to extract an error message from the body.
     * <p>
     * This method uses a very naive way to extract the error message.
     * It assumes, the server responded with a JSON-object containing a key 'message':
     * <pre>
     * {@code
     * {
     *     "message": "the error message"
     * }
     * }
     * </pre>
     *
     * @return the error message or null if none could be extracted
     */
    private String getErrorMessageFromBody() {
        String message = null;
        String content_type = getHeader("Content-Type");

        // Only non-empty bodies whose Content-Type starts with application/json are parsed. So
        // "application/json; charset=utf-8" qualifies, but a text/plain body never yields a
        // message.
        if (null != this.body &&
                this.body.length() > 0 &&
                null != content_type &&
                content_type.startsWith("application/json")) {
            try {
                JsonElement data = new JsonParser().parse(this.body);

                if (data.isJsonObject()
                        && data.getAsJsonObject().has("message")) {
                    data = data.getAsJsonObject().get("message");

                    // Example: {"message":"Sold out"} yields "Sold out", while {"message":5} or
                    // {"message":{}} yields null, because only string primitives count.
                    if (data.isJsonPrimitive() &&
                            data.getAsJsonPrimitive().isString()) {
                        message = data.getAsJsonPrimitive().getAsString();
                    }
                }
            } catch (Exception e) {
                // Malformed JSON is logged and treated as no message instead of failing the
                // response.
                LogCat.stackTrace("BaseHttpResponse", "getErrorMessageFromServer() parsing of json body failed", e);
            }
        }

        return message;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The write order of status, headers and body must match the read order in the Parcel
        // constructor.
        dest.writeParcelable(status, 0);
        // Headers are null in a response built from a non-HTTP exception; a null bundle is
        // written then.
        dest.writeBundle(null != headers ? headers.getBundle() : null);
        dest.writeString(body);
    }

    public static final Parcelable.Creator<BaseHttpResponse> CREATOR = new Parcelable.Creator() {

        @Override
        public Object[] newArray(int size) {
            return new BaseHttpResponse[size];
        }

        @Override
        public Object createFromParcel(Parcel in) {
            return new BaseHttpResponse(in);
        }
    };

    private BaseHttpResponse(Parcel in) {
        status = in.readParcelable(HttpResponseStatus.class.getClassLoader());
        Bundle headerBundle = in.readBundle(BaseHttpResponse.class.getClassLoader());
        // Mirrors the null bundle that writeToParcel can write, restoring null headers.
        headers = null != headerBundle ? new HeaderBundle(headerBundle) : null;
        body = in.readString();
    }
}
