package de.rendavia.mticket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import shopbackend.ShopBackend;

/**
 * The shop's and Android's part for the shop library's job tests in Robolectric: the stand-in
 * backend (started once for the whole run; ShadowBackendLoader lists it), the licences of its
 * entry, and what the system does: it runs the work the library enqueues for its JobIntentServices,
 * starts the services it starts, and lets the main looper and background work settle. Tests that
 * use it run with {@code @Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})}.
 */
public final class ShopHost {
    public static final String SECRET = "standin-secret";
    /** The licences of the stand-in's entry: the features the jobs under test need. */
    public static final List<String> licenses = new ArrayList<>(Arrays.asList(
            "mobileShop.NativeLogin", "mobileShop.Dashboard", "mobileShop.ShowProductList",
            "mobileShop.ProductFavourites", "mobileShop.PaymentManager", "mobileShop.ProductVoucher",
            "mobileShop.QRCodeScanner", "mobileShop.CustomerData", "mobileShop.LoginData",
            "mobileShop.Registration", "mobileShop.RestorePassword", "mobileShop.SeasonTicketManagement",
            "mobileShop.Credit", "mobileShop.RequestReceipt", "mobileShop.TicketNotifications",
            "mobileShop.BeaconTicketInspection", "mobileShop.ProductsAppWidget",
            "mobileShop.TicketsAppWidget", "mobileShop.ApplicationShortcuts", "mobileShop.Connect",
            "mobileShop.ReportCrashToGraylog", "mobileShop.StayLoggedIn",
            "mobileShop.LinkExternalEntitlement", "mobileShop.ProductUserProfiles",
            "mobileShop.ExternalProductInterface", "mobileShop.StationLocator",
            "mobileShop.ProductDataReverseSearch"));
    private static ShopBackend shop;
    private static final Map<String, Service> services = new HashMap<>();

    private ShopHost() {
    }

