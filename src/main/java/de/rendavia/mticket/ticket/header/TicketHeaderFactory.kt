/*
 * Builds the header view of a ticket from its template. createHeader works out the ticket's status
 * from the meta and the header's warn time, and gets from that status the layout to show. It then
 * stacks one horizontal row per layout row inside a vertical LinearLayout. createRow turns each
 * column element into a view through createView, which picks a view class by the element's type
 * and sizes it by a weight taken from the column's percentage width. Text-based views get color,
 * font, alignment and optional fading from applyTextStyle, and header and row backgrounds go
 * through applyBackground. When one element fails to build, the failure is logged and reported,
 * and only that column is left out.
 */
package de.rendavia.mticket.ticket.header

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import de.rendavia.mticket.common.GraphicUtils
import de.rendavia.mticket.common.LogCat
import de.rendavia.mticket.common.TicketFailureReporter
import de.rendavia.mticket.util.ViewUtils
import de.rendavia.mticket.model.ticket.BaseTicketMeta
import de.rendavia.mticket.model.ticket.ClockElement
import de.rendavia.mticket.model.ticket.ColorElement
import de.rendavia.mticket.model.ticket.CountdownSecurityMethod
import de.rendavia.mticket.model.ticket.TableLayout
import de.rendavia.mticket.model.ticket.TicketElement
import de.rendavia.mticket.model.ticket.TicketHeaderWithReturn
import de.rendavia.mticket.model.ticket.CircularAnimation
import de.rendavia.mticket.model.ticket.LinearAnimation
import de.rendavia.mticket.model.ticket.TicketHeaderContentAnimatedImage
import de.rendavia.mticket.model.ticket.TicketHeaderContentCountupSecurity
import de.rendavia.mticket.model.ticket.TicketHeaderContentGradient
import de.rendavia.mticket.model.ticket.TicketHeaderContentGyroscopeImage
import de.rendavia.mticket.model.ticket.TicketHeaderContentImage
import de.rendavia.mticket.model.ticket.TicketHeaderContentSecurityDots
import de.rendavia.mticket.model.ticket.TicketHeaderContentText
import de.rendavia.mticket.model.ticket.TicketTemplate
import de.rendavia.mticket.model.ticket.status.TicketStatus
import de.rendavia.mticket.view.animation.BorderStyle
import de.rendavia.mticket.view.animation.DotIndicatorView
import de.rendavia.mticket.view.animation.FixedEndCountdownView
import de.rendavia.mticket.view.animation.GyroscopeView
import de.rendavia.mticket.view.animation.LinearAnimationView
import de.rendavia.mticket.view.animation.RotatingRiderView
import de.rendavia.mticket.view.animation.TextHeaderView
import de.rendavia.mticket.view.animation.TicketCountdownView
import de.rendavia.mticket.view.clock.ColoredClock
import de.tickeos.mobile.android.R

/**
 * The TicketHeaderFactory produces the header for an ticket.
 */
object TicketHeaderFactory {
    /**
     * Log tag used for every LogCat message written by this factory.
     */
    private const val TAG = "TicketHeaderFactory"

