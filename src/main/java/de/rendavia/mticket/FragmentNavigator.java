/*
 * Wraps a FragmentManager to drive navigation in one container view. The first fragment is added
 * as the base without a back stack entry. Later fragments replace it, usually with a back stack
 * entry named by their tag. A deferred flag holds back most replaces and tag pops as a single
 * pending operation, which flushPending replays; other pops and back presses are ignored while
 * deferred. The base fragment is written into the saved state bundle. restoreState reads it back,
 * and drops it and clears the back stack when its tag does not match the one the active backend
 * expects.
 */
package de.rendavia.mticket;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.tickeos.mobile.android.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FragmentNavigator {
    /**
     * Bundle key for the base fragment; saveState writes it and restoreState reads it.
     */
    private static final String INIT_FRAGMENT_KEY = FragmentNavigator.class.getName() + ".INIT_FRAGMENT";
    private FragmentManager fragmentManager;
    private int containerId;
    private Context context;
    /**
     * While true, replace and pop-to-tag calls are stored in pendingOperation instead of run. Only
     * one is kept, so a newer call overwrites an older one.
     */
    private boolean deferred = false;
    private PendingOperation pendingOperation;
    /**
     * True once a base fragment has been added or restored; decides whether addFragment adds or
     * replaces.
     */
    private boolean hasFragment = false;
    /**
     * Holds the base fragment only: it is set by the base add and by restoreState, not by
     * replaces.
     */
    private Fragment currentFragment;
    /**
     * When true, saveState writes nothing.
     */
    private boolean locked;

    public FragmentNavigator(final Context context, final FragmentManager fragmentManager, final int containerId) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
    }

    /**
     * Once a base exists, this becomes a replace with a back stack entry; otherwise the fragment
     * is added without animation or back stack entry.
     */
    public final void addFragment(final Fragment fragment, final Bundle arguments, final String tag) {
        if (hasFragment) {
            showFragment(fragment, arguments, true, tag);
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Arguments are merged into an existing bundle, so keys in the passed bundle win over keys
        // already set.
        if (arguments != null) {
            if (fragment.getArguments() != null) {
                fragment.getArguments().putAll(arguments);
            } else {
                fragment.setArguments(arguments);
            }
        }
        transaction.add(containerId, fragment, tag);
        transaction.commit();
        currentFragment = fragment;
        hasFragment = true;
    }

    public final void addFragment(final Fragment fragment, final String tag) {
        addFragment(fragment, null, tag);
    }

    /**
     * Adds the base fragment, or shows the fragment over the current one when there is one.
     */
    public final void addFragment(final Fragment fragment, final Bundle arguments, final boolean addToBackStack, final String tag) {
        if (hasFragment) {
            showFragment(fragment, arguments, addToBackStack, tag);
        } else {
            addFragment(fragment, arguments, tag);
        }
    }

    /**
     * Replaces the current fragment without a back stack entry.
     */
    public final void replaceFragment(final Fragment fragment, final String tag) {
        replaceFragment(fragment, null, false, tag);
    }

    private void replaceFragment(final Fragment fragment, final Bundle arguments, final boolean addToBackStack, final String tag) {
        fragment.getTargetFragment();

        // While deferred, the call is stored as a type 0 pending operation with its arguments not
        // yet merged, replacing any earlier one; flushPending replays it through showFragment.
        if (!deferred) {

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
            if (arguments != null) {
                if (fragment.getArguments() != null) {
                    fragment.getArguments().putAll(arguments);
                } else {
                    fragment.setArguments(arguments);
                }
            }

            // Looks up setAllowOptimization on the runtime transaction class by reflection and
            // turns it on. If the method is missing or inaccessible, the failure is logged at
            // verbose level and the transaction proceeds without it.
            try {
                final Class<?> cls = Class.forName(transaction.getClass().getName());
                final Method allowOptimizationMethod = cls.getDeclaredMethod("setAllowOptimization", boolean.class);
                allowOptimizationMethod.invoke(transaction, true);
            } catch (ClassNotFoundException e) {
                LogCat.v("EosFragmentManager", "setAllowOptimization " + e.getMessage());
            } catch (NoSuchMethodException e) {
                LogCat.v("EosFragmentManager", "setAllowOptimization " + e.getMessage());
            } catch (IllegalAccessException e) {
                LogCat.v("EosFragmentManager", "setAllowOptimization " + e.getMessage());
            } catch (IllegalArgumentException e) {
                LogCat.v("EosFragmentManager", "setAllowOptimization " + e.getMessage());
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

            // The same tag names both the fragment and its back stack entry, which lets
            // getTopFragment find the fragment from the entry name.
            transaction.replace(containerId, fragment, tag);

            if (addToBackStack) {
                transaction.addToBackStack(tag);
            }

            transaction.commit();
        } else {
            pendingOperation = new PendingOperation(fragment, addToBackStack, tag, arguments, 0);
        }
    }

    public final void showFragment(final Fragment fragment, final Bundle arguments, final boolean addToBackStack, final String tag) {
        replaceFragment(fragment, arguments, addToBackStack, tag);
    }

    public final void showFragment(final Fragment fragment, final String tag) {
        replaceFragment(fragment, null, true, tag);
    }

    public final void openFragment(final Fragment fragment, final String tag) {
        replaceFragment(fragment, null, true, tag);
    }

    public final void showFragmentAndBackStack(Fragment fragment, String tag) {
        replaceFragment(fragment, null, true, tag);
    }

    public final void replaceFragmentAndBackStack(Fragment fragment, String tag) {
        replaceFragment(fragment, null, true, tag);
    }

    /**
     * Unlike the methods above, this ignores deferral, uses no animation and returns the commit
     * identifier.
     */
    public final int replaceWithBackStack(Fragment fragment, String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(containerId, fragment, tag);
        transaction.addToBackStack(tag);
        return transaction.commit();
    }

    @Nullable
    public final Fragment findFragment(String tag) {
        return fragmentManager.findFragmentByTag(tag);
    }

    @Nullable
    public final Fragment findFragmentByTag(String tag) {
        return findFragment(tag);
    }

    public final Fragment restoreFragment(Bundle savedState, String fragmentKey) {
        return fragmentManager.getFragment(savedState, fragmentKey);
    }

    public final void saveFragment(Bundle savedState, String fragmentKey, Fragment fragment) {
        fragmentManager.putFragment(savedState, fragmentKey, fragment);
    }

    public final void setDeferred(final boolean deferred) {
        this.deferred = deferred;
    }

    public final void flushPending() {
        // Cleared first so that the replayed showFragment runs at once instead of being stored
        // again.
        deferred = false;
        if (pendingOperation != null) {
            switch (pendingOperation.getType()) {
                case 0:
                    showFragment(pendingOperation.getFragment(), pendingOperation.getExtras(), pendingOperation.isAddToBackStack(), pendingOperation.getTag());
                    break;
                case 1:
                    // Pops to the tag only if a fragment with that tag is still present; the flags
                    // come from the bundle built in popBackStackToWithFlags.
                    if (findFragment(pendingOperation.getTag()) != null) {
                        int flags = 0;
                        if (pendingOperation.getExtras() != null) {
                            flags = pendingOperation.getExtras().getInt("popBackStack_Flags");
                        }
                        fragmentManager.popBackStack(pendingOperation.getTag(), flags);

                    }
                    break;
                case 2:
                    popTopBackStack();
                    break;
            }

        }

        // Cleared after replay whatever the type, so each pending operation runs once.
        pendingOperation = null;
    }

    public final void popBackStackTo(final String backStackStateName) {
        popBackStackToWithFlags(backStackStateName, 0);
    }

    public final void popBackStackToWithFlags(final String backStackStateName, final int flags) {
        if (!deferred) {
            fragmentManager.popBackStack(backStackStateName, flags);
        } else {
            // The flags travel in the bundle under the key that flushPending reads back.
            final Bundle bndls = new Bundle();
            bndls.putInt("popBackStack_Flags", flags);
            pendingOperation = new PendingOperation(null, false, backStackStateName, bndls, 1);
        }
    }

    public final void popBackStack() {
        // While deferred, the pop is dropped, not queued.
        if (!deferred) {
            fragmentManager.popBackStack();
        }
    }

    public final void popFragment() {
        popBackStack();
    }

    public final void navigateBack() {
        popBackStack();
    }

    public final int getBackStackEntryCount() {
        return getBackStackCount();
    }

    public final int getBackStackCount() {
        return fragmentManager.getBackStackEntryCount();
    }

    /**
     * Clears the back stack
     */
    public final void popTopBackStack() {
        // Popping the oldest entry inclusively removes every entry above the base: with entries A,
        // B, C, the id of A is popped and all three go. An empty stack or deferral makes this a
        // no-op.
        if (fragmentManager.getBackStackEntryCount() > 0 && !deferred) {
            int id = fragmentManager.getBackStackEntryAt(0).getId();
            fragmentManager.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Back to the base fragment: clears the back stack.
     */
    public final void popToRoot() {
        popTopBackStack();
    }

    public final void popToStart() {
        popTopBackStack();
    }

    public final void clearBackStack() {
        popTopBackStack();
    }

    /**
     * Handle back press. To be called if back button is pressed at the moment.
     * Pops the whole back stack unless operations are deferred.
     *
     * @return True if the navigation controller has processed the back event,
     *         false if the activity should to something else.
     */
    public final boolean handleBackPress() {
        // Read before popping, so the result tells whether any entry existed; when deferred,
        // nothing is popped and false is returned.
        boolean taken = fragmentManager.getBackStackEntryCount() > 0;
        if (deferred) {
            return false;
        }
        if (currentFragment != null) {
            currentFragment.getClass().getSimpleName();
        }
        // A null name with the inclusive flag pops the whole back stack at once, not only the top
        // entry.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        return taken;
    }

    public final Fragment getTopFragment() {
        FragmentManager.BackStackEntry backTop = null;
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // The newest entry sits at index count minus one, and its name is the tag given to
            // addToBackStack.
            backTop = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
        }

        // With an empty back stack, the top is the base fragment in the container.
        Fragment topFragment = backTop != null ? findFragment(backTop.getName()) : fragmentManager.findFragmentById(containerId);
        return topFragment;
    }

    /**
     * savedState must not be null. If the key is present, the base fragment is restored. It is
     * kept only when its tag matches the expected base: the dashboard tag when the active backend
     * has a dashboard, otherwise the ticket list pager tag.
     */
    public final boolean restoreState(final Bundle savedState) {
        if (savedState.containsKey(INIT_FRAGMENT_KEY)) {
            currentFragment = fragmentManager.getFragment(savedState, INIT_FRAGMENT_KEY);
            hasFragment = true;
            if (BackendManager.getActiveBackend().hasDashboard()) {
                if (!"DashboardFragment".equals(currentFragment.getTag())) {
                    // On a mismatch the whole back stack is cleared and hasFragment is reset. The
                    // method then returns false, and the next addFragment adds a new base.
                    fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    hasFragment = false;
                }
            } else {
                if (!"TicketListPagerFragment".equals(currentFragment.getTag())) {
                    fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    hasFragment = false;
                }
            }
        }
        return hasFragment;
    }

    public final void saveState(Bundle savedState) {
        // Nothing is saved before a base exists or while locked; restoreState then finds no key
        // and returns false.
        if (hasFragment && !locked) {
            fragmentManager.putFragment(savedState, INIT_FRAGMENT_KEY, currentFragment);
        }

    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    public final boolean isLocked() {
        return locked;
    }
}
