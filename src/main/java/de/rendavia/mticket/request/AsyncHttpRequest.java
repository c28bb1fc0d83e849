/*
 * Runs a BaseHttpRequest on a background HttpRequestTask and turns its outcome into main-thread
 * callbacks. execute starts the task and stores it. The task reports back through
 * onSuccess(Result2) or onFailure, which clear the task, call resetTask, and dispatch by HTTP
 * status to onSuccess(T), onRequestError or onResponseReceived. A cancelled flag, set by cancel,
 * makes later results be ignored and makes execute refuse to start. Each instance runs at most one
 * task at a time, and none after cancel.
 */
package de.rendavia.mticket.request;

import android.os.AsyncTask;

import androidx.annotation.MainThread;

import de.rendavia.mticket.Cancelable;
import de.rendavia.request.async.HttpRequestTask;
import de.rendavia.request.async.Result2;
import de.rendavia.callback.Callbacks;

public abstract class AsyncHttpRequest<T> implements HttpRequestTask.ResultListener<T>, Cancelable {

    /**
     * Set only by the two-argument auth constructor. When present, a 401 goes here instead of to
     * errorListener.
     */
    private final Callbacks.AuthFailureListener authListener;
    private final ErrorListener errorListener;
    private ResultListener<T> callback = null;
    private HttpRequestTask<T> task;
    private boolean cancelled = false;

    /**
     * @param callback      callback for succeeded request
     * @param errorListener optional error callback
     */
    public AsyncHttpRequest(ResultListener<T> callback, ErrorListener errorListener) {
        this.authListener = null;
        this.callback = callback;
        this.errorListener = errorListener;
    }

    /**
     * @param authFailureListener optional authorization listener
     * @param errorListener       optional error callback
     */
    public AsyncHttpRequest(Callbacks.AuthFailureListener authFailureListener, ErrorListener errorListener) {
        this.authListener = authFailureListener;
        this.errorListener = errorListener;
    }

    /**
     * @param errorListener optional error callback
     */
    public AsyncHttpRequest(ErrorListener errorListener) {
        this((Callbacks.AuthFailureListener) null, errorListener);
    }

    @MainThread
    protected abstract void onSuccess(T result);

    @MainThread
    protected void onResponseReceived(Result2<T> result) {
    }

    @MainThread
    protected void onRequestError(BaseHttpResponse response) {
        // Example: a 401 with authListener set calls only onUserAuthentificationWrong. A 401
        // without one, or a 500, passes the status to errorListener if that is set.
        if (null != authListener && response.getStatus().getStatusCode() == HttpResponseStatus.UNAUTHORIZED) {
            authListener.onUserAuthentificationWrong();
        } else if (null != errorListener) {
            errorListener.onError(response.getStatus());
        }
    }

    @MainThread
    protected void onRequestCancelled() {

    }

    @MainThread
    protected void resetTask() {
    }

    public final AsyncHttpRequest<T> execute(BaseHttpRequest<T> params) {
        // task is cleared again on completion, failure or cancel, so a finished instance can be
        // executed again unless it was cancelled.
        if (null != task) {
            throw new IllegalStateException("A request is already running");
        }
        if (cancelled) {
            throw new IllegalStateException("Task is cancelled");
        }
        // task is set after execute; this must be called from the main thread so no callback
        // can run in between.
        HttpRequestTask<T> requestAsyncTask = new HttpRequestTask<>(this);
        requestAsyncTask.execute(params);
        task = requestAsyncTask;
        return this;
    }

    @Override
    public void cancel() {
        // The flag stays set, so a result delivered after this point is dropped by onSuccess and
        // onFailure.
        cancelled = true;

        if (null != task) {
            task.cancel(true);
            task = null;
            resetTask();
        }
    }

    public final boolean isRunning() {
        // Becomes false as soon as a callback or cancel clears task.
        return null != task && task.getStatus() != AsyncTask.Status.FINISHED;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    @MainThread
    public final void onSuccess(Result2<T> result) {
        // Results arriving after cancel are discarded without clearing state or calling any hook.
        if (!cancelled) {
            task = null;
            resetTask();

            BaseHttpResponse response = result.getResponse();
            boolean success = false;

            switch (response.getStatus().getStatusCode()) {
                // There is no break here: 200 sets success and falls through to the 204 break, so
                // only codes other than 200 and 204 reach onRequestError.
                case HttpResponseStatus.OK:
                    success = true;
                case 204:
                    break;
                default:
                    onRequestError(response);
                    break;
            }
            if (success) {
                // A 200 whose parsed data is null is reported as onResponseReceived, followed by
                // an UNKNOWN_ERROR status to errorListener.
                if (result.getData() != null) {
                    onSuccess(result.getData());
                } else {
                    onResponseReceived(result);
                    if (errorListener != null) {
                        errorListener.onError(new HttpResponseStatus(HttpResponseStatus.UNKNOWN_ERROR));
                    }
                }
            } else {
                // A 204 becomes onSuccess with null. Any other non-200 code, already passed to
                // onRequestError above, is then also handed to onResponseReceived.
                if (result.getResponse().getStatus().getStatusCode() == 204) {
                    onSuccess((T) null);
                } else {
                    onResponseReceived(result);
                }
            }
        }
    }

    @Override
    @MainThread
    public final void onFailure() {
        // A failure reported by the task is surfaced through the onRequestCancelled hook, unless
        // cancel already ran.
        if (!cancelled) {
            task = null;
            resetTask();

            onRequestCancelled();
        }
    }
}
