/*
 * Base class for ticket header views: it inflates a subclass-chosen layout, finds up to five named
 * area containers, and turns template elements into child views for them. bind stores the meta and
 * template, asks the ticket state to build a TicketFrame from the header template, and passes it
 * to the subclass's populate. populate then uses createView and addChildToArea for each area.
 * createView maps each element type to a matching view. A failure is logged and reported, and it
 * yields null instead of a view. Views that need cleanup are registered, and release forwards to
 * them.
 */
package de.rendavia.mticket.ticket.header;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.rendavia.mticket.common.GraphicUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.TicketFailureReporter;
import de.rendavia.mticket.model.log.LogRecord;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.CircularAnimation;
import de.rendavia.mticket.model.ticket.ClockElement;
import de.rendavia.mticket.model.ticket.ColorElement;
import de.rendavia.mticket.model.ticket.CountdownSecurityMethod;
import de.rendavia.mticket.model.ticket.LinearAnimation;
import de.rendavia.mticket.model.ticket.TicketElement;
import de.rendavia.mticket.model.ticket.TicketFrame;
import de.rendavia.mticket.model.ticket.TicketHeader;
import de.rendavia.mticket.model.ticket.TicketHeaderContentAnimatedImage;
import de.rendavia.mticket.model.ticket.TicketHeaderContentCountupSecurity;
import de.rendavia.mticket.model.ticket.TicketHeaderContentGradient;
import de.rendavia.mticket.model.ticket.TicketHeaderContentGyroscopeImage;
import de.rendavia.mticket.model.ticket.TicketHeaderContentImage;
import de.rendavia.mticket.model.ticket.TicketHeaderContentSecurityDots;
import de.rendavia.mticket.model.ticket.TicketHeaderContentText;
import de.rendavia.mticket.model.ticket.TicketTemplate;
import de.rendavia.mticket.util.ViewUtils;
import de.rendavia.mticket.view.Callback;
import de.rendavia.mticket.view.animation.DotIndicatorView;
import de.rendavia.mticket.view.animation.FixedEndCountdownView;
import de.rendavia.mticket.view.animation.GyroscopeView;
import de.rendavia.mticket.view.animation.LinearAnimationView;
import de.rendavia.mticket.view.animation.RotatingRiderView;
import de.rendavia.mticket.view.animation.TicketCountdownView;
import de.rendavia.mticket.view.clock.ColoredClock;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class TicketHeaderView extends RelativeLayout implements Callback {
    private static final String TAG = "TicketHeaderView";

    /**
     * Shared by all instances and filled by the static block at class load, before any constructor
     * reads it in initViews.
     */
    private static List<Integer> headerAreaIds = new ArrayList<>(5);

    private TicketTemplate ticketData;
    /**
     * Views that must be released with this header; release() calls each of them.
     */
    private Set<Callback> viewListeners;
    private BaseTicketMeta ticketMeta;
    /**
     * Holds only the areas that the inflated layout actually contains. For a missing id, getArea
     * returns null.
     */
    private HashMap<Integer, ViewGroup> headerAreas;

    public TicketHeaderView(Context context) {
        super(context);
        this.viewListeners = new HashSet<>();
        this.headerAreas = new HashMap<>(5);
        // initViews calls getLayoutId during this constructor, before subclass fields are set, so
        // an override must return a value that does not depend on them.
        initViews();
    }

    public TicketHeaderView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.viewListeners = new HashSet<>();
        this.headerAreas = new HashMap<>(5);
        initViews();
    }

    private void initViews() {
        // With attachToRoot true, inflate returns this view itself, so the area lookups search the
        // inflated children.
        ViewGroup rootView = (ViewGroup) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(getLayoutId(), this, true);
        ViewGroup headerArea;
        for (Integer i : headerAreaIds) {
            // Ids from the shared list that the layout lacks are skipped instead of failing.
            headerArea = (ViewGroup) rootView.findViewById(i.intValue());
            if (headerArea != null) {
                this.headerAreas.put(i, headerArea);
            }
        }
    }

    abstract int getLayoutId();

    /**
     * Precondition: the template's header must be a TicketHeader (getTemplate casts it), and
     * ticketMeta must be non-null. Each call builds and populates the areas again.
     */
    public final void bind(BaseTicketMeta ticketMeta, TicketTemplate ticket) {
        this.ticketMeta = ticketMeta;
        this.ticketData = ticket;
        // The ticket state depends on the header's warn time, and that state decides which frame
        // the header shows.
        populate(this.ticketMeta.getTicketState(getContext(), getTemplate().getWarnTime()).createHeader(getTemplate()));
    }

    protected final TicketHeader getTemplate() {
        return (TicketHeader) this.ticketData.getContent().getHeader();
    }

    protected abstract void populate(TicketFrame ticketFrame);

    /**
     * Replaces whatever the area held before. A null child leaves the area empty and is logged at
     * info level; an unknown area id is logged as an error.
     */
    protected final void addChildToArea(int headerAreaId, View childView) {
        ViewGroup headerArea = getArea(headerAreaId);
        if (headerArea != null) {
            headerArea.removeAllViews();
            if (childView != null) {
                headerArea.addView(childView);
            } else {
                LogCat.i(TAG, "addChildToHeaderArea: child of area " + getResources().getResourceName(headerAreaId) + " is null");
            }
        } else {
            LogCat.e(TAG, "addChildToHeaderArea: area with id " + headerAreaId + " not found!");
        }
    }

    protected final ViewGroup getArea(int headerAreaId) {
        return this.headerAreas.get(headerAreaId);
    }

    /**
     * Returns null for null or unmatched element types and when creation throws. The instanceof
     * order matters: both security types are passed to applyTextStyle and so are text elements,
     * and must be tested before plain text. The animated and gyroscope images are likewise tested
     * before the plain image. Because view is assigned before styling, an exception thrown while
     * styling still returns the unstyled view.
     */
    public final View createView(TicketElement details) {
        View view = null;
        String errorType = "";
        try {
            if (details instanceof CountdownSecurityMethod) {
                CountdownSecurityMethod countdownDetails = (CountdownSecurityMethod) details;
                // The countdown runs to the end time of the ticket's current state, computed with
                // the header's warn time.
                FixedEndCountdownView fixedEndCountdownView = new FixedEndCountdownView(getContext(), countdownDetails, ticketMeta.getTicketState(getContext(), ticketData.getContent().getHeader().getWarnTime()).getEnd().getTime());
                view = fixedEndCountdownView;
                applyTextStyle(fixedEndCountdownView, countdownDetails);
            } else if (details instanceof TicketHeaderContentCountupSecurity) {
                TicketHeaderContentCountupSecurity countupDetails = (TicketHeaderContentCountupSecurity) details;
                TicketCountdownView ticketCountdownView = new TicketCountdownView(getContext(), countupDetails, ticketData, ticketMeta);
                view = ticketCountdownView;
                applyTextStyle(ticketCountdownView, countupDetails);
                ticketCountdownView.centerIfLimited();
            } else if (details instanceof TicketHeaderContentText) {
                TicketHeaderContentText header = (TicketHeaderContentText) details;
                TextView textView = new TextView(getContext());
                view = textView;
                textView.setText(header.getText());
                applyTextStyle(textView, header);
            } else if (details instanceof ColorElement) {
                ColorElement header2 = (ColorElement) details;
                View colorView = new View(getContext());
                view = colorView;
                colorView.setBackgroundColor(GraphicUtils.parseColor(header2.getColor()));
            } else if (details instanceof TicketHeaderContentGradient) {
                view = createGradientView((TicketHeaderContentGradient) details);
            } else if (details instanceof ClockElement) {
                ColoredClock coloredClock = new ColoredClock(getContext(), GraphicUtils.parseColor(((ClockElement) details).getColor()));
                view = coloredClock;
            } else if (details instanceof TicketHeaderContentImage) {
                if (details instanceof TicketHeaderContentAnimatedImage) {
                    TicketHeaderContentAnimatedImage header3 = (TicketHeaderContentAnimatedImage) details;
                    Drawable drawable = getDrawable(header3.getKey());
                    // Any animation other than LinearAnimation is cast to CircularAnimation. A
                    // failed cast lands in the catch below, is reported, and yields null.
                    if (header3.getAnimation() instanceof LinearAnimation) {
                        LinearAnimationView linearAnimationView = new LinearAnimationView(getContext());
                        view = linearAnimationView;
                        linearAnimationView.setup((LinearAnimation) header3.getAnimation(), drawable);
                    } else {
                        RotatingRiderView rotatingRiderView = new RotatingRiderView(getContext());
                        view = rotatingRiderView;
                        rotatingRiderView.bindTicket((CircularAnimation) header3.getAnimation(), drawable);
                    }
                } else if (details instanceof TicketHeaderContentGyroscopeImage) {
                    GyroscopeView gyroscopeView = new GyroscopeView(getContext(), getDrawable(((TicketHeaderContentGyroscopeImage) details).getKey()));
                    view = gyroscopeView;
                    // Registered so release() reaches the gyroscope view.
                    this.viewListeners.add(gyroscopeView);
                } else {
                    TicketHeaderContentImage header4 = (TicketHeaderContentImage) details;
                    ImageView imageView = new ImageView(getContext());
                    view = imageView;
                    imageView.setImageDrawable(getDrawable(header4.getKey()));
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            } else if (details instanceof TicketHeaderContentSecurityDots) {
                TicketHeaderContentSecurityDots dotIndicatorDetails = (TicketHeaderContentSecurityDots) details;
                // The dot indicator is sized from the header height given in the template.
                DotIndicatorView dotIndicatorView = new DotIndicatorView(getContext(), dotIndicatorDetails, ((TicketHeader) this.ticketData.getContent().getHeader()).getHeight());
                view = dotIndicatorView;
            }
        } catch (Exception e) {
            // Example message: Creation of view "text" for Ticket P1 failed. NullPointerException:
            // <message>. The same text is logged and sent as a display-failure report.
            String errorMessage = "Creation of view \"" + details.getType() + "\" for Ticket " + this.ticketMeta.getPurchaseId() + " failed. ";
            StringBuilder sb = new StringBuilder();
            sb.append(errorMessage);
            sb.append(e.getClass().getSimpleName());
            sb.append(": ");
            sb.append(e.getMessage());
            errorType = sb.toString();
            LogCat.e(TAG, "createView: " + errorType);
            LogRecord report = TicketFailureReporter.createDisplayFailure(this.ticketMeta.getPurchaseId(), errorType);
            TicketFailureReporter.sendReport(getContext(), report);
        }
        return view;
    }

    /**
     * Styles text views shown in the header: colour, size, typeface, alignment, and a single line
     * ellipsized at the end.
     */
    private static void applyTextStyle(TextView textView, TicketHeaderContentText header) {
        textView.setTextColor(GraphicUtils.parseColor(header.getColor()));
        textView.setTextSize(header.getSize());
        if (header.isBold()) {
            textView.setTypeface(null, Typeface.BOLD);
        }
        if (header.isItalic()) {
            textView.setTypeface(null, Typeface.ITALIC);
        }
        // Runs after the separate bold and italic checks, so BOLD_ITALIC replaces either single
        // style when both flags are set.
        if (header.isBold() && header.isItalic()) {
            textView.setTypeface(null, Typeface.BOLD_ITALIC);
        }
        // Matching is case-insensitive; any alignment other than center or right falls back to
        // left.
        if (header.getAlignment().equalsIgnoreCase("center")) {
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
        } else if (header.getAlignment().equalsIgnoreCase("right")) {
            textView.setGravity(Gravity.RIGHT);
        } else {
            textView.setGravity(Gravity.LEFT);
        }
        textView.setSingleLine(true);
        textView.setLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
    }

    private View createGradientView(TicketHeaderContentGradient details) {
        View gradientView = new View(getContext());
        // Only "horizontal" (any case) gives a left-to-right gradient; every other direction is
        // top-to-bottom.
        GradientDrawable.Orientation orientation = details.getDirection().equalsIgnoreCase("horizontal") ? GradientDrawable.Orientation.LEFT_RIGHT : GradientDrawable.Orientation.TOP_BOTTOM;
        int numColors = details.getColors().size();
        // Only one to three colours are accepted. Outside that range the error is logged and the
        // returned view has no background.
        if (numColors <= 0 || numColors > 3) {
            LogCat.e(TAG, "Error in createGradientView: " + numColors + " colors found.");
        } else {
            int[] colorArray = new int[numColors];
            for (int i = 0; i < details.getColors().size(); i++) {
                colorArray[i] = GraphicUtils.parseColor(details.getColors().get(i));
            }
            gradientView.setBackground(new GradientDrawable(orientation, colorArray));
        }
        return gradientView;
    }

    /**
     * Looks up a base64 image in the template by key. A missing key is logged and reported, and
     * the fallback pixel drawable is returned, so the caller always gets a drawable.
     */
    private Drawable getDrawable(String key) {
        if (this.ticketData.getContent().getImages().containsKey(key)) {
            return ViewUtils.loadBase64Drawable(getContext(), this.ticketData.getContent().getImages().get(key));
        }

        String errorMessage = "The image \"" + key + "\" could not be found. Probably the TicketTemplate is configured wrong. Using \"" + "fallback_pixel" + "\" image.";
        LogCat.e(TAG, "getDrawable(String): " + errorMessage);
        LogRecord report = TicketFailureReporter.createDisplayFailure(this.ticketMeta.getPurchaseId(), errorMessage);
        TicketFailureReporter.sendReport(getContext(), report);
        return this.getResources().getDrawable(R.drawable.fallback_pixel);
    }

    @Override
    public final void release() {
        // Calls release on each registered view. Null entries are skipped.
        if (this.viewListeners != null) {
            for (Callback viewCallback : this.viewListeners) {
                if (viewCallback != null) {
                    viewCallback.release();
                }
            }
        }
    }

    static {
        // The order here does not affect lookups, because areas are stored by id.
        headerAreaIds.add(R.id.tickeos_ticket_header_background);
        headerAreaIds.add(R.id.tickeos_ticket_header_left);
        headerAreaIds.add(R.id.tickeos_ticket_header_right);
        headerAreaIds.add(R.id.tickeos_ticket_header_top);
        headerAreaIds.add(R.id.tickeos_ticket_header_bottom);
    }
}
