/*
 * Sends a page-view tracking event each time a ticket page is selected. The event name is a string
 * resource, and the one-based page number is appended only when the ticket has more than one page.
 */
package de.rendavia.mticket.ticket.pager;

import android.app.Activity;

import androidx.viewpager.widget.ViewPager;

import de.rendavia.mticket.tracking.TrackerRegistry;
import de.tickeos.mobile.android.R;

public final class PageChangeTracker implements ViewPager.OnPageChangeListener {

    private int pageCount;
    private Activity activity;

    PageChangeTracker(Activity activity, int pageCount) {
        this.activity = activity;
        this.pageCount = pageCount;
    }

    @Override
    public final void onPageSelected(int position) {
        // With three pages, selecting position 2 sends the resource text followed by "3". With a
        // single page the text is sent unchanged.
        TrackerRegistry.getTracker().trackPageEvent(this.activity,
                this.activity.getString(R.string.tickeos_tracking_view_ticket) +
                       (this.pageCount == 1 ? "" : position + 1));
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        // NOT Necessary
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // NOT Necessary
    }
}
