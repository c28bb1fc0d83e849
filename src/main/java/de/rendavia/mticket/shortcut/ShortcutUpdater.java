package de.rendavia.mticket.shortcut;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.backend.BackendManager;
import de.tickeos.mobile.android.R;

import java.util.Collections;

/**
 * The library's dynamic app shortcuts: "my tickets" and the product list, each opening
 * TickeosActivity on its screen. The switches hold for the process; a refresh applies them.
 */
public final class ShortcutUpdater {

    private static final String TICKET_SHORTCUT_ID = "tickeos_my_tickets";
    private static final String PRODUCT_SHORTCUT_ID = "tickeos_product_list";

    /**
     * Both default to true, so the shortcuts appear until switched off.
     */
    private static boolean autoLoadEnabled = true;
    private static boolean productShortcutsEnabled = true;
    /**
     * Set only by manager(), on the first call with a context on API 25 or later. Until then the
     * setters store the switch without refreshing.
     */
    private static Context appContext;

    private ShortcutUpdater() {
    }

    /**
     * Switches the "my tickets" shortcut; when off it is removed.
     */
    public static void setAutoLoadEnabled(boolean enabled) {
        autoLoadEnabled = enabled;
        if (appContext != null) {
            refreshTickets(appContext);
        }
    }

    /**
     * Switches the product list shortcut; when off it is removed.
     */
    public static void setProductShortcutsEnabled(boolean enabled) {
        productShortcutsEnabled = enabled;
        if (appContext != null) {
            refreshProducts(appContext);
        }
    }

    public static void refreshTickets(Context context) {
        if (autoLoadEnabled) {
            // When off the shortcut is removed; switching back on adds it again on the next
            // refresh.
            update(context, TICKET_SHORTCUT_ID, R.string.headline_tickets, TickeosLibrary.LibraryAction.SHOW_TICKET_LIST_SCREEN);
        } else {
            clearTicketShortcut(context);
        }
    }

    public static void refreshProducts(Context context) {
        if (productShortcutsEnabled) {
            update(context, PRODUCT_SHORTCUT_ID, R.string.headline_product, TickeosLibrary.LibraryAction.SHOW_PRODCUT_LIST_SCREEN);
        } else {
            remove(context, PRODUCT_SHORTCUT_ID);
        }
    }

    /**
     * Removes the "my tickets" shortcut, as after a logout.
     */
    public static void clearTicketShortcut(Context context) {
        remove(context, TICKET_SHORTCUT_ID);
    }

    private static ShortcutManager manager(Context context) {
        // Dynamic shortcuts exist from API 25 on.
        if (context == null || Build.VERSION.SDK_INT < 25) {
            return null;
        }
        // Keeps the application context, not the caller's, so this static field holds no activity.
        appContext = context.getApplicationContext();
        return appContext.getSystemService(ShortcutManager.class);
    }

    @TargetApi(25)
    private static void update(Context context, String id, int labelId, TickeosLibrary.LibraryAction action) {
        ShortcutManager manager = manager(context);
        // Only a backend with the ApplicationShortcuts licence has shortcuts.
        if (manager == null || !BackendManager.getActiveBackend().hasApplicationShortcuts()) {
            return;
        }
        // A shortcut's intent needs an action, and its extras hold no Serializable: the screen goes
        // by its name.
        Intent intent = new Intent(appContext, TickeosActivity.class).setAction(Intent.ACTION_VIEW)
                .putExtra(TickeosActivity.shortcutActionKey, action.name());
        String label = appContext.getString(labelId);
        ShortcutInfo shortcut = new ShortcutInfo.Builder(appContext, id)
                .setShortLabel(label)
                .setIntent(intent)
                .build();
        // updateShortcuts only changes shortcuts that already exist, so an id not yet present must
        // be added instead.
        for (ShortcutInfo existing : manager.getDynamicShortcuts()) {
            if (id.equals(existing.getId())) {
                manager.updateShortcuts(Collections.singletonList(shortcut));
                return;
            }
        }
        manager.addDynamicShortcuts(Collections.singletonList(shortcut));
    }

    @TargetApi(25)
    private static void remove(Context context, String id) {
        ShortcutManager manager = manager(context);
        if (manager != null) {
            manager.removeDynamicShortcuts(Collections.singletonList(id));
        }
    }
}
