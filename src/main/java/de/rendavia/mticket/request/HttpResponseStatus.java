/*
 * Describes the outcome of a request: an HTTP status code, or a local code for a failure without a
 * usable reply. It also carries the reason phrase, a message taken from the server body, the
 * causing exception and an optional ActionMessage to show. BaseHttpResponse creates and fills it,
 * and it travels through Parcels with all five fields.
 */
package de.rendavia.mticket.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import de.rendavia.mticket.model.action.ActionMessage;

import java.io.IOException;
import java.net.HttpURLConnection;

public class HttpResponseStatus implements Parcelable {
    private static final String TAG = "HttpResponseStatus";
    public static final int OK = 200;
    public static final int BAD_REQUEST = 400;
    public static final int UNAUTHORIZED = 401;
    public static final int FORBIDDEN = 403;
    public static final int NOT_FOUND = 404;
    public static final int OUTDATED_APP_VERSION = 409;
    public static final int OUTDATED_OS_VERSION = 410;
    public static final int INTERNAL_SERVER_ERROR = 500;
    public static final int SYSTEM_MAINTENANCE = 503;

    /**
     * Local codes run from -2 to 5, below any real HTTP status, so callers can tell transport
     * failures from server replies by value.
     */
    public static final int NO_USER_LOGGED_IN = -2;
    public static final int UNKNOWN_ERROR = -1;
    public static final int NETWORK_UNREACHABLE = 0;
    @Deprecated
    public static final int NETWORK_NO_HTTP_RESPONSE = 1;
    public static final int NETWORK_CONNECTION_TIMEOUT = 2;
    public static final int NETWORK_SOCKET_TIMEOUT = 3;
    public static final int NETWORK_NO_INTERNET = 4;
    public static final int INVALID_SIGNATURE = 5;

    private int status_code;
    private String status_code_msg = "";
    private String server_message = "";
    private Throwable exception;
    private ActionMessage mErrorDialog;

    public HttpResponseStatus() {
        // Without arguments, the status counts as UNKNOWN_ERROR.
        setStatusCode(UNKNOWN_ERROR);
    }

    public HttpResponseStatus(int statusCode) {
        setStatusCode(statusCode);
    }

    public HttpResponseStatus(HttpURLConnection con) throws IOException {
        try {
            // getResponseCode sends the request if needed and returns -1 when the reply has no
            // valid status line, which equals UNKNOWN_ERROR here.
            setStatusCode(con.getResponseCode());
        } catch (IOException e) {
            throw e;
        }
        setStatusCodeMessage(con.getResponseMessage());
    }

    /**
     * Reads in the order writeToParcel writes: code, reason phrase, server message, exception,
     * ActionMessage.
     */
    private HttpResponseStatus(Parcel parcel) {
        this.status_code = parcel.readInt();
        this.status_code_msg = parcel.readString();
        this.server_message = parcel.readString();
        this.exception = (Throwable) parcel.readSerializable();
        this.mErrorDialog = parcel.readParcelable(ActionMessage.class.getClassLoader());
    }

    public int getStatusCode() {
        return status_code;
    }

    public void setStatusCode(int status_code) {
        this.status_code = status_code;
    }

    public String getStatusCodeMessage() {
        return status_code_msg;
    }

    public void setStatusCodeMessage(String status_code_msg) {
        this.status_code_msg = status_code_msg;
    }

    public boolean hasServerMessage() {
        // isGraphic requires at least one printable non-space character, so null, "" or only
        // spaces count as no message.
        return (null != server_message && TextUtils.isGraphic(server_message));
    }

    public String getServerMessage() {
        return this.server_message;
    }

    public void setServerMessage(String server_message) {
        this.server_message = server_message;
    }

    public boolean hasException() {
        return null != this.exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public Throwable getException() {
        return this.exception;
    }

    public boolean hasExceptionMessage() {
        // Also false for an exception whose message is null or only whitespace.
        return hasException() &&
                null != this.exception.getMessage() &&
                TextUtils.isGraphic(this.exception.getMessage());
    }

    public String getExceptionMessage() {
        // Precondition: hasException must be true, otherwise dereferencing the null exception
        // throws.
        return this.exception.getMessage();
    }

    @Override
    public String toString() {
        // The server message and exception appear only when present, e.g.
        // HttpResponseStatus{status_code = 404, status_code_msg = Not Found}.
        String str = "HttpResponseStatus{status_code = " + this.status_code;
        str += ", status_code_msg = " + this.status_code_msg;

        if (this.hasServerMessage()) {
            str += ", server_message = " + this.server_message;
        }

        if (this.hasException()) {
            str += ", exception = " + this.exception.getClass().getSimpleName();
            str += ": " + this.exception.getMessage();
        }

        return str + "}";
    }

    /**
     * Set the displayable ActionMessage to this response.
     *
     * @param mErrorDialog displayable error message
     */
    public void setErrorDialog(final ActionMessage mErrorDialog) {
        this.mErrorDialog = mErrorDialog;
    }

    /**
     * Returns the ActionMessage which is associated with this response.
     *
     * @return returns the ActionMessage which is associated with this response.
     */
    public ActionMessage getErrorDialog() {
        return this.mErrorDialog;
    }

    public static final Creator<HttpResponseStatus> CREATOR = new Creator<HttpResponseStatus>() {
        @Override
        public HttpResponseStatus createFromParcel(Parcel source) {
            return new HttpResponseStatus(source);
        }

        @Override
        public HttpResponseStatus[] newArray(int size) {
            return new HttpResponseStatus[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(status_code);
        parcel.writeString(status_code_msg);
        parcel.writeString(server_message);
        // writeSerializable stores the exception by Java serialization, so it and everything it
        // references must be serializable for the write to succeed.
        parcel.writeSerializable(exception);
        parcel.writeParcelable(mErrorDialog, i);
    }
}
