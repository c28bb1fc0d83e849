package de.rendavia.mticket.view.container;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import de.rendavia.mticket.FeatureAvailabilityChecker;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.CurrencyFormat;
import de.rendavia.mticket.consent.RequiredConsents;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.model.cart.BuyResult;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.payment.PaymentMethod;
import de.rendavia.mticket.model.product.LayoutForm;
import de.rendavia.mticket.util.HtmlTextFormatter;
import de.rendavia.mticket.util.ResourceUtils;
import de.rendavia.mticket.view.buttons.SwipeButton;
import de.tickeos.mobile.android.R;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Holds every payment button variant and shows exactly one at a time through showButton.
 */
public class QuickCheckOutContainer extends FrameLayout implements View.OnClickListener, SwipeButton.SwipeListener {

  public enum PaymentButtonType {
    GOOGLE_PAY,
    PAY_PAL_BUY,
    PAY_PAL_CONTINUE_RIGHT,
    PAY_PAL_CONTINUE_LEFT,
    SWIPE,
    QUICK_BUY;
  }

  /**
   * Interface for callbacks clicking on payment button.
   */
  public interface PaymentListener {
    /**
     * Callback for handling payment.
     */
    void onPaymentSelected();
  }

  private SwipeButton swipeButton;
  private ViewGroup googlePayButton;
  private RelativeLayout payPalContinueRightButton;
  private RelativeLayout payPalContinueLeftButton;
  private AppCompatButton quickBuyButton;
  private RelativeLayout payPalBuyButton;
  private PaymentListener listener;

  /**
   * Each button is registered by type so that visibility, enabling and listeners can be handled in
   * one loop.
   */
  EnumMap<PaymentButtonType, View> buttons = new EnumMap<>(PaymentButtonType.class);

  public QuickCheckOutContainer(@NonNull Context context) {
    super(context);
    init();
  }

  public QuickCheckOutContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public QuickCheckOutContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    //inflate the payment buttons to the container
    View view = LayoutInflater.from(getContext()).inflate(R.layout.quick_check_out_container, this, true);

    //get references to the buttons which have to be in the same view hierarchy
    googlePayButton = (ViewGroup) view.findViewById(R.id.btn_google_pay);
    payPalContinueRightButton = (RelativeLayout) view.findViewById(R.id.btn_proceed_paypal_logo_right);
    payPalBuyButton = (RelativeLayout) view.findViewById(R.id.btn_buy_paypal_logo_left);
    payPalContinueLeftButton = (RelativeLayout)  view.findViewById(R.id.btn_proceed_paypal_logo_left);
    swipeButton = (SwipeButton) view.findViewById(R.id.btn_quickbuy_swipe);
    quickBuyButton = (AppCompatButton) view.findViewById(R.id.btn_quickbuy);

    //register the buttons by their type
    buttons.put(PaymentButtonType.GOOGLE_PAY, googlePayButton);
    buttons.put(PaymentButtonType.PAY_PAL_BUY, payPalBuyButton);
    buttons.put(PaymentButtonType.PAY_PAL_CONTINUE_RIGHT, payPalContinueRightButton);
    buttons.put(PaymentButtonType.PAY_PAL_CONTINUE_LEFT, payPalContinueLeftButton);
    buttons.put(PaymentButtonType.SWIPE, swipeButton);
    buttons.put(PaymentButtonType.QUICK_BUY, quickBuyButton);

