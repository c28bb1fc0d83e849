/*
 * A layout that shows a ticket's pages in a ViewPager with a circle page indicator, and keeps a
 * periodically regenerated Aztec barcode flowing into the adapter. bind() supplies the activity
 * and ticket: it builds the adapter on first use and afterwards only refreshes it, wires a fresh
 * tracker into the indicator and reports the first page. Gaining window focus starts a timer whose
 * task renders the barcode off the UI thread and hands it to the adapter on the UI thread, and
 * losing focus stops it. Detaching clears the adapter, the timer and any beacon inspection.
 */
package de.rendavia.mticket.ticket.pager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.barcodescanner.BarcodeGenerator;
import de.rendavia.mticket.beacon.BeaconInspector;
import de.rendavia.mticket.common.GraphicUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.ColorElement;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.model.ticket.TicketFrame;
import de.rendavia.mticket.model.ticket.TicketHeader;
import de.rendavia.mticket.model.ticket.TicketHeaderContentGradient;
import de.rendavia.mticket.model.ticket.TicketTemplate;
import de.rendavia.mticket.monitor.SessionMonitor;
import de.rendavia.mticket.view.pageindicator.TickeosCirclePageIndicator;
import de.tickeos.mobile.android.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class TicketPager extends RelativeLayout {

    private ViewPager viewPager;
    private TicketPagerAdapter pagerAdapter;
    private TickeosCirclePageIndicator pageIndicator;
    private PageChangeTracker pageChangeListener;
    private View.OnClickListener clickListener;
    /**
     * Set only in initViews(), on Lollipop or later, when the backend enables beacon inspection
     * and coarse location is granted. Otherwise it stays null, and every use checks for that.
     */
    private BeaconInspector inspector;
    private Ticket ticket;
    private Activity activity;
    /**
     * The timer and its task exist only while the window has focus and Aztec content is enabled.
     * stopAztecUpdate() returns both to null.
     */
    private Timer timer;
    private AztecUpdateTask aztecTask;

    public TicketPager(Context context) {
        super(context);
        initViews();
    }

    public TicketPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Unless the backend enables Aztec content, focus changes are only passed to the
        // superclass and no timer is ever created.
        if (BackendManager.getActiveBackend().isAztecContentEnabled())
        {
            if (hasWindowFocus)
            {
                // Any earlier timer is cancelled first, so repeated focus gains never leave two
                // tasks running.
                if (timer != null || aztecTask != null)
                    stopAztecUpdate();

                timer = new Timer();
                aztecTask = new AztecUpdateTask(activity, ticket);
                // The first run is immediate, then one every 10000 ms, on the timer's own thread.
                // The task uses the activity and ticket from the latest bind().
                timer.scheduleAtFixedRate(aztecTask, 0, 10000);
            } else
                stopAztecUpdate();
        }

        super.onWindowFocusChanged(hasWindowFocus);
    }

    /**
     * Each field is handled only when non-null, so calling this repeatedly or before any timer
     * exists does nothing. Purging after cancel drops the queued task before the reference is
     * released.
     */
    private void stopAztecUpdate()
    {
        if (aztecTask != null)
        {
            aztecTask.cancel();
            aztecTask = null;
        }

        if (timer != null)
        {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Runs on the timer thread. It decodes the ticket's Base64 Aztec content, renders it to a
     * bitmap, re-encodes that bitmap as Base64 PNG text, then posts the result to the adapter on
     * the UI thread, because the adapter reloads WebViews.
     */
    private final class AztecUpdateTask extends TimerTask {
        private final String threadName = "UpdateAztecImageTask";
        private Activity activity;
        private Ticket ticket;

        private AztecUpdateTask(Activity activity, Ticket ticket) {
            this.activity = activity;
            this.ticket = ticket;
        }

        @Override
        public final void run() {
            try {
                Thread thread = Thread.currentThread();
                thread.setName(threadName);
                thread.setPriority(Thread.MAX_PRIORITY);
                SessionMonitor.getInstance(getContext());
                Bitmap bitmap = BarcodeGenerator.getBarcodeBitmap(
                        Base64.decode(ticket.getAztecContent(), Base64.DEFAULT));
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                final String encoded = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pagerAdapter.setAztecBarcode(encoded);
                    }
                });
            } catch (Exception e) {
                // A failure while decoding or rendering is only printed; because it is caught
                // here, the timer keeps its schedule and the next run tries again.
                e.printStackTrace();
            }
        }
    }

    /**
     * Both constructors call this, so the pager and indicator fields are set before bind() can use
     * them.
     */
    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tickeos_ticket_pager, this, true);
        viewPager = (ViewPager) findViewById(R.id.tickeos_ticket_view_pager);
        pageIndicator = (TickeosCirclePageIndicator) findViewById(R.id.tickeos_ticket_page_indicator);

        // Beacon inspection needs Lollipop or later, backend support and a granted coarse-location
        // permission at construction time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (BackendManager.getActiveBackend().hasBeaconTicketInspection() &&
                    ContextCompat.checkSelfPermission(getContext(),
                            Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                inspector = BeaconInspector.getInstance();
            }
        }
    }

    /**
     * Only the first call builds the adapter, using that call's meta, template and color code.
     * Later calls keep that adapter and only refresh it, while the background and tracker follow
     * the new template.
     */
    public final void bind(Activity activity, Ticket ticket, BaseTicketMeta meta, String colorCode) {
        this.activity = activity;
        this.ticket = ticket;
        TicketTemplate template = ticket.getParsedTemplate();

        Drawable background = createBackground(template);
        this.viewPager.setBackground(background);

        if (this.pagerAdapter == null) {
            this.pagerAdapter = new TicketPagerAdapter(activity, meta, template, colorCode);
            this.pagerAdapter.setClickListener(clickListener);
            this.viewPager.setAdapter(this.pagerAdapter);

            // Inspection is started once, together with the first adapter, and the adapter
            // receives the inspection callbacks.
            if (this.inspector != null) {
                this.inspector.startInspection(activity, this.pagerAdapter);
            }
        } else {
            this.pagerAdapter.notifyDataSetChanged();
        }

        // A new tracker is made on every bind with the adapter's current page count, so its
        // single-page rule matches what is shown.
        this.pageChangeListener = new PageChangeTracker(this.activity, this.pagerAdapter.getCount());
        // The indicator gets the tracker built for this bind.
        this.pageIndicator.setOnPageChangeListener(pageChangeListener);

        // The indicator is attached only for two or more pages. Its color comes from the header
        // frame for the current ticket state: the first color of a gradient, the parsed color of a
        // plain color element, otherwise black.
        if (this.viewPager.getAdapter() != null && this.viewPager.getAdapter().getCount() > 1) {
            this.pageIndicator.setViewPager(this.viewPager);
            TickeosCirclePageIndicator pagerIndicator = this.pageIndicator;
            TicketHeader header = (TicketHeader) template.getContent().getHeader();
            TicketFrame ticketFrame = meta.getTicketState(getContext(), header.getWarnTime()).createHeader(header);
            int color = ticketFrame.getBackground() instanceof ColorElement ?
                    GraphicUtils.parseColor(((ColorElement) ticketFrame.getBackground()).getColor()) :
                    Color.BLACK;
            pagerIndicator.setColor(
                    ticketFrame.getBackground() instanceof TicketHeaderContentGradient ?
                            GraphicUtils.parseColor((String) ((TicketHeaderContentGradient) ticketFrame.getBackground()).getColors().get(0)) : color
            );
        } else {
            // With zero or one page the indicator is removed from layout.
            this.pageIndicator.setVisibility(GONE);
        }
        // The first page is reported at once, because showing the initial page is not a selection
        // change and would otherwise go untracked.
        this.pageChangeListener.onPageSelected(0);
    }

    /**
     * Starts from a fallback drawable resource and replaces it with the template's Base64 image
     * when one is present. A decoding exception is logged and the fallback is kept.
     */
    private Drawable createBackground(TicketTemplate data) {
        ByteArrayInputStream metaInputStream;
        BitmapDrawable background = (BitmapDrawable) getResources().getDrawable(R.drawable.fallback_pixel);

        if (data.getContent() != null && data.getContent().getImageData() != null) {
            try {
                byte[] array = Base64.decode(data.getContent().getImageData(), Base64.DEFAULT);
                metaInputStream = new ByteArrayInputStream(array);
                Bitmap decodedBitmap = BitmapFactory.decodeStream(metaInputStream);
                background = new BitmapDrawable(getResources(), decodedBitmap);
                metaInputStream.close();
            } catch (Exception e) {
                LogCat.stackTrace("TicketPager", e);
            }
        }

        return background;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the adapter makes the ViewPager destroy its pages, which removes and destroys
        // each WebView through destroyItem().
        if (this.viewPager != null)
            this.viewPager.setAdapter(null);

        stopAztecUpdate();

        // The same adapter that was registered in bind() is unregistered here.
        if (this.inspector != null)
            this.inspector.stopInspection(getContext(), this.pagerAdapter);
        super.onDetachedFromWindow();
    }

    public final void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
