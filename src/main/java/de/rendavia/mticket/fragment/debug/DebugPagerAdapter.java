package de.rendavia.mticket.fragment.debug;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import de.rendavia.mticket.fragment.debug.invocation.InvocationListFragment;

/**
 * The pages of the debug screen: the app information first, then the list of recorded library
 * invocations.
 */
public final class DebugPagerAdapter extends FragmentPagerAdapter {

    /**
     * Must match the cases of getItem; a larger count makes getItem throw.
     */
    public static final int pageCount = 2;

    /**
     * The context is not needed: the pages have no titles.
     */
    public DebugPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new AppInfoFragment();
            case 1:
                return new InvocationListFragment();
            default:
                // Reached only if pageCount and the cases above disagree.
                throw new IllegalStateException("position=" + position + " pageCount=" + pageCount);
        }
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}
