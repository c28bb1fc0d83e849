/*
 * Base activity that builds the shared shell for the app's screens. onCreate migrates preferences,
 * installs a crash handler chain and initializes the library facade. It then picks one of four
 * layouts, depending on whether the library supplies a navigation drawer handler, a tab bar
 * handler, both or neither, and fills the drawer and tab bar from those handlers. Next it creates
 * the FragmentNavigator and NavigationBar over the shared fragment container, installs a cookie
 * manager backed by the maintenance cookie store as the process-wide CookieHandler, and tints the
 * status bar. The drawer toggle created here is later fed configuration changes, the post-create
 * sync and menu clicks.
 */
package de.rendavia.mticket;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import de.rendavia.crash.CrashHandler;
import de.rendavia.crash.ExceptionHandlerChain;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.SharedPrefsMigration;
import de.rendavia.mticket.security.MaintenanceCookieStore;
import de.rendavia.mticket.security.TickeosCookieManager;
import de.rendavia.mticket.util.ResourceUtils;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.view.NavigationBar;
import de.tickeos.mobile.android.R;

import java.net.CookieHandler;

public abstract class TickeosFragmentActivity extends AppCompatActivity {
    /**
     * Stays null when no drawer handler is configured or the handler returns no toggle. Every use
     * checks for null.
     */
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    protected FragmentNavigator fragmentNavigator;
    protected NavigationBar fragmentContainer;

    @Override // androidx.appcompat.app.AppCompatActivity, androidx.fragment.app.FragmentActivity, androidx.activity.ComponentActivity, androidx.core.app.ComponentActivity, android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPrefsMigration.migrate(this);
        // Runs before the library is initialized and before any layout is inflated, so crashes in
        // the later steps already reach the CrashHandler chain.
        setExceptionHandler();
        TickeosLibraryFacade.initialize(getApplicationContext());
        TickeosLibraryNavigationDrawerHandler drawerHandler = TickeosLibrary.getNavigationDrawerHandler();
        TickeosLibraryTabBarHandler tabBarHandler = TickeosLibrary.getTabBarHandler();
        // Both handlers select drawer_and_tabbar, only a tab bar handler selects tabbar, only a
        // drawer handler selects drawer, and neither selects the plain layout.
        if (tabBarHandler == null || drawerHandler == null) {
            if (tabBarHandler != null) {
                setContentView(R.layout.tickeos_activity_tabbar);
            } else if (drawerHandler != null) {
                setContentView(R.layout.tickeos_activity_drawer);
            } else {
                setContentView(R.layout.tickeos_activity);
            }
        } else {
            setContentView(R.layout.tickeos_activity_drawer_and_tabbar);
        }
        // The toolbar is optional in the chosen layout. Without it no support action bar is set,
        // and addDrawerLayout skips the home-as-up setting.
        Toolbar toolbar = (Toolbar) findViewById(R.id.tickeos_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        if (drawerHandler != null) {
            addDrawerLayout(drawerHandler);
        }
        if (tabBarHandler != null) {
            addTabBarLayout(tabBarHandler);
        }
        // Both the navigator and the NavigationBar wrap the same tickeos_fragment_container, so
        // every layout variant has to contain that id.
        FragmentNavigator fragmentNavigator = new FragmentNavigator(this, getSupportFragmentManager(), R.id.tickeos_fragment_container);
        this.fragmentNavigator = fragmentNavigator;
        this.fragmentContainer = new NavigationBar(this, (FrameLayout) findViewById(R.id.tickeos_fragment_container));
        CookieSyncManager.createInstance(getApplicationContext());
        // WebView cookies are accepted. java.net connections get their cookies through the
        // TickeosCookieManager set as the default handler, which is built on the maintenance store
        // initialized just before it.
        CookieManager.getInstance().setAcceptCookie(true);
        MaintenanceCookieStore maintenanceCookiStore = MaintenanceCookieStore.getInstance();
        maintenanceCookiStore.init(getApplicationContext());
        CookieHandler cookieHandler = TickeosCookieManager.getInstance(maintenanceCookiStore);
        CookieHandler.setDefault(cookieHandler);
        setStatusBarGradiant();
    }

