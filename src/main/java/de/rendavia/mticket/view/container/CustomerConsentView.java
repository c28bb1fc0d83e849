/*
 * Shows the required customer consents of a buy result as one centered, clickable line of text
 * inside an inflated container, and optionally a payment hint below it. showConsents collects the
 * required form fields from the cart summary's layout blocks, joins them into an HTML string and
 * renders it with working links, or hides the container when there are none. showPaymentConsent
 * runs showConsents first, which sets consentContainer, then may add one hint view and make the
 * container visible.
 */
package de.rendavia.mticket.view.container;

import android.content.Context;
import android.content.res.Resources;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.consent.RequiredConsents;
import de.rendavia.mticket.model.cart.BuyResult;
import de.rendavia.mticket.model.payment.PaymentMethod;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.mticket.util.HtmlTextFormatter;
import de.tickeos.mobile.android.R;

import java.util.List;

public class CustomerConsentView extends LinearLayout {

  private LinearLayout consentContainer;
  private Context consentContext;

  public CustomerConsentView(Context context) {
    super(context);
    consentContext = context;
  }

  public CustomerConsentView(Context context, AttributeSet attrs) {
    super(context, attrs);
    consentContext = context;
  }

  /**
   * Shows links for required customer consents from the buyresult.
   *
   * @param activity to show the text as html in buyactivity
   * @param result buyresult to get the consent links
   */
  public final void showConsents(TickeosActivity activity, BuyResult result) {
    View v = LinearLayout.inflate(consentContext, R.layout.tickeos_customer_consent, this);
    consentContainer = (LinearLayout) v.findViewById(R.id.customer_consent);
    // Clears views from an earlier call so repeated calls do not stack consent text.
    consentContainer.removeAllViews();

    List<FormField> requiredFields
            = RequiredConsents.collectRequiredConsents(result.getCart().getSummary().getLayoutBlocks());

    if (!requiredFields.isEmpty()) {
      TextView view = new TextView(getContext());
      StringBuilder textBuilder = new StringBuilder();
      for (FormField field : requiredFields) {
        // Per field, prebuilt label HTML wins; otherwise a "url" entry in the content wraps the
        // label in a link; otherwise the plain label is used. Two fields, one with url U and label
        // Terms and one plain Privacy, give a link to U reading Terms, then Privacy, each followed
        // by a space.
        if (field.hasLabelHtml()) {
          textBuilder.append(field.getLabelHtml());
        } else if (field.getContent().has("url")) {
          String url = field.getContent().get("url").getAsString();
          textBuilder.append("<a href=\"");
          textBuilder.append(url);
          textBuilder.append("\">");
          textBuilder.append(field.getLabel());
          textBuilder.append("</a>");
        } else {
          textBuilder.append(field.getLabel());
        }
        textBuilder.append(" ");
      }

      view.setGravity(Gravity.CENTER);
      view.setText(HtmlTextFormatter.fromHtmlWithLinks(activity, textBuilder.toString()));
      // Needed for taps on the links to open them; without it the text only looks linked.
      view.setMovementMethod(LinkMovementMethod.getInstance());
      TypedValue typedValue = new TypedValue();
      Resources.Theme theme = getContext().getTheme();
      // Link color comes from the theme attribute; with resolveRefs true, data holds the final
      // color value.
      theme.resolveAttribute(R.attr.tickeos_text_color_customer_consent_link, typedValue, true);
      @ColorInt int textColorLink = typedValue.data;
      view.setLinkTextColor(textColorLink);

      consentContainer.addView(view);
      consentContainer.setVisibility(View.VISIBLE);
    } else {
      // Nothing is added in this case, so the container collapses.
      consentContainer.setVisibility(View.GONE);
    }
  }

  /**
   * Shows the consents and, depending on the payment method, an additional hint.
   *
   * @param activity to show the text as html in buyactivity
   * @param result buyresult to get the consent links
   */
  public final void showPaymentConsent(TickeosActivity activity, BuyResult result,
                                       PaymentMethod paymentMethod, String paypalHint,
                                       boolean requiredAnonCustomConsent) {
    showConsents(activity, result);

    // The anonymous quick-checkout hint takes precedence; it needs the method to have one, no
    // authenticated user and the caller's flag set. Otherwise a stored PayPal or Google Pay wallet
    // method with hint text shows the caller's paypalHint. Either hint makes the container visible
    // even if showConsents hid it; with neither, visibility stays as showConsents left it.
    if (paymentMethod.hasHintTextForAnonymousQuickCheckout() && !SessionManager.isUserAuthenticated(getContext())
        && requiredAnonCustomConsent) {
      TextView view = new TextView(getContext());
      view.setGravity(Gravity.CENTER);
      view.setText(paymentMethod.getHintTextForAnonymousQuickCheckout());
      consentContainer.addView(view);
      consentContainer.setVisibility(View.VISIBLE);
    } else {
      if (paymentMethod.isStored() && paymentMethod.hasHintText()
          && (paymentMethod.getType().equalsIgnoreCase("paypal")
          || paymentMethod.getId().equalsIgnoreCase("logpay_wallet_google_pay"))) {
        TextView view = new TextView(getContext());
        view.setGravity(Gravity.CENTER);
        view.setText(paypalHint);
        consentContainer.addView(view);
        consentContainer.setVisibility(View.VISIBLE);
      }
    }
  }
}
