/*
 * Records an uncaught exception as an error-level log entry in the local database, but only when
 * the active backend is set to report crashes. The handler starts a worker thread that builds a
 * GelfLog from the throwable and inserts it through a LogMessagePeer. The crashing thread then
 * waits up to ten seconds for that thread before returning. A SimpleException produces no entry,
 * and any exception raised while starting or waiting is only printed.
 */
package de.rendavia.crash;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.exception.SimpleException;
import de.rendavia.mticket.model.log.GelfLog;
import de.rendavia.mticket.model.log.LogRecord;
import de.rendavia.mticket.peer.LogMessagePeer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    /*
     * Class variables
     */
    private Context context;

    /*
     * Constructor
     */
    public CrashHandler(Context context) {
        this.context = context;
    }

    @Override
    public final void uncaughtException(Thread thread, final Throwable throwable) {
        if (BackendManager.getActiveBackend().hasReportCrashToGraylog()) {
            try {
                // The insert runs on its own thread so that the join below can limit how long the
                // crashing thread waits for it.
                Thread insertTread = new Thread(
                        new Runnable() {
                            @Override
                            public final void run() {
                                // A SimpleException skips the whole body, so the worker thread
                                // ends at once and writes nothing.
                                if (!(throwable instanceof SimpleException)) {
                                    // extract exception trace to a string
                                    StringWriter sWriter = new StringWriter();
                                    PrintWriter pWriter = new PrintWriter(sWriter);
                                    throwable.printStackTrace(pWriter);
                                    String trace = sWriter.toString();
                                    trace = "Exception: " + trace;
                                    // The short message is the class name plus the message, for
                                    // example "IllegalStateException: null" when the throwable
                                    // carries no message.
                                    String shortMessage = throwable.getClass().getSimpleName()
                                            + ": " + throwable.getMessage();
                                    LogRecord log = new GelfLog(GelfLog.Level.LEVEL_ERROR,
                                            shortMessage, context);
                                    log.setDate(new Date());
                                    log.setMessage(trace);
                                    LogMessagePeer peer = new LogMessagePeer(
                                            DatabaseProvider.getInstance(context));
                                    peer.insert(log);
                                }
                            }
                        }
                );
                insertTread.start();
                // Waits at most 10000 ms. If the insert takes longer, the handler returns anyway
                // and the entry may not be written yet.
                insertTread.join(10000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