    /**
     * Synchronized so that tests on any thread start the backend only once. It stays up for the
     * whole run, and a start failure becomes unchecked.
     */
    public static synchronized ShopBackend shop() {
        if (shop == null) {
            shop = new ShopBackend(SECRET);
            try {
                shop.start();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return shop;
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the activity that {@code from} last started, as the system would, and settles;
     * null when it started none.
     */
    public static android.app.Activity open(android.app.Activity from) {
        // Taking the intent consumes it, so a second call sees the next started activity or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends android.app.Activity> type =
                    (Class<? extends android.app.Activity>) Class.forName(intent.getComponent().getClassName());
            android.app.Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            settle(500);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the shown text views under view, one a line. */
    public static String texts(android.view.View view) {
        StringBuilder out = new StringBuilder();
        // Hidden text views are left out, but their children are still walked.
        if (view instanceof android.widget.TextView && view.isShown()) {
            out.append(((android.widget.TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(texts(group.getChildAt(i)));
            }
        }
        return out.toString();
    }

    /**
     * Signs in as the login screen does: RegistrationRequest, then the session from its answer;
     * 0 when signed in, else the refused status.
     */
    public static int login(String username, String password) throws Exception {
        // The library is initialized first, because the request and session need it.
        de.rendavia.mticket.library.TickeosLibraryFacade.initialize(app());
        try {
            de.rendavia.mticket.model.login.LoginResponse response = (de.rendavia.mticket.model.login.LoginResponse)
                    de.rendavia.mticket.request.registration.RegistrationRequest.create(app(),
                            new de.rendavia.mticket.model.login.LoginRequest(username, password)).execute();
            de.rendavia.mticket.session.SessionManager.loginWithAuthorization(app(), username,
                    response.getAuthorizationTypes(), false);
            // 0 is never an HTTP status, so it cannot be mistaken for a refusal.
            return 0;
        } catch (de.rendavia.mticket.exception.HttpResponseException e) {
            return e.getHttpStatus().getStatusCode();
        }
    }

    /** Settles until the condition holds, for at most millis; returns the condition. */
    public static boolean until(BooleanSupplier condition, long millis) {
        // The deadline is on the real clock. A condition that already holds returns true without a
        // single step, and a false result still means at least one check after the deadline.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step();
        }
        return true;
    }

    /** Runs jobs, services and the main looper for millis. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // At least one step runs, even when millis is 0.
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    private static void step() {
        Object[] job;
        // The loop drains the queue, including work that the jobs enqueue while they run.
        while ((job = nextJob()) != null) {
            runJob((JobInfo) job[0], (JobWorkItem) job[1]);
        }
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Flags 0 and start id 1 on every start; the service's onCreate has already run in
            // service().
            service(intent.getComponent().getClassName()).onStartCommand(intent, 0, 1);
        }
        // the main looper's clock moves with the real one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            // Real time for the library's background threads, whose results the next step picks
            // up.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Object[] nextJob() {
        synchronized (ShadowJobWork.work) {
            // Work queued under an earlier test's application is dropped, not run.
            ShadowJobWork.work.removeIf(job -> job[2] != RuntimeEnvironment.getApplication());
            // Runs in the order the work was queued.
            return ShadowJobWork.work.isEmpty() ? null : ShadowJobWork.work.remove(0);
        }
    }

    /** The system hands a JobIntentService each work item in turn: onHandleWork(intent). */
    private static void runJob(JobInfo job, JobWorkItem item) {
        Service service = service(job.getService().getClassName());
        try {
            // Walks up the superclasses, because onHandleWork may be declared in a base class. The
            // first declaration found is invoked.
            for (Class<?> type = service.getClass(); type != null; type = type.getSuperclass()) {
                try {
                    Method handle = type.getDeclaredMethod("onHandleWork", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, item.getIntent());
                    return;
                } catch (NoSuchMethodException e) {
                    // declared higher up
                }
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            // what the job threw, as it would reach the system
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            // The job's own exception is rethrown unwrapped; checked ones are wrapped in
            // IllegalStateException.
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Service service(String name) {
        Service service = services.get(name);
        // A cached service from an earlier test's application is built afresh for the current one.
        if (service == null || service.getApplication() != RuntimeEnvironment.getApplication()) {
            try {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, service);
        }
        return service;
    }

    /**
     * Drops the listeners that screens of earlier tests left registered (their contexts are gone),
     * then logs out and waits for the logout's end, so that it does not reach into the next test.
     */
    public static void logout() {
        // Only static Collection fields of these two classes are searched, and only Fragment and
        // Activity entries are removed.
        for (Class<?> owner : new Class<?>[] {de.rendavia.mticket.library.TickeosLibraryFacade.class,
                de.rendavia.mticket.session.SessionManager.class}) {
            for (java.lang.reflect.Field field : owner.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers())
                        && java.util.Collection.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    try {
                        java.util.Collection<?> listeners = (java.util.Collection<?>) field.get(null);
                        if (listeners != null) {
                            listeners.removeIf(listener -> listener instanceof androidx.fragment.app.Fragment
                                    || listener instanceof android.app.Activity);
                        }
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        // The library is asked to log out only when a user is signed in; otherwise nothing is
        // waited for.
        if (TickeosLibrary.isUserLoggedIn(app())) {
            List<String> out = new ArrayList<>();
            de.rendavia.mticket.TickeosLibraryLoginEventListener listener = new de.rendavia.mticket.TickeosLibraryLoginEventListener() {
                @Override
                public void onUserLoggedIn() {
                }

                @Override
                public void onUserLoggedOut() {
                    out.add("out");
                }
            };
            TickeosLibrary.addLoginEventListener(listener);
            TickeosLibrary.logoutCurrentUser(app());
            // Fails after 10 s rather than letting a logout still running reach into the next
            // test.
            if (!until(() -> !out.isEmpty(), 10000)) {
                throw new IllegalStateException("the logout did not end");
            }
            TickeosLibrary.removeLoginEventListener(listener);
        }
    }

    /** The favourites table, emptied of what earlier tests left in the process's database. */
    public static de.rendavia.mticket.peer.product.FavoriteDao noFavourites() {
        de.rendavia.mticket.peer.product.FavoriteDao favourites = new de.rendavia.mticket.peer.product.FavoriteDao(
                de.rendavia.mticket.database.DatabaseProvider.getInstance(app()));
        // Deletes every favourite in the table, whatever its backend.
        favourites.deleteAll(favourites.getFavorites());
        return favourites;
    }

    /** A favourite of the active backend under this name for the stand-in's product with this id. */
    public static de.rendavia.mticket.model.product.Favorite favourite(String name, int product) {
        de.rendavia.mticket.model.product.Favorite favourite = new de.rendavia.mticket.model.product.Favorite();
        favourite.setFavoriteName(name);
        favourite.setBackendKey(de.rendavia.mticket.backend.BackendManager.getActiveBackend().getKey());
        favourite.setProductIdentifier(de.rendavia.mticket.common.GsonHolder.getGson().fromJson(
                "{\"type\":\"TICKeos\",\"service\":\"tickeos\",\"id\":" + product + "}",
                de.rendavia.mticket.model.product.ProductKey.class));
        return favourite;
    }
}
