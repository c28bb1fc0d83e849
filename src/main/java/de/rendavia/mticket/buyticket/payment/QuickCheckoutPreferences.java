/*
 * Persists the ID of the default quick checkout payment method in shared preferences under one
 * key. Reads run synchronously on the calling thread and return an empty string when nothing is
 * stored. Saving and clearing run on AsyncTask background threads, so a read made right after them
 * may still see the old value. The context is held only through a weak reference, and the tasks
 * share that reference.
 */
package de.rendavia.mticket.buyticket.payment;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;

import java.lang.ref.WeakReference;

public final class QuickCheckoutPreferences implements QuickCheckoutStore {

    /**
     * If the context has been collected, get() yields null, and that null is what the store calls
     * receive.
     */
    private WeakReference<Context> contextRef;

    public QuickCheckoutPreferences(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

    @Override
    public final String getDefaultQuickCheckoutPayment() {
        return SharedPrefStore.loadString(contextRef.get(), MobileShopPrefKey.DEFAULT_QUICK_CHECKOUT_PAYMENT_KEY, "");
    }

    @Override
    public final void setDefaultQuickCheckoutPayment(String id) {
        new SaveQuickCheckoutTask(contextRef).execute(id);
    }

    @Override
    public final void clearDefaultQuickCheckoutPayment() {

        new ClearQuickCheckoutTask(contextRef).execute();
    }

    private static final class SaveQuickCheckoutTask extends AsyncTask<String, Void, Void> {

        private WeakReference<Context> contextRef;

        SaveQuickCheckoutTask(WeakReference<Context> contextRef) {
            this.contextRef = contextRef;
        }

        @Override
        protected final Void doInBackground(String... params) {
            // Only the first argument is stored; execute is always given exactly one ID.
            String id = params[0];
            SharedPrefStore.saveString(contextRef.get(), MobileShopPrefKey.DEFAULT_QUICK_CHECKOUT_PAYMENT_KEY, id);
            return null;
        }

    }

    private static final class ClearQuickCheckoutTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<Context> contextRef;

        ClearQuickCheckoutTask(WeakReference<Context> contextRef) {
            this.contextRef = contextRef;
        }

        @Override
        protected final Void doInBackground(Void... params) {
            SharedPrefStore.removeValue(contextRef.get(), MobileShopPrefKey.DEFAULT_QUICK_CHECKOUT_PAYMENT_KEY);
            return null;
        }

    }

}
