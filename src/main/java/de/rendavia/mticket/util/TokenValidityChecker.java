package de.rendavia.mticket.util;

import android.content.Context;
import android.util.Base64;

import de.rendavia.gson.Gson;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonPrimitive;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.model.login.Authorization;
import de.rendavia.mticket.model.login.AuthorizationHeader;
import de.rendavia.mticket.session.SessionManager;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

/**
 * Util class for checking expiry of received tokens.
 */
public final class TokenValidityChecker {

    /**
     * Check if currently set authorization header(s) are valid for at least two weeks from now.
     *
     * @param context context
     * @return true if authorization for at least two weeks is successfully read.
     */
    public static boolean hasTokensValidForTwoWeeks(final Context context) {
        // Returns false when there are no authorizations; headers of other types are not checked.
        List<Authorization> authorizations = SessionManager.getAuthorizations(context);
        if (authorizations != null && !authorizations.isEmpty()) {
            boolean allTokensValid = true;

            long currentTime = ServerTime.getServerTimeMillis();

            // The loop does not stop at the first expired token, but any one sets the result to
            // false.
            for (Authorization authorization : authorizations) {
                AuthorizationHeader authorizationHeader = authorization.getHeader();

                if ("TICKeos".equals(authorizationHeader.getType())) {
                    String blob = authorizationHeader.getValue();
                    if (!hasTokenValidForTwoWeeks(blob, currentTime)) {
                        allTokensValid = false;
                    }
                }
            }
            return allTokensValid;
        }
        return false;
    }

    /**
     * Checks if the given blob expires more than two weeks after the given time.
     *
     * @param blob        JWT blob (Base64 encoded header, payload and signature)
     * @param currentTime current time in milliseconds
     * @return true if the blob is considered valid for at least two weeks.
     */
    private static boolean hasTokenValidForTwoWeeks(final String blob, final long currentTime) {
        boolean validForTwoWeeks = false;

        if (blob == null) {
            return false;
        }

        // Any blob with fewer than two dot-separated parts makes blobParts[1] throw
        // ArrayIndexOutOfBoundsException.
        String[] blobParts = blob.split("\\.");

        // split() drops trailing empty strings, so a blob with an empty signature
        // gets an empty third part added manually.
        if (blobParts.length == 2 && blob.endsWith(".")) {
            String[] fixedBlobParts = {blobParts[0], blobParts[1], ""};
            blobParts = fixedBlobParts;
        }

        String payloadBase64 = blobParts[1];

        // Payloads that are base64url encoded may contain characters that DEFAULT decoding rejects
        // with IllegalArgumentException.
        byte[] payloadData = Base64.decode(payloadBase64, Base64.DEFAULT);

        String payload = null;
        if (payloadData != null) {
            payload = new String(payloadData, StandardCharsets.UTF_8);
        }

        if (payload == null) {
            return false;
        }

        Gson gson = new Gson();
        // A payload that parses to JSON null makes jsonPayload null here.
        JsonObject jsonPayload = gson.fromJson(payload, JsonObject.class);

        if (jsonPayload.has("exp")) {
            JsonElement tokenExpTimestamp = jsonPayload.get("exp");

            if (tokenExpTimestamp.isJsonPrimitive()) {
                JsonPrimitive tokenExpTimestampPrim = tokenExpTimestamp.getAsJsonPrimitive();
                if (tokenExpTimestampPrim.isNumber()) {
                    long phpTimeStamp = tokenExpTimestampPrim.getAsLong();

                    // exp is in seconds; for example 1000 becomes 1,000,000 ms.
                    long validUntilTimeStamp = phpTimeStamp * 1000;

                    Date validUntilDate = new Date(validUntilTimeStamp);
                    // Despite its name this is fourteen days, 1,209,600,000 ms.
                    final long weekInMilliseconds = 2 * 7 * 24 * 60 * 60 * 1000L;
                    long validForTwoWeeksTimeStamp = validUntilDate.getTime() - weekInMilliseconds;
                    Date validForTwoWeeksDate = new Date(validForTwoWeeksTimeStamp);

                    Date currentDate = new Date(currentTime);

                    // A token expiring exactly fourteen days from now counts as not valid.
                    if (validForTwoWeeksDate.after(currentDate)) {
                        validForTwoWeeks = true;
                    }
                }
            }
        }

        return validForTwoWeeks;
    }
}
