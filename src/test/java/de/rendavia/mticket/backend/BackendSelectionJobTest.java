package de.rendavia.mticket.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.peer.product.ProductTable;
import de.rendavia.mticket.util.BackendChangeTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Backend list, choice, the selection dialog and a change with its data reset. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class BackendSelectionJobTest {
    // This is the Robolectric application, the same one ShopHost matches queued work and services
    // against.
    private final Context context = ShopHost.app();

    // The backend is stored first and then selected, the same two steps listAndChoose takes
    // through setBackend and selectActiveBackend.
    @After
    public void backToTheStandIn() {
        BackendManager.storeActiveBackend(context, BackendManager.getBackend(context, "standin"));
        BackendManager.selectActiveBackend(context);
    }

    @Test
    public void listAndChoose() {
        // Selection is still required here; it turns false once setBackend has stored a choice.
        assertTrue(TickeosLibrary.isBackendSelectionRequired(context));
        assertEquals(new HashSet<>(Arrays.asList("standin", "other")), TickeosLibrary.getBackendKeys(context));
        assertEquals("standin", TickeosLibrary.getSelectedBackend(context));
        TickeosLibrary.setBackend(context, "other");
        assertFalse(TickeosLibrary.isBackendSelectionRequired(context));
        // An unknown key is rejected, and the stored "other" stays, as the later assertion shows.
        assertThrows(IllegalArgumentException.class, () -> TickeosLibrary.setBackend(context, "nowhere"));
        BackendManager.selectActiveBackend(context);
        assertEquals("other", TickeosLibrary.getSelectedBackend(context));
    }

    @Test
    public void dialogChangesTheBackendAndResetsItsData() {
        TickeosLibrary.setBackend(context, "standin");
        // The products arrive through job work that until runs. This fills the table that the
        // backend change must later empty.
        assertTrue(TickeosLibrary.syncProducts(context, true));
        ProductTable products = new ProductTable(DatabaseProvider.getInstance(context));
        assertTrue(ShopHost.until(() -> !products.findAll().isEmpty(), 10000));
        // Each backend change is recorded as "previous->new", so the wait below can see when the
        // listener has fired.
        List<String> changes = new ArrayList<>();
        BackendChangeTask.BackendChangeListener listener = new BackendChangeTask.BackendChangeListener() {
            @Override
            public void onBackendChanged(String previousBackend, String newBackend) {
                changes.add(previousBackend + "->" + newBackend);
            }

            @Override
            public void onBackendChangeProgressUpdate(int progress) {
            }
        };
        BackendChangeTask.addListener(listener);
        try {
            AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            AlertDialog dialog = TickeosLibrary.getBackendSelectionDialog(activity, true);
            dialog.show();
            ListView list = dialog.getListView();
            // Settling runs the main looper, so the list has its rows before they are read and
            // clicked.
            ShopHost.settle(100);
            // The backends are at positions 1 and 2 and are shown by display name, not by key.
            assertEquals("Stand-in", list.getAdapter().getItem(1).toString());
            assertEquals("Other", list.getAdapter().getItem(2).toString());
            // The view, the position and the id all point at "Other".
            list.performItemClick(list.getChildAt(2), 2, 2);
            // a stored backend is changed only after a confirmation
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(confirm.isShowing());
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The change runs in the background; until steps jobs and the looper until the
            // listener reports it, for at most ten seconds.
            assertTrue(ShopHost.until(() -> !changes.isEmpty(), 10000));
        } finally {
            // The listener list is static, so removing the listener in finally keeps it from
            // reaching later tests when an assertion fails.
            BackendChangeTask.removeListener(listener);
        }
        assertEquals("[standin->other]", changes.toString());
        assertEquals("other", BackendManager.getActiveBackend().getIdentifier());
        // The change's data reset removed the products synced above.
        assertTrue(products.findAll().isEmpty());
    }
}
