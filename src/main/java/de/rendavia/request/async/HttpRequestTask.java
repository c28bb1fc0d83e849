/*
 * Runs one BaseHttpRequest on an AsyncTask worker thread and reports the outcome to a
 * ResultListener on the main thread. performRequest wraps the data and response in a Result2, or
 * wraps a thrown exception in a BaseHttpResponse. onPostExecute sends a SimpleException failure to
 * onFailure and any other result to onSuccess. Calling cancel() interrupts the task, and a
 * cancelled task reports nothing.
 */
package de.rendavia.request.async;

import android.os.AsyncTask;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import de.rendavia.mticket.Cancelable;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.exception.SimpleException;
import de.rendavia.mticket.request.BaseHttpRequest;
import de.rendavia.mticket.request.BaseHttpResponse;

import java.util.Objects;

public final class HttpRequestTask<T> extends AsyncTask<BaseHttpRequest<T>, Void, Result2<T>>
        implements Cancelable {
    /*
     * Class variables
     */
    private final ResultListener<T> listener;

    /*
     * Constructor
     */
    /**
     * HttpRequestTask constructor.
     *
     * @param listener the result listener to be informed about the request result.
     * @throws NullPointerException if the listener is {@code null}.
     */
    public HttpRequestTask(ResultListener<T> listener) {
        Objects.requireNonNull(listener, "listener == null");
        this.listener = listener;
    }

    /*
     * Methods
     */
    @Override
    protected final Result2<T> doInBackground(BaseHttpRequest<T>[] params) {
        // Only params[0] is executed; any further requests passed to execute are ignored.
        return performRequest(params[0], this);
    }

    @Override
    protected final void onPostExecute(Result2<T> result) {
        if (!isCancelled() && result != null) {
            // Only a SimpleException in the response status counts as a failure. Every other
            // result, whatever its status, goes to onSuccess, so the listener has to inspect the
            // response itself.
            if (result.getResponse().getStatus().getException() instanceof SimpleException) {
                listener.onFailure();
            } else {
                listener.onSuccess(result);
            }
        }
    }

    @Nullable
    @WorkerThread
    private static <T> Result2<T> performRequest(
            BaseHttpRequest<T> request, Cancelable cancelable) {
        try {
            T data = request.execute();
            // If the task was cancelled while the request ran, the connection is dropped and null
            // is returned, which onPostExecute skips.
            if (!cancelable.isCancelled()) {
                return new Result2<>(data, request.getResponse());
            } else {
                request.disconnect();
                return null;
            }
        } catch (Exception e) {
            LogCat.stackTrace(
                    "HttpRequestTask", e.getClass().getSimpleName() + ": " + e.getMessage(), e);
            // Exceptions and OutOfMemoryError both become a Result2 with null data, so the
            // listener still gets a result instead of the task failing.
            return new Result2<>(null, new BaseHttpResponse(e));
        } catch (OutOfMemoryError e) {
            LogCat.stackTrace("HttpRequestTask", e);
            return new Result2<>(null, new BaseHttpResponse(e));
        }
    }

    @Override
    public final void cancel() {
        // Passing true lets AsyncTask interrupt the worker thread that is running the request.
        cancel(true);
    }

    /*
     * The listener interface
     */
    public interface ResultListener<T> {
        @MainThread
        void onSuccess(Result2<T> result);

        @MainThread
        void onFailure();
    }
}
