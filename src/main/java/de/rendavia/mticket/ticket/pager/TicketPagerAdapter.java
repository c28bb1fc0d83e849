/*
 * Supplies one WebView per ticket page, each loaded with the page's HTML template after its
 * placeholders are filled. buildHtml() assembles and caches a stylesheet from template sections,
 * the current ticket state and any beacon inspection in progress, then substitutes barcode,
 * validity dates, security code and color. Live views are kept by position, so
 * notifyDataSetChanged() can drop the cache and reload each one; beacon callbacks and
 * setAztecBarcode() change state and then trigger that reload. Taps reach the click listener only
 * when the finger stays within the touch slop.
 */
package de.rendavia.mticket.ticket.pager;

import android.app.Activity;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.PagerAdapter;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.beacon.Beacon2;
import de.rendavia.mticket.beacon.BeaconColors;
import de.rendavia.mticket.beacon.TicketInspectionListener;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.TicketTemplate;
import de.rendavia.mticket.util.DateFormatConverter;

import java.util.Locale;

public final class TicketPagerAdapter extends PagerAdapter implements TicketInspectionListener {

    View.OnClickListener clickListener;
    /**
     * Ten density-independent pixels converted to screen pixels; at density 2.0 this is 20.
     */
    final int touchSlop;
    private Activity activity;
    /**
     * Keyed by page position, filled in instantiateItem() and emptied in destroyItem(), so it
     * holds only the pages currently alive.
     */
    private final SparseArray<WebView> webViews = new SparseArray<>(3);
    private BaseTicketMeta ticketMeta;
    private TicketTemplate ticketData;
    private Beacon2 inspectionInfo = null;
    /**
     * Cached stylesheet. Null means the next buildHtml() rebuilds it, which notifyDataSetChanged()
     * forces.
     */
    private String css = null;
    private String colorCode;
    /**
     * Base64 PNG text from setAztecBarcode(); it stays null until the first rendering arrives.
     */
    private String aztecBarcode;

    public TicketPagerAdapter(Activity activity, BaseTicketMeta ticketMeta, TicketTemplate ticketData, String colorCode) {
        this.activity = activity;
        this.ticketMeta = ticketMeta;
        this.ticketData = ticketData;
        this.colorCode = colorCode;
        this.touchSlop = (int) (activity.getResources().getDisplayMetrics().density * 10);
    }

