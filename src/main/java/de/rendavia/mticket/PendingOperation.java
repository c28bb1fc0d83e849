package de.rendavia.mticket;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Container for a deferred fragment operation, run by {@link FragmentNavigator#flushPending()}.
 * The type is 0 for showing a fragment, 1 for popping the back stack to a tag
 * and 2 for clearing the back stack.
 */
public final class PendingOperation {
    private Fragment fragment;
    private boolean addToBackStack;
    private String tag;
    private Bundle extras;
    private int type;

    public PendingOperation(Fragment fragment, boolean addToBackStack, String tag, Bundle extras, int type) {
        this.fragment = fragment;
        this.addToBackStack = addToBackStack;
        this.tag = tag;
        this.extras = extras;
        this.type = type;
    }

    public final Fragment getFragment() {
        return fragment;
    }

    public final boolean isAddToBackStack() {
        return addToBackStack;
    }

    public final String getTag() {
        return tag;
    }

    public final Bundle getExtras() {
        return extras;
    }

    public final int getType() {
        return type;
    }
}
