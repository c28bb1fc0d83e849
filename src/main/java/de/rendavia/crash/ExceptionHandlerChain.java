/*
 * Passes an uncaught exception to every added handler in the order they were added, then to the
 * default handler that was in place when the chain was created.
 */
package de.rendavia.crash;

import java.util.ArrayList;
import java.util.List;

public final class ExceptionHandlerChain implements Thread.UncaughtExceptionHandler {
    /*
     * Class variables
     */
    protected List<Thread.UncaughtExceptionHandler> handlers = new ArrayList<>();

    /**
     * Read once at construction, so installing this chain as the default handler afterwards does
     * not make it call itself.
     */
    protected Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    public final void addHandler(Thread.UncaughtExceptionHandler handler) {
        handlers.add(handler);
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        for (Thread.UncaughtExceptionHandler handler : handlers) {
            handler.uncaughtException(thread, throwable);
        }
        defaultHandler.uncaughtException(thread, throwable);
    }
}
