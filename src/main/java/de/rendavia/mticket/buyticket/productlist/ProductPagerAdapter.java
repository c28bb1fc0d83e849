/*
 * Supplies the two pages of the product screen, a product list and a favorites list, to a
 * FragmentPagerAdapter. pageModes fixes the page order at construction, and getItem and
 * getPageTitle both map a position through it to a tab, so position 0 is PRODUCTS and 1 is
 * FAVORITES. A tab the switches do not list ends in an IllegalStateException whose message
 * describes that tab, the configured tabs and all enum values.
 */
package de.rendavia.mticket.buyticket.productlist;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import de.rendavia.mticket.common.ListUtils;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class ProductPagerAdapter extends FragmentPagerAdapter {

    private final Context context;

    private final Bundle arguments;

    /**
     * Page order; its size is getCount and each position indexes it directly, so a position
     * outside 0 to 1 throws from get.
     */
    private final ArrayList<ProductListTab> pageModes = new ArrayList<>();

    public ProductPagerAdapter(final Context context,
                               final FragmentManager fragmentManager,
                               final Bundle arguments) {
        super(fragmentManager);
        this.context = context;
        this.arguments = arguments;

        pageModes.add(ProductListTab.PRODUCTS);
        pageModes.add(ProductListTab.FAVORITES);
    }

    @Override
    public Fragment getItem(final int position) {
        final ProductListTab mode = pageModes.get(position);
        final Fragment fragment;

        switch (mode) {
            case PRODUCTS:
                fragment = new ProductListFragment();
                // Only the product list receives the arguments bundle given to the constructor;
                // the favorites fragment gets none.
                fragment.setArguments(arguments);
                break;

            case FAVORITES:
                fragment = new FavoriteListFragment();
                break;

            default:
                throw illegalTabException(mode);
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return pageModes.size();
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        final CharSequence title;

        final ProductListTab mode = pageModes.get(position);
        switch (mode) {
            case PRODUCTS:
                title = getUpperCaseString(R.string.tab_name_products);
                break;
            case FAVORITES:
                title = getUpperCaseString(R.string.tab_name_favorites);
                break;

            default:
                throw illegalTabException(mode);
        }

        return title;
    }

    private String getUpperCaseString(int stringId) {
        // Upper-cased with German locale rules, whatever the device locale is.
        return context.getString(stringId).toUpperCase(Locale.GERMANY);
    }

    private IllegalStateException illegalTabException(ProductListTab mode) {
        // The message lists the failing tab, the tabs this adapter holds, the tabs the switches
        // know and every enum value, so a mismatch between them can be read from the log.
        String message = "tab=" + tabToString(mode)
                + " tabs=" + tabsToString(pageModes)
                + " known=" + tabsToString(ListUtils.listOf(new ProductListTab[]{ProductListTab.PRODUCTS, ProductListTab.FAVORITES}))
                + " enumValues=" + tabsToString(Arrays.asList(ProductListTab.values()));
        return new IllegalStateException(message);
    }

    private static String tabsToString(List<ProductListTab> tabs) {
        // The opening bracket makes the length 1, so the separator is added only from the second
        // tab on; two tabs give "[Tab@...{PRODUCTS(0)}, Tab@...{FAVORITES(1)}]".
        StringBuilder s = new StringBuilder("[");
        for (ProductListTab tab : tabs) {
            if (s.length() > 1) {
                s.append(", ");
            }
            s.append(tabToString(tab));
        }
        return s.append("]").toString();
    }

    private static String tabToString(ProductListTab tab) {
        if (tab == null) return "null";

        // The identity hash tells apart instances that print the same name; the enum name and its
        // position follow.
        return "Tab@" + System.identityHashCode(tab)
                + "{" + tab.toString() + "(" + tab.getPosition() + ")}";
    }

}
