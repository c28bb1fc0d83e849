/*
 * Background task that inserts one message history record through MessageHistoryDao. The presenter
 * uses it for shown and never-show-again records and cancels a pending one before starting the
 * next. A task cancelled before it runs writes nothing, and the context is held only weakly.
 */
package de.rendavia.mticket;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.messages.MessageHistory;
import de.rendavia.mticket.peer.storage2.MessageHistoryDao;

import java.lang.ref.WeakReference;

public final class RuleSaveTask extends AsyncTask {

    private MessageHistory rule;
    private WeakReference<Context> contextRef;

    public RuleSaveTask(Context context, MessageHistory rule) {
        this.contextRef = new WeakReference<Context>(context);
        this.rule = rule;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        Object returnValue;
        if (!this.isCancelled()) {
            MessageHistory h = this.rule;

            DatabaseProvider provider =
                    DatabaseProvider.getInstance(this.contextRef.get());
            MessageHistoryDao dao = new MessageHistoryDao(provider);
            // Uses insert, while RuleUpdateTask writes through update.
            dao.insert(h);
            returnValue = null;
        } else {
            returnValue = null;
        }
        return returnValue;
    }
}
