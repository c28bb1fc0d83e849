/*
 * Holds one logged call: when it ran, its kind and method name, its JSON arguments and result, and
 * any thrown exception as stack-trace text. A record is built when a call happens, written to a
 * row with putValues, read back through fromCursor, and can be passed as a Parcel. The describe
 * methods and getStatus turn it into text and a status code for display. Flag bit 1 asks for
 * pretty-printed JSON and flag bit 2 asks for a one-line summary.
 */
package de.rendavia.mticket.peer.invocation;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.gson.GsonBuilder;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonParser;
import de.rendavia.gson.JsonPrimitive;
import de.rendavia.mticket.common.ParcelJson;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class InvocationRecord implements Parcelable {

    /**
     * Row id from the database, or -1 for a record built in memory rather than read from a row.
     */
    private final long rowId;
    private final long timeMillis;
    private final int kind;
    private final String method;
    private final String exception;
    private final JsonElement args;
    private final JsonElement result;

    /**
     * Picks the class from the type column, which putValues fills from getType: 0 gives this
     * class, 1 gives ProductInvocationRecord, and any other value throws.
     */
    public static InvocationRecord fromCursor(Cursor cursor) {
        final int type = cursor.getInt(cursor.getColumnIndex("type"));
        switch (type) {
            case 0:
                return new InvocationRecord(cursor);
            case 1:
                return new ProductInvocationRecord(cursor);
            default:
                throw new UnsupportedOperationException("invalid type: " + type);
        }
    }

    public InvocationRecord(int kind, String method, Throwable throwable, JsonElement args, JsonElement result) {
        this(System.currentTimeMillis(), kind, method, throwable, args, result);
    }

    private InvocationRecord(
            long timeMillis,
            int kind,
            String method,
            Throwable throwable,
            JsonElement args,
            JsonElement result
    ) {
        this.rowId = -1;
        this.timeMillis = timeMillis;
        this.kind = kind;
        this.method = method;
        // The whole stack trace is kept as one string, which is the form stored in the row and in
        // the parcel.
        if (throwable != null) {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            pw.close();
            this.exception = sw.toString();
        } else {
            this.exception = null;
        }
        this.args = args;
        this.result = result;
    }

    public InvocationRecord(Cursor cursor) {
        this.rowId = cursor.getLong(cursor.getColumnIndex("_ID"));
        this.timeMillis = cursor.getLong(cursor.getColumnIndex("time"));
        this.kind = cursor.getInt(cursor.getColumnIndex("kind"));
        this.method = cursor.getString(cursor.getColumnIndex("method"));
        this.exception = cursor.getString(cursor.getColumnIndex("exception"));
        this.args = parseJson(cursor.getString(cursor.getColumnIndex("args")));
        this.result = parseJson(cursor.getString(cursor.getColumnIndex("result")));
    }

    public final long getRowId() {
        return this.rowId;
    }

    public final long getTimeMillis() {
        return this.timeMillis;
    }

    public final int getKind() {
        return this.kind;
    }

    public final String getMethod() {
        return this.method;
    }

    public final JsonElement getArgs() {
        return this.args;
    }

    /**
     * ProductInvocationRecord overrides this to shorten the text under flag bit 2.
     */
    public CharSequence describeArguments(int flags) {
        return "Arguments: " + toJsonString(this.args, flags);
    }

    private CharSequence describeResult(int flags) {
        return "Result: " + toJsonString(this.result, flags);
    }

    private String describeException(int flags) {
        String exceptionText = this.exception;
        // Bit 2 keeps only the first line of the trace; a trace without a newline stays whole.
        if ((flags & 2) == 2) {
            final int firstnl = exceptionText.indexOf("\n");
            if (firstnl >= 0) {
                exceptionText = exceptionText.substring(0, firstnl);
            }
        }
        return "Exception: " + exceptionText;
    }

    /**
     * An empty string counts the same as no exception.
     */
    private boolean hasException() {
        return this.exception != null && this.exception.length() > 0;
    }

    /**
     * One-line text for lists: the first trace line if the call threw, otherwise the compact
     * result.
     */
    public final CharSequence describeOutcome() {
        if (hasException()) {
            return describeException(2);
        } else {
            return describeResult(2);
        }
    }

    /**
     * Full multi-line view with pretty-printed arguments and result, plus the whole trace when
     * there is one.
     */
    public final void appendDetails(StringBuilder details) {
        details.append("Time: ").append(new Date(this.timeMillis));
        details.append("\nMethod: ").append(this.method);
        final String ln = "\n";
        details.append(ln);
        details.append(describeArguments(1));
        details.append(ln);
        details.append(describeResult(1));
        if (hasException()) {
            details.append(ln);
            details.append(describeException(1));
        }
    }

    /**
     * Returns 2 when an exception is stored, 1 when the result marks failure, and 0 otherwise.
     * Failure means a false boolean, a number whose int value is 0, or an object whose success
     * member is false. For example, {"success":false} gives 1, while {"success":true}, "ok" or a
     * null result give 0.
     */
    public final int getStatus() {
        if (hasException()) {
            return 2;
        }
        if (this.result != null) {
            if (this.result.isJsonPrimitive()) {
                final JsonPrimitive primitive = this.result.getAsJsonPrimitive();
                if (primitive.isBoolean() &&!primitive.getAsBoolean()) {
                    return 1;
                } else if (primitive.isNumber() && primitive.getAsInt() == 0) {
                    return 1;
                }
            } else if (this.result.isJsonObject()) {
                final JsonObject object = this.result.getAsJsonObject();
                final JsonElement success = object.get("success");
                if (success != null && success.isJsonPrimitive()) {
                    final JsonPrimitive primitive = success.getAsJsonPrimitive();
                    if (primitive.isBoolean() && !primitive.getAsBoolean()) {
                        return 1;
                    }
                }
            }
        }
        return 0;
    }

    public final void putValues(ContentValues values) {
        values.put("time", this.timeMillis);
        // The type value lets fromCursor rebuild the right subclass.
        values.put("type", this.getType());
        values.put("kind", this.kind);
        values.put("method", this.method);
        values.put("exception", this.exception);
        // A null element is stored as the text "null", not as SQL NULL.
        values.put("args", toJsonString(this.args, 0));
        values.put("result", toJsonString(this.result, 0));
    }

    private static JsonElement parseJson(String jsonString) {
        if (jsonString == null) {
            return null;
        }
        final JsonParser parser = new JsonParser();
        return parser.parse(jsonString);
    }

    private static String toJsonString(JsonElement element, int flags) {
        if (element == null) {
            return "null";
        }
        final GsonBuilder builder = new GsonBuilder();
        if ((flags & 1) == 1) {
            builder.setPrettyPrinting();
        }
        return builder.create().toJson(element);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so a change to one side
     * needs the same change on the other.
     */
    public InvocationRecord(Parcel in) {
        this.rowId = in.readLong();
        this.timeMillis = in.readLong();
        this.kind = in.readInt();
        this.method = in.readString();
        this.exception = in.readString();
        this.args = ParcelJson.readJsonElement(in);
        this.result = ParcelJson.readJsonElement(in);
    }

    public int getType() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.rowId);
        dest.writeLong(this.timeMillis);
        dest.writeInt(this.kind);
        dest.writeString(this.method);
        dest.writeString(this.exception);
        ParcelJson.writeJsonElement(args, dest);
        ParcelJson.writeJsonElement(result, dest);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<InvocationRecord> CREATOR = new Parcelable.Creator<InvocationRecord>() {
        public InvocationRecord createFromParcel(Parcel source) {
            throw new UnsupportedOperationException();
        }

        public InvocationRecord[] newArray(int size) {
            return new InvocationRecord[size];
        }
    };

}