    @JvmStatic
    fun createHeader(
        context: Context,
        meta: BaseTicketMeta,
        template: TicketTemplate
    ): ViewGroup {
        val contentWithHeaderBG = template.content
        // The cast assumes the template header is a TicketHeaderWithReturn. Any other header type throws
        // ClassCastException here, and createHeader does not catch it.
        val ticketHeader = contentWithHeaderBG.header as TicketHeaderWithReturn
        val warnTime = ticketHeader.warnTime
        // The same status and warnTime are handed down to every row, so countdown and countup
        // views read their begin and end times from this status.
        val state = meta.getTicketState(context, warnTime)
        // The layout is produced by the status object from the template header, not read straight
        // from the template.
        val headerLayout = state.createTicketMeta(ticketHeader)
        // Maps image keys to Base64 image data; only gyroscope images are looked up in it, while
        // other image elements treat their key as a resource id.
        val templateImageMap = template.content.images
        val holder = LinearLayout(context)
        holder.orientation = LinearLayout.VERTICAL
        holder.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        val background = headerLayout.background
        applyBackground(holder, background)
        val rows = headerLayout.rows
        // A null row list yields an empty holder that still carries the header background.
        if (rows != null) {
            for (row in rows) {
                val rowView = createRow(row, context, state, warnTime, templateImageMap)
                // Row heights are given in dp and converted to pixels; each row fills the full
                // width.
                val lp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    ViewUtils.dpToPx(row.height)
                )
                rowView.layoutParams = lp
                holder.addView(rowView)
            }
        }
        return holder
    }

    private fun createRow(
        row: TableLayout,
        context: Context,
        state: TicketStatus,
        warnTime: Int,
        imageMap: Map<String, String>
    ): ViewGroup {
        // Each row is a horizontal LinearLayout whose children share its width by weight.
        val holder = LinearLayout(context)
        holder.orientation = LinearLayout.HORIZONTAL
        holder.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        val rowBackground = row.background
        if (rowBackground != null) {
            applyBackground(holder, rowBackground)
        }
        // validateColumns only logs and returns the same object, which is then iterated a second
        // time here, so the columns must be iterable more than once.
        val columns = validateColumns(row.columns)
        for (col in columns) {
            val view = createView(col, context, row.height, state, warnTime, imageMap)
            if (view != null) {
                // Width 0 with weight width/100 makes LinearLayout split the row by percentage:
                // columns of 30 and 70 get weights 0.3 and 0.7. No weightSum is set, so the split
                // is relative to the children actually added. If the 30 column's view is null, the
                // 70 column takes the whole row.
                val lp =
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, col.width / 100f)
                // Each margin is given in dp and converted to pixels per side.
                lp.setMargins(
                    ViewUtils.dpToPx(col.marginLeft),
                    ViewUtils.dpToPx(col.marginTop),
                    ViewUtils.dpToPx(col.marginRight),
                    ViewUtils.dpToPx(col.marginBottom)
                )
                view.layoutParams = lp
                holder.addView(view)
            }
        }
        return holder
    }

    private fun validateColumns(columns: Iterable<TicketElement>): Iterable<TicketElement> {
        // Sums the percentage widths; for example 40 + 50 = 90 logs an error, but the row is still
        // built with those weights.
        var width = 0
        for (column in columns) {
            width += column.width
        }
        if (width != 100) {
            LogCat.e(TAG, "TicketHeaderContent width does not add up to 100.")
        }
        return columns
    }

    private fun createView(
        element: TicketElement,
        context: Context,
        height: Int,
        state: TicketStatus,
        warnTime: Int,
        imageMap: Map<String, String>
    ): View? {
        // Stays null when no branch matches the element type or when creation throws; createRow
        // then skips the column.
        var view: View? = null
        try {
            // Countdown and countup elements are passed to applyTextStyle as
            // TicketHeaderContentText, so they are text elements too. They must be tested before
            // the plain text branch, or they would get a static TextHeaderView.
            if (element is CountdownSecurityMethod) {
                val borderStyle =
                    BorderStyle(element.borderColor, element.borderWidth)
                // Counts down to the end time of the ticket's status and starts ticking at once.
                view = FixedEndCountdownView(context, element, state.getEnd().getTime(), borderStyle)
                applyTextStyle(view, element)
                view.setTicking(true)
            } else if (element is TicketHeaderContentCountupSecurity) {
                val borderStyle =
                    BorderStyle(element.borderColor, element.borderWidth)
                // Counts up from the status begin time and also takes the header warn time.
                view = TicketCountdownView(
                    context,
                    element,
                    warnTime,
                    state.getBegin().getTime(),
                    borderStyle
                )
                applyTextStyle(view, element)
                view.setTicking(true)
            } else if (element is TicketHeaderContentText) {
                val borderStyle = BorderStyle(element.borderColor, element.borderWidth)
                view = TextHeaderView(context, borderStyle)
                view.setText(element.getText())
                applyTextStyle(view, element)
            } else if (element is ColorElement) {
                view = View(context)
                val colorElement: ColorElement = element
                view.setBackgroundColor(GraphicUtils.parseColor(colorElement.getColor()))
            } else if (element is TicketHeaderContentGradient) {
                // The return happens inside the try, so an exception from gradient creation is
                // still caught below.
                return createGradientView(element, context)
            } else if (element is ClockElement) {
                val clockElem: ClockElement = element
                val color = GraphicUtils.parseColor(clockElem.getColor())

                view = ColoredClock(context, color)
            } else if (element is TicketHeaderContentImage) {
                // Animated and gyroscope images are also TicketHeaderContentImage, so they are
                // checked before falling through to the plain ImageView path.
                if (element is TicketHeaderContentAnimatedImage) {
                    val imageName = element.getKey()
                    // The key is parsed as an integer resource id. A non-numeric key throws
                    // NumberFormatException, which the catch turns into a report and a missing
                    // column.
                    val drawable =
                        ContextCompat.getDrawable(context, imageName.toInt())

                    if (element.animation is LinearAnimation) {
                        val animView = LinearAnimationView(context)
                        animView.setup(
                            element.animation as LinearAnimation,
                            drawable
                        )
                        return animView
                    }
                    // Any animation that is not linear is cast to CircularAnimation; another type
                    // throws ClassCastException and is handled by the catch.
                    val animView =
                        RotatingRiderView(context)
                    val circAnim = element.animation as CircularAnimation
                    animView.bindTicket(circAnim, drawable)
                    return animView
                }
                if (element is TicketHeaderContentGyroscopeImage) {
                    val key = element.getKey()
                    val background: Drawable?
                    if (imageMap.containsKey(key)) {
                        background = ViewUtils.loadBase64Drawable(context, imageMap[key])
                    } else {
                        LogCat.e(
                            TAG,
                            "getDrawable(String): " + ("The image \"" + key
                                    + "\" could not be found. Probably the TicketTemplate is configured wrong. Using \"fallback_pixel\" image.")
                        )
                        background = ContextCompat.getDrawable(context, R.drawable.fallback_pixel)
                    }
                    return GyroscopeView(context, background)
                }
                val v: ImageView = ImageView(context)
                view = v
                val imageName = element.getKey()
                val drawable = ContextCompat.getDrawable(context, imageName.toInt())
                v.setImageDrawable(drawable)
                // CENTER_CROP fills the column and crops whatever overflows, keeping the image's
                // aspect ratio.
                v.setScaleType(ImageView.ScaleType.CENTER_CROP)
            } else if (element is TicketHeaderContentSecurityDots) {
                view = DotIndicatorView(context, element, height)
            }
        } catch (e: Exception) {
            // The message combines the element type with the exception's class name and message.
            // It is both logged and sent as a display failure report whose first argument is
            // empty.
            var message: String? = ("Creation of view \"" + element.getType()
                    + "\" for Ticket failed. ")
            message += e.javaClass.getSimpleName() + ": " + e.message
            LogCat.e(TAG, "createView: " + message)
            TicketFailureReporter.sendReport(
                context,
                TicketFailureReporter.createDisplayFailure("", message)
            )
        }

        return view
    }

    private fun startBlinkAnimation(view: TextView, blink: Boolean, seconds: Int) {
        if (blink) {
            // Fades from invisible to opaque over the given seconds, then reverses without end;
            // with 2 seconds the text fades in for 2 s and out for 2 s. The product seconds *
            // 1000L is computed as a Long.
            val animation: Animation = AlphaAnimation(0.0f, 1.0f)
            animation.setDuration(seconds * 1000L)
            animation.setStartOffset(20)
            animation.setRepeatMode(Animation.REVERSE)
            animation.setRepeatCount(Animation.INFINITE)
            view.startAnimation(animation)
        }
    }

    /**
     * Shared by text, countdown and countup views.
     */
    private fun applyTextStyle(view: TextView, textElement: TicketHeaderContentText) {
        view.setTextColor(GraphicUtils.parseColor(textElement.getColor()))
        view.setTextSize(textElement.getSize().toFloat())
        if (textElement.isBold()) {
            view.setTypeface(null, Typeface.BOLD)
        }
        if (textElement.isItalic()) {
            view.setTypeface(null, Typeface.ITALIC)
        }
        // Each setTypeface call replaces the previous style, so the italic call alone would drop
        // bold; this third check sets both when both flags are true.
        if (textElement.isBold() && textElement.isItalic) {
            view.setTypeface(null, Typeface.BOLD_ITALIC)
        }

        // "center" and "right" are matched ignoring case; any other value, including "left", stays
        // START. Vertical centering is always added.
        var alignment = Gravity.START
        if (textElement.getAlignment().equals("center", ignoreCase = true)) {
            alignment = Gravity.CENTER_HORIZONTAL
        } else if (textElement.getAlignment().equals(
                "right",
                ignoreCase = true
            )
        ) {
            alignment = Gravity.END
        }
        view.setGravity(alignment or Gravity.CENTER_VERTICAL)
        // Text is forced onto one line and cut with an ellipsis at the end rather than wrapping.
        view.setSingleLine(true)
        view.setLines(1)
        view.setEllipsize(TextUtils.TruncateAt.END)

        // Nothing animates unless isFading is true; the fading duration is in seconds.
        startBlinkAnimation(view, textElement.isFading(), textElement.getFadingDuration())
    }

    private fun createGradientView(gradientElement: TicketHeaderContentGradient, context: Context): View {
        val vg = View(context)
        // Only "horizontal", in any case, gives a left-to-right gradient; every other direction
        // value gives top-to-bottom.
        val orientation =
            if (gradientElement.getDirection().equals("horizontal", ignoreCase = true))
                GradientDrawable.Orientation.LEFT_RIGHT
            else
                GradientDrawable.Orientation.TOP_BOTTOM

        val colorsAmount = gradientElement.getColors().size
        val gradient: GradientDrawable?
        if (colorsAmount <= 0 || colorsAmount > 3) {
            LogCat.e(
                TAG,
                "Error in createGradientView: $colorsAmount colors found."
            )
        } else {
            val colors = IntArray(colorsAmount)
            for (i in gradientElement.getColors().indices) {
                colors[i] = GraphicUtils.parseColor(gradientElement.getColors()[i])
            }
            gradient = GradientDrawable(orientation, colors)
            vg.setBackground(gradient)
        }
        return vg
    }

    /**
     * Uses the same orientation and color-count rules as createGradientView, applied to a header
     * or row container; here an unsupported count is not logged.
     */
    private fun applyGradientBackground(
        recyclerView: ViewGroup,
        gradientElement: TicketHeaderContentGradient
    ) {
        val orientation =
            if (gradientElement.getDirection().equals("horizontal", ignoreCase = true))
                GradientDrawable.Orientation.LEFT_RIGHT
            else
                GradientDrawable.Orientation.TOP_BOTTOM

        var gradient: GradientDrawable? = null

        val colorsAmount = gradientElement.getColors().size
        if (colorsAmount <= 0 || colorsAmount > 3) {
            // unsupported number of colors: no background is set
        } else {
            val colors = IntArray(colorsAmount)
            for (i in gradientElement.getColors().indices) {
                colors[i] = GraphicUtils.parseColor(gradientElement.getColors()[i])
            }
            gradient = GradientDrawable(orientation, colors)
        }
        if (gradient != null) {
            recyclerView.setBackground(gradient)
        }
    }

    private fun applyColorBackground(recyclerView: ViewGroup, colorElement: ColorElement) {
        recyclerView.setBackgroundColor(GraphicUtils.parseColor(colorElement.getColor()))
    }

    /**
     * Only color and gradient elements set a background; any other element type leaves the
     * container unchanged.
     */
    private fun applyBackground(recyclerView: ViewGroup, element: TicketElement) {
        if (element is ColorElement) {
            applyColorBackground(recyclerView, element)
        } else if (element is TicketHeaderContentGradient) {
            applyGradientBackground(recyclerView, element)
        }
    }
}
