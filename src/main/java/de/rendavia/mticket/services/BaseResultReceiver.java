package de.rendavia.mticket.services;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.HttpResponseStatus;

/**
 * Receives the results of the {@link BaseHttpService}s; an error result carries its status under
 * {@link BaseHttpService#HTTP_RESPONSE_STATUS}, or its exception under
 * {@link BaseHttpService#EXCEPTION}.
 */
public abstract class BaseResultReceiver extends ResultReceiver {

    public BaseResultReceiver(Handler handler) {
        super(handler);
    }

    /**
     * Never null: a result without status gets the status of its exception, or UNKNOWN_ERROR.
     */
    protected HttpResponseStatus convertResultDataToHttpResponseStatus(Bundle resultData) {
        if (resultData != null) {
            // The class loader must be set before a Parcelable of the library is read from the
            // bundle, or unmarshalling it can fail.
            resultData.setClassLoader(HttpResponseStatus.class.getClassLoader());
            HttpResponseStatus status = resultData.getParcelable(BaseHttpService.HTTP_RESPONSE_STATUS);
            if (status != null) {
                return status;
            }
            Object exception = resultData.getSerializable(BaseHttpService.EXCEPTION);
            // instanceof also rules out null and a Serializable that is not an Exception.
            if (exception instanceof Exception) {
                return new BaseHttpResponse((Exception) exception).getStatus();
            }
        }
        // Null data, or data with neither entry, gets a new default status.
        return new HttpResponseStatus();
    }
}
