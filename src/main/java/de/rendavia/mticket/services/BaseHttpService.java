/*
 * Base for background jobs that run one HTTP-backed task per queued intent and report the outcome
 * to a ResultReceiver carried in that intent. onCreate initializes the backend and fetches the
 * database provider before any work runs. onHandleWork then calls the subclass's handleIntent
 * followed by sendSuccessResult. If anything throws, it builds a bundle holding the service name
 * and, where available, an HttpResponseStatus and the exception, and sends RESULT_ERROR instead.
 * The shared database provider is closed after every work item and again on destroy.
 */
package de.rendavia.mticket.services;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.exception.HttpResponseException;
import de.rendavia.mticket.exception.SimpleException;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.HttpResponseStatus;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public abstract class BaseHttpService extends JobIntentService {

    /**
     * Bundle keys used in result bundles: the service name written by getServiceResultBundle, the
     * serialized exception, and the parcelable HttpResponseStatus.
     */
    public static final String SERVICE_NAME = "service_name";
    public static final String EXCEPTION = "exception";
    public static final String HTTP_RESPONSE_STATUS = "http_response_status";

    /**
     * Result codes passed to ResultReceiver.send; receivers tell progress, success and failure
     * apart by these values.
     */
    public static final int RESULT_PROGRESS = 0;
    public static final int RESULT_OK = 1;
    public static final int RESULT_ERROR = -1;

    /**
     * Intent extra key under which callers place the ResultReceiver; getReceiver reads it back for
     * each work item.
     */
    protected static final String RESULT_RECEIVER = "result_receiver";

    private static final String TAG = "BaseHttpService";

    /**
     * Assigned in onCreate from the application context, and closed in onHandleWork's finally
     * block and in onDestroy.
     */
    protected DatabaseProvider mDatabaseProvider;

    /**
     * Compares each running service's class name with serviceName exactly, so serviceName must be
     * a fully qualified class name. An empty list gives false.
     */
    protected static boolean isRunning(Context context, String serviceName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);

        if (runningServices.isEmpty()) {
            return false;
        }
        for (int i = 0; i < runningServices.size(); i++) {
            if (runningServices.get(i).service.getClassName().equals(serviceName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before any work item, so handleIntent implementations can rely on the backend being
        // initialized.
        BackendManager.initialize(getApplicationContext());
        mDatabaseProvider = DatabaseProvider.getInstance(getApplicationContext());
    }

    /**
     * JobIntentService requires the same jobID for every enqueue of a given service class.
     */
    public static void start(Context context, Class pClass, int jobID, Intent intent) {
        JobIntentService.enqueueWork(context, pClass, jobID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Created before the work runs, so both error paths report which service failed.
        Bundle extras = getServiceResultBundle();

        try {
            // sendSuccessResult is reached only when handleIntent returns without throwing.
            handleIntent(intent);
            sendSuccessResult(intent);
        } catch (final HttpResponseException exception) {
            final HttpResponseStatus status = exception.getHttpStatus();
            if (status != null) {
                extras.putParcelable(HTTP_RESPONSE_STATUS, status);

                final String logMessage = "StatusCode: " + status.getStatusCode() +
                        "StatusCodeMessage:" + status.getStatusCodeMessage() +
                        "ServerMessage: " + status.getServerMessage();
                logBadParcelableException("StatusCode " + status.getStatusCode(), logMessage);
            }
            sendResult(getReceiver(intent), RESULT_ERROR, extras);
        } catch (Exception e) {
            /*
                wrap raw exception into an BaseHttpResponse which is Parcelable
             */
            extras.putParcelable(HTTP_RESPONSE_STATUS, new BaseHttpResponse(e).getStatus());
            // Other exceptions are added both as a status built by BaseHttpResponse and as a
            // serialized exception, so the receiver gets both forms.
            doInCaseofException(e, extras);
            LogCat.stackTrace(TAG, e.getClass().getSimpleName() + ": " + e.getMessage(), e);
            logBadParcelableException(e);
            sendResult(getReceiver(intent), RESULT_ERROR, extras);
        } finally {
            // Runs after every work item, whether it succeeded or failed.
            mDatabaseProvider.close();
        }
    }

    /**
     * Logs the stack trace of the given exception, unless it is of type {@link SimpleException}.
     *
     * @param e the exception at hand.
     */
    private void logBadParcelableException(Exception e) {
        // SimpleException instances are skipped; every other exception is logged with its full
        // stack trace.
        if (!(e instanceof SimpleException)) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);

            String error = "Exception: " + sw.toString();

            LogCat.e(e.getClass().getSimpleName() + ": " + e.getMessage(), error);
        }
    }

    /**
     * Logs the title and the details on separate lines under this class's tag.
     */
    private void logBadParcelableException(String title, String error) {
        String parcelableLog = title + "\n" + error;

        LogCat.e(TAG, parcelableLog);
    }

    /**
     * A null exception leaves extras unchanged; the same bundle is returned either way.
     */
    protected Bundle doInCaseofException(Exception e, Bundle extras) {
        if (e != null) {
            extras.putSerializable(EXCEPTION, e);
        }
        return extras;
    }

    /**
     * The receiver is read from each intent, so every work item reports to its own receiver.
     */
    protected ResultReceiver getReceiver(Intent intent) {
        ResultReceiver receiver = null;
        try {
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // The class loader is set so the ResultReceiver can be unparcelled. Any
                    // failure while reading it is logged, and null is returned.
                    extras.setClassLoader(Thread.currentThread().getContextClassLoader());
                    receiver = (ResultReceiver) extras.get(RESULT_RECEIVER);
                }
            }
        } catch (Exception e) {
            logBadParcelableException(e);
        }
        return receiver;
    }

    /**
     * A fresh bundle is built on each call, so result bundles are never shared between sends.
     */
    protected Bundle getServiceResultBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(SERVICE_NAME, getServiceName());
        return bundle;
    }

    protected void sendResult(Intent intent, int resultCode, Bundle extras) {
        sendResult(getReceiver(intent), resultCode, extras);
    }

    protected void sendResult(ResultReceiver receiver, int resultCode, Bundle extras) {
        // Without a receiver in the intent, the result is dropped without any error.
        if (receiver != null) {
            receiver.send(resultCode, extras);
        }
    }

    /**
     * May throw any exception; onHandleWork turns it into a RESULT_ERROR result.
     */
    protected abstract void handleIntent(Intent intent) throws Exception;

    protected abstract void sendSuccessResult(Intent intent);

    protected abstract String getServiceName();

    @Override
    public void onDestroy() {
        // The provider is closed here as well, in case the service is torn down outside a work
        // item.
        mDatabaseProvider.close();
        super.onDestroy();
    }
}