    //initiate click listeners, the swipe button gets a swipe listener instead
    for (Map.Entry<PaymentButtonType, View> entry : buttons.entrySet()) {
      // The swipe button reports through onSwiped instead of a click, so it gets a swipe listener.
      if (!entry.getKey().equals(PaymentButtonType.SWIPE)) {
        entry.getValue().setOnClickListener(this);
      } else {
        ((SwipeButton) entry.getValue()).setSwipeListener(this);
      }
    }
  }

  /**
   * Shows the button when one of the buttons is selected and hides every other button.
   * @param selected which button should get visible when a payment method is shown
   */
  private void showButton(PaymentButtonType selected) {
    // Every button except the selected one is set to GONE, so only one payment button takes up
    // space.
    for (Map.Entry<PaymentButtonType, View> button : buttons.entrySet()) {
      if (button.getKey().equals(selected)) {
        button.getValue().setVisibility(View.VISIBLE);
      } else {
        button.getValue().setVisibility(View.GONE);
      }
    }
  }

  /**
   * Every payment button leads to the same callback; the listener must be set before any button is
   * tapped.
   */
  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.btn_google_pay) {
      listener.onPaymentSelected();
    } else if (v.getId() == R.id.btn_proceed_paypal_logo_right) {
      listener.onPaymentSelected();
    } else if (v.getId() == R.id.btn_proceed_paypal_logo_left) {
      listener.onPaymentSelected();
    } else if (v.getId() == R.id.btn_buy_paypal_logo_left) {
      listener.onPaymentSelected();
    } else if (v.getId() == R.id.btn_quickbuy) {
      listener.onPaymentSelected();
    }
  }

  @Override
  public void onSwiped() {
    listener.onPaymentSelected();
  }

  /**
   * Sets the icon of the swipe button and of the quick buy button.
   *
   * @param icon icon which should be shown on the swipebutton
   */
  public final void setIcon(Drawable icon) {
    scaleIconBounds(icon);

    quickBuyButton.setCompoundDrawables(null, null, icon, null);

    swipeButton.setSliderIcon(icon);
    quickBuyButton.setCompoundDrawables(null, null, icon, null);
  }

  /**
   * Sets the bounds for the icon according to the configured icon dimensions.
   *
   * @param drawable Icon for swipebutton and quickbuy button
   */
  private void scaleIconBounds(Drawable drawable) {
    if (drawable != null) {
      final int dWidth = drawable.getIntrinsicWidth();
      final int dHeight = drawable.getIntrinsicHeight();

      final float maxDWidth = getResources().getDimensionPixelSize(R.dimen.tickeos_payment_button_icon_bounds_width);
      final float maxDHeight = getResources().getDimensionPixelSize(R.dimen.tickeos_payment_button_icon_bounds_height);

      // The icon keeps its aspect ratio and fits inside the configured box: a 48x24 icon in a
      // 24x24 box gets scale 0.5 and becomes 24x12.
      float scale = Math.min(maxDWidth / dWidth,
          maxDHeight / dHeight);

      int width = (int) (dWidth * scale);
      int height = (int) (dHeight * scale);

      drawable.setBounds(0, 0, width, height);
    }
  }

  /**
   * Build a label for quick check out button.
   *
   * @param paymentMethod paymentMethod, which contains title and subtitle.
   * @param buyResult buyResult which contains price of order
   * @return label with title and subtitle as SpannableStringBuilder
   */
  private SpannableStringBuilder buildLabel(PaymentMethod paymentMethod, BuyResult buyResult,
                                            String currentProductId) {
    int sdkVersion = Build.VERSION.SDK_INT;
    CartProduct targetProduct = buyResult.getCart().findProduct(currentProductId);
    List<LayoutForm> requiredConsents = buyResult.getCart().getSummary().getLayoutBlocks();

    SpannableStringBuilder spannableString = new SpannableStringBuilder();
    // Without a matching cart product the label has no price line and may be empty.
    if (targetProduct != null) {
      String price = CurrencyFormat.formatCurrency(targetProduct.getPrice(), targetProduct.getCurrency());
      // When the method has a fee amount, that amount replaces the product price in the label.
      if (paymentMethod.hasFee() && paymentMethod.getFee().hasTotalPrice()) {
        price = CurrencyFormat.formatCurrency(paymentMethod.getFee().getTotalPrice(), targetProduct.getCurrency());
      }
      // The consent label is used when consent is not collected in a separate step but the forms
      // require it.
      if (!BackendManager.getActiveBackend().isCustomerConsentRequired()
          && RequiredConsents.hasRequiredConsents(requiredConsents)) {
        spannableString.append(getContext().getString(R.string.tickeos_btn_quickbuy_customer_consent, price));
      } else if (Build.VERSION.SDK_INT >= 21 && sdkVersion <= 25
          && !BackendManager.getActiveBackend().hasButtonTextNotAllCaps()) {
        spannableString.append(getContext().getString(R.string.tickeos_btn_quickbuy, price).toUpperCase());
      } else {
        spannableString.append(getContext().getString(R.string.tickeos_btn_quickbuy, price));
      }
    }

    // The hint subtitle is left out for PayPal and Google Pay, because CustomerConsentView shows
    // their hint instead.
    if (paymentMethod.isStored() && paymentMethod.hasHintText()
        && !paymentMethod.getType().equalsIgnoreCase("paypal")
        && !paymentMethod.getId().equalsIgnoreCase("logpay_wallet_google_pay")) {
      spannableString.append("\n");
      // The start position is taken after the newline so that only the subtitle gets the small
      // text size.
      final int start = spannableString.length();
      if (Build.VERSION.SDK_INT >= 21 && sdkVersion <= 25
          && !BackendManager.getActiveBackend().hasButtonTextNotAllCaps()) {
        spannableString.append(buildSubtitle(paymentMethod).toUpperCase());
      } else {
        spannableString.append(buildSubtitle(paymentMethod));
      }
      spannableString.setSpan(HtmlTextFormatter.SMALLEST_SIZE, start, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    return spannableString;
  }

  /**
   * Builds the subtitle from the name and the hint text of the payment method.
   *
   * @param paymentMethod paymentMethod which information should be extracted
   * @return the whole label as String
   */
  private static String buildSubtitle(PaymentMethod paymentMethod) {
    // The result is empty when the method has no hint text.
    String subTitle = "";
    if (paymentMethod.hasHintText()) {
      subTitle = paymentMethod.getName() + " (" + paymentMethod.getHintText() + ")";
    }
    return subTitle;
  }

  public final void setListener(PaymentListener l) {
    this.listener = l;
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    for (Map.Entry<PaymentButtonType, View> button : buttons.entrySet()) {
      button.getValue().setEnabled(enabled);
    }
  }

  /**
   * Returns the slider to its starting state, for example after a payment attempt fails.
   */
  public final void resetSwipe() {
    SwipeButton button = (SwipeButton) buttons.get(PaymentButtonType.SWIPE);
    button.reset();
  }

  /**
   * Shows the chosen paymentmethod to buy the product on the screen. whenever the swipe buttono
   * is used, use it with the label with subtitle and colors specified in the paymentmethod. When
   * other payment options like paypal or googlepay are used, show these buttons.
   *
   * @param buyResult buyResult contains the product(s) buying might happen
   * @param paymentMethod choosen PaymentMethod
   * @param currentProductId associated currentProductId
   */
  public final void showPaymentOption(BuyResult buyResult, PaymentMethod paymentMethod,
                                      String currentProductId) {
    Drawable icon;

    if (paymentMethod.getId().equalsIgnoreCase("logpay_wallet_google_pay")) {
      showButton(PaymentButtonType.GOOGLE_PAY);
    } else if (paymentMethod.getType().equalsIgnoreCase("paypal")) {
      FeatureAvailabilityChecker checker = new FeatureAvailabilityChecker(getContext());
      // A PayPal button is shown only when the feature check returns 0; otherwise every button is
      // hidden, so none of an earlier method stays tappable.
      if (checker.evaluate(paymentMethod.getNeededFeatures()) == 0) {
        if (paymentMethod.isStored()) {
          showButton(PaymentButtonType.PAY_PAL_BUY);
        } else {
          String defaultLocale = ResourceUtils.getLocaleString(getResources()).toString();

          // A German locale selects the PayPal continue button with the logo on the right; any
          // other locale gets the logo on the left.
          if (defaultLocale.equals("de")) {
            showButton(PaymentButtonType.PAY_PAL_CONTINUE_RIGHT);
          } else {
            showButton(PaymentButtonType.PAY_PAL_CONTINUE_LEFT);
          }
        }
      } else {
        showButton(null);
      }
    } else {
      icon = TickeosLibraryFacade.loadDrawable(getContext(), paymentMethod.getLogoResourceIdentifierQuickcheckout());

      if (BackendManager.getActiveBackend().hasQuickCheckoutSwipeToBuy()) {
        SpannableStringBuilder sliderText = buildLabel(paymentMethod, buyResult, currentProductId);
        scaleIconBounds(icon);

        if (paymentMethod.hasTintColor()) {
          Drawable background = swipeButton.getBackground();
          // mutate() keeps the tint on this drawable, so other users of the same drawable resource
          // are not coloured.
          background.mutate();
          // The tint value is stored without '#', which is added here so Color.parseColor accepts
          // it.
          background.setColorFilter(Color.parseColor('#' + paymentMethod.getTintColor()), PorterDuff.Mode.SRC_ATOP);
        }
        if (paymentMethod.hasTextColor()) {
          swipeButton.setSliderTextColor(Color.parseColor('#' + paymentMethod.getTextColor()));
        }

        swipeButton.setSliderIcon(icon);
        swipeButton.setSliderText(sliderText);
        showButton(PaymentButtonType.SWIPE);
      } else {
        SpannableStringBuilder buttonText = buildLabel(paymentMethod, buyResult, currentProductId);
        scaleIconBounds(icon);

        if (paymentMethod.hasTintColor()) {
          Drawable background = quickBuyButton.getBackground();
          // The quick buy button may have no background, so it is checked for null here; the swipe
          // button background is not checked.
          if (background != null) {
            background.mutate();
            background.setColorFilter(Color.parseColor('#' + paymentMethod.getTintColor()), PorterDuff.Mode.SRC_ATOP);
          }
        }
        if (paymentMethod.hasTextColor()) {
          quickBuyButton.setTextColor(Color.parseColor('#' + paymentMethod.getTextColor()));
        }

        quickBuyButton.setCompoundDrawables(null, null, icon, null);
        quickBuyButton.setText(buttonText);
        showButton(PaymentButtonType.QUICK_BUY);
      }
    }
    // The whole container is made visible even when no button was selected.
    setVisibility(VISIBLE);
  }
}
