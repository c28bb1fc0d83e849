/*
 * Holds the reply to a purchase request: lists of validation errors per area (products, account,
 * customer consent, payment, general), account form fields, a payment object, credits, and an
 * optional browser redirect, app parameters and ticket order. Each has* check tests for a
 * non-empty list or a present value. The error and account-field getters turn a null list into an
 * empty one, so callers can iterate them without null checks.
 */
package de.rendavia.mticket.model.buy;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.model.PaymentRedirect;
import de.rendavia.mticket.model.item.NamedItem;
import de.rendavia.mticket.model.error.ValidationError;
import de.rendavia.mticket.model.payment.PaymentMethod;
import de.rendavia.mticket.model.initparams.BaseInitParameters;
import de.rendavia.mticket.model.product.LayoutForm;

import java.util.List;

public class BuyResponse {
    /**
     * These fields are only read here; they have no setters, so their values come from outside
     * this class.
     */
    private List<ValidationError> product_errors;
    private List<ValidationError> account_errors;
    private List<LayoutForm> account_fields;
    private List<ValidationError> customer_consent_errors;
    private List<ValidationError> payment_errors;
    private List<ValidationError> errors;
    private PaymentMethod payment_object;

    private boolean transaction_repeated;
    private List<NamedItem> credits;

    /**
     * Browser, app and order are each absent when the reply does not contain them.
     */
    @Nullable
    private PaymentRedirect browser;

    @Nullable
    private BaseInitParameters app;

    @Nullable
    private TicketOrder order;

    public boolean hasProductErrors() {
        return !ListUtils.isEmpty(product_errors);
    }

    public List<ValidationError> getProductErrors() {
        // ListUtils.nullToEmpty makes this return an empty list when no product errors were
        // received.
        return ListUtils.nullToEmpty(product_errors);
    }

    public boolean hasAccountErrors() {
        return !ListUtils.isEmpty(account_errors);
    }

    public List<ValidationError> getAccountErrors() {
        return ListUtils.nullToEmpty(account_errors);
    }

    @NonNull
    public List<LayoutForm> getAccountFields() {
        return ListUtils.nullToEmpty(account_fields);
    }

    public boolean hasCustomerConsentErrors() {
        return !ListUtils.isEmpty(customer_consent_errors);
    }

    public List<ValidationError> getCustomerConsentErrors() {
        return ListUtils.nullToEmpty(customer_consent_errors);
    }

    public boolean hasPaymentErrors() {
        return !ListUtils.isEmpty(payment_errors);
    }

    public List<ValidationError> getPaymentErrors() {
        return ListUtils.nullToEmpty(payment_errors);
    }

    public boolean hasErrors() {
        return !ListUtils.isEmpty(errors);
    }

    public List<ValidationError> getErrors() {
        return ListUtils.nullToEmpty(errors);
    }

    public boolean hasBrowser() {
        // Requires both the redirect object and its redirect URL, so a redirect without a URL
        // counts as no browser.
        return browser != null && browser.getRedirectUrl() != null;
    }

    public List<NamedItem> getCredits() {
        // Unlike the error getters, this returns the stored list as it is, which may be null;
        // check hasCredits first.
        return credits;
    }

    public boolean hasApp() {
        return app != null;
    }

    @Nullable
    public TicketOrder getOrder() {
        return order;
    }

    public PaymentRedirect getBrowser() {
        return browser;
    }

    public BaseInitParameters getApp() {
        return app;
    }

    public PaymentMethod getPaymentObject() {
        return payment_object;
    }

    public boolean hasCredits() {
        return credits != null && credits.size() > 0;
    }
}
