/*
 * Hosts the debug screens in a ViewPager fed by DebugPagerAdapter. The adapter is given the child
 * fragment manager, so its pages are nested under this fragment. All pages stay loaded, and the
 * toolbar shadow is hidden while this screen sets up its navigation and is shown again when the
 * screen stops.
 */
package de.rendavia.mticket.fragment.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import de.rendavia.mticket.BaseFragment;
import de.tickeos.mobile.android.R;

/**
 * Shows the debug screens in a view pager.
 */
public class DebugPagerFragment extends BaseFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_debug_pager, container, false);

        final ViewPager pager = (ViewPager) view.findViewById(R.id.tickeos_debug_pager);

        final DebugPagerAdapter adapter = new DebugPagerAdapter(getLifecycleActivity(), getChildFragmentManager());
        // A limit of pageCount - 1 keeps every page alive from any position; with 3 pages the
        // limit is 2, so from the first page the third is still kept.
        pager.setOffscreenPageLimit(DebugPagerAdapter.pageCount - 1);
        pager.setAdapter(adapter);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // Undoes the hideToolbarShadow call made in setupNavigation.
        this.getNavigationController().showToolbarShadow();
        super.onStop();
    }

    @Override
    protected void setupNavigation() {
        this.getNavigationController().setTitle(getString(R.string.headline_information));
        this.getNavigationController().showBackButton();
        this.getNavigationController().hideToolbarShadow();
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

}
