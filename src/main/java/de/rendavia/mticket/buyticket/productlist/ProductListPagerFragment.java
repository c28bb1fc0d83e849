/*
 * Hosts a ViewPager whose pages come from a ProductPagerAdapter, which is built from this
 * fragment's arguments and its child fragment manager. The base class's onCreateView is called,
 * but its returned view is not used. The pager keeps one page on each side of the current one
 * alive, and each start refreshes the navigation controller.
 */
package de.rendavia.mticket.buyticket.productlist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import de.rendavia.mticket.BaseCartFragment;
import de.tickeos.mobile.android.R;

public class ProductListPagerFragment extends BaseCartFragment {
	private ViewPager viewPager;
	private ProductPagerAdapter pagerAdapter;

	public ProductListPagerFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean isAuthenticationRequired() {
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_productlist_pager, container, false);
		viewPager = v.findViewById(R.id.tickeos_productlist_pager);
		pagerAdapter = new ProductPagerAdapter(getLifecycleActivity(), getChildFragmentManager(), getArguments());
		// Only the neighbours of the current page stay created; pages farther away may be
		// destroyed and recreated.
		viewPager.setOffscreenPageLimit(1);
		viewPager.setAdapter(pagerAdapter);
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		getNavigationController().refresh();
	}
}