    private String buildHtml(int position) {
        String html = this.ticketData.getContent().getPages().get(position);
        BaseTicketMeta localTicketMeta = this.ticketMeta;
        TicketTemplate ticketData = this.ticketData;

        if (this.css == null) {
            StringBuilder cssBuilder = new StringBuilder();

            // The animated image style is added only for the "ipsi" content type.
            if ("ipsi".equals(ticketData.getContent().getType())) {
                String widthIPSI = ticketData.getContent().getImageWidth();
                String ipsiStyle = "img.ipsi_animation { width: %fpx; position: relative; -webkit-animation-name: animation; animation-name: animation; -webkit-animation-iteration-count: infinite; animation-iteration-count: infinite; -webkit-animation-duration: 4s; animation-duration: 4s; } @-webkit-keyframes animation { 0% {left: 0px; top: 0px;} 50% {left: 100%; top: 0px; margin-left:-%fpx;} 100% {left: 0px; top: 0px;} } @keyframes animation { 0% {left: 0px; top: 0px;} 50% {left: 100%; top: 0px; margin-left:-%fpx;} 100% {left: 0px; top: 0px;} }";
                // Every %f marker is replaced as plain text, not formatted. A width of "120" gives
                // width: 120px and margin-left:-120px.
                ipsiStyle = ipsiStyle.replace("%f", widthIPSI);
                cssBuilder.append(ipsiStyle);
            }

            String globalCss = ticketData.getContent().getSection("global");
            cssBuilder.append(globalCss);

            int warn = ticketData.getContent().getHeader().getWarnTime();

            localTicketMeta.getTicketState(activity, warn);
            // The status key of the current ticket state names the template section to append, so
            // the styling follows the state, for example a warning period derived from the
            // header's warn time.
            String frameCss = localTicketMeta.getTicketState(activity, warn).getStatusKey();

            cssBuilder.append("\n\n");
            cssBuilder.append(ticketData.getContent().getSection(frameCss));

            // During an inspection, the beacon's major value picks a color for the .beacon
            // background and .beacon_text rules. If no color is known, nothing is added.
            if (this.inspectionInfo != null) {
                String backgroundColor = BeaconColors.getColor(inspectionInfo.getMajor());
                if (backgroundColor != null) {
                    cssBuilder.append("\n\n");
                    cssBuilder.append(".beacon { background-color: ");
                    cssBuilder.append(backgroundColor);
                    cssBuilder.append("; }");
                    cssBuilder.append("\n\n");
                    cssBuilder.append(".beacon_text { color: ");
                    cssBuilder.append(backgroundColor);
                    cssBuilder.append("; }");
                }
            }
            this.css = cssBuilder.toString();
        }
        // Every {css} marker in the page receives the same cached stylesheet.
        html = html.replace("{css}", this.css);

        // When the backend enables Aztec content, the generated image is inserted, and the marker
        // stays untouched until one arrives. Otherwise the template's own extra value is used.
        if (this.ticketData.getContent().getExtras().containsKey("aztec_barcode")) {
            if (BackendManager.getActiveBackend().isAztecContentEnabled()) {
                if (aztecBarcode != null)
                    html = html.replace("{aztec_barcode}", aztecBarcode);
            } else
                html = html.replace("{aztec_barcode}", this.ticketData.getContent().getExtras().get("aztec_barcode"));
        }

        // Dates use the dd.MM.yyyy HH:mm pattern. A null date leaves its marker in the page.
        if (this.ticketMeta.getReturnTripValidityBegin() != null)
            html = html.replace("{activation_begin}",
                    DateFormatConverter.format(this.ticketMeta.getReturnTripValidityBegin(), "dd.MM.yyyy HH:mm", Locale.getDefault()));
        if (this.ticketMeta.getReturnTripValidityEnd() != null)
            html = html.replace("{activation_end}",
                    DateFormatConverter.format(this.ticketMeta.getReturnTripValidityEnd(), "dd.MM.yyyy HH:mm", Locale.getDefault()));

        // The security code is the beacon's minor value while an inspection is in progress, and
        // empty otherwise.
        if (this.inspectionInfo != null) {
            html = html.replace("{SECURITY_CODE}", String.valueOf(inspectionInfo.getMinor()));
        } else {
            html = html.replace("{SECURITY_CODE}", "");
        }

        // The default is stored back in the field, so later calls reuse it.
        if (this.colorCode == null)
            this.colorCode = "#7b7c7c"; //gray

        return html.replace("{color_code}", colorCode);
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        if (position > this.ticketData.getContent().getPages().size()) {
            LogCat.e("TicketPagerAdapter", "instantiateItem postion " + position + "does not exists.");
            return null;
        }

        WebView webView = new WebView(this.activity.getApplicationContext());

        webView.setAlpha(1);

        // JavaScript is enabled only for the two content types named here.
        if ("ipsi".equals(this.ticketData.getContent().getType()) ||
                "vdv".equals(this.ticketData.getContent().getType())) {
            webView.getSettings().setJavaScriptEnabled(true);
        }

        // Color 0 is fully transparent, so the pager's background image shows through the page.
        webView.loadDataWithBaseURL("http://ignore", this.buildHtml(position), "text/html", "utf-8", null);
        webView.setBackgroundColor(0);
        // Tracks one gesture at a time. A press starts on DOWN and is dropped on CANCEL or on
        // moving farther than touchSlop from the start; a press still held at UP counts as a
        // click. With touchSlop 20, a move of 12 px across and 16 px down is exactly 20 away,
        // which is not greater, so the tap still counts.
        webView.setOnTouchListener(new View.OnTouchListener() {
            float downX = 0;
            float downY = 0;
            boolean pressed = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        pressed = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (pressed && Math.hypot(downX - event.getX(), downY - event.getY()) > touchSlop) {
                            // Scrolled too far. No more click
                            pressed = false;
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        pressed = false;
                        break;
                    case MotionEvent.ACTION_UP:
                        if (pressed) {
                            if (clickListener != null) {
                                clickListener.onClick(webView);
                            }
                            pressed = false;
                        }
                        break;
                }
                // Returning false lets the WebView handle every event as well, so this listener
                // only observes.
                return false;
            }
        });
        container.addView(webView);
        // Registered by position so notifyDataSetChanged() can rebuild this page's HTML later.
        this.webViews.put(position, webView);
        return webView;
    }

    @Override
    public final int getCount() {
        return this.ticketData.getContent().getPages().size();
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // instantiateItem() returns the WebView itself as the key object, so identity is enough.
        return view == object;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        WebView webView = (WebView) object;
        container.removeView(webView);
        // The entry is dropped before destroy(), so no reload reaches a destroyed view.
        this.webViews.remove(position);
        webView.destroy();
    }

    /**
     * Reloads every live page with freshly built HTML before informing the ViewPager. The page
     * count is unchanged, so existing views stay in place and only their content is replaced.
     */
    @Override
    public final void notifyDataSetChanged() {
        // force internal css cache refresh.
        this.css = null;
        for (int i = 0, count = this.webViews.size(); i < count; i++) {
            WebView webView = this.webViews.valueAt(i);
            int id = this.webViews.keyAt(i);
            if (webView != null) {
                webView.loadDataWithBaseURL("http://ignore",
                        this.buildHtml(id), "text/html", "utf-8", null);
                webView.setBackgroundColor(0);
            }

        }
        super.notifyDataSetChanged();
    }

    @Override
    public final void onTicketInspectionInProgress(Beacon2 beacon2) {
        this.inspectionInfo = beacon2;
        notifyDataSetChanged();
    }

    /**
     * Moved to the UI thread because clearing the state reloads WebViews.
     */
    @Override
    public final void onTicketInspectionFinished() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TicketPagerAdapter.this.inspectionInfo = null;
                notifyDataSetChanged();
            }
        });
    }

    public final void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * The pager's timer task calls this on the UI thread, and each call reloads every live page.
     */
    public final void setAztecBarcode(String base64data) {
        aztecBarcode = base64data;
        notifyDataSetChanged();
    }
}