    @TargetApi(21)
    public void setStatusBarGradiant() {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            // The drawable name comes from the active backend and is turned into a resource id at
            // runtime. The Integer.MIN_VALUE flag lets the window draw the system bar backgrounds,
            // so the drawable shows behind the status bar.
            Drawable background = getResources().getDrawable(ResourceUtils.getResourceId(getResources(), BackendManager.getActiveBackend().getStatusBarFile(), "drawable"));
            window.addFlags(Integer.MIN_VALUE);
            window.setBackgroundDrawable(background);
        }
    }

    private void addTabBarLayout(TickeosLibraryTabBarHandler tabBarHandler) {
        ViewGroup tabViewStub = (ViewGroup) findViewById(R.id.tabViewStub);
        // A missing stub or handler is logged and the tab bar is skipped, leaving the rest of the
        // screen in place.
        if (tabViewStub == null || tabBarHandler == null) {
            LogCat.e("TickeosFragmentActivity", "ERROR tabViewStub == " + tabViewStub + " or ERROR tabBarHandler == " + tabBarHandler);
            return;
        }
        View tabBarView = tabBarHandler.getTabBarLayout(this, tabViewStub);
        if (tabBarView == null) {
            LogCat.e("TickeosFragmentActivity", "ERROR tabBarHandler.getTabBarLayout(this, tabView) == null");
            return;
        }
        tabViewStub.addView(tabBarView);
        // 32 is the adjust-pan soft input mode, so the keyboard pans the window instead of
        // resizing the layout that holds the tab bar.
        getWindow().setSoftInputMode(32);
    }

    private void addDrawerLayout(TickeosLibraryNavigationDrawerHandler drawerHandler) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        this.drawerLayout = (DrawerLayout) findViewById(R.id.tickeos_drawer_layout);
        ViewGroup drawer = (ViewGroup) findViewById(R.id.tickeos_navigation_container);
        View drawerView = drawerHandler.getNavigationDrawerLayout(this, drawer, this.drawerLayout);
        drawer.addView(drawerView);
        this.drawerToggle = drawerHandler.getActionBarDrawerToggle(this, this.drawerLayout);
        ActionBarDrawerToggle actionBarDrawerToggle = this.drawerToggle;
        if (actionBarDrawerToggle != null) {
            // When the library facade is active, the drawer indicator is hidden and the home
            // button acts as back (see onOptionsItemSelected). Otherwise the toggle listens to
            // drawer slides to animate its icon.
            if (TickeosLibraryFacade.active) {
                actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
            } else {
                this.drawerLayout.addDrawerListener(actionBarDrawerToggle);
            }
        }
    }

    @Override // androidx.fragment.app.FragmentActivity, android.app.Activity
    protected void onPause() {
        TickeosCookieManager tickeosCookieManager = TickeosCookieManager.getInstance(MaintenanceCookieStore.getInstance());
        // Cookies are flushed on every pause, so cookies set while the screen was visible are
        // written out before the activity leaves the foreground.
        tickeosCookieManager.flushCookies();
        super.onPause();
    }

    @Override // androidx.appcompat.app.AppCompatActivity, androidx.fragment.app.FragmentActivity, android.app.Activity, android.content.ComponentCallbacks
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ActionBarDrawerToggle actionBarDrawerToggle = this.drawerToggle;
        if (actionBarDrawerToggle != null) {
            actionBarDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override // androidx.appcompat.app.AppCompatActivity, androidx.fragment.app.FragmentActivity, android.app.Activity
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBarDrawerToggle actionBarDrawerToggle = this.drawerToggle;
        if (actionBarDrawerToggle != null) {
            // syncState aligns the toggle icon with the drawer's restored open or closed state
            // once creation has finished.
            actionBarDrawerToggle.syncState();
        }
    }

    @Override // androidx.appcompat.app.AppCompatActivity, android.app.Activity, android.view.Window.Callback
    public boolean onOptionsItemSelected(MenuItem item) {
        // With the facade active, home is handled as back before the drawer toggle gets a chance
        // to open the drawer.
        if (TickeosLibraryFacade.active && item != null && item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        ActionBarDrawerToggle actionBarDrawerToggle = this.drawerToggle;
        if (actionBarDrawerToggle != null && actionBarDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns false when an open start-side drawer (8388611 is Gravity.START) was closed, which
     * consumes the back press. Returns true to tell the caller to continue normal back handling.
     */
    public boolean onDrawerBackPressed() {
        DrawerLayout drawerLayout = this.drawerLayout;
        if (drawerLayout != null && drawerLayout.isDrawerOpen(8388611)) {
            this.drawerLayout.closeDrawers();
            return false;
        }
        return true;
    }

    private void setExceptionHandler() {
        // The chain becomes the default uncaught exception handler for all threads. Each activity
        // creation replaces it with a new chain holding a fresh CrashHandler.
        ExceptionHandlerChain chain = new ExceptionHandlerChain();
        CrashHandler crashHandler = new CrashHandler(getApplicationContext());
        chain.addHandler(crashHandler);
        Thread.setDefaultUncaughtExceptionHandler(chain);
    }
}
